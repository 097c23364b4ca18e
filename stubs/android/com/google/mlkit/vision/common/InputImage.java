/*
 * Stand-in for ML Kit vision (com.google.mlkit), which no registry here serves: the public names
 * and members that the app calls.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/** The image handed to a detector. */
public final class InputImage {
    final Bitmap bitmap;
    final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, rotationDegrees);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
