/*
 * Stand-in for ML Kit vision (com.google.mlkit), which no registry here serves: the public names
 * and members that the app calls.
 */
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;

/** Reads the Latin text of an image. */
public final class TextRecognizer implements Closeable {
    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        throw new UnsupportedOperationException("not yet: Stocker: read a sticker's RUT (camera OCR, photo, handheld or typed) and look it up");
    }

    @Override
    public void close() {
    }
}
