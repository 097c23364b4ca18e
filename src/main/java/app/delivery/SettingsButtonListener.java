package app.delivery;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norveza.deliveryupload.MainActivity;

import java.util.ArrayList;

/**
 * Click handler for the settings dialog buttons. action 0 saves every setting, 1 tests scan
 * feedback, 2 tests the connection, and any other value clears the stored server and login data.
 */
public final class SettingsButtonListener implements View.OnClickListener {
    public final SettingsDialogShowListener settings;
    public final int action;
    public SettingsButtonListener(SettingsDialogShowListener settings, int i) {
        this.action = i;
        this.settings = settings;
    }

    @Override
    public final void onClick(View v) {
        // This is the vibration fallback used by the feedback test when no preference can be read.
        String vibration2 = "normal";
        switch (action) {
            case 0:
                SettingsDialogShowListener s = this.settings;
                MainActivity mainActivity = s.activity;
                // Spinner position 1 means "es" and every other position means "zh".
                int spinnerVal = s.languageSpinner.getSelectedItemPosition();
                String language = "zh";
                String stringJ = spinnerVal == 1 ? "es" : "zh";
                SharedPreferences sp2 = mainActivity.prefs;
                String stringJ2 = "";
                // Any stored value other than "es" counts as "zh". For example, a stored "fr" with
                // spinner position 0 compares "zh" to "zh", so nothing is rewritten.
                String string = sp2 == null ? stringJ2 : sp2.getString("language", "zh");
                if ("es".equals(string)) language = "es";
                // The language is only written and re-applied when the effective language changes.
                // The flag also triggers a screen rebuild further down.
                boolean z = !stringJ.equals(language);
                if (z) {
                    mainActivity.prefs.edit().putString("language", stringJ).apply();
                    mainActivity.applyLanguage();
                }
                int spinnerVal2 = s.scanModeSpinner.getSelectedItemPosition();
                String str2 = "phone";
                // Position 1 is handheld and everything else is phone. The mode is saved and
                // applied even when it is unchanged.
                if ("handheld".equals(spinnerVal2 == 1 ? "handheld" : "phone")) str2 = "handheld";
                // The current mode must be read before the write below, or the change flag would
                // always be false.
                boolean z3 = !str2.equals(mainActivity.getScanMode());
                if (sp2 != null) sp2.edit().putString("deliveryScanMode", str2).apply();
                mainActivity.applyScanMode();
                int spinnerVal3 = s.customerCheckSpinner.getSelectedItemPosition();
                String str4 = "strict";
                // Position 1 is auto and everything else is strict. The change flag is taken
                // before the preference is overwritten.
                if ("auto".equals(spinnerVal3 == 1 ? "auto" : "strict")) str4 = "auto";
                boolean z5 = !str4.equals(mainActivity.customerSwitchMode());
                if (sp2 != null) sp2.edit().putString("deliveryCheckCustomerSwitchMode", str4).apply();
                int roleVal = s.roleSpinner.getSelectedItemPosition();
                String stringJ3 = roleVal == 1 ? "stocker" : "driver";
                SharedPreferences sp3 = mainActivity.prefs;
                // The role is compared with the stored value, which defaults to driver. A change
                // takes priority over the screen rebuild after saving.
                boolean z7 = !stringJ3.equals(sp3 == null ? "driver" : sp3.getString("appUserRole", "driver"));
                if (sp3 != null) sp3.edit().putString("appUserRole", stringJ3).apply();
                int spinnerVal4 = s.crewSpinner.getSelectedItemPosition();
                // Positions 1 and 2 pick a crew preset. Any other position gives an empty id,
                // which leaves the stored crew, driver and assistant names untouched and counts as
                // no crew change.
                String normalizeCrewId = MainActivity.normalizeCrewId(spinnerVal4 == 1 ? "carlos-luis" : spinnerVal4 == 2 ? "mateo-pablo" : stringJ2);
                boolean z9;
                if (normalizeCrewId.length() == 0) {
                    z9 = false;
                } else {
                    // The previous preset is read before it is overwritten, so the change flag
                    // reflects a real switch.
                    String previousCrew = MainActivity.normalizeCrewId(sp3.getString("crewPreset", stringJ2));
                    String displayNameForUser = MainActivity.displayNameForUser(normalizeCrewId);
                    String normalizeCrewId2 = MainActivity.normalizeCrewId(normalizeCrewId);
                    // The assistant name follows the preset, and is empty for an unrecognised id.
                    String str5 = "carlos-luis".equals(normalizeCrewId2) ? "LUIS" : "mateo-pablo".equals(normalizeCrewId2) ? "PABLO" : stringJ2;
                    // addressInput is null until a screen that creates it has been built. In that
                    // case only the preferences are updated.
                    if (mainActivity.addressInput != null) {
                        mainActivity.selectDriverName(displayNameForUser);
                    }
                    sp3.edit().putString("crewPreset", normalizeCrewId).putString("driverName", displayNameForUser).putString("assistantName", str5).apply();
                    z9 = !normalizeCrewId.equals(previousCrew);
                }
                String obj3 = s.serverUrlField.getText().toString();
                String obj4 = s.uploadPasswordField.getText().toString();
                // The server URL and upload password from the dialog are applied on every save,
                // whether or not they changed.
                MainActivity.applyServerSettings(mainActivity, obj3, obj4);
                int spinnerVal5 = s.vibrationSpinner.getSelectedItemPosition();
                // Vibration mapping: 0 is off, 1 is normal, 2 is strong, and anything else is
                // auto. The feedback test uses the same mapping, so keep the two in step.
                String selectedVibration = spinnerVal5 != 0 ? spinnerVal5 != 1 ? spinnerVal5 != 2 ? "auto" : "strong" : "normal" : "off";
                MainActivity.saveSettings(mainActivity, selectedVibration, s.scanSoundSwitch.isChecked(), s.spanishVoiceSwitch.isChecked(), s.volumeSeekBar.getProgress());
                // A crew change for a non-stocker drops today's saved check-box index, whose key
                // is the prefix plus the cache file name. It then redraws the check list if that
                // screen is showing and starts a sync.
                if (z9 && !mainActivity.isStockerRole()) {
                    sp3.edit().remove("deliveryCheckBoxIndexV1_" + MainActivity.buildCacheFileName(mainActivity.getTodayCacheValue())).apply();
                    if (mainActivity.stage == 3) mainActivity.refreshCheckList();
                    mainActivity.triggerSync(false);
                }
                mainActivity.postMessage(mainActivity.pickLocalizedText("\u9ad8\u7ea7\u8bbe\u7f6e\u5df2\u4fdd\u5b58", "Ajustes guardados"));
                // The dialog is closed here because the positive button's click listener replaces
                // the dialog's own automatic dismissal.
                s.dialog.dismiss();
                // A role change returns to the main module instead of rebuilding the current
                // stage. Other changes rebuild only when language, scan mode, customer check or
                // crew changed.
                if (z7) {
                    mainActivity.returnToMainModule();
                } else if (z || z3 || z5 || z9) {
                    // Rebuild the current screen so the changed settings take effect
                    int i2 = mainActivity.stage;
                    // Stage 1 is rebuilt inline, stages 2 and 3 are the scan screens, and any
                    // other stage falls back to the home screen.
                    if (i2 == 1) {
                        buildPhotoPage(mainActivity);
                    } else if (i2 == 2) {
                        mainActivity.buildScanScreen2();
                        mainActivity.refreshScanList();
                        mainActivity.focusScanInput();
                    } else if (i2 == 3) {
                        mainActivity.buildScanScreen();
                        // The check screen is rebuilt with no result shown, then its list is
                        // refreshed and input focused.
                        mainActivity.showCheckResult(null);
                        mainActivity.refreshCheckList();
                        mainActivity.focusCheckInput();
                    } else {
                        mainActivity.buildHomeScreen();
                    }
                }
                return;

            case 1:
                SettingsDialogShowListener s2 = this.settings;
                MainActivity activity = s2.activity;
                int spinnerVal6 = s2.vibrationSpinner.getSelectedItemPosition();
                // This uses the same position mapping as the save path.
                String vibration3 = spinnerVal6 != 0 ? spinnerVal6 != 1 ? spinnerVal6 != 2 ? "auto" : "strong" : "normal" : "off";
                // Settings are saved first because the test reads sound, vibration and voice back
                // from the preferences, not from the dialog widgets.
                MainActivity.saveSettings(activity, vibration3, s2.scanSoundSwitch.isChecked(), s2.spanishVoiceSwitch.isChecked(), s2.volumeSeekBar.getProgress());
                SharedPreferences sp = activity.prefs;
                // Sound and voice default to enabled when their keys are absent. Without
                // preferences, both are skipped.
                if (sp != null && sp.getBoolean("scanSoundEnabled", true)) {
                    activity.playScanBeep(false);
                }
                try {
                    Vibrator vibratorJ = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibratorJ != null && vibratorJ.hasVibrator()) {
                        String str3 = sp != null ? sp.getString("vibrationIntensity", vibration2) : vibration2;
                        if (!"off".equals(str3)) {
                            // Strong vibrates for 130 ms at amplitude 255. Normal, auto or any
                            // other value vibrates for 90 ms at amplitude 170. Amplitude needs API
                            // 26, so older devices get the duration only.
                            long durationJ = "strong".equals(str3) ? 130L : 90L;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vibratorJ.vibrate(VibrationEffect.createOneShot(durationJ, "strong".equals(str3) ? 255 : 170));
                            } else {
                                vibratorJ.vibrate(durationJ);
                            }
                        }
                    }
                } catch (Exception unused2) {
                }
                boolean spanishVoiceEnabled = sp != null && sp.getBoolean("spanishVoiceEnabled", true);
                if (spanishVoiceEnabled) {
                    // If the clip queue cannot be started, a failure message is shown instead.
                    if (!activity.feedback.enqueue(new int[] { 2131558409, 2131558410, 2131558404 }, false)) {
                        activity.postMessage(activity.pickLocalizedText("\u672c\u5730\u897f\u8bed\u97f3\u9891\u64ad\u653e\u5931\u8d25", "No se pudo reproducir el audio local en espa\u00f1ol"));
                    }
                } else activity.postMessage(activity.pickLocalizedText("\u626b\u7801\u53cd\u9988\u6d4b\u8bd5\u5b8c\u6210", "Prueba de feedback completada"));
                return;

            case 2:
                SettingsDialogShowListener s3 = this.settings;
                // The dialog's URL and password are applied before the check, so the test uses
                // what is typed, not the previously stored values.
                MainActivity.applyServerSettings(s3.activity, s3.serverUrlField.getText().toString(), s3.uploadPasswordField.getText().toString());
                MainActivity a2 = s3.activity;
                String strNormalizeBaseUrl = MainActivity.normalizeBaseUrl(a2.getServerUrl());
                a2.showMessage(a2.pickLocalizedText("\u6b63\u5728\u6d4b\u8bd5\u8fde\u63a5...", "Probando conexi\u00f3n..."));
                UpdateChecker checker = new UpdateChecker(a2, true, strNormalizeBaseUrl);
                // The check runs on the background executor, off the UI thread.
                a2.backgroundExecutor.execute(checker);
                return;

            default:
                SettingsDialogShowListener s4 = this.settings;
                MainActivity mainActivity2 = s4.activity;
                // Clears the session and the stored server, password, crew, role, assistant and
                // login entries. Other settings remain.
                mainActivity2.resetSession();
                String serverU = "http://delivery-server.example:8787";
                mainActivity2.prefs.edit().remove("serverUrl").remove("uploadPassword").remove("crewPreset").remove("appUserRole").remove("assistantName").remove("deliveryLoginEncryptedV1").apply();
                // Main screen inputs are updated only if that screen has built them. The dialog
                // fields are reset too, and the dialog stays open.
                TextView textView2 = mainActivity2.serverUrlInput;
                if (textView2 != null) {
                    textView2.setText(serverU);
                }
                TextView textView3 = mainActivity2.codeInput;
                String str6 = "";
                if (textView3 != null) {
                    textView3.setText(str6);
                }
                mainActivity2.refreshPasswordHint();
                s4.serverUrlField.setText(serverU);
                s4.uploadPasswordField.setText(str6);
                mainActivity2.postMessage(mainActivity2.pickLocalizedText("\u5df2\u6e05\u9664\u670d\u52a1\u5668\u548c\u5bc6\u7801\u8bb0\u5fc6", "Servidor y clave borrados"));
                return;
        }
    }

    /**
     * The delivery-photo page (stage 1): driver and date, take or choose a photo, sync the pending
     * ones, and the list of photos.
     */
    public static void buildPhotoPage(MainActivity mainActivity) {
        SharedPreferences sp3 = mainActivity.prefs;
        String stringJ2 = "";
        ScrollView scrollViewX = mainActivity.createScrollRoot();
        ViewGroup viewGroupW = mainActivity.createPageContainer(scrollViewX);
        LinearLayout linearLayout10 = mainActivity.createPanel();
        LinearLayout linearLayout2 = new LinearLayout(mainActivity);
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout2.setGravity(Gravity.CENTER_VERTICAL);
        TextView textView = new TextView(mainActivity);
        textView.setText(mainActivity.pickLocalizedText("\u9001\u8d27\u62cd\u7167", "Fotos de reparto"));
        textView.setTextSize(22.0f);
        textView.setTextColor(-16048333);
        textView.setGravity(Gravity.START);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        Button buttonW3a = mainActivity.createSmallButton(mainActivity.pickLocalizedText("\u8fd4\u56de", "Volver"));
        buttonW3a.setMinWidth(mainActivity.dpToPx(74));
        buttonW3a.setOnClickListener(new ActionClickListener(mainActivity, 6));
        Button buttonW3b = mainActivity.createSmallButton(mainActivity.pickLocalizedText("\u8bbe\u7f6e", "Ajustes"));
        buttonW3b.setMinWidth(mainActivity.dpToPx(74));
        buttonW3b.setOnClickListener(new ActionClickListener(mainActivity, 7));
        LinearLayout.LayoutParams layoutParams23 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mainActivity.dpToPx(42));
        layoutParams23.setMargins(0, 0, mainActivity.dpToPx(8), 0);
        linearLayout2.addView(buttonW3a, layoutParams23);
        LinearLayout.LayoutParams layoutParams22 = new LinearLayout.LayoutParams(0, -2, 1.0f);
        layoutParams22.setMargins(0, 0, mainActivity.dpToPx(8), 0);
        linearLayout2.addView(textView, layoutParams22);
        linearLayout2.addView(buttonW3b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mainActivity.dpToPx(42)));
        linearLayout10.addView(linearLayout2, mainActivity.matchWidthParams());
        // Rebuilding reassigns the activity's view fields (hint, inputs, spinner,
        // adapter, status and content layout). After this, they refer to the new
        // view tree.
        mainActivity.hintView = new TextView(mainActivity);
        mainActivity.hintView.setText(mainActivity.pickLocalizedText("\u62cd\u7167\u540e\u81ea\u52a8\u4fdd\u5b58\u5e76\u540c\u6b65\uff0c\u5931\u8d25\u4f1a\u4fdd\u7559\u5728\u624b\u673a\u3002",
                "Las fotos se guardan y sincronizan. Si falla, quedan en el tel\u00e9fono."));
        mainActivity.hintView.setTextColor(-10785918);
        mainActivity.hintView.setTextSize(14.0f);
        mainActivity.hintView.setPadding(0, 0, 0, mainActivity.dpToPx(6));
        linearLayout10.addView(mainActivity.hintView, mainActivity.matchWidthParams());
        mainActivity.addUpdateRow(linearLayout10);
        viewGroupW.addView(linearLayout10, mainActivity.matchWidthParams());
        LinearLayout linearLayout12 = mainActivity.createPanel();
        String pickText = mainActivity.pickLocalizedText("\u7535\u8111\u670d\u52a1\u5668\u5730\u5740", "Servidor");
        String normalizeBaseUrl = MainActivity.normalizeBaseUrl(sp3.getString("serverUrl", ""));
        // If the stored URL normalizes to empty, the default server address is
        // shown instead.
        mainActivity.serverUrlInput = mainActivity.createStyledEditText(pickText, normalizeBaseUrl.length() == 0 ? "http://delivery-server.example:8787" : normalizeBaseUrl);
        mainActivity.serverUrlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        View textViewCreateSectionHeader = mainActivity.createSectionHeader(mainActivity.pickLocalizedText("\u670d\u52a1\u5668", "Servidor"));
        // The server header and URL input stay in the layout but are GONE.
        textViewCreateSectionHeader.setVisibility(View.GONE);
        mainActivity.serverUrlInput.setVisibility(View.GONE);
        linearLayout12.addView(textViewCreateSectionHeader);
        linearLayout12.addView(mainActivity.serverUrlInput, mainActivity.matchWidthParams());
        mainActivity.codeInput = mainActivity.createStyledEditText(mainActivity.pickLocalizedText("\u7b2c\u4e00\u6b21\u8f93\u5165\u540e\u4f1a\u81ea\u52a8\u8bb0\u4f4f", "Se recuerda despu\u00e9s de ingresarla"), mainActivity.getUploadPassword());
        mainActivity.codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mainActivity.codeInput.setOnFocusChangeListener(new FocusChangeListener(mainActivity, 0));
        mainActivity.dateText = mainActivity.createSectionHeader(mainActivity.pickLocalizedText("\u4e0a\u4f20\u5bc6\u7801", "Clave de subida"));
        linearLayout12.addView(mainActivity.dateText);
        linearLayout12.addView(mainActivity.codeInput, mainActivity.matchWidthParams());
        mainActivity.refreshPasswordHint();
        mainActivity.addressInput = mainActivity.createStyledEditText(mainActivity.pickLocalizedText("\u53f8\u673a\u540d\u79f0", "Chofer"), sp3.getString("driverName", stringJ2));
        // The driver name field is hidden. The spinner below is the visible
        // picker, and this field carries the chosen name.
        mainActivity.addressInput.setVisibility(View.GONE);
        linearLayout12.addView(mainActivity.createSectionHeader(mainActivity.pickLocalizedText("\u53f8\u673a\u540d\u79f0", "Chofer")));
        linearLayout12.addView(mainActivity.addressInput, mainActivity.matchWidthParams());
        // The shared pending list is cleared and reused as the spinner's backing
        // list. It holds the two built-in names, then the custom names, then the
        // add-name option, which always comes last.
        ArrayList<String> arrayListClear = mainActivity.pendingItems;
        arrayListClear.clear();
        arrayListClear.add("CARLOS RIVA");
        arrayListClear.add("MATEO");
        String customNames = sp3.getString("customDriverNames", stringJ2);
        // Custom names are stored one per line. Each is trimmed, and blanks, the
        // built-in names, and names indexOfItem already finds are skipped. For
        // example, "A\n\n A \nB" adds A and B once each.
        String[] names = customNames == null ? new String[0] : customNames.split("\\n");
        for (String strS2 : names) {
            String strS4 = MainActivity.trimOrEmpty(strS2);
            if (strS4.length() > 0 && !"CARLOS RIVA".equals(strS4) && !"MATEO".equals(strS4) && mainActivity.indexOfItem(strS4) < 0) {
                arrayListClear.add(strS4);
            }
        }
        arrayListClear.add(mainActivity.pickLocalizedText("\u81ea\u5b9a\u4e49\u6dfb\u52a0\u540d\u79f0", "Agregar nombre"));
        // The shown name is the preset's display name, then the trimmed stored
        // driver name, then the first built-in name. The add-name option is never
        // used as a name.
        String strDisplayNameForUser = MainActivity.displayNameForUser(sp3.getString("crewPreset", stringJ2));
        if (strDisplayNameForUser.length() == 0) {
            strDisplayNameForUser = MainActivity.trimOrEmpty(sp3.getString("driverName", stringJ2));
        }
        if (strDisplayNameForUser.length() == 0 || MainActivity.isAddNameOption(strDisplayNameForUser)) {
            strDisplayNameForUser = "CARLOS RIVA";
        }
        mainActivity.addDriverName(strDisplayNameForUser);
        mainActivity.addressInput.setText(strDisplayNameForUser);
        mainActivity.modeSpinner = new Spinner(mainActivity);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(mainActivity, android.R.layout.simple_spinner_item, arrayListClear);
        mainActivity.spinnerAdapter = arrayAdapter;
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mainActivity.modeSpinner.setAdapter(mainActivity.spinnerAdapter);
        mainActivity.modeSpinner.setBackground(mainActivity.createRoundedBackground(-1, -3549206, 9));
        mainActivity.modeSpinner.setMinimumHeight(mainActivity.dpToPx(46));
        linearLayout12.addView(mainActivity.modeSpinner, mainActivity.matchWidthParams());
        // The selection is made only once the adapter is attached, and before the
        // item listener is set.
        mainActivity.selectDriverName(strDisplayNameForUser);
        mainActivity.modeSpinner.setOnItemSelectedListener(new ItemSelectedListener(0, mainActivity));
        mainActivity.dateInput = mainActivity.createStyledEditText("YYYY-MM-DD", MainActivity.todayDate());
        // The date field cannot be typed into. Tapping it goes to handler 8.
        mainActivity.dateInput.setFocusable(false);
        mainActivity.dateInput.setOnClickListener(new ActionClickListener(mainActivity, 8));
        linearLayout12.addView(mainActivity.createSectionHeader(mainActivity.pickLocalizedText("\u65e5\u671f", "Fecha")));
        linearLayout12.addView(mainActivity.dateInput, mainActivity.matchWidthParams());
        viewGroupW.addView(linearLayout12, mainActivity.matchWidthParams());
        LinearLayout linearLayout13 = mainActivity.createPanel();
        linearLayout13.setOrientation(LinearLayout.VERTICAL);
        viewGroupW.addView(linearLayout13, mainActivity.matchWidthParams());
        View buttonCreateButton = mainActivity.createButton(mainActivity.pickLocalizedText("\u62cd\u7167\u4fdd\u5b58", "Tomar foto"));
        buttonCreateButton.setOnClickListener(new ActionClickListener(mainActivity, 9));
        linearLayout13.addView(buttonCreateButton, mainActivity.buttonParams());
        LinearLayout linearLayout14 = new LinearLayout(mainActivity);
        linearLayout14.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout14.setGravity(Gravity.CENTER_VERTICAL);
        View buttonCreateButton2 = mainActivity.createButton(mainActivity.pickLocalizedText("\u9009\u62e9\u56fe\u7247", "Elegir foto"));
        buttonCreateButton2.setOnClickListener(new ActionClickListener(mainActivity, 10));
        View buttonCreateButton3 = mainActivity.createButton(mainActivity.pickLocalizedText("\u540c\u6b65\u5f85\u4e0a\u4f20", "Sincronizar"));
        buttonCreateButton3.setOnClickListener(new ActionClickListener(mainActivity, 11));
        LinearLayout.LayoutParams layoutParams24 = new LinearLayout.LayoutParams(0, mainActivity.dpToPx(46), 1.0f);
        layoutParams24.setMargins(0, mainActivity.dpToPx(4), mainActivity.dpToPx(4), mainActivity.dpToPx(4));
        LinearLayout.LayoutParams layoutParams25 = new LinearLayout.LayoutParams(0, mainActivity.dpToPx(46), 1.0f);
        layoutParams25.setMargins(mainActivity.dpToPx(4), mainActivity.dpToPx(4), 0, mainActivity.dpToPx(4));
        linearLayout14.addView(buttonCreateButton2, layoutParams24);
        linearLayout14.addView(buttonCreateButton3, layoutParams25);
        linearLayout13.addView(linearLayout14, mainActivity.matchWidthParams());
        Button buttonW3c = mainActivity.createSmallButton(mainActivity.pickLocalizedText("\u6d4b\u8bd5\u8fde\u63a5", "Probar conexi\u00f3n"));
        buttonW3c.setOnClickListener(new ActionClickListener(mainActivity, 12));
        buttonW3c.setVisibility(View.GONE);
        linearLayout13.addView(buttonW3c, mainActivity.buttonParams());
        LinearLayout linearLayout15 = mainActivity.createPanel();
        mainActivity.statusText2 = new TextView(mainActivity);
        mainActivity.statusText2.setTextColor(-16746133);
        mainActivity.statusText2.setTextSize(16.0f);
        mainActivity.statusText2.setTypeface(Typeface.DEFAULT_BOLD);
        mainActivity.statusText2.setPadding(0, 0, 0, mainActivity.dpToPx(8));
        linearLayout15.addView(mainActivity.statusText2, mainActivity.matchWidthParams());
        mainActivity.contentLayout = new LinearLayout(mainActivity);
        mainActivity.contentLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout15.addView(mainActivity.contentLayout, mainActivity.matchWidthParams());
        viewGroupW.addView(linearLayout15, mainActivity.matchWidthParams());
        mainActivity.setContentView(scrollViewX);
        // The photo list is refreshed only after the new tree is set as the
        // content view.
        mainActivity.refreshPhotoList();
    }
}
