/*
 * Static helpers for app launcher shortcuts. Two methods create ShortcutInfo builders with the
 * fixed ids "scan_sticker" and "today_delivery", and the caller completes and builds the
 * shortcuts. publishShortcuts hands the finished list to ShortcutManager.setDynamicShortcuts,
 * which replaces the app's whole set of dynamic shortcuts.
 */
package app.delivery;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.norveza.deliveryupload.MainActivity;

import java.util.ArrayList;

public abstract class ShortcutHelper {
    public static ShortcutInfo.Builder createScanShortcutBuilder(MainActivity activity) {
        // The id stays the same on every call, so publishing again updates this shortcut instead
        // of adding a second one.
        return new ShortcutInfo.Builder(activity, "scan_sticker");
    }

    public static void noOp() {
    }

    public static void publishShortcuts(ShortcutManager shortcutManager, ArrayList shortcuts) {
        // Each call replaces all earlier dynamic shortcuts, so the list must hold every shortcut
        // that should remain.
        shortcutManager.setDynamicShortcuts(shortcuts);
    }

    public static ShortcutInfo.Builder createTodayDeliveryShortcutBuilder(MainActivity activity) {
        return new ShortcutInfo.Builder(activity, "today_delivery");
    }
}
