package app.delivery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.norveza.deliveryupload.DeliveryCheckScanActivity;
import com.norveza.deliveryupload.MainActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * One Runnable type serves many posted callbacks. `kind` picks the branch in run(), and `target`
 * must be the type that branch casts it to. A mismatched pair fails with ClassCastException only
 * when run() executes.
 */
public final class ArrivalRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ArrivalRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Only the value holder is kept as the target; the source argument is not stored.
     */
    public ArrivalRunnable(F0.j_2 source, ValueHolder valueHolder) {
        this.kind = 17;
        this.target = valueHolder;
    }

    /**
     * The int argument is not stored; only the callback is kept as the target.
     */
    public ArrivalRunnable(B.a_2 callback, int unused) {
        this.kind = 18;
        this.target = callback;
    }

    // Hands the pending value over and clears it under the lock.
    private final void deliverPendingValue() {
        // The value is read and replaced with the sentinel inside the lock, then handed on after
        // the lock is released. The receiving call therefore never runs while holding liveData.a.
        Object pending;
        androidx.lifecycle.v_2 liveData = (androidx.lifecycle.v_2) this.target;
        synchronized (liveData.a) {
            pending = liveData.f;
            liveData.f = androidx.lifecycle.v_2.k;
        }
        liveData.i(pending);
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ThermalStatusListener thermalStatusListener = (ThermalStatusListener) this.target;
                // The post can run after the activity started finishing, so the hint is skipped
                // then. A missing hint view is also tolerated.
                if (!((DeliveryCheckScanActivity) thermalStatusListener.activity).isFinishing()) {
                    DeliveryCheckScanActivity deliveryCheckScanActivity = (DeliveryCheckScanActivity) thermalStatusListener.activity;
                    TextView textView = deliveryCheckScanActivity.hintText;
                    if (textView != null) {
                        textView.setText(deliveryCheckScanActivity.localize("\u8bbe\u5907\u6e29\u5ea6\u8fc7\u9ad8\uff0c\u8bf7\u6682\u505c\u7ea2\u5916\u626b\u63cf\u5e76\u8ba9\u624b\u6301\u673a\u964d\u6e29\u3002", "Temperatura alta: pause el escaneo IR y deje enfriar el terminal."));
                        return;
                    }
                    return;
                }
                return;
            case 1:
                DeliveryCheckTask deliveryCheckTask = (DeliveryCheckTask) this.target;
                if (!deliveryCheckTask.activity.isFinishing()) {
                    // The result must be set before finish() so the caller receives code 3. The
                    // empty Intent carries no extras.
                    deliveryCheckTask.activity.setResult(3, new Intent());
                    deliveryCheckTask.activity.finish();
                    return;
                }
                return;
            case 2:
                WeakReference weakReference = MainActivity.activityRef;
                ((LocationDialogListener) this.target).activity.startDeliveryPhotoCapture();
                return;
            case 3:
                ((PhotoUploadTask) this.target).activity.cancelled = false;
                // Actions are re-enabled on every path. The order is re-rendered and photo capture
                // continued only when stage is 3.
                if (((PhotoUploadTask) this.target).activity.stage == 3) {
                    ((PhotoUploadTask) this.target).activity.renderActiveOrder();
                    MainActivity.continuePhotoCapture(((PhotoUploadTask) this.target).activity);
                }
                ((PhotoUploadTask) this.target).activity.setActionsEnabled(true);
                return;
            case 4:
                WeakReference weakReference2 = MainActivity.activityRef;
                ((LocationDialogClickListener2) this.target).activity.showLocationDialog(((LocationDialogClickListener2) this.target).location);
                return;
            case 5:
                boolean[] handled = (boolean[]) ((BackgroundTask2) this.target).first;
                // The shared flag lets this body run at most once per array. A second post, or any
                // holder that set it first, makes it return without touching the dialog.
                if (!handled[0]) {
                    handled[0] = true;
                    AlertDialog dialog = ((AlertDialog[]) ((BackgroundTask2) this.target).fourth)[0];
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    WeakReference weakReference3 = MainActivity.activityRef;
                    ((MainActivity) ((BackgroundTask2) this.target).fifth).showLocationDialog((String) ((BackgroundTask2) this.target).second);
                    return;
                }
                return;
            case 6:
                ((LocationDialogShowListener) ((ButtonClickListener) this.target).target).dialog.dismiss();
                LocationDialogShowListener locationDialogShowListener = (LocationDialogShowListener) ((ButtonClickListener) this.target).target;
                WeakReference weakReference4 = MainActivity.activityRef;
                locationDialogShowListener.activity.showLocationDialog(locationDialogShowListener.text);
                return;
            case 7:
                boolean[] done = ((DelayedDialogTask) this.target).cancelled;
                // Same once-only guard: the first run dismisses the pending dialog, if any, and
                // calls onDone. Later runs do nothing.
                if (!done[0]) {
                    done[0] = true;
                    Dialog pendingDialog = ((DelayedDialogTask) this.target).dialogs[0];
                    if (pendingDialog != null) {
                        pendingDialog.dismiss();
                    }
                    ((DelayedDialogTask) this.target).onDone.run();
                    return;
                }
                return;
            case 8:
                ((DialogShowListener4) ((ButtonClickListener) this.target).target).dialog.dismiss();
                ((ArrivalRunnable) ((DialogShowListener4) ((ButtonClickListener) this.target).target).context).run();
                return;
            case 9:
                WeakReference weakReference5 = MainActivity.activityRef;
                ((NetworkWatcher) this.target).activity.refreshNetworkState();
                ((NetworkWatcher) this.target).activity.setActionsEnabled(false);
                if (((NetworkWatcher) this.target).activity.stage == 3) {
                    ((NetworkWatcher) this.target).activity.renderActiveOrder();
                    return;
                }
                return;
            case 10:
                // The overheating warning is shown only in stage 3 and handheld mode; otherwise
                // the change is dropped silently.
                if (((MainActivity) ((ThermalStatusListener) this.target).activity).stage == 3 && ((MainActivity) ((ThermalStatusListener) this.target).activity).isHandheldMode()) {
                    ((MainActivity) ((ThermalStatusListener) this.target).activity).showMessage(((MainActivity) ((ThermalStatusListener) this.target).activity).pickLocalizedText("设备温度过高，已降低扫描频率，请暂停红外扫描并让设备降温。", "Temperatura alta: reduzca el escaneo IR y deje enfriar el equipo."));
                    return;
                }
                return;
            case 11:
                BackgroundTask2 backgroundTask2 = (BackgroundTask2) this.target;
                // Only the exact value "shipping" picks the shipping wording. Any other value,
                // including null, shows the delivery wording.
                String chineseText = "已保存。以后打印该客户贴纸会优先使用：".concat("shipping".equals((String) backgroundTask2.second) ? "托运" : "配送");
                String spanishText = "Guardado. Las pr\u00f3ximas etiquetas usar\u00e1n: ".concat("shipping".equals((String) backgroundTask2.second) ? "transporte" : "entrega");
                WeakReference weakReference6 = MainActivity.activityRef;
                ((MainActivity) backgroundTask2.fifth).showMessage(((MainActivity) backgroundTask2.fifth).pickLocalizedText(chineseText, spanishText));
                return;
            case 12:
                WeakReference weakReference7 = MainActivity.activityRef;
                ((MainActivity) ((DeferredCallbackTask) this.target).host).showMessage((String) ((DeferredCallbackTask) this.target).key);
                return;
            case 13:
                MainActivity.clearDeliveryState((MainActivity) ((DeferredCallbackTask) this.target).host, (JSONObject) ((DeferredCallbackTask) this.target).payload);
                ((MainActivity) ((DeferredCallbackTask) this.target).host).showMessage(((MainActivity) ((DeferredCallbackTask) this.target).host).pickLocalizedText("服务器中已没有这条记录，本机已清理。", "El registro ya no existe en el servidor; se limpió este teléfono."));
                return;
            case 14:
                ((F0.m_2) this.target).h();
                return;
            case 15:
                E0.c_2 client = ((F0.m_2) ((B.a_2) this.target).I_3).b;
                client.k(client.getClass().getName().concat(" disconnecting because it was signed out."));
                return;
            case 16:
                ((F0.x_2) this.target).h.e(new D0.a_2(4));
                return;
            case 17:
                throw null;
            case 18:
                Object value = ((B.a_2) this.target).I_3;
                return;
            case 19:
                // The listener is read and invoked while holding I, so it cannot be swapped during
                // the call.
                synchronized (((Z0.i_2) this.target).I) {
                    Z0.b listener = (Z0.b) ((Z0.i_2) this.target).K;
                    if (listener != null) {
                        listener.k();
                    }
                }
                return;
            case 20:
                ((androidx.fragment.app.a_2) this.target).L.onDismiss(null);
                return;
            case 21:
                ((D.z_2) this.target).getClass();
                throw new IllegalStateException("FragmentManager has not been attached to a host.");
            case 22:
                deliverPendingValue();
                return;
            case 23:
                androidx.lifecycle.B_2 processOwner = (androidx.lifecycle.B_2) this.target;
                int resumed = processOwner.I;
                androidx.lifecycle.r registry = processOwner.M;
                if (resumed == 0) {
                    processOwner.J = true;
                    registry.d(androidx.lifecycle.j_2.ON_PAUSE);
                }
                if (processOwner.H == 0 && processOwner.J) {
                    registry.d(androidx.lifecycle.j_2.ON_STOP);
                    processOwner.K = true;
                    return;
                }
                return;
            case 24:
                c.e_2 drawable = (c.e_2) this.target;
                drawable.a(true);
                drawable.invalidateSelf();
                return;
            case 25:
                c0.e_2 scrollHelper = (c0.e_2) this.target;
                // Nothing happens unless V is set. When T is set, the start state is stamped with
                // the current time once and g is set to -1, so the end check below passes until g
                // gets a positive value.
                if (scrollHelper.V) {
                    if (scrollHelper.T) {
                        scrollHelper.T = false;
                        c0.a_2 startState = scrollHelper.H;
                        long now = AnimationUtils.currentAnimationTimeMillis();
                        startState.e = now;
                        startState.g = -1L;
                        startState.f = now;
                        startState.h = 0.5f;
                    }
                    c0.a_2 checkState = scrollHelper.H;
                    // The loop continues while g is unset (at most 0) or the current time is
                    // within g + i. Past that point V is cleared and the loop ends.
                    if (checkState.g <= 0 || AnimationUtils.currentAnimationTimeMillis() <= checkState.g + checkState.i) {
                        if (!scrollHelper.e()) {
                            scrollHelper.V = false;
                            return;
                        }
                        if (scrollHelper.U) {
                            // A single ACTION_CANCEL (action 3) is sent to the view so its own
                            // touch handling stops before scrolling. The event is recycled right
                            // after use.
                            scrollHelper.U = false;
                            long uptime = SystemClock.uptimeMillis();
                            MotionEvent cancelEvent = MotionEvent.obtain(uptime, uptime, 3, 0.0f, 0.0f, 0);
                            scrollHelper.J.onTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                        }
                        c0.a_2 deltaState = scrollHelper.H;
                        if (deltaState.f == 0) {
                            throw new RuntimeException("Cannot compute scroll delta before calling start()");
                        }
                        long current = AnimationUtils.currentAnimationTimeMillis();
                        float value2 = deltaState.a(current);
                        long elapsed = current - deltaState.f;
                        deltaState.f = current;
                        // The factor is 4v - 4v², peaking at v = 0.5 and zero at v = 0 or 1.
                        // Example: v = 0.5, 16 ms elapsed, d = 2 gives 1.0 * 16 * 2 = 32. The int
                        // cast truncates toward zero.
                        c0.f_2.b(scrollHelper.X, (int) (((value2 * 4.0f) + (((-4.0f) * value2) * value2)) * ((float) elapsed) * deltaState.d));
                        Field viewField = Z.y_2.a;
                        Z.m_2.m(scrollHelper.J, this);
                        return;
                    }
                    scrollHelper.V = false;
                    return;
                }
                return;
            case 26:
                g.U listView = (g.U) this.target;
                listView.S = null;
                listView.drawableStateChanged();
                return;
            case 27:
                ActionMenuView actionMenuView = ((Toolbar) this.target).H;
                if (actionMenuView == null) {
                    return;
                }
                g.i_2 menuPresenter = actionMenuView.c0;
                if (menuPresenter != null) {
                    menuPresenter.k();
                    return;
                }
                return;
            case 28:
                w0.h_2 task = (w0.h_2) this.target;
                y0.c_2 executor = task.d;
                v1.b callback = new v1.b(2, task);
                ((x0.h_2) executor).j(callback);
                return;
            default:
                C.c_2 pending = (C.c_2) this.target;
                // getAndSet(null) lets only one run take the non-null value and remove the
                // callbacks. Later runs see null and do nothing.
                if (((x.b) pending.K).a.getAndSet(null) != null) {
                    ((Handler) pending.I).removeCallbacks((x.b) pending.K);
                    return;
                }
                return;
        }
    }
}
