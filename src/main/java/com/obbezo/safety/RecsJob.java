/*
 * Checks in the background for new recommendation records and posts one system notification for
 * each recommendation not seen before. schedule registers a 15-minute periodic job. Each run calls
 * check on a worker thread, which decrypts the "cfg" value from the "bg" preferences. It then
 * pulls either from a sync server ("sc" mode) or from the Firestore REST API, after exchanging a
 * refresh token for an ID token. Both paths pass raw record blobs through collect into a list of
 * new items, which check compares against the stored "seen" ids before calling show. The "since"
 * cursor in the same preferences makes each run incremental, and the first run only records a
 * cursor and notifies nothing.
 */
package com.obbezo.safety;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * فحص دوري في الخلفية للتوصيات الجديدة، وإظهار إشعار نظامي لكل توصية جديدة.
 * الإعداد مشفّر في التفضيلات "bg"؛ الوضع "sc" يسحب من خادم المزامنة،
 * وإلا فمن Firestore.
 */
public class RecsJob extends JobService {
    /**
     * schedule and clear must use the same id; scheduling again with this id replaces the existing
     * job.
     */
    static final int JOB_ID = 7731;

    @Override public boolean onStartJob(final JobParameters params) {
        final Context appContext = getApplicationContext();
        // Network work cannot run on the main thread that calls onStartJob, so it moves to a new
        // thread, and returning true tells the scheduler the work goes on until jobFinished.
        new Thread(new Runnable() { public void run() {
            try { check(appContext); } catch (Throwable ignored) {}
            // Reached even when check fails, because the catch swallows everything; false asks for
            // no retry, and the periodic schedule still applies.
            jobFinished(params, false);
        }}).start();
        return true;
    }

    /**
     * Returning true asks for a reschedule if the job is stopped early; the worker thread itself
     * is not interrupted.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }

    /** يجدول الفحص الدوري كل 15 دقيقة. */
    static void schedule(Context ctx) {
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            ComponentName cn = new ComponentName(ctx, RecsJob.class);
            // 15 minutes is the shortest period JobScheduler accepts; a persisted job survives
            // reboot, and scheduling it throws without the boot-completed permission, which the
            // catch below handles.
            JobInfo info = new JobInfo.Builder(JOB_ID, cn)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15 * 60 * 1000L)
                    .setPersisted(true)
                    .build();
            js.schedule(info);
        } catch (Throwable t) {
            // إن تعذّرت الجدولة الدائمة تُعاد الجدولة بلا setPersisted.
            try {
                JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                ComponentName cn = new ComponentName(ctx, RecsJob.class);
                JobInfo info = new JobInfo.Builder(JOB_ID, cn)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(15 * 60 * 1000L).build();
                js.schedule(info);
            } catch (Throwable ignored) {}
        }
    }

    /** يوقف الفحص ويمسح الإعداد والحالة المخزّنة. */
    static void clear(Context ctx) {
        try { ((JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB_ID); } catch (Throwable ignored) {}
        // Wiping "bg" removes the config, the cursor and the seen lists, so check returns at once
        // afterwards and a later setup starts as a first run.
        ctx.getSharedPreferences("bg", MODE_PRIVATE).edit().clear().apply();
    }

    // ===== طلبات HTTP مشتركة (GET/POST) عبر HttpURLConnection =====
    private static String http(String method, String urlStr, String body, String contentType, String bearer) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        // Timeouts are in milliseconds: 15 s to connect, 25 s to read.
        c.setConnectTimeout(15000); c.setReadTimeout(25000);
        c.setRequestMethod(method);
        if (bearer != null) c.setRequestProperty("Authorization", "Bearer " + bearer);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            OutputStream os = c.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();
        }
        int code = c.getResponseCode();
        // For errors the body is read from the error stream, so the thrown message carries the
        // server text; check looks for "HTTP 404" in it.
        InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        if (is != null) {
            byte[] buf = new byte[8192]; int n;
            try { while ((n = is.read(buf)) > 0) bo.write(buf, 0, n); }
            finally { is.close(); c.disconnect(); }
        }
        String txt = bo.toString("UTF-8");
        // Any status of 400 or more becomes an exception with the message "HTTP <code> <body>".
        if (code >= 400) throw new Exception("HTTP " + code + " " + txt);
        return txt;
    }

    /** يُقرأ الحقل النصي من وثيقة Firestore بصيغتها: حقول بصيغة {stringValue}. */
    private static String firestoreStringField(JSONObject fields, String name) {
        // Firestore REST wraps each field as an object such as {"stringValue": ...}; a missing
        // map, a missing field or a non-string field all give "".
        JSONObject f = fields == null ? null : fields.optJSONObject(name);
        return f != null ? f.optString("stringValue", "") : "";
    }

    /** يفحص عبر خادم المزامنة أو Firestore؛ يعود صامتًا عند فقدان الإعداد. */
    static void check(Context ctx) throws Exception {
        SharedPreferences sp = ctx.getSharedPreferences("bg", MODE_PRIVATE);
        String enc = sp.getString("cfg", null);
        // With no stored config, background checking has not been set up, and the method returns
        // without error.
        if (enc == null) return;
        String plain = Vault.dec(enc);
        if (plain == null) return; // تعذّر فك الإعداد المشفّر
        JSONObject cfg = new JSONObject(plain);
        String me = cfg.optString("me", "");
        if (me.length() == 0) return;
        // The mode defaults to "fs", so any value but "sc" takes the Firestore path.
        boolean p2p = "sc".equals(cfg.optString("mode", "fs"));
        String since = sp.getString("since", "");
        // An empty cursor marks the first run after setup: both paths then only save a starting
        // cursor, so existing records do not all raise notifications.
        boolean first = since.length() == 0;
        JSONArray fresh = new JSONArray();

        if (p2p) {
            String scUrl = cfg.getString("url"), scTok = cfg.getString("token");
            long since0 = 0;
            // The sync-server cursor is a number; a stored value that does not parse restarts from
            // 0.
            try { since0 = Long.parseLong(first ? "0" : since); } catch (Exception e) {}
            long maxC = since0;
            // At most 10 pages per run, each request sending the latest cursor. Example: send 0,
            // the response has cursor 57 and more true, so the next request sends 57.
            for (int loop = 0; loop < 10; loop++) {
                JSONObject r = new JSONObject(http("POST", scUrl + "/api/pull",
                        "{\"since\":" + maxC + "}", "application/json", scTok));
                // A blocked response stops the job and wipes all stored state.
                if (r.optBoolean("blocked", false)) { clear(ctx); return; }
                JSONArray dd = r.optJSONArray("docs");
                if (dd != null) for (int i = 0; i < dd.length(); i++) {
                    JSONObject doc = dd.getJSONObject(i);
                    // Only docs whose col is "recs" and that are not flagged x reach collect.
                    if ("recs".equals(doc.optString("col")) && !doc.optBoolean("x", false))
                        collect(fresh, doc.optString("d", ""), me);
                }
                maxC = r.optLong("cursor", maxC);
                if (!r.optBoolean("more", false)) break;
            }
            since = String.valueOf(maxC);
            // On the first run every page is still pulled, but only the final cursor is kept.
            if (first) { sp.edit().putString("since", since).apply(); return; }
        } else {
            String apiKey = cfg.getString("apiKey"), projectId = cfg.getString("projectId");
            String uid = cfg.getString("uid"), refresh = cfg.getString("refresh");
            // Optional, for pointing both services at another host; the defaults are Google's own.
            String tokenUrl = cfg.optString("tokenUrl", "https://securetoken.googleapis.com");
            String fsUrl = cfg.optString("fsUrl", "https://firestore.googleapis.com");
            // Exchanges the stored refresh token for an ID token, which is sent as the bearer
            // token on every Firestore call below.
            JSONObject tok = new JSONObject(http("POST",
                    tokenUrl + "/v1/token?key=" + URLEncoder.encode(apiKey, "UTF-8"),
                    "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refresh, "UTF-8"),
                    "application/x-www-form-urlencoded", null));
            String idToken = tok.getString("id_token");
            // التحقق من أن المستخدم ما زال نشطًا قبل أي عمل آخر
            String base = fsUrl + "/v1/projects/" + URLEncoder.encode(projectId, "UTF-8")
                    + "/databases/(default)/documents/users/" + URLEncoder.encode(uid, "UTF-8");
            try {
                // The d field of meta_m holds JSON text with a users list; me must appear there
                // with status "active", or the job clears itself.
                JSONObject mm = new JSONObject(http("GET", base + "/items/meta_m", null, null, idToken));
                String raw = firestoreStringField(mm.optJSONObject("fields"), "d");
                // An empty or missing d field skips the activity check.
                if (raw.length() > 0) {
                    JSONArray us = new JSONObject(raw).optJSONArray("users");
                    boolean active = false;
                    if (us != null) for (int i = 0; i < us.length(); i++) {
                        JSONObject u = us.getJSONObject(i);
                        if (me.equals(u.optString("id"))) { if ("active".equals(u.optString("status"))) active = true; }
                    }
                    if (!active) { clear(ctx); return; } // غير نشط أو غير موجود: أوقف الفحص
                }
            } catch (Exception e) {
                // Only a missing meta_m document (HTTP 404) is tolerated; any other failure ends
                // the run. String.valueOf covers a null message.
                if (String.valueOf(e.getMessage()).indexOf("HTTP 404") < 0) throw e;
            }
            if (first) {
                // The Firestore cursor is a UTC timestamp with milliseconds; later runs compare
                // field u against it as a plain string, which orders correctly only for timestamps
                // in the same format.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                sp.edit().putString("since", sdf.format(new Date())).apply();
                return;
            }
            String runUrl = base + ":runQuery";
            for (int loop = 0; loop < 10; loop++) {
                // Fetches the user's items whose u is greater than the cursor, ascending, 100 per
                // page; since moves to the largest u seen, so the next page starts after it.
                String q = "{\"structuredQuery\":{\"from\":[{\"collectionId\":\"items\"}],"
                        + "\"where\":{\"fieldFilter\":{\"field\":{\"fieldPath\":\"u\"},\"op\":\"GREATER_THAN\","
                        + "\"value\":{\"stringValue\":" + JSONObject.quote(since) + "}}},"
                        + "\"orderBy\":[{\"field\":{\"fieldPath\":\"u\"},\"direction\":\"ASCENDING\"}],"
                        + "\"limit\":100}}";
                JSONArray rr = new JSONArray(http("POST", runUrl, q, "application/json", idToken));
                int got = 0;
                for (int i = 0; i < rr.length(); i++) {
                    JSONObject row = rr.getJSONObject(i);
                    JSONObject doc = row.optJSONObject("document");
                    if (doc == null) continue;
                    got++;
                    JSONObject f = doc.optJSONObject("fields");
                    String u = firestoreStringField(f, "u");
                    // A string comparison, so since only moves forward.
                    if (u.compareTo(since) > 0) since = u;
                    boolean done = f != null && f.optJSONObject("x") != null
                            && f.optJSONObject("x").optBoolean("booleanValue", false);
                    if ("recs".equals(firestoreStringField(f, "c")) && !done) {
                        collect(fresh, firestoreStringField(f, "d"), me);
                    }
                }
                // A page with fewer than 100 documents is the last; rows without a document are
                // not counted.
                if (got < 100) break;
            }
        }
        // دمج الجديد مع المُشاهَد، وأظهر إشعارًا لكل توصية غير مُشاهَدة قبلًا
        JSONArray seen = new JSONArray(sp.getString("seen", "[]"));
        JSONArray notified = new JSONArray(sp.getString("notified", "[]"));
        for (int i = 0; i < fresh.length(); i++) {
            JSONObject o = fresh.getJSONObject(i);
            String id = o.getString("id");
            boolean known = false;
            // Linear search; seen is kept to at most 300 entries, so the search stays short.
            for (int j = 0; j < seen.length(); j++) if (id.equals(seen.optString(j))) known = true;
            if (!known) {
                seen.put(id); notified.put(id);
                show(ctx, o.optString("by"), o.optString("text"));
            }
        }
        while (seen.length() > 300) seen.remove(0);
        // The cursor and lists are saved together at the end, so if a run fails earlier the old
        // cursor stays and the same records are fetched next time.
        sp.edit().putString("since", since)
                .putString("seen", seen.toString()).putString("notified", notified.toString()).apply();
    }

    /** فك نص مضغوط بـGZIP ومرمَّز base64 إلى نص JSON. */
    private static String gunzip(String base64) throws Exception {
        byte[] comp = Base64.decode(base64, Base64.DEFAULT);
        GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(comp));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n;
        while ((n = gz.read(buf)) > 0) out.write(buf, 0, n);
        gz.close();
        return out.toString("UTF-8");
    }

    /** يضيف عنصر التوصية لقائمة الجديد إن كانت غير منجزة وليست مني. */
    private static void collect(JSONArray fresh, String blob, String me) {
        try {
            if (blob == null || blob.length() == 0) return;
            // A "gz:" prefix marks a base64 GZIP payload; anything else is parsed as plain JSON.
            if (blob.startsWith("gz:")) blob = gunzip(blob.substring(3));
            JSONObject d = new JSONObject(blob);
            // Records marked done and records created by this user raise no notification.
            if (d.optBoolean("done", false)) return;
            if (me.equals(d.optString("by"))) return;
            String text = d.optString("text", "");
            // Falls back to kind when there is no text, then cuts to 120 characters.
            if (text.length() == 0) text = d.optString("kind", "");
            if (text.length() > 120) text = text.substring(0, 120);
            JSONObject e = new JSONObject();
            // getString throws when id is missing, and the catch drops that record, so every item
            // in fresh has an id.
            e.put("id", d.getString("id")); e.put("by", d.optString("byName", "")); e.put("text", text);
            fresh.put(e);
        } catch (Exception ignored) {}
    }

    @SuppressWarnings("deprecation")
    private static void show(Context ctx, String by, String text) {
        try {
            // From Android 13, posting needs the runtime notification permission; without it the
            // method returns silently.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
            NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // High importance, unlike the low-importance "dl" channel, so recommendations can
                // alert the user.
                NotificationChannel ch = new NotificationChannel("recs", "التوصيات", NotificationManager.IMPORTANCE_HIGH);
                nm.createNotificationChannel(ch);
            }
            Intent open = new Intent(ctx, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
            Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(ctx, "recs") : new Notification.Builder(ctx);
            String title = "توصية جديدة" + (by != null && by.length() > 0 ? " من " + by : "");
            b.setSmallIcon(R.mipmap.ic_launcher)
             .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher))
             .setContentTitle(title)
             .setContentText(text)
             .setStyle(new Notification.BigTextStyle().bigText(text))
             .setContentIntent(pi)
             .setAutoCancel(true);
            // The id is the current time mod 100000 (0–99999), so successive notifications usually
            // get different ids and do not replace each other.
            nm.notify((int) (System.currentTimeMillis() % 100000L), b.build());
        } catch (Throwable ignored) {}
    }
}
