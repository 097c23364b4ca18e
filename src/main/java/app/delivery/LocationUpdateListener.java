/*
 * Delivers a location fix to a LocationCallback. A null fix is replaced by the fallback Location
 * given at construction, and that fallback may itself be null. The fix is passed on only while the
 * activity still holds either of its location listener references. cancelLocationRequest is always
 * called before the callback.
 */
package app.delivery;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.norveza.deliveryupload.MainActivity;

import callbacks.LocationCallback;

public final class LocationUpdateListener implements LocationListener {

    public final MainActivity activity;
    public final LocationCallback callback;
    public final Location fallback;

    public LocationUpdateListener(MainActivity activity, LocationCallback callback, Location fallback) {
        this.activity = activity;
        this.callback = callback;
        this.fallback = fallback;
    }

    @Override
    public final void onLocationChanged(Location location) {
        if (location == null) {
            location = this.fallback;
        }

        LocationCallback callback = this.callback;
        MainActivity activity = this.activity;
        // deliver only while a location request is still registered
        if (activity.locationListener != null || activity.locationListener2 != null) {
            // The request is cancelled first, so it is already stopped when the callback receives
            // the location.
            activity.cancelLocationRequest();
            callback.onLocation(location);
        }
    }

    /**
     * Provider and status changes are ignored; only onLocationChanged does anything.
     */
    @Override
    public final void onProviderDisabled(String provider) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
