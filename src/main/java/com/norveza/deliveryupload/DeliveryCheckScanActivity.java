/*
 * Runs a box-count check for one crew and day, with codes from the phone camera, a handheld
 * scanner broadcast or typed input. Every code goes through enqueueSync into pendingCodes;
 * drainTask, posted once on the main handler, passes them as a batch to the single-thread
 * uploadExecutor. There applyEntries matches each label against the check stored in statePrefs
 * under the key of the current mode, crew and day. Counted boxes become check events in
 * eventStore, sent by SyncTask jobs with doubling retry delays, and the server's copies come back
 * through mergeChecks. Views change only on the main thread, through DeliveryCheckTask and
 * ActionRunnable kinds posted to mainHandler.
 */
package com.norveza.deliveryupload;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.LifecycleCamera;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import app.delivery.ActionTask;
import app.delivery.BackgroundTask;
import app.delivery.BatchItem;
import app.delivery.CachedUploadResponse;
import app.delivery.CancelHandler;
import app.delivery.DeliveryCheckTask;
import app.delivery.DeliveryClickListener;
import app.delivery.DeliveryDatabase;
import app.delivery.DeliveryDetails;
import app.delivery.DeliveryScanner;
import app.delivery.DeliveryUploader;
import app.delivery.EnterKeyListener;
import app.delivery.HandlerExecutor;
import app.delivery.IntentScanReceiver;
import app.delivery.LongClickListener;
import app.delivery.ParsedAddress;
import app.delivery.ScanClickListener;
import app.delivery.ScanFeedbackTask;
import app.delivery.ScanOverlayView;
import app.delivery.ScanResultCallback;
import app.delivery.ScanTextWatcher;
import app.delivery.SearchSubmitListener;
import app.delivery.SpanishVoicePlayer;
import app.delivery.SyncTask;
import app.delivery.ThermalStatusListener;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import delivery.tasks.ActionRunnable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Box check on the phone's camera: reads the customer's box labels frame by frame, counts them
 * against the total and hands the result back to MainActivity (result 2 with the mode and the state
 * key, result 3 to clear the customer).
 */
public class DeliveryCheckScanActivity extends Activity implements LifecycleOwner {
    private static final String NO_POLL = "ActionRunnable kind 4 is posted by nothing";
    /**
     * Matched in onRequestPermissionsResult; results with other request codes are ignored.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 121;

    /** The marker that starts a box label's QR payload. */
    public static final Pattern qrPrefixPattern = Pattern.compile("(?i)YGO[2-5][|\\]]");
    /** The broadcast a handheld scanner is set to send, and the extras that may carry the code. */
    public static final String[] scanActions = {"com.norveza.deliveryupload.SCAN"};
    /**
     * Extra names under which a scanner broadcast may carry the scanned text.
     */
    public static final String[] scanExtraKeys = {"data", "barcode"};

    /**
     * The activity supplies its own lifecycle so CameraX can bind the camera to it; the lifecycle
     * callbacks below push each event into this registry.
     */
    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** One thread, so batches, the clear barrier and uploads run in order. */
    public final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
    public SharedPreferences preferences;
    /** MainActivity's stored checks; this screen keeps the one of its crew's day, in its mode. */
    public SharedPreferences statePrefs;
    public String crewId = "";
    public String date = "";
    public DeliveryDatabase eventStore;
    public SpanishVoicePlayer keyHandler;
    /** Handheld scanners' broadcasts, and the phone's overheating warnings. */
    public final IntentScanReceiver scanReceiver = new IntentScanReceiver(this, 0);
    public final ThermalStatusListener thermalListener = new ThermalStatusListener(this, 0);
    public ToneGenerator toneGenerator;

    /**
     * Guards pendingCodes, syncScheduled and the rerunRequested update made in enqueueSync.
     */
    public final Object queueLock = new Object();
    public final List<String> pendingCodes = new ArrayList<>();
    /**
     * True while drainTask is posted and has not yet run, so enqueueSync posts it only once for
     * many codes.
     */
    public boolean syncScheduled;
    public final DeliveryCheckTask drainTask = new DeliveryCheckTask(this, 0);
    public volatile boolean batchInFlight;
    /**
     * Set by enqueueSync when codes arrive while a batch is already running.
     */
    public volatile boolean rerunRequested;
    public final DeliveryCheckTask checkTimerTask = new DeliveryCheckTask(this, 7);
    public final DeliveryCheckTask pendingSaveTask = new DeliveryCheckTask(this, 10);
    /** Saves pendingActiveState (scheduleSave). */
    private final DeliveryCheckTask saveTask = new DeliveryCheckTask(this, 12);
    /**
     * The latest copy handed to scheduleSave; each call replaces it, so only the newest snapshot
     * is saved.
     */
    public JSONObject pendingActiveState;
    /**
     * Time of the last save, which scheduleSave uses to keep saves a second apart.
     */
    public long lastSaveAt;
    /**
     * Guards scanDispatching, enqueuedKeys and heldScans, which both the upload thread and the
     * mode dialog touch.
     */
    public final Object scanLock = new Object();
    public boolean scanDispatching;
    /**
     * Customers whose mode lookup has already started, so several held scans of one customer start
     * only one lookup.
     */
    public final Set<String> enqueuedKeys = new HashSet<>();
    /**
     * Modes found or chosen per customer; modeOf checks this map before falling back to the active
     * customer.
     */
    public final Map<String, String> modeByCustomer = new HashMap<>();
    /** Scans of a customer whose mode is being asked for, by customer. */
    public final Map<String, List<String>> heldScans = new LinkedHashMap<>();

    /** Finish requested: every frame end re-posts checkTimerTask until the result is handed back. */
    public volatile boolean recognizing;
    public boolean pendingSave;
    public boolean syncClosed;
    /** A frame is being decoded. */
    public volatile boolean analyzingFrame;
    /** A focus request is in flight. */
    public volatile boolean cameraStarting;
    public ProcessCameraProvider cameraProvider;
    public LifecycleCamera camera;
    public ImageAnalysis analyzer;
    public BarcodeScanner barcodeScanner;
    public int thermalStatus;

    public final HashSet<String> visibleKeys = new HashSet<>();
    public final HashMap<String, Integer> absentCounts = new HashMap<>();
    public String lastScanKey = "";
    public boolean lastScanLost;
    public int missedFrames;
    public int frameCounter;
    public long lastGoodScanAt;
    public long lastCaptureAt;
    public long lastFrameAt;
    public long lastStatusAt;

    /**
     * Mode whose stored record loadState and persistState use; switchMode changes it.
     */
    public String deliveryCheckMode = "delivery";
    /**
     * The mode the screen was opened with.
     */
    public String defaultMode = "delivery";
    /**
     * Read from the customer-switch preference: only "auto" enables it, and a missing value counts
     * as strict.
     */
    public boolean autoMode;
    public String lastCustomerKey = "";

    /**
     * Task keys of check events with an upload queued or running, so one event is never queued
     * twice.
     */
    public final Set<String> syncingEvents = Collections.synchronizedSet(new HashSet<>());
    /**
     * Pending depot-default preference keys with a sync queued, kept for the same reason.
     */
    public final Set<String> syncingKeys = Collections.synchronizedSet(new HashSet<>());
    /**
     * Delay before the next retry pass: it starts at five seconds and scheduleSyncRetry doubles it
     * up to one minute.
     */
    public long syncRetryDelay = 5000L;
    public boolean retryScheduled;
    /**
     * Last outcome reported through setBusyOverlay; refreshSyncStatus shows an offline prefix
     * while it is false.
     */
    public volatile boolean serverReachable = true;
    /**
     * Guards syncTransportDepot so only one depot lookup is queued at a time.
     */
    public boolean loadingAddresses;
    public String currentRequestKey = "";
    public Runnable pollRunnable;

    public PreviewView cameraView;
    public EditText hiddenInput;
    public TextView modeHintText;
    public TextView countText;
    public TextView remainingText;
    public TextView stateText;
    public TextView lastBoxText;
    public TextView recentScansText;
    public TextView batchSummaryText;
    public TextView addressText;
    public TextView hintText;
    public TextView statusText;
    public TextView statusView;
    public TextView syncText;
    public Button clearButton;
    public Button lockButton;
    public Button nextLoadButton;
    public Button transportButton;

    @Override
    public final Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        // Preferences are opened before the views are built, because the labels are chosen through
        // pickLocalizedText, which reads the language from them.
        preferences = getSharedPreferences("delivery-upload", MODE_PRIVATE);
        statePrefs = getSharedPreferences("delivery-state", MODE_PRIVATE);
        // A missing crew or date extra becomes an empty string, so the state key can still be
        // built.
        crewId = Objects.toString(getIntent().getStringExtra("deliveryCheckCrewId"), "");
        date = Objects.toString(getIntent().getStringExtra("deliveryCheckDate"), "");
        eventStore = new DeliveryDatabase(this, 0);
        keyHandler = new SpanishVoicePlayer(this, preferences);
        String mode = getIntent().getStringExtra("deliveryCheckMode");
        // Any mode extra other than "shipping", including none, opens the screen in delivery mode.
        deliveryCheckMode = "shipping".equals(mode) ? "shipping" : "delivery";
        defaultMode = deliveryCheckMode;
        autoMode = "auto".equals(preferences.getString("deliveryCheckCustomerSwitchMode", "strict"));
        buildViews();
        // Only QR codes are decoded.
        barcodeScanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build());
        // Kind 2 is the same task switchMode posts after a mode change.
        mainHandler.post(new DeliveryCheckTask(this, 2));
        IntentFilter filter = new IntentFilter();
        for (String action : scanActions) filter.addAction(action);
        // Registered as exported, so broadcasts sent by other apps, such as a scanner service,
        // reach the receiver.
        registerReceiver(scanReceiver, filter, RECEIVER_EXPORTED);
        ((PowerManager) getSystemService(POWER_SERVICE)).addThermalStatusListener(thermalListener);
        // Without camera permission, scanning still works through the scanner broadcast and the
        // typed field.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    private void buildViews() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        cameraView = new PreviewView(this);
        // The preview fills the screen and is cropped to it; a tap on it goes to ScanClickListener
        // kind 7.
        cameraView.setImplementationMode(PreviewView.ImplementationMode.PERFORMANCE);
        cameraView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        cameraView.setOnClickListener(new ScanClickListener(this, 7));
        root.addView(cameraView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(new ScanOverlayView(this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(14), dp(10), dp(14), dp(14));
        panel.setBackgroundColor(0xDD0B1F33);
        hiddenInput = new EditText(this);
        hiddenInput.setSingleLine(true);
        hiddenInput.setTextColor(Color.WHITE);
        hiddenInput.setHint(pickLocalizedText("扫不进去？手动补录", "¿No lee? Ingrese el código"));
        hiddenInput.setHintTextColor(0xFF94A3B8);
        hiddenInput.addTextChangedListener(new ScanTextWatcher(this, 0));
        hiddenInput.setOnKeyListener(new EnterKeyListener(this, 2));
        hiddenInput.setOnEditorActionListener(new SearchSubmitListener(this, 0));
        panel.addView(hiddenInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        modeHintText = addText(panel, 14, 0xFFFFD166);
        countText = addText(panel, 30, Color.WHITE);
        countText.setTypeface(Typeface.DEFAULT_BOLD);
        remainingText = addText(panel, 16, Color.WHITE);
        stateText = addText(panel, 14, 0xFFCBD5E1);
        lastBoxText = addText(panel, 14, 0xFFCBD5E1);
        recentScansText = addText(panel, 12, 0xFFCBD5E1);
        batchSummaryText = addText(panel, 12, 0xFFCBD5E1);
        addressText = addText(panel, 12, 0xFFCBD5E1);
        hintText = addText(panel, 14, 0xFFFCA5A5);
        statusText = addText(panel, 14, Color.WHITE);
        statusView = addText(panel, 14, 0xFF86EFAC);
        syncText = addText(panel, 12, 0xFFCBD5E1);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        // Each button's kind number selects its action in ScanClickListener; the next-load button
        // also reacts to a long press.
        lockButton = addButton(actions, pickLocalizedText("出车前锁定总箱数", "Bloquear total antes de salir"), 3);
        nextLoadButton = addButton(actions, pickLocalizedText("下次装车", "Próxima carga"), 1);
        nextLoadButton.setOnLongClickListener(new LongClickListener(this, 0));
        transportButton = addButton(actions, pickLocalizedText("托运部地址", "Dirección de transporte"), 0);
        panel.addView(actions, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout finish = new LinearLayout(this);
        finish.setOrientation(LinearLayout.HORIZONTAL);
        addButton(finish, pickLocalizedText("缺少贴纸", "Etiquetas faltantes"), 2);
        clearButton = addButton(finish, pickLocalizedText("清除当前客户", "Borrar cliente"), 5);
        addButton(finish, pickLocalizedText("完成", "Listo"), 4);
        addButton(finish, pickLocalizedText("关闭", "Cerrar"), 6);
        panel.addView(finish, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The panel sits at the bottom over the preview, which still fills the whole screen behind
        // it.
        root.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
    }

    private TextView addText(LinearLayout parent, int sizeSp, int color) {
        TextView view = new TextView(this);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        parent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private Button addButton(LinearLayout parent, String label, int kind) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setOnClickListener(new ScanClickListener(this, kind));
        // Zero width with weight 1 shares each row equally among its buttons.
        parent.addView(button, new LinearLayout.LayoutParams(0, dp(48), 1.0f));
        return button;
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(this);
        // The provider arrives asynchronously; ActionRunnable kind 3 receives the future and runs
        // through HandlerExecutor once it completes.
        providerFuture.addListener(new ActionRunnable(this, providerFuture, 3, false), new HandlerExecutor(0, this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA_PERMISSION) return;
        // An empty result array, as when the request is interrupted, counts as refused.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            showStatus(pickLocalizedText("没有相机权限，请用扫描枪或手动补录。", "Sin permiso de cámara; use el lector o ingrese el código."));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        // Each resume posts kind 6 (the task refreshState posts), kind 1 (also posted after a
        // typed code) and kind 11 (the retry pass that scheduleSyncRetry schedules).
        for (int task : new int[] {6, 1, 11}) mainHandler.post(new DeliveryCheckTask(this, task));
    }

    @Override
    public void onPause() {
        // Events go to the registry before super on the way down and after super on the way up, so
        // the bound camera stops before the activity does.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    public void onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        // Camera output is stopped before the barcode reader is closed, so no new frames are
        // delivered to it.
        if (analyzer != null) analyzer.clearAnalyzer();
        if (cameraProvider != null) cameraProvider.unbindAll();
        if (toneGenerator != null) toneGenerator.release();
        if (barcodeScanner != null) barcodeScanner.close();
        unregisterReceiver(scanReceiver);
        ((PowerManager) getSystemService(POWER_SERVICE)).removeThermalStatusListener(thermalListener);
        keyHandler.stop();
        // Removes every pending post, save and retry tasks included, so none of them runs after
        // destruction.
        mainHandler.removeCallbacksAndMessages(null);
        // shutdown lets queued jobs finish but rejects new ones; the enqueue helpers catch that
        // rejection and undo their in-flight markers.
        uploadExecutor.shutdown();
        super.onDestroy();
    }

    /** Preview on cameraView and an analysis whose frames go to the barcode reader. */
    public static void bindCamera(DeliveryCheckScanActivity activity, ProcessCameraProvider provider) {
        // Nothing is bound when the provider or the preview view is missing or the activity is
        // closing.
        if (provider == null || activity.cameraView == null || activity.isFinishing()) return;
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(activity.cameraView.getSurfaceProvider());
        // Keep-only-latest drops frames that arrive while one is being analysed. Frames are
        // analysed on uploadExecutor, the same single thread that runs batches and uploads.
        ImageAnalysis analysis = new ImageAnalysis.Builder().setTargetResolution(new Size(1280, 720))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
        analysis.setAnalyzer(activity.uploadExecutor, activity::analyzeFrame);
        // Earlier bindings are removed so the provider holds only this preview and this analysis.
        provider.unbindAll();
        activity.camera = provider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
        activity.analyzer = analysis;
        activity.lastCaptureAt = System.currentTimeMillis();
        activity.showStatus(activity.pickLocalizedText("请把箱子贴纸二维码对准扫描框。", "Apunte al código QR de la etiqueta."));
    }

    /** One frame at a time: its labels go to the barcode reader, and ScanResultCallback takes them on the main thread. */
    public final void analyzeFrame(ImageProxy image) {
        // A frame that arrives while another is being decoded, or before the reader exists, is
        // closed unread.
        if (analyzingFrame || barcodeScanner == null) {
            image.close();
            return;
        }
        analyzingFrame = true;
        // The callback receives the image, so it is not closed here on the success path. If
        // starting the decode throws, the callback's failure path handles it like a decode
        // failure.
        ScanResultCallback callback = new ScanResultCallback(this, image);
        try {
            // The image's rotation is passed along so labels are read in the orientation the
            // sensor reports.
            barcodeScanner.process(InputImage.fromBitmap(image.toBitmap(), image.getImageInfo().getRotationDegrees()))
                    .addOnSuccessListener(callback).addOnFailureListener(callback);
        } catch (RuntimeException e) {
            callback.onFailure(e);
        }
    }

    // ---- language, status, sizes ----

    public final String pickLocalizedText(String zh, String es) {
        // Only the stored value "es" gives Spanish; any other value, a missing preference, or
        // preferences not yet opened give Chinese.
        return "es".equals(preferences == null ? "zh" : preferences.getString("language", "zh")) ? es : zh;
    }

    /** Safe from any thread: the text lands on statusText through the main thread. */
    public final void showStatus(String text) {
        // The time is recorded on the calling thread; the text itself is set later, when kind 7
        // runs.
        lastStatusAt = System.currentTimeMillis();
        mainHandler.post(new ActionRunnable(this, text, 7, false));
    }

    public final String describeError(Exception error) {
        String message = error.getMessage();
        // A null or empty message falls back to the exception's simple class name, such as
        // NullPointerException.
        return message == null || message.length() == 0 ? error.getClass().getSimpleName() : message;
    }

    public final int dp(int value) {
        // Example: 14 dp at density 2.75 is 38.5, which rounds to 39 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // ---- scanning ----

    public static String cleanScanText(String raw) {
        return MainActivity.cleanScanText(raw);
    }

    /** A box label's fields, or null when the text is none. */
    public static ParsedAddress parseScanCode(String text) {
        return DeliveryScanner.parseQr(text);
    }

    public static String nowIsoTimestamp() {
        return MainActivity.currentTimestamp();
    }

    public static void normalizeBatches(JSONObject task) throws JSONException {
        // The task's own mode is passed, with no operator name.
        DeliveryScanner.normalizeTask(DeliveryScanner.modeOf(task), null, task);
    }

    public static void showNextLoadDialog(DeliveryCheckScanActivity activity) {
        // Confirming goes to DeliveryClickListener kind 2; cancelling only closes the dialog.
        new AlertDialog.Builder(activity).setTitle(activity.pickLocalizedText("安排下次装车", "Programar próxima carga"))
                .setMessage(activity.pickLocalizedText("还没扫到的箱子留到下次装车？", "¿Dejar las cajas sin escanear para la próxima carga?"))
                .setPositiveButton(activity.pickLocalizedText("下次装车", "Próxima carga"), new DeliveryClickListener(2, activity))
                .setNegativeButton(activity.pickLocalizedText("取消", "Cancelar"), null).show();
    }

    /** The customer's mode could not be found out: the driver chooses it; the scans wait meanwhile. */
    public static void showModeChoiceDialog(DeliveryCheckScanActivity activity) {
        synchronized (activity.scanLock) {
            // Set under scanLock before the dialog shows; applyModeChoice clears it.
            activity.scanDispatching = true;
        }
        new AlertDialog.Builder(activity).setTitle(activity.pickLocalizedText("选择配送或托运", "Elija entrega o transporte"))
                .setPositiveButton(activity.pickLocalizedText("托运", "Transporte"), new DeliveryClickListener(0, activity))
                .setNegativeButton(activity.pickLocalizedText("配送", "Entrega"), new DeliveryClickListener(1, activity))
                .setOnCancelListener(new CancelHandler(0, activity)).show();
    }

    public static void applyModeChoice(DeliveryCheckScanActivity activity, String mode) {
        String customerKey;
        synchronized (activity.scanLock) {
            // heldScans keeps insertion order, so the choice applies to the customer held first.
            // With nothing held, the key is empty and no mode is remembered.
            customerKey = activity.heldScans.isEmpty() ? "" : activity.heldScans.keySet().iterator().next();
            activity.scanDispatching = false;
        }
        if (customerKey.length() > 0) activity.modeByCustomer.put(customerKey, mode);
        // The mode is switched before the held scans are requeued, so they are checked against
        // that mode's stored record.
        activity.switchMode(mode);
        resolveDeferredMode(activity, customerKey, mode);
    }

    /** The scans held while the customer's mode was asked for are checked now. */
    public static void resolveDeferredMode(DeliveryCheckScanActivity activity, String customerKey, String mode) {
        List<String> held;
        synchronized (activity.scanLock) {
            // Removing the list means a later call for the same customer finds nothing, so nothing
            // is requeued twice.
            held = activity.heldScans.remove(customerKey);
        }
        // Requeued scans go through applyEntries again, where modeByCustomer now answers modeOf
        // and they are not held a second time.
        if (held != null) activity.enqueueSync(held);
    }

    public static boolean isValidMode(String mode) {
        return "delivery".equals(mode) || "shipping".equals(mode);
    }

    /** The mode that the customer's transport profile names, or "". */
    public static String detectMode(DeliveryCheckScanActivity activity, JSONObject profile) {
        // Keys are tried in this order, and the first value that matches either list wins.
        // Example: with mode empty and deliveryMode " Transporte ", trimming and lowercasing give
        // "transporte", so the result is shipping.
        for (String key : new String[] {"mode", "deliveryMode", "serviceType", "suggestedMode", "historicalMode"}) {
            String value = profile.optString(key, "").trim().toLowerCase(Locale.ROOT);
            if (Arrays.asList("s", "shipping", "transport", "transporte", "托运").contains(value)) return "shipping";
            if (Arrays.asList("d", "delivery", "entrega", "配送").contains(value)) return "delivery";
        }
        // When no key holds a recognised value, the result is empty and the caller decides.
        return "";
    }

    public static boolean isTransportRoute(DeliveryCheckScanActivity activity, JSONObject profile) {
        String route = (profile.optString("route", "").trim() + " " + profile.optString("depotName", "").trim()).toLowerCase(Locale.ROOT);
        // The Chinese term matches anywhere in the text, the others only as whole words: "Cargo
        // Sur" matches, "cargos" does not.
        return route.contains("托运") || route.matches(".*\\b(?:transport|transporte|cargo|cyc)\\b.*");
    }

    public static JSONObject fetchProfile(DeliveryCheckScanActivity activity, ParsedAddress code) throws Exception {
        // Both lookups send the trimmed upload password; the profile URL is built from the label
        // alone.
        return MainActivity.requestFromServers(activity.getServerUrl(), MainActivity.buildTransportProfileUrl(null, code), activity.uploadPassword());
    }

    public static JSONObject fetchTransportOptions(DeliveryCheckScanActivity activity, JSONObject activeTask) throws Exception {
        return MainActivity.requestFromServers(activity.getServerUrl(), MainActivity.buildTransportOptionsUrl(null, activeTask), activity.uploadPassword());
    }

    public static List<String> buildServerUrls(String preferred) {
        return MainActivity.buildServerCandidates(preferred);
    }

    public static void mergeChecks(DeliveryCheckScanActivity activity, JSONObject serverRecord, JSONObject sentSnapshot) {
        // Without the flag, the server's copy must be strictly newer to replace the local one.
        mergeChecks(activity, serverRecord, sentSnapshot, false);
    }

    /** The server's copy of the current customer, when newer or when the server wins (completed on another phone), replaces the one here. */
    public static void mergeChecks(DeliveryCheckScanActivity activity, JSONObject serverRecord, JSONObject sentSnapshot, boolean serverWins) {
        JSONArray checks = serverRecord.optJSONArray("checks");
        // The key uses the mode of the snapshot that was sent, not the current mode, so the
        // matching record is updated even after a mode switch.
        String key = MainActivity.buildStateKey(DeliveryScanner.modeOf(sentSnapshot), activity.crewId, activity.date);
        // Locked on statePrefs like persistState, so persistState cannot write between this read
        // and the write-back.
        synchronized (activity.statePrefs) {
            JSONObject state = activity.loadState(key);
            JSONObject active = state.optJSONObject("active");
            for (int i = 0; checks != null && active != null && i < checks.length(); i++) {
                JSONObject check = checks.optJSONObject(i);
                // Entries for other deliveries are skipped. Example: with local updatedAt 1000, a
                // server copy at 1000 is skipped and one at 1500 replaces it; with serverWins, any
                // matching entry replaces it.
                if (!MainActivity.isSameDelivery(active, check) || !serverWins && check.optLong("updatedAt", 0L) <= active.optLong("updatedAt", 0L)) continue;
                try {
                    state.put("active", check);
                } catch (JSONException ignored) {
                }
                // commit writes synchronously, so the merged state is stored before the redraw
                // below is posted.
                activity.statePrefs.edit().putString(key, state.toString()).commit();
            }
        }
        activity.mainHandler.post(new DeliveryCheckTask(activity, 6));
    }

    /** Whether the server took the last check: shown with the sync status. */
    public static void setBusyOverlay(DeliveryCheckScanActivity activity, boolean ok) {
        // May be called from any thread; the status redraw is posted to the main thread.
        activity.serverReachable = ok;
        activity.mainHandler.post(new DeliveryCheckTask(activity, 5));
    }

    public static void refreshSyncStatus(DeliveryCheckScanActivity activity) {
        if (activity.syncText == null) return;
        // Passes Long.MAX_VALUE as the time, whereas flushPendingSync passes the current time.
        int pending = activity.eventStore.queryReadyCheckEvents(Long.MAX_VALUE).size();
        String last = activity.preferences.getString("deliveryCheckLastServerSyncAt", "");
        // The last-sync part shows characters 11 to 15 of the stored value, and is left out when
        // that value is shorter than 16 characters.
        activity.syncText.setText((activity.serverReachable ? "" : activity.pickLocalizedText("未联网 · ", "Sin conexión · "))
                + activity.pickLocalizedText("待同步 " + pending + " 条", "Pendientes " + pending)
                + (last.length() < 16 ? "" : activity.pickLocalizedText(" · 上次同步 ", " · Última sincronización ") + last.substring(11, 16)));
    }

    /** The typed (or keyboard scanner's) code is checked like a scanned one. */
    public static void submitEditText(DeliveryCheckScanActivity activity) {
        String text = cleanScanText(activity.hiddenInput.getText().toString());
        // Drops any pendingSaveTask run that is still waiting, since the field's text is taken
        // here.
        activity.mainHandler.removeCallbacks(activity.pendingSaveTask);
        // The field is cleared at once, so it is ready for the next code while the batch runs.
        activity.hiddenInput.setText("");
        // Text that is empty after cleaning is not queued, but task kind 1 is posted either way.
        if (text.length() > 0) activity.handleScanText(text);
        activity.mainHandler.post(new DeliveryCheckTask(activity, 1));
    }

    public static String customerKeyOrRut(DeliveryCheckScanActivity activity, JSONObject task) {
        String key = DeliveryScanner.customerKeyOf(task);
        // Falls back to the task's rut when it has no customer key; when both are missing the
        // result is empty.
        return key.length() > 0 ? key : task.optString("rut", "");
    }

    public static int scannedCount(JSONObject task) {
        // Example: totalBox 10 with 3 boxes remaining gives 7; a result that would be negative is
        // held at 0.
        return Math.max(0, task.optInt("totalBox", 0) - DeliveryScanner.countRemainingBoxes(task));
    }

    public static void updateStatusViews(DeliveryCheckScanActivity activity, JSONObject active) {
        int total = active.optInt("totalBox", 0);
        int scanned = scannedCount(active);
        activity.countText.setText(activity.scanCountText(active, scanned, total));
        // Example: total 8 with 5 scanned shows 3 missing; once scanned reaches the total, the
        // complete text shows instead.
        activity.remainingText.setText(scanned < total ? activity.pickLocalizedText("还差 " + (total - scanned) + " 箱", "Faltan " + (total - scanned) + " cajas")
                : activity.pickLocalizedText("贴纸完整", "Etiquetas completas"));
        activity.stateText.setText(activity.missingBoxText(active));
        JSONArray recent = active.optJSONArray("recentScans");
        // The newest scan is the array's last entry. An empty array gives index -1, for which
        // optJSONObject returns null, so the waiting text shows.
        JSONObject last = recent == null ? null : recent.optJSONObject(recent.length() - 1);
        activity.lastBoxText.setText(last == null ? activity.pickLocalizedText("等待第一张贴纸…", "Esperando la primera etiqueta…")
                : activity.pickLocalizedText("上一箱：", "Última caja: ") + last.optInt("box") + "/" + last.optInt("total"));
        activity.recentScansText.setText(activity.recentScansText(active));
        activity.nextLoadButton.setVisibility(View.VISIBLE);
        // The depot button is shown only for shipping checks.
        activity.transportButton.setVisibility("shipping".equals(DeliveryScanner.modeOf(active)) ? View.VISIBLE : View.GONE);
    }

    public static void updateBatchSummary(DeliveryCheckScanActivity activity, JSONObject state, JSONObject task) {
        JSONArray batches = task.optJSONArray("batches");
        JSONArray loads = task.optJSONArray("deliveryBatches");
        // A missing array counts as zero.
        activity.batchSummaryText.setText(activity.pickLocalizedText("批次 ", "Lotes ") + (batches == null ? 0 : batches.length())
                + activity.pickLocalizedText(" · 装车 ", " · Cargas ") + (loads == null ? 0 : loads.length()));
    }

    public static void updateAddressText(DeliveryCheckScanActivity activity, JSONObject task) {
        // Shipping checks show the depot name ("-" when absent) and the depot address; delivery
        // checks show company, address and comuna.
        activity.addressText.setText("shipping".equals(DeliveryScanner.modeOf(task))
                ? activity.pickLocalizedText("托运部：", "Transporte: ") + task.optString("transportDepotName", "-") + " · " + MainActivity.transportAddressOf(task)
                : task.optString("company", "") + " · " + task.optString("address", "") + " " + task.optString("comuna", ""));
    }

    // ActionRunnable kind 4 (a polled request's result) is posted by nothing in the app, so these stay unwritten.

    public static String requestKeyOf(DeliveryCheckScanActivity activity, JSONObject result) {
        throw new UnsupportedOperationException(NO_POLL);
    }

    public static void applyResult(DeliveryCheckScanActivity activity, JSONObject result) {
        throw new UnsupportedOperationException(NO_POLL);
    }

    public static void updateSummary(DeliveryCheckScanActivity activity, JSONObject result) {
        throw new UnsupportedOperationException(NO_POLL);
    }

    /**
     * A batch of codes, on uploadExecutor: each is checked against the stored customer as on the
     * delivery screen; the outcome is shown and heard, and a counted box goes to the server.
     */
    public static void applyEntries(DeliveryCheckScanActivity activity, ArrayList<String> rawTexts) {
        for (String raw : rawTexts) {
            String text = cleanScanText(raw);
            ParsedAddress code = parseScanCode(text);
            // Text that is not a label (a null code) is taken in the current mode, so the holding
            // branch only ever sees a parsed code.
            String mode = code == null ? activity.deliveryCheckMode : activity.modeOf(code);
            // An empty mode means the customer's mode is unknown in auto mode, so the text is held
            // until a lookup or the driver settles it.
            if (mode.length() == 0) {
                synchronized (activity.scanLock) {
                    activity.heldScans.computeIfAbsent(code.customerKey, key -> new ArrayList<>()).add(text);
                    // Only the first held scan of a customer starts a lookup; later ones are held
                    // and the loop moves on.
                    if (!activity.enqueuedKeys.add(code.customerKey)) continue;
                }
                activity.showStatus(activity.pickLocalizedText("正在确认配送或托运…", "Confirmando entrega o transporte…"));
                // SyncTask kind 1 runs after this batch, on the same single thread.
                activity.uploadExecutor.execute(new SyncTask(activity, code, code.customerKey, 1));
                continue;
            }
            // Switching first changes stateKey, so the state loaded next is that mode's record.
            if (!mode.equals(activity.deliveryCheckMode)) activity.switchMode(mode);
            JSONObject state = activity.loadState();
            ArrayList<ParsedAddress> requests = new ArrayList<>();
            requests.add(code);
            // Each label is scanned on its own against freshly loaded state and persisted before
            // the next label loads it, so results within one batch build on each other.
            BatchItem result = DeliveryScanner.scanBoxes(state, requests, mode, activity.autoMode, activity.operatorName());
            JSONObject active = state.optJSONObject("active");
            try {
                // If normalisation fails, the task stays as scanned; the state is saved either
                // way.
                DeliveryScanner.normalizeTask(mode, activity.operatorName(), active);
            } catch (JSONException ignored) {
            }
            activity.persistState(state);
            DeliveryDetails details = result.details;
            boolean refused = !"success".equals(details.orderId);
            // The status line shows one of the two texts the result carries, picked by language.
            activity.showStatus(activity.pickLocalizedText(details.comuna, details.batchKey));
            // Feedback kind is 1 for success, 4 for a wrong customer, 3 for an error and 2 for any
            // other refusal. Refusals carry one error message id; successes carry the status
            // message ids.
            activity.mainHandler.post(new ScanFeedbackTask(activity, refused, refused ? ("wrong_customer".equals(details.orderId) ? 4 : "error".equals(details.orderId) ? 3 : 2) : 1,
                    refused ? new int[] {DeliveryUploader.getErrorMessageId(details)} : DeliveryUploader.getStatusMessageIds(details.status, false)));
            // A positive retryCount marks a counted box, and the customer then goes to the outbox.
            // A customer that needs a transport address and has none also gets a depot lookup that
            // may apply a saved default.
            if (result.retryCount > 0 && active != null) {
                activity.saveCheckEvent(active);
                if (MainActivity.isTransportAddressRequired(active) && MainActivity.transportAddressOf(active).length() == 0) activity.syncTransportDepot(active, true);
            }
        }
        // After the batch, one redraw is posted, and setProcessing(true) reverses the false that
        // enqueueSync set when the codes were queued.
        activity.mainHandler.post(new DeliveryCheckTask(activity, 6));
        activity.setProcessing(true);
    }

    /** A label's mode: its own, the one found for its customer, the current customer's; in auto mode "" for a customer not known yet. */
    private String modeOf(ParsedAddress code) {
        // Example: a label without its own mode, for a customer who is neither in modeByCustomer
        // nor the active one, gives "" in auto mode and the current mode in strict mode.
        if (isValidMode(code.mode)) return code.mode;
        String known = modeByCustomer.get(code.customerKey);
        if (known != null) return known;
        JSONObject active = loadState().optJSONObject("active");
        return !autoMode || (active != null && code.customerKey.equals(DeliveryScanner.customerKeyOf(active))) ? deliveryCheckMode : "";
    }

    /** The stored check of this crew's day in the current mode: active, lastCompleted and history. */
    public final JSONObject loadState() {
        return loadState(stateKey());
    }

    private JSONObject loadState(String key) {
        try {
            // A missing key reads as an empty object, and so does stored text that is not valid
            // JSON.
            return new JSONObject(statePrefs.getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public final void persistState(JSONObject state) {
        synchronized (statePrefs) {
            // Locked on statePrefs, the same lock mergeChecks holds across its read and write.
            statePrefs.edit().putString(stateKey(), state.toString()).commit();
        }
    }

    public final void refreshState(JSONObject state) {
        mainHandler.post(new DeliveryCheckTask(this, 6));
    }

    /** The customer as it stands now goes to the check-event outbox, and on to the server. */
    public final void saveCheckEvent(JSONObject activeCopy) {
        try {
            // The device id comes from the stickerDeviceId preference and is empty when unset.
            JSONObject payload = MainActivity.checkEventOf(activeCopy, date, crewId, preferences.getString("stickerDeviceId", ""), operatorName());
            String taskKey = MainActivity.checkEventKeyOf(activeCopy);
            // The event is stored before its upload is started, so it is already in the outbox
            // when a send is first tried.
            eventStore.saveCheckEvent(taskKey, payload.optString("eventId"), payload);
            // The check is marked pending with an empty error and an empty sync time.
            markSyncState("pending", "", "", payload);
            // A JSON failure anywhere above drops this save silently.
            startSyncJob(taskKey);
        } catch (JSONException ignored) {
        }
    }

    /** Saves are at most one a second; immediate ones go at once. */
    public final void scheduleSave(JSONObject activeCopy, boolean immediate) {
        pendingActiveState = activeCopy;
        mainHandler.removeCallbacks(saveTask);
        // Example: 400 ms after the last save the wait is 600 ms; more than a second after it, the
        // wait is 0. Each call cancels the waiting run, so rapid calls merge into one save of the
        // newest copy.
        long wait = immediate ? 0L : Math.max(0L, 1000L - (System.currentTimeMillis() - lastSaveAt));
        mainHandler.postDelayed(saveTask, wait);
    }

    public final void markSyncState(String state, String error, String syncedAt, JSONObject snapshot) {
        MainActivity.markSyncState(statePrefs, MainActivity.buildStateKey(DeliveryScanner.modeOf(snapshot), crewId, date), state, error, syncedAt, snapshot);
        mainHandler.post(new DeliveryCheckTask(this, 5));
    }

    public final void startSyncJob(String taskKey) {
        CachedUploadResponse event = eventStore.findCheckEvent(taskKey);
        // When no event is stored, or an upload for this key is already queued, nothing new is
        // queued.
        if (event == null || !syncingEvents.add(taskKey)) return;
        try {
            uploadExecutor.execute(new SyncTask(this, event, taskKey, 2));
        } catch (RejectedExecutionException closed) {
            // After shutdown the executor rejects work; the marker is removed so the key does not
            // stay marked as syncing.
            syncingEvents.remove(taskKey);
        }
    }

    public final void scheduleSyncRetry() {
        // Only one retry pass is scheduled at a time.
        if (retryScheduled) return;
        retryScheduled = true;
        mainHandler.postDelayed(new DeliveryCheckTask(this, 11), syncRetryDelay);
        // Delays run 5, 10, 20 and 40 seconds, then stay at 60.
        syncRetryDelay = Math.min(syncRetryDelay * 2, 60000L);
    }

    public final void flushPendingSync() {
        // Every event ready at the current time gets a job; startSyncJob skips those already
        // queued.
        for (CachedUploadResponse event : eventStore.queryReadyCheckEvents(System.currentTimeMillis())) startSyncJob(event.taskKey);
    }

    public final void resumePendingDepotSync() {
        for (String key : preferences.getAll().keySet()) {
            // Each pending depot default is kept in preferences under its own prefixed key, and
            // the job receives that key's stored value.
            if (key.startsWith("transportDepotDefaultPending_")) syncTransportDefault(key);
        }
    }

    public final void syncTransportDefault(String pendingKey) {
        if (!syncingKeys.add(pendingKey)) return;
        try {
            uploadExecutor.execute(new SyncTask(this, pendingKey, preferences.getString(pendingKey, ""), 3));
        } catch (RejectedExecutionException closed) {
            syncingKeys.remove(pendingKey);
        }
    }

    /** The depot's address options of a shipping customer; a saved depot default may apply by itself. */
    public final void syncTransportDepot(JSONObject active, boolean autoApply) {
        // While a lookup is queued or running, further calls are ignored.
        if (loadingAddresses) return;
        loadingAddresses = true;
        try {
            uploadExecutor.execute(new BackgroundTask(this, active, autoApply, 0));
        } catch (RejectedExecutionException closed) {
            loadingAddresses = false;
        }
    }

    public final String getServerUrl() {
        String url = MainActivity.normalizeBaseUrl(preferences.getString("serverUrl", ""));
        // When the stored address normalises to empty, the built-in default is used.
        return url.length() == 0 ? MainActivity.DEFAULT_SERVER_URL : url;
    }

    private String uploadPassword() {
        return preferences.getString("uploadPassword", "").trim();
    }

    public final String operatorName() {
        String operator = getIntent().getStringExtra("deliveryCheckOperator");
        // Falls back to "delivery-check" when the extra is missing or empty.
        return operator == null || operator.length() == 0 ? "delivery-check" : operator;
    }

    /** Where the check of this crew's day in the current mode is kept, as MainActivity keeps it. */
    public final String stateKey() {
        return MainActivity.buildStateKey(deliveryCheckMode, crewId, date);
    }

    public final void appendTimeline(String type, String note, JSONObject task) {
        DeliveryScanner.appendTimeline(type, note, operatorName(), task);
    }

    public final void clearUiNotice() {
        if (hintText != null) hintText.setText("");
    }

    public final void switchMode(String mode) {
        // Anything but "shipping" becomes delivery. The field changes at once on the calling
        // thread, while the redraws are posted to the main thread.
        deliveryCheckMode = "shipping".equals(mode) ? "shipping" : "delivery";
        mainHandler.post(new DeliveryCheckTask(this, 2));
        mainHandler.post(new DeliveryCheckTask(this, 6));
    }

    /** The mode could not be found out: the driver is asked. */
    public final void scheduleNextScan() {
        mainHandler.post(new DeliveryCheckTask(this, 3));
    }

    /** A code from a handheld scanner, a keyboard or the hidden input. */
    public final void handleScanText(String text) {
        // Single codes use the same queue as batches, so all scans are applied in arrival order on
        // uploadExecutor.
        enqueueSync(Collections.singletonList(text));
    }

    /** Codes wait in pendingCodes until drainTask hands them to uploadExecutor as one batch. */
    public final void enqueueSync(List<String> texts) {
        synchronized (queueLock) {
            pendingCodes.addAll(texts);
            // If a batch is in flight, this asks for another run after it; otherwise the flag is
            // cleared.
            rerunRequested = batchInFlight;
            // drainTask is posted only once, however many codes arrive before it runs.
            if (!syncScheduled) {
                syncScheduled = true;
                mainHandler.post(drainTask);
            }
        }
        // The screen shows itself busy until applyEntries sets processing back.
        setProcessing(false);
    }

    public final void setProcessing(boolean ready) {
        // ActionTask kind 2 applies the flag on the main thread.
        mainHandler.post(new ActionTask(this, ready, 2));
    }

    /** A box's key in the frame de-duplication: customer, batch and box number. */
    public final String buildScanKey(ParsedAddress code, int sequence, int total) {
        // Two frames showing the same box give the same key, so a box is not counted twice.
        return code.customerKey + "|" + DeliveryScanner.boxKey(sequence, DeliveryScanner.buildBatchKey(total, code.orderId));
    }

    /** Frames without a code; every 30th asks the camera to focus again. */
    public final void countFrame() {
        // Example: the 30th, 60th and 90th frames without a code each ask for a refocus, without a
        // status message.
        if (++frameCounter % 30 == 0) requestRecognitionFocus(false);
    }

    public final void logQrFailure(Exception error) {
        Log.w("DeliveryCheckScan", "QR decoding failed", error);
    }

    public final void requestRecognitionFocus(boolean userInitiated) {
        // With no camera yet, or a focus request still running, nothing happens; task kind 9
        // carries out the request.
        if (camera == null || cameraStarting) return;
        cameraStarting = true;
        if (userInitiated) showStatus(pickLocalizedText("正在对焦…", "Enfocando…"));
        mainHandler.post(new DeliveryCheckTask(this, 9));
    }

    public final String missingBoxText(JSONObject task) {
        String missing = DeliveryScanner.describeScannedBoxes(task);
        // An empty description shows as "-".
        return missing.length() == 0 ? "-" : pickLocalizedText("缺少：", "Faltan: ") + missing;
    }

    public final CharSequence scanCountText(JSONObject task, int scanned, int total) {
        // Example: 5 of 5 shows a leading check mark before "5/5"; a total of 0 never shows it.
        // Shipping checks also add the sticker count for the scanned boxes.
        return (total > 0 && scanned >= total ? "✓ " : "") + scanned + "/" + total + pickLocalizedText(" 箱", " cajas")
                + ("shipping".equals(DeliveryScanner.modeOf(task)) ? pickLocalizedText(" · 贴纸 ", " · etiquetas ") + DeliveryScanner.stickerCount(scanned, "shipping") : "");
    }

    public final String recentScansText(JSONObject task) {
        StringBuilder text = new StringBuilder(pickLocalizedText("最近扫描（最多5条）", "Escaneos recientes (máx. 5)"));
        JSONArray recent = task.optJSONArray("recentScans");
        // Walks from the last entry backwards, so the newest scan is listed first; a missing array
        // skips the loop.
        for (int i = recent == null ? -1 : recent.length() - 1; i >= 0; i--) {
            JSONObject scan = recent.optJSONObject(i);
            // The detail text is used when present, otherwise the status.
            if (scan != null) text.append('\n').append(scan.optInt("box")).append('/').append(scan.optInt("total")).append(' ').append(scan.optString("detail", scan.optString("status")));
        }
        // With no scans, the heading is followed by a no-records line.
        return recent == null || recent.length() == 0 ? text.append(pickLocalizedText("\n暂无扫描记录", "\nSin registros")).toString() : text.toString();
    }

    public final void resetScan() {
        throw new UnsupportedOperationException(NO_POLL);
    }
}
