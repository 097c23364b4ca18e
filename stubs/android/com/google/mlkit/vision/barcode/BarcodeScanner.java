/*
 * Stand-in for ML Kit vision (com.google.mlkit), which no registry here serves: the public names
 * and members that the app calls. The barcodes are decoded by ZXing (com.google.zxing:core).
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Reads the barcodes of the enabled formats in an image; none found is an empty list. */
public final class BarcodeScanner implements Closeable {
    /** ML Kit's format bits, in the order of their values, and ZXing's name for each. */
    private static final BarcodeFormat[] FORMATS = {BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC};

    final int formats;

    BarcodeScanner(int formats) {
        this.formats = formats;
    }

    public Task<List<Barcode>> process(InputImage image) {
        List<BarcodeFormat> enabled = new ArrayList<>();
        for (int i = 0; i < FORMATS.length; i++) {
            if ((formats & (1 << i)) != 0) enabled.add(FORMATS[i]);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, enabled);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        List<Barcode> found = new ArrayList<>();
        try {
            BufferedImage picture = image.getImageInternal();
            int width = picture.getWidth();
            int height = picture.getHeight();
            int[] pixels = picture.getRGB(0, 0, width, height, null, 0, width);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints)) {
                int format = 1 << List.of(FORMATS).indexOf(result.getBarcodeFormat());
                // The raw and display values are both the decoded text here, whereas ML Kit may
                // give a formatted display value that differs from the raw one.
                found.add(new Barcode(format, result.getText(), result.getText()));
            }
        } catch (ReaderException none) {
            // Nothing readable in the image.
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        // The task is already complete when returned here, unlike ML Kit, whose process finishes
        // asynchronously and calls its listeners later.
        return Tasks.forResult(found);
    }

    @Override
    public void close() {
    }
}
