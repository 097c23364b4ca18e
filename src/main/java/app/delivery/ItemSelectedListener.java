/*
 * Handles the driver spinner. An ordinary name is copied into the activity's driver name field,
 * while the add-name entry opens a dialog for typing a custom name. The dialog's save button,
 * cancel button and back-cancel each receive the previous name, so a dropped entry can put it back
 * through restoreDriverName. Selections are ignored while the activity's active flag is set, and
 * nothing-selected events do nothing.
 */
package app.delivery;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.norveza.deliveryupload.MainActivity;

import java.util.ArrayList;

/**
 * Kind 0 needs a MainActivity owner: the driver spinner.
 */
public final class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final Object owner;

    public ItemSelectedListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    private final void onSpinnerClear(AdapterView adapterView) {
    }

    private final void onSpinnerEmpty(AdapterView adapterView) {
    }

    private final void onSpinnerReset(AdapterView adapterView) {
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        String name;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.owner;
                // Any selection made while active is true is ignored entirely.
                if (!mainActivity.active) {
                    // A position of -1, or one at or past driverNames.size(), gives an empty name
                    // instead of throwing.
                    if (position >= 0) {
                        ArrayList driverNames = mainActivity.driverNames;
                        if (position < driverNames.size()) {
                            name = (String) driverNames.get(position);
                        } else {
                            name = "";
                        }
                    } else {
                        name = "";
                    }
                    if (MainActivity.isAddNameOption(name)) {
                        String previousName;
                        // The name to fall back on is the current driver name, or a fixed default
                        // when that is empty.
                        if (mainActivity.getDriverName().length() > 0) {
                            previousName = mainActivity.getDriverName();
                        } else {
                            previousName = "LUIS MORA";
                        }
                        // An empty text field whose hint asks for the driver's name; the save
                        // handler receives it to read the typed value.
                        EditText editTextCreateStyledEditText = mainActivity.createStyledEditText(mainActivity.pickLocalizedText("输入司机名称", "Ingrese nombre del chofer"), "");
                        // Save hands the field and previousName to DriverNameClickListener. The
                        // cancel button and a back or outside cancel both call restoreDriverName
                        // with previousName.
                        new AlertDialog.Builder(mainActivity).setTitle(mainActivity.pickLocalizedText("自定义司机名称", "Chofer personalizado")).setView(editTextCreateStyledEditText).setPositiveButton(mainActivity.pickLocalizedText("保存", "Guardar"), new DriverNameClickListener(mainActivity, editTextCreateStyledEditText, previousName, 0)).setNegativeButton(mainActivity.pickLocalizedText("取消", "Cancelar"), new DialogClickListener(mainActivity, previousName)).setOnCancelListener(new DialogCancelListener2(mainActivity, previousName)).show();
                    } else {
                        // The name goes through trimOrEmpty into the input first, so
                        // onDriverNameChanged sees the field already holding the new value.
                        mainActivity.driverNameInput.setText(MainActivity.trimOrEmpty(name));
                        mainActivity.onDriverNameChanged();
                    }
                }
                break;
        }
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView adapterView) {
        switch (this.kind) {
        }
    }
}
