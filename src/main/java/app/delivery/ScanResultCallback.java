/*
 * Handles one camera frame's ML Kit barcode result. It turns the barcodes into codes, tracks which
 * parsed scan keys are in view across frames, and sends only newly appearing codes to the
 * activity's sync queue. A key becomes visible when first seen and is dropped after three frames
 * in a row without it, so a code held in view is queued once. Success and failure both close the
 * ImageProxy, clear analyzingFrame and, while recognizing is set, post checkTimerTask to the main
 * handler. All state carried between frames lives on the activity.
 */
package app.delivery;

import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.common.Barcode;

import com.norveza.deliveryupload.DeliveryCheckScanActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class ScanResultCallback implements OnSuccessListener, OnFailureListener {
    public final DeliveryCheckScanActivity activity;
    /**
     * The frame under analysis; it must be closed before CameraX delivers more frames to the
     * analyzer.
     */
    public final ImageProxy callback;

    public ScanResultCallback(DeliveryCheckScanActivity activity, ImageProxy imageProxy) {
        this.activity = activity;
        this.callback = imageProxy;
    }

    @Override
    public void onSuccess(Object results) {
        List barcodes = (List) results;
        ArrayList frameCodes = new ArrayList();
        if (barcodes != null) {
            HashSet frameKeys = new HashSet();
            String firstText = "";
            for (Barcode result : (List<Barcode>) barcodes) {
                if (result != null) {
                    Barcode barcode = result;
                    String rawValue = barcode.getRawValue();
                    // Falls back to the display value when the raw value is missing or blank.
                    if (rawValue == null || rawValue.trim().length() == 0) {
                        rawValue = barcode.getDisplayValue();
                    }
                    if (rawValue != null && rawValue.trim().length() != 0) {
                        String trimmed = rawValue.trim();
                        // Keeps the first non-blank text, even if it does not parse, as a fallback
                        // for this frame.
                        if (firstText.length() == 0) {
                            firstText = trimmed;
                        }
                        ParsedAddress scanCode = DeliveryCheckScanActivity.parseScanCode(trimmed);
                        if (scanCode != null) {
                            // Within one frame, barcodes whose parsed codes give the same scan key
                            // are kept once, in their first trimmed form.
                            String scanKey = activity.buildScanKey(scanCode, scanCode.box, scanCode.total);
                            if (frameKeys.add(scanKey)) {
                                frameCodes.add(trimmed);
                            }
                        }
                    }
                }
            }
            // If nothing parsed, the first raw text still goes on, and being unparseable it
            // reaches the sync queue below.
            if (frameCodes.isEmpty() && firstText.length() > 0) {
                frameCodes.add(firstText);
            }
        }
        if (frameCodes.isEmpty()) {
            // An empty frame counts as a miss only while a last key exists and is not yet lost.
            // The count reaching 3 marks it lost; it resets to 0 when a key newly enters the
            // visible set.
            if (!activity.lastScanLost && activity.lastScanKey.length() != 0) {
                int misses = activity.missedFrames + 1;
                activity.missedFrames = misses;
                if (misses >= 3) {
                    activity.lastScanLost = true;
                }
            }
            activity.countFrame();
            long now = System.currentTimeMillis();
            long since = activity.lastGoodScanAt;
            // Idle time runs from the last good scan, or from lastCaptureAt before any scan has
            // succeeded. If neither is set, no hint appears.
            if (since <= 0) {
                since = activity.lastCaptureAt;
            }
            // The hint needs 5 s since that point, 12 s since the last hint and 5 s since the last
            // status. For example, a hint shown 6 s after capture can next appear at 18 s at the
            // earliest.
            if (since > 0 && now - since >= 5000L && now - activity.lastFrameAt >= 12000 && now - activity.lastStatusAt >= 5000L) {
                activity.lastFrameAt = now;
                activity.showStatus(activity.pickLocalizedText("还没识别到二维码。请把箱号二维码完整放进框内、靠近并保持稳定；也可点下方“扫不进去？手动补录”。", "Aún no se reconoce el QR. Acérquelo, céntrelo y manténgalo estable; también puede usar el ingreso manual."));
            }
        } else {
            activity.lastGoodScanAt = System.currentTimeMillis();
            this.activity.frameCounter = 0;
        }
        ArrayList newCodes = new ArrayList();
        HashSet seenKeys = new HashSet();
        HashSet visibleKeys = activity.visibleKeys;
        HashMap absentCounts = activity.absentCounts;
        Iterator codes = frameCodes.iterator();
        while (codes.hasNext()) {
            String code = (String) codes.next();
            ParsedAddress scanCode = DeliveryCheckScanActivity.parseScanCode(code);
            // Unparsed codes have no key, so they bypass visibility tracking and are queued on
            // every frame they appear in.
            if (scanCode == null) {
                newCodes.add(code);
            } else {
                String scanKey = activity.buildScanKey(scanCode, scanCode.box, scanCode.total);
                seenKeys.add(scanKey);
                activity.lastScanKey = scanKey;
                // Only a key that is not already visible is queued. Entering the set also clears
                // its absence count and the lost state.
                if (!visibleKeys.contains(scanKey)) {
                    visibleKeys.add(scanKey);
                    absentCounts.remove(scanKey);
                    activity.lastScanLost = false;
                    activity.missedFrames = 0;
                    newCodes.add(code);
                }
            }
        }
        Iterator visible = visibleKeys.iterator();
        while (visible.hasNext()) {
            String visibleKey = (String) visible.next();
            // Keys seen this frame reset their absence count; others count up. A key absent for
            // frames 1 and 2 stays, is removed on 3, and then queues again if it reappears.
            if (seenKeys.contains(visibleKey)) {
                absentCounts.remove(visibleKey);
            } else {
                int absent;
                if (absentCounts.containsKey(visibleKey)) {
                    absent = ((Integer) absentCounts.get(visibleKey)).intValue() + 1;
                } else {
                    absent = 1;
                }
                if (absent >= 3) {
                    // Removing through the iterator avoids ConcurrentModificationException while
                    // pruning the set being walked.
                    visible.remove();
                    absentCounts.remove(visibleKey);
                } else {
                    absentCounts.put(visibleKey, Integer.valueOf(absent));
                }
            }
        }
        this.callback.close();
        if (!newCodes.isEmpty()) {
            this.activity.enqueueSync(newCodes);
        } else {
            this.activity.setProcessing(true);
        }
        // Cleared before posting, so the flag is already false when checkTimerTask runs.
        this.activity.analyzingFrame = false;
        if (this.activity.recognizing) {
            activity.mainHandler.post(activity.checkTimerTask);
        }
    }

    @Override
    public void onFailure(Exception error) {
        // A failed frame counts as a miss exactly like an empty one, and the error is then logged.
        if (!activity.lastScanLost && activity.lastScanKey.length() != 0) {
            int misses = activity.missedFrames + 1;
            activity.missedFrames = misses;
            if (misses >= 3) {
                activity.lastScanLost = true;
            }
        }
        activity.countFrame();
        activity.logQrFailure(error);
        this.callback.close();
        this.activity.setProcessing(true);
        this.activity.analyzingFrame = false;
        if (this.activity.recognizing) {
            activity.mainHandler.post(activity.checkTimerTask);
        }
    }
}
