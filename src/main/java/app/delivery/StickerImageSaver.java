package app.delivery;

import T0.A5;
import T0.L5;
import T0.M5;
import T0.Y5;
import T0.i8;
import T0.v5;
import T0.w5;

import android.graphics.Bitmap;
import android.media.Image;
import android.net.Uri;

import com.norveza.deliveryupload.MainActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Two constructors fill the same fields with different types. a() casts them as the six-argument
 * settings constructor stores them, and run() casts them as the MainActivity constructor stores
 * them. So each method only works on instances built by its matching constructor; otherwise the
 * casts throw ClassCastException.
 */
public final class StickerImageSaver implements UploadStep, i8 {
    public final Object payload;
    public final Object firstUri;
    public final Comparable secondUri;
    public final Object mimeType;
    public final Object targetFile;
    public final long sourceId;

    public StickerImageSaver(u1.d_2 settings, long sourceId, M5 timeSource, T0.A_2 first, T0.A_2 second, v1.a_2 frame) {
        this.firstUri = settings;
        this.sourceId = sourceId;
        this.secondUri = timeSource;
        this.mimeType = first;
        this.targetFile = second;
        this.payload = frame;
    }

    @Override
    public R.d_2 a() {
        u1.d_2 settings = (u1.d_2) this.firstUri;
        long sourceId = this.sourceId;
        M5 timeSource = (M5) this.secondUri;
        T0.A_2 first = (T0.A_2) this.mimeType;
        T0.A_2 second = (T0.A_2) this.targetFile;
        v1.a_2 frame = (v1.a_2) this.payload;
        settings.getClass();
        FilePhotoTask filePhotoTask = new FilePhotoTask(5);
        FilePhotoTask task4 = new FilePhotoTask(4);
        // Masking with Long.MAX_VALUE clears the sign bit so the id is never negative, e.g. -1
        // becomes Long.MAX_VALUE.
        task4.K = sourceId & Long.MAX_VALUE;
        task4.L = timeSource;
        task4.I = u1.d_2.j;
        Boolean bool = Boolean.TRUE;
        task4.J = bool;
        task4.M = bool;
        filePhotoTask.K = new A5(task4);
        filePhotoTask.L = u1.a_2.a(settings.d);
        filePhotoTask.I = first.c();
        filePhotoTask.M = second.c();
        int imageFormat = frame.f;
        int imageSize = 0;
        // -1 marks a Bitmap-backed frame (it maps to BITMAP below), so its size comes from the
        // bitmap's allocation.
        if (imageFormat == -1) {
            Bitmap bitmap = frame.a;
            G0.s_2.e(bitmap);
            imageSize = bitmap.getAllocationByteCount();
        } else if (imageFormat == 17 || imageFormat == 842094169) {
            G0.s_2.e(null);
            throw null;
        } else if (imageFormat == 35) {
            Image.Plane[] planes = frame.b();
            G0.s_2.e(planes);
            // Estimates a 4:2:0 frame as the luma plane plus half again for chroma, e.g. a
            // 307200-byte Y buffer gives 460800. Formats 16 and any unlisted value keep a size of
            // 0.
            imageSize = planes[0].getBuffer().limit() * 3 / 2;
        }
        D.z_2 task15 = new D.z_2(15, false);
        v5 format;
        switch (imageFormat) {
            case -1:
                format = v5.BITMAP;
                break;
            case 16:
                format = v5.NV16;
                break;
            case 17:
                format = v5.NV21;
                break;
            case 35:
                format = v5.YUV_420_888;
                break;
            case 842094169:
                format = v5.YV12;
                break;
            default:
                format = v5.UNKNOWN_FORMAT;
                break;
        }
        task15.I = format;
        // Clears the sign bit, so a negative size is never recorded.
        task15.J = Integer.MAX_VALUE & imageSize;
        w5 imageInfo = new w5(task15);
        filePhotoTask.J = imageInfo;
        m.x0_2 task = new m.x0_2();
        // settings.i alone chooses between TYPE_THICK and TYPE_THIN.
        task.J = settings.i ? L5.TYPE_THICK : L5.TYPE_THIN;
        Y5 details = new Y5(filePhotoTask);
        task.K = details;
        return new R.d_2(task, 0);
    }

    @Override
    public void run() throws IOException {
        // When the first URI is present it is tried before the second. Null entries are skipped
        // inside the loop.
        Uri[] uris;
        if (this.firstUri == null) {
            uris = new Uri[]{(Uri) this.secondUri};
        } else {
            uris = new Uri[]{(Uri) this.firstUri, (Uri) this.secondUri};
        }
        IOException error = null;
        // The first URI that reads successfully ends the whole method. A failure only records its
        // exception and moves on, so just the last failure is kept.
        for (Uri uri : uris) {
            if (uri != null) {
                try {
                    WeakReference<MainActivity> activityRef = MainActivity.activityRef;
                    File file = ((MainActivity) this.payload).readImageWithRetry(uri, (String) this.mimeType);
                    ((MainActivity) this.payload).releaseCaptureUri(uri);
                    MainActivity.deleteQuietly((File) this.targetFile);
                    MainActivity.recognizeStickerRut((MainActivity) this.payload, file);
                    return;
                } catch (IOException e) {
                    error = e;
                }
            }
        }
        // Reached only when no URI produced a file. This falls back to looking up a recent photo
        // by sourceId and mimeType.
        try {
            File file = MainActivity.findRecentPhoto((MainActivity) this.payload, this.sourceId, (String) this.mimeType);
            MainActivity.deleteQuietly((File) this.targetFile);
            ((MainActivity) this.payload).deleteContentUri((Uri) this.secondUri);
            MainActivity.recognizeStickerRut((MainActivity) this.payload, file);
        } catch (IOException e2) {
            // The last URI failure rides along as a suppressed exception on the lookup failure,
            // which becomes the cause of the thrown IOException.
            Throwable throwable = e2;
            if (error != null) {
                throwable.addSuppressed(error);
            }
            WeakReference<MainActivity> activityRef = MainActivity.activityRef;
            ((MainActivity) this.payload).deleteContentUri((Uri) this.secondUri);
            throw new IOException("\u6ca1\u6709\u8bfb\u53d6\u5230\u53ef\u7528\u8d34\u7eb8\u56fe\u7247\uff1a" + e2.getMessage(), e2);
        }
    }

    public StickerImageSaver(MainActivity activityRef, Uri fallbackUri, Uri preferredUri, String mimeType, File targetFile, long sourceId) {
        this.payload = activityRef;
        this.firstUri = fallbackUri;
        this.secondUri = preferredUri;
        this.mimeType = mimeType;
        this.targetFile = targetFile;
        this.sourceId = sourceId;
    }
}
