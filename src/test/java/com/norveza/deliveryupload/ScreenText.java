/*
 * Walks an Android view tree depth first, in child order: of gathers the non-empty texts of every
 * visible TextView, and find returns the first TextView whose whole text equals a given string.
 */
package com.norveza.deliveryupload;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The texts a screen shows, top to bottom, as a user reads them. */
public final class ScreenText {
    private ScreenText() {
    }

    public static List<String> of(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /**
     * A view that is not VISIBLE is skipped together with its whole subtree, so texts inside a
     * hidden container never appear, and null or empty texts are dropped.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    public static View find(View view, String text) {
        // Unlike collect, this match does not look at visibility and needs the whole text to be
        // equal; null means no view in the tree matched.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
