/*
 * Immutable value holder whose constructor turns a null name or value into an empty string and
 * clamps a negative duration to 0, for example -500 becomes 0.
 */
package app.delivery;

public final class TimedEntry {
    public final String name;
    public final boolean enabled;
    public final String value;
    public final long durationMillis;

    public TimedEntry(String name, boolean enabled, String value, long durationMillis) {
        String empty = "";
        this.name = name == null ? empty : name;
        this.enabled = enabled;
        this.value = value == null ? empty : value;
        this.durationMillis = Math.max(0L, durationMillis);
    }
}
