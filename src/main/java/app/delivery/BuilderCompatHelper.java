package app.delivery;

import android.app.Notification;
import android.text.PrecomputedText;
import android.text.TextPaint;

/**
 * Static wrappers around single platform builder calls.
 */
public abstract class BuilderCompatHelper {
    public static PrecomputedText.Params.Builder createParamsBuilder(TextPaint textPaint) {
        return new PrecomputedText.Params.Builder(textPaint);
    }

    public static void setDefaultSemanticAction(Notification.Action.Builder builder) {
        // 0 is SEMANTIC_ACTION_NONE.
        builder.setSemanticAction(0);
    }

    public static void buildParams(PrecomputedText.Params.Builder builder) {
        builder.build();
    }
}
