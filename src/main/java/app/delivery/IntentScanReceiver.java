/*
 * Turns a scanner broadcast into a scan action on one of two screens, chosen by kind. Kind 0 looks
 * for a scan code for DeliveryCheckScanActivity: it checks the listed extras, then the intent's
 * data string, then the clip data text. It hands over the first text whose cleaned form parses as
 * a scan code, and otherwise the first non-blank text it met. Any other kind forwards the whole
 * intent to MainActivity, but only while that screen is in stage 2 or is ready to sync or submit.
 */
package app.delivery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;

import com.norveza.deliveryupload.DeliveryCheckScanActivity;
import com.norveza.deliveryupload.MainActivity;


public final class IntentScanReceiver extends BroadcastReceiver {
    /**
     * Selects the branch in onReceive: 0 requires the activity to be a DeliveryCheckScanActivity,
     * and any other value requires a MainActivity, otherwise the cast throws.
     */
    public final int kind;
    public final Activity activity;

    public IntentScanReceiver(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Activity activity = this.activity;
        switch (this.kind) {
            case 0:
                DeliveryCheckScanActivity scanScreen = (DeliveryCheckScanActivity) activity;
                if (intent == null) {
                    return;
                }
                // Holds the first non-blank text seen across all sources, kept as a last resort
                // when nothing parses; later sources fill it only while it is still empty.
                String fallback = "";
                for (String key : DeliveryCheckScanActivity.scanExtraKeys) {
                    String value = "";
                    String extracted;
                    // Each extra is read as text: byte arrays as UTF-8, string arrays by their
                    // first element, anything else through String.valueOf, all trimmed; any
                    // exception leaves the value empty so the next key is tried.
                    if (key != null && intent.getExtras() != null) {
                        try {
                            Object extra = intent.getExtras().get(key);
                            if (extra != null) {
                                if (extra instanceof byte[]) {
                                    extracted = new String((byte[]) extra, "UTF-8").trim();
                                } else if (extra instanceof String[]) {
                                    String[] array = (String[]) extra;
                                    extracted = (array.length == 0 || array[0] == null) ? "" : array[0].trim();
                                } else {
                                    extracted = String.valueOf(extra).trim();
                                }
                                value = extracted;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    if (value.length() != 0) {
                        if (fallback.length() == 0) {
                            fallback = value;
                        }
                        // A value that parses after cleaning ends the whole search at once, so
                        // keys earlier in scanExtraKeys win over later ones and over the data
                        // string and clip.
                        String cleaned = DeliveryCheckScanActivity.cleanScanText(value);
                        if (DeliveryCheckScanActivity.parseScanCode(cleaned) != null) {
                            scanScreen.handleScanText(value);
                            return;
                        }
                    }
                }
                String dataString = intent.getDataString();
                if (dataString != null && dataString.trim().length() > 0) {
                    if (fallback.length() == 0) {
                        fallback = dataString;
                    }
                    String cleaned = DeliveryCheckScanActivity.cleanScanText(dataString);
                    if (DeliveryCheckScanActivity.parseScanCode(cleaned) != null) {
                        scanScreen.handleScanText(cleaned);
                        return;
                    }
                    // A data string that does not parse is still accepted, in cleaned form, when
                    // the intent's action equals one of scanActions.
                    String action = intent.getAction();
                    if (action != null) {
                        for (String scanAction : DeliveryCheckScanActivity.scanActions) {
                            if (scanAction.equals(action)) {
                                scanScreen.handleScanText(cleaned);
                                return;
                            }
                        }
                    }
                }
                ClipData clip = intent.getClipData();
                if (clip != null) {
                    // Clip items are checked in order; text that does not parse becomes the
                    // fallback only if no extra or data string has already set it.
                    for (int index = 0; index < clip.getItemCount(); index++) {
                        CharSequence seq = clip.getItemAt(index).getText();
                        if (seq != null && seq.toString().trim().length() != 0) {
                            String text = seq.toString();
                            String cleaned = DeliveryCheckScanActivity.cleanScanText(text);
                            if (DeliveryCheckScanActivity.parseScanCode(cleaned) != null) {
                                scanScreen.handleScanText(cleaned);
                                return;
                            }
                            if (fallback.length() == 0) {
                                fallback = text;
                            }
                        }
                    }
                }
                // When nothing parsed, the fallback goes out uncleaned; with no text at all the
                // intent is dropped.
                if (fallback.length() > 0) {
                    scanScreen.handleScanText(fallback);
                }
                return;
            default:
                MainActivity mainScreen = (MainActivity) activity;
                // In stage 2 the broadcast goes to handleBroadcastScan; otherwise handleIntentScan
                // runs only when the screen is ready to sync or submit, and the intent is ignored
                // in any other state.
                if (mainScreen.stage == 2) {
                    mainScreen.handleBroadcastScan(intent);
                } else if (mainScreen.isReadyForSync() || mainScreen.isReadyToSubmit()) {
                    mainScreen.handleIntentScan(intent);
                }
                return;
        }
    }
}
