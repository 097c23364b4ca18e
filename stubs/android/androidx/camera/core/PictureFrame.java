/*
 * Stand-in for CameraX (androidx.camera), which no registry here serves: the frame the stand-in
 * camera hands to an analyzer. See stubs/android/androidx/camera/core/ImageAnalysis.java.
 */
package androidx.camera.core;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

/** A picture as the sensor gives it: an upright luminance plane, one byte a pixel. */
final class PictureFrame implements ImageProxy, ImageInfo, ImageProxy.PlaneProxy {
    private final int width;
    private final int height;
    private final ByteBuffer luminance;
    private final CountDownLatch closed = new CountDownLatch(1);

    private PictureFrame(int width, int height, ByteBuffer luminance) {
        this.width = width;
        this.height = height;
        this.luminance = luminance;
    }

    static PictureFrame read(File file) throws IOException {
        BufferedImage picture = ImageIO.read(file);
        if (picture == null) throw new IOException("not a picture: " + file);
        int width = picture.getWidth();
        int height = picture.getHeight();
        ByteBuffer luminance = ByteBuffer.allocate(width * height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = picture.getRGB(x, y);
                int gray = (((rgb >> 16) & 255) * 299 + ((rgb >> 8) & 255) * 587 + (rgb & 255) * 114) / 1000;
                luminance.put(y * width + x, (byte) gray);
            }
        }
        return new PictureFrame(width, height, luminance);
    }

    void awaitClose() throws InterruptedException {
        closed.await();
    }

    @Override
    public PlaneProxy[] getPlanes() {
        // One plane, unlike CameraX's YUV frames, which have three.
        return new PlaneProxy[] {this};
    }

    @Override
    public ImageInfo getImageInfo() {
        return this;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public Bitmap toBitmap() {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int gray = luminance.get(i) & 255;
            pixels[i] = 0xFF000000 | (gray << 16) | (gray << 8) | gray;
        }
        // Gray only, since color was dropped in read, unlike CameraX's toBitmap.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void close() {
        closed.countDown();
    }

    @Override
    public int getRotationDegrees() {
        // Always 0, unlike CameraX, which reports the sensor's rotation.
        return 0;
    }

    @Override
    public ByteBuffer getBuffer() {
        return luminance;
    }

    @Override
    public int getRowStride() {
        return width;
    }

    @Override
    public int getPixelStride() {
        return 1;
    }
}
