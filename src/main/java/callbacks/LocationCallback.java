package callbacks;

import android.location.Location;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import app.delivery.LocationTask;

import com.norveza.deliveryupload.MainActivity;

import delivery.tasks.ActionRunnable;

/**
 * Kind 3: the phone's position for an arrival check, handed to the activity with the customer's
 * coordinates (the owner is the ActionRunnable that asked for it). Kind 4: the sticker camera's
 * frame analyzer (the owner is the StickerScanActivity).
 */
public final class LocationCallback implements ImageAnalysis.Analyzer {
    public final int kind;
    public final Object owner;

    public LocationCallback(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    public final void onLocation(Location location) {
        ActionRunnable request = (ActionRunnable) owner;
        MainActivity activity = ((LocationTask) request.owner).activity;
        activity.locatingClient = false;
        activity.showDistanceResult(((LocationTask) request.owner).item, (double[]) request.payload, location,
                location == null ? activity.pickLocalizedText("没有取得手机位置，无法自动判断距离。", "No se obtuvo la ubicación del teléfono.") : null);
    }

    @Override
    public final void analyze(ImageProxy image) {
        throw new UnsupportedOperationException("not yet: Stocker: read a sticker's RUT (camera OCR, photo, handheld or typed) and look it up");
    }
}
