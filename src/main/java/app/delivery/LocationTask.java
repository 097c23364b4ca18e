/*
 * Runs one of three jobs for an order JSON, chosen by the action code. Code 0 finds the delivery
 * target. It uses stored coordinates when both a valid latitude and a valid longitude are found
 * among several candidate keys. Otherwise it geocodes the address text. Either way it posts an
 * ActionRunnable with code 10, carrying the coordinates or null, to the main handler. Code 1 shows
 * the completed-elsewhere dialog. Any other code picks the next photo type and opens photo
 * capture.
 */
package app.delivery;

import android.location.Address;
import android.location.Geocoder;

import com.norveza.deliveryupload.MainActivity;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import delivery.tasks.ActionRunnable;

public final class LocationTask implements Runnable {

    // 0: resolve the delivery target coordinates, 1: show completed-elsewhere dialog, otherwise: open photo capture
    public final int action;
    public final MainActivity activity;
    public final JSONObject item;

    public LocationTask(MainActivity activity, JSONObject item, int action) {
        this.action = action;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                JSONObject item = this.item;
                MainActivity activity = this.activity;
                double latitude = MainActivity.firstValidCoordinate(item, true, new String[]{"latitude", "lat", "targetLatitude", "deliveryLatitude"});
                double longitude = MainActivity.firstValidCoordinate(item, false, new String[]{"longitude", "lng", "lon", "targetLongitude", "deliveryLongitude"});
                double[] target;
                // Both values must be valid; a latitude found without a longitude still falls
                // through to geocoding.
                if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                    target = new double[]{latitude, longitude};
                } else {
                    // no stored coordinates: geocode the address instead
                    String query = item.optString("address", "").trim();
                    String comuna = item.optString("comuna", "").trim();
                    if (comuna.length() > 0) {
                        Locale locale = Locale.ROOT;
                        // The comuna is added only when the address doesn't already contain it,
                        // compared in lower case with Locale.ROOT. For example, the address "Calle
                        // 5, Maipu" with comuna "MAIPU" is left as it is. An empty address uses
                        // the comuna alone.
                        if (!query.toLowerCase(locale).contains(comuna.toLowerCase(locale))) {
                            query = query.length() > 0 ? MiscUtils.concatThreeStrings(query, ", ", comuna) : comuna;
                        }
                    }
                    if (query.length() != 0) {
                        try {
                            // The Geocoder is set to Spanish (Chile), ", Chile" is appended to the
                            // query, and at most one result is asked for.
                            List<Address> results = new Geocoder(activity, new Locale("es", "CL"))
                                    .getFromLocationName(query.concat(", Chile"), 1);
                            Address address;
                            if (results != null && !results.isEmpty()) {
                                address = results.get(0);
                            } else {
                                address = null;
                            }
                            if (address != null && address.hasLatitude() && address.hasLongitude()) {
                                target = new double[]{address.getLatitude(), address.getLongitude()};
                            } else {
                                target = null;
                            }
                        } catch (Exception e) {
                            // Any exception from the geocoder gives a null target, the same result
                            // as no match or an empty query.
                            target = null;
                        }
                    } else {
                        target = null;
                    }
                }
                // getFromLocationName blocks while it looks the place up. The result reaches the
                // main thread only through this post, with a null target when nothing was found.
                activity.mainHandler.post(new ActionRunnable(this, target, 10, false));
                return;
            }
            case 1:
                MainActivity.showCompletedElsewhere(this.activity, this.item);
                return;
            default: {
                MainActivity activity = this.activity;
                // If a box photo is already uploaded for this item, the next capture is the
                // envelope; otherwise the box is taken first.
                activity.photoType = MainActivity.isPhotoUploaded("box", this.item) ? "envelope" : "box";
                activity.startDeliveryPhotoCapture();
                return;
            }
        }
    }
}
