/*
 * Runs one of two background jobs chosen by kind; the Object fields hold kind-specific values that
 * run() casts back, so callers must pass matching types. Kind 0 checks a shared boolean array and,
 * unless its first slot is set, asks MainActivity.saveLocation to store the location string using
 * the EditText and an ArrivalRunnable callback. Kind 1 sends the JSON in first to the
 * transport-preferences endpoint. A reply with ok true gets follow-up runnables posted to the
 * activity's main handler. Any failure, including a reply without ok true, is posted as an
 * ActionRunnable carrying the exception.
 */
package app.delivery;

import android.os.Handler;
import android.widget.EditText;

import com.norveza.deliveryupload.MainActivity;

import delivery.tasks.ActionRunnable;

import java.io.IOException;
import org.json.JSONObject;

/**
 * Field types depend on kind. Kind 0 saves a location and kind 1 saves transport preferences.
 */
public final class BackgroundTask2 implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    /**
     * Stores the activity in fifth.
     */
    public BackgroundTask2(MainActivity mainActivity, Object first, String second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.fifth = mainActivity;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                // first must be a boolean[]; when its first element is true the save is skipped
                // and nothing is posted.
                if (!((boolean[]) this.first)[0]) {
                    ArrivalRunnable taskRunnable = new ArrivalRunnable(5, this);
                    EditText editText = (EditText) this.third;
                    MainActivity.saveLocation((MainActivity) this.fifth, (String) this.second, editText, taskRunnable);
                    return;
                }
                return;
            case 1:
                String address = (String) this.third;
                MainActivity mainActivity = (MainActivity) this.fifth;
                try {
                    // The request runs on whatever thread calls run(), and the reply's ok flag
                    // alone decides success or failure.
                    JSONObject requestFromAnyHost = MainActivity.requestFromAnyHost(mainActivity, mainActivity.getServerUrl(), "/api/daily-delivery-transport-preferences", mainActivity.getOperatorId(), (JSONObject) this.first);
                    if (requestFromAnyHost.optBoolean("ok", false)) {
                        Handler handler = mainActivity.mainHandler;
                        handler.post(new ArrivalRunnable(11, this));
                        // Only mode "shipping" with a non-empty address continues; for example,
                        // second "delivery" or third "" returns right after the kind 11 runnable
                        // is posted.
                        if (!"shipping".equals((String) this.second) || address.length() <= 0) {
                            return;
                        }
                        try {
                            // Rebuilding from the string form gives a separate object, so the
                            // three puts below leave the JSONObject in fourth unchanged.
                            JSONObject lockedOrder = new JSONObject(((JSONObject) this.fourth).toString());
                            lockedOrder.put("mode", "shipping");
                            lockedOrder.put("transportAddress", address);
                            lockedOrder.put("transportAddressLocked", true);
                            handler.post(new ActionRunnable(this, lockedOrder, 18, false));
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    } else {
                        // The outer catch handles this throw, so a refused save reaches the same
                        // error path as a network failure; without an error field the message
                        // falls back to the built-in text.
                        throw new IOException(requestFromAnyHost.optString("error", "服务器保存配送偏好失败"));
                    }
                } catch (Exception e2) {
                    mainActivity.mainHandler.post(new ActionRunnable(this, e2, 19, false));
                    return;
                }
        }
    }
}
