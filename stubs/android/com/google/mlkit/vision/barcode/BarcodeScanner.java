/*
 * Stand-in for ML Kit vision (com.google.mlkit), which no registry here serves: the public names
 * and members that the app calls.
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.List;

/** Reads the barcodes of the enabled formats in an image. */
public final class BarcodeScanner implements Closeable {
    final int formats;

    BarcodeScanner(int formats) {
        this.formats = formats;
    }

    public Task<List<Barcode>> process(InputImage image) {
        throw new UnsupportedOperationException("not yet: Camera check screen: DeliveryCheckScanActivity");
    }

    @Override
    public void close() {
    }
}
