package app.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules a box check rests on: counting labels per mode, and the outbox's retries. */
@RunWith(RobolectricTestRunner.class)
public class CheckRulesTest {
    private static DeliveryDetails scan(JSONObject state, String mode, String... labels) {
        ArrayList<ParsedAddress> requests = new ArrayList<>();
        for (String label : labels) requests.add(DeliveryScanner.parseQr(label));
        return DeliveryScanner.scanBoxes(state, requests, mode, false, "tester").details;
    }

    @Test
    public void shippingCountsTwoStickersABoxAndAFullCustomerTakesNoMore() throws Exception {
        JSONObject state = new JSONObject();
        scan(state, "shipping", "YGO5|T-8|O-8|76086428-5|1/2|S", "YGO5|T-8|O-8|76086428-5|2/2|S");
        JSONObject active = state.getJSONObject("active");
        DeliveryScanner.normalizeTask("shipping", "tester", active);
        assertEquals(4, active.getInt("scannedStickerCount"));
        assertEquals(2, active.getInt("stickerMultiplier"));
        assertTrue(active.getBoolean("allScanned"));
        assertEquals("customer_complete", scan(state, "shipping", "YGO5|T-8|O-8|76086428-5|2/2|S").orderId);

        JSONObject delivery = new JSONObject();
        scan(delivery, "delivery", "YGO5|T-9|O-9|76086428-5|1/2|D");
        DeliveryScanner.normalizeTask("delivery", "tester", delivery.getJSONObject("active"));
        assertEquals(1, delivery.getJSONObject("active").getInt("scannedStickerCount"));
    }

    @Test
    public void anAutoSwitchTakesAnotherCustomerThatStrictRefuses() throws Exception {
        JSONObject state = new JSONObject();
        scan(state, "delivery", "YGO5|T-1|O-1|76086428-5|1/3|D");
        ArrayList<ParsedAddress> other = new ArrayList<>(Arrays.asList(DeliveryScanner.parseQr("YGO5|T-2|O-2|96790240-3|1/2|D")));
        assertEquals("wrong_customer", DeliveryScanner.scanBoxes(state, other, "delivery", false, "tester").details.orderId);
        assertEquals("success", DeliveryScanner.scanBoxes(state, other, "delivery", true, "tester").details.orderId);
        assertEquals("T-2", state.getJSONObject("active").getString("deliveryTaskId"));
        assertEquals("T-1", state.getJSONArray("history").getJSONObject(0).getString("deliveryTaskId"));
    }

    @Test
    public void aFailedEventWaitsLongerEachTimeUpToAMinute() throws Exception {
        DeliveryDatabase outbox = new DeliveryDatabase(RuntimeEnvironment.getApplication(), 0);
        outbox.saveCheckEvent("T-1", "e1", new JSONObject("{\"deliveryTaskId\":\"T-1\"}"));
        long[] expected = {2000, 4000, 8000, 16000, 32000, 60000, 60000};
        for (long delay : expected) {
            CachedUploadResponse event = outbox.findCheckEvent("T-1");
            long before = System.currentTimeMillis();
            outbox.markCheckEventFailed(event, "down");
            long next = outbox.findCheckEvent("T-1").nextAttemptAt;
            assertTrue(delay + " vs " + (next - before), Math.abs(next - before - delay) < 1000);
        }
        assertTrue(outbox.queryReadyCheckEvents(System.currentTimeMillis()).isEmpty());
        assertEquals(1, outbox.queryReadyCheckEvents(System.currentTimeMillis() + 61000).size());
    }

    @Test
    public void aNewerEventReplacesTheTasksQueuedOneAndAStaleDeleteLeavesIt() throws Exception {
        DeliveryDatabase outbox = new DeliveryDatabase(RuntimeEnvironment.getApplication(), 0);
        outbox.saveCheckEvent("T-1", "e1", new JSONObject("{\"n\":1}"));
        outbox.saveCheckEvent("T-1", "e2", new JSONObject("{\"n\":2}"));
        assertEquals("e2", outbox.findCheckEvent("T-1").eventId);
        outbox.deleteCheckEvent("T-1", "e1");
        assertEquals("{\"n\":2}", outbox.findCheckEvent("T-1").payload);
        outbox.deleteCheckEvent("T-1", "e2");
        assertNull(outbox.findCheckEvent("T-1"));
    }

    @Test
    public void aScannersTextIsCutToTheLabelAndParsedIntoItsCustomerAndBox() {
        String text = com.norveza.deliveryupload.DeliveryCheckScanActivity.cleanScanText("\u001D]Q1 \uFEFFYGO5]T-1|O-1|76086428-5|2/3|D\u0004 ");
        assertEquals("YGO5|T-1|O-1|76086428-5|2/3|D", text);
        ParsedAddress label = com.norveza.deliveryupload.DeliveryCheckScanActivity.parseScanCode(text);
        assertEquals(2, label.box);
        assertEquals(3, label.total);
        assertEquals("T-1", label.taskId);
        assertNull(com.norveza.deliveryupload.DeliveryCheckScanActivity.parseScanCode("YGO5|T-1|O-1|76086428-5|4/3|D"));
        assertNull(com.norveza.deliveryupload.DeliveryCheckScanActivity.parseScanCode("not a label"));
    }
}
