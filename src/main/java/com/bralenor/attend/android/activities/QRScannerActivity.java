/*
 * Scans one QR code with the camera and returns its text to the caller. onCreate builds a QR-only
 * BarcodeDetector feeding a CameraSource, the SurfaceView callbacks start and stop the camera, and
 * a Box overlay draws a square guide in the middle. The first detection vibrates and finishes with
 * a "qrScan" intent carrying isSuccess true and metadata. A missing camera permission or a start
 * error finishes with isSuccess false. Both outcomes use RESULT_OK, so callers must read
 * isSuccess; the cancel button finishes without setting a result.
 */
package com.bralenor.attend.android.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.bralenor.attend.android.R;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class QRScannerActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    SurfaceView cameraPreview;
    CameraSource cameraSource;
    BarcodeDetector barcodeDetector;
    /**
     * Full display size in pixels from the system resources, used for the guide and the preview
     * size.
     */
    int screenHeight, screenWidth;
    Rect dimensions = new Rect();
    /**
     * Lets code inside callbacks reach the activity.
     */
    QRScannerActivity activity;

    Button btnCancelScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrscanner);

        activity = this;


        btnCancelScan = findViewById(R.id.btnCancelScan);
        btnCancelScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        //  Grab camera preview element
        cameraPreview = findViewById(R.id.cameraPreview);

        //  Draw a square box at the center of the screen
        screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

        //  Top left and bottom right
        dimensions = new Rect (
                ((screenWidth / 2) - (screenWidth / 4)),
                ((screenHeight / 2) - (screenWidth / 4)),
                ((screenWidth / 2) + (screenWidth / 4)),
                ((screenHeight / 2) + (screenWidth / 4)));

        // The guide square has side screenWidth/2 and is centred: 1080x1920 gives left 270, top
        // 690, right 810, bottom 1230. It is only drawn; detection is not limited to it.
        centerBox = new Box(this, dimensions);
        addContentView(centerBox, new RelativeLayout.LayoutParams (
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        //  Create new barcodedetector only for QR code
        barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();

        // The requested preview size is given as height then width, with autofocus on.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(screenHeight, screenWidth)
                .setAutoFocusEnabled(true)
                .build();

        // The camera starts only once the preview surface exists, in surfaceCreated.
        cameraPreview.getHolder().addCallback(this);
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() { }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                //  Retrieve all the detected qr codes
                SparseArray<Barcode> availableQrCodes = detections.getDetectedItems();

                if (availableQrCodes.size() > 0) {

                    // "First" means the smallest key in the SparseArray; other codes in the same
                    // frame are ignored.
                    Barcode firstBarcode = availableQrCodes.get(availableQrCodes.keyAt(0));
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                    // Vibrates for 100 ms only when the device has a vibrator.
                    if (v.hasVibrator()) {
                        v.vibrate(100);
                    }

                    dispatchSuccess(firstBarcode.displayValue);
                }
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // The permission is only checked here, never requested; MainActivity asks for CAMERA at
        // startup.
        int camPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        if (camPermission != PackageManager.PERMISSION_GRANTED) {
            dispatchFailure();
            return;
        }

        try {
            cameraSource.start(holder);
        } catch (IOException ex) {
            ex.printStackTrace();
            dispatchFailure();
        }

    }

    @Override
    protected void onDestroy() {
        // Releases the camera and the barcode detector.
        super.onDestroy();
        //  Releases the camera and the barcode detector
        cameraSource.release();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops the camera when the surface goes away; surfaceCreated starts it again when the
        // surface returns.
        cameraSource.stop();
    }

    private void dispatchFailure() {
        // Action "qrScan" with an isSuccess extra; no metadata is added on failure.
        Intent i = new Intent ("qrScan");
        i.putExtra("isSuccess", false);
        setResult(RESULT_OK, i);
        finish();
    }

    private void dispatchSuccess(String metadata) {
        Intent i = new Intent ("qrScan");
        i.putExtra("isSuccess", true);
        i.putExtra("metadata", metadata);
        setResult(RESULT_OK, i);
        finish();
    }

    Box centerBox;
    /**
     * Draws the guide rectangle as a 4-pixel outline in colorQRBox each time the view draws; the
     * rectangle is fixed at construction.
     */
    public class Box extends View {

        private Paint paint = new Paint();
        private Rect rect;

        Box(Context context, Rect rectangle) {
            super(context);
            rect = rectangle;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(R.color.colorQRBox));
            paint.setStrokeWidth(4);

            canvas.drawRect(rect, paint);
        }
    }
}
