/*
 * A LinearLayout subclass that only passes the context to LinearLayout.
 */
package app.delivery;

import android.content.Context;
import android.widget.LinearLayout;

public final class ContainerLayout extends LinearLayout {
    public ContainerLayout(Context context) {
        super(context);
    }
}
