/*
 * Mutable holder with no logic, filled and read directly by the manual entry code.
 */
package app.delivery;

/**
 * One radio option of the manual box entry: its view id and the parts of the label it stands for,
 * head|left/right.
 */
public final class ItemGroupKeyEntry {
    public int viewId;
    public String keyHead;
    public String keyLeft;
    public String keyRight;
}
