/*
 * Handles the settings dialog's buttons, chosen by action. Action 0 saves every setting from the
 * dialog's widgets into the activity's SharedPreferences, then either returns to the main module
 * or rebuilds the current screen. Action 1 saves the feedback settings and plays a test of sound,
 * vibration and voice. Action 2 saves the server fields and starts a connection check on the
 * background executor. Any other action clears the stored server, password, crew and role data.
 * All widgets are read from the SettingsDialogShowListener that created the listener.
 * buildPhotoPage builds the stage-1 photo screen, which action 0 uses when stage is 1 and a
 * setting has changed.
 */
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

public final class SettingsButtonListener implements View.OnClickListener {
    public final SettingsDialogShowListener settings;
    /**
     * Set by SettingsDialogShowListener to 0 for the positive button, 1 for feedback test, 2 for
     * connection test and 3 for clear; every value other than 0 to 2 runs the clear branch.
     */
    public final int action;
    public SettingsButtonListener(SettingsDialogShowListener settings, int i) {
        this.action = i;
        this.settings = settings;
    }

    @Override
    public final void onClick(View v) {
        // Vibration intensity used by action 1 when prefs is null or has no vibrationIntensity
        // value.
        String defaultVibration = "normal";
        switch (action) {
            case 0:
                MainActivity mainActivity = settings.activity;
                int spinnerVal = settings.languageSpinner.getSelectedItemPosition();
                String language = "zh";
                // Spinner position 1 selects Spanish; every other position selects Chinese.
                String selectedLanguage = spinnerVal == 1 ? "es" : "zh";
                SharedPreferences prefs = mainActivity.prefs;
                // Any stored value other than "es" counts as "zh", so an unknown stored language
                // compares as Chinese, and a null prefs compares as Chinese too.
                String storedLanguage = prefs == null ? "" : prefs.getString("language", "zh");
                if ("es".equals(storedLanguage)) language = "es";
                boolean languageChanged = !selectedLanguage.equals(language);
                if (languageChanged) {
                    mainActivity.prefs.edit().putString("language", selectedLanguage).apply();
                    // Runs only after the new language has been written, so applyLanguage reads
                    // the new value.
                    mainActivity.applyLanguage();
                }
                int scanModePosition = settings.scanModeSpinner.getSelectedItemPosition();
                String scanMode = "phone";
                // Position 1 maps to "handheld"; every other position, including -1 for no
                // selection, maps to "phone".
                if ("handheld".equals(scanModePosition == 1 ? "handheld" : "phone")) scanMode = "handheld";
                // The change is measured against getScanMode before the new value is written on
                // the next line; the value is saved and applied even when it has not changed.
                boolean scanModeChanged = !scanMode.equals(mainActivity.getScanMode());
                if (prefs != null) prefs.edit().putString("deliveryScanMode", scanMode).apply();
                mainActivity.applyScanMode();
                int customerCheckPosition = settings.customerCheckSpinner.getSelectedItemPosition();
                String switchMode = "strict";
                if ("auto".equals(customerCheckPosition == 1 ? "auto" : "strict")) switchMode = "auto";
                // Position 1 maps to "auto", anything else to "strict". As with scan mode, the
                // comparison runs before the write.
                boolean switchModeChanged = !switchMode.equals(mainActivity.customerSwitchMode());
                if (prefs != null) prefs.edit().putString("deliveryCheckCustomerSwitchMode", switchMode).apply();
                int rolePosition = settings.roleSpinner.getSelectedItemPosition();
                String role = rolePosition == 1 ? "stocker" : "driver";
                // The stored role defaults to "driver", so with no saved role, choosing driver is
                // not a change and choosing stocker is.
                boolean roleChanged = !role.equals(prefs == null ? "driver" : prefs.getString("appUserRole", "driver"));
                if (prefs != null) prefs.edit().putString("appUserRole", role).apply();
                int crewPosition = settings.crewSpinner.getSelectedItemPosition();
                // Position 1 gives "carlos-luis", 2 gives "mateo-pablo", anything else "". The
                // result is then passed through normalizeCrewId.
                String crewId = MainActivity.normalizeCrewId(crewPosition == 1 ? "carlos-luis" : crewPosition == 2 ? "mateo-pablo" : "");
                boolean crewChanged;
                // An empty crew id leaves crewPreset, driverName and assistantName untouched and
                // does not count as a change.
                if (crewId.length() == 0) {
                    crewChanged = false;
                } else {
                    // The previous preset is read before the write below so crewChanged compares
                    // old against new.
                    String previousCrew = MainActivity.normalizeCrewId(prefs.getString("crewPreset", ""));
                    String displayNameForUser = MainActivity.displayNameForUser(crewId);
                    String presetId = MainActivity.normalizeCrewId(crewId);
                    // The assistant name follows the preset, e.g. "carlos-luis" gives "LUIS"; any
                    // other id gives an empty name.
                    String assistantName = "carlos-luis".equals(presetId) ? "LUIS" : "mateo-pablo".equals(presetId) ? "PABLO" : "";
                    // driverNameInput is null until a screen that creates it has been built. In
                    // that case only the preferences are updated.
                    if (mainActivity.driverNameInput != null) {
                        mainActivity.selectDriverName(displayNameForUser);
                    }
                    // The preset, driver name and assistant name are written in one edit so they
                    // are applied together.
                    prefs.edit().putString("crewPreset", crewId).putString("driverName", displayNameForUser).putString("assistantName", assistantName).apply();
                    crewChanged = !crewId.equals(previousCrew);
                }
                String serverUrl = settings.serverUrlField.getText().toString();
                String uploadPassword = settings.uploadPasswordField.getText().toString();
                // The typed URL and password are applied on every save, whether or not they
                // changed.
                MainActivity.applyServerSettings(mainActivity, serverUrl, uploadPassword);
                int vibrationPosition = settings.vibrationSpinner.getSelectedItemPosition();
                // Position 0 gives "off", 1 "normal", 2 "strong", and any other position, e.g. 3,
                // gives "auto".
                String selectedVibration = vibrationPosition != 0 ? vibrationPosition != 1 ? vibrationPosition != 2 ? "auto" : "strong" : "normal" : "off";
                MainActivity.saveSettings(mainActivity, selectedVibration, settings.scanSoundSwitch.isChecked(), settings.spanishVoiceSwitch.isChecked(), settings.volumeSeekBar.getProgress());
                // Runs only after crewPreset was written at the crew step. For a non-stocker it
                // removes the box-index cache key built from getCrewId, refreshes the check list
                // when stage 3 is showing, and calls triggerSync(false).
                if (crewChanged && !mainActivity.isStockerRole()) {
                    prefs.edit().remove("deliveryCheckBoxIndexV1_" + MainActivity.buildCacheFileName(mainActivity.getCrewId())).apply();
                    if (mainActivity.stage == 3) mainActivity.refreshCheckList();
                    mainActivity.triggerSync(false);
                }
                // The message is posted before dismissing, and dismiss is called here because this
                // listener replaced the dialog's own closing behavior.
                mainActivity.postMessage(mainActivity.pickLocalizedText("\u9ad8\u7ea7\u8bbe\u7f6e\u5df2\u4fdd\u5b58", "Ajustes guardados"));
                settings.dialog.dismiss();
                // A role change takes precedence, so no screen rebuild is done even if other
                // settings also changed.
                if (roleChanged) {
                    mainActivity.returnToMainModule();
                } else if (languageChanged || scanModeChanged || switchModeChanged || crewChanged) {
                    // Rebuild the current screen so the changed settings take effect
                    int stage = mainActivity.stage;
                    // Stage 1 is the photo page, 2 the sticker screen, 3 the scan screen; any
                    // other stage falls back to the home screen.
                    if (stage == 1) {
                        buildPhotoPage(mainActivity);
                    } else if (stage == 2) {
                        mainActivity.buildStickerScreen();
                        mainActivity.refreshScanList();
                        mainActivity.focusScanInput();
                    } else if (stage == 3) {
                        mainActivity.buildScanScreen();
                        mainActivity.showCheckResult(null);
                        mainActivity.refreshCheckList();
                        mainActivity.focusCheckInput();
                    } else {
                        mainActivity.buildHomeScreen();
                    }
                }
                return;

            case 1:
                MainActivity activity = settings.activity;
                int testVibrationPosition = settings.vibrationSpinner.getSelectedItemPosition();
                String testVibration = testVibrationPosition != 0 ? testVibrationPosition != 1 ? testVibrationPosition != 2 ? "auto" : "strong" : "normal" : "off";
                // Saves the dialog's current feedback choices first, so the reads from prefs below
                // test what is on screen rather than the last saved values.
                MainActivity.saveSettings(activity, testVibration, settings.scanSoundSwitch.isChecked(), settings.spanishVoiceSwitch.isChecked(), settings.volumeSeekBar.getProgress());
                SharedPreferences sp = activity.prefs;
                // A missing scanSoundEnabled key counts as enabled.
                if (sp != null && sp.getBoolean("scanSoundEnabled", true)) {
                    activity.playScanBeep(false);
                }
                // Vibration errors are ignored so the voice test still runs.
                try {
                    Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null && vibrator.hasVibrator()) {
                        String intensity = sp != null ? sp.getString("vibrationIntensity", defaultVibration) : defaultVibration;
                        if (!"off".equals(intensity)) {
                            // "strong" vibrates 130 ms at amplitude 255; "normal" and "auto"
                            // vibrate 90 ms at amplitude 170.
                            long duration = "strong".equals(intensity) ? 130L : 90L;
                            // VibrationEffect and its amplitude need API 26 (O); older devices
                            // only get the duration.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vibrator.vibrate(VibrationEffect.createOneShot(duration, "strong".equals(intensity) ? 255 : 170));
                            } else {
                                vibrator.vibrate(duration);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                boolean spanishVoiceEnabled = sp != null && sp.getBoolean("spanishVoiceEnabled", true);
                if (spanishVoiceEnabled) {
                    // enqueue returning false means the local voice clips could not be played, and
                    // that is reported as an error; when it succeeds, no completion message is
                    // posted.
                    if (!activity.feedback.enqueue(new int[] { 2131558409, 2131558410, 2131558404 }, false)) {
                        activity.postMessage(activity.pickLocalizedText("\u672c\u5730\u897f\u8bed\u97f3\u9891\u64ad\u653e\u5931\u8d25", "No se pudo reproducir el audio local en espa\u00f1ol"));
                    }
                } else activity.postMessage(activity.pickLocalizedText("\u626b\u7801\u53cd\u9988\u6d4b\u8bd5\u5b8c\u6210", "Prueba de feedback completada"));
                return;

            case 2:
                // The dialog fields are applied before the check, so the test uses the URL being
                // typed, not the last saved one.
                MainActivity.applyServerSettings(settings.activity, settings.serverUrlField.getText().toString(), settings.uploadPasswordField.getText().toString());
                MainActivity host = settings.activity;
                String baseUrl = MainActivity.normalizeBaseUrl(host.getServerUrl());
                host.showMessage(host.pickLocalizedText("\u6b63\u5728\u6d4b\u8bd5\u8fde\u63a5...", "Probando conexi\u00f3n..."));
                // The check runs on backgroundExecutor, so this method returns at once after
                // showing the "testing" message, and the result arrives asynchronously.
                UpdateChecker checker = new UpdateChecker(host, true, baseUrl);
                host.backgroundExecutor.execute(checker);
                return;

            default:
                MainActivity mainActivity2 = settings.activity;
                // The session is reset before the stored keys are removed.
                mainActivity2.resetSession();
                String defaultServer = "http://delivery-server.example:8787";
                // Removes server, password, crew preset, role, assistant name and the stored
                // encrypted login; driverName and the other settings stay.
                mainActivity2.prefs.edit().remove("serverUrl").remove("uploadPassword").remove("crewPreset").remove("appUserRole").remove("assistantName").remove("deliveryLoginEncryptedV1").apply();
                TextView serverUrlInput = mainActivity2.serverUrlInput;
                // The photo page's inputs are null until buildPhotoPage has run, so each one is
                // reset only if it exists.
                if (serverUrlInput != null) {
                    serverUrlInput.setText(defaultServer);
                }
                TextView passwordInput = mainActivity2.uploadPasswordInput;
                if (passwordInput != null) {
                    passwordInput.setText("");
                }
                mainActivity2.refreshPasswordHint();
                // The dialog's own fields are reset too, so a later Save does not write the old
                // server and password back through applyServerSettings.
                settings.serverUrlField.setText(defaultServer);
                settings.uploadPasswordField.setText("");
                mainActivity2.postMessage(mainActivity2.pickLocalizedText("\u5df2\u6e05\u9664\u670d\u52a1\u5668\u548c\u5bc6\u7801\u8bb0\u5fc6", "Servidor y clave borrados"));
                return;
        }
    }

    /**
     * The delivery-photo page (stage 1): driver and date, take or choose a photo, sync the pending
     * ones, and the list of photos.
     */
    public static void buildPhotoPage(MainActivity mainActivity) {
        SharedPreferences prefs = mainActivity.prefs;
        // Each call builds a fresh view tree and replaces the activity's views (hintView,
        // serverUrlInput, driverSpinner, countsText and others) with new instances.
        ScrollView scrollRoot = mainActivity.createScrollRoot();
        ViewGroup page = mainActivity.createPageContainer(scrollRoot);
        LinearLayout headerPanel = mainActivity.createPanel();
        LinearLayout titleRow = new LinearLayout(mainActivity);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView textView = new TextView(mainActivity);
        textView.setText(mainActivity.pickLocalizedText("\u9001\u8d27\u62cd\u7167", "Fotos de reparto"));
        textView.setTextSize(22.0f);
        textView.setTextColor(-16048333);
        textView.setGravity(Gravity.START);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        Button backButton = mainActivity.createSmallButton(mainActivity.pickLocalizedText("\u8fd4\u56de", "Volver"));
        backButton.setMinWidth(mainActivity.dpToPx(74));
        backButton.setOnClickListener(new ActionClickListener(mainActivity, 6));
        Button settingsButton = mainActivity.createSmallButton(mainActivity.pickLocalizedText("\u8bbe\u7f6e", "Ajustes"));
        settingsButton.setMinWidth(mainActivity.dpToPx(74));
        settingsButton.setOnClickListener(new ActionClickListener(mainActivity, 7));
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mainActivity.dpToPx(42));
        backParams.setMargins(0, 0, mainActivity.dpToPx(8), 0);
        titleRow.addView(backButton, backParams);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        titleParams.setMargins(0, 0, mainActivity.dpToPx(8), 0);
        titleRow.addView(textView, titleParams);
        titleRow.addView(settingsButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mainActivity.dpToPx(42)));
        headerPanel.addView(titleRow, mainActivity.matchWidthParams());
        mainActivity.hintView = new TextView(mainActivity);
        mainActivity.hintView.setText(mainActivity.pickLocalizedText("\u62cd\u7167\u540e\u81ea\u52a8\u4fdd\u5b58\u5e76\u540c\u6b65\uff0c\u5931\u8d25\u4f1a\u4fdd\u7559\u5728\u624b\u673a\u3002",
                "Las fotos se guardan y sincronizan. Si falla, quedan en el tel\u00e9fono."));
        mainActivity.hintView.setTextColor(-10785918);
        mainActivity.hintView.setTextSize(14.0f);
        mainActivity.hintView.setPadding(0, 0, 0, mainActivity.dpToPx(6));
        headerPanel.addView(mainActivity.hintView, mainActivity.matchWidthParams());
        mainActivity.addUpdateRow(headerPanel);
        page.addView(headerPanel, mainActivity.matchWidthParams());
        LinearLayout formPanel = mainActivity.createPanel();
        String serverHint = mainActivity.pickLocalizedText("\u7535\u8111\u670d\u52a1\u5668\u5730\u5740", "Servidor");
        String savedServerUrl = MainActivity.normalizeBaseUrl(prefs.getString("serverUrl", ""));
        // An empty saved URL after normalizeBaseUrl falls back to the built-in default server.
        mainActivity.serverUrlInput = mainActivity.createStyledEditText(serverHint, savedServerUrl.length() == 0 ? "http://delivery-server.example:8787" : savedServerUrl);
        mainActivity.serverUrlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        View serverHeader = mainActivity.createSectionHeader(mainActivity.pickLocalizedText("\u670d\u52a1\u5668", "Servidor"));
        // The server header and input are hidden but still added and assigned, so code that reads
        // or resets serverUrlInput keeps working.
        serverHeader.setVisibility(View.GONE);
        mainActivity.serverUrlInput.setVisibility(View.GONE);
        formPanel.addView(serverHeader);
        formPanel.addView(mainActivity.serverUrlInput, mainActivity.matchWidthParams());
        mainActivity.uploadPasswordInput = mainActivity.createStyledEditText(mainActivity.pickLocalizedText("\u7b2c\u4e00\u6b21\u8f93\u5165\u540e\u4f1a\u81ea\u52a8\u8bb0\u4f4f", "Se recuerda despu\u00e9s de ingresarla"), mainActivity.getUploadPassword());
        mainActivity.uploadPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mainActivity.uploadPasswordInput.setOnFocusChangeListener(new FocusChangeListener(mainActivity, 0));
        mainActivity.uploadPasswordHeader = mainActivity.createSectionHeader(mainActivity.pickLocalizedText("\u4e0a\u4f20\u5bc6\u7801", "Clave de subida"));
        formPanel.addView(mainActivity.uploadPasswordHeader);
        formPanel.addView(mainActivity.uploadPasswordInput, mainActivity.matchWidthParams());
        // Runs only after uploadPasswordHeader and uploadPasswordInput have been assigned.
        mainActivity.refreshPasswordHint();
        mainActivity.driverNameInput = mainActivity.createStyledEditText(mainActivity.pickLocalizedText("\u53f8\u673a\u540d\u79f0", "Chofer"), prefs.getString("driverName", ""));
        // The text field stays hidden; the spinner below is the visible picker, and the field
        // carries the chosen name.
        mainActivity.driverNameInput.setVisibility(View.GONE);
        formPanel.addView(mainActivity.createSectionHeader(mainActivity.pickLocalizedText("\u53f8\u673a\u540d\u79f0", "Chofer")));
        formPanel.addView(mainActivity.driverNameInput, mainActivity.matchWidthParams());
        ArrayList<String> driverNames = mainActivity.driverNames;
        // The list is rebuilt on each call: the two fixed names, then the newline-separated
        // customDriverNames, then the add-name entry last. Blank lines, the two fixed names and
        // any entry indexOfItem already finds are skipped; e.g. "\nMATEO" adds nothing.
        driverNames.clear();
        driverNames.add("CARLOS RIVA");
        driverNames.add("MATEO");
        String customNames = prefs.getString("customDriverNames", "");
        String[] names = customNames == null ? new String[0] : customNames.split("\\n");
        for (String name : names) {
            String trimmed = MainActivity.trimOrEmpty(name);
            if (trimmed.length() > 0 && !"CARLOS RIVA".equals(trimmed) && !"MATEO".equals(trimmed) && mainActivity.indexOfItem(trimmed) < 0) {
                driverNames.add(trimmed);
            }
        }
        driverNames.add(mainActivity.pickLocalizedText("\u81ea\u5b9a\u4e49\u6dfb\u52a0\u540d\u79f0", "Agregar nombre"));
        // The name comes from the crew preset's display name first, then the stored driverName,
        // and becomes "CARLOS RIVA" if it is still empty or is the add-name option.
        String driverName = MainActivity.displayNameForUser(prefs.getString("crewPreset", ""));
        if (driverName.length() == 0) {
            driverName = MainActivity.trimOrEmpty(prefs.getString("driverName", ""));
        }
        if (driverName.length() == 0 || MainActivity.isAddNameOption(driverName)) {
            driverName = "CARLOS RIVA";
        }
        mainActivity.addDriverName(driverName);
        mainActivity.driverNameInput.setText(driverName);
        mainActivity.driverSpinner = new Spinner(mainActivity);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(mainActivity, android.R.layout.simple_spinner_item, driverNames);
        // The adapter wraps the activity's driverNames list itself, so later changes to that list
        // feed the spinner through this adapter.
        mainActivity.spinnerAdapter = arrayAdapter;
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mainActivity.driverSpinner.setAdapter(mainActivity.spinnerAdapter);
        mainActivity.driverSpinner.setBackground(mainActivity.createRoundedBackground(-1, -3549206, 9));
        mainActivity.driverSpinner.setMinimumHeight(mainActivity.dpToPx(46));
        formPanel.addView(mainActivity.driverSpinner, mainActivity.matchWidthParams());
        mainActivity.selectDriverName(driverName);
        mainActivity.driverSpinner.setOnItemSelectedListener(new ItemSelectedListener(0, mainActivity));
        mainActivity.dateInput = mainActivity.createStyledEditText("YYYY-MM-DD", MainActivity.todayDate());
        // The date field takes no keyboard focus; clicking it goes to ActionClickListener kind 8
        // instead.
        mainActivity.dateInput.setFocusable(false);
        mainActivity.dateInput.setOnClickListener(new ActionClickListener(mainActivity, 8));
        formPanel.addView(mainActivity.createSectionHeader(mainActivity.pickLocalizedText("\u65e5\u671f", "Fecha")));
        formPanel.addView(mainActivity.dateInput, mainActivity.matchWidthParams());
        page.addView(formPanel, mainActivity.matchWidthParams());
        LinearLayout actionPanel = mainActivity.createPanel();
        actionPanel.setOrientation(LinearLayout.VERTICAL);
        page.addView(actionPanel, mainActivity.matchWidthParams());
        View takePhotoButton = mainActivity.createButton(mainActivity.pickLocalizedText("\u62cd\u7167\u4fdd\u5b58", "Tomar foto"));
        takePhotoButton.setOnClickListener(new ActionClickListener(mainActivity, 9));
        actionPanel.addView(takePhotoButton, mainActivity.buttonParams());
        LinearLayout photoButtons = new LinearLayout(mainActivity);
        photoButtons.setOrientation(LinearLayout.HORIZONTAL);
        photoButtons.setGravity(Gravity.CENTER_VERTICAL);
        View choosePhotoButton = mainActivity.createButton(mainActivity.pickLocalizedText("\u9009\u62e9\u56fe\u7247", "Elegir foto"));
        choosePhotoButton.setOnClickListener(new ActionClickListener(mainActivity, 10));
        View syncButton = mainActivity.createButton(mainActivity.pickLocalizedText("\u540c\u6b65\u5f85\u4e0a\u4f20", "Sincronizar"));
        syncButton.setOnClickListener(new ActionClickListener(mainActivity, 11));
        LinearLayout.LayoutParams chooseParams = new LinearLayout.LayoutParams(0, mainActivity.dpToPx(46), 1.0f);
        chooseParams.setMargins(0, mainActivity.dpToPx(4), mainActivity.dpToPx(4), mainActivity.dpToPx(4));
        LinearLayout.LayoutParams syncParams = new LinearLayout.LayoutParams(0, mainActivity.dpToPx(46), 1.0f);
        syncParams.setMargins(mainActivity.dpToPx(4), mainActivity.dpToPx(4), 0, mainActivity.dpToPx(4));
        photoButtons.addView(choosePhotoButton, chooseParams);
        photoButtons.addView(syncButton, syncParams);
        actionPanel.addView(photoButtons, mainActivity.matchWidthParams());
        Button testConnectionButton = mainActivity.createSmallButton(mainActivity.pickLocalizedText("\u6d4b\u8bd5\u8fde\u63a5", "Probar conexi\u00f3n"));
        testConnectionButton.setOnClickListener(new ActionClickListener(mainActivity, 12));
        // The test-connection button is built and wired but hidden.
        testConnectionButton.setVisibility(View.GONE);
        actionPanel.addView(testConnectionButton, mainActivity.buttonParams());
        LinearLayout listPanel = mainActivity.createPanel();
        mainActivity.countsText = new TextView(mainActivity);
        mainActivity.countsText.setTextColor(-16746133);
        mainActivity.countsText.setTextSize(16.0f);
        mainActivity.countsText.setTypeface(Typeface.DEFAULT_BOLD);
        mainActivity.countsText.setPadding(0, 0, 0, mainActivity.dpToPx(8));
        listPanel.addView(mainActivity.countsText, mainActivity.matchWidthParams());
        mainActivity.contentLayout = new LinearLayout(mainActivity);
        mainActivity.contentLayout.setOrientation(LinearLayout.VERTICAL);
        listPanel.addView(mainActivity.contentLayout, mainActivity.matchWidthParams());
        page.addView(listPanel, mainActivity.matchWidthParams());
        mainActivity.setContentView(scrollRoot);
        // Runs last, after countsText and contentLayout exist and the page is set as the content
        // view.
        mainActivity.refreshPhotoList();
    }
}
