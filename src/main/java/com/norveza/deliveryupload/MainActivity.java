package com.norveza.deliveryupload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.delivery.ActionClickListener;
import app.delivery.DeliveryDatabase;
import app.delivery.DeviceSession;
import app.delivery.DialogActionListener;
import app.delivery.DialogShowListener5;
import app.delivery.LevelPickerCallback;
import app.delivery.LocationUpdateListener;
import app.delivery.MainActivityTask;
import app.delivery.MainActivityUiTask;
import app.delivery.ParsedAddress;
import app.delivery.PendingLocation;
import app.delivery.SessionStore;
import app.delivery.ShelfPickerListener;
import app.delivery.SpanishVoicePlayer;
import app.delivery.StickerLocationDb;

import delivery.tasks.ActionRunnable;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Start of the app. The home screen (stage 0) leads to the delivery-photo page (stage 1), the
 * sticker module (stage 2), the delivery module (stage 3) and the settings. Every screen is built
 * in code; all text comes in Chinese and Spanish, picked by the "language" setting.
 */
public class MainActivity extends Activity {
    private static final String LOGIN = "Log in, remembered login, switch user, log out, session expiry";
    private static final String DELIVERIES = "Today's deliveries: load, sync, browse and select a customer";
    private static final String CHECK = "Check a customer's boxes by scanning labels; missing boxes, next load, reset and delete; the check-event outbox";
    private static final String TRANSPORT = "Delivery or shipping, the customer's default type, and the transport-depot address";
    private static final String ARRIVAL = "Confirm arrival, navigate to the customer, register a delivery exception";
    private static final String PHOTOS = "Delivery photos: in-app box and envelope photos, the photo page, pending uploads";
    private static final String STICKERS = "Stocker: read a sticker's RUT (camera OCR, photo, handheld or typed) and look it up";
    private static final String SETTINGS = "Settings, app update, voice and sound feedback, overheating, network changes, shortcuts";

    private static UnsupportedOperationException notYet(String issue) {
        return new UnsupportedOperationException("not yet: " + issue);
    }

    public static WeakReference<MainActivity> activityRef;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    public SharedPreferences prefs;
    public SharedPreferences statePrefs;
    public StickerLocationDb database;
    /** The outbox of check events waiting to go to the server. */
    public DeliveryDatabase eventStore;
    public final SessionStore cache = new SessionStore();
    /** Task keys whose check event is being sent; also the lock around them. */
    public final Set<String> inFlightKeys = new HashSet<>();
    public boolean paused;
    public boolean resumed;

    /** 0 home, 1 delivery-photo page, 2 sticker module, 3 delivery module. */
    public int stage;
    public TextView summaryText;

    public long lastSyncMillis;
    public boolean resetRequested;
    public boolean active;
    public EditText addressInput;
    public Spinner modeSpinner;
    public final ArrayList<String> pendingItems = new ArrayList<>();
    public ArrayAdapter<String> spinnerAdapter;
    public EditText codeInput;
    public EditText dateInput;
    public View dateText;
    public EditText serverUrlInput;
    public boolean downloading;
    public String lastError;
    public File pendingApk;
    /** Opens the installer for the downloaded update that waits for the app to come back. */
    public final Runnable installAction = () -> {
        if (pendingApk != null) new ActionRunnable(this, pendingApk, 15, false).run();
    };
    public JSONObject activeTask;
    public String currentMode;
    public String defaultMode;
    public long lastActivityAt;
    public boolean busy4;
    public boolean awaitingSync;
    public boolean busy;
    public final Map<String, String> cache2 = new HashMap<>();
    public View cancelButton;
    public String continuousAddress;
    public final List<DeviceSession> deliveryList = new ArrayList<>();
    public String deviceLabel;
    public final MainActivityTask finishTask = new MainActivityTask(this, 14);
    public EditText inputField;
    public String lastCheckKey;
    public long lastRefreshMillis;
    public long lastScanKeyTime;
    public final ArrayList<DeviceSession> pendingCallbacks = new ArrayList<>();
    public int pendingCount;
    public final MainActivityTask pollTask = new MainActivityTask(this, 13);
    public final MainActivityTask refreshTask2 = new MainActivityTask(this, 21);
    public View syncButton;
    public Dialog activeDialog;
    public boolean awaitingCameraResult;
    public long cameraStartMillis;
    public Uri cameraUri;
    public boolean cancelled;
    public boolean captureInProgress;
    public LinearLayout contentLayout;
    public TextView hintView;
    public File photoFile;
    public boolean photoPromptSuppressed;
    public boolean savingPhotos;
    public String scanType;
    public TextView statusText2;
    public TextView alertView;
    public boolean busy5;
    public TextView codeInput2;
    public EditText codeInput3;
    public boolean confirmed;
    public boolean continuousActive;
    public String continuousListingLocation;
    public TextView firstInput;
    public TextView locationInput;
    public final MainActivityTask lockAction = new MainActivityTask(this, 22);
    public boolean sessionActive;
    public boolean confirmDialogShown;
    public boolean locatingClient;
    public LocationUpdateListener locationListener;
    public LocationListener locationListener2;
    public LocationManager locationManager;
    public Runnable locationTimeout;
    public boolean autoUpdateEnabled;
    public boolean connectionDirty;
    public boolean finished;
    public SpanishVoicePlayer feedback;
    public int selectedBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityRef = new WeakReference<>(this);
        prefs = getSharedPreferences("delivery-upload", MODE_PRIVATE);
        statePrefs = getSharedPreferences("delivery-state", MODE_PRIVATE);
        database = new StickerLocationDb(this);
        eventStore = new DeliveryDatabase(this, 0);
        feedback = new SpanishVoicePlayer(this, prefs);
        buildHomeScreen();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        paused = false;
    }

    @Override
    public void onPause() {
        resumed = false;
        paused = true;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        feedback.stop();
        backgroundExecutor.shutdown();
        if (activityRef != null && activityRef.get() == this) activityRef = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (stage != 0) {
            returnToMainModule();
            return;
        }
        super.onBackPressed();
    }

    // ---- language and messages ----

    public final String pickLocalizedText(String zh, String es) {
        return "es".equals(prefs == null ? "zh" : prefs.getString("language", "zh")) ? es : zh;
    }

    /** The texts are picked on every build, so the current screen only has to be rebuilt. */
    public final void applyLanguage() {
        if (stage == 0) buildHomeScreen();
    }

    public final void showMessage(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public final void postMessage(String text) {
        mainHandler.post(new MainActivityUiTask(this, text, 5));
    }

    public final void showStatus(String zh, String es) {
        showMessage(pickLocalizedText(zh, es));
    }

    /** A message that stays until its action is taken. */
    public final void showActionBanner(String message, Runnable action, String actionLabel) {
        new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
                .setPositiveButton(actionLabel, (dialog, which) -> action.run())
                .setNegativeButton(pickLocalizedText("稍后", "Después"), null).show();
    }

    // ---- view builders ----

    public final int dpToPx(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final LinearLayout.LayoutParams matchWidthParams() {
        return new LinearLayout.LayoutParams(-1, -2);
    }

    public final LinearLayout.LayoutParams buttonParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dpToPx(52));
        params.setMargins(0, dpToPx(6), 0, dpToPx(6));
        return params;
    }

    public final Drawable createRoundedBackground(int fillColor, int strokeColor, int radiusDp) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fillColor);
        background.setStroke(dpToPx(1), strokeColor);
        background.setCornerRadius(dpToPx(radiusDp));
        return background;
    }

    public final ScrollView createScrollRoot() {
        ScrollView root = new ScrollView(this);
        root.setFillViewport(true);
        root.setBackgroundColor(0xFFF1F5F9);
        return root;
    }

    public final ViewGroup createPageContainer(ScrollView root) {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14));
        root.addView(page, new ViewGroup.LayoutParams(-1, -2));
        return page;
    }

    public final LinearLayout createPanel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12));
        panel.setBackground(createRoundedBackground(0xFFFFFFFF, 0xFFC9D6E2, 12));
        LinearLayout.LayoutParams params = matchWidthParams();
        params.setMargins(0, 0, 0, dpToPx(12));
        panel.setLayoutParams(params);
        return panel;
    }

    public final View createSectionHeader(String title) {
        TextView header = new TextView(this);
        header.setText(title);
        header.setTextColor(0xFF334155);
        header.setTextSize(14);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setPadding(0, dpToPx(8), 0, dpToPx(4));
        return header;
    }

    public final Button createButton(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(0xFFFFFFFF);
        button.setTextSize(17);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setBackground(createRoundedBackground(0xFF165DB7, 0xFF0F4A94, 12));
        return button;
    }

    public final Button createSmallButton(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(0xFF165DB7);
        button.setTextSize(14);
        button.setBackground(createRoundedBackground(0xFFFFFFFF, 0xFF165DB7, 10));
        return button;
    }

    public final EditText createStyledEditText(String hint, String initialText) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setText(initialText);
        input.setSingleLine(true);
        input.setTextSize(16);
        input.setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8));
        input.setBackground(createRoundedBackground(0xFFFFFFFF, 0xFFC9D6E2, 9));
        return input;
    }

    /** A big tappable card for the delivery or shipping choice. */
    public final View createModeOption(String title, String subtitle, boolean shipping) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        card.setBackground(createRoundedBackground(shipping ? 0xFFFFF4E5 : 0xFFE8F1FD, shipping ? 0xFFB45309 : 0xFF165DB7, 14));
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(22);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(shipping ? 0xFF7C2D12 : 0xFF0B3D7A);
        titleView.setGravity(Gravity.CENTER);
        card.addView(titleView, matchWidthParams());
        TextView subtitleView = new TextView(this);
        subtitleView.setText(subtitle);
        subtitleView.setTextSize(13);
        subtitleView.setTextColor(0xFF334155);
        subtitleView.setGravity(Gravity.CENTER);
        card.addView(subtitleView, matchWidthParams());
        card.setClickable(true);
        return card;
    }

    /** A button under a position input that opens the shelf letter, then level, picker. */
    public final void addTextActionButton(LinearLayout parent, EditText input, Runnable onPicked) {
        Button button = createSmallButton(pickLocalizedText("选择货位", "Elegir ubicación"));
        button.setOnClickListener(new ShelfPickerListener(this, input, button, onPicked, 0));
        parent.addView(button, buttonParams());
    }

    /** The update row of a page header: checks for a newer app, or installs the one found. */
    public final void addUpdateRow(LinearLayout panel) {
        Button button = createSmallButton(pickLocalizedText("检查更新", "Buscar actualización"));
        button.setOnClickListener(new ActionClickListener(this, 5));
        panel.addView(button, buttonParams());
    }

    public final String formatSeekValue(int progress) {
        return progress + "%";
    }

    public final String formatTime(long epochMillis) {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(epochMillis));
    }

    /** Grid-of-buttons picker; each cell dismisses the dialog and hands its item to the callback. */
    public final void showChoiceDialog(String title, String[] items, int columns, LevelPickerCallback callback) {
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
        LinearLayout row = null;
        for (int i = 0; i < items.length; i++) {
            if (i % columns == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row, matchWidthParams());
            }
            Button cell = createSmallButton(items[i]);
            cell.setOnClickListener(new DialogActionListener(this, callback, items[i], 2));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dpToPx(52), 1.0f);
            params.setMargins(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
            row.addView(cell, params);
        }
        for (int i = items.length % columns; i > 0 && i < columns; i++) {
            row.addView(new View(this), new LinearLayout.LayoutParams(0, dpToPx(52), 1.0f));
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(grid)
                .setNegativeButton(pickLocalizedText("取消", "Cancelar"), null).create();
        dialog.setOnShowListener(new DialogShowListener5(this, grid, 0));
        dialog.show();
    }

    /** Puts the dialog in the tag of every button of the grid, so a cell can dismiss it. */
    public static void tagButtons(LinearLayout grid, DialogInterface dialog) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child instanceof LinearLayout) tagButtons((LinearLayout) child, dialog);
            else if (child instanceof Button) child.setTag(dialog);
        }
    }

    public final void prepareLevelPicker() {
        hideKeyboard();
    }

    // ---- screens ----

    public static String todayDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public final void buildHomeScreen() {
        stage = 0;
        ScrollView root = createScrollRoot();
        ViewGroup page = createPageContainer(root);

        LinearLayout header = createPanel();
        TextView title = new TextView(this);
        title.setText(pickLocalizedText("配送助手", "Asistente de reparto"));
        title.setTextSize(24);
        title.setTextColor(0xFF0B1F33);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.START);
        header.addView(title, matchWidthParams());
        summaryText = new TextView(this);
        summaryText.setTextColor(0xFF5B6B7E);
        summaryText.setTextSize(15);
        header.addView(summaryText, matchWidthParams());
        page.addView(header);
        updateSummary();

        LinearLayout modules = createPanel();
        addModuleButton(modules, pickLocalizedText("今日配送", "Entregas de hoy"), 3);
        addModuleButton(modules, pickLocalizedText("送货拍照", "Fotos de reparto"), 1);
        addModuleButton(modules, pickLocalizedText("贴纸货位", "Ubicaciones de etiquetas"), 2);
        Button settings = createSmallButton(pickLocalizedText("设置", "Ajustes"));
        settings.setOnClickListener(new ActionClickListener(this, 1));
        modules.addView(settings, buttonParams());
        page.addView(modules);
        setContentView(root);
    }

    private void addModuleButton(LinearLayout parent, String label, int target) {
        Button button = createButton(label);
        button.setOnClickListener(v -> openModule(target));
        parent.addView(button, buttonParams());
    }

    /** The home summary: today's date and the driver the phone is set up for. */
    public final void updateSummary() {
        if (summaryText == null) return;
        String driver = prefs.getString("driverName", "");
        summaryText.setText(pickLocalizedText("日期：", "Fecha: ") + todayDate()
                + (driver.length() == 0 ? "" : "  ·  " + pickLocalizedText("司机：", "Chofer: ") + driver));
    }

    public final void openModule(int target) {
        switch (target) {
            case 1:
                throw notYet(PHOTOS);
            case 2:
                throw notYet(STICKERS);
            default:
                throw notYet(LOGIN);
        }
    }

    public final void returnToMainModule() {
        buildHomeScreen();
    }

    public final void buildScanScreen() {
        throw notYet(CHECK);
    }

    public final void buildScanScreen2() {
        throw notYet(STICKERS);
    }

    public final void postRefresh() {
        throw notYet(PHOTOS);
    }

    public final void refreshNetworkState() {
        throw notYet(SETTINGS);
    }

    public final void setActionsEnabled(boolean enabled) {
        throw notYet(PHOTOS);
    }

    // ---- LOGIN ----

    public static String buildCacheFileName(String todayCacheValue) {
        throw notYet(LOGIN);
    }

    public final String getTodayCacheValue() {
        throw notYet(LOGIN);
    }

    public final void handleDeferredUpload(String userId, String password, String token, JSONObject response) {
        throw notYet(LOGIN);
    }

    public final boolean isCacheValid() {
        throw notYet(LOGIN);
    }

    public final void resetSession() {
        throw notYet(LOGIN);
    }

    public final void saveRememberedLogin(String password) {
        throw notYet(LOGIN);
    }

    public final JSONObject sendRequest(String serverUrl, String path, String token, JSONObject bodyOrNull) throws Exception {
        throw notYet(LOGIN);
    }

    public final void showLoginScreen() {
        throw notYet(LOGIN);
    }

    public final void toggleZoom() {
        throw notYet(LOGIN);
    }

    // ---- IDENT ----

    public final void addDriverName(String name) {
        throw notYet(LOGIN);
    }

    public static String displayNameForUser(String crewId) {
        throw notYet(LOGIN);
    }

    public final void fillOperatorFields(JSONObject active) {
        throw notYet(LOGIN);
    }

    public static String getCrewLabel(JSONObject delivery) {
        throw notYet(LOGIN);
    }

    public final String getDriverKey() {
        throw notYet(LOGIN);
    }

    public final String getDriverName() {
        throw notYet(LOGIN);
    }

    public final String getOperatorId() {
        throw notYet(LOGIN);
    }

    public final String getOperatorName() {
        throw notYet(LOGIN);
    }

    public final String getOrCreateDeviceId() {
        throw notYet(LOGIN);
    }

    public final int indexOfItem(String name) {
        throw notYet(LOGIN);
    }

    public static boolean isAddNameOption(String item) {
        throw notYet(LOGIN);
    }

    public static boolean isInvalidDriverName(String name) {
        throw notYet(LOGIN);
    }

    public final boolean isStockerRole() {
        throw notYet(LOGIN);
    }

    public static String normalizeCrewId(String crewId) {
        throw notYet(LOGIN);
    }

    public static String normalizeDriverName(String raw) {
        throw notYet(LOGIN);
    }

    public final void onDriverNameChanged() {
        throw notYet(LOGIN);
    }

    public final void restoreDriverName(String previousName) {
        throw notYet(LOGIN);
    }

    public final void saveDriverName(String name) {
        throw notYet(LOGIN);
    }

    public final void selectDriverName(String name) {
        throw notYet(LOGIN);
    }

    public final void showDriverName(String name) {
        throw notYet(LOGIN);
    }

    public static String trimOrEmpty(String s) {
        throw notYet(LOGIN);
    }

    public final boolean validateDriverSelected() {
        throw notYet(LOGIN);
    }

    // ---- SETTINGS ----

    public final void applyScanMode() {
        throw notYet(SETTINGS);
    }

    public static void applyServerSettings(MainActivity a, String serverUrl, String uploadPassword) {
        throw notYet(SETTINGS);
    }

    public static ArrayList<String> buildServerCandidates(String preferredUrl) {
        throw notYet(SETTINGS);
    }

    public final String customerSwitchMode() {
        throw notYet(SETTINGS);
    }

    public final String getScanMode() {
        throw notYet(SETTINGS);
    }

    public final String getServerUrl() {
        throw notYet(SETTINGS);
    }

    public final String getUploadPassword() {
        throw notYet(SETTINGS);
    }

    public final void handleFocusLost() {
        throw notYet(SETTINGS);
    }

    public final boolean isHandheldMode() {
        throw notYet(SETTINGS);
    }

    public static String joinWithSlash(ArrayList<String> urls) {
        throw notYet(SETTINGS);
    }

    public static String normalizeBaseUrl(String url) {
        throw notYet(SETTINGS);
    }

    public final void refreshPasswordHint() {
        throw notYet(SETTINGS);
    }

    public static String resolveHostLabel(String serverUrl) {
        throw notYet(SETTINGS);
    }

    public final void saveServerUrl(String url) {
        throw notYet(SETTINGS);
    }

    public static void saveSettings(MainActivity a, String vibration, boolean scanSound, boolean spanishVoice, int volumePercent) {
        throw notYet(SETTINGS);
    }

    public static void showSettingsDialog(MainActivity a) {
        throw notYet(SETTINGS);
    }

    public final void syncDateField() {
        throw notYet(SETTINGS);
    }

    // ---- UPDATE ----

    public final void checkForUpdate(boolean manual) {
        throw notYet(SETTINGS);
    }

    public final void checkUpdateIfStale(long maxAgeMs) {
        throw notYet(SETTINGS);
    }

    public static File downloadUpdate(MainActivity a, String apkUrl) throws Exception {
        throw notYet(SETTINGS);
    }

    public final int getInstalledVersionCode() {
        throw notYet(SETTINGS);
    }

    public final File getUpdateDir() {
        throw notYet(SETTINGS);
    }

    public static long getVersionCode(PackageInfo info) {
        throw notYet(SETTINGS);
    }

    public final void showUpdateAvailable(String apkUrl) {
        throw notYet(SETTINGS);
    }

    public final void showUpdateDialog(String message, String apkUrl, String buttonLabel) {
        throw notYet(SETTINGS);
    }

    public final void startUpdate(String apkUrl) {
        throw notYet(SETTINGS);
    }

    // ---- DELIV ----

    public final void appendTimelineEvent(String type, String note, JSONObject order) {
        throw notYet(DELIVERIES);
    }

    public final void applyActiveOrder(JSONObject active, boolean persist) {
        throw notYet(DELIVERIES);
    }

    public static void applyDeletion(MainActivity a, JSONObject deletedRecord) {
        throw notYet(DELIVERIES);
    }

    public final void applyResetResult(JSONObject stateBefore, JSONObject resetEventOrNull) {
        throw notYet(DELIVERIES);
    }

    public static void applyServerChecks(MainActivity a, JSONObject record, boolean fromFullSync) {
        throw notYet(DELIVERIES);
    }

    public static String buildStateKey(String mode, String crewId, String date) {
        throw notYet(DELIVERIES);
    }

    public static void clearDeliveryState(MainActivity a, JSONObject record) {
        throw notYet(DELIVERIES);
    }

    public final void completeDelivery() {
        throw notYet(DELIVERIES);
    }

    public static void confirmDelete(MainActivity a, JSONObject item) {
        throw notYet(DELIVERIES);
    }

    public final JSONObject findDeliveryEntry(JSONObject state, JSONObject record) {
        throw notYet(DELIVERIES);
    }

    public final void flushPendingRefresh() {
        throw notYet(DELIVERIES);
    }

    public final void flushPendingReset() {
        throw notYet(DELIVERIES);
    }

    public static String getBatchKey(JSONObject record) {
        throw notYet(DELIVERIES);
    }

    public static int getDeliveryStatusCode(MainActivity a, JSONObject item) {
        throw notYet(DELIVERIES);
    }

    public final String getMissingBoxesText(JSONObject active) {
        throw notYet(DELIVERIES);
    }

    public static JSONArray getOrCreateArray(String key, JSONObject obj) {
        throw notYet(DELIVERIES);
    }

    public static boolean isCompleted(JSONObject delivery) {
        throw notYet(DELIVERIES);
    }

    public static boolean isException(JSONObject delivery) {
        throw notYet(DELIVERIES);
    }

    public static boolean isSameDelivery(JSONObject a, JSONObject b) {
        throw notYet(DELIVERIES);
    }

    public static boolean isTaskLocked(JSONObject entry) {
        throw notYet(DELIVERIES);
    }

    public final JSONObject loadDeliveries(String mode) {
        throw notYet(DELIVERIES);
    }

    public final JSONObject loadDeliveryState(String mode) {
        throw notYet(DELIVERIES);
    }

    public final void loadTodayDeliveries() {
        throw notYet(DELIVERIES);
    }

    public final void onActiveOrderUpdated(JSONObject active) {
        throw notYet(DELIVERIES);
    }

    public final void openDeliveryEntry(JSONObject entry) {
        throw notYet(DELIVERIES);
    }

    public final void openTask(JSONObject task) {
        throw notYet(DELIVERIES);
    }

    public final void refreshDeliveryPanel() {
        throw notYet(DELIVERIES);
    }

    public final void refreshDisplay() {
        throw notYet(DELIVERIES);
    }

    public final void refreshOrderUi() {
        throw notYet(DELIVERIES);
    }

    public final void refreshSummary() {
        throw notYet(DELIVERIES);
    }

    public final void refreshSummary(JSONObject stateOrNull) {
        throw notYet(DELIVERIES);
    }

    public final void reloadOrderList(boolean showMessage) {
        throw notYet(DELIVERIES);
    }

    public final void renderActiveOrder() {
        throw notYet(DELIVERIES);
    }

    public final void renderDeliveries(JSONObject state) {
        throw notYet(DELIVERIES);
    }

    public final void renderOrder(JSONObject state) {
        throw notYet(DELIVERIES);
    }

    public final void resetState() {
        throw notYet(DELIVERIES);
    }

    public final void saveDeliveries(String mode, JSONObject state) {
        throw notYet(DELIVERIES);
    }

    public final void saveDeliveryState(JSONObject state) {
        throw notYet(DELIVERIES);
    }

    public static void selectClient(MainActivity a, JSONObject entry) {
        throw notYet(DELIVERIES);
    }

    public static void showCompletedElsewhere(MainActivity a, JSONObject conflict) {
        throw notYet(DELIVERIES);
    }

    public final void showDeliveryEntry(JSONObject entry, boolean editable) {
        throw notYet(DELIVERIES);
    }

    public static void showDeliveryStatusDialog(MainActivity a) {
        throw notYet(DELIVERIES);
    }

    public static void showNextLoadDialog(MainActivity a) {
        throw notYet(DELIVERIES);
    }

    public final void updateActiveOrder(JSONObject active) {
        throw notYet(DELIVERIES);
    }

    // ---- TRANSPORT ----

    public final void applyPreference(JSONObject patch) {
        throw notYet(TRANSPORT);
    }

    public static String buildTransportOptionsUrl(MainActivity a, JSONObject delivery) {
        throw notYet(TRANSPORT);
    }

    public static String buildTransportProfileUrl(MainActivity a, ParsedAddress task) {
        throw notYet(TRANSPORT);
    }

    public static boolean canEditTransport(JSONObject record) {
        throw notYet(TRANSPORT);
    }

    public static String defaultTransportAddress(JSONObject customer) {
        throw notYet(TRANSPORT);
    }

    public static boolean isTransportAddressRequired(JSONObject order) {
        throw notYet(TRANSPORT);
    }

    public static void saveDialogEntry(MainActivity a, AlertDialog dialog, String mode) {
        throw notYet(TRANSPORT);
    }

    public final void setDeliveryMode(String mode) {
        throw notYet(TRANSPORT);
    }

    public static String transportAddressOf(JSONObject order) {
        throw notYet(TRANSPORT);
    }

    // ---- CHECK ----

    public static String cleanScanText(String raw) {
        throw notYet(CHECK);
    }

    public final void drainScanQueue() {
        throw notYet(CHECK);
    }

    public final void focusCheckInput() {
        throw notYet(CHECK);
    }

    public static String formatCheckLabel(ParsedAddress task) {
        throw notYet(CHECK);
    }

    public final void handleIntentScan(Intent intent) {
        throw notYet(CHECK);
    }

    public final boolean isReadyForSync() {
        throw notYet(CHECK);
    }

    public final boolean isReadyToSubmit() {
        throw notYet(CHECK);
    }

    public static ParsedAddress parseDeliveryLine(String text) {
        throw notYet(CHECK);
    }

    public static ParsedAddress parseItemGroupKey(String key) {
        throw notYet(CHECK);
    }

    public final void recordManualEntry(String entryKey, ParsedAddress key, String source, long atMillis) {
        throw notYet(CHECK);
    }

    public final void refreshBoxStage() {
        throw notYet(CHECK);
    }

    public final void refreshCheckList() {
        throw notYet(CHECK);
    }

    public final void refreshCheckStatus() {
        throw notYet(CHECK);
    }

    public final void saveBatch(ArrayList<DeviceSession> batch) {
        throw notYet(CHECK);
    }

    public final void saveCheckState(JSONObject stateOrNull) {
        throw notYet(CHECK);
    }

    public final void showCheckResult(JSONObject resultOrNull) {
        throw notYet(CHECK);
    }

    public final void startBoxScan() {
        throw notYet(CHECK);
    }

    public final void startEnvelopeScan() {
        throw notYet(CHECK);
    }

    public static void submitKeyboardInput(MainActivity a) {
        throw notYet(CHECK);
    }

    // ---- SYNC ----

    public static String currentTimestamp() {
        throw notYet(DELIVERIES);
    }

    public final void markSyncState(String state, String error, String syncedAt, JSONObject snapshot) {
        throw notYet(DELIVERIES);
    }

    public static String normalizeCustomerKey(String crewId) {
        throw notYet(DELIVERIES);
    }

    public final void notifyFailure(String error, JSONObject snapshot) {
        throw notYet(DELIVERIES);
    }

    public static JSONObject postJsonToServer(MainActivity a, String url, JSONObject body, String token) throws Exception {
        throw notYet(DELIVERIES);
    }

    public final void queueEntrySync(JSONObject entry) {
        throw notYet(DELIVERIES);
    }

    public static JSONObject requestFromAnyHost(MainActivity a, String serverUrl, String path, String operatorId, JSONObject body) throws Exception {
        throw notYet(DELIVERIES);
    }

    public final JSONObject requestFromServers(String serverUrl, String pathAndQuery, String operatorId) throws Exception {
        throw notYet(DELIVERIES);
    }

    public final void shareWithGroup(JSONObject entry) {
        throw notYet(DELIVERIES);
    }

    public final void startSyncJob(String taskKey) {
        throw notYet(DELIVERIES);
    }

    public final void triggerSync(boolean manual) {
        throw notYet(DELIVERIES);
    }

    // ---- PHOTO ----

    public static void continuePhotoCapture(MainActivity a) {
        throw notYet(PHOTOS);
    }

    public final void deleteContentUri(Uri uri) {
        throw notYet(PHOTOS);
    }

    public static void deleteQuietly(File f) {
        throw notYet(PHOTOS);
    }

    public static File findRecentPhoto(MainActivity a, long sinceMillis, String name) throws IOException {
        throw notYet(PHOTOS);
    }

    public static String getDisplayName(MainActivity a, Uri uri) {
        throw notYet(PHOTOS);
    }

    public final Uri insertImageUri(String displayName) {
        throw notYet(PHOTOS);
    }

    public static boolean isBoxOrEnvelope(JSONObject order) {
        throw notYet(PHOTOS);
    }

    public static boolean isPhotoUploaded(String kind, JSONObject order) {
        throw notYet(PHOTOS);
    }

    public static boolean matchesActiveBatch(JSONObject order, String[] keyParts) {
        throw notYet(PHOTOS);
    }

    public static String newPhotoFileName() {
        throw notYet(PHOTOS);
    }

    public static void onPhotoUploaded(Context ctx, String date, String note) {
        throw notYet(PHOTOS);
    }

    public static String pendingKeyFor(String kind) {
        throw notYet(PHOTOS);
    }

    public static boolean queueDeliveryPhoto(MainActivity a, JSONObject active, File photo, long capturedAt, String kind) {
        throw notYet(PHOTOS);
    }

    public final File readImageWithRetry(Uri uri, String name) throws IOException {
        throw notYet(PHOTOS);
    }

    public final void refreshPendingList() {
        throw notYet(PHOTOS);
    }

    public final void refreshPhotoList() {
        throw notYet(PHOTOS);
    }

    public final void refreshStatus(boolean manual) {
        throw notYet(PHOTOS);
    }

    public final void releasePhotoUri(Uri uri) {
        throw notYet(PHOTOS);
    }

    public static void savePendingPhoto(MainActivity a, File image, String name, String key1, String key2) throws IOException {
        throw notYet(PHOTOS);
    }

    public final void setPhotoStatus(String text) {
        throw notYet(PHOTOS);
    }

    public final void showPhotoError(String text) {
        throw notYet(PHOTOS);
    }

    public final void showPhotoFailedDialog(String message) {
        throw notYet(PHOTOS);
    }

    public final void startDeliveryPhotoCapture() {
        throw notYet(PHOTOS);
    }

    // ---- STICKER ----

    public final void applyScanResult(String taxNo, String rawText, boolean fromScanner) {
        throw notYet(STICKERS);
    }

    public final void applyServerLocations(JSONObject response, String hostKey, ArrayList targets) {
        throw notYet(STICKERS);
    }

    public final ArrayList<String> buildSanitizedNames() {
        throw notYet(STICKERS);
    }

    public final void continueScanning() {
        throw notYet(STICKERS);
    }

    public static void deleteAllLocations(MainActivity a, String taxNo) {
        throw notYet(STICKERS);
    }

    public final void focusScanInput() {
        throw notYet(STICKERS);
    }

    public final void handleBroadcastScan(Intent intent) {
        throw notYet(STICKERS);
    }

    public final void loadLocalCache(String cacheKey) {
        throw notYet(STICKERS);
    }

    public static void lookupCodeInput(MainActivity a) {
        throw notYet(STICKERS);
    }

    public static JSONArray normalizeBoxKeys(MainActivity a, ArrayList targets) {
        throw notYet(STICKERS);
    }

    public static void recognizeStickerRut(MainActivity a, File image) {
        throw notYet(STICKERS);
    }

    public final void recordScanLog(long durationMs, String taxNo, String rawText) {
        throw notYet(STICKERS);
    }

    public final void refreshScanList() {
        throw notYet(STICKERS);
    }

    public final void refreshStats() {
        throw notYet(STICKERS);
    }

    public final void refreshStickerList(boolean showMessage) {
        throw notYet(STICKERS);
    }

    public final void refreshSyncPanel() {
        throw notYet(STICKERS);
    }

    public final void refreshSyncStatus(String text) {
        throw notYet(STICKERS);
    }

    public final void reloadStickerStage(boolean showMessage) {
        throw notYet(STICKERS);
    }

    public static void removeLocation(MainActivity a, PendingLocation entry) {
        throw notYet(STICKERS);
    }

    public final void renderRecords() {
        throw notYet(STICKERS);
    }

    public final void renderStickerLocations(LinearLayout rows, ArrayList locations, String filter, AlertDialog[] dialogHolder) {
        throw notYet(STICKERS);
    }

    public final void resumeHandheldScan() {
        throw notYet(STICKERS);
    }

    public static void saveLocation(MainActivity a, String taxNo, EditText positionInput, Runnable onSaved) {
        throw notYet(STICKERS);
    }

    public final void saveShelfLocation(String taxNo, String position, Runnable onSaved) {
        throw notYet(STICKERS);
    }

    public static void scheduleLookup(MainActivity a, String taxNo) {
        throw notYet(STICKERS);
    }

    public static void setContinuousMode(MainActivity a, String fixedLocation) {
        throw notYet(STICKERS);
    }

    public final void showLocationDialog(String taxNo) {
        throw notYet(STICKERS);
    }

    public final void showTaxLookup(String taxNo) {
        throw notYet(STICKERS);
    }

    public final void startStickerScan() {
        throw notYet(STICKERS);
    }

    public final void syncShelfPositions(boolean includeTaken) {
        throw notYet(STICKERS);
    }

    public final void updateCounters() {
        throw notYet(STICKERS);
    }

    // ---- GPS ----

    public final void cancelLocationRequest() {
        throw notYet(ARRIVAL);
    }

    public static double firstValidCoordinate(JSONObject item, boolean latitude, String[] keys) {
        throw notYet(ARRIVAL);
    }

    public static boolean isFreshLocation(Location loc) {
        throw notYet(ARRIVAL);
    }

    public final void recordArrival(JSONObject order, double[] target, Location current, float distanceM, String method, String source, String note) {
        throw notYet(ARRIVAL);
    }

    public final void showDistanceResult(JSONObject item, double[] target, Location current, String message) {
        throw notYet(ARRIVAL);
    }

    public final void stopLocationUpdates() {
        throw notYet(ARRIVAL);
    }

    // ---- MAPS ----

    public final void openMap(Intent navigationIntent) {
        throw notYet(ARRIVAL);
    }

    public final void showNavigationChooser(String destination, Intent mapsIntent, Intent wazeIntent) {
        throw notYet(ARRIVAL);
    }

    // ---- FEEDBACK ----

    public final void playScanBeep(boolean warning) {
        throw notYet(SETTINGS);
    }

    public final void vibrateSuccess() {
        throw notYet(SETTINGS);
    }

    // ---- KEYS ----

    public final void hideKeyboard() {
        throw notYet(SETTINGS);
    }
}
