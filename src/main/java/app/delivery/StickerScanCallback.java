/*
 * Receives ML Kit results for one camera frame in StickerScanActivity and turns them into a tax
 * number result, a retry, or an OCR status update. Barcode results count failed frames in
 * activity.retryCount, skip frames until the third miss and then re-run the frame after
 * preprocessing. Text results pick the best candidate line by line and otherwise throttle the
 * publishing of raw text. Each path that calls onResultReceived recycles the frame's bitmaps; the
 * other paths hand the frame back to the activity.
 */
package app.delivery;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.text.Text;

import com.norveza.deliveryupload.StickerScanActivity;

import java.util.Iterator;
import java.util.List;

/**
 * onSuccess() handles success and onFailure() failure. In onSuccess() only kind 1 reads barcodes
 * and every other kind is treated as a text result. In onFailure() only kind 0 takes the
 * preprocess path.
 */
public final class StickerScanCallback implements OnSuccessListener, OnFailureListener {
    public final int kind;
    public final StickerScanActivity activity;
    /**
     * The frame being analysed: its start time gives the elapsed value, and its bitmaps are
     * recycled once a result is delivered.
     */
    public final ImageFrame request;

    public StickerScanCallback(StickerScanActivity activity, ImageFrame request, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.request = request;
    }

    @Override
    public void onSuccess(Object result) {
        switch (this.kind) {
            case 1:
                List<Barcode> barcodes = (List<Barcode>) result;
                ImageFrame imageFrame = this.request;
                StringBuilder builder = new StringBuilder();
                String first = "";
                // first holds the first non-blank value, replaced by the first value that parses
                // as a tax number, which also ends the loop.
                if (barcodes != null && !barcodes.isEmpty()) {
                    for (Object barcodeObj : barcodes) {
                        Barcode barcode = (Barcode) barcodeObj;
                        if (barcode == null) continue;
                        String rawText = barcode.getRawValue();
                        // When the raw value is blank the display value is used. Entries blank in
                        // both are skipped.
                        if (rawText == null || rawText.trim().length() == 0) {
                            rawText = barcode.getDisplayValue();
                        }
                        if (rawText == null || rawText.trim().length() == 0) continue;
                        String cleaned = rawText.trim();
                        if (first.length() == 0) {
                            first = cleaned;
                        }
                        if (StickerScanActivity.parseTaxNumber(cleaned).length() > 0) {
                            first = cleaned;
                            break;
                        }
                        if (builder.length() > 0) {
                            builder.append('\n');
                        }
                        builder.append(cleaned);
                    }
                }
                String tax = StickerScanActivity.parseTaxNumber(first);
                // A parsed tax number resets the miss count and is reported as found, with the raw
                // barcode text as debug text.
                if (tax.length() > 0) {
                    activity.retryCount = 0;
                    String debugMsg = "Barcode:\n" + first;
                    long elapsed = StickerScanActivity.elapsedMillis(imageFrame);
                    activity.onResultReceived(new TimedEntry(tax, true, debugMsg, elapsed));
                    imageFrame.recycleBitmaps();
                    return;
                }
                activity.retryCount++;
                // The status hint appears only on the first miss, and only when some barcode
                // content was read.
                if (first.trim().length() > 0 && activity.retryCount == 1) {
                    String boxMsg = StickerScanActivity.buildBoxMessage(first);
                    if (boxMsg.length() > 0) {
                        activity.showStatus(boxMsg);
                    } else {
                        activity.showStatus("识别到二维码，但内容不是有效 RUT；请对准税号贴纸上的二维码或打印的 RUT。");
                    }
                }
                // Misses 1 and 2 skip the frame; the third resets the count and re-analyses the
                // frame if preprocess succeeds, so the cycle repeats every three misses.
                if (activity.retryCount < 3) {
                    activity.skipFrame(imageFrame);
                } else {
                    activity.retryCount = 0;
                    if (!StickerScanActivity.preprocess(imageFrame)) {
                        activity.skipFrame(imageFrame);
                    } else {
                        activity.analyzeFrame(imageFrame);
                    }
                }
                return;
            default:
                Text code = (Text) result;
                String content = code == null ? "" : code.getText();
                String taxNumber;
                if (code == null) {
                    taxNumber = "";
                } else {
                    // Index -1 with empty text is the starting candidate that any real candidate
                    // can replace through pickBetter.
                    ValueHolder cell = new ValueHolder(-1, "");
                    Iterator iterator = code.getTextBlocks().iterator();
                    while (iterator.hasNext()) {
                        Text.TextBlock partition = (Text.TextBlock) iterator.next();
                        if (partition == null) continue;
                        List cells;
                        synchronized (partition) {
                            cells = partition.getLines();
                        }
                        for (Text.Line line : (List<Text.Line>) cells) {
                            if (line == null) continue;
                            // Each line is scanned twice, with the flag false and then true, and
                            // the better result competes with the running best across all blocks.
                            ValueHolder candidate = StickerScanActivity.scanRecognizedText(line, false);
                            ValueHolder altCandidate = StickerScanActivity.scanRecognizedText(line, true);
                            cell = StickerScanActivity.pickBetter(StickerScanActivity.pickBetter(cell, candidate), altCandidate);
                        }
                    }
                    // With no line candidate, the whole recognized text is parsed as a fallback.
                    taxNumber = cell.hasText() ? (String) cell.value : StickerScanActivity.parseTaxNumber(code.getText());
                }
                if (taxNumber.length() > 0) {
                    // The flag records whether containsTaxNumber accepts the raw text, independent
                    // of which candidate was chosen.
                    boolean notif = StickerScanActivity.containsTaxNumber(content);
                    long textElapsed = StickerScanActivity.elapsedMillis(this.request);
                    activity.onResultReceived(new TimedEntry(taxNumber, notif, "MLKit:\n" + content, textElapsed));
                    this.request.recycleBitmaps();
                    return;
                }
                // Without a tax number, the raw text is published when containsTaxNumber accepts
                // it or when at least 450 ms have passed since the last publish; for example, a
                // last publish at 1000 and now 1300 gives 300 ms, so an empty result is reported
                // instead.
                long timestamp = System.currentTimeMillis();
                if (StickerScanActivity.containsTaxNumber(content) || timestamp - activity.lastFrameTime >= 450L) {
                    activity.lastFrameTime = timestamp;
                    activity.publishOcrResult(this.request, content, "");
                    return;
                }
                boolean containsTax = StickerScanActivity.containsTaxNumber(content);
                long frameElapsed = StickerScanActivity.elapsedMillis(this.request);
                activity.onResultReceived(new TimedEntry("", containsTax, "MLKit:\n" + content, frameElapsed));
                this.request.recycleBitmaps();
                return;
        }
    }

    @Override
    public void onFailure(Exception e) {
        ImageFrame imageFrame = this.request;
        StickerScanActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                // Sets the miss count to 3, the count at which the success path turns to
                // preprocessing, then follows the same preprocess step.
                activity.retryCount = 3;
                if (!StickerScanActivity.preprocess(imageFrame)) {
                    activity.skipFrame(imageFrame);
                } else {
                    activity.analyzeFrame(imageFrame);
                }
                return;
            default:
                // Other kinds publish an empty OCR text, with the described error as the message.
                activity.publishOcrResult(imageFrame, "", "ML Kit 失败：".concat(StickerScanActivity.describeError(e)));
                return;
        }
    }
}
