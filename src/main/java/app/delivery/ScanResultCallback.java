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

/**
 * Handles one frame's QR result. Both success and failure close the frame and re-post
 * checkTimerTask while recognizing is set.
 */
public final class ScanResultCallback implements OnSuccessListener, OnFailureListener {
    public final DeliveryCheckScanActivity activity;
    public final ImageProxy callback;

    public ScanResultCallback(DeliveryCheckScanActivity activity, ImageProxy imageProxy) {
        this.activity = activity;
        this.callback = imageProxy;
    }

    @Override
    public void onSuccess(Object obj) {
        List list = (List) obj;
        ArrayList arrayList = new ArrayList();
        if (list != null) {
            HashSet hashSet = new HashSet();
            // Holds the first non-blank value read in this frame; it is the fallback when no value
            // parses.
            String str = "";
            for (Barcode result : (List<Barcode>) list) {
                if (result != null) {
                    Barcode barcode = result;
                    String rawValue = barcode.getRawValue();
                    if (rawValue == null || rawValue.trim().length() == 0) {
                        // The second value is used only when the first is null or blank.
                        rawValue = barcode.getDisplayValue();
                    }
                    if (rawValue != null && rawValue.trim().length() != 0) {
                        String trimmed = rawValue.trim();
                        if (str.length() == 0) {
                            str = trimmed;
                        }
                        ParsedAddress scanCode = DeliveryCheckScanActivity.parseScanCode(trimmed);
                        if (scanCode != null) {
                            String scanKey = activity.buildScanKey(scanCode, scanCode.box, scanCode.total);
                            // Codes with the same key in one frame are forwarded once.
                            if (hashSet.add(scanKey)) {
                                arrayList.add(trimmed);
                            }
                        }
                    }
                }
            }
            // If text was read but none parsed, the first text is still passed on. The loop below
            // forwards it because it does not parse.
            if (arrayList.isEmpty() && str.length() > 0) {
                arrayList.add(str);
            }
        }
        if (arrayList.isEmpty()) {
            // Once a code has been seen, 3 consecutive empty or failed frames mark it lost.
            // Counting stops while lost, and a new code resets it.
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
            if (since <= 0) {
                since = activity.lastCaptureAt;
            }
            // The hint needs 5 s since the last good scan (or the last capture if there was none),
            // 12 s since the last hint and 5 s since any status. Example: good scan at 0 s, hint
            // at 5 s, next hint no earlier than 17 s.
            if (since > 0 && now - since >= 5000L && now - activity.lastFrameAt >= 12000 && now - activity.lastStatusAt >= 5000L) {
                activity.lastFrameAt = now;
                activity.showStatus(activity.pickLocalizedText("还没识别到二维码。请把箱号二维码完整放进框内、靠近并保持稳定；也可点下方“扫不进去？手动补录”。", "Aún no se reconoce el QR. Acérquelo, céntrelo y manténgalo estable; también puede usar el ingreso manual."));
            }
        } else {
            activity.lastGoodScanAt = System.currentTimeMillis();
            this.activity.frameCounter = 0;
        }
        ArrayList arrayList2 = new ArrayList();
        HashSet hashSet2 = new HashSet();
        HashSet hashSet3 = activity.visibleKeys;
        HashMap map = activity.absentCounts;
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            String str2 = (String) it.next();
            ParsedAddress scanCode2 = DeliveryCheckScanActivity.parseScanCode(str2);
            if (scanCode2 == null) {
                arrayList2.add(str2);
            } else {
                String scanKey2 = activity.buildScanKey(scanCode2, scanCode2.box, scanCode2.total);
                hashSet2.add(scanKey2);
                activity.lastScanKey = scanKey2;
                // Only keys not already visible are forwarded, so a code held in view is not
                // re-sent every frame.
                if (!hashSet3.contains(scanKey2)) {
                    hashSet3.add(scanKey2);
                    map.remove(scanKey2);
                    activity.lastScanLost = false;
                    activity.missedFrames = 0;
                    arrayList2.add(str2);
                }
            }
        }
        Iterator it2 = hashSet3.iterator();
        while (it2.hasNext()) {
            String str3 = (String) it2.next();
            // A visible key missing from this frame gains one absence. At 3 it leaves visibleKeys
            // and can be forwarded again on reappearing. A key seen this frame has its count
            // cleared.
            if (hashSet2.contains(str3)) {
                map.remove(str3);
            } else {
                int absent;
                if (map.containsKey(str3)) {
                    absent = ((Integer) map.get(str3)).intValue() + 1;
                } else {
                    absent = 1;
                }
                if (absent >= 3) {
                    it2.remove();
                    map.remove(str3);
                } else {
                    map.put(str3, Integer.valueOf(absent));
                }
            }
        }
        // The frame is closed on both paths before the next check is posted.
        this.callback.close();
        if (!arrayList2.isEmpty()) {
            this.activity.enqueueSync(arrayList2);
        } else {
            this.activity.setProcessing(true);
        }
        this.activity.cameraBound = false;
        if (this.activity.recognizing) {
            activity.mainHandler.post(activity.checkTimerTask);
        }
    }

    @Override
    public void onFailure(Exception exc) {
        // A failed analysis counts as a miss like an empty frame, but never shows the hint.
        if (!activity.lastScanLost && activity.lastScanKey.length() != 0) {
            int misses = activity.missedFrames + 1;
            activity.missedFrames = misses;
            if (misses >= 3) {
                activity.lastScanLost = true;
            }
        }
        activity.countFrame();
        activity.logQrFailure(exc);
        this.callback.close();
        this.activity.setProcessing(true);
        this.activity.cameraBound = false;
        if (this.activity.recognizing) {
            activity.mainHandler.post(activity.checkTimerTask);
        }
    }
}
