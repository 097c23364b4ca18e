/*
 * Mutable holder for a text and a list that starts empty.
 */
package app.delivery;

import java.util.ArrayList;

public final class StringListHolder {
    public String text;
    public final ArrayList items = new ArrayList<>();
}
