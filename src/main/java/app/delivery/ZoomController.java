package app.delivery;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;

import com.norveza.deliveryupload.MainActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

/**
 * The four fields mean different things per constructor. The MainActivity constructor stores the
 * activity, a value, a button and a callback. The emoji constructor stores a typeface, the
 * metadata list, the codepoint chars and the index. The four-Object constructor puts its last
 * argument in first.
 */
public final class ZoomController implements LevelPickerCallback, IoRunnable, m.K0_2, t0.b {
    public Object first;

    public Object second;

    public Object fourth;

    public Object third;

    public ZoomController(MainActivity mainActivity, Object obj, Object obj2, Object obj3) {
        this.first = mainActivity;
        this.second = obj;
        this.third = obj2;
        this.fourth = obj3;
    }

    /**
     * Completes the pending zoom only when a capture result carries exactly the crop region last
     * requested, then drops it so it completes once.
     */
    @Override
    public final void a(TotalCaptureResult totalCaptureResult) {
        if (((N.i_2) this.fourth) != null) {
            CaptureRequest request = totalCaptureResult.getRequest();
            Rect rect = request == null ? null : (Rect) request.get(CaptureRequest.SCALER_CROP_REGION);
            Rect rect2 = (Rect) this.first;
            if (rect2 == null || !rect2.equals(rect)) {
                return;
            }
            ((N.i_2) this.fourth).a(null);
            this.fourth = null;
            this.first = null;
        }
    }

    @Override
    public final void showLevelPicker(String str) {
        WeakReference weakReference = MainActivity.instanceRef;
        MainActivity mainActivity = (MainActivity) this.first;
        mainActivity.showChoiceDialog(mainActivity.pickLocalizedText("选择层数", "Seleccione nivel"), new String[]{"1", "2", "3", "4", "5", "6"}, 3, new FilePhotoTask(mainActivity, (EditText) this.second, (Button) this.third, str, (Runnable) this.fourth));
    }

    // Reads the emoji metadata list and indexes every entry by its codepoints.
    public ZoomController(Typeface typeface, f0.b metadataList) {
        this.first = typeface;
        this.second = metadataList;
        this.fourth = new androidx.emoji2.text.p_2(1024);
        int listOffset = metadataList.a(6);
        int count;
        if (listOffset != 0) {
            int vectorPos = listOffset + metadataList.a;
            int vectorStart = metadataList.b.getInt(vectorPos) + vectorPos;
            count = metadataList.b.getInt(vectorStart);
        } else {
            count = 0;
        }
        // Two chars per entry, since a codepoint needs at most two UTF-16 chars; entry n starts at
        // index 2n.
        this.third = new char[count * 2];
        int listOffset2 = metadataList.a(6);
        int itemCount;
        if (listOffset2 != 0) {
            int vectorPos = listOffset2 + metadataList.a;
            int vectorStart = metadataList.b.getInt(vectorPos) + vectorPos;
            itemCount = metadataList.b.getInt(vectorStart);
        } else {
            itemCount = 0;
        }
        for (int index = 0; index < itemCount; index++) {
            androidx.emoji2.text.l_2 metadata = new androidx.emoji2.text.l_2(this, index);
            f0.c_2 item = metadata.c();
            int idOffset = item.a(4);
            int codepoint = idOffset != 0 ? item.b.getInt(idOffset + item.a) : 0;
            int charIndex = index * 2;
            Character.toChars(codepoint, (char[]) this.third, charIndex);
            // Every entry must have a positive length; last is its final index.
            T0.K0_2.a("invalid metadata codepoint length", metadata.b() > 0);
            int last = metadata.b() - 1;
            ((androidx.emoji2.text.p_2) this.fourth).a(metadata, 0, last);
        }
    }

    @Override
    public final void c(H.d_2 builder) {
        Rect rect = (Rect) this.third;
        if (rect != null) {
            builder.g(CaptureRequest.SCALER_CROP_REGION, rect);
        }
    }

    /**
     * Centered crop of the active array scaled down by f. For a 4000x3000 array and f = 2, the
     * crop is 2000x1500, from (1000, 750) to (3000, 2250). Any earlier completer is failed before
     * it is replaced.
     */
    @Override
    public final void d(float f, N.i_2 completer) {
        Rect rect = (Rect) ((n.l_2) this.second).a(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        rect.getClass();
        float cropWidth = rect.width() / f;
        float cropHeight = rect.height() / f;
        float left = (rect.width() - cropWidth) / 2.0f;
        float top = (rect.height() - cropHeight) / 2.0f;
        this.third = new Rect((int) left, (int) top, (int) (left + cropWidth), (int) (top + cropHeight));
        N.i_2 previous = (N.i_2) this.fourth;
        if (previous != null) {
            previous.b(new t.l_2("There is a new zoomRatio being set"));
        }
        this.first = (Rect) this.third;
        this.fourth = completer;
    }

    @Override
    public final float e() {
        return 1.0f;
    }

    /**
     * Returns the requested crop, or the full active array before any zoom or after h().
     */
    @Override
    public final Rect f() {
        Rect rect = (Rect) this.third;
        if (rect != null) {
            return rect;
        }
        Rect rect2 = (Rect) ((n.l_2) this.second).a(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        rect2.getClass();
        return rect2;
    }

    /**
     * Never below 1.0, including when the maximum is missing.
     */
    @Override
    public final float g() {
        Float f = (Float) ((n.l_2) this.second).a(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        if (f == null) {
            return 1.0f;
        }
        return f.floatValue() < 1.0f ? 1.0f : f.floatValue();
    }

    @Override
    public final Object get() {
        // The four-Object constructor's arguments map in order to executor, store, scheduler and
        // guard, since first holds the last one.
        Executor executor = (Executor) ((E1.a_2) this.second).get();
        x0.c_2 store = (x0.c_2) ((E1.a_2) this.third).get();
        w0.d_2 scheduler = (w0.d_2) ((C.c_2) this.fourth).get();
        y0.c_2 guard = (y0.c_2) ((E1.a_2) this.first).get();
        return new w0.h_2(executor, store, scheduler, guard);
    }

    /**
     * Drops the crop region and fails any pending completer.
     */
    @Override
    public final void h() {
        this.first = null;
        this.third = null;
        N.i_2 completer = (N.i_2) this.fourth;
        if (completer != null) {
            completer.b(new t.l_2("Camera is not active."));
            this.fourth = null;
        }
    }

    /**
     * Expects the MainActivity constructor, with a Uri as second and Strings as third and fourth.
     */
    @Override
    public final void run() throws IOException {
        MainActivity mainActivity = (MainActivity) this.first;
        Uri uri = (Uri) this.second;
        String displayName = MainActivity.getDisplayName(mainActivity, uri);
        File fileReadImageWithRetry = mainActivity.readImageWithRetry(uri, displayName);
        String str = (String) this.fourth;
        MainActivity.savePendingPhoto(mainActivity, fileReadImageWithRetry, displayName, (String) this.third, str);
    }

    public ZoomController(Object obj, Object obj2, Object obj3, Object obj4) {
        this.second = obj;
        this.third = obj2;
        this.fourth = obj3;
        this.first = obj4;
    }

    public ZoomController() {}
}
