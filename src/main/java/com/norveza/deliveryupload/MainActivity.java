package com.norveza.deliveryupload;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start of the app. The home screen (stage 0) leads to the delivery-photo page (stage 1), the
 * sticker module (stage 2), the delivery module (stage 3) and the settings. Every screen is built
 * in code; all text comes in Chinese and Spanish, picked by the "language" setting.
 */
public class MainActivity extends Activity {
    public static WeakReference<MainActivity> activityRef;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    public SharedPreferences prefs;
    public SharedPreferences statePrefs;

    /** 0 home, 1 delivery-photo page, 2 sticker module, 3 delivery module. */
    public int stage;
    public TextView summaryText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityRef = new WeakReference<>(this);
        prefs = getSharedPreferences("delivery-upload", MODE_PRIVATE);
        statePrefs = getSharedPreferences("delivery-state", MODE_PRIVATE);
        buildHomeScreen();
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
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
        mainHandler.post(() -> showMessage(text));
    }

    public final void showStatus(String zh, String es) {
        showMessage(pickLocalizedText(zh, es));
    }

    // ---- view builders ----

    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final LinearLayout.LayoutParams matchWidthParams() {
        return new LinearLayout.LayoutParams(-1, -2);
    }

    public final LinearLayout.LayoutParams buttonParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(52));
        params.setMargins(0, dp(6), 0, dp(6));
        return params;
    }

    public final Drawable roundedBackground(int fillColor, int strokeColor, int radiusDp) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fillColor);
        background.setStroke(dp(1), strokeColor);
        background.setCornerRadius(dp(radiusDp));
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
        page.setPadding(dp(14), dp(14), dp(14), dp(14));
        root.addView(page, new ViewGroup.LayoutParams(-1, -2));
        return page;
    }

    public final LinearLayout createPanel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(14), dp(12), dp(14), dp(12));
        panel.setBackground(roundedBackground(0xFFFFFFFF, 0xFFC9D6E2, 12));
        LinearLayout.LayoutParams params = matchWidthParams();
        params.setMargins(0, 0, 0, dp(12));
        panel.setLayoutParams(params);
        return panel;
    }

    public final View createSectionHeader(String title) {
        TextView header = new TextView(this);
        header.setText(title);
        header.setTextColor(0xFF334155);
        header.setTextSize(14);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setPadding(0, dp(8), 0, dp(4));
        return header;
    }

    public final Button createButton(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(0xFFFFFFFF);
        button.setTextSize(17);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setBackground(roundedBackground(0xFF165DB7, 0xFF0F4A94, 12));
        return button;
    }

    public final Button createSmallButton(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(0xFF165DB7);
        button.setTextSize(14);
        button.setBackground(roundedBackground(0xFFFFFFFF, 0xFF165DB7, 10));
        return button;
    }

    public final EditText createStyledEditText(String hint, String initialText) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setText(initialText);
        input.setSingleLine(true);
        input.setTextSize(16);
        input.setPadding(dp(10), dp(8), dp(10), dp(8));
        input.setBackground(roundedBackground(0xFFFFFFFF, 0xFFC9D6E2, 9));
        return input;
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
        settings.setOnClickListener(v -> showSettingsDialog(this));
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
                throw new UnsupportedOperationException("not yet: Delivery photos: in-app box and envelope photos, the photo page, pending uploads");
            case 2:
                throw new UnsupportedOperationException("not yet: Stocker: read a sticker's RUT (camera OCR, photo, handheld or typed) and look it up");
            default:
                throw new UnsupportedOperationException("not yet: Log in, remembered login, switch user, log out, session expiry");
        }
    }

    public static void showSettingsDialog(MainActivity activity) {
        throw new UnsupportedOperationException("not yet: Settings, app update, voice and sound feedback, overheating, network changes, shortcuts");
    }

    public final void returnToMainModule() {
        buildHomeScreen();
    }
}
