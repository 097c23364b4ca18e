package app.delivery;

import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;

import com.norveza.deliveryupload.MainActivity;

import java.io.File;
import java.io.IOException;

/**
 * The activity, then a value, a button and a callback: as a level picker, the position input, its
 * button and the callback; as a gallery import, the picked Uri and the two keys it is saved under.
 */
public final class ZoomController implements LevelPickerCallback, IoRunnable {
    public Object first;

    public Object second;

    public Object fourth;

    public Object third;

    public ZoomController(MainActivity mainActivity, Object second, Object third, Object fourth) {
        this.first = mainActivity;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void showLevelPicker(String letter) {
        MainActivity mainActivity = (MainActivity) this.first;
        mainActivity.showChoiceDialog(mainActivity.pickLocalizedText("选择层数", "Seleccione nivel"), new String[]{"1", "2", "3", "4", "5", "6"}, 3, new FilePhotoTask(mainActivity, (EditText) this.second, (Button) this.third, letter, (Runnable) this.fourth));
    }

    /**
     * Expects the MainActivity constructor, with a Uri as second and Strings as third and fourth.
     */
    @Override
    public final void run() throws IOException {
        MainActivity mainActivity = (MainActivity) this.first;
        Uri uri = (Uri) this.second;
        String displayName = MainActivity.getDisplayName(mainActivity, uri);
        File file = mainActivity.readImageWithRetry(uri, displayName);
        String driverName = (String) this.fourth;
        MainActivity.savePendingPhoto(mainActivity, file, displayName, (String) this.third, driverName);
    }

    public ZoomController() {}
}
