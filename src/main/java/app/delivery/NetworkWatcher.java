/*
 * Turns connectivity callbacks into work on the activity's main thread by posting an
 * ArrivalRunnable of kind 9 through the activity's mainHandler.
 */
package app.delivery;

import android.net.ConnectivityManager;
import android.net.Network;

import com.norveza.deliveryupload.MainActivity;

/** Tells the activity, on its main thread, when the network comes or goes. */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;

    public NetworkWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAvailable(Network network) {
        // Neither the Network nor whether it came or went is passed on, so gaining and losing a
        // network lead to the same step.
        activity.mainHandler.post(new ArrivalRunnable(9, this));
    }

    @Override
    public void onLost(Network network) {
        activity.mainHandler.post(new ArrivalRunnable(9, this));
    }
}
