/*
 * Handles the buttons shown for one delivery entry; actionType picks the action. Every branch
 * first dismisses the dialog held in slot 0 of the shared array, if any, before acting on the
 * entry. Types 0 and 1 open the entry, 3 shows it, and 4 selects its client. Type 2 builds a
 * dialog for correcting the default service mode and transport address, type 5 builds a dialog for
 * recording a delivery exception, and any other value opens a "more actions" list. The follow-up
 * dialogs give their results to listener classes together with the activity, the entry and
 * one-element arrays that hold the current selection.
 */
package app.delivery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norveza.deliveryupload.MainActivity;

import delivery.tasks.ActionRunnable;

import org.json.JSONObject;

public final class DeliveryActionListener implements View.OnClickListener {
    public final int actionType;
    public final MainActivity activity;
    /**
     * One-element holder for the dialog that launched this action, which may still be null. It is
     * shared with the code that creates the dialog, so that code can fill it in after building the
     * listeners.
     */
    public final AlertDialog[] dialogs;
    public final JSONObject entry;

    public DeliveryActionListener(MainActivity activity, AlertDialog[] dialogs, JSONObject entry, int actionType) {
        this.actionType = actionType;
        this.activity = activity;
        this.dialogs = dialogs;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        switch (this.actionType) {
            case 0: {
                // Dismissing first keeps the launching dialog from staying under the screen or
                // dialog that opens next.
                Dialog dialog = this.dialogs[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                this.activity.openDeliveryEntry(this.entry);
                return;
            }
            case 1: {
                Dialog dialog = this.dialogs[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                this.activity.openDeliveryEntry(this.entry);
                return;
            }
            case 2: {
                Dialog dialog = this.dialogs[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                JSONObject deliveryEntry = this.entry;
                // Locked entries only get a message, so the mode dialog never opens for them.
                if (MainActivity.isTaskLocked(deliveryEntry)) {
                    activity.showMessage(activity.pickLocalizedText("\u5df2\u5b8c\u6210\u914d\u9001\u5df2\u9501\u5b9a\uff0c\u4e0d\u80fd\u4fee\u6539\u5ba2\u6237\u914d\u9001\u65b9\u5f0f\u3002", "La entrega completada est\u00e1 bloqueada; no se puede modificar el servicio."));
                    return;
                }
                if (deliveryEntry == null) {
                    return;
                }
                // Any mode other than exactly "shipping", including a missing one, is treated as
                // "delivery".
                String currentMode = "shipping".equals(deliveryEntry.optString("mode", "")) ? "shipping" : "delivery";
                // modes and modeLabels are parallel arrays. Radio position 0 is delivery and 1 is
                // shipping, and selectedIndex holds the position in that order.
                String[] modes = new String[]{"delivery", "shipping"};
                String[] modeLabels = new String[]{activity.pickLocalizedText("\u914d\u9001", "Entrega"), activity.pickLocalizedText("\u6258\u8fd0", "Transporte")};
                // A one-element array, so the check listener and the show listener can both read
                // and change the current choice.
                int[] selectedIndex = new int[]{"shipping".equals(currentMode) ? 1 : 0};
                LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setPadding(activity.dpToPx(20), activity.dpToPx(4), activity.dpToPx(20), 0);
                TextView textView = new TextView(activity);
                textView.setText(activity.pickLocalizedText("\u53ea\u4fdd\u5b58\u8fd9\u4e2a\u5ba2\u6237\u4e0b\u6b21\u6253\u5370\u8d34\u7eb8\u7684\u9ed8\u8ba4\u65b9\u5f0f\uff0c\u4e0d\u4fee\u6539\u5ba2\u6237\u666e\u901a\u5730\u5740\u3002\u5f53\u524d\u4efb\u52a1\u5df2\u7ecf\u5f00\u59cb\u626b\u63cf\u65f6\uff0c\u672c\u6b21\u4efb\u52a1\u4fdd\u6301\u539f\u6838\u5bf9\u65b9\u5f0f\u3002\u9009\u62e9\u6258\u8fd0\u65f6\u8bf7\u586b\u5199\u6258\u8fd0\u53f8\u673a\u786e\u8ba4\u7684\u5730\u5740\u3002", "Solo guarda el tipo predeterminado para las pr\u00f3ximas etiquetas y no modifica la direcci\u00f3n normal. Si la tarea ya tiene escaneos, conserva su regla actual. Al elegir transporte, ingrese la direcci\u00f3n confirmada por el transportista."));
                textView.setTextColor(-10785918);
                textView.setTextSize(14.0f);
                linearLayout.addView(textView, activity.matchWidthParams());
                RadioGroup radioGroup = new RadioGroup(activity);
                radioGroup.setOrientation(LinearLayout.VERTICAL);
                int index = 0;
                while (index < 2) {
                    RadioButton radioButton = new RadioButton(activity);
                    // The ids become 30000 and 30001, so each radio button has a fixed id within
                    // the group, and the one that matches the current mode is checked while being
                    // added.
                    radioButton.setId(30000 + index);
                    radioButton.setText(modeLabels[index]);
                    radioButton.setTextColor(-16048333);
                    radioButton.setTextSize(16.0f);
                    radioButton.setPadding(0, activity.dpToPx(6), 0, activity.dpToPx(6));
                    radioGroup.addView(radioButton, activity.matchWidthParams());
                    if (index == selectedIndex[0]) {
                        radioGroup.check(radioButton.getId());
                    }
                    ++index;
                }
                linearLayout.addView(radioGroup, activity.matchWidthParams());
                EditText editText = new EditText(activity);
                editText.setHint(activity.pickLocalizedText("\u6258\u8fd0\u5730\u5740\uff08\u9009\u62e9\u6258\u8fd0\u65f6\u5fc5\u586b\uff09", "Direcci\u00f3n de transporte (obligatoria para transporte)"));
                editText.setSingleLine(false);
                editText.setMinLines(2);
                // Text begins at the top-left of the multi-line box.
                editText.setGravity(Gravity.START | Gravity.TOP);
                // The address may span several lines.
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                // The address field starts from the transport address the activity reads from this
                // entry.
                editText.setText(MainActivity.transportAddressOf(deliveryEntry));
                linearLayout.addView(editText, activity.matchWidthParams());
                // The runnable gets the radio group and the address field. The check listener
                // receives it along with the selection holder, and it also runs once right away,
                // before the dialog is shown.
                ActionRunnable actionRunnable = new ActionRunnable(17, radioGroup, editText);
                radioGroup.setOnCheckedChangeListener(new RadioCheckListener(selectedIndex, actionRunnable));
                actionRunnable.run();
                // The positive button is created without a click listener. The show listener below
                // is given the dialog, the address field, the selection holder, the entry and the
                // mode codes.
                AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle(activity.pickLocalizedText("\u7ea0\u6b63\u5ba2\u6237\u914d\u9001\u65b9\u5f0f", "Corregir tipo de servicio")).setView(linearLayout).setNegativeButton(activity.pickLocalizedText("\u53d6\u6d88", "Cancelar"), null).setPositiveButton(activity.pickLocalizedText("\u4fdd\u5b58\u9ed8\u8ba4", "Guardar predeterminado"), null).create();
                alertDialog.setOnShowListener(new DialogShowListener2(activity, alertDialog, editText, selectedIndex, deliveryEntry, modes));
                alertDialog.show();
                return;
            }
            case 3: {
                Dialog dialog = this.dialogs[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                this.activity.showDeliveryEntry(this.entry, false);
                return;
            }
            case 4: {
                Dialog dialog = this.dialogs[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                MainActivity.selectClient(this.activity, this.entry);
                return;
            }
            case 5: {
                Dialog dialog = this.dialogs[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                JSONObject deliveryEntry = this.entry;
                // The same lock check as the mode correction: a locked entry only gets a message,
                // and no exception dialog opens.
                if (MainActivity.isTaskLocked(deliveryEntry)) {
                    activity.showMessage(activity.pickLocalizedText("\u5df2\u5b8c\u6210\u914d\u9001\u5df2\u9501\u5b9a\uff0c\u4e0d\u80fd\u91cd\u65b0\u767b\u8bb0\u5f02\u5e38\u3002", "La entrega completada est\u00e1 bloqueada; no se puede registrar otra excepci\u00f3n."));
                    return;
                }
                if (deliveryEntry == null) {
                    return;
                }
                // reasonCodes and reasonLabels are parallel arrays of seven items. The
                // single-choice list shows the labels, and the click listener gets the codes and
                // the shared index.
                String[] reasonCodes = new String[]{"no-one-at-address", "customer-refused", "wrong-address", "missing-boxes", "damaged-goods", "cannot-contact", "other"};
                String[] reasonLabels = new String[]{activity.pickLocalizedText("\u5730\u5740\u65e0\u4eba", "No hay nadie en la direcci\u00f3n"), activity.pickLocalizedText("\u5ba2\u6237\u62d2\u6536", "Cliente rechaz\u00f3"), activity.pickLocalizedText("\u5730\u5740\u9519\u8bef", "Direcci\u00f3n incorrecta"), activity.pickLocalizedText("\u5c11\u7bb1", "Faltan cajas"), activity.pickLocalizedText("\u8d27\u7269\u7834\u635f", "Mercader\u00eda da\u00f1ada"), activity.pickLocalizedText("\u65e0\u6cd5\u8054\u7cfb", "No se puede contactar"), activity.pickLocalizedText("\u5176\u4ed6\u5f02\u5e38", "Otra excepci\u00f3n")};
                // Starts at 0 to match the item checked in setSingleChoiceItems, so saving without
                // touching the list uses the first reason.
                int[] selectedIndex = new int[]{0};
                EditText editText = new EditText(activity);
                editText.setHint(activity.pickLocalizedText("\u8865\u5145\u8bf4\u660e\uff08\u53ef\u9009\uff09", "Detalle adicional (opcional)"));
                editText.setSingleLine(false);
                editText.setMinLines(2);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                // The save listener gets the detail field, both arrays, the selected index and the
                // entry, so it can resolve the chosen reason when the button is pressed.
                new AlertDialog.Builder(activity).setTitle(activity.pickLocalizedText("\u767b\u8bb0\u914d\u9001\u5f02\u5e38", "Registrar excepci\u00f3n")).setMessage(activity.pickLocalizedText("\u8bf7\u9009\u62e9\u6807\u51c6\u539f\u56e0\uff0c\u53ef\u8865\u5145\u8bf4\u660e\uff1b\u8bb0\u5f55\u4f1a\u4fdd\u7559\u5728\u4eca\u65e5\u914d\u9001\u3002", "Seleccione una causa est\u00e1ndar y agregue un detalle opcional.")).setSingleChoiceItems(reasonLabels, 0, new DialogClickListener(reasonCodes, selectedIndex)).setView(editText).setNegativeButton(activity.pickLocalizedText("\u53d6\u6d88", "Cancelar"), null).setPositiveButton(activity.pickLocalizedText("\u4fdd\u5b58\u5f02\u5e38", "Guardar excepci\u00f3n"), new ExceptionSaveListener(activity, editText, reasonLabels, selectedIndex, deliveryEntry, reasonCodes)).show();
                return;
            }
            default: {
                Dialog dialog = this.dialogs[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                JSONObject deliveryEntry = this.entry;
                if (deliveryEntry == null) {
                    return;
                }
                // The list holds a single delete item. OptionDialogListener is created with the
                // entry and the value 1.
                new AlertDialog.Builder(activity).setTitle(activity.pickLocalizedText("\u66f4\u591a\u64cd\u4f5c", "M\u00e1s acciones")).setItems(new String[]{activity.pickLocalizedText("\u5220\u9664\u6b64\u914d\u9001\u8bb0\u5f55", "Eliminar este registro")}, new OptionDialogListener(activity, deliveryEntry, 1)).setNegativeButton(activity.pickLocalizedText("\u53d6\u6d88", "Cancelar"), null).show();
            }
        }
    }
}
