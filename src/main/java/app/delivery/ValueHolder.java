package app.delivery;

import java.util.ArrayList;

/**
 * The type of `value` depends on the constructor used: a scored text or a list.
 */
public final class ValueHolder {
    public final Object value;
    public int count;

    public boolean hasText() {
        return ((String) this.value).length() > 0;
    }

    public ValueHolder(int count, String text) {
        // Null text is stored as an empty string, so `value` is never null here.
        this.value = text == null ? "" : text;
        this.count = count;
    }

    public ValueHolder() {
        this.value = new ArrayList<>();
    }
}
