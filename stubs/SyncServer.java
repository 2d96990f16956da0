/*
 * Stand-in for the sync server that RecsJob pulls from in "sc" mode: POST /api/pull with a Bearer
 * token and {"since":n}. The cursor is a position in docs; each answer holds the next PAGE docs
 * after it, the position reached, whether more follow, and the blocked flag.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncServer extends StubServer {
    public static final int PAGE = 2;
    /** Each doc is {"col", "d", "x"}, in the order they were written. */
    public final List<JSONObject> docs = new CopyOnWriteArrayList<>();
    public volatile boolean blocked;
    private final String token;

    public SyncServer(String token) throws IOException { this.token = token; }

    @Override String answer(HttpExchange ex, String body) throws Exception {
        if (!"POST".equals(ex.getRequestMethod()) || !"/api/pull".equals(ex.getRequestURI().getPath()))
            throw new Refused(404, "no such call");
        requireBearer(ex, token);
        int size = docs.size();
        int from = (int) Math.min(Math.max(new JSONObject(body).getLong("since"), 0), size);
        int to = Math.min(from + PAGE, size);
        return new JSONObject().put("docs", new JSONArray(docs.subList(from, to))).put("cursor", to)
                .put("more", to < size).put("blocked", blocked).toString();
    }
}
