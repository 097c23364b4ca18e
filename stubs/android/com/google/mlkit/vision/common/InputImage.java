/*
 * Stand-in for ML Kit vision (com.google.mlkit), which no registry here serves: the public names
 * and members that the app calls.
 */
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** The image handed to a detector: a bitmap, or a picture file. */
public final class InputImage {
    final Bitmap bitmap;
    final File file;
    final int rotationDegrees;

    private InputImage(Bitmap bitmap, File file, int rotationDegrees) {
        this.bitmap = bitmap;
        this.file = file;
        this.rotationDegrees = rotationDegrees;
    }

    /**
     * Any rotationDegrees is accepted here, unlike ML Kit, which allows only 0, 90, 180 or 270;
     * getImageInternal never applies the rotation either.
     */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, null, rotationDegrees);
    }

    /** A picture file; only file Uris are read here. */
    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        File file = new File(uri.getPath());
        if (!file.isFile()) throw new IOException("no picture at " + uri);
        return new InputImage(null, file, 0);
    }

    /** The stand-in's detectors read the picture as a desktop image. */
    public BufferedImage getImageInternal() throws IOException {
        if (file != null) {
            BufferedImage picture = ImageIO.read(file);
            if (picture == null) throw new IOException("not a picture: " + file);
            return picture;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(0, 0, width, height, pixels, 0, width);
        return picture;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
