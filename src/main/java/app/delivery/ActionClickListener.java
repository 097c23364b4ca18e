/*
 * Routes a button click to one activity action chosen by the integer tag fixed at construction, so
 * one listener class serves many buttons. Most tags only call into the MainActivity instance. A
 * few do more work here: tag 9 checks image-read permission, prepares an output file and URI and
 * launches the camera. Tag 10 opens an image picker, tag 18 builds the continuous-location dialog,
 * tag 19 loads sticker_locations rows with taken_at of 0 into a searchable dialog, and tag 27
 * offers actions on the active delivery. Several tags share a target, and any tag outside 0 to 27
 * falls to the default branch.
 */
package app.delivery;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norveza.deliveryupload.LocalFileProvider;
import com.norveza.deliveryupload.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public final class ActionClickListener implements View.OnClickListener
{
    /**
     * Selects the branch in onClick; any value without a case, negatives included, opens the
     * next-load dialog.
     */
    public final int tag;
    public final MainActivity activity;

    public ActionClickListener(MainActivity activity, int tag)
    {
        this.tag = tag;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        switch (tag)
        {
            // Tags 0 and 22 both open the delivery status dialog.
            case 0:
                MainActivity.showDeliveryStatusDialog(activity);
                return;
            // Tags 1, 7 and 14 all open the settings dialog.
            case 1:
                MainActivity.showSettingsDialog(activity);
                return;
            case 2:
                activity.resetState();
                return;
            // Tags 3 and 4 both reload today's deliveries.
            case 3:
                activity.loadTodayDeliveries();
                return;
            case 4:
                activity.loadTodayDeliveries();
                return;
            case 5:
                // A non-empty lastError is handed to startUpdate in place of a new check; null or
                // empty text falls through to checkForUpdate(true).
                if (activity.lastError != null && activity.lastError.length() > 0)
                {
                    activity.startUpdate(activity.lastError);
                    return;
                }

                activity.checkForUpdate(true);

                return;
            // Tags 6, 13 and 20 all call returnToMainModule.
            case 6:
                activity.returnToMainModule();
                return;
            case 7:
                MainActivity.showSettingsDialog(activity);
                return;
            case 8:
                // The date field is synced first so the message reports the updated selected date.
                activity.syncDateField();
                activity.postMessage(activity.pickLocalizedText("日期已同步手机时间：", "Fecha actualizada: ") + activity.getSelectedDate());
                return;
            case 9:
                // Outside stage 3 a driver must be selected; in stage 3 the camera opens without
                // that check.
                if (activity.stage != 3 && !activity.validateDriverSelected())
                {
                    return;
                }

                String permission;
                // Android 13 (API 33) and later use READ_MEDIA_IMAGES; older versions use
                // READ_EXTERNAL_STORAGE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                {
                    permission = Manifest.permission.READ_MEDIA_IMAGES;
                }
                else
                {
                    permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                }

                // After asking with request code 103 this returns, so the user must tap again once
                // permission is granted.
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                {
                    activity.requestPermissions(new String[]{permission}, 103);
                    activity.showMessage(activity.pickLocalizedText("请允许读取相册权限，授权后再点“拍照保存”。", "Permita leer fotos y pulse Tomar foto otra vez."));
                    return;
                }

                activity.hideKeyboard();
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // When no activity can handle the capture intent, the message is both shown and
                // posted, and stage 3 also gets the photo-failed dialog; no file or URI field has
                // been set yet at this point.
                if (cameraIntent.resolveActivity(activity.getPackageManager()) == null)
                {
                    String message = activity.pickLocalizedText("没有可用相机，请检查手机相机是否正常。", "No hay una cámara disponible; revise la cámara del teléfono.");
                    activity.showMessage(message);
                    activity.postMessage(message);
                    if (activity.stage == 3)
                    {
                        activity.showPhotoFailedDialog(message);
                    }
                    return;
                }

                try
                {
                    String photoName = MainActivity.newPhotoFileName();

                    File pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

                    File cameraDir = new File(pictures, "camera");

                    // The mkdirs result is not checked here; the test below throws if the folder
                    // still does not exist.
                    if (!cameraDir.exists())
                    {
                        cameraDir.mkdirs();
                    }
                    File photoFile = new File(cameraDir, photoName);
                    if (!photoFile.getParentFile().exists() && !photoFile.getParentFile().mkdirs())
                    {
                        throw new IOException("Cannot create camera folder");
                    }

                    // photoFile, cameraStartMillis and cameraUri are stored on the activity before
                    // launch; the catch below resets all of them if any later step throws.
                    activity.photoFile = photoFile;

                    activity.cameraStartMillis = System.currentTimeMillis();

                    // A URI from insertImageUri is preferred; when it returns null the file is
                    // exposed through LocalFileProvider instead.
                    Uri photoUri = activity.insertImageUri(photoName);
                    if (photoUri == null)
                    {
                        photoUri = LocalFileProvider.getCameraUri(activity, photoFile);
                    }

                    activity.cameraUri = photoUri;

                    // "output" is the value of MediaStore.EXTRA_OUTPUT, so the camera app writes
                    // the full image to photoUri; the ClipData and flags attach read and write
                    // access for that URI to the intent.
                    cameraIntent.putExtra("output", photoUri);
                    cameraIntent.setClipData(ClipData.newUri(activity.getContentResolver(), "delivery-photo", photoUri));
                    cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Each package that resolves the intent is also granted read and write access
                    // by name; entries lacking a package name are skipped.
                    Iterator iterator = activity.getPackageManager().queryIntentActivities(cameraIntent, 0).iterator();
                    while (iterator.hasNext())
                    {
                        ResolveInfo resolveInfo = (ResolveInfo) iterator.next();
                        if (resolveInfo == null || resolveInfo.activityInfo == null || resolveInfo.activityInfo.packageName == null)
                        {
                            continue;
                        }
                        activity.grantUriPermission(resolveInfo.activityInfo.packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    activity.showMessage(activity.pickLocalizedText("正在打开相机…", "Abriendo la cámara…"));

                    activity.startActivityForResult(cameraIntent, MainActivity.REQUEST_CAMERA);
                }
                catch (Exception e)
                {
                    // Any failure clears the camera fields, including awaitingCameraResult and
                    // cancelled, so no stale path or URI is left; stage 3 also shows the
                    // photo-failed dialog.
                    activity.awaitingCameraResult = false;
                    activity.cancelled = false;
                    activity.photoFile = null;
                    activity.cameraUri = null;
                    activity.cameraStartMillis = 0L;
                    String message = activity.pickLocalizedText("打开相机失败，请重试。", "No se pudo abrir la cámara; vuelva a intentarlo.");
                    activity.showMessage(message);
                    activity.postMessage(message);
                    if (activity.stage == 3)
                    {
                        activity.showPhotoFailedDialog(message);
                    }
                    return;
                }
                return;
            case 10:
                // Unlike tag 9, the gallery path requires a selected driver in every stage.
                if (!activity.validateDriverSelected())
                {
                    return;
                }

                activity.hideKeyboard();
                // OPENABLE limits the picker to content that can be opened as a stream.
                Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pickIntent.setType("image/*");
                pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
                // The chooser shows the localized title; the picked image returns under
                // REQUEST_GALLERY.
                activity.startActivityForResult(Intent.createChooser(pickIntent, activity.pickLocalizedText("选择图片", "Elegir foto")), MainActivity.REQUEST_GALLERY);
                return;
            case 11:
                activity.refreshStatus(true);
                return;
            case 12:
                activity.hideKeyboard();
                // The normalized server URL is tested by an UpdateChecker built with false and run
                // on backgroundExecutor, so the click returns at once.
                String url = MainActivity.normalizeBaseUrl(activity.getServerUrl());
                activity.showMessage(activity.pickLocalizedText("正在测试连接...", "Probando conexión..."));
                UpdateChecker updateChecker = new UpdateChecker(activity, false, url);
                activity.backgroundExecutor.execute(updateChecker);
                return;
            case 13:
                activity.returnToMainModule();
                return;
            case 14:
                MainActivity.showSettingsDialog(activity);
                return;
            case 15:
                // Toggles the taken-off count, then redraws the stats.
                activity.showTakenCounts = !activity.showTakenCounts;
                activity.refreshStats();
                return;
            case 16:
                activity.refreshStickerList(true);
                return;
            case 17:
                activity.startStickerScan();
                return;
            case 18:
                // The field starts filled with the current continuousListingLocation.
                EditText locationInput = activity.createStyledEditText(activity.pickLocalizedText("固定货位，例如 A-1-I", "Ubicación fija, ej. A-1-I"), activity.continuousListingLocation);
                locationInput.setSingleLine(true);
                locationInput.setSelectAllOnFocus(false);
                LinearLayout content = new LinearLayout(activity);
                content.setOrientation(LinearLayout.VERTICAL);
                content.setPadding(activity.dpToPx(8), 0, activity.dpToPx(8), 0);
                TextView tipView = new TextView(activity);
                tipView.setText(activity.pickLocalizedText("固定一个货位后，连续扫描多个贴纸；每张贴纸会自动保存到这个货位。", "Fije una ubicación y escanee varias etiquetas; cada etiqueta se guardará automáticamente."));
                tipView.setTextColor(0xFF5B6B82);
                tipView.setTextSize(14);
                tipView.setPadding(0, 0, 0, activity.dpToPx(8));
                content.addView(tipView, activity.matchWidthParams());
                content.addView(locationInput, activity.matchWidthParams());
                activity.addTextActionButton(content, locationInput, null);
                // Both buttons get null listeners here; the dialog and the input field are passed
                // to LocationDialogShowListener, which is attached to run when the dialog is
                // shown.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(activity.pickLocalizedText("连续上架", "Alta continua"))
                        .setView(content)
                        .setNegativeButton(activity.pickLocalizedText("取消", "Cancelar"), null)
                        .setPositiveButton(activity.pickLocalizedText("开始", "Iniciar"), null);
                // The neutral button for turning continuous mode off is added only while
                // continuousActive is true.
                if (activity.continuousActive)
                {
                    builder.setNeutralButton(activity.pickLocalizedText("关闭连续模式", "Desactivar"), null);
                }
                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new LocationDialogShowListener(activity, dialog, locationInput));
                dialog.show();
                return;
            case 19:
            {
                SQLiteOpenHelper helper = activity.database;
                ArrayList list = new ArrayList<>();
                // Locations whose stickers have not been taken yet, newest first
                Cursor cursor = helper.getReadableDatabase()
                        .query("sticker_locations", null, "taken_at = 0", null, null, null, "updated_at DESC", null);
                // The finally block closes the cursor even if readRecord throws part way through.
                try
                {
                    while (cursor.moveToNext())
                    {
                        list.add(StickerLocationDb.readRecord(cursor));
                    }
                }
                finally
                {
                    cursor.close();
                }
                // A one-slot array lets renderStickerLocations and FilterTextWatcher reach the
                // dialog that is only created below; the slot is still null during the first
                // render.
                AlertDialog[] dialogHolder = new AlertDialog[1];
                LinearLayout header = new LinearLayout(activity);
                header.setOrientation(LinearLayout.HORIZONTAL);
                header.setGravity(Gravity.CENTER_VERTICAL);
                header.setPadding(activity.dpToPx(20), activity.dpToPx(14), activity.dpToPx(12), activity.dpToPx(8));
                TextView titleView = new TextView(activity);
                // The count is set once from the full list size; the watcher is not given this
                // view.
                titleView.setText(activity.pickLocalizedText("已上架货位", "Ubicaciones guardadas") + "  " + list.size());
                titleView.setTextColor(-16048333);
                titleView.setTextSize(18.0F);
                titleView.setTypeface(Typeface.DEFAULT_BOLD);
                // Width 0 with weight 1 makes the title take the remaining width.
                header.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                LinearLayout body = new LinearLayout(activity);
                body.setOrientation(LinearLayout.VERTICAL);
                body.setPadding(activity.dpToPx(4), activity.dpToPx(4), activity.dpToPx(4), 0);
                TextView searchInput = activity.createStyledEditText(activity.pickLocalizedText("搜索税号或货位", "Buscar RUT o ubicación"), "");
                searchInput.setSingleLine(true);
                body.addView(searchInput, activity.matchWidthParams());
                ScrollView scroll = new ScrollView(activity);
                LinearLayout rows = new LinearLayout(activity);
                rows.setOrientation(LinearLayout.VERTICAL);
                rows.setPadding(0, activity.dpToPx(8), 0, 0);
                // The first render uses an empty filter, so every loaded row is shown; later text
                // changes re-filter the same list.
                activity.renderStickerLocations(rows, list, "", dialogHolder);
                searchInput.addTextChangedListener(new FilterTextWatcher(activity, rows, list, dialogHolder));
                scroll.addView(rows);
                // The list takes 55% of the screen height but at least 180dp; on a 2000px-tall
                // screen that is 1100px.
                int listHeight = Math.max(activity.dpToPx(180),
                        Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.55F));
                body.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listHeight));
                dialogHolder[0] = new AlertDialog.Builder(activity).setCustomTitle(header).setView(body)
                        .setNegativeButton(activity.pickLocalizedText("关闭", "Cerrar"), null).create();
                dialogHolder[0].show();
                return;
            }
            case 20:
                activity.returnToMainModule();
                return;
            case 21:
                activity.triggerSync(true);
                return;
            case 22:
                MainActivity.showDeliveryStatusDialog(activity);
                return;
            case 23:
                activity.setDeliveryMode("delivery");
                return;
            case 24:
                activity.setDeliveryMode("shipping");
                return;
            case 25:
                activity.startBoxScan();
                return;
            case 26:
                activity.startEnvelopeScan();
                return;
            case 27:
                // optJSONObject gives null when there is no "active" object, which shows a message
                // in place of the menu.
                JSONObject activeDelivery = activity.loadDeliveryState(activity.currentMode).optJSONObject("active");
                if (activeDelivery == null) {
                    activity.showMessage(activity.pickLocalizedText("当前没有可操作的配送任务。", "No hay una entrega activa."));
                } else {
                    // OptionDialogListener receives the active delivery, and the two items keep
                    // this order.
                    String[] actions = { activity.pickLocalizedText("重置当前任务", "Reiniciar tarea"), activity.pickLocalizedText("删除当前配送记录", "Eliminar registro") };
                    (new AlertDialog.Builder(activity)).setTitle(activity.pickLocalizedText("更多操作", "Más acciones")).setItems(actions, new OptionDialogListener(activity, activeDelivery, 0)).setNegativeButton(activity.pickLocalizedText("取消", "Cancelar"), null).show();
                }
                return;
            default:
                MainActivity.showNextLoadDialog(activity);
        }
    }
}
