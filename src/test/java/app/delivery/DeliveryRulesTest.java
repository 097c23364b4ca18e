/*
 * Pins down three things: how DeliveryScanner.parseQr reads task, short and free-text box labels;
 * which labels it refuses with null and how it picks a customer key; and the order ItemComparator
 * gives the day's list. Each test builds its own input and shares no state.
 */
package app.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the day's list rests on: reading box labels, customer keys and the list's order. */
public class DeliveryRulesTest {
    @Test
    public void aTaskLabelGivesItsTaskOrderRutBoxAndMode() {
        // The lower-case task id comes back upper-cased as T-9, the dots are dropped from the rut,
        // and the trailing S maps to shipping mode.
        ParsedAddress label = DeliveryScanner.parseQr("YGO5|t-9|O-77|76.086.428-5|2/3|S");
        assertEquals("T-9", label.taskId);
        assertEquals("O-77", label.orderId);
        assertEquals("76086428-5", label.rut);
        assertEquals(2, label.box);
        assertEquals(3, label.total);
        assertEquals("shipping", label.mode);
        assertEquals("RUT:76086428-5", label.customerKey);
        assertTrue(label.explicitTaskId);
    }

    @Test
    public void shortLabelsReadTheSameInEitherOrder() {
        ParsedAddress boxFirst = DeliveryScanner.parseQr("O-77|1/2|76086428-5");
        ParsedAddress rutFirst = DeliveryScanner.parseQr("O-77|76086428-5|1/2");
        for (ParsedAddress label : new ParsedAddress[] {boxFirst, rutFirst}) {
            assertEquals("O-77", label.orderId);
            assertEquals(1, label.box);
            assertEquals(2, label.total);
            assertEquals("RUT:76086428-5", label.customerKey);
        }
    }

    @Test
    public void aFreeTextLabelTakesTheIdAfterTheOrderIdLabel() {
        ParsedAddress label = DeliveryScanner.parseQr("ORDERID: X123 RUT: 76086428-5 BOX 1/2");
        assertEquals("X123", label.orderId);
        assertEquals(1, label.box);
        assertEquals("RUT:76086428-5", label.customerKey);
    }

    @Test
    public void boxesOutsideOneToTotalOrOverFiveHundredAreRefused() {
        // Box 0 is below one, 4/3 is past its total, and 501 is over the cap. The short label with
        // no valid rut gives no customer. Each of these returns null.
        assertNull(DeliveryScanner.parseQr("O-77|0/3|76086428-5"));
        assertNull(DeliveryScanner.parseQr("O-77|4/3|76086428-5"));
        assertNull(DeliveryScanner.parseQr("O-77|1/501|76086428-5"));
        assertNull(DeliveryScanner.parseQr("O-77|1/3|no-rut"));
    }

    @Test
    public void withoutAValidRutTheTaskOrAHomeyCompanyNamesTheCustomer() {
        // The short label above is refused without a valid rut, but a task label with one still
        // parses and falls back to TASK plus its task id. The Homey company becomes a lower-case
        // key with its space removed.
        assertEquals("TASK:T-9", DeliveryScanner.parseQr("YGO5|T-9|O-77|X|1/3|D").customerKey);
        assertEquals("HOMEY:homey3", DeliveryScanner.parseQr("YGO2|O-77|X|1/3|Homey 3|Calle 1|Maipu").customerKey);
    }

    @Test
    public void theListPutsStartedFirstThenNewestThenByName() throws Exception {
        JSONObject completed = new JSONObject("{\"company\":\"A\",\"completed\":true,\"updatedAt\":900}");
        JSONObject waitingOld = new JSONObject("{\"company\":\"b\",\"scannedBoxes\":[],\"updatedAt\":100}");
        JSONObject waitingNew = new JSONObject("{\"company\":\"C\",\"scannedBoxes\":[],\"updatedAt\":300}");
        JSONObject waitingSameTime = new JSONObject("{\"company\":\"a\",\"scannedBoxes\":[],\"updatedAt\":100}");
        JSONObject started = new JSONObject("{\"company\":\"Z\",\"scannedBoxes\":[1],\"updatedAt\":50}");
        List<JSONObject> list = new ArrayList<>(Arrays.asList(completed, waitingOld, waitingNew, waitingSameTime, started));
        list.sort(new ItemComparator(0, null));
        // Z comes first because it has a scanned box, despite the oldest time. Waiting entries
        // follow newest first, 300 before 100, and the two at 100 fall back to company name, a
        // before b. The completed entry is last despite time 900.
        assertEquals(Arrays.asList(started, waitingNew, waitingSameTime, waitingOld, completed), list);
    }
}
