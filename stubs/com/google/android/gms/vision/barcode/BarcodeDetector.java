// Stand-in for Play services vision's barcode module (it lives in Google Play services): QR codes
// in a frame's bitmap are decoded with zxing.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class BarcodeDetector extends Detector<Barcode> {
    private final int formats;

    BarcodeDetector(int formats) {
        this.formats = formats;
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        // Only QR codes are decoded in this stub, at most one per frame under key 0; the Play
        // services detector reads every format it is set to and can return several barcodes per
        // frame.
        if (bitmap == null || (formats & Barcode.QR_CODE) == 0)
            return found;

        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            found.put(0, new Barcode(new QRCodeReader().decode(image).getText()));
        } catch (ReaderException e) {
            //  No QR code in this frame
        }
        return found;
    }

    public static class Builder {
        private int formats = Barcode.QR_CODE;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
