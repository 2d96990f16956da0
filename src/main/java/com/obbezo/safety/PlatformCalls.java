/*
 * Static helpers, each making one platform call. They create a notification channel or a
 * channel-bound builder, and start DownloadService in the foreground with a service type. They
 * also build biometric prompt and keystore key specs. For MainActivity they get the main executor,
 * check or request permissions, and start a foreground service. Each of these APIs exists only
 * from a certain Android release, so callers must check Build.VERSION.SDK_INT first. The empty
 * prepare methods do nothing.
 */
package com.obbezo.safety;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.security.keystore.KeyGenParameterSpec;

import java.util.concurrent.Executor;

public final class PlatformCalls {
    public static void prepare() {
    }

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void prepareBuilder() {
    }

    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static void prepareExtra() {
    }

    /**
     * The four-argument startForeground needs API 29, matching the version check in
     * DownloadService.onStartCommand.
     */
    public static void startForeground(DownloadService downloadService, int id, Notification notification, int type) {
        downloadService.startForeground(id, notification, type);
    }

    public static BiometricPrompt.Builder createBiometricBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    public static Executor getMainExecutor(MainActivity mainActivity) {
        return mainActivity.getMainExecutor();
    }

    public static KeyGenParameterSpec.Builder createKeyGenBuilder(String alias, int purposes) {
        return new KeyGenParameterSpec.Builder(alias, purposes);
    }

    public static int checkPermission(MainActivity mainActivity, String permission) {
        return mainActivity.checkSelfPermission(permission);
    }

    public static void requestPermissions(MainActivity mainActivity, String[] permissions, int requestCode) {
        mainActivity.requestPermissions(permissions, requestCode);
    }

    public static ComponentName startService(MainActivity mainActivity, Intent intent) {
        // A service started this way must call startForeground soon after starting, which
        // DownloadService.onStartCommand does.
        return mainActivity.startForegroundService(intent);
    }
}
