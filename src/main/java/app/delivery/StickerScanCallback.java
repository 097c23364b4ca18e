package app.delivery;

import com.norveza.deliveryupload.StickerScanActivity;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * d() handles success and l() handles failure. In d() only kind 1 reads barcodes and every other
 * kind is treated as a text result. In l() only kind 0 takes the preprocess path.
 */
public final class StickerScanCallback implements Z0.d_2, Z0.e_2 {
    public final int kind;
    public final StickerScanActivity activity;
    public final ImageFrame request;

    public StickerScanCallback(StickerScanActivity activity, ImageFrame request, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.request = request;
    }

    @Override
    public void d(Object result) {
        switch (this.kind) {
            case 1:
                List<s1.a_2> barcodes = (List<s1.a_2>) result;
                Pattern taxPattern = StickerScanActivity.TAX_NUMBER_PATTERN;
                StickerScanActivity activity3 = this.activity;
                activity3.getClass();
                ImageFrame imageFrame = this.request;
                StringBuilder builder = new StringBuilder();
                String first = "";
                if (barcodes != null && !barcodes.isEmpty()) {
                    for (Object barcodeObj : barcodes) {
                        s1.a_2 barcode2 = (s1.a_2) barcodeObj;
                        if (barcode2 == null) continue;
                        m.F0_2 value = barcode2.a;
                        String rawText = value.V();
                        // When V() is blank the value falls back to T(). Entries blank in both are
                        // skipped.
                        if (rawText == null || rawText.trim().length() == 0) {
                            rawText = value.T();
                        }
                        if (rawText == null || rawText.trim().length() == 0) continue;
                        String cleaned = rawText.trim();
                        // The first non-blank text is kept as a fallback. The first one that
                        // parses as a tax number replaces it and ends the loop.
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
                if (tax.length() > 0) {
                    // A hit resets the miss counter and recycles the frame's bitmaps after
                    // submitting.
                    activity3.retryCount = 0;
                    String debugMsg = "Barcode:\n" + first;
                    long elapsed = StickerScanActivity.elapsedMillis(imageFrame);
                    activity3.submitResult(new TimedEntry(tax, true, debugMsg, elapsed));
                    imageFrame.recycleBitmaps();
                    return;
                }
                activity3.retryCount++;
                // The explanatory status is shown only on the first miss that had some barcode
                // text.
                if (first.trim().length() > 0 && activity3.retryCount == 1) {
                    String boxMsg = StickerScanActivity.buildBoxMessage(first);
                    if (boxMsg.length() > 0) {
                        activity3.showStatus(boxMsg);
                    } else {
                        activity3.showStatus("识别到二维码，但内容不是有效 RUT；请对准税号贴纸上的二维码或打印的 RUT。");
                    }
                }
                // The first two misses just skip the frame. The third resets the counter and sends
                // the frame through preprocess and analyzeFrame.
                if (activity3.retryCount < 3) {
                    activity3.skipFrame(imageFrame);
                } else {
                    activity3.retryCount = 0;
                    if (!StickerScanActivity.preprocess(imageFrame)) {
                        activity3.skipFrame(imageFrame);
                    } else {
                        activity3.analyzeFrame(imageFrame);
                    }
                }
                return;
            default:
                x1.d_2 code = (x1.d_2) result;
                String content = code == null ? "" : code.b;
                StickerScanActivity activity2 = this.activity;
                Pattern pattern = StickerScanActivity.TAX_NUMBER_PATTERN;
                activity2.getClass();
                String tax2;
                if (code == null) {
                    tax2 = "";
                } else {
                    ValueHolder cell = new ValueHolder(-1, "");
                    Iterator iterator = Collections.unmodifiableList(code.a).iterator();
                    while (iterator.hasNext()) {
                        x1.c_2 partition = (x1.c_2) iterator.next();
                        if (partition == null) continue;
                        List cells;
                        // The cell list is read under the partition's lock.
                        synchronized (partition) {
                            cells = partition.d;
                        }
                        for (x1.b cell2 : (List<x1.b>) cells) {
                            if (cell2 == null) continue;
                            ValueHolder candidate = StickerScanActivity.parseTextResult(cell2, false);
                            ValueHolder altCandidate = StickerScanActivity.parseTextResult(cell2, true);
                            // Each cell is parsed both ways, with the flags false and true, and
                            // pickBetter keeps the best candidate across all cells.
                            cell = StickerScanActivity.pickBetter(StickerScanActivity.pickBetter(cell, candidate), altCandidate);
                        }
                    }
                    // If no cell produced text, the whole recognised text is parsed instead.
                    tax2 = cell.hasText() ? (String) cell.value : StickerScanActivity.parseTaxNumber(code.b);
                }
                if (tax2.length() > 0) {
                    activity2 = this.activity;
                    activity2.getClass();
                    boolean notif = StickerScanActivity.containsTaxNumber(content);
                    long textElapsed = StickerScanActivity.elapsedMillis(this.request);
                    activity2.submitResult(new TimedEntry(tax2, notif, "MLKit:\n" + content, textElapsed));
                    this.request.recycleBitmaps();
                    return;
                }
                activity2 = this.activity;
                activity2.getClass();
                long timestamp = System.currentTimeMillis();
                // Without a tax number, OCR results are published at most once per 450 ms. For
                // example, last at 1000 and now 1300 gives 300 ms, so an empty result is submitted
                // instead. lastFrameTime moves only when publishing.
                if (StickerScanActivity.containsTaxNumber(content) || timestamp - activity2.lastFrameTime >= 450L) {
                    activity2.lastFrameTime = timestamp;
                    activity2.publishOcrResult(this.request, content, "");
                    return;
                }
                activity2.getClass();
                boolean containsTax = StickerScanActivity.containsTaxNumber(content);
                long frameElapsed = StickerScanActivity.elapsedMillis(this.request);
                activity2.submitResult(new TimedEntry("", containsTax, "MLKit:\n" + content, frameElapsed));
                this.request.recycleBitmaps();
                return;
        }
    }

    @Override
    public void l(Exception e) {
        ImageFrame imageFrame = this.request;
        StickerScanActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                // A barcode failure sets the counter to 3 and sends the frame straight to the
                // preprocess path.
                activity.retryCount = 3;
                if (!StickerScanActivity.preprocess(imageFrame)) {
                    activity.skipFrame(imageFrame);
                } else {
                    activity.analyzeFrame(imageFrame);
                }
                return;
            default:
                Pattern pattern = StickerScanActivity.TAX_NUMBER_PATTERN;
                activity.getClass();
                activity.publishOcrResult(imageFrame, "", "ML Kit 失败：".concat(StickerScanActivity.describeError(e)));
                return;
        }
    }
}
