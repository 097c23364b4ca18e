package app.delivery;

import java.util.ArrayList;
import java.util.HashMap;

import entries.ValueEntry;
import source.ValueSource;
import validation.Validator;

/**
 * The type of `value` depends on the constructor used: a map, a ValueSource, an entry array, a
 * string or a list.
 */
public final class ValueHolder {
    public final Object value;
    public int count;

    public ValueHolder(int count) {
        this.count = count;
        this.value = new HashMap<>();
    }

    public boolean hasText() {
        return ((String) this.value).length() > 0;
    }

    public ValueHolder(ValueSource source, int count) {
        // Validation runs before assignment, so a failing check creates no holder.
        Validator.validate(source);
        this.value = source;
        this.count = count;
    }

    public ValueHolder(int count, ValueEntry[] entries) {
        this.count = count;
        this.value = entries;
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
