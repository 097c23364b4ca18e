package app.delivery;

import android.app.Notification;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.l3;

import frozen.FrozenCollection;
import readonly.ReadOnlyCollection;
import sealed.SealedCollection;

import java.util.Spliterator;
import java.util.Spliterators;

/**
 * Static helpers that build spliterators over collections and set a few notification builder
 * options.
 */
public abstract class SpliteratorCompatHelper {
    // 1296 = ORDERED | NONNULL | IMMUTABLE
    public static Spliterator toSpliterator(FrozenCollection collection) {
        // Spliterators.spliterator(Collection, ...) also reports SIZED and SUBSIZED, using the
        // collection's size.
        return Spliterators.spliterator(collection, 1296);
    }

    public static Spliterator toSealedSpliterator(SealedCollection collection) {
        return Spliterators.spliterator(collection, 1296);
    }

    public static Spliterator toReadOnlySpliterator(ReadOnlyCollection collection) {
        return Spliterators.spliterator(collection, 1296);
    }

    public static Spliterator toSpliteratorMlkit(l3 collection) {
        return Spliterators.spliterator(collection, 1296);
    }

    public static void setAllowGeneratedReplies(Notification.Action.Builder builder, boolean allowed) {
        builder.setAllowGeneratedReplies(allowed);
    }

    public static void clearRemoteInputHistory(Notification.Builder builder) {
        // A null history clears any remote input history shown on the notification.
        builder.setRemoteInputHistory((CharSequence[])null);
    }
}
