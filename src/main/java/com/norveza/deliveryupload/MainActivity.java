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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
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
import app.delivery.DeferredUploadTask;
import app.delivery.DeliveryActionListener;
import app.delivery.DeliveryDatabase;
import app.delivery.DeliveryScanner;
import app.delivery.DeviceSession;
import app.delivery.DialogActionListener;
import app.delivery.DialogShowListener5;
import app.delivery.ImageFrame;
import app.delivery.ItemComparator;
import app.delivery.LevelPickerCallback;
import app.delivery.LocationUpdateListener;
import app.delivery.LoginClickListener;
import app.delivery.LoginCredentials;
import app.delivery.LogoutClickListener;
import app.delivery.MainActivityTask;
import app.delivery.MainActivityUiTask;
import app.delivery.MissingBoxesClickListener;
import app.delivery.ParsedAddress;
import app.delivery.PendingLocation;
import app.delivery.RememberedLoginCodec;
import app.delivery.SessionStore;
import app.delivery.ShelfPickerListener;
import app.delivery.SpanishVoicePlayer;
import app.delivery.StickerLocationDb;
import app.delivery.SyncRunnable;
import app.delivery.UpdateChecker;

import delivery.tasks.ActionRunnable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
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

    /** The delivery users the login offers, and how the list shows them. */
    static final String[] LOGIN_USERS = {"tomas", "ramiro"};
    static final String[] LOGIN_NAMES = {"TOMÁS ARROYO", "RAMIRO"};
    /** The server shown in the settings while none is set. */
    static final String DEFAULT_SERVER_URL = "http://delivery-server.example:8787";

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
    /** The delivery screen's list of the day, and its current customer. */
    public LinearLayout deliveryListLayout;
    public TextView activeOrderText;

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
    public long lastUpdateCheckAt;
    public File pendingApk;
    /** Opens the installer for the downloaded update that waits for the app to come back. */
    public final Runnable installAction = () -> {
        if (pendingApk != null) new ActionRunnable(this, pendingApk, 15, false).run();
    };
    public JSONObject activeTask;
    public String currentMode = "delivery";
    public String defaultMode = "delivery";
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
        restoreRememberedLogin();
        buildHomeScreen();
        mainHandler.postDelayed(pollTask, 10000L);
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

    /** The home summary: today's date, the driver, and the day's deliveries done so far. */
    public final void updateSummary() {
        if (summaryText == null) return;
        String driver = prefs.getString("driverName", "");
        String text = pickLocalizedText("日期：", "Fecha: ") + todayDate()
                + (driver.length() == 0 ? "" : "  ·  " + pickLocalizedText("司机：", "Chofer: ") + driver);
        ArrayList<JSONObject> entries = todayEntries();
        if (!entries.isEmpty()) {
            int done = 0;
            for (JSONObject entry : entries) done += isCompleted(entry) ? 1 : 0;
            text += "\n" + pickLocalizedText("今日配送：已完成 ", "Entregas de hoy: completadas ") + done + "/" + entries.size();
        }
        summaryText.setText(text);
    }

    public final void openModule(int target) {
        switch (target) {
            case 1:
                throw notYet(PHOTOS);
            case 2:
                throw notYet(STICKERS);
            default:
                loadTodayDeliveries();
        }
    }

    public final void returnToMainModule() {
        deliveryListLayout = null;
        activeOrderText = null;
        syncButton = null;
        buildHomeScreen();
    }

    /** The delivery module: the current customer and the day's list, with sync and switch user. */
    public final void buildScanScreen() {
        stage = 3;
        ScrollView root = createScrollRoot();
        ViewGroup page = createPageContainer(root);
        LinearLayout header = createPanel();
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        Button back = createSmallButton(pickLocalizedText("返回", "Volver"));
        back.setOnClickListener(new ActionClickListener(this, 20));
        bar.addView(back, new LinearLayout.LayoutParams(-2, dpToPx(42)));
        TextView title = new TextView(this);
        title.setText(pickLocalizedText("今日配送", "Entregas de hoy"));
        title.setTextSize(20);
        title.setTextColor(0xFF0B1F33);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(dpToPx(8), 0, dpToPx(8), 0);
        bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1.0f));
        syncButton = createSmallButton(pickLocalizedText("同步", "Sincronizar"));
        syncButton.setOnClickListener(new ActionClickListener(this, 21));
        bar.addView(syncButton, new LinearLayout.LayoutParams(-2, dpToPx(42)));
        header.addView(bar, matchWidthParams());
        activeOrderText = new TextView(this);
        activeOrderText.setTextSize(16);
        activeOrderText.setTextColor(0xFF165DB7);
        activeOrderText.setPadding(0, dpToPx(8), 0, dpToPx(4));
        header.addView(activeOrderText, matchWidthParams());
        Button choose = createButton(pickLocalizedText("选择客户", "Elegir cliente"));
        choose.setOnClickListener(new ActionClickListener(this, 22));
        header.addView(choose, buttonParams());
        Button missing = createSmallButton(pickLocalizedText("缺少箱号", "Cajas faltantes"));
        missing.setOnClickListener(new MissingBoxesClickListener(this, 0));
        header.addView(missing, buttonParams());
        Button switchUser = createSmallButton(pickLocalizedText("切换用户", "Cambiar usuario"));
        switchUser.setOnClickListener(new LogoutClickListener(this, 0));
        header.addView(switchUser, buttonParams());
        page.addView(header);
        LinearLayout list = createPanel();
        list.addView(createSectionHeader(pickLocalizedText("今日客户", "Clientes de hoy")));
        deliveryListLayout = new LinearLayout(this);
        deliveryListLayout.setOrientation(LinearLayout.VERTICAL);
        list.addView(deliveryListLayout, matchWidthParams());
        page.addView(list);
        setContentView(root);
        refreshSummary(null);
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

    /** The crew id in a form that can end a preference key. */
    public static String buildCacheFileName(String todayCacheValue) {
        return (todayCacheValue == null ? "" : todayCacheValue).replaceAll("[^A-Za-z0-9_-]", "_");
    }

    /** The crew whose day is shown: the logged-in crew, else the crew preset of the settings. */
    public final String getTodayCacheValue() {
        ImageFrame session = cache.current(System.currentTimeMillis());
        return session != null ? (String) session.secondary : normalizeCrewId(prefs.getString("crewPreset", ""));
    }

    /** The answer of the automatic login with the remembered password, on the main thread. */
    public final void handleDeferredUpload(String userId, String password, String token, JSONObject response) {
        if (response == null) return;
        JSONObject user = response.optJSONObject("user");
        if (user == null || !userId.equals(user.optString("id")) || response.optLong("expiresAt", 0L) <= 0L) return;
        cache.storeSession(userId, user.optString("crewKey"), response.optString("token", token), response.optLong("expiresAt"), System.currentTimeMillis());
        saveRememberedLogin(password);
        if (stage == 3) loadTodayDeliveries();
        else if (stage == 0) updateSummary();
    }

    public final boolean isCacheValid() {
        return cache.current(System.currentTimeMillis()) != null;
    }

    public final void resetSession() {
        cache.clear();
        resetRequested = false;
    }

    /** Keeps the session and the password, encrypted, so the next start needs no password. */
    public final void saveRememberedLogin(String password) {
        ImageFrame session = cache.current(System.currentTimeMillis());
        if (session == null) return;
        try {
            byte[] blob = RememberedLoginCodec.writeRememberedLogin(session, password, rememberedLoginKey());
            prefs.edit().putString("deliveryLoginEncryptedV1", Base64.encodeToString(blob, Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            prefs.edit().remove("deliveryLoginEncryptedV1").apply();
        }
    }

    /**
     * One request to the delivery server: a GET, or a JSON POST when a body is given, with the
     * session token as a bearer credential. A refusal throws "HTTP code body".
     */
    public final JSONObject sendRequest(String serverUrl, String path, String token, JSONObject bodyOrNull) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(normalizeBaseUrl(serverUrl) + path).openConnection();
        try {
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null && token.length() > 0) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (bodyOrNull != null) {
                byte[] bytes = bodyOrNull.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            return readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    /** The JSON answer of a request; a refusal throws "HTTP code body". */
    private static JSONObject readResponse(HttpURLConnection connection) throws IOException, JSONException {
        int code = connection.getResponseCode();
        InputStream input = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        if (input != null) {
            try (InputStream in = input) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);
            }
        }
        String body = text.toString("UTF-8");
        if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " " + body);
        return new JSONObject(body);
    }

    /** The delivery module's login: the crew's user, the password, and its outcome. */
    public final void showLoginScreen() {
        stage = 3;
        lastSyncMillis += 1;
        ScrollView root = createScrollRoot();
        ViewGroup page = createPageContainer(root);
        LinearLayout panel = createPanel();
        TextView title = new TextView(this);
        title.setText(pickLocalizedText("登录今日配送", "Entrar a entregas de hoy"));
        title.setTextSize(22);
        title.setTextColor(0xFF0B1F33);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        panel.addView(title, matchWidthParams());
        panel.addView(createSectionHeader(pickLocalizedText("用户", "Usuario")));
        Spinner userSpinner = new Spinner(this);
        userSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, LOGIN_NAMES));
        int selected = Arrays.asList(LOGIN_USERS).indexOf(prefs.getString("deliverySelectedUser", LOGIN_USERS[0]));
        userSpinner.setSelection(Math.max(0, selected));
        panel.addView(userSpinner, matchWidthParams());
        panel.addView(createSectionHeader(pickLocalizedText("密码", "Contraseña")));
        EditText password = createStyledEditText(pickLocalizedText("密码", "Contraseña"), "");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        panel.addView(password, matchWidthParams());
        TextView status = new TextView(this);
        status.setTextColor(0xFFB91C1C);
        status.setTextSize(15);
        Button login = createButton(pickLocalizedText("登录", "Entrar"));
        login.setOnClickListener(new LoginClickListener(this, LOGIN_USERS, userSpinner, password, login, status, lastSyncMillis));
        panel.addView(login, buttonParams());
        panel.addView(status, matchWidthParams());
        Button back = createSmallButton(pickLocalizedText("返回", "Volver"));
        back.setOnClickListener(new LogoutClickListener(this, 1));
        panel.addView(back, buttonParams());
        page.addView(panel);
        setContentView(root);
    }

    /** The login screen's way out: back to the home screen. */
    public final void toggleZoom() {
        returnToMainModule();
    }

    // ---- IDENT ----

    public final void addDriverName(String name) {
        throw notYet(LOGIN);
    }

    /** The driver of a crew preset, "" for an unknown one. */
    public static String displayNameForUser(String crewId) {
        String id = normalizeCrewId(crewId);
        return "carlos-luis".equals(id) ? "CARLOS RIVA" : "mateo-pablo".equals(id) ? "MATEO" : "";
    }

    public final void fillOperatorFields(JSONObject active) {
        throw notYet(LOGIN);
    }

    public static String getCrewLabel(JSONObject delivery) {
        throw notYet(LOGIN);
    }

    /** The delivery date: the one the photo page shows, else today. */
    public final String getDriverKey() {
        String date = dateInput == null ? "" : dateInput.getText().toString().trim();
        return date.length() == 10 ? date : todayDate();
    }

    public final String getDriverName() {
        throw notYet(LOGIN);
    }

    /** The credential of the upload endpoints: the upload password. */
    public final String getOperatorId() {
        return getUploadPassword();
    }

    /** Who does the work: the logged-in user, else the driver name of the settings. */
    public final String getOperatorName() {
        ImageFrame session = cache.current(System.currentTimeMillis());
        if (session != null) return (String) session.primary;
        String driver = prefs.getString("driverName", "").trim();
        return driver.length() > 0 ? driver : "delivery-check";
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
        return "stocker".equals(prefs.getString("appUserRole", "driver"));
    }

    /** The crew presets of the settings: "carlos-luis", "mateo-pablo", or "" for anything else. */
    public static String normalizeCrewId(String crewId) {
        String id = crewId == null ? "" : crewId.trim().toLowerCase(Locale.ROOT);
        return "carlos-luis".equals(id) || "mateo-pablo".equals(id) ? id : "";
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

    /** The servers a request may go to: the one of the settings. */
    public static ArrayList<String> buildServerCandidates(String preferredUrl) {
        ArrayList<String> candidates = new ArrayList<>();
        String preferred = normalizeBaseUrl(preferredUrl);
        if (preferred.length() > 0) candidates.add(preferred);
        return candidates;
    }

    public final String customerSwitchMode() {
        throw notYet(SETTINGS);
    }

    public final String getScanMode() {
        throw notYet(SETTINGS);
    }

    /** The server of the settings, or the built-in one when none is set. */
    public final String getServerUrl() {
        String url = normalizeBaseUrl(prefs.getString("serverUrl", ""));
        return url.length() == 0 ? DEFAULT_SERVER_URL : url;
    }

    public final String getUploadPassword() {
        return prefs.getString("uploadPassword", "").trim();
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

    /** Trimmed, without trailing slashes; "" for none. */
    public static String normalizeBaseUrl(String url) {
        String value = url == null ? "" : url.trim();
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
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

    /** Asks the server for a newer app; manual checks also report the connection. */
    public final void checkForUpdate(boolean manual) {
        lastUpdateCheckAt = System.currentTimeMillis();
        backgroundExecutor.execute(new UpdateChecker(this, manual, getServerUrl()));
    }

    public final void checkUpdateIfStale(long maxAgeMs) {
        if (System.currentTimeMillis() - lastUpdateCheckAt >= maxAgeMs) checkForUpdate(false);
    }

    public static File downloadUpdate(MainActivity a, String apkUrl) throws Exception {
        throw notYet(SETTINGS);
    }

    public final int getInstalledVersionCode() {
        try {
            return (int) getVersionCode(getPackageManager().getPackageInfo(getPackageName(), 0));
        } catch (Exception e) {
            return 0;
        }
    }

    public final File getUpdateDir() {
        throw notYet(SETTINGS);
    }

    public static long getVersionCode(PackageInfo info) {
        return info == null ? 0L : Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /** A newer app is on the server: the update row installs it from now on. */
    public final void showUpdateAvailable(String apkUrl) {
        lastError = apkUrl;
        showMessage(pickLocalizedText("发现新版本，点“检查更新”下载安装。", "Hay una versión nueva; pulse Buscar actualización para instalarla."));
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

    /**
     * Merges the server's checks of the day into both modes' states: a check the phone doesn't
     * have is added, a newer one replaces the phone's copy. A full sync also drops the synced
     * entries that the server no longer has.
     */
    public static void applyServerChecks(MainActivity a, JSONObject record, boolean fromFullSync) {
        JSONArray checks = record == null ? null : record.optJSONArray("checks");
        if (checks == null) return;
        for (String mode : new String[] {"delivery", "shipping"}) {
            JSONObject state = a.loadDeliveryState(mode);
            JSONArray history = state.optJSONArray("history");
            if (history == null) history = new JSONArray();
            JSONArray merged = new JSONArray();
            JSONObject active = state.optJSONObject("active");
            for (int i = 0; i < checks.length(); i++) {
                JSONObject check = checks.optJSONObject(i);
                if (check == null || !mode.equals(DeliveryScanner.modeOf(check))) continue;
                JSONObject local = null;
                for (int j = 0; j < history.length(); j++) {
                    if (isSameDelivery(history.optJSONObject(j), check)) local = history.optJSONObject(j);
                }
                JSONObject entry = local != null && local.optLong("updatedAt", 0L) > check.optLong("updatedAt", 0L) ? local : check;
                merged.put(entry);
                if (isSameDelivery(active, check) && entry == check && active.optLong("updatedAt", 0L) <= check.optLong("updatedAt", 0L)) {
                    active = check;
                }
            }
            for (int j = 0; j < history.length(); j++) {
                JSONObject local = history.optJSONObject(j);
                boolean onServer = false;
                for (int i = 0; i < merged.length(); i++) onServer |= isSameDelivery(merged.optJSONObject(i), local);
                if (local != null && !onServer && !(fromFullSync && "synced".equals(local.optString("syncState", "synced")))) merged.put(local);
            }
            try {
                state.put("history", merged);
                if (active != null) state.put("active", active);
            } catch (JSONException e) {
                continue;
            }
            a.statePrefs.edit().putString(buildStateKey(mode, a.getTodayCacheValue(), a.getDriverKey()), state.toString()).apply();
        }
        a.refreshSummary();
    }

    /** Where a mode's state of a crew's day is kept in statePrefs. */
    public static String buildStateKey(String mode, String crewId, String date) {
        return "deliveryState|" + mode + "|" + crewId + "|" + date;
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
        return record == null ? "" : record.optString("batchKey", DeliveryScanner.taskIdOf(record));
    }

    /** Sort rank: started first, then waiting, next load, exceptions, and completed last. */
    public static int getDeliveryStatusCode(MainActivity a, JSONObject item) {
        if (item == null) return 5;
        if (isCompleted(item)) return 4;
        if (isException(item)) return 3;
        if (item.optBoolean("deferredForNextDelivery", false)) return 2;
        JSONArray scanned = item.optJSONArray("scannedBoxes");
        return scanned != null && scanned.length() > 0 ? 0 : 1;
    }

    public final String getMissingBoxesText(JSONObject active) {
        throw notYet(DELIVERIES);
    }

    public static JSONArray getOrCreateArray(String key, JSONObject obj) {
        throw notYet(DELIVERIES);
    }

    public static boolean isCompleted(JSONObject delivery) {
        return delivery != null && (delivery.optBoolean("completed", false) || "completed".equals(delivery.optString("status")));
    }

    public static boolean isException(JSONObject delivery) {
        return delivery != null && (delivery.optBoolean("exception", false) || "exception".equals(delivery.optString("status")));
    }

    /** Same task id, or, without one on either side, the same customer in the same mode. */
    public static boolean isSameDelivery(JSONObject a, JSONObject b) {
        if (a == null || b == null) return false;
        String taskA = DeliveryScanner.taskIdOf(a);
        String taskB = DeliveryScanner.taskIdOf(b);
        if (taskA.length() > 0 && taskB.length() > 0) return taskA.equals(taskB);
        return DeliveryScanner.customerKeyOf(a).equals(DeliveryScanner.customerKeyOf(b))
                && DeliveryScanner.modeOf(a).equals(DeliveryScanner.modeOf(b));
    }

    /** Completed deliveries can't be changed any more. */
    public static boolean isTaskLocked(JSONObject entry) {
        return isCompleted(entry);
    }

    public final JSONObject loadDeliveries(String mode) {
        throw notYet(DELIVERIES);
    }

    /** The state of a mode for the shown crew and date: {active, history[], ...}, never null. */
    public final JSONObject loadDeliveryState(String mode) {
        try {
            return new JSONObject(statePrefs.getString(buildStateKey(mode, getTodayCacheValue(), getDriverKey()), "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Opens today's deliveries: logged in, the list is shown and synced; else the login. */
    public final void loadTodayDeliveries() {
        if (!isCacheValid()) {
            showLoginScreen();
            return;
        }
        buildScanScreen();
        triggerSync(false);
    }

    public final void onActiveOrderUpdated(JSONObject active) {
        throw notYet(DELIVERIES);
    }

    /** Makes an entry the current customer of its mode. */
    public final void openDeliveryEntry(JSONObject entry) {
        if (entry == null) return;
        currentMode = "shipping".equals(DeliveryScanner.modeOf(entry)) ? "shipping" : "delivery";
        JSONObject state = loadDeliveryState(currentMode);
        JSONArray history = state.optJSONArray("history");
        JSONArray kept = new JSONArray();
        JSONObject previous = state.optJSONObject("active");
        boolean previousListed = previous == null || isSameDelivery(previous, entry);
        for (int i = 0; history != null && i < history.length(); i++) {
            JSONObject item = history.optJSONObject(i);
            if (isSameDelivery(item, entry)) continue;
            previousListed |= isSameDelivery(item, previous);
            kept.put(isSameDelivery(item, previous) ? previous : item);
        }
        if (!previousListed) kept.put(previous);
        try {
            state.put("history", kept.put(entry));
            state.put("active", entry);
        } catch (JSONException e) {
            return;
        }
        saveDeliveryState(state);
        lastActivityAt = System.currentTimeMillis();
        refreshSummary(state);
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
        refreshSummary(null);
    }

    /** Redraws what shows the day: the list and the current customer at stage 3, the summary at home. */
    public final void refreshSummary(JSONObject stateOrNull) {
        if (stage == 3 && deliveryListLayout != null) {
            renderDeliveries(stateOrNull);
            renderActiveOrder();
        } else if (stage == 0) {
            updateSummary();
        }
    }

    public final void reloadOrderList(boolean showMessage) {
        throw notYet(DELIVERIES);
    }

    /** The current customer's card: who it is and how many boxes are checked. */
    public final void renderActiveOrder() {
        if (activeOrderText == null) return;
        JSONObject active = loadDeliveryState(currentMode).optJSONObject("active");
        activeOrderText.setText(active == null
                ? pickLocalizedText("当前客户：未选择", "Cliente actual: ninguno")
                : pickLocalizedText("当前客户：", "Cliente actual: ") + describeEntry(active));
    }

    /** The day's list on the delivery screen; a row opens its customer. */
    public final void renderDeliveries(JSONObject state) {
        if (deliveryListLayout == null) return;
        deliveryListLayout.removeAllViews();
        ArrayList<JSONObject> entries = todayEntries();
        if (entries.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(pickLocalizedText("今天还没有配送记录。", "Todavía no hay entregas hoy."));
            deliveryListLayout.addView(empty, matchWidthParams());
        }
        AlertDialog[] noDialog = new AlertDialog[1];
        for (JSONObject entry : entries) {
            TextView row = new TextView(this);
            row.setText(describeEntry(entry));
            row.setTextSize(16);
            row.setTextColor(0xFF0B1F33);
            row.setPadding(dpToPx(6), dpToPx(10), dpToPx(6), dpToPx(10));
            row.setOnClickListener(new DeliveryActionListener(this, noDialog, entry, 0));
            deliveryListLayout.addView(row, matchWidthParams());
        }
    }

    public final void renderOrder(JSONObject state) {
        refreshSummary(state);
    }

    public final void resetState() {
        throw notYet(DELIVERIES);
    }

    public final void saveDeliveries(String mode, JSONObject state) {
        throw notYet(DELIVERIES);
    }

    /** Saves the state of currentMode. */
    public final void saveDeliveryState(JSONObject state) {
        statePrefs.edit().putString(buildStateKey(currentMode, getTodayCacheValue(), getDriverKey()), state.toString()).apply();
    }

    /** The customer to check: the given one, or a choice from the day's list. */
    public static void selectClient(MainActivity a, JSONObject entry) {
        if (entry == null) {
            showDeliveryStatusDialog(a);
            return;
        }
        a.openDeliveryEntry(entry);
    }

    public static void showCompletedElsewhere(MainActivity a, JSONObject conflict) {
        throw notYet(DELIVERIES);
    }

    /** An entry's details: customer, address, boxes and where it stands. */
    public final void showDeliveryEntry(JSONObject entry, boolean editable) {
        if (entry == null) return;
        int total = entry.optInt("totalBox", 0);
        JSONArray scanned = entry.optJSONArray("scannedBoxes");
        String missing = scanned == null ? "" : DeliveryScanner.formatMissingBoxes(scanned, total, ", ");
        String text = describeEntry(entry) + "\nRUT: " + entry.optString("rut", "-")
                + "\n" + pickLocalizedText("地址：", "Dirección: ") + entry.optString("address", "-") + " " + entry.optString("comuna", "")
                + (missing.length() > 0 ? "\n" + pickLocalizedText("缺少箱号：", "Cajas faltantes: ") + missing : "");
        new AlertDialog.Builder(this).setTitle(pickLocalizedText("配送详情", "Detalle de entrega")).setMessage(text)
                .setNegativeButton(pickLocalizedText("关闭", "Cerrar"), null).show();
    }

    /** The day's customers, each with its actions: open, change type, details, select, exception, more. */
    public static void showDeliveryStatusDialog(MainActivity a) {
        ArrayList<JSONObject> entries = a.todayEntries();
        if (entries.isEmpty()) {
            a.showMessage(a.pickLocalizedText("今天还没有配送记录。", "Todavía no hay entregas hoy."));
            return;
        }
        AlertDialog[] holder = new AlertDialog[1];
        LinearLayout rows = new LinearLayout(a);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(a.dpToPx(12), a.dpToPx(6), a.dpToPx(12), a.dpToPx(6));
        String[] labels = {a.pickLocalizedText("类型", "Tipo"), a.pickLocalizedText("详情", "Detalle"),
                a.pickLocalizedText("选择", "Elegir"), a.pickLocalizedText("异常", "Excepción"), a.pickLocalizedText("更多", "Más")};
        for (JSONObject entry : entries) {
            TextView name = new TextView(a);
            name.setText(a.describeEntry(entry));
            name.setTextSize(16);
            name.setTextColor(0xFF0B1F33);
            name.setPadding(0, a.dpToPx(10), 0, a.dpToPx(4));
            name.setOnClickListener(new DeliveryActionListener(a, holder, entry, 1));
            rows.addView(name, a.matchWidthParams());
            LinearLayout actions = new LinearLayout(a);
            for (int i = 0; i < labels.length; i++) {
                Button action = a.createSmallButton(labels[i]);
                action.setOnClickListener(new DeliveryActionListener(a, holder, entry, i + 2));
                actions.addView(action, new LinearLayout.LayoutParams(0, a.dpToPx(40), 1.0f));
            }
            rows.addView(actions, a.matchWidthParams());
        }
        ScrollView scroll = new ScrollView(a);
        scroll.addView(rows);
        holder[0] = new AlertDialog.Builder(a).setTitle(a.pickLocalizedText("今日配送", "Entregas de hoy")).setView(scroll)
                .setNegativeButton(a.pickLocalizedText("关闭", "Cerrar"), null).create();
        holder[0].show();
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

    /** The stage-3 view, redrawn from the stored state on every poll. */
    public final void refreshBoxStage() {
        refreshSummary(null);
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
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date());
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

    /** A GET with the upload password, on the servers of buildServerCandidates in turn. */
    public final JSONObject requestFromServers(String serverUrl, String pathAndQuery, String operatorId) throws Exception {
        Exception last = new IOException("no server");
        for (String server : buildServerCandidates(serverUrl)) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(server + pathAndQuery).openConnection();
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(12000);
                if (operatorId.length() > 0) connection.setRequestProperty("X-Norveza-Upload-Password", operatorId);
                return readResponse(connection);
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    public final void shareWithGroup(JSONObject entry) {
        throw notYet(DELIVERIES);
    }

    public final void startSyncJob(String taskKey) {
        throw notYet(DELIVERIES);
    }

    /** Asks the server for the crew's day; the answer is merged by ActionRunnable 11. */
    public final void triggerSync(boolean manual) {
        ImageFrame ticket = cache.issueTicket(System.currentTimeMillis());
        if (ticket == null || isStockerRole()) {
            if (manual && stage == 3) showLoginScreen();
            return;
        }
        if (resetRequested && !manual) return;
        resetRequested = true;
        if (manual && syncButton != null) syncButton.setEnabled(false);
        backgroundExecutor.execute(new SyncRunnable(this, getDriverKey(), ticket, manual));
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

    /** The AES key of the remembered login, made once and kept in the app's private preferences. */
    private SecretKey rememberedLoginKey() throws Exception {
        String stored = prefs.getString("deliveryLoginKeyV1", "");
        if (stored.length() == 0) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            prefs.edit().putString("deliveryLoginKeyV1", stored).commit();
        }
        return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
    }

    /**
     * The remembered login at start: a session that still lasts is taken back as it is; an expired
     * one logs in again with the remembered password, in the background.
     */
    private void restoreRememberedLogin() {
        String stored = prefs.getString("deliveryLoginEncryptedV1", "");
        if (stored.length() == 0) return;
        LoginCredentials login;
        try {
            login = RememberedLoginCodec.readRememberedLogin(Base64.decode(stored, Base64.NO_WRAP), rememberedLoginKey());
        } catch (Exception e) {
            prefs.edit().remove("deliveryLoginEncryptedV1").apply();
            return;
        }
        long now = System.currentTimeMillis();
        if (login.durationMs > now) {
            cache.storeSession(login.account, login.username, login.tokenHash, login.durationMs, now);
            return;
        }
        String serverUrl = getServerUrl();
        backgroundExecutor.execute(() -> {
            JSONObject response = null;
            try {
                JSONObject body = new JSONObject().put("userId", login.account).put("password", login.signingKey);
                response = sendRequest(serverUrl, "/api/delivery-user-login", "", body);
            } catch (Exception e) {
                if (String.valueOf(e.getMessage()).contains("HTTP 401")) prefs.edit().remove("deliveryLoginEncryptedV1").apply();
            }
            mainHandler.post(new DeferredUploadTask(this, login.account, login.signingKey, login.tokenHash, response));
        });
    }

    /** Every delivery of the day, both modes, in list order. */
    private ArrayList<JSONObject> todayEntries() {
        ArrayList<JSONObject> entries = new ArrayList<>();
        for (String mode : new String[] {"delivery", "shipping"}) {
            JSONObject state = loadDeliveryState(mode);
            JSONArray history = state.optJSONArray("history");
            for (int i = 0; history != null && i < history.length(); i++) {
                if (history.optJSONObject(i) != null) entries.add(history.optJSONObject(i));
            }
            JSONObject active = state.optJSONObject("active");
            boolean listed = false;
            for (JSONObject entry : entries) listed |= isSameDelivery(entry, active);
            if (active != null && !listed) entries.add(active);
        }
        Collections.sort(entries, new ItemComparator(0, this));
        return entries;
    }

    /** One line of the list: the customer, its boxes and where it stands. */
    private String describeEntry(JSONObject entry) {
        int total = entry.optInt("totalBox", 0);
        JSONArray scanned = entry.optJSONArray("scannedBoxes");
        int done = scanned == null ? 0 : DeliveryScanner.countValidBoxes(scanned, total);
        String[] status = {pickLocalizedText("装车中", "Cargando"), pickLocalizedText("待扫描", "Pendiente"),
                pickLocalizedText("下次装车", "Próxima carga"), pickLocalizedText("异常", "Excepción"), pickLocalizedText("已完成", "Completada")};
        String name = entry.optString("company", "").length() > 0 ? entry.optString("company") : entry.optString("rut", "");
        return name + "  " + done + "/" + total + pickLocalizedText(" 箱", " cajas") + "  · "
                + status[Math.min(4, getDeliveryStatusCode(this, entry))]
                + ("shipping".equals(DeliveryScanner.modeOf(entry)) ? pickLocalizedText(" · 托运", " · Transporte") : "");
    }
}
