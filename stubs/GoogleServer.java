/*
 * Stand-in for Google's securetoken and Firestore REST services as RecsJob calls them:
 * POST /v1/token?key= swaps the refresh token for an ID token; under
 * /v1/projects/{p}/databases/(default)/documents/users/{uid}, GET items/{id} answers the document
 * or 404, and POST :runQuery answers the items whose field is GREATER_THAN the value, ordered
 * ascending, up to the limit. Items are handed in as plain fields and sent in Firestore's typed form.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GoogleServer extends StubServer {
    private static final Pattern USER = Pattern.compile(
            "/v1/projects/([^/]+)/databases/\\(default\\)/documents/users/([^/:]+)(?:/items/([^/]+)|(:runQuery))");
    /** Item id to its fields, each a string or a boolean. */
    public final Map<String, JSONObject> items = new ConcurrentHashMap<>();
    private final String apiKey, refresh, projectId, uid;
    private final String idToken = "id-" + System.nanoTime();

    public GoogleServer(String apiKey, String refresh, String projectId, String uid) throws IOException {
        this.apiKey = apiKey; this.refresh = refresh; this.projectId = projectId; this.uid = uid;
    }

    @Override String answer(HttpExchange ex, String body) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/v1/token")) return token(ex.getRequestURI().getRawQuery(), body);
        Matcher m = USER.matcher(path);
        if (!m.matches()) throw new Refused(404, "no such call");
        requireBearer(ex, idToken);
        if (!m.group(1).equals(projectId) || !m.group(2).equals(uid)) throw new Refused(403, "not this user");
        if (m.group(4) != null) return runQuery(new JSONObject(body).getJSONObject("structuredQuery"));
        JSONObject doc = items.get(m.group(3));
        if (doc == null) throw new Refused(404, "not found");
        return document(m.group(3), doc).toString();
    }

    private String token(String query, String body) throws Exception {
        if (!("key=" + apiKey).equals(URLDecoder.decode(query, "UTF-8"))) throw new Refused(400, "bad key");
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
        }
        if (!"refresh_token".equals(form.get("grant_type")) || !refresh.equals(form.get("refresh_token")))
            throw new Refused(400, "INVALID_REFRESH_TOKEN");
        return new JSONObject().put("id_token", idToken).put("user_id", uid).toString();
    }

    private String runQuery(JSONObject q) throws Exception {
        if (!"items".equals(q.getJSONArray("from").getJSONObject(0).getString("collectionId")))
            throw new Refused(400, "unknown collection");
        JSONObject filter = q.getJSONObject("where").getJSONObject("fieldFilter");
        if (!"GREATER_THAN".equals(filter.getString("op"))) throw new Refused(400, "unsupported op");
        final String field = filter.getJSONObject("field").getString("fieldPath");
        String after = filter.getJSONObject("value").getString("stringValue");
        JSONObject order = q.getJSONArray("orderBy").getJSONObject(0);
        final String by = order.getJSONObject("field").getString("fieldPath");
        boolean up = "ASCENDING".equals(order.optString("direction", "ASCENDING"));
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : items.entrySet())
            if (e.getValue().has(field) && e.getValue().getString(field).compareTo(after) > 0) ids.add(e.getKey());
        ids.sort((a, b) -> items.get(a).optString(by).compareTo(items.get(b).optString(by)) * (up ? 1 : -1));
        JSONArray rows = new JSONArray();
        for (String id : ids.subList(0, Math.min(ids.size(), q.optInt("limit", ids.size()))))
            rows.put(new JSONObject().put("document", document(id, items.get(id))));
        // Firestore answers an empty result with one row that has no document.
        if (rows.length() == 0) rows.put(new JSONObject().put("readTime", "now"));
        return rows.toString();
    }

    private JSONObject document(String id, JSONObject plain) throws Exception {
        JSONObject fields = new JSONObject();
        for (Iterator<String> k = plain.keys(); k.hasNext();) {
            String name = k.next();
            Object v = plain.get(name);
            fields.put(name, new JSONObject().put(v instanceof Boolean ? "booleanValue" : "stringValue", v));
        }
        return new JSONObject().put("name", "projects/" + projectId + "/databases/(default)/documents/users/"
                + uid + "/items/" + id).put("fields", fields);
    }
}
