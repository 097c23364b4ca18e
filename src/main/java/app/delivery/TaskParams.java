package app.delivery;

import java.util.Locale;

public final class TaskParams {
    public final String taskId;
    public final String crewId;
    public final String date;
    public final int boxCount;
    public final int boxTotal;
    public final String note;
    public final String label;
    public final String code;
    public final String routeName;
    public final String mode;
    public final boolean enabled;

    /**
     * The parameter order puts mode before routeName, the reverse of the field order. taskId,
     * crewId and date are stored exactly as passed.
     */
    public TaskParams(String taskId, String crewId, String date, int boxCount, int boxTotal,
                      String note, String label, String code, String mode, String routeName, boolean enabled) {
        this.taskId = taskId;
        this.crewId = crewId;
        this.date = date;
        this.boxCount = boxCount;
        this.boxTotal = boxTotal;
        this.note = note == null ? "" : note;
        this.label = label == null ? "" : label;
        this.code = code == null ? "" : code;
        this.routeName = routeName == null ? "" : routeName.trim();
        // Null or unrecognised values leave mode empty. The match ignores case and surrounding
        // spaces, so " s " becomes "shipping".
        String normalizedMode = mode == null ? "" : mode.trim().toUpperCase(Locale.ROOT);
        // Accepts the one-letter code or the full mode word
        this.mode = "S".equals(normalizedMode) || "SHIPPING".equals(normalizedMode)
            ? "shipping"
            : ("D".equals(normalizedMode) || "DELIVERY".equals(normalizedMode) ? "delivery" : "");
        this.enabled = enabled;
    }
}
