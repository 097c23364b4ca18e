/*
 * Robolectric tests of how the app settles a customer's mode, shown as 配送 or 托运. logIn starts a
 * ServerStandIn with sample data, points the app's preferences at it and opens MainActivity
 * through LoginTest.tomasDeliveries. The tests then type labels, tap rows and fill dialogs, and
 * read the outcome from the screen, from activity.loadDeliveryState and from the server. The cases
 * covered are a shipping profile the server already keeps, an unknown customer that must be asked,
 * a corrected default saved to the server, and a depot's custom address reused for another
 * customer of that depot. After each test, stopServer waits out the app's background work before
 * the server closes.
 */
package com.norveza.deliveryupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Delivery or shipping for a customer, its corrected default, and the transport depot's address. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    /**
     * A JSON fragment with no braces, spliced in after a record's company field so that two
     * customers share one transport depot; it ends with a comma because the next field follows it.
     */
    private static final String DEPOT = "\"transportDepotName\":\"TUR BUS CARGO\",\"transportRoute\":\"SUR\",";
    private ServerStandIn server;
    private MainActivity activity;

    /**
     * Must run first in every test. The URL and password go in with commit(), which writes at
     * once, so they are in place before tomasDeliveries opens the activity.
     */
    private void logIn(String data) throws Exception {
        server = ServerStandIn.start(data);
        RuntimeEnvironment.getApplication().getSharedPreferences("delivery-upload", Context.MODE_PRIVATE).edit()
                .putString("serverUrl", server.url).putString("uploadPassword", ServerStandIn.UPLOAD_PASSWORD).commit();
        activity = LoginTest.tomasDeliveries();
    }

    @After
    public void stopServer() {
        // Order matters: the server must still be up while settle waits for the app's pending
        // requests.
        Ui.settle(activity);
        server.close();
    }

    private void scan(String label) {
        Ui.type(activity, "扫描或输入箱号", label);
        // A key-down ENTER on the input field submits the typed label, and idling the main looper
        // then runs whatever the key handler posted.
        activity.inputField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View dialogView() {
        // Views of the most recent dialog, which ScreenText searches for options and fields.
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    /** The button of a customer's row in the "choose customer" list. */
    private void tapRowButton(String row, String button) {
        Ui.tap(activity, "选择客户");
        View name = ScreenText.find(dialogView(), row);
        // A row's buttons are taken to be the sibling just after the name text in the same parent,
        // so the name text must be a direct child of that parent.
        ViewGroup rows = (ViewGroup) name.getParent();
        ScreenText.find(rows.getChildAt(rows.indexOfChild(name) + 1), button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String activeRut(String mode) {
        // Gives an empty string, never null, when no customer is active, so waitFor conditions can
        // compare with equals directly.
        JSONObject active = activity.loadDeliveryState(mode).optJSONObject("active");
        return active == null ? "" : active.optString("rut");
    }

    @Test
    public void aShippingProfileDecidesAloneAndAnUnknownCustomerAsks() throws Exception {
        logIn(ServerStandIn.sampleData());
        // The server is told beforehand that this RUT ships, so the scan below settles the mode
        // without asking.
        server.call("POST", "/api/daily-delivery-transport-preferences", "",
                "{\"customerKey\":\"RUT:76086428-5\",\"rut\":\"76086428-5\",\"mode\":\"shipping\"}");
        scan("YGO5|T-1|O-1|76086428-5|1/3|");
        Ui.waitFor(() -> "76086428-5".equals(activeRut("shipping")));
        // Null means that no dialog at all has been shown in this test.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        scan("YGO5|T-9|O-9|77777777-7|1/2|");
        // A RUT the server has no record of leads to the choice dialog, which offers 配送 as well as
        // 托运.
        Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(ScreenText.of(dialogView()).contains("配送"));
        assertEquals("未能自动确认，请选择配送或托运", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** The "类型" dialog of a customer's row: shipping with the address, saved as its default. */
    private void correctToShipping(String row, String address) {
        tapRowButton(row, "类型");
        ((RadioGroup) ScreenText.find(dialogView(), "托运").getParent()).check(30001);
        Ui.find(dialogView(), "托运地址（选择托运时必填）").setText(address);
        // When the address is empty the dialog stays open and the field carries an error, which
        // the second test relies on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aCorrectedDefaultIsKeptOnTheServerAndUsedForTheNextLabel() throws Exception {
        // Adds a third task to the sample data, T-3 of AGRICOLA NORTE in delivery mode, by
        // appending a record to the array that ends just before the "ramiro" key.
        logIn(ServerStandIn.sampleData().replace("],\"ramiro\"", ",{\"deliveryTaskId\":\"T-3\",\"orderId\":\"O-3\",\"rut\":\"77123456-0\","
                + "\"customerKey\":\"RUT:77123456-0\",\"company\":\"AGRICOLA NORTE\",\"mode\":\"delivery\",\"totalBox\":2,\"scannedBoxes\":[],\"status\":\"pending\",\"updatedAt\":300}],\"ramiro\""));
        // Scanning box 1 of T-3 puts AGRICOLA NORTE in the loading state, so its row reads 1/2 箱 ·
        // 装车中 when it is corrected.
        scan("YGO5|T-3|O-3|77123456-0|1/2|D");
        correctToShipping("AGRICOLA NORTE  1/2 箱  · 装车中", "Ruta 5 km 20");
        // An empty address is refused: the same dialog stays the latest one, with the error on its
        // address field.
        correctToShipping("FERRETERIA ANDES  0/3 箱  · 待扫描", "");
        EditText address = Ui.find(dialogView(), "托运地址（选择托运时必填）");
        assertEquals("请输入托运地址", address.getError().toString());
        address.setText("Av. Matta 500, Santiago");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> Ui.texts(activity).contains("FERRETERIA ANDES  0/3 箱  · 待扫描 · 托运"));
        assertTrue(ShadowToast.showedToast("已保存。以后打印该客户贴纸会优先使用：托运"));
        assertTrue(Ui.texts(activity).contains("AGRICOLA NORTE  1/2 箱  · 装车中"));
        // The key RUT:76086428-5 is URL-encoded, with the colon as %3A. It is FERRETERIA ANDES's
        // profile, as the label scanned below shows.
        JSONObject profile = server.call("GET", "/api/daily-delivery-transport-profile?customerKey=RUT%3A76086428-5", "", null);
        assertEquals("shipping", profile.getString("mode"));

        // This scan of T-1 must take shipping mode and the saved address from the corrected
        // default, with no dialog left open.
        scan("YGO5|T-1|O-1|76086428-5|1/3|");
        JSONObject active = activity.loadDeliveryState("shipping").optJSONObject("active");
        assertEquals("Av. Matta 500, Santiago", MainActivity.transportAddressOf(active));
        assertEquals(2, active.optInt("scannedStickerCount"));
        assertTrue(Ui.texts(activity).contains("当前客户：FERRETERIA ANDES  1/3 箱  · 装车中 · 托运"));
        assertTrue(!ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The upload reaches the server in the background, so the check polls. Checked exceptions
        // are rethrown as AssertionError because a BooleanSupplier cannot throw them.
        Ui.waitFor(() -> {
            try {
                JSONObject check = server.tomasCheck("T-1");
                return check.getJSONArray("scannedBoxes").length() == 1 && "FERRETERIA ANDES".equals(check.optString("company"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aDepotAddressChosenOnceIsTheServersDefaultForTheNextCustomerOfThatDepot() throws Exception {
        // DEPOT goes into COMERCIAL SUR and into a new one-box shipping task, T-3 of AGRICOLA
        // NORTE, so both customers belong to the same depot.
        String data = ServerStandIn.sampleData().replace("\"company\":\"COMERCIAL SUR\",", "\"company\":\"COMERCIAL SUR\"," + DEPOT)
                .replace("],\"ramiro\"", ",{\"deliveryTaskId\":\"T-3\",\"orderId\":\"O-3\",\"rut\":\"77123456-0\",\"customerKey\":\"RUT:77123456-0\","
                        + "\"company\":\"AGRICOLA NORTE\"," + DEPOT + "\"mode\":\"shipping\",\"totalBox\":1,\"scannedBoxes\":[],\"status\":\"pending\",\"updatedAt\":300}],\"ramiro\"");
        logIn(data);
        // Tapping a shipping customer opens its address dialog, which offers a custom address
        // option.
        Ui.tap(activity, "COMERCIAL SUR  0/2 箱  · 待扫描 · 托运");
        Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ScreenText.find(dialogView(), "自定义地址…") != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioGroup) ScreenText.find(dialogView(), "自定义地址…").getParent()).check(ScreenText.find(dialogView(), "自定义地址…").getId());
        EditText custom = Ui.find(dialogView(), "自定义托运地址（选择“自定义地址”时填写）");
        // Confirming with the custom field empty is refused with an error and keeps the dialog
        // open, so the same dialog object is clicked again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("请输入自定义托运地址", custom.getError().toString());
        custom.setText("Terminal Sur, Andén 4");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> ShadowToast.showedToast("托运部默认地址已同步到服务器。"));
        assertEquals("Terminal Sur, Andén 4", MainActivity.transportAddressOf(activity.loadDeliveryState("shipping").optJSONObject("active")));

        // AGRICOLA NORTE's record carries no address, so the one it gets must come from the
        // server's default for the shared depot.
        Ui.tap(activity, "AGRICOLA NORTE  0/1 箱  · 待扫描 · 托运");
        Ui.waitFor(() -> ShadowToast.showedToast("该托运部已默认使用服务器保存的地址。"));
        JSONObject next = activity.loadDeliveryState("shipping").optJSONObject("active");
        assertEquals("AGRICOLA NORTE", next.optString("company"));
        assertEquals("Terminal Sur, Andén 4", MainActivity.transportAddressOf(next));
    }
}
