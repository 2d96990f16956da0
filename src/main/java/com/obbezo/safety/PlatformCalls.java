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

public final /* synthetic */ class PlatformCalls {
    public static /* synthetic */ void prepare() {
    }

    public static /* synthetic */ NotificationChannel createChannel(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ void prepareBuilder() {
    }

    public static /* synthetic */ Notification.Builder createBuilder(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    public static /* synthetic */ void prepareExtra() {
    }

    /**
     * The four-argument startForeground needs API 29, matching the version check in
     * DownloadService.onStartCommand.
     */
    public static /* synthetic */ void startForeground(DownloadService downloadService, int i, Notification notification, int i2) {
        downloadService.startForeground(i, notification, i2);
    }

    public static /* synthetic */ BiometricPrompt.Builder createBiometricBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    public static /* synthetic */ Executor getMainExecutor(MainActivity mainActivity) {
        return mainActivity.getMainExecutor();
    }

    public static /* synthetic */ KeyGenParameterSpec.Builder createKeyGenBuilder(String str, int i) {
        return new KeyGenParameterSpec.Builder(str, i);
    }

    public static /* synthetic */ int checkPermission(MainActivity mainActivity, String str) {
        return mainActivity.checkSelfPermission(str);
    }

    public static /* synthetic */ void requestPermissions(MainActivity mainActivity, String[] strArr, int i) {
        mainActivity.requestPermissions(strArr, i);
    }

    public static /* synthetic */ ComponentName startService(MainActivity mainActivity, Intent intent) {
        // A service started this way must call startForeground soon after starting, which
        // DownloadService.onStartCommand does.
        return mainActivity.startForegroundService(intent);
    }
}
