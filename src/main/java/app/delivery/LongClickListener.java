package app.delivery;

import android.app.Activity;
import android.view.View;

import com.norveza.deliveryupload.DeliveryCheckScanActivity;
import com.norveza.deliveryupload.MainActivity;

public final class LongClickListener implements View.OnLongClickListener {
        public final int kind;
        public final Activity activity;

        public LongClickListener(Activity activity, int kind) {
            this.kind = kind;
            this.activity = activity;
        }

        @Override
        public final boolean onLongClick(View v) {
            // Kind 0 expects a DeliveryCheckScanActivity and other kinds a MainActivity. Returning
            // true consumes the long press, so no click follows.
            switch (kind) {
                case 0: {
            DeliveryCheckScanActivity.showNextLoadDialog((DeliveryCheckScanActivity) activity);
                    return true;
                }
                default: {
            MainActivity.showNextLoadDialog((MainActivity) activity);
                    return true;
                }
            }
        }
    }
