/*
 * Shows a full-screen QR scanner inside the app, using the ZXing embedded CaptureManager to drive
 * the DecoratedBarcodeView. Every lifecycle, permission and key event is passed on to the capture
 * manager or the view, which handle the camera, decoding and returning the result. The close
 * button ends the screen with RESULT_CANCELED.
 */
package com.obbezo.safety;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * مسح رمز الاستجابة السريعة بكاميرا الجهاز ضمن التطبيق.
 */
public class QrScanActivity extends Activity {
    private CaptureManager capture;
    private DecoratedBarcodeView view;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        view = findViewById(R.id.qrView);
        // Clears the default hint text drawn over the viewfinder.
        view.setStatusText("");
        findViewById(R.id.qrClose).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setResult(RESULT_CANCELED); finish(); }
        });
        capture = new CaptureManager(this, view);
        // Scan options come from the launching intent; the saved state lets a recreated screen
        // resume.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        // Starts a single decode.
        capture.decode();
    }

    @Override protected void onResume() { super.onResume(); capture.onResume(); }
    @Override protected void onPause() { super.onPause(); capture.onPause(); }
    @Override protected void onDestroy() { super.onDestroy(); capture.onDestroy(); }
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState); capture.onSaveInstanceState(outState);
    }
    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        capture.onRequestPermissionsResult(req, perms, res);
    }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view sees the key first; only keys it does not consume reach the default
        // handling.
        return view.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
