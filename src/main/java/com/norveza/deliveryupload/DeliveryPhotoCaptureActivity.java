/*
 * Runs a full-screen CameraX capture screen for up to two delivery photos, box and envelope, and
 * returns their file paths and capture times to the caller. Which photos are still needed follows
 * from the need flags together with the captured files, through needsPhoto. refreshUi redraws
 * every control from that state, so it must run after any change to it. The camera provider
 * arrives asynchronously and is handled by ActionRunnable with code 8 on the main executor. One
 * CapturePhotoClickListener class serves all four buttons, told apart by index. The activity
 * forwards its lifecycle callbacks into its own LifecycleRegistry so it can act as a
 * LifecycleOwner.
 */
package com.norveza.deliveryupload;

import app.delivery.CapturePhotoClickListener;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.core.ImageCapture;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

import delivery.tasks.ActionRunnable;

/**
 * Captura manual de fotos de entrega.
 *
 * <p>Una sola sesión CameraX captura ambas imágenes cuando se necesitan las dos.
 * El preview llena toda la pantalla y los controles se apilan verticalmente
 * para funcionar en celulares de baja resolución y tablets.
 */
public class DeliveryPhotoCaptureActivity extends Activity implements LifecycleOwner {
    /**
     * Request keys are read only in onCreate, and a missing need flag counts as true. The result
     * keys are written only by finishWithResult.
     */
    public static final String EXTRA_NEED_BOX = "deliveryPhotoNeedBox";
    public static final String EXTRA_NEED_ENVELOPE = "deliveryPhotoNeedEnvelope";
    public static final String EXTRA_INITIAL_TYPE = "deliveryPhotoInitialType";
    public static final String EXTRA_BOX_PATH = "deliveryPhotoBoxPath";
    public static final String EXTRA_ENVELOPE_PATH = "deliveryPhotoEnvelopePath";
    public static final String EXTRA_BOX_CAPTURED_AT = "deliveryPhotoBoxCapturedAt";
    public static final String EXTRA_ENVELOPE_CAPTURED_AT = "deliveryPhotoEnvelopeCapturedAt";

    /**
     * onRequestPermissionsResult checks this code and ignores results for any other request.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 120;
    /**
     * These two strings have three roles: they are the values of activeType, the type tokens for
     * needsPhoto, and the type part of photo file names.
     */
    private static final String DIRECTORY_BOX = "box";
    private static final String DIRECTORY_ENVELOPE = "envelope";
    private static final String DIRECTORY_CAMERA = "camera";

    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    public PreviewView previewView;
    public Button boxButton;
    public Button envelopeButton;
    public Button captureButton;
    public TextView statusText;
    public TextView countText;

    /**
     * The main-thread executor runs the camera provider listener. The capture button stays
     * disabled while camera is null.
     */
    public Executor executor;
    public ProcessCameraProvider cameraProvider;
    public ImageCapture camera;

    /**
     * Always either "box" or "envelope" once onCreate has finished choosing it.
     */
    public String activeType = DIRECTORY_BOX;
    public boolean needBox = true;
    public boolean needEnvelope = true;
    /**
     * While saving is true, the type and capture buttons are disabled, and both back and
     * finishWithResult refuse to close the screen.
     */
    public boolean saving;
    /**
     * Set just before finish(), so repeated finish requests return early and the camera is not
     * started afterwards.
     */
    public boolean finished;
    public File boxFile;
    public File envelopeFile;
    /**
     * Milliseconds values that are passed straight back in the result. Each is 0 when it was never
     * set or could not be restored.
     */
    public long boxCapturedAt;
    public long envelopeCapturedAt;

    @Override
    public final LifecycleRegistry getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ON_CREATE is dispatched right after super so that lifecycle observers see the same order
        // as the activity.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        executor = ContextCompat.getMainExecutor(this);

        if (savedInstanceState != null) {
            needBox = savedInstanceState.getBoolean("needBoxPhoto", true);
            needEnvelope = savedInstanceState.getBoolean("needEnvelopePhoto", true);
            activeType = savedInstanceState.getString("activePhotoType", DIRECTORY_BOX);
            String saved = savedInstanceState.getString("boxPhotoPath");
            // onSaveInstanceState stores an absent file as an empty path, and a blank path is read
            // back here as null.
            boxFile = saved == null || saved.trim().length() == 0 ? null : new File(saved);
            // A restored path whose file no longer exists is dropped, so needsPhoto asks for that
            // photo again.
            boxFile = boxFile != null && boxFile.isFile() ? boxFile : null;
            saved = savedInstanceState.getString("envelopePhotoPath");
            envelopeFile = saved == null || saved.trim().length() == 0 ? null : new File(saved);
            envelopeFile = envelopeFile != null && envelopeFile.isFile() ? envelopeFile : null;
            boxCapturedAt = savedInstanceState.getLong("boxCapturedAtMs", 0L);
            envelopeCapturedAt = savedInstanceState.getLong("envelopeCapturedAtMs", 0L);
        } else {
            needBox = getIntent().getBooleanExtra(EXTRA_NEED_BOX, true);
            needEnvelope = getIntent().getBooleanExtra(EXTRA_NEED_ENVELOPE, true);
            // Any value other than exactly "envelope", including a missing extra, starts on the
            // box photo.
            activeType = DIRECTORY_ENVELOPE.equals(getIntent().getStringExtra(EXTRA_INITIAL_TYPE))
                    ? DIRECTORY_ENVELOPE : DIRECTORY_BOX;
        }
        // When the chosen type is already done, switch to the other type. Box wins when it is
        // still needed, or when nothing is needed. Example: box captured and envelope still needed
        // gives envelope.
        if (!needsPhoto(activeType)) {
            activeType = needsPhoto(DIRECTORY_BOX) || !needsPhoto(DIRECTORY_ENVELOPE)
                    ? DIRECTORY_BOX : DIRECTORY_ENVELOPE;
        }
        // With nothing left to capture, the screen closes as cancelled with no extras before any
        // view is built. This also happens when both photos were restored.
        if (!needsPhoto(DIRECTORY_BOX) && !needsPhoto(DIRECTORY_ENVELOPE)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // compact is computed once here for the layout. The helper methods call isCompactScreen
        // again on their own.
        boolean compact = isCompactScreen();
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        previewView = new PreviewView(this);
        previewView.setImplementationMode(PreviewView.ImplementationMode.PERFORMANCE);
        previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        // The preview fills the root, and the control panel is added later, so it draws over the
        // bottom of the preview.
        root.addView(previewView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dpToPx(10), dpToPx(compact ? 6 : 10), dpToPx(10),
                dpToPx(compact ? 8 : 12));
        // The panel background is mostly opaque black, so the text stays readable over the live
        // preview.
        panel.setBackgroundColor(0xdd000000);

        statusText = new TextView(this);
        statusText.setTextColor(Color.WHITE);
        statusText.setTextSize(compact ? 14f : 16f);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, 0, 0, dpToPx(compact ? 4 : 8));
        panel.addView(statusText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        countText = new TextView(this);
        countText.setTextColor(Color.WHITE);
        countText.setTextSize(compact ? 13f : 14f);
        countText.setGravity(Gravity.CENTER);
        countText.setPadding(0, 0, 0, dpToPx(compact ? 4 : 8));
        panel.addView(countText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout typeRow = new LinearLayout(this);
        typeRow.setOrientation(LinearLayout.HORIZONTAL);
        boxButton = createActionButton("");
        envelopeButton = createActionButton("");
        // Indices 0 to 3 tell the shared listener class which button was pressed.
        boxButton.setOnClickListener(new CapturePhotoClickListener(this, 0));
        envelopeButton.setOnClickListener(new CapturePhotoClickListener(this, 1));
        // Both type buttons get their own weight-1 params, so the row splits its width evenly
        // between them.
        typeRow.addView(boxButton, createButtonLayoutParams());
        typeRow.addView(envelopeButton, createButtonLayoutParams());
        panel.addView(typeRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        captureButton = new Button(this);
        captureButton.setText("");
        captureButton.setTextSize(isCompactScreen() ? 16f : 17f);
        captureButton.setTextColor(Color.WHITE);
        captureButton.setTypeface(Typeface.DEFAULT_BOLD);
        captureButton.setAllCaps(false);
        captureButton.setGravity(Gravity.CENTER);
        captureButton.setMinHeight(dpToPx(isCompactScreen() ? 64 : 76));
        captureButton.setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(6));
        captureButton.setLineSpacing(dpToPx(1), 1f);
        captureButton.setOnClickListener(new CapturePhotoClickListener(this, 2));
        LinearLayout.LayoutParams captureLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(compact ? 64 : 76));
        captureLp.setMargins(dpToPx(4), dpToPx(compact ? 4 : 8), dpToPx(4), 0);
        panel.addView(captureButton, captureLp);

        Button cancelButton = new Button(this);
        cancelButton.setText(compact ? "取消 / Cancelar" : "取消\nCancelar");
        cancelButton.setTextColor(0xffcbd5e1);
        cancelButton.setTextSize(compact ? 13f : 14f);
        cancelButton.setAllCaps(false);
        cancelButton.setOnClickListener(new CapturePhotoClickListener(this, 3));
        panel.addView(cancelButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(compact ? 40 : 46)));
        root.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setContentView(root);
        // This first refresh runs before any camera exists, so the capture button starts disabled.
        refreshUi();
        showMessage("选择照片类型后，点击下方拍照；两张照片在同一相机会话完成。",
                "Seleccione el tipo y pulse Tomar foto; ambas se completan en la misma sesión.");

        // The camera starts only when permission is already held. Otherwise it starts from
        // onRequestPermissionsResult once the user grants access.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (previewView != null && !finished) {
                ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
                // The provider future finishes later. Its listener runs ActionRunnable with code 8
                // on the main executor.
                cameraProviderFuture.addListener(new ActionRunnable(this, cameraProviderFuture, 8, false), executor);
            }
        } else {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
            showMessage("",
                    "Permita la cámara para tomar las fotos de entrega.");
        }
    }

    /**
     * Files go in a camera subfolder of the app's external pictures directory. When external
     * storage is unavailable, the app's internal files directory is used instead. Names look like
     * delivery-envelope-<millis>.jpg, so two files of the same type created in the same
     * millisecond get the same name.
     */
    public final File createPhotoFile(String type) throws IOException {
        File picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File directory = new File(picturesDir == null ? getFilesDir() : picturesDir, DIRECTORY_CAMERA);
        // If the folder is missing and cannot be created, an IOException is thrown instead of
        // returning a path that cannot be written.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Cannot create camera folder");
        }
        return new File(directory, "delivery-" + type + "-" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * Rebuilds all button states and the counter from the current fields.
     */
    public final void refreshUi() {
        // Returns early when onCreate finished before building the views.
        if (boxButton == null || envelopeButton == null) {
            return;
        }
        boolean boxAvailable = needsPhoto(DIRECTORY_BOX);
        boolean envelopeAvailable = needsPhoto(DIRECTORY_ENVELOPE);
        // required counts the requested photos and captured counts the files held. Example:
        // needBox true, needEnvelope false, boxFile set gives 1/1.
        int required = (needBox ? 1 : 0) + (needEnvelope ? 1 : 0);
        int captured = (boxFile == null ? 0 : 1) + (envelopeFile == null ? 0 : 1);

        // A type button is enabled only while its photo is still needed and nothing is being
        // saved.
        boxButton.setEnabled(boxAvailable && !saving);
        envelopeButton.setEnabled(envelopeAvailable && !saving);
        boxButton.setText(boxAvailable
                ? (boxFile == null ? "" : "")
                : (needBox ? "" : ""));
        envelopeButton.setText(envelopeAvailable
                ? (envelopeFile == null ? "" : "")
                : (needEnvelope ? "" : ""));

        // The button for the active type gets the selected style.
        styleButton(boxButton, 0xff2563eb, boxAvailable, DIRECTORY_BOX.equals(activeType));
        styleButton(envelopeButton, 0xff0f766e, envelopeAvailable, DIRECTORY_ENVELOPE.equals(activeType));

        if (countText != null) {
            countText.setText("" + captured + "/" + required
                    + "\n" + (needBox ? (boxFile == null ? "" : "") : "")
                    + "   " + (needEnvelope ? (envelopeFile == null ? "" : "") : ""));
        }

        if (captureButton != null) {
            // Capture needs three things: the active type is still needed, no save is running, and
            // the ImageCapture use case is ready.
            boolean enabled = needsPhoto(activeType) && !saving && camera != null;
            captureButton.setEnabled(enabled);
            captureButton.setText(enabled
                    ? (DIRECTORY_ENVELOPE.equals(activeType) ? "" : "拍摄箱子照片\nTomar foto")
                    : "");
            // The capture button always uses the selected style, with the same accent color as the
            // active type's button.
            styleButton(captureButton, DIRECTORY_ENVELOPE.equals(activeType) ? 0xff0f766e : 0xff2563eb,
                    enabled, true);
        }
    }

    /**
     * Text size and minimum height depend on the current screen size.
     */
    public final Button createActionButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(isCompactScreen() ? 12f : 13f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dpToPx(isCompactScreen() ? 38 : 42));
        button.setPadding(dpToPx(6), 0, dpToPx(6), 0);
        return button;
    }

    public final LinearLayout.LayoutParams createButtonLayoutParams() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0, dpToPx(isCompactScreen() ? 38 : 42), 1f);
        layoutParams.setMargins(dpToPx(4), 0, dpToPx(4), 0);
        return layoutParams;
    }

    /**
     * Sizes are converted to dp. Example: 480×800 px at density 1.5 is 320×533 dp, which is
     * compact because the height is under 600.
     */
    public final boolean isCompactScreen() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // A zero or negative density falls back to 1, which avoids dividing by zero.
        float density = metrics.density > 0 ? metrics.density : 1f;
        int widthDp = Math.round(metrics.widthPixels / density);
        int heightDp = Math.round(metrics.heightPixels / density);
        return heightDp < 600 || (widthDp < 360 && heightDp < 680);
    }

    /**
     * There are three looks. Disabled is gray. Selected is filled with the accent color, with
     * white text and a 2 dp white border. Unselected has a light fill, accent-colored text and a 1
     * dp accent border.
     */
    public final void styleButton(Button button, int active, boolean enabled, boolean selected) {
        if (button == null) {
            return;
        }
        int fill = !enabled ? 0xff475569 : (selected ? active : 0xfff8fafc);
        int text = !enabled ? 0xffcbd5e1 : (selected ? 0xffffffff : active);
        int stroke = !enabled ? 0xff64748b : (selected ? 0xffffffff : active);
        button.setTextColor(text);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        int strokeDp = selected ? 2 : 1;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dpToPx(14));
        drawable.setStroke(dpToPx(strokeDp), stroke);
        button.setBackground(drawable);
        button.setAlpha(!enabled ? 0.78f : (selected ? 1.0f : 0.96f));
        button.setElevation(dpToPx(2));
    }

    /**
     * Any type other than "envelope" counts as box. The result is true only when that photo was
     * requested and no file is held for it.
     */
    public final boolean needsPhoto(String type) {
        if (DIRECTORY_ENVELOPE.equals(type)) {
            return needEnvelope && envelopeFile == null;
        }
        return needBox && boxFile == null;
    }

    public final void showMessage(String chinese, String spanish) {
        if (statusText != null) {
            // Both languages are shown on two lines in one text view.
            statusText.setText(chinese + "\n" + spanish);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            return;
        }
        // An empty grantResults array, as when the request is interrupted, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The finished check keeps the camera from starting after the screen has already
            // closed.
            if (previewView != null && !finished) {
                ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
                cameraProviderFuture.addListener(new ActionRunnable(this, cameraProviderFuture, 8, false), executor);
            }
        } else {
            showMessage("没有相机权限，无法拍摄配送照片。",
                    "Sin permiso de cámara. No se pueden tomar fotos de entrega.");
            // The refresh leaves capture disabled, because camera remains null without permission.
            refreshUi();
        }
    }

    /**
     * Builds the result and closes the screen.
     */
    public final void finishWithResult() {
        // Because finished is checked first, later calls cannot overwrite a result that is already
        // set.
        if (finished) {
            return;
        }
        if (saving) {
            showMessage("", "La foto se está guardando; espere.");
            return;
        }
        // With no file held, the screen closes as cancelled and sends no extras.
        if (boxFile == null && envelopeFile == null) {
            setResult(RESULT_CANCELED);
            finished = true;
            finish();
            return;
        }
        Intent data = new Intent();
        // Only paths whose files still exist are sent. Both timestamps are always sent, with 0 for
        // a photo that was never taken.
        if (boxFile != null && boxFile.isFile()) {
            data.putExtra(EXTRA_BOX_PATH, boxFile.getAbsolutePath());
        }
        if (envelopeFile != null && envelopeFile.isFile()) {
            data.putExtra(EXTRA_ENVELOPE_PATH, envelopeFile.getAbsolutePath());
        }
        data.putExtra(EXTRA_BOX_CAPTURED_AT, boxCapturedAt);
        data.putExtra(EXTRA_ENVELOPE_CAPTURED_AT, envelopeCapturedAt);
        // RESULT_OK is set whenever a file field is non-null, even if every file has since
        // disappeared from disk.
        setResult(RESULT_OK, data);
        finished = true;
        finish();
    }

    @Override
    public final void onBackPressed() {
        if (saving) {
            showMessage("", "La foto se está guardando; espere.");
            return;
        }
        // Back goes through the result path, so photos already taken are returned, not thrown
        // away.
        finishWithResult();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // ON_START and ON_RESUME are sent after super. ON_PAUSE and ON_STOP are sent before super.
        // This keeps the registry in the same order as the activity.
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
        if (cameraProvider != null) {
            try {
                // All CameraX use cases are unbound before ON_DESTROY is dispatched. Any exception
                // is ignored, and the references are then cleared.
                cameraProvider.unbindAll();
            } catch (Exception ignored) {
            }
            cameraProvider = null;
            camera = null;
        }
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // These keys differ from the intent extras. A missing file is saved as an empty path,
        // which onCreate reads back as null.
        outState.putBoolean("needBoxPhoto", needBox);
        outState.putBoolean("needEnvelopePhoto", needEnvelope);
        outState.putString("activePhotoType", activeType);
        outState.putString("boxPhotoPath", boxFile == null ? "" : boxFile.getAbsolutePath());
        outState.putString("envelopePhotoPath", envelopeFile == null ? "" : envelopeFile.getAbsolutePath());
        outState.putLong("boxCapturedAtMs", boxCapturedAt);
        outState.putLong("envelopeCapturedAtMs", envelopeCapturedAt);
        super.onSaveInstanceState(outState);
    }

    public final int dpToPx(int value) {
        // The result is rounded to whole pixels. Example: 10 dp at density 2.625 is 26.25, which
        // becomes 26 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
