package com.obbezo.safety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.content.Intent;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubs.AndroidKeyStoreStub;
import stubs.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() { AndroidKeyStoreStub.install(); }

    private MainActivity launch() {
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, start).setup().get();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the scan button and gives the intent it starts for a result. */
    private static Intent openScanner(MainActivity main) {
        find(main.getWindow().getDecorView(), Button.class).performClick();
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    @Test public void launchOpensScreenAndAsksForNotifications() {
        MainActivity main = launch();
        assertEquals(MainActivity.class.getName(), main.getIntent().getComponent().getClassName());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** A 640x480 NV21 camera frame with a QR code of text in its centre. */
    private static byte[] frame(String text) throws Exception {
        int w = 640, h = 480;
        byte[] nv21 = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 0xEB);
        java.util.Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
        for (int y = 0; y < qr.getHeight(); y++)
            for (int x = 0; x < qr.getWidth(); x++)
                if (qr.get(x, y)) nv21[(y + (h - qr.getHeight()) / 2) * w + x + (w - qr.getWidth()) / 2] = 16;
        return nv21;
    }

    /** Runs QrScanActivity for the intent as the system would, feeding camera frames with text. */
    private QrScanActivity scan(Intent intent, String text) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        QrScanActivity qr = Robolectric.buildActivity(QrScanActivity.class, intent).setup().get();
        TextureView tv = find(qr.getWindow().getDecorView(), TextureView.class);
        SurfaceTexture st = new SurfaceTexture(0);
        tv.setSurfaceTexture(st);
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(st, tv.getWidth(), tv.getHeight());
        byte[] frame = frame(text);
        DecoratedBarcodeView view = qr.findViewById(R.id.qrView);
        for (int i = 0; i < 500 && !qr.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CameraInstance ci = view.getBarcodeView().getCameraInstance();
            Camera camera = ci == null ? null : ReflectionHelpers.<CameraManager>callInstanceMethod(ci, "getCameraManager").getCamera();
            if (camera != null) shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(10);
        }
        return qr;
    }

    @Test public void scanReturnsTheTextThatMainActivityShows() throws Exception {
        MainActivity main = launch();
        Intent opened = openScanner(main);
        QrScanActivity qr = scan(opened, "EXIT-3");
        ShadowActivity shadow = shadowOf(qr);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        shadowOf(main).receiveResult(opened, shadow.getResultCode(), shadow.getResultIntent());
        assertEquals("EXIT-3", find(main.getWindow().getDecorView(), TextView.class).getText().toString());

        QrScanActivity closed = Robolectric.buildActivity(QrScanActivity.class, opened).setup().get();
        closed.findViewById(R.id.qrClose).performClick();
        assertTrue(closed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
    }

    @Test public void scannedConfigLinksBackgroundChecks() throws Exception {
        try (SyncServer sync = new SyncServer("tok-1")) {
            sync.docs.add(new JSONObject().put("col", "recs").put("d", "{}"));
            String cfg = new JSONObject().put("me", "u1").put("mode", "sc").put("url", sync.url()).put("token", "tok-1").toString();
            MainActivity main = launch();
            Intent opened = openScanner(main);
            shadowOf(main).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, cfg));

            // The system's part: it runs the service that MainActivity starts, and ends it when stopped.
            Intent started = shadowOf(app).getNextStartedService();
            ServiceController<DownloadService> dl = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
            assertTrue(DownloadService.active);
            TextView status = find(main.getWindow().getDecorView(), TextView.class);
            for (int i = 0; i < 1000 && status.getText().toString().startsWith("جاري"); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("تم ربط الفحص في الخلفية", status.getText().toString());
            assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
            dl.destroy();
            assertFalse(DownloadService.active);

            SharedPreferences bg = app.getSharedPreferences("bg", Context.MODE_PRIVATE);
            assertNotEquals(cfg, bg.getString("cfg", null));
            assertEquals(cfg, Vault.dec(bg.getString("cfg", null)));
            assertEquals("1", bg.getString("since", null));
            JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(RecsJob.JOB_ID);
            assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
        }
    }
}
