/*
 * Follows a QR scan from the page and back. bridge.scanQR makes MainActivity start
 * QRScannerActivity. startScan captures that intent, builds the scanner from it and fires the
 * preview surface callbacks. A generated QR bitmap is fed to the detector, and the scanner's
 * result is returned to MainActivity, whose bridge then calls the page. A second test covers a
 * denied camera permission and the cancel button.
 */
package com.bralenor.attend.android.activities;

import static com.bralenor.attend.android.TestSupport.bridge;
import static com.bralenor.attend.android.TestSupport.launch;
import static com.bralenor.attend.android.TestSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Vibrator;
import android.view.SurfaceHolder;

import com.bralenor.attend.android.TestSupport;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class QRScannerActivityTest {

    /** The page asks for a scan; returns the scanner that MainActivity started, its surface created. */
    private static QRScannerActivity startScan(MainActivity main, Intent[] request) {
        bridge(main).scanQR();
        TestSupport.idle();
        // The started intent is returned through the one-slot array, so that the test can later
        // send the result back with receiveResult.
        request[0] = shadowOf(main).getNextStartedActivity();
        assertEquals(QRScannerActivity.class.getName(), request[0].getComponent().getClassName());
        QRScannerActivity scanner = Robolectric.buildActivity(QRScannerActivity.class, request[0]).setup().get();
        // Robolectric creates no real surface, so surfaceCreated is fired by hand on each
        // registered callback, as when the preview appears.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(scanner.cameraPreview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        return scanner;
    }

    private static Bitmap qrCode(String text) throws Exception {
        // Renders a 240×240 QR matrix into row-major ARGB pixels, index y*240+x, with dark modules
        // black and the rest white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[240 * 240];
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 240; x++)
                pixels[y * 240 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        return Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void scannedCodeReachesThePage() throws Exception {
        MainActivity main = launch().get();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent[] request = new Intent[1];
        QRScannerActivity scanner = startScan(main, request);
        assertFalse(scanner.isFinishing());

        // The frame is given straight to the detector, with no camera involved.
        scanner.barcodeDetector.receiveFrame(new Frame.Builder().setBitmap(qrCode("ROOM-204 2026-12-18")).build());
        // A detected code gives a 100 ms vibration and closes the scanner with the text in
        // "metadata".
        assertEquals(100, shadowOf((Vibrator) scanner.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(scanner.isFinishing());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("ROOM-204 2026-12-18", result.getStringExtra("metadata"));

        // The result comes back as RESULT_OK, the way the system would return it to MainActivity.
        shadowOf(main).receiveResult(request[0], Activity.RESULT_OK, result);
        assertEquals("javascript: qrScanComplete(\"ROOM-204 2026-12-18\")", page(main).getLastEvaluatedJavascript());
    }

    @Test
    public void withoutCameraPermissionScanFailsAndCancelCloses() throws Exception {
        MainActivity main = launch().get();
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        String before = page(main).getLastEvaluatedJavascript();
        Intent[] request = new Intent[1];
        QRScannerActivity scanner = startScan(main, request);

        // Without camera permission the scanner closes at once with isSuccess false, and the
        // page's last JavaScript stays the same.
        assertTrue(scanner.isFinishing());
        Intent result = shadowOf(scanner).getResultIntent();
        assertFalse(result.getBooleanExtra("isSuccess", true));
        shadowOf(main).receiveResult(request[0], Activity.RESULT_OK, result);
        assertEquals(before, page(main).getLastEvaluatedJavascript());

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The one-slot array is reused. Clicking cancel finishes the new scanner.
        QRScannerActivity cancelled = startScan(main, request);
        cancelled.btnCancelScan.performClick();
        assertTrue(cancelled.isFinishing());
    }
}
