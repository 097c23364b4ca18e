/*
 * Stand-in for ML Kit vision (com.google.mlkit), which no registry here serves: the public names
 * and members that the app calls.
 */
package com.google.mlkit.vision.barcode;

public final class BarcodeScannerOptions {
    final int formats;

    BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public static final class Builder {
        int formats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int more : moreFormats) formats |= more;
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
