package com.norveza.deliveryupload;

import android.Manifest;
import android.app.Activity;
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
import android.util.Size;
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

import app.delivery.DeliveryCheckTask;
import app.delivery.DeliveryDatabase;
import app.delivery.EnterKeyListener;
import app.delivery.HandlerExecutor;
import app.delivery.IntentScanReceiver;
import app.delivery.LongClickListener;
import app.delivery.ParsedAddress;
import app.delivery.ScanClickListener;
import app.delivery.ScanOverlayView;
import app.delivery.ScanTextWatcher;
import app.delivery.SearchSubmitListener;
import app.delivery.SpanishVoicePlayer;
import app.delivery.ThermalStatusListener;

import com.google.common.util.concurrent.ListenableFuture;

import delivery.tasks.ActionRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Box check on the phone's camera: reads the customer's box labels frame by frame, counts them
 * against the total and hands the result back to MainActivity (result 2 with the mode and the state
 * key, result 3 to clear the customer).
 */
public class DeliveryCheckScanActivity extends Activity implements LifecycleOwner {
    private static final String CAMERA_CHECK = "not yet: Camera check screen: DeliveryCheckScanActivity";
    private static final int REQUEST_CAMERA_PERMISSION = 121;

    /** The marker that starts a box label's QR payload. */
    public static final Pattern qrPrefixPattern = Pattern.compile("(?i)YGO[2-5][|\\]]");
    /** The broadcast a handheld scanner is set to send, and the extras that may carry the code. */
    public static final String[] scanActions = {"com.norveza.deliveryupload.SCAN"};
    public static final String[] scanExtraKeys = {"data", "barcode"};

    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** One thread, so batches, the clear barrier and uploads run in order. */
    public final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
    public SharedPreferences preferences;
    public DeliveryDatabase eventStore;
    public SpanishVoicePlayer keyHandler;
    /** Handheld scanners' broadcasts, and the phone's overheating warnings. */
    public final IntentScanReceiver scanReceiver = new IntentScanReceiver(this, 0);
    public final ThermalStatusListener thermalListener = new ThermalStatusListener(this, 0);
    public ToneGenerator toneGenerator;

    public final Object queueLock = new Object();
    public final List<String> pendingUploads = new ArrayList<>();
    public boolean syncScheduled;
    public final DeliveryCheckTask drainTask = new DeliveryCheckTask(this, 0);
    public volatile boolean pendingFlushed;
    public volatile boolean rerunRequested;
    public final DeliveryCheckTask checkTimerTask = new DeliveryCheckTask(this, 7);
    public final DeliveryCheckTask pendingSaveTask = new DeliveryCheckTask(this, 10);
    public JSONObject pendingActiveState;
    public long lastSaveAt;
    public final Object scanLock = new Object();
    public boolean scanDispatching;
    public final Set<String> enqueuedKeys = new HashSet<>();
    public final Map<String, String> modeByCustomer = new HashMap<>();

    /** Finish requested: every frame end re-posts checkTimerTask until the result is handed back. */
    public volatile boolean recognizing;
    public boolean pendingSave;
    public boolean syncClosed;
    /** A frame is being decoded. */
    public volatile boolean cameraBound;
    /** A focus request is in flight. */
    public volatile boolean cameraStarting;
    public ProcessCameraProvider cameraProvider;
    public LifecycleCamera camera;
    public ImageAnalysis analyzer;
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

    public String deliveryCheckMode = "delivery";
    public String defaultMode = "delivery";
    public boolean autoMode;
    public String lastScanTextUnused = "";

    public final Set<String> syncingEvents = Collections.synchronizedSet(new HashSet<>());
    public final Set<String> syncingKeys = Collections.synchronizedSet(new HashSet<>());
    public long syncRetryDelay = 5000L;
    public boolean retryScheduled;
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
        preferences = getSharedPreferences("delivery-upload", MODE_PRIVATE);
        eventStore = new DeliveryDatabase(this, 0);
        keyHandler = new SpanishVoicePlayer(this, preferences);
        String mode = getIntent().getStringExtra("deliveryCheckMode");
        deliveryCheckMode = "shipping".equals(mode) ? "shipping" : "delivery";
        defaultMode = deliveryCheckMode;
        autoMode = "auto".equals(preferences.getString("deliveryCheckCustomerSwitchMode", "strict"));
        buildViews();
        IntentFilter filter = new IntentFilter();
        for (String action : scanActions) filter.addAction(action);
        registerReceiver(scanReceiver, filter, RECEIVER_EXPORTED);
        ((PowerManager) getSystemService(POWER_SERVICE)).addThermalStatusListener(thermalListener);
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
        cameraView.setImplementationMode(PreviewView.ImplementationMode.PERFORMANCE);
        cameraView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        cameraView.setOnClickListener(new ScanClickListener(this, 7));
        root.addView(cameraView, new FrameLayout.LayoutParams(-1, -1));
        root.addView(new ScanOverlayView(this), new FrameLayout.LayoutParams(-1, -1));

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
        panel.addView(hiddenInput, new LinearLayout.LayoutParams(-1, -2));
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

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        lockButton = addButton(actions, pickLocalizedText("出车前锁定总箱数", "Bloquear total antes de salir"), 3);
        nextLoadButton = addButton(actions, pickLocalizedText("下次装车", "Próxima carga"), 1);
        nextLoadButton.setOnLongClickListener(new LongClickListener(this, 0));
        transportButton = addButton(actions, pickLocalizedText("托运部地址", "Dirección de transporte"), 0);
        panel.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout finish = new LinearLayout(this);
        finish.setOrientation(LinearLayout.HORIZONTAL);
        addButton(finish, pickLocalizedText("缺少贴纸", "Etiquetas faltantes"), 2);
        clearButton = addButton(finish, pickLocalizedText("清除当前客户", "Borrar cliente"), 5);
        addButton(finish, pickLocalizedText("完成", "Listo"), 4);
        addButton(finish, pickLocalizedText("关闭", "Cerrar"), 6);
        panel.addView(finish, new LinearLayout.LayoutParams(-1, -2));
        root.addView(panel, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        setContentView(root);
    }

    private TextView addText(LinearLayout parent, int sizeSp, int color) {
        TextView view = new TextView(this);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        parent.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    private Button addButton(LinearLayout parent, String label, int kind) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setOnClickListener(new ScanClickListener(this, kind));
        parent.addView(button, new LinearLayout.LayoutParams(0, dp(48), 1.0f));
        return button;
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(this);
        providerFuture.addListener(new ActionRunnable(this, providerFuture, 3, false), new HandlerExecutor(0, this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA_PERMISSION) return;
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
    }

    @Override
    public void onPause() {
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
        if (analyzer != null) analyzer.clearAnalyzer();
        if (cameraProvider != null) cameraProvider.unbindAll();
        if (toneGenerator != null) toneGenerator.release();
        unregisterReceiver(scanReceiver);
        ((PowerManager) getSystemService(POWER_SERVICE)).removeThermalStatusListener(thermalListener);
        keyHandler.stop();
        mainHandler.removeCallbacksAndMessages(null);
        uploadExecutor.shutdown();
        super.onDestroy();
    }

    /** Preview on cameraView and an analysis whose frames go to the barcode reader. */
    public static void bindCamera(DeliveryCheckScanActivity activity, ProcessCameraProvider provider) {
        if (provider == null || activity.cameraView == null || activity.isFinishing()) return;
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(activity.cameraView.getSurfaceProvider());
        ImageAnalysis analysis = new ImageAnalysis.Builder().setTargetResolution(new Size(1280, 720))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
        analysis.setAnalyzer(activity.uploadExecutor, activity::analyzeFrame);
        provider.unbindAll();
        activity.camera = provider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
        activity.analyzer = analysis;
        activity.lastCaptureAt = System.currentTimeMillis();
        activity.showStatus(activity.pickLocalizedText("请把箱子贴纸二维码对准扫描框。", "Apunte al código QR de la etiqueta."));
    }

    public final void analyzeFrame(ImageProxy image) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    // ---- language, status, sizes ----

    public final String pickLocalizedText(String zh, String es) {
        return "es".equals(preferences == null ? "zh" : preferences.getString("language", "zh")) ? es : zh;
    }

    /** Safe from any thread: the text lands on statusText through the main thread. */
    public final void showStatus(String text) {
        lastStatusAt = System.currentTimeMillis();
        mainHandler.post(new ActionRunnable(this, text, 7, false));
    }

    public final String describeError(Exception error) {
        String message = error.getMessage();
        return message == null || message.length() == 0 ? error.getClass().getSimpleName() : message;
    }

    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // ---- scanning ----

    public static String cleanScanText(String raw) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static ParsedAddress parseScanCode(String text) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static String nowIsoTimestamp() {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static void normalizeBatches(JSONObject task) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static void showNextLoadDialog(DeliveryCheckScanActivity activity) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static void showModeChoiceDialog(DeliveryCheckScanActivity activity) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static void applyModeChoice(DeliveryCheckScanActivity activity, String mode) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static void resolveDeferredMode(DeliveryCheckScanActivity activity, String customerKey, String mode) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static boolean isValidMode(String mode) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static String detectMode(DeliveryCheckScanActivity activity, JSONObject profile) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static boolean isTransportRoute(DeliveryCheckScanActivity activity, JSONObject profile) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static JSONObject fetchProfile(DeliveryCheckScanActivity activity, ParsedAddress code) throws Exception {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static JSONObject fetchTransportOptions(DeliveryCheckScanActivity activity, JSONObject activeTask) throws Exception {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static List<String> buildServerUrls(String preferred) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static void mergeChecks(DeliveryCheckScanActivity activity, JSONObject serverRecord, JSONObject sentSnapshot) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static void setBusyOverlay(DeliveryCheckScanActivity activity, boolean ok) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static void refreshSyncStatus(DeliveryCheckScanActivity activity) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static void submitEditText(DeliveryCheckScanActivity activity) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static String customerKeyOrRut(DeliveryCheckScanActivity activity, JSONObject task) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static int scannedCount(JSONObject task) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static void updateStatusViews(DeliveryCheckScanActivity activity, JSONObject active) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static void updateBatchSummary(DeliveryCheckScanActivity activity, JSONObject state, JSONObject task) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static void updateAddressText(DeliveryCheckScanActivity activity, JSONObject task) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static String requestKeyOf(DeliveryCheckScanActivity activity, JSONObject result) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static void applyResult(DeliveryCheckScanActivity activity, JSONObject result) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static void updateSummary(DeliveryCheckScanActivity activity, JSONObject result) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public static void applyEntries(DeliveryCheckScanActivity activity, ArrayList<String> rawTexts) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final JSONObject loadState() {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final void persistState(JSONObject state) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final void refreshState(JSONObject state) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final void saveCheckEvent(JSONObject activeCopy) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final void scheduleSave(JSONObject activeCopy, boolean immediate) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final void markSyncState(String state, String error, String syncedAt, JSONObject snapshot) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final void startSyncJob(String taskKey) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final void scheduleSyncRetry() {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final void flushPendingSync() {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final void resumePendingDepotSync() {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final void syncTransportDefault(String pendingKey) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final void syncTransportDepot(JSONObject active, boolean autoApply) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final String getServerUrl() {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final String operatorName() {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final String stateKey() {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final void appendTimeline(String type, String note, JSONObject task) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final void clearUiNotice() {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final void switchMode(String mode) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final void scheduleNextScan() {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final void handleScanText(String text) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final void enqueueSync(List<String> texts) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final void setProcessing(boolean ready) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final String buildScanKey(ParsedAddress code, int sequence, int total) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final void countFrame() {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final void logQrFailure(Exception error) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final void requestRecognitionFocus(boolean userInitiated) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final String missingBoxText(JSONObject task) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final CharSequence scanCountText(JSONObject task, int scanned, int total) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final String recentScansText(JSONObject task) {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }

    public final void resetScan() {
        throw new UnsupportedOperationException(CAMERA_CHECK);
    }
}
