/*
 * Drives the login to the day's deliveries through the real screen and checks what survives it. A
 * correct password lists the customers and stores an encrypted login; a short or wrong one is
 * refused. The stored login carries over a restart, while switching user or a 401 from a restarted
 * server brings the form back. The static helpers openDeliveries, logIn and tomasDeliveries are
 * shared with the other test classes, and holdBackgroundWork pins the app's backgroundExecutor so
 * syncs can be asked while earlier work is still pending.
 */
package com.norveza.deliveryupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The driver's login to the delivery module, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private ServerStandIn server;

    @Before
    public void startServer() throws Exception {
        server = ServerStandIn.start(ServerStandIn.sampleData());
        // The server URL goes into the delivery-upload preferences before any activity exists,
        // since the app reads the address from there.
        RuntimeEnvironment.getApplication().getSharedPreferences("delivery-upload", Context.MODE_PRIVATE).edit()
                .putString("serverUrl", server.url).commit();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * setup() takes the activity through create, start and resume; tapping the day's deliveries
     * entry then shows the login form, or the list if a login is stored.
     */
    static MainActivity openDeliveries(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.setup().get();
        Ui.tap(activity, "今日配送");
        return activity;
    }

    /**
     * Login answers asynchronously, so callers wait for the screen text they expect rather than
     * asserting right after the tap.
     */
    static void logIn(MainActivity activity, String password) {
        Ui.type(activity, "密码", password);
        Ui.tap(activity, "登录");
    }

    /** The delivery module with tomas logged in and his day's customers listed. */
    static MainActivity tomasDeliveries() {
        return tomasDeliveries(Robolectric.buildActivity(MainActivity.class));
    }

    /**
     * Waiting for the first customer row at 0/3 makes callers start after the day's list is loaded
     * and before anything is scanned.
     */
    static MainActivity tomasDeliveries(ActivityController<MainActivity> controller) {
        MainActivity activity = openDeliveries(controller);
        logIn(activity, ServerStandIn.TOMAS_PASSWORD);
        Ui.waitFor(() -> Ui.texts(activity).contains("FERRETERIA ANDES  0/3 箱  · 待扫描"));
        return activity;
    }

    @Test
    public void rightPasswordShowsTheDaysDeliveries() {
        MainActivity activity = openDeliveries(Robolectric.buildActivity(MainActivity.class));
        assertTrue(Ui.texts(activity).contains("登录今日配送"));
        logIn(activity, ServerStandIn.TOMAS_PASSWORD);
        Ui.waitFor(() -> Ui.texts(activity).stream().anyMatch(t -> t.startsWith("FERRETERIA ANDES")));
        assertTrue(Ui.texts(activity).stream().anyMatch(t -> t.startsWith("COMERCIAL SUR  0/2 箱")));
        // A successful login leaves a non-empty deliveryLoginEncryptedV1 preference, which the
        // restart test depends on to skip the form.
        assertTrue(activity.prefs.getString("deliveryLoginEncryptedV1", "").length() > 0);
    }

    @Test
    public void wrongOrEmptyPasswordIsRefused() {
        MainActivity activity = openDeliveries(Robolectric.buildActivity(MainActivity.class));
        logIn(activity, "");
        // An empty password is refused on the field itself, with the 4 to 128 character range as
        // its error text.
        assertEquals("请输入4至128位密码", Ui.find(activity.getWindow().getDecorView(), "密码").getError().toString());
        logIn(activity, "not-the-password");
        Ui.waitFor(() -> Ui.texts(activity).stream().anyMatch(t -> t.startsWith("登录失败：")));
        // A wrong password gets the server's HTTP 401, whose reason mentioning password shows in
        // the failure text; no valid cache is left behind.
        assertTrue(Ui.texts(activity).toString(), Ui.texts(activity).stream().anyMatch(t -> t.contains("HTTP 401") && t.contains("password")));
        assertFalse(activity.isCacheValid());
    }

    @Test
    public void restartKeepsTheLoginWithoutThePassword() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = openDeliveries(first);
        logIn(activity, ServerStandIn.TOMAS_PASSWORD);
        Ui.waitFor(() -> Ui.texts(activity).contains("切换用户"));
        // Destroying the first activity means only what was persisted can carry the login into the
        // second instance.
        first.pause().stop().destroy();

        MainActivity restarted = openDeliveries(Robolectric.buildActivity(MainActivity.class));
        // The restarted screen skips the login form and loads the list without any password being
        // typed.
        assertFalse(Ui.texts(restarted).contains("登录今日配送"));
        Ui.waitFor(() -> Ui.texts(restarted).stream().anyMatch(t -> t.startsWith("FERRETERIA ANDES")));
    }

    @Test
    public void switchingUserAndAnExpiredSessionBringTheLoginBack() {
        MainActivity activity = openDeliveries(Robolectric.buildActivity(MainActivity.class));
        logIn(activity, ServerStandIn.TOMAS_PASSWORD);
        Ui.waitFor(() -> Ui.texts(activity).contains("切换用户"));
        Ui.tap(activity, "切换用户");
        assertTrue(Ui.texts(activity).contains("登录今日配送"));
        // Switching user also empties the stored login, so a restart after it would ask for a
        // password again.
        assertEquals("", activity.prefs.getString("deliveryLoginEncryptedV1", ""));

        logIn(activity, ServerStandIn.TOMAS_PASSWORD);
        Ui.waitFor(() -> Ui.texts(activity).contains("切换用户"));
        // The server forgets the session (it restarts): the next sync answers 401.
        server.close();
        // The new server is built from sampleData again and its URL is written to the preferences
        // below, so the app reaches it whatever port it got; it holds none of the earlier
        // sessions.
        server = restartOnSamePort();
        activity.prefs.edit().putString("serverUrl", server.url).commit();
        Ui.tap(activity, "同步");
        Ui.waitFor(() -> Ui.texts(activity).contains("登录今日配送"));
        // A 401 on a sync drops the login: the form returns and the cached list no longer counts
        // as valid.
        assertFalse(activity.isCacheValid());
    }

    @Test
    public void automaticSyncsGoOnAfterOneAskedWhileTheDaysRequestIsOutAndAfterSwitchingUser() throws Exception {
        MainActivity activity = tomasDeliveries();
        // A second automatic sync is asked while the day's request is still out.
        CountDownLatch gate = holdBackgroundWork(activity);
        // Both automatic syncs are asked while the gate blocks the executor, so the second arrives
        // while the first is still pending; the row reaching 2/3 after the server change shows
        // syncing was not left stuck.
        activity.triggerSync(false);
        activity.triggerSync(false);
        gate.countDown();
        server.checkTwoBoxesOnAnotherPhone();
        Ui.waitFor(() -> Ui.texts(activity).contains("FERRETERIA ANDES  2/3 箱  · 装车中"));

        // The preference names the user the following login is for, matching the password typed
        // after switching.
        activity.prefs.edit().putString("deliverySelectedUser", "ramiro").commit();
        Ui.tap(activity, "切换用户");
        // The old session's automatic sync is still out when ramiro's login is applied.
        logIn(activity, "clave-ramiro");
        gate = holdBackgroundWork(activity);
        activity.triggerSync(false);
        // The empty-day message shows while the queued sync is blocked; once the gate opens, the
        // new user's own customer must appear, so the sync queued for the new session still runs.
        Ui.waitFor(() -> Ui.texts(activity).contains("今天还没有配送记录。"));
        gate.countDown();
        Ui.waitFor(() -> Ui.texts(activity).contains("CARNICERIA EL TORO  0/3 箱  · 待扫描"));
    }

    /** Keeps the app's background work queued until the latch opens. */
    private static CountDownLatch holdBackgroundWork(MainActivity activity) {
        CountDownLatch gate = new CountDownLatch(1);
        // Occupies the app's own backgroundExecutor with a task that waits on the latch; the tests
        // count on syncs queued there waiting behind it until countDown.
        activity.backgroundExecutor.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // Restoring the interrupt flag keeps the interruption visible to the executor's
                // thread instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        });
        return gate;
    }

    private static ServerStandIn restartOnSamePort() {
        try {
            return ServerStandIn.start(ServerStandIn.sampleData());
        } catch (Exception e) {
            // Wrapping the checked exception in AssertionError lets a test call this without
            // declaring throws and still fail plainly if the server cannot start.
            throw new AssertionError(e);
        }
    }
}
