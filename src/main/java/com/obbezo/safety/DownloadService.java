/*
 * Runs a foreground service whose only job is to keep an ongoing, low-importance status
 * notification on screen and let other code change its text without restarting the service.
 * onStartCommand takes the text from the "text" extra and posts it through build. update re-posts
 * a new notification under the same NOTE_ID, so the one shown is replaced in place. The static
 * active flag is set on start and cleared on destroy, so other code can ask whether the service is
 * running.
 */
package com.obbezo.safety;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

/**
 * خدمة "تنزيل" بإشعار ظاهر (Foreground) يعرض حالة تنزيل البيانات.
 */
public class DownloadService extends Service {
    /**
     * startForeground and update both use this id, so update replaces the foreground notification
     * instead of adding a second one.
     */
    static final int NOTE_ID = 4410;
    /**
     * volatile, so a write from a lifecycle callback is seen by any thread that reads the flag.
     */
    static volatile boolean active = false;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        active = true;
        // A null intent or a missing "text" extra falls back to the default status text.
        String text = intent != null ? intent.getStringExtra("text") : null;
        Notification n = build(this, text == null ? "جاري تنزيل البيانات من المركز" : text);
        // From API 29 the foreground type is given explicitly as data sync; older releases only
        // have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTE_ID, n);
        }
        // Not sticky: if the process is killed, the service is not recreated, and active only
        // becomes true again on a new start.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() { active = false; super.onDestroy(); }

    @SuppressWarnings("deprecation")
    static Notification build(Context ctx, String text) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists is allowed and keeps the existing
            // channel, so this can run on every build call.
            NotificationChannel ch = new NotificationChannel("dl", "تنزيل البيانات", NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1 keeps this PendingIntent separate from the one RecsJob.show makes with
        // code 0 for the same activity intent.
        PendingIntent pi = PendingIntent.getActivity(ctx, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(ctx, "dl") : new Notification.Builder(ctx);
        b.setSmallIcon(R.mipmap.ic_launcher)
         .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher))
         .setContentTitle("الوقاية والسلامة")
         .setContentText(text)
         .setContentIntent(pi)
         .setOngoing(true);
        return b.build();
    }

    static void update(Context ctx, String text) {
        // Any failure, such as a missing system service, is swallowed, so a status change never
        // throws into the caller.
        try { ((NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE)).notify(NOTE_ID, build(ctx, text)); }
        catch (Throwable ignored) {}
    }
}
