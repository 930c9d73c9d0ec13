// Stand-in for Play services vision's barcode module (it lives in Google Play services).
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    public String displayValue;

    Barcode(String displayValue) {
        this.displayValue = displayValue;
    }
}
