/*
 * Callback that takes a picked shelf letter, as ZoomController does to open a level choice.
 */
package app.delivery;

public interface LevelPickerCallback {
    void showLevelPicker(String letter);
}
