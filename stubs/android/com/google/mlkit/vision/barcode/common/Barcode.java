/*
 * Stand-in for ML Kit vision (com.google.mlkit), which no registry here serves: the public names
 * and members that the app calls.
 */
package com.google.mlkit.vision.barcode.common;

/** One barcode found in an image. */
public final class Barcode {
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_CODE_39 = 2;
    public static final int FORMAT_CODE_93 = 4;
    public static final int FORMAT_CODABAR = 8;
    public static final int FORMAT_DATA_MATRIX = 16;
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_ITF = 128;
    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;
    public static final int FORMAT_PDF417 = 2048;
    public static final int FORMAT_AZTEC = 4096;

    final int format;
    final String rawValue;
    final String displayValue;

    public Barcode(int format, String rawValue, String displayValue) {
        this.format = format;
        this.rawValue = rawValue;
        this.displayValue = displayValue;
    }

    public int getFormat() {
        return format;
    }

    public String getRawValue() {
        return rawValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }
}
