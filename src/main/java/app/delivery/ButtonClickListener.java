/*
 * Handles clicks for nine dialog and screen actions, choosing one by the integer kind fixed at
 * construction and casting the target to the type that kind expects. Most branches read a dialog's
 * radio group and text inputs and validate them; on bad input they set an error on a field and
 * leave the dialog open. On good input they dismiss the dialog, then write changes into JSON state
 * owned by the activity, persist it, redraw, and start a sync. Other branches start photo capture,
 * save a location, record a manual entry, or just dismiss a dialog or finish a screen.
 */
package app.delivery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.norveza.deliveryupload.DeliveryCheckScanActivity;
import com.norveza.deliveryupload.MainActivity;
import com.norveza.deliveryupload.StickerScanActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Holds no state beyond its two final fields, so one class can serve many buttons, each given its
 * own kind and target.
 */
public final class ButtonClickListener implements View.OnClickListener {
    
    /**
     * Its runtime type must match kind, or the cast in onClick throws ClassCastException.
     */
    public final Object target;
    /**
     * Selects the switch branch in onClick; a value outside 0 to 8 matches no case, so the click
     * does nothing.
     */
    public final int kind;

    /**
     * Kind and target must agree. Kind 0 takes a CheckScanDialogShowListener, 1 and 4 a
     * DialogShowListener4, 2 a DialogShowListener5, 3 a DialogShowListener, 5 a one-slot
     * AlertDialog array, 6 a DialogShowListener2, 7 a DialogShowListener3 and 8 a
     * StickerScanActivity.
     */
    public ButtonClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        int i = kind;
        switch (i) {
            case 0:
                CheckScanDialogShowListener checkScanDialogShowListener = (CheckScanDialogShowListener) target;
                // getCheckedRadioButtonId returns -1 when no button is checked, so selectedIndex
                // normally stays -1 after the linear search below.
                int checkedRadioButtonId = checkScanDialogShowListener.modeGroup.getCheckedRadioButtonId();
                int selectedIndex = -1;
                int index = 0;
                while (true) {
                    if (index >= checkScanDialogShowListener.entries.size()) {
                        break;
                    } else if (((Integer) checkScanDialogShowListener.entries.get(index)).intValue() == checkedRadioButtonId) {
                        selectedIndex = index;
                        break;
                    } else {
                        index++;
                    }
                }
                // Falls back to the typed nameField when no entry matches or the match lies past
                // selectedEntries. For example, with entries [101, 102, 103], two saved addresses
                // and button 103 checked, index 2 is not below size 2, so the typed text is used.
                String selectedTransportAddress = (selectedIndex < 0 || selectedIndex >= checkScanDialogShowListener.selectedEntries.size()) ? 
                    checkScanDialogShowListener.nameField.getText().toString().trim() : 
                    (String) checkScanDialogShowListener.selectedEntries.get(selectedIndex);

                // An empty address leaves the dialog open with an error on nameField.
                if (selectedTransportAddress.length() == 0) {
                    checkScanDialogShowListener.nameField.setError(checkScanDialogShowListener.activity.pickLocalizedText("\u8bf7\u9009\u62e9\u5730\u5740\u6216\u586b\u5199\u81ea\u5b9a\u4e49\u5730\u5740", "Elija o escriba una direcci\u00f3n"));
                    return;
                }

                // The depot name from entryJson wins; passwordField is read only when entryJson
                // has none.
                String route = checkScanDialogShowListener.entryJson.optString("route", "").trim();
                String depotResult = checkScanDialogShowListener.entryJson.optString("depotName", "").trim();
                if (depotResult.length() == 0) {
                    depotResult = checkScanDialogShowListener.passwordField.getText().toString().trim();
                }

                // The dialog is dismissed only after both the address check and this depot check
                // pass.
                if (checkScanDialogShowListener.entryJson.optBoolean("needsDepotName", false) && depotResult.length() == 0) {
                    checkScanDialogShowListener.passwordField.setError(checkScanDialogShowListener.activity.pickLocalizedText("\u8bf7\u8f93\u5165\u6258\u8fd0\u90e8\u540d\u79f0", "Ingrese el nombre del transporte"));
                } else {
                    checkScanDialogShowListener.dialog.dismiss();
                    DeliveryCheckScanActivity scanActivity = checkScanDialogShowListener.activity;
                    JSONObject scanRecord = checkScanDialogShowListener.passwordJson;
                    // With no passwordJson or no address, the dialog closes and nothing is saved.
                    if (scanRecord != null && selectedTransportAddress.trim().length() != 0) {
                        JSONObject scanState = scanActivity.loadState();
                        JSONObject activeEntry = scanState.optJSONObject("active");
                        // Applies only when the active entry has the same rut as this dialog's
                        // record, so a dialog left open for another customer cannot overwrite the
                        // current one. Two missing ruts compare equal as empty strings.
                        if (activeEntry != null && scanRecord.optString("rut", "").equals(activeEntry.optString("rut", ""))) {
                            try {
                                activeEntry.put("transportRoute", route == null ? "" : route.trim());
                                activeEntry.put("transportDepotName", depotResult == null ? "" : depotResult.trim());
                                activeEntry.put("transportDepotSource", "manual");
                                // The override and the shown address get the same value and are
                                // locked, so later updates must not replace the driver's choice.
                                activeEntry.put("transportAddressOverride", selectedTransportAddress.trim());
                                activeEntry.put("transportAddressOverrideSet", true);
                                activeEntry.put("transportAddress", selectedTransportAddress.trim());
                                activeEntry.put("transportAddressLocked", true);
                                activeEntry.put("transportAddressRequired", true);
                                activeEntry.put("transportAddressSource", "driver-selection");
                                activeEntry.put("updatedAt", System.currentTimeMillis());
                                // The order is to persist, then redraw, then log the event. The
                                // event gets a copy parsed from the entry's text, so later changes
                                // to activeEntry do not alter it.
                                scanActivity.persistState(scanState);
                                scanActivity.refreshState(scanState);
                                scanActivity.saveCheckEvent(new JSONObject(activeEntry.toString()));
                            } catch (Exception e) {
                                scanActivity.showStatus(scanActivity.pickLocalizedText("\u4fdd\u5b58\u6258\u8fd0\u5730\u5740\u5931\u8d25\uff1a", "No se pudo guardar la direcci\u00f3n: ") + scanActivity.describeError(e));
                                return;
                            }
                            JSONObject syncRequest = new JSONObject();
                            try {
                                syncRequest.put("mode", "shipping");
                                syncRequest.put("route", route == null ? "" : route.trim());
                                syncRequest.put("depotName", depotResult == null ? "" : depotResult.trim());
                                syncRequest.put("address", selectedTransportAddress.trim());
                                syncRequest.put("updatedBy", scanActivity.operatorName());
                            } catch (Exception e) {
                                scanActivity.showStatus(scanActivity.pickLocalizedText("\u6258\u8fd0\u5730\u5740\u540c\u6b65\u5931\u8d25\uff1a\u65e0\u6cd5\u51c6\u5907\u8bf7\u6c42\u3002", "No se pudo preparar la sincronizaci\u00f3n."));
                                return;
                            }
                            // This status appears before the pending key is checked, so it is
                            // shown even when the missing-depot message follows.
                            scanActivity.showStatus(scanActivity.pickLocalizedText("\u6258\u8fd0\u90e8\u5730\u5740\u5df2\u4fdd\u5b58\uff0c\u6b63\u5728\u540c\u6b65\u670d\u52a1\u5668\u2026", "Direcci\u00f3n guardada; sincronizando\u2026"));
                            // Without preferences, no pending request is stored and no sync
                            // starts, and no message says so.
                            if (scanActivity.preferences != null) {
                                String routeKey = syncRequest.optString("route", "").trim();
                                Locale locale = Locale.ROOT;
                                // Locale.ROOT keeps the key independent of the device language,
                                // for example the Turkish dotless i. Route "R1" and depot "Norte"
                                // give "r1|norte".
                                String depotKey = MiscUtils.concatThreeStrings(routeKey.toLowerCase(locale), "|", syncRequest.optString("depotName", "").trim().toLowerCase(locale));
                                // Pending key is derived from the lower-cased route and depot name
                                String pendingKey = "";
                                // Only when both route and depot are blank does depotKey reduce to
                                // "|", which leaves pendingKey empty.
                                if (depotKey.replace("|", "").trim().length() != 0) {
                                    pendingKey = "transportDepotDefaultPending_" + Integer.toHexString(depotKey.hashCode());
                                }
                                if (pendingKey.length() == 0) {
                                    scanActivity.showStatus(scanActivity.pickLocalizedText("\u6258\u8fd0\u5730\u5740\u540c\u6b65\u5931\u8d25\uff1a\u7f3a\u5c11\u6258\u8fd0\u90e8\u540d\u79f0\u3002", "No se pudo sincronizar: falta el nombre del transporte."));
                                } else {
                                    try {
                                        // apply updates the in-memory preferences at once and
                                        // writes to disk later, so syncTransportDefault can
                                        // already read the request by this key.
                                        scanActivity.preferences.edit().putString(pendingKey, syncRequest.toString()).apply();
                                    } catch (Exception e) {
                                        scanActivity.showStatus(scanActivity.pickLocalizedText("\u6258\u8fd0\u5730\u5740\u540c\u6b65\u5931\u8d25\uff1a\u65e0\u6cd5\u4fdd\u5b58\u5f85\u540c\u6b65\u4efb\u52a1\u3002", "No se pudo guardar la sincronizaci\u00f3n pendiente."));
                                        return;
                                    }
                                    scanActivity.syncTransportDefault(pendingKey);
                                }
                            }
                        }
                    }
                }
                break;

            case 1:
                DialogShowListener4 dialogShowListener4 = (DialogShowListener4) target;
                // In this kind, radioGroup holds a RadioGroup and payload a list of
                // ItemGroupKeyEntry whose viewId names each entry's radio button; case 4 reuses
                // the same class with other contents.
                int checkedId = ((RadioGroup) dialogShowListener4.radioGroup).getCheckedRadioButtonId();
                ItemGroupKeyEntry selectedChannel = null;
                for (ItemGroupKeyEntry itemGroupKeyEntry : (ArrayList<ItemGroupKeyEntry>) dialogShowListener4.payload) {
                    if (itemGroupKeyEntry.viewId == checkedId) {
                        selectedChannel = itemGroupKeyEntry;
                        break;
                    }
                }
                // If no channel is checked, the click does nothing and the dialog stays open.
                if (selectedChannel != null) {
                    String customerRut = ((JSONObject) dialogShowListener4.context).optString("rut", "").trim();
                    // 45 is the character '-', so a rut with no hyphen is refused as well as an
                    // empty one; the dialog stays open.
                    if (customerRut.length() == 0 || customerRut.indexOf(45) < 0) {
                        dialogShowListener4.activity.showMessage(dialogShowListener4.activity.pickLocalizedText("\u5f53\u524d\u5ba2\u6237\u7f3a\u5c11\u6709\u6548\u7a0e\u53f7\uff0c\u4e0d\u80fd\u624b\u52a8\u8865\u5f55\u3002", "El cliente actual no tiene un RUT v\u00e1lido."));
                    } else {
                        // The key is built as keyHead|keyLeft/keyRight|rut, for example head "A",
                        // left 3, right 7 and rut "1-9" give "A|3/7|1-9".
                        String entryKey = selectedChannel.keyHead + "|" + selectedChannel.keyLeft + "/" + selectedChannel.keyRight + "|" + customerRut;
                        // A null parse result keeps the dialog open with a message asking for a
                        // resync.
                        ParsedAddress itemGroupKey = MainActivity.parseItemGroupKey(entryKey);
                        if (itemGroupKey == null) {
                            dialogShowListener4.activity.showMessage(dialogShowListener4.activity.pickLocalizedText("\u5f53\u524d\u4efb\u52a1\u6570\u636e\u65e0\u6548\uff0c\u8bf7\u91cd\u65b0\u540c\u6b65\u540e\u518d\u8bd5\u3002", "Los datos de la tarea no son v\u00e1lidos; sincronice e intente otra vez."));
                        } else {
                            // Dismisses before recording, and records the entry with source
                            // "manual" and the current time.
                            dialogShowListener4.dialog.dismiss();
                            dialogShowListener4.activity.recordManualEntry(entryKey, itemGroupKey, "manual", System.currentTimeMillis());
                        }
                    }
                    break;
                }
                break;

            case 2:
                DialogShowListener5 dialogShowListener5 = (DialogShowListener5) target;
                ((AlertDialog) dialogShowListener5.view).dismiss();
                // Clears both activity flags before capture begins, so the new capture starts with
                // neither one set.
                dialogShowListener5.activity.awaitingCameraResult = false;
                dialogShowListener5.activity.cancelled = false;
                dialogShowListener5.activity.startDeliveryPhotoCapture();
                break;

            case 3:
                DialogShowListener dialogShowListener = (DialogShowListener) target;
                // Passes the dialog's text and input together with an ArrivalRunnable of kind 6
                // that wraps this listener.
                MainActivity.saveLocation(dialogShowListener.activity, dialogShowListener.text, dialogShowListener.input, new ArrivalRunnable(6, this));
                break;

            case 4:
                DialogShowListener4 saveLocationListener = (DialogShowListener4) target;
                // Here radioGroup carries a String and payload an EditText, unlike case 1, and the
                // ArrivalRunnable has kind 8.
                MainActivity.saveLocation(saveLocationListener.activity, (String) saveLocationListener.radioGroup, (EditText) saveLocationListener.payload, new ArrivalRunnable(8, this));
                break;

            case 5:
                // The one-slot array lets the dialog be stored after this listener is built; an
                // empty slot makes the click do nothing.
                Dialog dialog = ((AlertDialog[]) target)[0];
                if (dialog != null) {
                    dialog.dismiss();
                    break;
                }
                break;

            case 6:
                DialogShowListener2 dialogShowListener2 = (DialogShowListener2) target;
                // Reads the input null-safely and trims it, so an unset text counts as empty.
                String typedAddress = dialogShowListener2.input.getText() == null ? "" : dialogShowListener2.input.getText().toString().trim();

                // Only selection index 1 requires a typed address; other choices accept an empty
                // field.
                if (dialogShowListener2.selection[0] == 1 && typedAddress.length() == 0) {
                    dialogShowListener2.input.setError(dialogShowListener2.activity.pickLocalizedText("请输入托运地址", "Ingrese la dirección de transporte"));
                } else {
                    dialogShowListener2.dialog.dismiss();
                    // Any value other than "shipping" is later saved as mode "delivery".
                    String selectedMode = dialogShowListener2.values[dialogShowListener2.selection[0]];
                    // A locked task shows a message after the dialog has closed, and nothing is
                    // saved.
                    if (MainActivity.isTaskLocked(dialogShowListener2.item)) {
                        dialogShowListener2.activity.showMessage(dialogShowListener2.activity.pickLocalizedText("\u5df2\u5b8c\u6210\u914d\u9001\u5df2\u9501\u5b9a\uff0c\u4e0d\u80fd\u4fee\u6539\u5ba2\u6237\u914d\u9001\u65b9\u5f0f\u3002", "La entrega completada est\u00e1 bloqueada; no se puede modificar el servicio."));
                    } else {
                        JSONObject customer = dialogShowListener2.item;
                        if (customer != null) {
                            JSONObject preferenceRequest = new JSONObject();
                            String mode = "shipping".equals(selectedMode) ? "shipping" : "delivery";
                            String address = typedAddress == null ? "" : typedAddress.trim();
                            try {
                                preferenceRequest.put("rut", customer.optString("rut", ""));
                                preferenceRequest.put("company", customer.optString("company", ""));
                                preferenceRequest.put("customerKey", customer.optString("customerKey", ""));
                                preferenceRequest.put("mode", mode);
                                preferenceRequest.put("route", customer.optString("transportRoute", ""));
                                preferenceRequest.put("depotName", customer.optString("transportDepotName", ""));
                                // Only shipping sends an address; an empty typed address falls
                                // back to the customer's default transport address.
                                if ("shipping".equals(mode)) {
                                    preferenceRequest.put("address", address.length() > 0 ? address : MainActivity.defaultTransportAddress(customer));
                                }
                                preferenceRequest.put("updatedBy", dialogShowListener2.activity.getOperatorName());
                            } catch (Exception e) {
                                dialogShowListener2.activity.showMessage(dialogShowListener2.activity.pickLocalizedText("\u4fdd\u5b58\u914d\u9001\u504f\u597d\u5931\u8d25\uff1a\u65e0\u6cd5\u51c6\u5907\u8bf7\u6c42\u3002", "No se pudo preparar la preferencia."));
                                return;
                            }
                            dialogShowListener2.activity.showMessage(dialogShowListener2.activity.pickLocalizedText("\u6b63\u5728\u4fdd\u5b58\u8fd9\u4e2a\u5ba2\u6237\u7684\u4e0b\u6b21\u9ed8\u8ba4\u914d\u9001\u65b9\u5f0f\u2026", "Guardando el tipo predeterminado\u2026"));
                            // The save runs on backgroundExecutor, off the UI thread.
                            // BackgroundTask2 receives the typed address, which may be empty, not
                            // the fallback.
                            dialogShowListener2.activity.backgroundExecutor.execute(new BackgroundTask2(dialogShowListener2.activity, preferenceRequest, mode, address, customer, 1));
                        }
                    }
                }
                break;

            case 7:
                DialogShowListener3 dialogShowListener3 = (DialogShowListener3) target;
                // Same linear search as case 0, mapping the checked button id to its position in
                // codes.
                int checkedAddressId = dialogShowListener3.group.getCheckedRadioButtonId();
                int addressIndex = -1;
                int codeIndex = 0;
                while (true) {
                    if (codeIndex >= dialogShowListener3.codes.size()) {
                        break;
                    } else if (((Integer) dialogShowListener3.codes.get(codeIndex)).intValue() == checkedAddressId) {
                        addressIndex = codeIndex;
                        break;
                    } else {
                        codeIndex++;
                    }
                }
                String chosenAddress = (addressIndex < 0 || addressIndex >= dialogShowListener3.labels.size()) ? 
                        dialogShowListener3.reasonInput.getText().toString().trim() : 
                        (String) dialogShowListener3.labels.get(addressIndex);

                // position marks the custom-address choice; an empty result there gets the
                // custom-address error, and any other empty result gets the general one.
                if (addressIndex == dialogShowListener3.position && chosenAddress.length() == 0) {
                    dialogShowListener3.reasonInput.setError(dialogShowListener3.activity.pickLocalizedText("请输入自定义托运地址", "Ingrese la dirección personalizada"));
                } else if (chosenAddress.length() == 0) {
                    dialogShowListener3.reasonInput.setError(dialogShowListener3.activity.pickLocalizedText("请选择地址或填写自定义地址", "Elija o escriba una dirección"));
                } else {
                    // The depot name is resolved as in case 0: the payload value first, then
                    // noteInput.
                    String transportRoute = dialogShowListener3.payload.optString("route", "").trim();
                    String depotName = dialogShowListener3.payload.optString("depotName", "").trim();
                    if (depotName.length() == 0) {
                        depotName = dialogShowListener3.noteInput.getText().toString().trim();
                    }
                    
                    if (dialogShowListener3.payload.optBoolean("needsDepotName", false) && depotName.length() == 0) {
                        dialogShowListener3.noteInput.setError(dialogShowListener3.activity.pickLocalizedText("请输入托运部名称", "Ingrese el nombre del transporte"));
                    } else {
                        dialogShowListener3.dialog.dismiss();
                        MainActivity mainActivity = dialogShowListener3.activity;
                        JSONObject deliveryRecord = dialogShowListener3.record;
                        // If the task is locked or its transport cannot be edited, the dialog is
                        // already gone and nothing is saved or shown.
                        if (!MainActivity.isTaskLocked(deliveryRecord) && MainActivity.canEditTransport(deliveryRecord)) {
                            try {
                                // The first phase writes route and depot to both the current and
                                // historical fields of the matching shipping entry.
                                JSONObject shippingState = mainActivity.loadDeliveryState("shipping");
                                JSONObject recordEntry = mainActivity.findDeliveryEntry(shippingState, deliveryRecord);
                                // A missing entry skips this save quietly; the second phase then
                                // reports that the record changed.
                                if (recordEntry != null) {
                                    recordEntry.put("transportRoute", transportRoute == null ? "" : transportRoute.trim());
                                    recordEntry.put("historicalTransportRoute", transportRoute == null ? "" : transportRoute.trim());
                                    recordEntry.put("transportDepotName", depotName == null ? "" : depotName.trim());
                                    recordEntry.put("historicalTransportDepotName", depotName == null ? "" : depotName.trim());
                                    recordEntry.put("transportDepotSource", "manual");
                                    mainActivity.saveDeliveries("shipping", shippingState);
                                    // Redraws only when stage is 3 and the shipping list is on
                                    // screen.
                                    if (mainActivity.stage == 3 && "shipping".equals(mainActivity.currentMode)) {
                                        mainActivity.renderDeliveries(shippingState);
                                    }
                                }
                            } catch (Exception e) {
                                // A failure returns before the address phase, so no override is
                                // written.
                                mainActivity.showMessage(mainActivity.pickLocalizedText("\u4fdd\u5b58\u6258\u8fd0\u90e8\u4fe1\u606f\u5931\u8d25\uff1a", "No se pudo guardar el transporte: ") + e.getMessage());
                                return;
                            }

                            // The state is reloaded below so this phase edits what the first phase
                            // saved, not a stale copy.
                            if (!MainActivity.isTaskLocked(deliveryRecord) && MainActivity.canEditTransport(deliveryRecord)) {
                                String overrideAddress = chosenAddress.trim();
                                // Over 300 characters is refused with a message, but route and
                                // depot from the first phase stay saved.
                                if (overrideAddress.length() > 300) {
                                    mainActivity.showMessage(mainActivity.pickLocalizedText("\u6258\u8fd0\u5730\u5740\u4e0d\u80fd\u8d85\u8fc7 300 \u4e2a\u5b57\u7b26\u3002", "La direcci\u00f3n de transporte no puede superar 300 caracteres."));
                                } else {
                                    JSONObject overrideState = mainActivity.loadDeliveryState("shipping");
                                    JSONObject overrideEntry = mainActivity.findDeliveryEntry(overrideState, deliveryRecord);
                                    if (overrideEntry == null) {
                                        mainActivity.showMessage(mainActivity.pickLocalizedText("\u8bb0\u5f55\u5df2\u53d8\u5316\uff0c\u8bf7\u5237\u65b0\u4eca\u65e5\u914d\u9001\u540e\u91cd\u8bd5\u3002", "El registro cambió; actualice las entregas e inténtelo de nuevo."));
                                    } else {
                                        try {
                                            overrideEntry.put("transportAddressOverride", overrideAddress);
                                            // overrideAddress can be empty here when the chosen
                                            // label is all whitespace. Then the override is
                                            // cleared, the source is set to "", no group share
                                            // runs, and the message says the server default will
                                            // be restored.
                                            overrideEntry.put("transportAddressOverrideSet", overrideAddress.length() > 0);
                                            overrideEntry.put("transportAddressOverrideAt", overrideAddress.length() > 0 ? MainActivity.currentTimestamp() : "");
                                            overrideEntry.put("transportAddressOverrideBy", overrideAddress.length() > 0 ? mainActivity.getOperatorName() : "");
                                            overrideEntry.put("transportAddress", overrideAddress);
                                            overrideEntry.put("transportAddressLocked", overrideAddress.length() > 0);
                                            overrideEntry.put("transportAddressRequired", true);
                                            overrideEntry.put("transportAddressSource", overrideAddress.length() > 0 ? "driver-override" : "");
                                            overrideEntry.put("updatedAt", System.currentTimeMillis());
                                            // The entry is marked pending and saved before it is
                                            // queued, so the queued entry matches the stored
                                            // state.
                                            overrideEntry.put("syncState", "pending");
                                            overrideEntry.put("syncError", "");
                                            mainActivity.saveDeliveries("shipping", overrideState);
                                            mainActivity.refreshSummary(null);
                                            if (mainActivity.stage == 3 && "shipping".equals(mainActivity.currentMode)) {
                                                mainActivity.renderDeliveries(overrideState);
                                            }
                                            mainActivity.queueEntrySync(overrideEntry);
                                            if (overrideAddress.length() > 0) {
                                                mainActivity.shareWithGroup(overrideEntry);
                                            }
                                            mainActivity.showMessage(overrideAddress.length() > 0 ? mainActivity.pickLocalizedText("\u6258\u8fd0\u5730\u5740\u5df2\u4fee\u6539\uff0c\u6b63\u5728\u540c\u6b65\u540c\u7ec4\u624b\u673a\u3002", "Direcci\u00f3n modificada; sincronizando con el grupo.") : mainActivity.pickLocalizedText("\u5df2\u6062\u590d\u670d\u52a1\u5668\u9ed8\u8ba4\u6258\u8fd0\u5730\u5740\uff0c\u6b63\u5728\u540c\u6b65\u3002", "Se restaurará la dirección predeterminada del servidor; sincronizando."));
                                        } catch (Exception e) {
                                            // A failure here leaves the route and depot change
                                            // from the first phase in place.
                                            mainActivity.showMessage(mainActivity.pickLocalizedText("\u4fdd\u5b58\u6258\u8fd0\u5730\u5740\u5931\u8d25\uff1a", "No se pudo guardar la dirección: ") + e.getMessage());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;

            case 8:
                ((StickerScanActivity) target).finish();
                break;

        }
    }
}
