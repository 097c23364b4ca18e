package app.delivery;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.view.WindowInsets;

import app.service.ServiceConnectionCallback;

import java.util.concurrent.Executor;

/**
 * Each method calls a framework API added in newer Android releases, so callers must check the SDK
 * level before using any of them.
 */
public abstract class CompatUtils {
    public static WindowInsets.Builder newWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder newWindowInsetsBuilderFrom(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    public static void disableContextual(Notification.Action.Builder builder) {
        builder.setContextual(false);
    }

    public static void clearBubbleMetadata(Notification.Builder builder) {
        // Passing null removes any bubble metadata set earlier.
        builder.setBubbleMetadata(null);
    }

    public static void setSystemGeneratedContextualActions(Notification.Builder builder, boolean showOngoingNotification) {
        builder.setAllowSystemGeneratedContextualActions(showOngoingNotification);
    }

    public static void setSystemWindowInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static boolean bindServiceCompat(Context context, Intent intent, Executor executor, ServiceConnectionCallback connection) {
        return context.bindService(intent, 4225, executor, connection);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }
}
