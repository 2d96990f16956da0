package com.obbezo.safety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreStub;
import stubs.GoogleServer;
import stubs.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class RecsJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences bg = app.getSharedPreferences("bg", Context.MODE_PRIVATE);
    private AutoCloseable server;

    @Before public void setUp() {
        AndroidKeyStoreStub.install();
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    @After public void tearDown() throws Exception { server.close(); }

    /** Stores the config as MainActivity does and schedules the job. */
    private void link(JSONObject cfg) {
        bg.edit().putString("cfg", Vault.enc(cfg.toString())).apply();
        RecsJob.schedule(app);
    }

    /** Runs the job as the scheduler does and gives the texts "title: text" of all notifications. */
    private List<String> run() throws Exception {
        RecsJob job = Robolectric.buildService(RecsJob.class).create().get();
        assertTrue(job.onStartJob(null));
        for (int i = 0; i < 1000 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(10);
        assertTrue(shadowOf(job).getIsJobFinished());
        List<String> shown = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            shown.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        return shown;
    }

    private static String rec(String id, String by, String byName, String text, boolean done) throws Exception {
        return new JSONObject().put("id", id).put("by", by).put("byName", byName).put("text", text).put("done", done).toString();
    }

    private static JSONObject doc(String col, String d, boolean x) throws Exception {
        return new JSONObject().put("col", col).put("d", d).put("x", x);
    }

    private static String gz(String json) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(out)) { z.write(json.getBytes("UTF-8")); }
        return "gz:" + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private JobScheduler scheduler() { return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE); }

    @Test public void syncServerModeNotifiesEachNewRecommendationOnce() throws Exception {
        SyncServer sync = new SyncServer("tok-1");
        server = sync;
        sync.docs.add(doc("recs", rec("r0", "u2", "Sami", "old", false), false));
        link(new JSONObject().put("me", "u1").put("mode", "sc").put("url", sync.url()).put("token", "tok-1"));
        assertEquals(List.of(), run());
        assertEquals("1", bg.getString("since", null));

        sync.docs.add(doc("recs", rec("r1", "u2", "Sami", "Check the exits", false), false));
        sync.docs.add(doc("recs", rec("r2", "u1", "Me", "my own", false), false));
        sync.docs.add(doc("recs", rec("r3", "u2", "Sami", "finished", true), false));
        sync.docs.add(doc("recs", rec("r4", "u2", "Sami", "withdrawn", false), true));
        sync.docs.add(doc("notes", rec("r5", "u2", "Sami", "not a rec", false), false));
        sync.docs.add(doc("recs", gz(rec("r6", "u3", "Huda", "Refill extinguisher", false)), false));
        List<String> shown = run();
        shown.sort(null);
        assertEquals(List.of("توصية جديدة من Huda: Refill extinguisher", "توصية جديدة من Sami: Check the exits"), shown);
        assertEquals(2, run().size());

        sync.blocked = true;
        run();
        assertTrue(bg.getAll().isEmpty());
        assertNull(scheduler().getPendingJob(RecsJob.JOB_ID));
    }

    @Test public void firestoreModeNotifiesItemsAfterTheCursorWhileTheUserIsActive() throws Exception {
        GoogleServer google = new GoogleServer("key-1", "refresh-1", "proj-1", "uid-1");
        server = google;
        JSONObject cfg = new JSONObject().put("me", "u1").put("apiKey", "key-1").put("projectId", "proj-1")
                .put("uid", "uid-1").put("refresh", "refresh-1").put("tokenUrl", google.url()).put("fsUrl", google.url());
        link(cfg);
        assertEquals(List.of(), run());
        String since = bg.getString("since", "");
        assertTrue(since, since.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));

        google.items.put("a", new JSONObject().put("c", "recs").put("u", "2000-01-01T00:00:00.000Z")
                .put("d", rec("a", "u2", "Sami", "before linking", false)));
        google.items.put("b", new JSONObject().put("c", "recs").put("u", "9999-01-01T00:00:00.000Z")
                .put("d", rec("b", "u2", "Sami", "Check the exits", false)).put("x", false));
        assertEquals(List.of("توصية جديدة من Sami: Check the exits"), run());
        assertEquals("9999-01-01T00:00:00.000Z", bg.getString("since", null));

        link(cfg.put("refresh", "revoked"));
        Map<String, ?> before = bg.getAll();
        run();
        assertEquals(before, bg.getAll());

        link(cfg.put("refresh", "refresh-1"));
        google.items.put("meta_m", new JSONObject().put("d", "{\"users\":[{\"id\":\"u1\",\"status\":\"left\"}]}"));
        run();
        assertTrue(bg.getAll().isEmpty());
        assertNull(scheduler().getPendingJob(RecsJob.JOB_ID));
    }
}
