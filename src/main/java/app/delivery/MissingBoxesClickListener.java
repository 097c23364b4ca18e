/*
 * Mode 0 shows every missing box number of the active delivery in a scrolling dialog, or a short
 * message when there are none. Any other mode passes the active delivery to
 * MainActivity.selectClient. Both read the "active" object from the state of the activity's
 * current mode.
 */
package app.delivery;

import android.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norveza.deliveryupload.MainActivity;

import org.json.JSONObject;

public final class MissingBoxesClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public MissingBoxesClickListener(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                JSONObject activeDelivery = activity.loadDeliveryState(activity.currentMode).optJSONObject("active");
                String missingBoxes = activity.getMissingBoxesText(activeDelivery);
                // The null check comes first, so length is never read when there is no active
                // delivery. An empty text also takes the message path.
                if (activeDelivery == null || missingBoxes.length() == 0) {
                    activity.showMessage(activity.pickLocalizedText("当前没有缺少的箱号。", "No hay cajas faltantes."));
                    return;
                }
                TextView textView = new TextView(activity);
                textView.setText(activity.pickLocalizedText("缺少箱号：\n" + missingBoxes, "Cajas faltantes:\n" + missingBoxes));
                textView.setTextColor(-16037229);
                textView.setTextSize(17.0f);
                textView.setLineSpacing(0.0f, 1.15f);
                // Padding is 8 dp left and right and 4 dp top and bottom, converted to pixels by
                // dpToPx.
                textView.setPadding(activity.dpToPx(8), activity.dpToPx(4), activity.dpToPx(8), activity.dpToPx(4));
                // The ScrollView lets a long list scroll inside the dialog. Its width matches the
                // parent and its height wraps the text.
                ScrollView scrollView = new ScrollView(activity);
                scrollView.addView(textView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                // The close button has a null listener, so it only dismisses the dialog.
                new AlertDialog.Builder(activity).setTitle(activity.pickLocalizedText("全部缺少箱号", "Todas las cajas faltantes")).setView(scrollView).setNegativeButton(activity.pickLocalizedText("关闭", "Cerrar"), null).show();
                return;
            default:
                JSONObject currentDelivery = activity.loadDeliveryState(activity.currentMode).optJSONObject("active");
                // currentDelivery may be null when nothing is active, and it is passed on without
                // a check.
                MainActivity.selectClient(activity, currentDelivery);
                return;
        }
    }
}
