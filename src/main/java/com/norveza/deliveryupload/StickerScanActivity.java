package com.norveza.deliveryupload;

import callbacks.LocationCallback;

import app.delivery.ButtonClickListener;
import app.delivery.ContainerLayout;
import app.delivery.HandlerExecutor;
import app.delivery.ImageFrame;
import app.delivery.MediaCompletionListener;
import app.delivery.MiscUtils;
import app.delivery.ScanOverlayView2;
import app.delivery.StickerScanCallback;
import app.delivery.StickerScanStarter;
import app.delivery.TimedEntry;
import app.delivery.ValueHolder;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Size;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.LifecycleCamera;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.camera.view.PreviewView.ImplementationMode;
import androidx.camera.view.PreviewView.ScaleType;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.googlecode.tesseract.android.TessBaseAPI;

import delivery.tasks.ActionRunnable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StickerScanActivity extends Activity implements LifecycleOwner {
    public static final Pattern TAX_NUMBER_PATTERN = Pattern.compile("(\\d{7,8})\\s*[-.]?\\s*([0-9Kk])");
    public static final Pattern NINE_DIGIT_PATTERN = Pattern.compile("(?<!\\d)(9\\d{8})(?!\\d)");

    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public SharedPreferences preferences;

    public PreviewView previewView;
    public ProcessCameraProvider cameraProvider;
    public LifecycleCamera lifecycleCamera;
    public ImageAnalysis imageAnalysis;
    public TextRecognizer textRecognizer;
    public BarcodeScanner barcodeScanner;
    public TessBaseAPI tesseract;
    public boolean tesseractReady;
    public TextView hintText;
    public ToneGenerator toneGenerator;
    public MediaPlayer mediaPlayer;

    public volatile boolean analyzing;
    public volatile boolean scanFinished;
    public volatile boolean promptPending;
    public long lastFrameTime;
    public long lastHintTime;
    public long lastSuccessTime;
    public String lastCode = "";
    public int confirmCount;
    public int retryCount;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("delivery-upload", MODE_PRIVATE);
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);

        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        previewView = new PreviewView(this);
        previewView.setImplementationMode(ImplementationMode.PERFORMANCE);
        previewView.setScaleType(ScaleType.FILL_CENTER);
        root.addView(previewView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(new ScanOverlayView2(this, this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        TextView title = new TextView(this);
        title.setText("手机相机扫描贴纸二维码");
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(dpToPx(12), dpToPx(18), dpToPx(12), dpToPx(10));
        root.addView(title, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        ContainerLayout card = new ContainerLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dpToPx(18), dpToPx(14), dpToPx(18), dpToPx(18));
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(0xDD0B1F33);
        cardBackground.setCornerRadius(dpToPx(18));
        card.setBackground(cardBackground);

        hintText = new TextView(this);
        hintText.setText("请扫描白色税号贴纸上的二维码；其他包装二维码不会作为税号。");
        hintText.setTextColor(Color.WHITE);
        hintText.setTextSize(15);
        hintText.setGravity(Gravity.CENTER);
        card.addView(hintText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button cancel = new Button(this);
        cancel.setText("取消");
        cancel.setTextColor(Color.WHITE);
        cancel.setTextSize(16);
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(0xFF165DB7);
        buttonBackground.setCornerRadius(dpToPx(12));
        cancel.setBackground(buttonBackground);
        cancel.setOnClickListener(new ButtonClickListener(8, this));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(46));
        buttonParams.setMargins(0, dpToPx(12), 0, 0);
        card.addView(cancel, buttonParams);

        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        cardParams.setMargins(dpToPx(18), 0, dpToPx(18), dpToPx(24));
        root.addView(card, cardParams);
        setContentView(root);

        textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        int[] formats = {1, 256, 2, 16, 32, 64, 512, 1024};
        barcodeScanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder().setBarcodeFormats(formats[0], formats).build());

        ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(this);
        providerFuture.addListener(new ActionRunnable(this, providerFuture, 27, false), new HandlerExecutor(1, this));
        executor.execute(new StickerScanStarter(this, 1));
    }

    @Override
    public final void onStart() {
        super.onStart();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public final void onResume() {
        super.onResume();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public final void onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    public final void onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        promptPending = false;
        if (imageAnalysis != null) {
            try {
                imageAnalysis.clearAnalyzer();
            } catch (Exception ignored) {
            }
            imageAnalysis = null;
        }
        if (cameraProvider != null) {
            try {
                cameraProvider.unbindAll();
            } catch (Exception ignored) {
            }
            cameraProvider = null;
        }
        lifecycleCamera = null;
        executor.shutdownNow();
        if (textRecognizer != null) {
            try {
                textRecognizer.close();
            } catch (Exception ignored) {
            }
            textRecognizer = null;
        }
        if (barcodeScanner != null) {
            try {
                barcodeScanner.close();
            } catch (Exception ignored) {
            }
            barcodeScanner = null;
        }
        synchronized (this) {
            if (tesseract != null) {
                try {
                    tesseract.end();
                } catch (Exception ignored) {
                }
                tesseract = null;
                tesseractReady = false;
            }
        }
        if (toneGenerator != null) {
            try {
                toneGenerator.release();
            } catch (Exception ignored) {
            }
            toneGenerator = null;
        }
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception ignored) {
            }
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public final LifecycleRegistry getLifecycle() {
        return lifecycleRegistry;
    }

    public static void bindCamera(StickerScanActivity activity, ProcessCameraProvider provider) {
        if (provider == null || activity.previewView == null) {
            return;
        }
        activity.retryCount = 0;
        Preview.Builder previewBuilder = new Preview.Builder();
        Preview preview = previewBuilder.build();
        preview.setSurfaceProvider(activity.previewView.getSurfaceProvider());

        ImageAnalysis.Builder analysisBuilder = new ImageAnalysis.Builder();
        analysisBuilder.setTargetResolution(new Size(1600, 900));
        analysisBuilder.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);
        ImageAnalysis analysis = analysisBuilder.build();
        activity.imageAnalysis = analysis;
        LocationCallback callback = new LocationCallback(4, activity);
        analysis.setAnalyzer(activity.executor, callback);
        try {
            provider.unbindAll();
            LifecycleCamera camera = provider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, activity.imageAnalysis);
            activity.lifecycleCamera = camera;
            try {
                ZoomState zs = camera.getCameraInfo().getZoomState().getValue();
                if (zs != null && zs.getMaxZoomRatio() > 1.0f) activity.lifecycleCamera.getCameraControl().setZoomRatio(Math.min(1.1f, zs.getMaxZoomRatio()));
            } catch (Exception ignored) {}
            activity.showFocusHint();
            activity.showStatus("正在识别二维码，请把贴纸二维码对准扫描框。");
        } catch (Exception e) {
            activity.showStatus("相机绑定失败：" + describeError(e));
        }
    }

    public static ImageFrame toCapturedFrame(ImageProxy image, long durationMs) {
        Bitmap source = null;
        Bitmap copy = null;
        ImageFrame frame;
        try {
            source = planeToBitmap(image);
            if (source == null) return null;
            copy = source.copy(Bitmap.Config.ARGB_8888, false);
            frame = new ImageFrame(copy, durationMs);
        } catch (Throwable error) {
            if (copy != null && !copy.isRecycled()) copy.recycle();
            if (source != null) source.recycle();
            throw error;
        }
        source.recycle();
        return frame;
    }

    public static Bitmap planeToBitmap(ImageProxy image) {
        ImageProxy android = image;
        if (android.getPlanes().length == 0) return null;
        ImageProxy.PlaneProxy plane = android.getPlanes()[0];
        int rot = image.getImageInfo().getRotationDegrees() % 360;
        if (rot < 0) rot += 360;
        int w = image.getWidth();
        int h = image.getHeight();
        int rw = rot == 90 || rot == 270 ? h : w;
        int rh = rot == 90 || rot == 270 ? w : h;
        RectF tight = computeGuideRect(rw, rh);
        float padX = tight.width() * 0.03f;
        float padY = tight.height() * 0.14f;
        int left = clamp(Math.round(tight.left - padX), 0, rw - 2);
        int top = clamp(Math.round(tight.top - padY), 0, rh - 2);
        int right = clamp(Math.round(tight.right + padX), left + 2, rw);
        int bottom = clamp(Math.round(tight.bottom + padY), top + 2, rh);
        int cw = right - left;
        int ch = bottom - top;
        if (cw <= 1 || ch <= 1) return null;

        int[] pixels = new int[cw * ch];
        for (int y = 0; y < ch; y++) {
            int ay = top + y;
            int pixelOffset = y * cw;
            for (int x = 0; x < cw; x++) {
                int ax = left + x;
                int sx = ax;
                int sy = ay;
                // Map the upright crop position back to the sensor's luminance plane.
                if (rot == 90) {
                    sx = ay;
                    sy = h - 1 - ax;
                } else if (rot == 180) {
                    sx = w - 1 - ax;
                    sy = h - 1 - ay;
                } else if (rot == 270) {
                    sx = w - 1 - ay;
                    sy = ax;
                }
                sx = clamp(sx, 0, w - 1);
                sy = clamp(sy, 0, h - 1);
                ByteBuffer buffer = plane.getBuffer();
                int index = plane.getRowStride() * sy + Math.max(1, plane.getPixelStride()) * sx;
                int gray = index >= 0 && index < buffer.limit() ? buffer.get(index) & 0xFF : 0;
                pixels[pixelOffset + x] = 0xFF000000 | (gray << 16) | (gray << 8) | gray;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, cw, 0, 0, cw, ch);
        return bitmap;
    }

    public static int clamp(int value, int min, int max) {
        return max < min ? min : value < min ? min : value > max ? max : value;
    }

    public static RectF computeGuideRect(int width, int height) {
        float boxWidth = width * 0.86f;
        float boxHeight = Math.min(height * 0.18f, boxWidth * 0.24f);
        float left = (width - boxWidth) * 0.5f;
        float top = height * 0.42f;
        return new RectF(left, top, left + boxWidth, top + boxHeight);
    }

    public final void analyzeFrame(ImageFrame frame) {
        if (!preprocess(frame)) {
            skipFrame(frame);
            return;
        }
        TextRecognizer detector = textRecognizer;
        if (detector == null) {
            publishOcrResult(frame, "", "ML Kit 未初始化");
            return;
        }
        Bitmap bitmap = (Bitmap) frame.secondary;
        InputImage mlImage = InputImage.fromBitmap(bitmap, 0);
        Task<Text> task = detector.process(mlImage);
        task.addOnSuccessListener(executor, new StickerScanCallback(this, frame, 3));
        task.addOnFailureListener(executor, new StickerScanCallback(this, frame, 2));
    }

    public final void publishOcrResult(ImageFrame frame, String mlText, String mlError) {
        try {
            String tessText = recognizeWithTesseract((Bitmap) frame.tertiary);
            String report = buildDebugReport(mlText, tessText, mlError);
            onResultReceived(new TimedEntry(parseTaxNumber(report), containsTaxNumber(report), report, elapsedMillis(frame)));
        } catch (Exception tessError) {
            String error = mlError == null ? "" : mlError + "\n";
            error += "Tesseract 失败：" + describeError(tessError);
            String report = buildDebugReport(mlText, "", error);
            onResultReceived(new TimedEntry(parseTaxNumber(report), containsTaxNumber(report), report, elapsedMillis(frame)));
        } finally {
            frame.recycleBitmaps();
        }
    }

    public final void skipFrame(ImageFrame frame) {
        frame.recycleBitmaps();
        if (!scanFinished) analyzing = false;
    }

    public static long elapsedMillis(ImageFrame frame) {
        return Math.max(0, System.currentTimeMillis() - frame.durationMs);
    }

    public static boolean preprocess(ImageFrame frame) {
        if (frame.primary == null) return false;
        if (frame.secondary != null && frame.tertiary != null) return true;
        Bitmap cropped = null;
        try {
            cropped = cropToTextBand((Bitmap) frame.primary);
            frame.secondary = scaleBitmap(cropped);
            frame.tertiary = binarize(cropped);
            return frame.secondary != null;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (cropped != null && cropped != frame.primary && !cropped.isRecycled()) cropped.recycle();
        }
    }

    // Keeps the tallest band of rows with enough dark pixels, then trims the columns around it.
    public static Bitmap cropToTextBand(Bitmap source) {
        if (source == null) return null;
        int w = source.getWidth();
        int h = source.getHeight();
        if (w < 80 || h < 28) return source;

        int scanStepY = Math.max(1, h / 160);
        int scanStepX = Math.max(1, w / 360);
        int minDarkPixels = Math.max(4, (w / scanStepX) / 14);
        int bestTop = -1;
        int bestBottom = -1;
        int runTop = -1;
        for (int y = 0; y < h; y += scanStepY) {
            int dark = 0;
            for (int x = 0; x < w; x += scanStepX) {
                if (luminance(source.getPixel(x, y)) < 135) dark++;
            }
            boolean line = dark >= minDarkPixels;
            if (line && runTop < 0) runTop = y;
            if (!line || y + scanStepY >= h) {
                if (runTop >= 0) {
                    int runBottom = line ? Math.min(h, y + scanStepY) : y;
                    if (bestTop < 0 || runBottom - runTop > bestBottom - bestTop) {
                        bestTop = runTop;
                        bestBottom = runBottom;
                    }
                    runTop = -1;
                }
            }
        }
        if (bestTop < 0 || bestBottom <= bestTop) return source;

        int margin = Math.max(0, h / 12);
        bestTop = clamp(bestTop - margin, 0, h - 2);
        bestBottom = clamp(bestBottom + margin, bestTop + 2, h);
        int cropHeight = bestBottom - bestTop;

        int minX = w;
        int maxX = 0;
        int colStep = Math.max(1, w / 360);
        int colRows = Math.max(1, cropHeight / 80);
        for (int y = bestTop; y < bestBottom; y += colRows) {
            for (int x = 0; x < w; x += colStep) {
                if (luminance(source.getPixel(x, y)) < 135) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                }
            }
        }
        if (maxX <= minX) return source;
        int sideMargin = Math.max(0, w / 18);
        minX = clamp(minX - sideMargin, 0, w - 2);
        maxX = clamp(maxX + sideMargin, minX + 2, w);
        if (maxX - minX < w * 0.35f || cropHeight < h * 0.18f) return source;
        return Bitmap.createBitmap(source, minX, bestTop, maxX - minX, cropHeight);
    }

    public static Bitmap scaleBitmap(Bitmap source) {
        if (source == null) return null;
        if (source.getWidth() >= 1000) return source.copy(Bitmap.Config.ARGB_8888, false);
        float ratio = Math.min(1.45f, 1000f / Math.max(1, source.getWidth()));
        return Bitmap.createScaledBitmap(source, Math.round(source.getWidth() * ratio), Math.round(source.getHeight() * ratio), true);
    }

    public static Bitmap binarize(Bitmap source) {
        Bitmap scaled = scaleBitmap(source);
        Bitmap output = Bitmap.createBitmap(scaled.getWidth(), scaled.getHeight(), Bitmap.Config.ARGB_8888);
        int width = scaled.getWidth();
        int height = scaled.getHeight();
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] histogram = new int[256];
        int[] gray = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int value = luminance(pixels[i]);
            gray[i] = value;
            histogram[value]++;
        }
        int threshold;
        if (pixels.length > 0) {
            // Otsu's method over the luminance histogram.
            int total = pixels.length;
            long sum = 0;
            for (int t = 0; t < 256; t++) sum += t * (long) histogram[t];
            long sumB = 0;
            int wB = 0;
            double maxVariance = 0;
            int bestThreshold = 155;
            for (int t = 0; t < 256; t++) {
                wB += histogram[t];
                if (wB == 0) continue;
                int wF = total - wB;
                if (wF == 0) break;
                sumB += t * (long) histogram[t];
                double mB = sumB / (double) wB;
                double mF = (sum - sumB) / (double) wF;
                double variance = wB * (double) wF * (mB - mF) * (mB - mF);
                if (variance > maxVariance) {
                    maxVariance = variance;
                    bestThreshold = t;
                }
            }
            threshold = clamp(bestThreshold, 105, 210);
        } else {
            threshold = 155;
        }
        for (int i = 0; i < gray.length; i++) {
            pixels[i] = gray[i] > threshold ? 0xFFFFFFFF : 0xFF000000;
        }
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        if (scaled != source) scaled.recycle();
        return output;
    }

    public static int luminance(int color) {
        int r = (color >> 16) & 255;
        int g = (color >> 8) & 255;
        int b = color & 255;
        return (r * 30 + g * 59 + b * 11) / 100;
    }

    public final synchronized String recognizeWithTesseract(Bitmap bitmap) throws IOException {
        String text;
        initTesseract();
        tesseract.setImage(bitmap);
        text = tesseract.getUTF8Text();
        tesseract.clear();
        return text == null ? "" : text;
    }

    public final synchronized void initTesseract() throws IOException {
        if (tesseractReady && tesseract != null) return;
        copyTessData();
        TessBaseAPI api = new TessBaseAPI();
        File base = new File(getFilesDir(), "tesseract");
        if (!api.init(base.getAbsolutePath(), "eng")) {
            api.end();
            throw new IOException("Tesseract init failed");
        }
        api.setVariable("tessedit_char_whitelist", "0123456789Kk");
        api.setVariable("load_system_dawg", "0");
        api.setVariable("load_freq_dawg", "0");
        api.setVariable("classify_bln_numeric_mode", "1");
        api.setVariable("tessedit_do_invert", "0");
        api.setVariable("user_defined_dpi", "300");
        api.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SINGLE_LINE);
        tesseract = api;
        tesseractReady = true;
    }

    public final void copyTessData() throws IOException {
        File tessDir = new File(new File(getFilesDir(), "tesseract"), "tessdata");
        if (!tessDir.exists() && !tessDir.mkdirs()) throw new IOException("Cannot create tessdata folder");
        File out = new File(tessDir, "eng.traineddata");
        if (out.exists() && out.length() > 1024 * 1024) return;
        try (InputStream input = getAssets().open("eng.traineddata"); FileOutputStream output = new FileOutputStream(out)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
        }
    }

    public final void onResultReceived(TimedEntry scan) {
        if (scanFinished) return;
        try {
            String num = scan.name;
            if (num.length() > 0) {
                if (num.equals(lastCode)) {
                    confirmCount++;
                    if (confirmCount >= 2) {
                        scanFinished = true;
                        playFeedback();
                        playSpanishVoice();
                        mainHandler.post(new ActionRunnable(this, scan, 28, false));
                        return;
                    }
                } else {
                    lastCode = num;
                    confirmCount = 1;
                }
                showFocusHint();
                showStatus("已识别：" + scan.name + "，请保持不动再确认一次。");
                return;
            }
            if (scan.enabled) {
                showFocusHint();
                showStatus("看到疑似税号，正在对焦确认。");
                return;
            }
            String hint = buildBoxMessage(scan.value);
            showStatus(hint.length() > 0 ? hint : "正在扫描，请把税号对准扫描框。");
        } finally {
            if (!scanFinished) analyzing = false;
        }
    }

    public final void showFocusHint() {
        long now = System.currentTimeMillis();
        if (lifecycleCamera == null || previewView == null || promptPending || now - lastHintTime < 650) return;
        lastHintTime = now;
        promptPending = true;
        mainHandler.post(new StickerScanStarter(this, 0));
    }

    public final void showStatus(String message) {
        mainHandler.post(new ActionRunnable(this, message, 26, false));
    }

    public final int dpToPx(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void playFeedback() {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                String intensity = preferences == null ? "normal" : preferences.getString("vibrationIntensity", "normal");
                if (!"off".equals(intensity)) {
                    long duration = "strong".equals(intensity) ? 135 : 95;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(
                            VibrationEffect.createOneShot(
                                duration,
                                "strong".equals(intensity) ? 255 : 190
                            )
                        );
                    } else {
                        vibrator.vibrate(duration);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        if (preferences == null || !preferences.getBoolean("scanSoundEnabled", true)) return;
        try {
            if (toneGenerator == null) toneGenerator = new ToneGenerator(5, 100);
            toneGenerator.startTone(24, 140);
        } catch (Exception ignored) {
        }
    }

    public final void playSpanishVoice() {
        if (preferences == null || !preferences.getBoolean("spanishVoiceEnabled", false)) return;
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = MediaPlayer.create(this, R.raw.scan_odo_quality_spanish);
            if (mediaPlayer == null) return;
            mediaPlayer.setOnCompletionListener(new MediaCompletionListener(1, this));
            mediaPlayer.start();
        } catch (Exception ignored) {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.release();
                } catch (Exception ignored2) {
                }
                mediaPlayer = null;
            }
        }
    }

    public static String buildDebugReport(String mlText, String tessText, String error) {
        StringBuilder builder = new StringBuilder();
        if (mlText != null && mlText.trim().length() > 0) builder.append("MLKit:\n").append(mlText.trim()).append('\n');
        if (tessText.trim().length() > 0) builder.append("Tesseract:\n").append(tessText.trim()).append('\n');
        if (error != null && error.trim().length() > 0) builder.append("Error:\n").append(error.trim());
        return builder.toString();
    }

    public static String parseTaxNumber(String text) {
        if (text == null) return "";
        String barcode = "";
        String normalized = normalizePayload(text);
        if (normalized.length() != 0) {
            String[] parts = normalized.split("[|\\]]", -1);
            int index = normalized.regionMatches(true, 0, "YGO5", 0, 4) ? 3 : 2;
            if (parts.length > index) {
                String digits = parts[index];
                digits = digits == null ? "" : digits.trim().toUpperCase(Locale.ROOT);
                digits = digits.replaceAll("[^0-9K]", "");
                if (digits.length() >= 8 && digits.length() <= 9) {
                    String candidate = digits.substring(0, digits.length() - 1)
                        + "-"
                        + digits.substring(digits.length() - 1);
                    if (isValidChecksum(candidate)) barcode = candidate;
                }
            }
        }
        if (barcode.length() > 0) return barcode;
        ValueHolder result = scanCandidatesByLine(text, false);
        if (result.hasText()) return (String) result.value;
        result = scanCandidatesByLine(text, true);
        if (result.hasText()) return (String) result.value;
        return "";
    }

    public static ValueHolder scanCandidatesByLine(String text, boolean loose) {
        if (text == null) return new ValueHolder(-1, "");
        ValueHolder best = new ValueHolder(-1, "");
        String[] lines = text.split("\\R+");
        for (String line : lines) {
            best = pickBetter(best, scanCandidates(0, line, loose));
        }
        if (best.hasText()) return best;
        return scanCandidates(-80, text, loose);
    }

    // Larger, wider text boxes get a higher starting score.
    public static ValueHolder scanRecognizedText(Text.Line element, boolean loose) {
        String text = element.getText();
        if (text == null) text = "";
        Rect box = element.getBoundingBox();
        int bonus = 0;
        if (box != null) {
            bonus = Math.max(0, box.width()) / 12 + Math.max(0, box.height()) * 3;
        }
        return scanCandidates(bonus, text, loose);
    }

    public static ValueHolder scanCandidates(int bonus, String source, boolean loose) {
        if (source == null) return new ValueHolder(-1, "");
        int usefulChars = 0;
        String check = source.toUpperCase(Locale.ROOT);
        for (int i = 0; i < check.length(); i++) {
            char ch = check.charAt(i);
            if (Character.isDigit(ch) || ch == 'K' || ch == 'Q' || ch == 'O' || ch == 'I' || ch == 'L' || ch == '|' || ch == 'S' || ch == 'B' || ch == 'Z') {
                usefulChars++;
            }
        }
        if (usefulChars < 8) return new ValueHolder(-1, "");

        ValueHolder best = new ValueHolder(-1, "");
        String searchable = loose ? normalizeDigits(source) : source.toUpperCase(Locale.ROOT);
        searchable = searchable.replaceAll("[^0-9Kk\\s\\-.]", " ");
        Matcher hyphen = TAX_NUMBER_PATTERN.matcher(searchable);
        while (hyphen.find()) {
            String candidate = hyphen.group(1) + "-" + hyphen.group(2).toUpperCase(Locale.ROOT);
            if (!isValidChecksum(candidate)) continue;
            int score = scoreCandidate(source, searchable.substring(hyphen.start(), hyphen.end()), loose, bonus);
            best = pickBetter(best, new ValueHolder(score, candidate));
        }

        String upper = source.toUpperCase(Locale.ROOT);
        String regex = loose ? "[^0-9KQOIL|SBZ]+" : "[^0-9K]+";
        upper = upper.replaceAll(regex, " ").trim();
        String[] tokens = upper.length() == 0 ? new String[0] : upper.split("\\s+");
        for (String token : tokens) {
            if (token.length() < 8 || token.length() > 14) continue;
            String normalized = loose ? normalizeDigits(token) : token.toUpperCase(Locale.ROOT);
            String digits = normalized.replaceAll("[^0-9K]", "");
            // First run of 8 digits plus a digit or K with a valid check digit; a 7-digit body only for 8-char input.
            String candidate = "";
            if (digits.length() >= 8) {
                search:
                for (int length = 9; length >= 8; length--) {
                    if (length == 8 && digits.length() != 8) continue;
                    for (int start = 0; start <= digits.length() - length; start++) {
                        String piece = digits.substring(start, start + length);
                        boolean numeric = true;
                        for (int i = 0; i < length - 1; i++) {
                            if (!Character.isDigit(piece.charAt(i))) {
                                numeric = false;
                                break;
                            }
                        }
                        char verifier = piece.charAt(length - 1);
                        if (!numeric || (!Character.isDigit(verifier) && verifier != 'K')) continue;
                        String body = piece.substring(0, length - 1);
                        String next = body + "-" + verifier;
                        if (isValidChecksum(next)) {
                            candidate = next;
                            break search;
                        }
                    }
                }
            }
            if (candidate.length() == 0) continue;
            int score = scoreCandidate(source, token, loose, bonus);
            if (normalized.length() >= 8 && normalized.length() <= 9) score += 35;
            best = pickBetter(best, new ValueHolder(score, candidate));
        }
        return best;
    }

    public static int scoreCandidate(String source, String token, boolean loose, int bonus) {
        int score = bonus + (loose ? 100 : 135);
        if (source == null) source = "";
        if (token == null) token = "";
        if (token.contains("-")) score += 45;
        if (countDigits(source) >= 8) score += Math.min(40, countDigits(source) * 3);
        if (source.length() <= 20) score += 25;
        if (hasDateSeparators(source) && !token.contains("-")) score -= 90;
        return score;
    }

    public static ValueHolder pickBetter(ValueHolder left, ValueHolder right) {
        if (!right.hasText()) return left;
        if (!left.hasText() || right.count > left.count) return right;
        return left;
    }

    public static String normalizeDigits(String text) {
        if (text == null) return "";
        text = text.toUpperCase(Locale.ROOT);
        text = text.replace('O', '0').replace('Q', '0');
        text = text.replace('I', '1').replace('L', '1').replace('|', '1');
        text = text.replace('S', '5').replace('B', '8').replace('Z', '2');
        return text;
    }

    public static boolean hasDateSeparators(String text) {
        if (text == null) return false;
        if (countDigits(text) < 6) return false;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '/' || ch == ':' || ch == '.') count++;
        }
        return count >= 2;
    }

    public static int countDigits(String text) {
        if (text == null) return 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) if (Character.isDigit(text.charAt(i))) count++;
        return count;
    }

    public static boolean containsTaxNumber(String text) {
        if (text == null) return false;
        String normalized = normalizeDigits(text);
        String usefulText = normalized.replaceAll("[^0-9K]", "");
        String taxCandidate = "";
        if (usefulText != null) {
            String digitsText = normalizeDigits(usefulText);
            String visibleText = digitsText.replaceAll("[^0-9]", " ");
            Matcher nineDigits = NINE_DIGIT_PATTERN.matcher(visibleText);
            while (nineDigits.find()) {
                String candidate = nineDigits.group(1);
                if (hasDateSeparators(candidate)) {
                    continue;
                }
                taxCandidate = candidate;
                break;
            }
            if (taxCandidate.length() == 0) {
                String compact = digitsText.replaceAll("[^0-9]", "");
                if (compact.length() >= 9) {
                    for (int start = 0; start <= compact.length() - 9; start++) {
                        String candidate = compact.substring(start, start + 9);
                        if (NINE_DIGIT_PATTERN.matcher(candidate).matches() && !hasDateSeparators(candidate)) {
                            taxCandidate = candidate;
                            break;
                        }
                    }
                }
            }
        }
        if (taxCandidate.length() > 0) {
            return true;
        }
        if (usefulText.length() < 9) {
            return false;
        }
        for (int start = 0; start <= usefulText.length() - 9; start++) {
            String piece = usefulText.substring(start, start + 9);
            boolean numeric = true;
            for (int i = 0; i < 8; i++) {
                if (!Character.isDigit(piece.charAt(i))) {
                    numeric = false;
                    break;
                }
            }
            char verifier = piece.charAt(8);
            if (numeric && (Character.isDigit(verifier) || verifier == 'K')) {
                return true;
            }
        }
        return false;
    }

    // Modulo-11 check digit with cycling weights 2..7; 11 maps to 0 and 10 to K.
    public static boolean isValidChecksum(String text) {
        if (text == null) return false;
        Matcher matcher = TAX_NUMBER_PATTERN.matcher(text.trim());
        if (!matcher.matches()) return false;
        String body = matcher.group(1);
        String verifier = matcher.group(2).toUpperCase(Locale.ROOT);
        int sum = 0;
        int weight = 2;
        for (int i = body.length() - 1; i >= 0; i--) {
            int digit = Character.digit(body.charAt(i), 10);
            sum += digit * weight;
            weight++;
            if (weight > 7) weight = 2;
        }
        int rest = 11 - (sum % 11);
        String expected;
        if (rest == 11) expected = "0";
        else if (rest == 10) expected = "K";
        else expected = String.valueOf(rest);
        return expected.equals(verifier);
    }

    public static String buildBoxMessage(String payload) {
        String normalized = normalizePayload(payload);
        if (normalized.length() == 0) return "";
        String[] parts = normalized.split("[|\\]]", -1);
        for (int i = 1; i < Math.min(parts.length, 4); i++) {
            if ("PREVIEW".equalsIgnoreCase(parts[i].trim())) {
                return "已读到预览二维码（PREVIEW），不能用于货位定位。请扫描正式打印贴纸上的白色税号二维码。";
            }
        }
        String boxNumber = "";
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].trim().matches("\\d{1,3}/\\d{1,3}")) continue;
            if (i + 1 < parts.length) boxNumber = parts[i + 1].trim();
            break;
        }
        if (boxNumber.length() > 24) boxNumber = boxNumber.substring(0, 24) + "…";
        return "已读到箱号/配送二维码"
            + (boxNumber.length() > 0 ? MiscUtils.concatThreeStrings("（", boxNumber, "）") : "")
            + "，但其中没有有效税号。货位功能请扫描白色税号二维码；箱号二维码请在今日配送中扫描。";
    }

    public static String normalizePayload(String payload) {
        if (payload == null) {
            payload = "";
        }
        payload = payload.replace("\u0000", "")
            .replace("\u0002", "")
            .replace("\u0003", "")
            .replace("\u0004", "")
            .replace("\u001C", "")
            .replace("\u001D", "")
            .replace("\u001E", "")
            .replace("\u001F", "")
            .replace("\uFEFF", "")
            .trim();
        Matcher marker = Pattern.compile("(?i)YGO[245][|\\]]").matcher(payload);
        if (marker.find() && marker.start() > 0) {
            payload = payload.substring(marker.start());
        }
        payload = payload.replaceFirst("(?i)^(YGO[245])\\]", "$1|");
        return payload.matches("(?i)^YGO[245]\\|.*") ? payload : "";
    }

    public static String describeError(Exception error) {
        String message = error.getMessage();
        return message == null || message.length() == 0 ? error.getClass().getSimpleName() : message;
    }

}
