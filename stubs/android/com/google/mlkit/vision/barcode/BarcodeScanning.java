/*
 * Stand-in for ML Kit vision (com.google.mlkit), which no registry here serves: the public names
 * and members that the app calls.
 */
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options.formats);
    }
}
