/*
 * Pins down how StickerScanActivity reads a RUT from a sticker. isValidChecksum applies modulo
 * eleven with K and 0 for the special remainders, and parseTaxNumber takes the RUT field from a
 * pipe-separated label or from printed text with misread letters mended. A result counts only when
 * the same reading arrives twice in a row, and it is then returned with its scan duration.
 */
package com.norveza.deliveryupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import app.delivery.TimedEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** How a sticker's RUT is read: the check digit, the label payloads and misread letters, and the second reading. */
@RunWith(RobolectricTestRunner.class)
public class RutRulesTest {
    @Test
    public void theCheckDigitIsModuloElevenWithKForTenAndZeroForEleven() {
        // Worked example: digits 76086428 from the right times weights 2,3,4,5,6,7,2,3 give
        // 16+6+16+30+48+0+12+21 = 149; 149 mod 11 = 6 and 11 - 6 = 5, so -5 passes and -4 fails.
        assertTrue(StickerScanActivity.isValidChecksum("76086428-5"));
        assertFalse(StickerScanActivity.isValidChecksum("76086428-4"));
        // For 10000013 the sum is 3·2 + 1·3 + 1·3 = 12, remainder 1, and 11 - 1 = 10 is written as
        // k, accepted in lower case.
        assertTrue(StickerScanActivity.isValidChecksum("10000013-k"));
        // For 10000004 the sum is 4·2 + 1·3 = 11, remainder 0, and 11 - 0 = 11 becomes 0; 7000000
        // gives 7·2 = 14, remainder 3, digit 8, so seven digits are allowed too.
        assertTrue(StickerScanActivity.isValidChecksum("10000004-0"));
        assertTrue(StickerScanActivity.isValidChecksum("7000000-8"));
    }

    @Test
    public void aLabelGivesItsRutFieldAndPrintedTextIsReadWithMisreadLettersMended() {
        assertEquals("76086428-5", StickerScanActivity.parseTaxNumber("YGO5|T-1|O-1|76086428-5|1/3|"));
        // A field without its hyphen, behind a leading group separator and a ] instead of a pipe,
        // is still found and returned with the hyphen put back.
        assertEquals("76086428-5", StickerScanActivity.parseTaxNumber("\u001DYGO2]T-1|760864285|1/3"));
        // Printed text with O for 0 and Z for 2 is mended into 76086428-5 before the check digit
        // is tested.
        assertEquals("76086428-5", StickerScanActivity.parseTaxNumber("RUT 76O864Z8-5"));
        assertEquals("", StickerScanActivity.parseTaxNumber("YGO5|T-1|O-1|76086428-4|1/3|"));
        // A label whose RUT field is empty still yields a box message, with its last field shown
        // in full-width parentheses.
        assertTrue(StickerScanActivity.buildBoxMessage("YGO5|T-1|O-1||1/3|BOX-7").contains("（BOX-7）"));
    }

    @Test
    public void aRutIsAcceptedOnlyWhenReadTwiceInARow() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<StickerScanActivity> controller = Robolectric.buildActivity(StickerScanActivity.class).setup();
        StickerScanActivity scan = controller.get();
        scan.onResultReceived(new TimedEntry("76086428-5", true, "MLKit:\n76086428-5", 40));
        scan.onResultReceived(new TimedEntry("96790240-3", true, "MLKit:\n96790240-3", 40));
        // A different reading in between breaks the run, so the third reading counts as a first
        // one again and only the hint changes.
        scan.onResultReceived(new TimedEntry("76086428-5", true, "MLKit:\n76086428-5", 40));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(scan.isFinishing());
        assertEquals("已识别：76086428-5，请保持不动再确认一次。", scan.hintText.getText().toString());

        // The second matching reading in a row ends the scan, and the activity finishes with the
        // RUT and the entry's 40 ms duration as extras.
        scan.onResultReceived(new TimedEntry("76086428-5", true, "MLKit:\n76086428-5", 40));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scan.isFinishing());
        assertEquals("76086428-5", shadowOf(scan).getResultIntent().getStringExtra("taxNo"));
        assertEquals(40L, shadowOf(scan).getResultIntent().getLongExtra("scanDurationMs", 0));
        controller.destroy();
    }
}
