/*
 * Drives a logged-in MainActivity, backed by a ServerStandIn server holding the sample data,
 * through the steps at a customer's address. Each test begins with the first customer chosen. A
 * faked last-known GPS fix decides whether arrival is confirmed at once or through a dialog, and
 * results are read back both from the saved delivery state and from the server's check record.
 * Server writes happen in the background, so server-side assertions go through Ui.waitFor, while
 * dialogs and toasts are read through Robolectric shadows.
 */
package com.norveza.deliveryupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** At the customer: confirming the arrival, navigating there, and registering a delivery exception. */
@RunWith(RobolectricTestRunner.class)
public class ArrivalTest {
    private ServerStandIn server;
    private MainActivity activity;

    /**
     * The server url and upload password are written before the login so the activity starts
     * against this server. Fine location is granted so the arrival step can ask for a fix.
     */
    @Before
    public void chooseFerreteria() throws Exception {
        server = ServerStandIn.start(ServerStandIn.sampleData());
        RuntimeEnvironment.getApplication().getSharedPreferences("delivery-upload", Context.MODE_PRIVATE).edit()
                .putString("serverUrl", server.url).putString("uploadPassword", ServerStandIn.UPLOAD_PASSWORD).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = LoginTest.tomasDeliveries();
        Ui.tap(activity, "FERRETERIA ANDES  0/3 箱  · 待扫描");
    }

    @After
    public void stopServer() {
        Ui.settle(activity);
        server.close();
    }

    /**
     * The fix passes the freshness rule checked in coordinateFixAndAddressRules: 10 m accuracy and
     * the current time.
     */
    private void phoneAt(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(10f);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private JSONObject active() {
        // The arrival fields are stored on the "active" object of the saved "delivery" state.
        return activity.loadDeliveryState("delivery").optJSONObject("active");
    }

    private boolean cameraOpened() {
        // Peeks without consuming, so a later check still sees the same started activity. The
        // result is true only when that activity is DeliveryPhotoCaptureActivity.
        Intent next = shadowOf(activity).peekNextStartedActivityForResult() == null ? null : shadowOf(activity).peekNextStartedActivityForResult().intent;
        return next != null && DeliveryPhotoCaptureActivity.class.getName().equals(next.getComponent().getClassName());
    }

    private AlertDialog arrivalDialog() {
        // Waits until a dialog is showing and returns the latest one, whichever step raised it.
        Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Reads task T-1 unless another task is given.
     */
    private boolean onServer(String field, String value) {
        return onServer("T-1", field, value);
    }

    private boolean onServer(String taskId, String field, String value) {
        try {
            JSONObject check = server.tomasCheck(taskId);
            return check != null && value.equals(check.optString(field));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void nearTheCustomerTheArrivalIsConfirmedAndTheCameraOpens() {
        // These coordinates count as near the first customer, so GPS confirms the arrival without
        // a dialog and the camera opens directly.
        phoneAt(-33.4265, -70.6172);
        Ui.tap(activity, "配送照片");
        Ui.waitFor(this::cameraOpened);
        assertEquals("gps", active().optString("arrivalMethod"));
        Ui.waitFor(() -> onServer("arrivalMethod", "gps"));
    }

    @Test
    public void farAwayTheDriverConfirmsByHand() {
        // Farther away, a dialog states the distance and the camera stays closed until the
        // positive button is pressed. The stored distance is then above 4000 m.
        phoneAt(-33.45, -70.66);
        Ui.tap(activity, "配送照片");
        AlertDialog dialog = arrivalDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("距离客户约 "));
        assertFalse(cameraOpened());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("manual", active().optString("arrivalMethod"));
        assertTrue(active().optInt("arrivalDistanceM") > 4000);
        assertTrue(cameraOpened());
    }

    @Test
    public void withoutAPositionInTenSecondsTheDriverIsAskedAndMayDecline() {
        // No fix is set. Once the location listener exists, 10 seconds of looper time pass and the
        // no-position dialog appears. Declining it shows a toast, stores no arrival method and
        // leaves the camera closed.
        Ui.tap(activity, "配送照片");
        Ui.waitFor(() -> activity.locationListener != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AlertDialog dialog = arrivalDialog();
        assertEquals("没有取得手机位置，无法自动判断距离。", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未确认到达，暂不拍照。", ShadowToast.getTextOfLatestToast());
        assertFalse(active().has("arrivalMethod"));
        assertFalse(cameraOpened());
    }

    private void install(String packageName) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new android.content.pm.ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(app);
    }

    @Test
    public void navigationOpensMapsOrWazeOnTheCustomersAddress() {
        // Before either navigation app is installed, the tap only shows a toast.
        Ui.tap(activity, "导航");
        assertEquals("请先安装 Google Maps 或 Waze。", ShadowToast.getTextOfLatestToast());

        install("com.google.android.apps.maps");
        install("com.waze");
        // Cleared after installing, so the next tap doesn't reuse the earlier finding of no apps
        // and offers a chooser.
        activity.navigationAppsChecked = false;
        Ui.tap(activity, "导航");
        View chooser = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        ScreenText.find(chooser, "Waze").performClick();
        Intent waze = shadowOf(activity).getNextStartedActivity();
        // The customer's address is percent-encoded into the query, with spaces as %20 and the
        // comma as %2C, and the intent is pinned to the Waze package.
        assertEquals("waze://?q=Av.%20Providencia%201234%2C%20Providencia&navigate=yes", waze.getDataString());
        assertEquals("com.waze", waze.getPackage());
    }

    @Test
    public void eachExceptionKindIsStoredAndReachesTheServer() {
        // Labels and codes line up by index with the items of the reason dialog.
        String[] labels = {"地址无人", "客户拒收", "地址错误", "少箱", "货物破损", "无法联系", "其他异常"};
        String[] codes = {"no-one-at-address", "customer-refused", "wrong-address", "missing-boxes", "damaged-goods", "cannot-contact", "other"};
        for (int kind = 0; kind < codes.length; kind++) {
            // After the first exception the row's status reads 异常 instead of 待扫描, so the row text
            // used to find it changes.
            registerException("FERRETERIA ANDES  0/3 箱  · " + (kind == 0 ? "待扫描" : "异常"), kind, AlertDialog.BUTTON_POSITIVE);
            assertEquals(codes[kind], active().optString("exceptionCode"));
            assertEquals(labels[kind], active().optString("exceptionReason"));
            String code = codes[kind];
            Ui.waitFor(() -> onServer("exceptionCode", code));
        }
    }

    /** From the day's list: the "异常" of a customer's row, with the reason of the given kind, saved or cancelled. */
    private void registerException(String customerRow, int kind, int button) {
        Ui.tap(activity, "选择客户");
        View row = ScreenText.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), customerRow);
        // In the chooser each customer row is followed by a row of actions, and the 异常 button is
        // looked up in that next row.
        android.view.ViewGroup rows = (android.view.ViewGroup) row.getParent();
        ScreenText.find(rows.getChildAt(rows.indexOfChild(row) + 1), "异常").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        // Selects reason number kind in the list, then presses the given button to save or cancel.
        shadowOf(reasons).clickOnItem(kind);
        reasons.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anExceptionFromTheListIsSavedForItsCustomerWhateverTheCurrentMode() {
        // A cancelled exception for the second customer leaves the first one current, so its
        // next-load dialog still lists its boxes 1-3 as missing.
        registerException("COMERCIAL SUR  0/2 箱  · 待扫描 · 托运", 1, AlertDialog.BUTTON_NEGATIVE);
        Ui.tap(activity, "下次装车");
        AlertDialog nextLoad = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("缺少箱号：1-3", shadowOf(nextLoad).getMessage().toString());
        nextLoad.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Saved this time, the exception reaches task T-2. An exception for the current customer
        // then reaches T-1, so a list entry always targets its own customer.
        registerException("COMERCIAL SUR  0/2 箱  · 待扫描 · 托运", 1, AlertDialog.BUTTON_POSITIVE);
        Ui.waitFor(() -> onServer("T-2", "exceptionCode", "customer-refused") && onServer("T-2", "exceptionReason", "客户拒收"));
        registerException("FERRETERIA ANDES  0/3 箱  · 待扫描", 4, AlertDialog.BUTTON_POSITIVE);
        Ui.waitFor(() -> onServer("exceptionCode", "damaged-goods") && onServer("exceptionReason", "货物破损"));
    }

    @Test
    public void anExceptionForAnotherCustomerWhileOfflineKeepsTheCurrentOneInTheList() throws Exception {
        // A third customer added from another phone must reach the local state before the server
        // goes away.
        server.checkOnAnotherPhone("T-3", "77654321-8", "PANADERIA SOL", 1, "[]");
        Ui.waitFor(() -> activity.loadDeliveryState("delivery").toString().contains("PANADERIA SOL"));
        server.close();
        // With the server closed, saving that customer's exception still leaves the current
        // customer's row in the list unchanged.
        registerException("PANADERIA SOL  0/1 箱  · 待扫描", 0, AlertDialog.BUTTON_POSITIVE);
        Ui.tap(activity, "选择客户");
        assertNotNull(ScreenText.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "FERRETERIA ANDES  0/3 箱  · 待扫描"));
    }

    @Test
    public void coordinateFixAndAddressRules() throws Exception {
        String[] keys = {"latitude", "lat", "targetLatitude"};
        // latitude 0 is skipped and the string "-33.4" under lat is parsed. With 120 out of range
        // and "x" unreadable, no key qualifies and the result is NaN.
        assertEquals(-33.4, MainActivity.firstValidCoordinate(new JSONObject("{\"latitude\":0,\"lat\":\"-33.4\"}"), true, keys), 1e-9);
        assertTrue(Double.isNaN(MainActivity.firstValidCoordinate(new JSONObject("{\"latitude\":120,\"lat\":\"x\"}"), true, keys)));

        // A fix ten minutes old, a fix with 500 m accuracy and null are all not fresh.
        Location old = new Location(LocationManager.GPS_PROVIDER);
        old.setTime(System.currentTimeMillis() - 600000);
        Location vague = new Location(LocationManager.GPS_PROVIDER);
        vague.setTime(System.currentTimeMillis());
        vague.setAccuracy(500f);
        assertFalse(MainActivity.isFreshLocation(old) || MainActivity.isFreshLocation(vague) || MainActivity.isFreshLocation(null));

        // transportAddressOverride wins over transportAddress, and a depot address is required in
        // shipping mode but not in delivery mode.
        JSONObject shipping = new JSONObject("{\"mode\":\"shipping\",\"transportAddress\":\"Depot 1\",\"transportAddressOverride\":\"Depot 2\"}");
        assertEquals("Depot 2", MainActivity.transportAddressOf(shipping));
        assertTrue(MainActivity.isTransportAddressRequired(shipping));
        assertFalse(MainActivity.isTransportAddressRequired(new JSONObject("{\"mode\":\"delivery\"}")));

        // Run directly for a customer without coordinates, the task raises a dialog saying the
        // distance can't be judged.
        new app.delivery.LocationTask(activity, new JSONObject("{\"company\":\"SIN DIRECCION\"}"), 0).run();
        assertEquals("客户地址没有可用坐标，无法自动判断距离。", shadowOf(arrivalDialog()).getMessage().toString());
    }

    @Test
    public void aShippingOrderWithoutDepotAddressIsNotNavigated() {
        // The second customer is a shipping order; with no locked depot address, navigation is
        // refused by a toast.
        Ui.tap(activity, "选择客户");
        ScreenText.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "COMERCIAL SUR  0/2 箱  · 待扫描 · 托运").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Ui.tap(activity, "导航");
        assertEquals("托运部地址未锁定，暂不允许导航。", ShadowToast.getTextOfLatestToast());
    }
}
