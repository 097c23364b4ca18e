package com.norveza.deliveryupload;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.delivery.ActionClickListener;
import app.delivery.ActionTask;
import app.delivery.BackgroundTask;
import app.delivery.BatchItem;
import app.delivery.CachedUploadResponse;
import app.delivery.DebugLogClickListener;
import app.delivery.DeferredUploadTask;
import app.delivery.DeliveryActionListener;
import app.delivery.DeliveryDatabase;
import app.delivery.DeliveryDetails;
import app.delivery.DeliveryScanner;
import app.delivery.DeliveryUploader;
import app.delivery.DeviceSession;
import app.delivery.DialogActionListener;
import app.delivery.DialogActionListener2;
import app.delivery.DialogCancelListener;
import app.delivery.DialogShowListener4;
import app.delivery.DialogShowListener5;
import app.delivery.EditorActionDispatcher;
import app.delivery.EnterKeyListener;
import app.delivery.ImageFrame;
import app.delivery.ImageLoadTask;
import app.delivery.IoRunnable;
import app.delivery.IntentScanReceiver;
import app.delivery.ItemComparator;
import app.delivery.ItemGroupKeyEntry;
import app.delivery.LevelPickerCallback;
import app.delivery.LocationDialogListener;
import app.delivery.LocationDialogClickListener2;
import app.delivery.LocationTask;
import app.delivery.LocationUpdateListener;
import app.delivery.LoginClickListener;
import app.delivery.LoginCredentials;
import app.delivery.LocationActionListener;
import app.delivery.LogoutClickListener;
import app.delivery.LongClickListener;
import app.delivery.MainActivityTask;
import app.delivery.MainActivityUiTask;
import app.delivery.MissingBoxesClickListener;
import app.delivery.NavigationClickListener;
import app.delivery.NetworkWatcher;
import app.delivery.OptionDialogListener;
import app.delivery.ParsedAddress;
import app.delivery.PendingLocation;
import app.delivery.PendingUpload;
import app.delivery.PhotoUploadTask;
import app.delivery.ProgressChangeListener;
import app.delivery.RememberedLoginCodec;
import app.delivery.SearchTextWatcher;
import app.delivery.SessionStore;
import app.delivery.SettingsButtonListener;
import app.delivery.SettingsDialogShowListener;
import app.delivery.ShelfPickerListener;
import app.delivery.ShortcutHelper;
import app.delivery.SpanishVoicePlayer;
import app.delivery.StickerImageSaver;
import app.delivery.StickerLoader;
import app.delivery.StickerLocationDb;
import app.delivery.SyncRunnable;
import app.delivery.SyncTask;
import app.delivery.TaskDispatcher;
import app.delivery.ThermalStatusListener;
import app.delivery.UpdateChecker;
import app.delivery.ValueHolder;
import app.delivery.ZoomController;

import delivery.tasks.ActionRunnable;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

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
    /** The delivery users the login offers, and how the list shows them. */
    static final String[] LOGIN_USERS = {"tomas", "ramiro"};
    static final String[] LOGIN_NAMES = {"TOMÁS ARROYO", "RAMIRO"};
    /** Request codes of the screens this one starts (101 and 102 are the system camera and the gallery). */
    public static final int REQUEST_CAMERA = 101;
    public static final int REQUEST_GALLERY = 102;
    static final int REQUEST_DELIVERY_PHOTOS = 104;
    /** How near the customer a position confirms the arrival by itself. */
    static final float ARRIVAL_RADIUS_M = 300f;
    static final int REQUEST_STICKER_SCAN = 105;
    static final int REQUEST_CHECK_SCAN = 106;
    /** The extra naming the home-screen shortcut an intent comes from. */
    static final String SHORTCUT = "shortcut";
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
    public TextView checkResultText;
    /** Saves the labels whose mode is known, in runs of one customer (MainActivityTask 20). */
    public final MainActivityTask batchSaveTask = new MainActivityTask(this, 20);
    public ToneGenerator toneGenerator;
    /** Handheld scanners' broadcasts. */
    public final IntentScanReceiver scanReceiver = new IntentScanReceiver(this, 1);
    /** Overheating warnings, and the network coming back. */
    public final ThermalStatusListener thermalListener = new ThermalStatusListener(this, 1);
    public final NetworkWatcher networkWatcher = new NetworkWatcher(this);

    public long lastSyncMillis;
    public boolean resetRequested;
    public boolean active;
    public EditText driverNameInput;
    public Spinner driverSpinner;
    public final ArrayList<String> driverNames = new ArrayList<>();
    public ArrayAdapter<String> spinnerAdapter;
    public EditText uploadPasswordInput;
    public EditText dateInput;
    public View uploadPasswordHeader;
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
    public boolean loadingTransportOptions;
    public boolean awaitingSync;
    public boolean busy;
    public final Map<String, String> customerModes = new HashMap<>();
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
    public final MainActivityTask submitTask = new MainActivityTask(this, 21);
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
    public String photoType;
    public TextView countsText;
    public TextView alertView;
    public boolean lastScanFromHandheld;
    public TextView taxNumberText;
    public EditText taxNumberInput;
    public boolean showTakenCounts;
    public boolean continuousActive;
    public String continuousListingLocation;
    public TextView firstInput;
    public TextView locationInput;
    public final MainActivityTask lookupTask = new MainActivityTask(this, 22);
    public boolean stickerSyncRunning;
    public boolean confirmDialogShown;
    public boolean locatingClient;
    public LocationUpdateListener locationListener;
    public LocationListener locationListener2;
    public LocationManager locationManager;
    public Runnable locationTimeout;
    public boolean wazeInstalled;
    public boolean mapsInstalled;
    public boolean navigationAppsChecked;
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
        IntentFilter filter = new IntentFilter();
        for (String action : DeliveryCheckScanActivity.scanActions) filter.addAction(action);
        registerReceiver(scanReceiver, filter, RECEIVER_EXPORTED);
        ((PowerManager) getSystemService(POWER_SERVICE)).addThermalStatusListener(thermalListener);
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(networkWatcher);
        publishShortcuts();
        restoreRememberedLogin();
        buildHomeScreen();
        mainHandler.postDelayed(pollTask, 10000L);
        mainHandler.post(new MainActivityTask(this, 24));
        openShortcut(getIntent());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DELIVERY_PHOTOS) {
            awaitingCameraResult = false;
            captureInProgress = false;
            if (resultCode != RESULT_OK || data == null) return;
            String box = data.getStringExtra(DeliveryPhotoCaptureActivity.EXTRA_BOX_PATH);
            String envelope = data.getStringExtra(DeliveryPhotoCaptureActivity.EXTRA_ENVELOPE_PATH);
            savingPhotos = true;
            cancelled = true;
            backgroundExecutor.execute(new ActionRunnable(this, new PhotoUploadTask(this, box == null ? null : new File(box),
                    data.getLongExtra(DeliveryPhotoCaptureActivity.EXTRA_BOX_CAPTURED_AT, 0L), envelope == null ? null : new File(envelope),
                    data.getLongExtra(DeliveryPhotoCaptureActivity.EXTRA_ENVELOPE_CAPTURED_AT, 0L)), 16, false));
        } else if (requestCode == REQUEST_CAMERA) {
            awaitingCameraResult = false;
            cancelled = false;
            Uri uri = cameraUri;
            File file = photoFile;
            cameraUri = null;
            photoFile = null;
            if (resultCode != RESULT_OK) {
                deleteContentUri(uri);
                deleteQuietly(file);
                return;
            }
            Uri fileUri = file == null ? null : Uri.fromFile(file);
            IoRunnable read = stage == 2
                    ? new StickerImageSaver(this, fileUri, uri, file == null ? newPhotoFileName() : file.getName(), file, cameraStartMillis)
                    : new ImageLoadTask(this, uri, fileUri, file == null ? newPhotoFileName() : file.getName(), getSelectedDate(), getDriverName(), file, cameraStartMillis);
            backgroundExecutor.execute(new ActionRunnable(this, read, 16, false));
        } else if (requestCode == REQUEST_CHECK_SCAN && resultCode == 2 && data != null) {
            currentMode = "shipping".equals(data.getStringExtra("deliveryCheckMode")) ? "shipping" : "delivery";
            refreshSummary(null);
        } else if (requestCode == REQUEST_CHECK_SCAN && resultCode == 3) {
            new DialogActionListener2(this, 2).onClick(null, DialogInterface.BUTTON_POSITIVE);
        } else if (requestCode == REQUEST_STICKER_SCAN && resultCode == RESULT_OK && data != null && data.getStringExtra("taxNo") != null) {
            mainHandler.post(new SyncTask(this, data.getStringExtra("scanRawText"), data.getStringExtra("taxNo"), 7));
        } else if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK && data != null && data.getData() != null) {
            backgroundExecutor.execute(new ActionRunnable(this, new ZoomController(this, data.getData(), getSelectedDate(), getDriverName()), 16, false));
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openShortcut(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        paused = false;
        if (pendingApk != null) installAction.run();
    }

    /** The home-screen shortcuts: scan a sticker, today's deliveries. */
    private void publishShortcuts() {
        ShortcutManager shortcuts = getSystemService(ShortcutManager.class);
        if (shortcuts == null) return;
        ArrayList<ShortcutInfo> list = new ArrayList<>();
        list.add(ShortcutHelper.createScanShortcutBuilder(this).setShortLabel(pickLocalizedText("扫描贴纸", "Escanear etiqueta"))
                .setIntent(new Intent(this, MainActivity.class).setAction(Intent.ACTION_VIEW).putExtra(SHORTCUT, "scan_sticker")).build());
        list.add(ShortcutHelper.createTodayDeliveryShortcutBuilder(this).setShortLabel(pickLocalizedText("今日配送", "Entregas de hoy"))
                .setIntent(new Intent(this, MainActivity.class).setAction(Intent.ACTION_VIEW).putExtra(SHORTCUT, "today_delivery")).build());
        ShortcutHelper.publishShortcuts(shortcuts, list);
    }

    /** A shortcut's intent opens its module. */
    private void openShortcut(Intent intent) {
        String shortcut = intent == null ? null : intent.getStringExtra(SHORTCUT);
        if ("today_delivery".equals(shortcut)) openModule(3);
        else if ("scan_sticker".equals(shortcut)) {
            openModule(2);
            startStickerScan();
        }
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
        unregisterReceiver(scanReceiver);
        ((PowerManager) getSystemService(POWER_SERVICE)).removeThermalStatusListener(thermalListener);
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkWatcher);
        if (toneGenerator != null) toneGenerator.release();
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

    /** A short message; from a background thread it goes through the main thread. */
    public final void showMessage(String text) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> showMessage(text));
            return;
        }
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
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    public final LinearLayout.LayoutParams buttonParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(52));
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
        root.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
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
        Button button = createSmallButton(lastError != null && lastError.length() > 0
                ? pickLocalizedText("安装新版本", "Instalar versión nueva") : pickLocalizedText("检查更新", "Buscar actualización"));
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

        addUpdateRow(header);
        LinearLayout modules = createPanel();
        if (isStockerRole()) {
            addModuleButton(modules, pickLocalizedText("贴纸货位", "Ubicaciones de etiquetas"), 2);
        } else {
            addModuleButton(modules, pickLocalizedText("今日配送", "Entregas de hoy"), 3);
            addModuleButton(modules, pickLocalizedText("送货拍照", "Fotos de reparto"), 1);
        }
        Button settings = createSmallButton(pickLocalizedText("设置", "Ajustes"));
        settings.setOnClickListener(new ActionClickListener(this, 1));
        modules.addView(settings, buttonParams());
        page.addView(modules);
        setContentView(root);
    }

    private void addRowButton(LinearLayout row, String label, View.OnClickListener listener) {
        Button button = createSmallButton(label);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dpToPx(44), 1.0f);
        params.setMargins(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
        row.addView(button, params);
    }

    /** The current customer's missing boxes to pick one by hand when its label can't be read. */
    private void showManualEntryDialog() {
        JSONObject active = loadDeliveryState(currentMode).optJSONObject("active");
        if (active == null) {
            showMessage(pickLocalizedText("当前没有可操作的配送任务。", "No hay una entrega activa."));
            return;
        }
        RadioGroup group = new RadioGroup(this);
        ArrayList<ItemGroupKeyEntry> entries = new ArrayList<>();
        JSONArray batches = active.optJSONArray("batches");
        for (int i = 0; batches != null && i < batches.length(); i++) {
            JSONObject batch = batches.optJSONObject(i);
            if (batch == null) continue;
            int total = batch.optInt("totalBox", 0);
            for (int box = 1; box <= total; box++) {
                if (DeliveryScanner.containsInt(batch.optJSONArray("scannedBoxes"), box)) continue;
                ItemGroupKeyEntry entry = new ItemGroupKeyEntry();
                entry.viewId = View.generateViewId();
                entry.keyHead = batch.optString("batchId", active.optString("orderId", ""));
                entry.keyLeft = String.valueOf(box);
                entry.keyRight = String.valueOf(total);
                entries.add(entry);
                RadioButton option = new RadioButton(this);
                option.setId(entry.viewId);
                option.setText(pickLocalizedText("箱 ", "Caja ") + box + "/" + total);
                group.addView(option);
            }
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(group);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(pickLocalizedText("手动补录箱号", "Ingreso manual de caja"))
                .setView(scroll).setPositiveButton(pickLocalizedText("补录", "Registrar"), null)
                .setNegativeButton(pickLocalizedText("取消", "Cancelar"), null).create();
        dialog.setOnShowListener(new DialogShowListener4(this, dialog, group, entries, active, 0));
        dialog.show();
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
                stage = 1;
                SettingsButtonListener.buildPhotoPage(this);
                return;
            case 2:
                buildStickerScreen();
                return;
            default:
                loadTodayDeliveries();
        }
    }

    public final void returnToMainModule() {
        contentLayout = null;
        countsText = null;
        hintView = null;
        driverNameInput = null;
        driverSpinner = null;
        dateInput = null;
        deliveryListLayout = null;
        activeOrderText = null;
        checkResultText = null;
        inputField = null;
        syncButton = null;
        buildHomeScreen();
    }

    /** A page's top bar: back, the title, and one button at the end. */
    private LinearLayout createTitleBar(View.OnClickListener onBack, String text, View end) {
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        Button back = createSmallButton(pickLocalizedText("返回", "Volver"));
        back.setOnClickListener(onBack);
        bar.addView(back, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(42)));
        TextView title = new TextView(this);
        title.setText(text);
        title.setTextSize(20);
        title.setTextColor(0xFF0B1F33);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(dpToPx(8), 0, dpToPx(8), 0);
        bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1.0f));
        bar.addView(end, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(42)));
        return bar;
    }

    /** The delivery module: the current customer and the day's list, with sync and switch user. */
    public final void buildScanScreen() {
        stage = 3;
        ScrollView root = createScrollRoot();
        ViewGroup page = createPageContainer(root);
        LinearLayout header = createPanel();
        syncButton = createSmallButton(pickLocalizedText("同步", "Sincronizar"));
        syncButton.setOnClickListener(new ActionClickListener(this, 21));
        header.addView(createTitleBar(new ActionClickListener(this, 20), pickLocalizedText("今日配送", "Entregas de hoy"), syncButton), matchWidthParams());
        activeOrderText = new TextView(this);
        activeOrderText.setTextSize(16);
        activeOrderText.setTextColor(0xFF165DB7);
        activeOrderText.setPadding(0, dpToPx(8), 0, dpToPx(4));
        header.addView(activeOrderText, matchWidthParams());
        inputField = createStyledEditText(pickLocalizedText("扫描或输入箱号", "Escanee o escriba la caja"), "");
        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        inputField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        inputField.addTextChangedListener(new SearchTextWatcher(this, 1));
        inputField.setOnKeyListener(new EnterKeyListener(this, 1));
        inputField.setOnEditorActionListener(new EditorActionDispatcher(this, 1));
        inputField.setOnLongClickListener(new LongClickListener(this, 1));
        header.addView(inputField, matchWidthParams());
        checkResultText = new TextView(this);
        checkResultText.setTextSize(16);
        checkResultText.setPadding(0, dpToPx(6), 0, dpToPx(6));
        header.addView(checkResultText, matchWidthParams());
        LinearLayout checkActions = new LinearLayout(this);
        addRowButton(checkActions, pickLocalizedText("相机扫码", "Cámara"), new ActionClickListener(this, 25));
        addRowButton(checkActions, pickLocalizedText("手动补录", "Ingreso manual"), v -> showManualEntryDialog());
        addRowButton(checkActions, pickLocalizedText("下次装车", "Próxima carga"), new ActionClickListener(this, 99));
        addRowButton(checkActions, pickLocalizedText("更多操作", "Más acciones"), new ActionClickListener(this, 27));
        header.addView(checkActions, matchWidthParams());
        LinearLayout modes = new LinearLayout(this);
        addRowButton(modes, pickLocalizedText("配送", "Entrega"), new ActionClickListener(this, 23));
        addRowButton(modes, pickLocalizedText("托运", "Transporte"), new ActionClickListener(this, 24));
        header.addView(modes, matchWidthParams());
        Button choose = createButton(pickLocalizedText("选择客户", "Elegir cliente"));
        choose.setOnClickListener(new ActionClickListener(this, 22));
        header.addView(choose, buttonParams());
        Button photos = createButton(pickLocalizedText("配送照片", "Fotos de entrega"));
        photos.setOnClickListener(v -> checkArrivalThenPhotos());
        header.addView(photos, buttonParams());
        Button navigate = createSmallButton(pickLocalizedText("导航", "Navegar"));
        navigate.setOnClickListener(v -> new NavigationClickListener(this, loadDeliveryState(currentMode).optJSONObject("active"), 1).onClick(v));
        header.addView(navigate, buttonParams());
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

    /**
     * The sticker page (stage 2): the RUT, scanned by a handheld scanner or typed, is looked up
     * for its shelf locations; the saved locations, continuous shelving and the camera.
     */
    public final void buildStickerScreen() {
        stage = 2;
        ScrollView root = createScrollRoot();
        ViewGroup page = createPageContainer(root);
        LinearLayout header = createPanel();
        Button settings = createSmallButton(pickLocalizedText("设置", "Ajustes"));
        settings.setOnClickListener(new ActionClickListener(this, 14));
        header.addView(createTitleBar(new ActionClickListener(this, 13), pickLocalizedText("贴纸货位", "Ubicación de etiquetas"), settings), matchWidthParams());
        taxNumberInput = createStyledEditText(pickLocalizedText("扫描或输入税号", "Escanee o escriba el RUT"), "");
        taxNumberInput.setSingleLine(true);
        taxNumberInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        taxNumberInput.addTextChangedListener(new SearchTextWatcher(this, 0));
        taxNumberInput.setOnKeyListener(new EnterKeyListener(this, 0));
        taxNumberInput.setOnEditorActionListener(new EditorActionDispatcher(this, 0));
        firstInput = taxNumberInput;
        header.addView(taxNumberInput, matchWidthParams());
        alertView = new TextView(this);
        alertView.setTextColor(0xFFB3261E);
        header.addView(alertView, matchWidthParams());
        taxNumberText = new TextView(this);
        taxNumberText.setTextSize(18);
        taxNumberText.setTextColor(0xFF0B1F33);
        header.addView(taxNumberText, matchWidthParams());
        locationInput = new TextView(this);
        locationInput.setTextSize(16);
        locationInput.setTextColor(0xFF165DB7);
        header.addView(locationInput, matchWidthParams());
        LinearLayout actions = new LinearLayout(this);
        addRowButton(actions, pickLocalizedText("查询", "Buscar"), v -> lookupCodeInput(this));
        addRowButton(actions, pickLocalizedText("相机扫描", "Cámara"), new ActionClickListener(this, 17));
        addRowButton(actions, pickLocalizedText("拍照识别", "Foto"), new ActionClickListener(this, 9));
        header.addView(actions, matchWidthParams());
        LinearLayout shelves = new LinearLayout(this);
        addRowButton(shelves, pickLocalizedText("已上架货位", "Ubicaciones"), new ActionClickListener(this, 19));
        addRowButton(shelves, pickLocalizedText("连续上架", "Alta continua"), new ActionClickListener(this, 18));
        header.addView(shelves, matchWidthParams());
        LinearLayout sync = new LinearLayout(this);
        addRowButton(sync, pickLocalizedText("同步", "Sincronizar"), new DebugLogClickListener(this, 0));
        addRowButton(sync, pickLocalizedText("刷新", "Actualizar"), new ActionClickListener(this, 16));
        addRowButton(sync, pickLocalizedText("操作日志", "Registro"), new DebugLogClickListener(this, 1));
        addRowButton(sync, pickLocalizedText("扫描日志", "Escaneos"), new DebugLogClickListener(this, 2));
        header.addView(sync, matchWidthParams());
        countsText = new TextView(this);
        countsText.setTextColor(0xFF5B6B7E);
        countsText.setOnClickListener(new ActionClickListener(this, 15));
        header.addView(countsText, matchWidthParams());
        refreshStats();
        page.addView(header);
        setContentView(root);
        focusScanInput();
    }

    /** Redraws the screen after a photo upload or a failed try, on the main thread; the photo page redraws its list. */
    public final void postRefresh() {
        mainHandler.post(new ActionTask(this, false, 1));
        mainHandler.post(new MainActivityTask(this, 11));
    }

    /** After a network change: what waits for the server is sent again. */
    public final void refreshNetworkState() {
        if (!isCacheValid()) return;
        triggerSync(false);
        for (CachedUploadResponse event : eventStore.queryReadyCheckEvents(System.currentTimeMillis())) startSyncJob(event.taskKey);
    }

    /** The check input takes scans unless a delivery photo is still being saved. */
    public final void setActionsEnabled(boolean enabled) {
        if (inputField != null) inputField.setEnabled(enabled || !cancelled);
    }

    // ---- LOGIN ----

    /** The crew id in a form that can end a preference key. */
    public static String buildCacheFileName(String crewId) {
        return (crewId == null ? "" : crewId).replaceAll("[^A-Za-z0-9_-]", "_");
    }

    /** The crew whose day is shown: the logged-in crew, else the crew preset of the settings. */
    public final String getCrewId() {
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

    /** Puts a name in the driver list, before the add-name option. */
    public final void addDriverName(String name) {
        if (indexOfItem(name) >= 0) return;
        int addOption = driverNames.isEmpty() ? 0 : driverNames.size() - (isAddNameOption(driverNames.get(driverNames.size() - 1)) ? 1 : 0);
        driverNames.add(addOption, name);
        if (spinnerAdapter != null) spinnerAdapter.notifyDataSetChanged();
    }

    /** The driver of a crew preset, "" for an unknown one. */
    public static String displayNameForUser(String crewId) {
        String id = normalizeCrewId(crewId);
        return "carlos-luis".equals(id) ? "CARLOS RIVA" : "mateo-pablo".equals(id) ? "MATEO" : "";
    }

    /** Stamps who did the work on an order. */
    public final void fillOperatorFields(JSONObject active) {
        try {
            active.put("operator", getOperatorName());
            active.put("deliveryOperator", getOperatorName());
            active.put("crewId", getCrewId());
        } catch (JSONException ignored) {
        }
    }

    /** The crew an entry belongs to: its own, else the crew shown. */
    public static String getCrewLabel(JSONObject delivery) {
        MainActivity activity = activityRef == null ? null : activityRef.get();
        String crew = delivery == null ? "" : delivery.optString("crewId", "").trim();
        return crew.length() > 0 || activity == null ? crew : activity.getCrewId();
    }

    /** The delivery date: the one the photo page shows, else today. */
    public final String getSelectedDate() {
        String date = dateInput == null ? "" : dateInput.getText().toString().trim();
        return date.length() == 10 ? date : todayDate();
    }

    public final String getDriverName() {
        String shown = driverNameInput == null ? "" : trimOrEmpty(driverNameInput.getText().toString());
        return shown.length() > 0 ? shown : trimOrEmpty(prefs.getString("driverName", ""));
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

    /** This phone's id for the servers, made once. */
    public final String getOrCreateDeviceId() {
        String id = prefs.getString("stickerDeviceId", "");
        if (id.length() == 0) {
            id = "android-" + UUID.randomUUID();
            prefs.edit().putString("stickerDeviceId", id).apply();
        }
        return id;
    }

    public final int indexOfItem(String name) {
        for (int i = 0; i < driverNames.size(); i++) {
            if (driverNames.get(i).equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    /** The driver list's last entry, in either language. */
    public static boolean isAddNameOption(String item) {
        return "自定义添加名称".equals(item) || "Agregar nombre".equals(item);
    }

    public static boolean isInvalidDriverName(String name) {
        return isAddNameOption(name) || name.contains("|") || name.length() > 60;
    }

    public final boolean isStockerRole() {
        return "stocker".equals(prefs.getString("appUserRole", "driver"));
    }

    /** The crew presets of the settings: "carlos-luis", "mateo-pablo", or "" for anything else. */
    public static String normalizeCrewId(String crewId) {
        String id = crewId == null ? "" : crewId.trim().toLowerCase(Locale.ROOT);
        return "carlos-luis".equals(id) || "mateo-pablo".equals(id) ? id : "";
    }

    /** A typed name, trimmed, single-spaced and in capitals. */
    public static String normalizeDriverName(String raw) {
        return trimOrEmpty(raw).replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
    }

    /** The chosen driver is kept for the photos taken from now on. */
    public final void onDriverNameChanged() {
        prefs.edit().putString("driverName", getDriverName()).apply();
        refreshPhotoList();
    }

    public final void restoreDriverName(String previousName) {
        selectDriverName(previousName);
    }

    /** Keeps a new driver name among the custom ones, and as the driver. */
    public final void saveDriverName(String name) {
        String custom = prefs.getString("customDriverNames", "");
        boolean known = false;
        for (String line : custom.split("\\n")) known |= line.trim().equalsIgnoreCase(name);
        prefs.edit().putString("customDriverNames", known ? custom : (custom.length() == 0 ? name : custom + "\n" + name))
                .putString("driverName", name).apply();
    }

    /** Selects a name in the driver spinner without the selection counting as a choice. */
    public final void selectDriverName(String name) {
        if (driverSpinner == null) return;
        addDriverName(name);
        active = true;
        driverSpinner.setSelection(indexOfItem(name));
        if (driverNameInput != null) driverNameInput.setText(name);
        mainHandler.post(new MainActivityTask(this, 7));
    }

    public final void showDriverName(String name) {
        selectDriverName(name);
    }

    public static String trimOrEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    /** A driver must be chosen before photos are taken on the photo page. */
    public final boolean validateDriverSelected() {
        String driver = getDriverName();
        if (driver.length() > 0 && !isAddNameOption(driver)) return true;
        showMessage(pickLocalizedText("请先选择司机名称。", "Elija primero el chofer."));
        return false;
    }

    // ---- SETTINGS ----

    /** The scan mode on the current screen: the check input takes the focus for a handheld scanner. */
    public final void applyScanMode() {
        if (stage == 3 && isHandheldMode()) focusCheckInput();
    }

    /**
     * Keeps the server and upload password of the settings. A server address that is not an
     * http(s) address with a host is refused and the stored one stays.
     */
    public static void applyServerSettings(MainActivity a, String serverUrl, String uploadPassword) {
        String url = normalizeBaseUrl(serverUrl);
        Uri parsed = Uri.parse(url);
        boolean valid = url.length() == 0 || (("http".equals(parsed.getScheme()) || "https".equals(parsed.getScheme()))
                && parsed.getHost() != null && parsed.getHost().length() > 0 && !url.contains(" "));
        SharedPreferences.Editor editor = a.prefs.edit().putString("uploadPassword", uploadPassword == null ? "" : uploadPassword.trim());
        if (valid) {
            editor.putString("serverUrl", url);
        } else {
            a.showMessage(a.pickLocalizedText("服务器地址无效，未保存：", "Dirección de servidor no válida; no se guardó: ") + serverUrl);
        }
        editor.apply();
    }

    /** The servers a request may go to: the one of the settings. */
    public static ArrayList<String> buildServerCandidates(String preferredUrl) {
        ArrayList<String> candidates = new ArrayList<>();
        String preferred = normalizeBaseUrl(preferredUrl);
        if (preferred.length() > 0) candidates.add(preferred);
        return candidates;
    }

    /** "auto": a label of another customer switches to it; "strict": it is refused. */
    public final String customerSwitchMode() {
        return "auto".equals(prefs.getString("deliveryCheckCustomerSwitchMode", "strict")) ? "auto" : "strict";
    }

    public final String getScanMode() {
        return "handheld".equals(prefs.getString("deliveryScanMode", "phone")) ? "handheld" : "phone";
    }

    /** The server of the settings, or the built-in one when none is set. */
    public final String getServerUrl() {
        String url = normalizeBaseUrl(prefs.getString("serverUrl", ""));
        return url.length() == 0 ? DEFAULT_SERVER_URL : url;
    }

    public final String getUploadPassword() {
        return prefs.getString("uploadPassword", "").trim();
    }

    /** The upload password field lost the focus: what was typed is kept. */
    public final void handleFocusLost() {
        if (uploadPasswordInput != null) prefs.edit().putString("uploadPassword", uploadPasswordInput.getText().toString().trim()).apply();
        refreshPasswordHint();
    }

    public final boolean isHandheldMode() {
        return "handheld".equals(getScanMode());
    }

    public static String joinWithSlash(ArrayList<String> urls) {
        return TextUtils.join(" / ", urls);
    }

    /** Trimmed, with a scheme (http:// when none is given), without trailing slashes; "" for none. */
    public static String normalizeBaseUrl(String url) {
        String value = url == null ? "" : url.trim();
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value.length() == 0 || value.contains("://") ? value : "http://" + value;
    }

    /** The password field says whether a password is kept already. */
    public final void refreshPasswordHint() {
        if (uploadPasswordInput == null) return;
        uploadPasswordInput.setHint(getUploadPassword().length() > 0
                ? pickLocalizedText("已记住上传密码", "Clave de subida guardada")
                : pickLocalizedText("第一次输入后会自动记住", "Se recuerda después de ingresarla"));
    }

    /** The sticker servers' sync target: every server of this app is the one target "server". */
    public static String resolveHostLabel(String serverUrl) {
        return StickerLocationDb.normalizeTargets(serverUrl == null || serverUrl.length() == 0 ? "" : "server");
    }

    /** Remembers the server that just answered, and shows it in the server field. */
    public final void saveServerUrl(String url) {
        prefs.edit().putString("serverUrl", normalizeBaseUrl(url)).apply();
        mainHandler.post(new MainActivityUiTask(this, normalizeBaseUrl(url), 2));
    }

    public static void saveSettings(MainActivity a, String vibration, boolean scanSound, boolean spanishVoice, int volumePercent) {
        a.prefs.edit().putString("vibrationIntensity", vibration).putBoolean("scanSoundEnabled", scanSound)
                .putBoolean("spanishVoiceEnabled", spanishVoice).putInt("scanVolumePercent", Math.max(0, Math.min(100, volumePercent))).apply();
    }

    /** The settings: language, scanning, role and crew, server, feedback; tests and the clear button. */
    public static void showSettingsDialog(MainActivity a) {
        SharedPreferences prefs = a.prefs;
        LinearLayout form = new LinearLayout(a);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(a.dpToPx(16), a.dpToPx(8), a.dpToPx(16), a.dpToPx(8));
        Spinner language = a.addChoice(form, a.pickLocalizedText("语言", "Idioma"), new String[] {"中文", "Español"},
                "es".equals(prefs.getString("language", "zh")) ? 1 : 0);
        Spinner scanMode = a.addChoice(form, a.pickLocalizedText("扫描方式", "Modo de escaneo"),
                new String[] {a.pickLocalizedText("手机相机", "Cámara del teléfono"), a.pickLocalizedText("红外扫描枪", "Lector infrarrojo")}, a.isHandheldMode() ? 1 : 0);
        Spinner customerCheck = a.addChoice(form, a.pickLocalizedText("换客户", "Cambio de cliente"),
                new String[] {a.pickLocalizedText("严格：其他客户不计入", "Estricto: otro cliente no cuenta"), a.pickLocalizedText("自动切换客户", "Cambiar de cliente automáticamente")},
                "auto".equals(a.customerSwitchMode()) ? 1 : 0);
        Spinner role = a.addChoice(form, a.pickLocalizedText("角色", "Rol"), new String[] {a.pickLocalizedText("司机", "Chofer"), a.pickLocalizedText("上架员", "Reponedor")},
                a.isStockerRole() ? 1 : 0);
        String crew = normalizeCrewId(prefs.getString("crewPreset", ""));
        Spinner crewSpinner = a.addChoice(form, a.pickLocalizedText("车组", "Equipo"),
                new String[] {a.pickLocalizedText("不变", "Sin cambio"), "CARLOS RIVA / LUIS", "MATEO / PABLO"},
                "carlos-luis".equals(crew) ? 1 : "mateo-pablo".equals(crew) ? 2 : 0);
        form.addView(a.createSectionHeader(a.pickLocalizedText("电脑服务器地址", "Servidor")));
        String stored = normalizeBaseUrl(prefs.getString("serverUrl", ""));
        EditText serverUrl = a.createStyledEditText(a.pickLocalizedText("电脑服务器地址", "Servidor"), stored.length() == 0 ? DEFAULT_SERVER_URL : stored);
        form.addView(serverUrl, a.matchWidthParams());
        form.addView(a.createSectionHeader(a.pickLocalizedText("上传密码", "Clave de subida")));
        EditText password = a.createStyledEditText(a.pickLocalizedText("上传密码", "Clave de subida"), a.getUploadPassword());
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(password, a.matchWidthParams());
        String vibration = prefs.getString("vibrationIntensity", "normal");
        Spinner vibrationSpinner = a.addChoice(form, a.pickLocalizedText("振动", "Vibración"),
                new String[] {a.pickLocalizedText("关闭", "Apagada"), a.pickLocalizedText("普通", "Normal"), a.pickLocalizedText("强", "Fuerte"), a.pickLocalizedText("自动", "Automática")},
                Arrays.asList("off", "normal", "strong", "auto").indexOf(vibration) < 0 ? 1 : Arrays.asList("off", "normal", "strong", "auto").indexOf(vibration));
        Switch sound = new Switch(a);
        sound.setText(a.pickLocalizedText("扫描提示音", "Sonido de escaneo"));
        sound.setChecked(prefs.getBoolean("scanSoundEnabled", true));
        form.addView(sound, a.matchWidthParams());
        Switch voice = new Switch(a);
        voice.setText(a.pickLocalizedText("西语语音", "Voz en español"));
        voice.setChecked(prefs.getBoolean("spanishVoiceEnabled", true));
        form.addView(voice, a.matchWidthParams());
        TextView volumeLabel = new TextView(a);
        form.addView(volumeLabel, a.matchWidthParams());
        SeekBar volume = new SeekBar(a);
        volume.setMax(100);
        volume.setOnSeekBarChangeListener(new ProgressChangeListener(a, volumeLabel));
        volume.setProgress(Math.max(0, Math.min(100, prefs.getInt("scanVolumePercent", 100))));
        volumeLabel.setText(a.formatSeekValue(volume.getProgress()));
        form.addView(volume, a.matchWidthParams());
        Button feedbackTest = a.createSmallButton(a.pickLocalizedText("测试提示音", "Probar sonido"));
        Button connectionTest = a.createSmallButton(a.pickLocalizedText("测试连接", "Probar conexión"));
        Button clear = a.createSmallButton(a.pickLocalizedText("清除服务器和密码", "Borrar servidor y clave"));
        for (Button button : new Button[] {feedbackTest, connectionTest, clear}) form.addView(button, a.buttonParams());
        ScrollView scroll = new ScrollView(a);
        scroll.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle(a.pickLocalizedText("高级设置", "Ajustes avanzados")).setView(scroll)
                .setPositiveButton(a.pickLocalizedText("保存", "Guardar"), null)
                .setNegativeButton(a.pickLocalizedText("取消", "Cancelar"), null).create();
        dialog.setOnShowListener(new SettingsDialogShowListener(a, dialog, language, scanMode, customerCheck, role, crewSpinner,
                serverUrl, password, vibrationSpinner, sound, voice, volume, feedbackTest, connectionTest, clear));
        dialog.show();
    }

    /** The photo page's date back to today. */
    public final void syncDateField() {
        if (dateInput != null) dateInput.setText(todayDate());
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

    /** Downloads an update into the update folder, as NorvezaDeliveryUpload-<time>.apk. */
    public static File downloadUpdate(MainActivity a, String apkUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(apkUrl).openConnection();
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            File apk = new File(a.getUpdateDir(), "NorvezaDeliveryUpload-" + System.currentTimeMillis() + ".apk");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            return apk;
        } finally {
            connection.disconnect();
        }
    }

    public final int getInstalledVersionCode() {
        try {
            return (int) getVersionCode(getPackageManager().getPackageInfo(getPackageName(), 0));
        } catch (Exception e) {
            return 0;
        }
    }

    public final File getUpdateDir() {
        File dir = new File(getExternalFilesDir(null) == null ? getFilesDir() : getExternalFilesDir(null), "updates");
        dir.mkdirs();
        return dir;
    }

    public static long getVersionCode(PackageInfo info) {
        return info == null ? 0L : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /** A newer app is on the server: the update row installs it from now on. */
    public final void showUpdateAvailable(String apkUrl) {
        lastError = apkUrl;
        showUpdateDialog(pickLocalizedText("发现新版本。", "Hay una versión nueva."), apkUrl, pickLocalizedText("下载安装", "Instalar"));
        if (stage == 0) buildHomeScreen();
    }

    /** Where the update stands, with the button that takes the next step. */
    public final void showUpdateDialog(String message, String apkUrl, String buttonLabel) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> showUpdateDialog(message, apkUrl, buttonLabel));
            return;
        }
        new AlertDialog.Builder(this).setTitle(pickLocalizedText("更新", "Actualización")).setMessage(message)
                .setPositiveButton(buttonLabel, (dialog, which) -> startUpdate(apkUrl))
                .setNegativeButton(pickLocalizedText("关闭", "Cerrar"), null).show();
    }

    /** Downloads the update in the background; MainActivityUiTask 3 then opens the installer. */
    public final void startUpdate(String apkUrl) {
        if (downloading) return;
        downloading = true;
        showMessage(pickLocalizedText("正在下载更新…", "Descargando actualización…"));
        backgroundExecutor.execute(new MainActivityUiTask(this, apkUrl, 3));
    }

    // ---- DELIV ----

    public final void appendTimelineEvent(String type, String note, JSONObject order) {
        DeliveryScanner.appendTimeline(type, note, getOperatorName(), order);
    }

    /** Takes over a changed copy of the current order; persisted ones also go to the server. */
    public final void applyActiveOrder(JSONObject active, boolean persist) {
        if (persist) queueEntrySync(active);
        renderActiveOrder();
    }

    /** A record deleted on the server leaves this phone too. */
    public static void applyDeletion(MainActivity a, JSONObject deletedRecord) {
        clearDeliveryState(a, deletedRecord);
    }

    /** A reset keeps the state it undid, for the day's list to show it was cleared. */
    public final void applyResetResult(JSONObject stateBefore, JSONObject resetEventOrNull) {
        JSONObject active = stateBefore.optJSONObject("active");
        if (active != null) appendTimelineEvent("reset", pickLocalizedText("已清除当前客户", "Cliente borrado"), active);
    }

    public static void applyServerChecks(MainActivity a, JSONObject record, boolean fromFullSync) {
        applyServerChecks(a, record, fromFullSync, false);
    }

    /**
     * Merges the server's checks of the day into both modes' states: a check the phone doesn't
     * have is added, a newer one (any one, when the server wins) replaces the phone's copy. A full
     * sync also drops the synced entries that the server no longer has.
     */
    public static void applyServerChecks(MainActivity a, JSONObject record, boolean fromFullSync, boolean serverWins) {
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
                if (isSameDelivery(active, check)) {
                    // An echo at the same updatedAt lacks what was saved locally since, such as queued photos.
                    if (serverWins || active.optLong("updatedAt", 0L) < check.optLong("updatedAt", 0L)) active = check;
                    continue;
                }
                merged.put(!serverWins && local != null && local.optLong("updatedAt", 0L) > check.optLong("updatedAt", 0L) ? local : check);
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
            a.statePrefs.edit().putString(buildStateKey(mode, a.getCrewId(), a.getSelectedDate()), state.toString()).apply();
        }
        a.refreshSummary();
    }

    /** Where a mode's state of a crew's day is kept in statePrefs. */
    public static String buildStateKey(String mode, String crewId, String date) {
        return "deliveryState|" + mode + "|" + crewId + "|" + date;
    }

    /** Removes an entry, active or in the list, from its mode's state. */
    public static void clearDeliveryState(MainActivity a, JSONObject record) {
        if (record == null) return;
        String mode = DeliveryScanner.modeOf(record);
        JSONObject state = a.loadDeliveryState(mode);
        JSONArray history = state.optJSONArray("history");
        JSONArray kept = new JSONArray();
        for (int i = 0; history != null && i < history.length(); i++) {
            if (!isSameDelivery(history.optJSONObject(i), record)) kept.put(history.optJSONObject(i));
        }
        try {
            state.put("history", kept);
            if (isSameDelivery(state.optJSONObject("active"), record)) state.put("active", JSONObject.NULL);
        } catch (JSONException e) {
            return;
        }
        a.statePrefs.edit().putString(buildStateKey(mode, a.getCrewId(), a.getSelectedDate()), state.toString()).apply();
        a.refreshSummary(null);
    }

    /**
     * Marks the current order delivered once its boxes and both photos are in; the server gets
     * it and the screen says so.
     */
    public final void completeDelivery() {
        JSONObject state = loadDeliveryState(currentMode);
        JSONObject active = state.optJSONObject("active");
        if (active == null) return;
        try {
            boolean done = DeliveryScanner.completeDeliveryBatch(getOperatorName(), active);
            active.put("updatedAt", System.currentTimeMillis());
            state.put("active", active);
            if (done) state.put("lastCompleted", new JSONObject(active.toString()));
            saveDeliveryState(state);
            queueEntrySync(active);
            mainHandler.post(new ActionTask(this, done, 1));
        } catch (JSONException e) {
            showMessage(pickLocalizedText("完成配送失败：", "No se pudo completar la entrega: ") + e.getMessage());
        }
    }

    /** Asks before a delivery record is deleted on the server. */
    public static void confirmDelete(MainActivity a, JSONObject item) {
        new AlertDialog.Builder(a).setTitle(a.pickLocalizedText("删除配送记录？", "¿Eliminar el registro?"))
                .setMessage(a.describeEntry(item))
                .setPositiveButton(a.pickLocalizedText("删除", "Eliminar"), new OptionDialogListener(a, item, 2))
                .setNegativeButton(a.pickLocalizedText("取消", "Cancelar"), null).show();
    }

    /** The entry of a state (current customer or history) that is the same delivery as the record; null when gone. */
    public final JSONObject findDeliveryEntry(JSONObject state, JSONObject record) {
        JSONObject active = state.optJSONObject("active");
        if (isSameDelivery(active, record)) return active;
        JSONArray history = state.optJSONArray("history");
        for (int i = 0; history != null && i < history.length(); i++) {
            if (isSameDelivery(history.optJSONObject(i), record)) return history.optJSONObject(i);
        }
        return null;
    }

    /** After a dialog: the screen catches up. */
    public final void flushPendingRefresh() {
        refreshSummary(null);
    }

    /** Sends the resets of the current customer that the server hasn't acknowledged. */
    public final void flushPendingReset() {
        JSONArray resets = loadDeliveryState(currentMode).optJSONArray("pendingServerResets");
        for (int i = 0; resets != null && i < resets.length(); i++) {
            JSONObject reset = resets.optJSONObject(i);
            if (reset == null || reset.optBoolean("acknowledged", false)) continue;
            try {
                JSONObject event = new JSONObject(reset.toString()).put("action", "reset-check");
                String key = "reset:" + event.optString("eventId");
                eventStore.saveCheckEvent(key, event.optString("eventId"), event);
                startSyncJob(key);
            } catch (JSONException ignored) {
            }
        }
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

    /** The boxes of an order not scanned yet, per batch; "" when none are missing. */
    public final String getMissingBoxesText(JSONObject active) {
        return active == null ? "" : DeliveryScanner.describeScannedBoxes(active);
    }

    public static JSONArray getOrCreateArray(String key, JSONObject obj) {
        try {
            return DeliveryScanner.getOrCreateArray(key, obj);
        } catch (JSONException e) {
            return new JSONArray();
        }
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

    /** The state of a mode for the shown crew and date: {active, history[], ...}, never null. */
    public final JSONObject loadDeliveryState(String mode) {
        try {
            return new JSONObject(statePrefs.getString(buildStateKey(mode, getCrewId(), getSelectedDate()), "{}"));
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

    /** An order changed in the background: redrawn on the main thread. */
    public final void onActiveOrderUpdated(JSONObject active) {
        mainHandler.post(this::renderActiveOrder);
    }

    /** Makes an entry the current customer of its mode; the one it replaces goes back to the list. */
    public final void openDeliveryEntry(JSONObject entry) {
        if (entry == null) return;
        currentMode = "shipping".equals(DeliveryScanner.modeOf(entry)) ? "shipping" : "delivery";
        JSONObject state = loadDeliveryState(currentMode);
        JSONArray history = state.optJSONArray("history");
        JSONArray kept = new JSONArray();
        for (int i = 0; history != null && i < history.length(); i++) {
            if (!isSameDelivery(history.optJSONObject(i), entry)) kept.put(history.optJSONObject(i));
        }
        JSONObject previous = state.optJSONObject("active");
        if (previous != null && !isSameDelivery(previous, entry)) kept.put(previous);
        try {
            state.put("history", kept);
            state.put("active", entry);
        } catch (JSONException e) {
            return;
        }
        saveDeliveryState(state);
        lastActivityAt = System.currentTimeMillis();
        refreshSummary(state);
        requestTransportOptions(entry);
    }

    /** Opens a queued task as the current customer. */
    public final void openTask(JSONObject task) {
        openDeliveryEntry(task);
    }

    public final void refreshDeliveryPanel() {
        refreshSummary(null);
    }

    public final void refreshDisplay() {
        refreshSummary(null);
    }

    public final void refreshOrderUi() {
        refreshSummary(null);
        showCheckResult(null);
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

    /** Reloads the list the screen shows: the day's deliveries from the server. */
    public final void reloadOrderList(boolean showMessage) {
        triggerSync(showMessage);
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

    /** Asks before the current customer is cleared. */
    public final void resetState() {
        JSONObject active = loadDeliveryState(currentMode).optJSONObject("active");
        new AlertDialog.Builder(this).setTitle(pickLocalizedText("重置当前任务？", "¿Reiniciar la tarea?"))
                .setMessage(active == null ? pickLocalizedText("当前没有客户。", "No hay cliente actual.") : describeEntry(active))
                .setPositiveButton(pickLocalizedText("重置", "Reiniciar"), new DialogActionListener2(this, 2))
                .setNegativeButton(pickLocalizedText("取消", "Cancelar"), null).show();
    }

    public final void saveDeliveries(String mode, JSONObject state) {
        statePrefs.edit().putString(buildStateKey(mode, getCrewId(), getSelectedDate()), state.toString()).apply();
    }

    /** Saves the state of currentMode. */
    public final void saveDeliveryState(JSONObject state) {
        saveDeliveries(currentMode, state);
    }

    /** The customer to check: the given one, or a choice from the day's list. */
    public static void selectClient(MainActivity a, JSONObject entry) {
        if (entry == null) {
            showDeliveryStatusDialog(a);
            return;
        }
        a.openDeliveryEntry(entry);
    }

    /** The server says another phone completed this customer: tell the driver and take its record. */
    public static void showCompletedElsewhere(MainActivity a, JSONObject conflict) {
        a.showMessage(a.pickLocalizedText(conflict.optString("messageZh", "该客户已被另一台手机完成，已自动刷新。"),
                conflict.optString("messageEs", "Este cliente ya fue completado en otro teléfono; se actualizó automáticamente.")));
        JSONObject check = conflict.optJSONObject("check");
        if (check != null) {
            try {
                applyServerChecks(a, new JSONObject().put("checks", new JSONArray().put(check)), false, true);
            } catch (JSONException ignored) {
            }
        }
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

    /** Asks before the current customer's remaining boxes move to the next load. */
    public static void showNextLoadDialog(MainActivity a) {
        JSONObject active = a.loadDeliveryState(a.currentMode).optJSONObject("active");
        if (active == null) {
            a.showMessage(a.pickLocalizedText("当前没有可操作的配送任务。", "No hay una entrega activa."));
            return;
        }
        new AlertDialog.Builder(a).setTitle(a.pickLocalizedText("安排下次装车？", "¿Programar próxima carga?"))
                .setMessage(a.pickLocalizedText("缺少箱号：", "Cajas faltantes: ") + a.getMissingBoxesText(active))
                .setPositiveButton(a.pickLocalizedText("下次装车", "Próxima carga"), new DialogActionListener2(a, 1))
                .setNegativeButton(a.pickLocalizedText("取消", "Cancelar"), null).show();
    }

    /** An order changed by another screen: redrawn, and sent to the server. */
    public final void updateActiveOrder(JSONObject active) {
        queueEntrySync(active);
        renderActiveOrder();
    }

    // ---- TRANSPORT ----

    /**
     * The customer's corrected default went to the server as shipping with an address: the
     * customer's record here, in either mode's state, takes the address and becomes shipping,
     * unless it is a delivery that has started scanning, which keeps its way of checking. Its
     * next labels are shipping.
     */
    public final void applyPreference(JSONObject patch) {
        String customer = DeliveryScanner.customerKeyOf(patch);
        if (customer.length() > 0) customerModes.put(customer, "shipping");
        for (String mode : new String[] {"delivery", "shipping"}) {
            JSONObject state = loadDeliveryState(mode);
            JSONObject entry = findDeliveryEntry(state, patch);
            JSONArray scanned = entry == null ? null : entry.optJSONArray("scannedBoxes");
            if (entry == null || isTaskLocked(entry) || "delivery".equals(mode) && scanned != null && scanned.length() > 0) continue;
            try {
                if ("delivery".equals(mode)) {
                    clearDeliveryState(this, entry);
                    state = loadDeliveryState("shipping");
                    getOrCreateArray("history", state).put(entry.put("mode", "shipping"));
                }
                entry.put("transportAddress", patch.optString("transportAddress", "")).put("transportAddressLocked", true)
                        .put("transportAddressRequired", true).put("transportAddressSource", "customer-preference")
                        .put("updatedAt", System.currentTimeMillis()).put("syncState", "pending");
                saveDeliveries("shipping", state);
                refreshSummary(null);
                queueEntrySync(entry);
            } catch (JSONException ignored) {
            }
            return;
        }
    }

    public static String buildTransportOptionsUrl(MainActivity a, JSONObject delivery) {
        return "/api/daily-delivery-transport-options?customerKey=" + Uri.encode(DeliveryScanner.customerKeyOf(delivery))
                + "&rut=" + Uri.encode(delivery.optString("rut", "")) + "&company=" + Uri.encode(delivery.optString("company", ""))
                + "&route=" + Uri.encode(delivery.optString("transportRoute", "").trim())
                + "&depotName=" + Uri.encode(delivery.optString("transportDepotName", "").trim())
                + "&taskId=" + Uri.encode(DeliveryScanner.taskIdOf(delivery));
    }

    /** The server's transport profile of a labelled customer. */
    public static String buildTransportProfileUrl(MainActivity a, ParsedAddress task) {
        return "/api/daily-delivery-transport-profile?customerKey=" + Uri.encode(task.customerKey)
                + "&rut=" + Uri.encode(task.rut) + "&company=" + Uri.encode(task.company)
                + "&taskId=" + Uri.encode(task.taskId) + "&orderId=" + Uri.encode(task.orderId)
                + "&depotName=" + Uri.encode(task.depotName) + "&mode=" + Uri.encode(task.mode);
    }

    /** A shipping record not yet completed may still change its depot and address. */
    public static boolean canEditTransport(JSONObject record) {
        return record != null && "shipping".equals(DeliveryScanner.modeOf(record)) && !isCompleted(record);
    }

    /** The address a customer ships to when the driver typed none: its current depot address. */
    public static String defaultTransportAddress(JSONObject customer) {
        return transportAddressOf(customer);
    }

    /** A shipping order goes to a transport depot, whose address must be known; unless the order says otherwise. */
    public static boolean isTransportAddressRequired(JSONObject order) {
        return order != null && "shipping".equals(DeliveryScanner.modeOf(order)) && order.optBoolean("transportAddressRequired", true);
    }

    /** The driver chose delivery or shipping for the customer waiting in the queue. */
    public static void saveDialogEntry(MainActivity a, AlertDialog dialog, String mode) {
        dialog.dismiss();
        a.busy = false;
        if (!a.deliveryList.isEmpty()) a.customerModes.put(formatCheckLabel(a.deliveryList.get(0).task), mode);
        a.drainScanQueue();
    }

    /**
     * The driver switches the check between delivery and shipping: that mode's list and current
     * customer are shown, and a shipping customer without depot address gets one.
     */
    public final void setDeliveryMode(String mode) {
        currentMode = "shipping".equals(mode) ? "shipping" : "delivery";
        refreshSummary(null);
        showMessage(pickLocalizedText("当前模式：", "Modo actual: ") + ("shipping".equals(currentMode) ? pickLocalizedText("托运", "Transporte") : pickLocalizedText("配送", "Entrega")));
        requestTransportOptions(loadDeliveryState(currentMode).optJSONObject("active"));
    }

    /**
     * A shipping customer without depot address: the server's addresses for its depot are
     * fetched; the depot's saved default applies by itself, else the driver chooses.
     */
    public final void requestTransportOptions(JSONObject order) {
        if (loadingTransportOptions || isCompleted(order) || !isTransportAddressRequired(order) || transportAddressOf(order).length() > 0) return;
        loadingTransportOptions = true;
        backgroundExecutor.execute(new BackgroundTask(this, order, true, 1));
    }

    /** The depot address of an order: the driver's override when set, else the stored one; "" if none. */
    public static String transportAddressOf(JSONObject order) {
        if (order == null) return "";
        String override = order.optString("transportAddressOverride", "").trim();
        if (override.length() > 0 || order.optBoolean("transportAddressOverrideSet", false)) return override;
        return order.optString("transportAddress", "").trim();
    }

    // ---- CHECK ----

    /** A scanner's text: control characters gone, starting at the label's YGO marker when it has one. */
    public static String cleanScanText(String raw) {
        String text = (raw == null ? "" : raw).replaceAll("[\\u0000\\u0002-\\u0004\\u001C-\\u001F\\uFEFF]", "").trim();
        Matcher marker = DeliveryCheckScanActivity.qrPrefixPattern.matcher(text);
        if (marker.find() && marker.start() > 0) text = text.substring(marker.start());
        return text.replaceFirst("(?i)^(YGO[2-5])\\]", "$1|");
    }

    /**
     * Moves the queued labels whose mode is known on to be checked; the first one without asks
     * the server's transport profile, and the queue waits for it.
     */
    public final void drainScanQueue() {
        boolean moved = false;
        while (!deliveryList.isEmpty()) {
            DeviceSession head = deliveryList.get(0);
            if (scanModeOf(head.task).length() == 0) {
                if (!awaitingSync && !busy) {
                    awaitingSync = true;
                    backgroundExecutor.execute(new TaskDispatcher(pendingCount, 0, this, head));
                }
                break;
            }
            deliveryList.remove(0);
            pendingCallbacks.add(head);
            moved = true;
        }
        if (moved) {
            mainHandler.removeCallbacks(batchSaveTask);
            mainHandler.post(batchSaveTask);
        }
    }

    public final void focusCheckInput() {
        if (inputField != null) mainHandler.post(new MainActivityTask(this, 18));
    }

    /** A customer's key in the cache of chosen modes. */
    public static String formatCheckLabel(ParsedAddress task) {
        return task == null ? "" : task.customerKey;
    }

    /** The code a handheld scanner's broadcast carries: its first code extra, else its data. */
    private static String broadcastText(Intent intent) {
        for (String key : DeliveryCheckScanActivity.scanExtraKeys) {
            if (intent.getStringExtra(key) != null && intent.getStringExtra(key).length() > 0) return intent.getStringExtra(key);
        }
        return intent.getDataString() == null ? "" : intent.getDataString();
    }

    /** A handheld scanner's broadcast: its code is checked like a typed one. */
    public final void handleIntentScan(Intent intent) {
        String text = cleanScanText(broadcastText(intent));
        if (text.length() > 0) acceptScan(text, "handheld");
    }

    /** The check input is on screen (not under the camera check) and a driver is logged in. */
    public final boolean isReadyForSync() {
        return stage == 3 && !paused && inputField != null && isCacheValid();
    }

    /** Nothing blocks a scan: no mode choice is open. */
    public final boolean isReadyToSubmit() {
        return stage == 3 && !paused && inputField != null && !busy;
    }

    public static ParsedAddress parseDeliveryLine(String text) {
        return DeliveryScanner.parseQr(text);
    }

    public static ParsedAddress parseItemGroupKey(String key) {
        return DeliveryScanner.parseQr(key);
    }

    /** A box the driver entered by hand, checked as if its label had been scanned. */
    public final void recordManualEntry(String entryKey, ParsedAddress key, String source, long atMillis) {
        lastScanKeyTime = atMillis;
        deliveryList.add(new DeviceSession(entryKey, key, source));
        drainScanQueue();
    }

    /** The stage-3 view, redrawn from the stored state on every poll. */
    public final void refreshBoxStage() {
        refreshSummary(null);
    }

    public final void refreshCheckList() {
        refreshSummary(null);
    }

    public final void refreshCheckStatus() {
        renderActiveOrder();
    }

    /**
     * Checks a run of labels of one customer and mode against its state: the outcome is shown and
     * heard, the state kept, and a counted box goes to the server.
     */
    public final void saveBatch(ArrayList<DeviceSession> batch) {
        if (batch.isEmpty()) return;
        String mode = scanModeOf(batch.get(0).task);
        if (mode.length() > 0) currentMode = mode;
        JSONObject state = loadDeliveryState(currentMode);
        ArrayList<ParsedAddress> labels = new ArrayList<>();
        for (DeviceSession session : batch) labels.add(session.task);
        BatchItem result = DeliveryScanner.scanBoxes(state, labels, currentMode, "auto".equals(customerSwitchMode()), getOperatorName());
        JSONObject active = state.optJSONObject("active");
        try {
            DeliveryScanner.normalizeTask(currentMode, getOperatorName(), active);
        } catch (JSONException ignored) {
        }
        saveDeliveryState(state);
        DeliveryDetails details = result.details;
        showCheckResult(checkResult(details.orderId, details.comuna, details.batchKey));
        boolean refused = !"success".equals(details.orderId);
        playScanBeep(refused);
        feedback.enqueue(refused ? new int[] {DeliveryUploader.getErrorMessageId(details)}
                : DeliveryUploader.getStatusMessageIds(details.status, false), refused);
        if (result.retryCount > 0 && active != null) queueEntrySync(active);
        refreshSummary(state);
        requestTransportOptions(active);
    }

    /** The box index of today's check, dropped with a reset or a next load. */
    public final void saveCheckState(JSONObject stateOrNull) {
        String key = "deliveryCheckBoxIndexV1_" + buildCacheFileName(getCrewId());
        if (stateOrNull == null) prefs.edit().remove(key).apply();
        else prefs.edit().putString(key, stateOrNull.toString()).apply();
    }

    /** The outcome of the last label on the delivery screen; null clears it. */
    public final void showCheckResult(JSONObject resultOrNull) {
        if (checkResultText == null) return;
        if (resultOrNull == null) {
            checkResultText.setText("");
            return;
        }
        checkResultText.setText(pickLocalizedText(resultOrNull.optString("messageZh"), resultOrNull.optString("messageEs")));
        checkResultText.setTextColor("success".equals(resultOrNull.optString("code")) ? 0xFF15803D : 0xFFB91C1C);
    }

    /** The camera check of the current customer's boxes, on the stored check of the crew's day in the current mode. */
    public final void startBoxScan() {
        startActivityForResult(new Intent(this, DeliveryCheckScanActivity.class).putExtra("deliveryCheckMode", currentMode)
                .putExtra("deliveryCheckCrewId", getCrewId()).putExtra("deliveryCheckDate", getSelectedDate())
                .putExtra("deliveryCheckOperator", getOperatorName()), REQUEST_CHECK_SCAN);
    }

    /** The signed envelope is photographed with the delivery photos. */
    public final void startEnvelopeScan() {
        photoType = "envelope";
        startDeliveryPhotoCapture();
    }

    /** Takes the check input's text as a scanned label. */
    public static void submitKeyboardInput(MainActivity a) {
        if (a.inputField == null) return;
        String text = cleanScanText(a.inputField.getText().toString());
        a.inputField.setText("");
        a.mainHandler.removeCallbacks(a.submitTask);
        if (text.length() > 0) a.acceptScan(text, "keyboard");
    }

    // ---- SYNC ----

    public static String currentTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date());
    }

    /** Records how the sync of an order went, on the stored order it was sent from. */
    public final void markSyncState(String state, String error, String syncedAt, JSONObject snapshot) {
        String mode = DeliveryScanner.modeOf(snapshot);
        markSyncState(statePrefs, buildStateKey(mode, snapshot.optString("stateCrewId", getCrewId()), snapshot.optString("date", getSelectedDate())),
                state, error, syncedAt, snapshot);
        onActiveOrderUpdated(snapshot);
    }

    /** Marks the sync state of a customer, active or in the list, in the stored state under a key. */
    public static void markSyncState(SharedPreferences statePrefs, String key, String state, String error, String syncedAt, JSONObject snapshot) {
        synchronized (statePrefs) {
            try {
                JSONObject stored = new JSONObject(statePrefs.getString(key, "{}"));
                JSONArray entries = getOrCreateArray("history", stored);
                JSONObject active = stored.optJSONObject("active");
                for (JSONObject entry : new JSONObject[] {active}) {
                    if (isSameDelivery(entry, snapshot)) entry.put("syncState", state).put("syncError", error).put("syncedAt", syncedAt);
                }
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.optJSONObject(i);
                    if (isSameDelivery(entry, snapshot)) entry.put("syncState", state).put("syncError", error).put("syncedAt", syncedAt);
                }
                statePrefs.edit().putString(key, stored.toString()).commit();
            } catch (JSONException ignored) {
            }
        }
    }

    public static String normalizeCustomerKey(String crewId) {
        return crewId == null ? "" : crewId.trim();
    }

    /** A failed upload: the order shows it is still waiting for the server. */
    public final void notifyFailure(String error, JSONObject snapshot) {
        onActiveOrderUpdated(snapshot);
    }

    public static JSONObject postJsonToServer(MainActivity a, String url, JSONObject body, String token) throws Exception {
        JSONObject response = DeliveryUploader.postJsonChecked(url, token == null ? "" : token, body);
        if (!response.optBoolean("ok", false)) throw new IOException(response.optString("error", "Sticker sync failed"));
        return response;
    }

    /** Queues the order's current state for the server and starts sending it. */
    public final void queueEntrySync(JSONObject entry) {
        try {
            JSONObject payload = checkEventOf(entry, getSelectedDate(), getCrewId(), getOrCreateDeviceId(), getOperatorName());
            String taskKey = checkEventKeyOf(entry);
            eventStore.saveCheckEvent(taskKey, payload.optString("eventId"), payload);
            markSyncState("pending", "", "", payload);
            startSyncJob(taskKey);
        } catch (JSONException ignored) {
        }
    }

    /** A customer's check as the server takes it: the entry with the crew's day, this phone and a new event id. */
    public static JSONObject checkEventOf(JSONObject entry, String date, String crewId, String deviceId, String operator) throws JSONException {
        JSONObject payload = new JSONObject(entry.toString());
        payload.put("date", date);
        payload.put("crewId", crewId);
        payload.put("stateCrewId", crewId);
        payload.put("mode", DeliveryScanner.modeOf(entry));
        payload.put("eventId", "android-check-" + UUID.randomUUID());
        payload.put("deviceId", deviceId);
        payload.put("operator", operator);
        if (!payload.has("updatedAt")) payload.put("updatedAt", System.currentTimeMillis());
        return payload;
    }

    /** The outbox key of a customer's check: its task, else its customer and mode. */
    public static String checkEventKeyOf(JSONObject entry) {
        String taskKey = DeliveryScanner.taskIdOf(entry);
        return taskKey.length() > 0 ? taskKey : DeliveryScanner.customerKeyOf(entry) + "|" + DeliveryScanner.modeOf(entry);
    }

    /** A JSON POST with the upload password, on the servers of buildServerCandidates in turn. */
    public static JSONObject requestFromAnyHost(MainActivity a, String serverUrl, String path, String operatorId, JSONObject body) throws Exception {
        Exception last = new IOException("no server");
        for (String server : buildServerCandidates(serverUrl)) {
            try {
                return DeliveryUploader.postJsonChecked(server + path, operatorId, body);
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    /** A GET with the upload password, on the servers of buildServerCandidates in turn. */
    public static JSONObject requestFromServers(String serverUrl, String pathAndQuery, String operatorId) throws Exception {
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

    /** A depot address the driver chose becomes the depot's default on the server, for the crew's other phones. */
    public final void shareWithGroup(JSONObject entry) {
        JSONObject body = new JSONObject();
        try {
            body.put("mode", "shipping").put("route", entry.optString("transportRoute", "").trim())
                    .put("depotName", entry.optString("transportDepotName", "").trim())
                    .put("address", transportAddressOf(entry)).put("updatedBy", getOperatorName());
        } catch (JSONException e) {
            return;
        }
        backgroundExecutor.execute(new SyncTask(this, pickLocalizedText("托运部默认地址已同步到服务器。", "Dirección del transporte sincronizada."), body, 9));
    }

    /** Sends a task's queued event unless one is already on its way. */
    public final void startSyncJob(String taskKey) {
        CachedUploadResponse event = eventStore.findCheckEvent(taskKey);
        if (event == null) return;
        synchronized (inFlightKeys) {
            if (!inFlightKeys.add(taskKey)) return;
        }
        backgroundExecutor.execute(new SyncTask(this, taskKey, event, 6));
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
        cache.startRequest(ticket);
        if (manual && syncButton != null) syncButton.setEnabled(false);
        backgroundExecutor.execute(new SyncRunnable(this, getSelectedDate(), ticket, manual));
    }

    // ---- PHOTO ----

    /** After one photo: the missing one is taken next, or what is queued is uploaded now. */
    public static void continuePhotoCapture(MainActivity a) {
        JSONObject active = a.loadDeliveryState(a.currentMode).optJSONObject("active");
        if (active == null) return;
        boolean boxMissing = !isPhotoUploaded("box", active) && !active.optBoolean(pendingKeyFor("box"), false);
        boolean envelopeMissing = !isPhotoUploaded("envelope", active) && !active.optBoolean(pendingKeyFor("envelope"), false);
        if (boxMissing || envelopeMissing) {
            a.photoType = boxMissing ? "box" : "envelope";
            a.mainHandler.post(new MainActivityTask(a, 23));
        } else {
            a.refreshStatus(false);
        }
    }

    public final void deleteContentUri(Uri uri) {
        if (uri == null) return;
        try {
            getContentResolver().delete(uri, null, null);
        } catch (RuntimeException ignored) {
        }
    }

    public static void deleteQuietly(File f) {
        if (f != null) f.delete();
    }

    /** The newest photo of the gallery taken since a time, copied to a private file. */
    public static File findRecentPhoto(MainActivity a, long sinceMillis, String name) throws IOException {
        String[] columns = {MediaStore.Images.Media._ID};
        try (Cursor cursor = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                MediaStore.Images.Media.DATE_ADDED + " >= ?", new String[] {String.valueOf(sinceMillis / 1000)},
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (cursor == null || !cursor.moveToFirst()) throw new IOException(a.pickLocalizedText("没有找到新照片", "No se encontró una foto nueva"));
            return a.readImageWithRetry(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)), name);
        }
    }

    public static String getDisplayName(MainActivity a, Uri uri) {
        try (Cursor cursor = a.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
        } catch (RuntimeException ignored) {
        }
        String last = uri.getLastPathSegment();
        return last == null ? newPhotoFileName() : last;
    }

    /** A gallery entry for the camera's picture. */
    public final Uri insertImageUri(String displayName) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A box or envelope photo is still waiting to be uploaded. */
    public static boolean isBoxOrEnvelope(JSONObject order) {
        return order.optBoolean(pendingKeyFor("box"), false) || order.optBoolean(pendingKeyFor("envelope"), false);
    }

    public static boolean isPhotoUploaded(String kind, JSONObject order) {
        return order != null && order.optBoolean(kind + "PhotoUploaded", false);
    }

    /** An upload's key "delivery-check-photo|mode|task|order|rut|kind" belongs to this order's task. */
    public static boolean matchesActiveBatch(JSONObject order, String[] keyParts) {
        return keyParts.length < 6 || keyParts[2].equals(getBatchKey(order));
    }

    public static String newPhotoFileName() {
        return "delivery-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date()) + ".jpg";
    }

    /** An upload went up (from the app or the job): the screen catches up if it is open. */
    public static void onPhotoUploaded(Context ctx, String date, String note) {
        MainActivity activity = activityRef == null ? null : activityRef.get();
        if (activity != null) activity.postRefresh();
    }

    public static String pendingKeyFor(String kind) {
        return kind + "PhotoPending";
    }

    /**
     * Queues a box or envelope photo of the current order for upload, with the order's fields;
     * refused when that photo is already queued or uploaded.
     */
    public static boolean queueDeliveryPhoto(MainActivity a, JSONObject active, File photo, long capturedAt, String kind) throws JSONException {
        if (isPhotoUploaded(kind, active) || active.optBoolean(pendingKeyFor(kind), false)) return false;
        String batchKey = getBatchKey(active);
        active.put("batchKey", batchKey);
        JSONObject details = new JSONObject();
        for (String field : new String[] {"company", "address", "comuna", "totalBox", "scannedBoxes", "scannedBoxKeys", "batches", "deliveryBatches"}) {
            details.put(field, active.opt(field));
        }
        details.put("capturedAt", capturedAt).put("deviceId", a.getOrCreateDeviceId()).put("operator", a.getOperatorName())
                .put("assistantName", a.prefs.getString("assistantName", "")).put("crewId", a.getCrewId())
                .put("deliveryBatchNumber", active.optInt("activeDeliveryBatchNumber", 1));
        String note = "delivery-check-photo|" + DeliveryScanner.modeOf(active) + "|" + batchKey + "|" + active.optString("orderId", "")
                + "|" + active.optString("rut", "") + "|" + kind + "|"
                + Base64.encodeToString(details.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        DeliveryDatabase uploads = new DeliveryDatabase(a, 1);
        try {
            uploads.insertPendingUpload(a.getSelectedDate(), a.getOperatorName(), "delivery-" + batchKey + "-" + kind + ".jpg", photo.getAbsolutePath(), note);
        } finally {
            uploads.close();
        }
        active.put(pendingKeyFor(kind), true);
        if (active.optLong("photoStartedAt", 0L) <= 0L) active.put("photoStartedAt", System.currentTimeMillis());
        a.appendTimelineEvent(kind + "-photo-queued", a.pickLocalizedText("照片已保存，等待上传", "Foto guardada; esperando subida"), active);
        return true;
    }

    /** Copies a picture behind a Uri to a private file, waiting a little for its producer. */
    public final File readImageWithRetry(Uri uri, String name) throws IOException {
        File target = new File(new File(getFilesDir(), "photos"), System.currentTimeMillis() + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_"));
        target.getParentFile().mkdirs();
        IOException last = new IOException(pickLocalizedText("图片为空", "Imagen vacía"));
        for (int attempt = 0; attempt < 5; attempt++) {
            try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
                if (in == null) throw new IOException("no image at " + uri);
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                if (target.length() > 0) return target;
            } catch (IOException e) {
                last = e;
            }
            SystemClock.sleep(300);
        }
        target.delete();
        throw last;
    }

    public final void refreshPendingList() {
        refreshPhotoList();
    }

    /** The photo page's list: the photos waiting for upload, with why the last try failed. */
    public final void refreshPhotoList() {
        if (contentLayout == null) return;
        contentLayout.removeAllViews();
        DeliveryDatabase uploads = new DeliveryDatabase(this, 1);
        ArrayList<PendingUpload> pending;
        try {
            pending = uploads.queryPendingUploads("permanent_failure = 0", null);
        } finally {
            uploads.close();
        }
        if (countsText != null) countsText.setText(pickLocalizedText("待上传照片：", "Fotos pendientes: ") + pending.size());
        for (PendingUpload upload : pending) {
            TextView row = new TextView(this);
            row.setText(upload.date + "  " + upload.driverName + "  " + upload.fileName
                    + (upload.error == null || upload.error.length() == 0 ? "" : "\n" + upload.error));
            row.setPadding(0, dpToPx(4), 0, dpToPx(4));
            contentLayout.addView(row, matchWidthParams());
        }
    }

    /** Uploads the queued photos now, in the background. */
    public final void refreshStatus(boolean manual) {
        backgroundExecutor.execute(new ActionTask(this, manual, 0));
    }

    /** Drops the gallery entry a picture was read from. */
    public final void releasePhotoUri(Uri uri) {
        if (uri != null && MediaStore.AUTHORITY.equals(uri.getAuthority())) deleteContentUri(uri);
    }

    /** Queues a picture of the photo page for upload under the date and driver (the job sends it), and lists it. */
    public static void savePendingPhoto(MainActivity a, File image, String name, String key1, String key2) throws IOException {
        if (image == null || !image.isFile() || image.length() == 0) throw new IOException(a.pickLocalizedText("图片为空", "Imagen vacía"));
        DeliveryDatabase uploads = new DeliveryDatabase(a, 1);
        try {
            uploads.insertPendingUpload(a.getSelectedDate(), a.getDriverName(), name == null || name.length() == 0 ? image.getName() : name,
                    image.getAbsolutePath(), "");
        } finally {
            uploads.close();
        }
        DeliveryPhotoSyncJobService.enqueueSync(a);
        a.mainHandler.post(new MainActivityTask(a, 11));
    }

    public final void setPhotoStatus(String text) {
        if (hintView != null) hintView.setText(text);
        if (activeOrderText != null) activeOrderText.setText(text);
    }

    public final void showPhotoError(String text) {
        showPhotoFailedDialog(text);
    }

    /** The delivery photos failed: retry, or open the app's settings for the camera permission. */
    public final void showPhotoFailedDialog(String message) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(pickLocalizedText("配送照片", "Fotos de entrega")).setMessage(message)
                .setPositiveButton(pickLocalizedText("重拍", "Repetir"), null)
                .setNeutralButton(pickLocalizedText("相机权限", "Permiso de cámara"), new DialogActionListener2(this, 3))
                .setNegativeButton(pickLocalizedText("取消", "Cancelar"), null).create();
        dialog.setOnShowListener(new DialogShowListener5(this, dialog, 1));
        dialog.show();
    }

    /** Opens the in-app camera for the current order's missing proof-of-delivery photos. */
    public final void startDeliveryPhotoCapture() {
        JSONObject active = loadDeliveryState(currentMode).optJSONObject("active");
        if (active == null) {
            showMessage(pickLocalizedText("当前没有可操作的配送任务。", "No hay una entrega activa."));
            return;
        }
        boolean needBox = !isPhotoUploaded("box", active) && !active.optBoolean(pendingKeyFor("box"), false);
        boolean needEnvelope = !isPhotoUploaded("envelope", active) && !active.optBoolean(pendingKeyFor("envelope"), false);
        if (!needBox && !needEnvelope) {
            showMessage(pickLocalizedText("两张照片都已保存。", "Ambas fotos ya están guardadas."));
            return;
        }
        Intent intent = new Intent(this, DeliveryPhotoCaptureActivity.class)
                .putExtra(DeliveryPhotoCaptureActivity.EXTRA_NEED_BOX, needBox)
                .putExtra(DeliveryPhotoCaptureActivity.EXTRA_NEED_ENVELOPE, needEnvelope)
                .putExtra(DeliveryPhotoCaptureActivity.EXTRA_INITIAL_TYPE, "envelope".equals(photoType) ? "envelope" : "box");
        awaitingCameraResult = true;
        captureInProgress = true;
        startActivityForResult(intent, REQUEST_DELIVERY_PHOTOS);
    }

    // ---- STICKER ----

    /** A RUT read by the camera scanner: logged, then looked up, or shelved in continuous shelving. */
    public final void applyScanResult(String taxNo, String rawText, boolean fromScanner) {
        if (fromScanner) lastScanFromHandheld = false;
        recordScanLog(System.currentTimeMillis() - cameraStartMillis, taxNo, rawText);
    }

    /** What the server sent back is merged: locations, and the take-offs of other phones. */
    public final void applyServerLocations(JSONObject response, String hostKey, ArrayList targets) {
        database.importLocations(response.optJSONArray("records"), hostKey, targets);
        database.importEvents(response.optJSONArray("events"), hostKey);
    }

    /** The sync targets a sticker row must reach before it is clean. */
    public final ArrayList<String> buildSyncTargets() {
        ArrayList<String> targets = new ArrayList<>();
        targets.add(resolveHostLabel(getServerUrl()));
        return targets;
    }

    /** Continuous shelving with the handheld scanner: ready for the next sticker. */
    public final void continueScanning() {
        resumeHandheldScan();
    }

    /** Every sticker of a RUT is taken off its shelf. */
    public static void deleteAllLocations(MainActivity a, String taxNo) {
        ValueHolder taken = a.database.markTaken(a.getOrCreateDeviceId(), a.database.findActiveByTax(taxNo));
        a.showMessage(a.pickLocalizedText("已清除货位：", "Ubicaciones retiradas: ") + taken.count);
        a.showTaxLookup(taxNo);
    }

    public final void focusScanInput() {
        if (taxNumberInput != null) taxNumberInput.requestFocus();
    }

    /** A handheld scanner's broadcast on the sticker page: its RUT is looked up like a typed one. */
    public final void handleBroadcastScan(Intent intent) {
        String text = broadcastText(intent);
        if (taxNumberInput == null || text.trim().length() == 0) return;
        lastScanFromHandheld = true;
        taxNumberInput.setText(text.trim());
        lookupCodeInput(this);
    }

    /** After a reload: the RUT that was shown is read from this phone's locations. */
    public final void loadLocalCache(String cacheKey) {
        if (cacheKey != null && cacheKey.length() > 0) showTaxLookup(cacheKey);
    }

    /** The RUT in the page's input, typed or from a handheld scanner, is looked up; in continuous shelving it goes to the fixed position. */
    public static void lookupCodeInput(MainActivity a) {
        String taxNo = a.taxNumberInput == null ? "" : StickerScanActivity.parseTaxNumber(a.taxNumberInput.getText().toString());
        if (taxNo.length() == 0) {
            a.alertView.setText(a.pickLocalizedText("税号无效，请检查后重试。", "RUT no válido; revíselo."));
            return;
        }
        a.alertView.setText("");
        a.taxNumberInput.setText("");
        if (a.continuousActive) {
            a.saveShelfLocation(taxNo, a.continuousListingLocation, null);
            return;
        }
        scheduleLookup(a, taxNo);
    }

    public static JSONArray toTargetArray(MainActivity a, ArrayList targets) {
        JSONArray keys = new JSONArray();
        for (Object target : targets) keys.put(target);
        return keys;
    }

    /** A sticker photo's text, read by the same recognizer as the camera scanner's; its RUT is looked up (MainActivityUiTask 0). */
    public static void recognizeStickerRut(MainActivity a, File image) throws IOException {
        String text;
        try (TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)) {
            text = Tasks.await(recognizer.process(InputImage.fromFilePath(a, Uri.fromFile(image)))).getText();
        } catch (ExecutionException | InterruptedException e) {
            throw new IOException(StickerScanActivity.describeError(e), e);
        }
        a.mainHandler.post(new MainActivityUiTask(a, StickerScanActivity.parseTaxNumber(text), 0));
    }

    /** The scan debug log (the newest 100, shown in the scan log), then the RUT is handled. */
    public final void recordScanLog(long durationMs, String taxNo, String rawText) {
        try {
            JSONArray logs = new JSONArray(prefs.getString("stickerScanDebugLogs", "[]"));
            logs.put(new JSONObject().put("time", System.currentTimeMillis()).put("durationMs", Math.max(0L, durationMs)).put("taxNo", taxNo)
                    .put("localHit", !database.findActiveByTax(taxNo).isEmpty()).put("rawText", rawText == null ? "" : rawText));
            while (logs.length() > 100) logs.remove(0);
            prefs.edit().putString("stickerScanDebugLogs", logs.toString()).apply();
        } catch (JSONException ignored) {
        }
        if (continuousActive) {
            saveShelfLocation(taxNo, continuousListingLocation, null);
            return;
        }
        scheduleLookup(this, taxNo);
    }

    /** After the settings rebuilt the page: the RUT shown is read again. */
    public final void refreshScanList() {
        refreshSyncPanel();
    }

    /** The sticker page's counts: stickers on shelves and RUTs, and with the details on, those taken off. */
    public final void refreshStats() {
        if (countsText == null) return;
        SQLiteDatabase db = database.getReadableDatabase();
        long[] counts = new long[3];
        String[] queries = {"SELECT count(*) FROM sticker_locations WHERE taken_at = 0",
                "SELECT count(DISTINCT tax_no) FROM sticker_locations WHERE taken_at = 0", "SELECT count(*) FROM sticker_locations WHERE taken_at > 0"};
        for (int i = 0; i < queries.length; i++) {
            try (Cursor cursor = db.rawQuery(queries[i], null)) {
                counts[i] = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
            }
        }
        countsText.setText(pickLocalizedText("已上架 ", "En estante ") + counts[0] + pickLocalizedText(" 张 · 税号 ", " · RUT ") + counts[1]
                + (showTakenCounts ? pickLocalizedText(" · 已拿 ", " · retiradas ") + counts[2] : ""));
    }

    /** The sync button: saved locations go to the server and those of other phones come back. */
    public final void refreshStickerList(boolean showMessage) {
        syncShelfPositions(showMessage);
    }

    /** The sticker page after a sync: the RUT shown is read again. */
    public final void refreshSyncPanel() {
        if (taxNumberText != null && taxNumberText.getTag() != null) showTaxLookup((String) taxNumberText.getTag());
    }

    public final void refreshSyncStatus(String text) {
        if (alertView != null) alertView.setText(pickLocalizedText("贴纸同步：", "Sincronización: ") + text);
    }

    /** One sticker is taken off its shelf. */
    public static void removeLocation(MainActivity a, PendingLocation entry) {
        ArrayList<PendingLocation> one = new ArrayList<>();
        one.add(entry);
        a.database.markTaken(a.getOrCreateDeviceId(), one);
    }

    /** The periodic refresh of the sticker page: the server's locations are fetched (else this phone's are used) and shown. */
    public final void reloadStickerStage(boolean showMessage) {
        String shown = taxNumberText == null || taxNumberText.getTag() == null ? "" : (String) taxNumberText.getTag();
        backgroundExecutor.execute(new StickerLoader(this, shown));
    }

    public final void renderRecords() {
        refreshSyncPanel();
    }

    /** The saved locations, those whose RUT or position holds the filter; a row opens its RUT. */
    public final void renderStickerLocations(LinearLayout rows, ArrayList locations, String filter, AlertDialog[] dialogHolder) {
        rows.removeAllViews();
        String wanted = (filter == null ? "" : filter).trim().toUpperCase(Locale.ROOT);
        for (Object item : locations) {
            PendingLocation location = (PendingLocation) item;
            if (wanted.length() > 0 && !location.taxNo.contains(wanted) && !location.shelfPosition.contains(wanted)) continue;
            TextView row = new TextView(this);
            row.setText(location.taxNo + "  ·  " + location.shelfPosition);
            row.setTextSize(16);
            row.setTextColor(0xFF0B1F33);
            row.setPadding(dpToPx(8), dpToPx(10), dpToPx(8), dpToPx(10));
            row.setOnClickListener(v -> {
                if (dialogHolder[0] != null) dialogHolder[0].dismiss();
                new NavigationClickListener(this, location, 0).onClick(v);
            });
            rows.addView(row, matchWidthParams());
        }
    }

    /** The handheld scanner goes on: the input is emptied and takes the focus. */
    public final void resumeHandheldScan() {
        if (taxNumberInput == null) return;
        taxNumberInput.setText("");
        focusScanInput();
    }

    /** Keeps the sticker at the typed or picked position; an empty one is refused on the field. */
    public static void saveLocation(MainActivity a, String taxNo, EditText positionInput, Runnable onSaved) {
        String position = positionInput.getText().toString().trim().toUpperCase(Locale.ROOT);
        if (position.length() == 0) {
            positionInput.setVisibility(View.VISIBLE);
            positionInput.setError(a.pickLocalizedText("请输入货架位置", "Ingrese una ubicación"));
            return;
        }
        a.saveShelfLocation(taxNo, position, onSaved);
    }

    /** The sticker of a RUT is put on a shelf position (again, if it was taken off), with its event and log. */
    public final void saveShelfLocation(String taxNo, String position, Runnable onSaved) {
        String tax = taxNo.trim().toUpperCase(Locale.ROOT);
        String shelf = position.trim().toUpperCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        database.saveLocation(tax, shelf, now, getOrCreateDeviceId());
        showMessage(pickLocalizedText("已保存货位：", "Ubicación guardada: ") + tax + " → " + shelf);
        showTaxLookup(tax);
        if (onSaved != null) onSaved.run();
    }

    /** After a change, the RUT's locations are shown again. */
    public static void scheduleLookup(MainActivity a, String taxNo) {
        a.showTaxLookup(taxNo);
        a.showLocationDialog(taxNo);
    }

    /** Continuous shelving on a fixed position (upper-cased), or off with "". */
    public static void setContinuousMode(MainActivity a, String fixedLocation) {
        String location = fixedLocation == null ? "" : fixedLocation.trim().toUpperCase(Locale.ROOT);
        a.continuousActive = location.length() > 0;
        a.continuousListingLocation = location;
        a.showMessage(a.continuousActive ? a.pickLocalizedText("连续上架：", "Alta continua: ") + location
                : a.pickLocalizedText("已关闭连续上架。", "Alta continua desactivada."));
    }

    /** A RUT's saved shelf locations, each to take off; a new location is saved from here. */
    public final void showLocationDialog(String taxNo) {
        ArrayList locations = database.findActiveByTax(taxNo);
        AlertDialog[] holder = new AlertDialog[1];
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(dpToPx(16), dpToPx(4), dpToPx(16), 0);
        for (Object item : locations) {
            PendingLocation location = (PendingLocation) item;
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView position = new TextView(this);
            position.setText(location.shelfPosition);
            position.setTextSize(18);
            position.setTextColor(0xFF0B1F33);
            row.addView(position, new LinearLayout.LayoutParams(0, -2, 1.0f));
            Button take = createSmallButton(pickLocalizedText("已拿", "Retirada"));
            take.setOnClickListener(new LocationActionListener(this, holder, location, taxNo));
            row.addView(take, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(40)));
            Button more = createSmallButton(pickLocalizedText("更多", "Más"));
            more.setOnClickListener(new LocationActionListener(this, location, taxNo, holder));
            row.addView(more, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(40)));
            rows.addView(row, matchWidthParams());
        }
        Button save = createButton(pickLocalizedText("保存新货位", "Guardar ubicación"));
        save.setOnClickListener(new LocationDialogClickListener2(this, holder, taxNo, 2));
        rows.addView(save, buttonParams());
        Button more = createSmallButton(pickLocalizedText("更多操作", "Más acciones"));
        more.setOnClickListener(new LocationDialogClickListener2(this, taxNo, holder));
        rows.addView(more, buttonParams());
        holder[0] = new AlertDialog.Builder(this).setTitle(taxNo)
                .setMessage(locations.isEmpty() ? pickLocalizedText("这个税号还没有货位。", "Este RUT no tiene ubicación.") : pickLocalizedText("已保存的货位：", "Ubicaciones guardadas:"))
                .setView(rows).setNegativeButton(pickLocalizedText("关闭", "Cerrar"), null).create();
        holder[0].show();
    }

    /** The RUT and its shelf positions on the page. */
    public final void showTaxLookup(String taxNo) {
        if (taxNumberText == null) return;
        StringBuilder positions = new StringBuilder();
        for (Object item : database.findActiveByTax(taxNo)) {
            positions.append(positions.length() > 0 ? ", " : "").append(((PendingLocation) item).shelfPosition);
        }
        taxNumberText.setText(pickLocalizedText("税号：", "RUT: ") + taxNo);
        taxNumberText.setTag(taxNo);
        refreshStats();
        locationInput.setText(positions.length() > 0 ? pickLocalizedText("货位：", "Ubicación: ") + positions
                : pickLocalizedText("没有货位", "Sin ubicación"));
    }

    /**
     * Opens the camera scanner for a sticker's RUT; its result comes back under REQUEST_STICKER_SCAN.
     * The scanner closes at once without the camera permission, so it is asked for first; the stocker then taps again.
     */
    public final void startStickerScan() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_STICKER_SCAN);
            return;
        }
        cameraStartMillis = System.currentTimeMillis();
        startActivityForResult(new Intent(this, StickerScanActivity.class), REQUEST_STICKER_SCAN);
    }

    /** Starts the sticker-location sync unless one runs; includeTaken also fetches what was taken off, and reports. */
    public final void syncShelfPositions(boolean includeTaken) {
        if (stickerSyncRunning) return;
        stickerSyncRunning = true;
        backgroundExecutor.execute(new SyncRunnable(this, getServerUrl(), includeTaken, getOperatorId()));
    }

    public final void updateCounters() {
        refreshStats();
    }

    // ---- GPS ----

    public final void cancelLocationRequest() {
        if (locationManager != null) {
            if (locationListener != null) locationManager.removeUpdates(locationListener);
            if (locationListener2 != null) locationManager.removeUpdates(locationListener2);
        }
        if (locationTimeout != null) mainHandler.removeCallbacks(locationTimeout);
        locationListener = null;
        locationListener2 = null;
        locationTimeout = null;
    }

    /** The first of the keys holding a coordinate in range (zero counts as none), else NaN. */
    public static double firstValidCoordinate(JSONObject item, boolean latitude, String[] keys) {
        double limit = latitude ? 90.0 : 180.0;
        for (String key : keys) {
            double value = item == null ? Double.NaN : item.optDouble(key, Double.NaN);
            if (!Double.isNaN(value) && value != 0.0 && Math.abs(value) <= limit) return value;
        }
        return Double.NaN;
    }

    /** A fix of the last two minutes, within 100 m, is used without asking for a new one. */
    public static boolean isFreshLocation(Location loc) {
        return loc != null && System.currentTimeMillis() - loc.getTime() <= 120000L && (!loc.hasAccuracy() || loc.getAccuracy() <= 100f);
    }

    /** Stores the arrival on the current order and sends it to the server with the order. */
    public final void recordArrival(JSONObject order, double[] target, Location current, float distanceM, String method, String source, String note) {
        JSONObject state = loadDeliveryState(currentMode);
        JSONObject active = state.optJSONObject("active");
        if (active == null || order == null || !getBatchKey(active).equals(getBatchKey(order))) return;
        try {
            active.put("arrivalConfirmed", true).put("arrivalMethod", method).put("arrivalSource", source).put("arrivalNote", note)
                    .put("arrivedAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date()))
                    .put("arrivalDistanceM", distanceM < 0 ? JSONObject.NULL : (Object) Math.round(distanceM));
            if (target != null) active.put("targetLatitude", target[0]).put("targetLongitude", target[1]);
            if (current != null) active.put("arrivalLatitude", current.getLatitude()).put("arrivalLongitude", current.getLongitude());
            appendTimelineEvent("arrival", note, active);
            active.put("updatedAt", System.currentTimeMillis());
            state.put("active", active);
            saveDeliveryState(state);
            updateActiveOrder(active);
        } catch (JSONException e) {
            showMessage(pickLocalizedText("保存到达失败：", "No se pudo guardar la llegada: ") + e.getMessage());
        }
    }

    /**
     * The end of an arrival check: near the customer the arrival is stored and the photos follow;
     * far away, or without a position or coordinates, the driver is asked to confirm by hand.
     */
    public final void showDistanceResult(JSONObject item, double[] target, Location current, String message) {
        if (isFinishing()) return;
        if (message == null && target != null && current != null) {
            float[] distance = new float[1];
            Location.distanceBetween(current.getLatitude(), current.getLongitude(), target[0], target[1], distance);
            if (distance[0] <= ARRIVAL_RADIUS_M) {
                recordArrival(item, target, current, distance[0], "gps", "gps-distance", pickLocalizedText("GPS 确认到达", "Llegada confirmada por GPS"));
                showMessage(pickLocalizedText("已到达客户附近：", "Llegada confirmada: ") + Math.round(distance[0]) + " m");
                startDeliveryPhotoCapture();
                return;
            }
            message = pickLocalizedText("距离客户约 ", "Está a unos ") + Math.round(distance[0]) + pickLocalizedText(" 米，确认已到达？", " m del cliente. ¿Confirma la llegada?");
        }
        confirmDialogShown = true;
        new AlertDialog.Builder(this).setTitle(pickLocalizedText("确认到达", "Confirmar llegada")).setMessage(message)
                .setPositiveButton(pickLocalizedText("已到达", "Llegué"), new LocationDialogListener(this, target, current, item, 0))
                .setNegativeButton(pickLocalizedText("取消", "Cancelar"), new DialogActionListener2(this, 0))
                .setOnCancelListener(new DialogCancelListener(this, 0)).show();
    }

    /** Delivery photos follow a confirmed arrival: the phone's position is compared with the customer's first. */
    public final void checkArrivalThenPhotos() {
        JSONObject active = loadDeliveryState(currentMode).optJSONObject("active");
        if (active == null || active.optBoolean("arrivalConfirmed", false)) {
            startDeliveryPhotoCapture();
            return;
        }
        if (locatingClient || confirmDialogShown) return;
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 107);
        }
        locatingClient = true;
        showMessage(pickLocalizedText("正在确认到达位置…", "Comprobando la llegada…"));
        backgroundExecutor.execute(new LocationTask(this, active, 0));
    }

    // ---- MAPS ----

    public final void openMap(Intent navigationIntent) {
        startActivity(navigationIntent);
    }

    /** Both navigation apps are installed: the driver picks one. */
    public final void showNavigationChooser(String destination, Intent mapsIntent, Intent wazeIntent) {
        LinearLayout apps = new LinearLayout(this);
        apps.setOrientation(LinearLayout.VERTICAL);
        apps.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), 0);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(pickLocalizedText("选择导航", "Elegir navegación")).setMessage(destination)
                .setView(apps).setNegativeButton(pickLocalizedText("取消", "Cancelar"), null).create();
        Button maps = createButton("Google Maps");
        maps.setOnClickListener(new DialogActionListener(this, dialog, mapsIntent, 0));
        apps.addView(maps, buttonParams());
        Button waze = createButton("Waze");
        waze.setOnClickListener(new DialogActionListener(this, dialog, wazeIntent, 1));
        apps.addView(waze, buttonParams());
        dialog.show();
    }

    // ---- FEEDBACK ----

    /** The scan tone: a short beep, or a refusal tone; follows the sound setting and volume. */
    public final void playScanBeep(boolean warning) {
        int volume = Math.max(0, Math.min(100, prefs.getInt("scanVolumePercent", 100)));
        if (!prefs.getBoolean("scanSoundEnabled", true) || volume == 0) return;
        try {
            if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, volume);
            toneGenerator.startTone(warning ? ToneGenerator.TONE_PROP_NACK : ToneGenerator.TONE_PROP_BEEP, warning ? 220 : 100);
        } catch (RuntimeException ignored) {
        }
    }

    /** A short buzz, unless vibration is off. */
    public final void vibrateSuccess() {
        String intensity = prefs.getString("vibrationIntensity", "normal");
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if ("off".equals(intensity) || vibrator == null || !vibrator.hasVibrator()) return;
        vibrator.vibrate(VibrationEffect.createOneShot("strong".equals(intensity) ? 130 : 90, "strong".equals(intensity) ? 255 : 170));
    }

    // ---- KEYS ----

    public final void hideKeyboard() {
        View focus = getCurrentFocus();
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (focus != null && keyboard != null) keyboard.hideSoftInputFromWindow(focus.getWindowToken(), 0);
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

    /** The mode a label is checked in: its own, the driver's choice, or the current customer's. */
    private String scanModeOf(ParsedAddress label) {
        if (label.mode.length() > 0) return label.mode;
        String chosen = customerModes.get(formatCheckLabel(label));
        if (chosen != null) return chosen;
        for (String mode : new String[] {currentMode, "delivery", "shipping"}) {
            JSONObject active = loadDeliveryState(mode).optJSONObject("active");
            if (active != null && label.customerKey.equals(DeliveryScanner.customerKeyOf(active))) return mode;
        }
        return "";
    }

    /** A label read at stage 3, by any means: refused when unreadable, else queued to be checked. */
    private void acceptScan(String text, String source) {
        ParsedAddress label = parseDeliveryLine(text);
        if (label == null) {
            showCheckResult(checkResult("error", "二维码无效，请扫描贴纸上的箱号二维码。", "QR inválido; escanee el QR de la caja."));
            playScanBeep(true);
            return;
        }
        lastCheckKey = text;
        lastScanKeyTime = System.currentTimeMillis();
        deliveryList.add(new DeviceSession(text, label, source));
        drainScanQueue();
    }

    private static JSONObject checkResult(String code, String zh, String es) {
        try {
            return new JSONObject().put("code", code).put("messageZh", zh).put("messageEs", es);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** A titled spinner of choices, added to a form. */
    private Spinner addChoice(LinearLayout form, String title, String[] choices, int selected) {
        form.addView(createSectionHeader(title));
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, choices));
        spinner.setSelection(selected);
        form.addView(spinner, matchWidthParams());
        return spinner;
    }
}
