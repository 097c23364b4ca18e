/*
 * Queues the box and envelope photos for the active delivery, saves the updated state, schedules a
 * photo sync and then posts the outcome to the main handler. Success posts ArrivalRunnable kind 3;
 * any exception deletes both files and posts ActionRunnable kind 12 carrying the error.
 */
package app.delivery;

import com.norveza.deliveryupload.DeliveryPhotoSyncJobService;
import com.norveza.deliveryupload.MainActivity;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

import delivery.tasks.ActionRunnable;

public final class PhotoUploadTask implements IoRunnable{
   public final File boxFile;
   public final MainActivity activity;
   public final File envelopeFile;
   public final long boxSize;
   public final long envelopeSize;
   public PhotoUploadTask(MainActivity activity, File boxFile, long boxSize, File envelopeFile, long envelopeSize) {
      this.activity = activity;
      this.boxFile = boxFile;
      this.boxSize = boxSize;
      this.envelopeFile = envelopeFile;
      this.envelopeSize = envelopeSize;
   }

   @Override
   public final void run() {
      File fileToUpdate = this.envelopeFile;
      File fileToScan = boxFile;
      MainActivity mainActivity = activity;
      try {
         JSONObject deliveryState = mainActivity.loadDeliveryState(mainActivity.currentMode);
         JSONObject active = deliveryState.optJSONObject("active");
         if(active != null) {
            // At least one photo must be queued: a null or refused box still succeeds when the
            // envelope is queued, and the IOException is thrown only when neither is.
            int queued = 0;
            if(fileToScan != null && MainActivity.queueDeliveryPhoto(activity, active, fileToScan, this.boxSize, "box")) {
               ++queued;
            }
            if(fileToUpdate == null || !MainActivity.queueDeliveryPhoto(this.activity, active, fileToUpdate, this.envelopeSize, "envelope")) {
               if(queued == 0) {
                  throw new IOException("配送照片已经在保存或上传");
               }
            }
            // photoPending is set from isBoxOrEnvelope on the updated record, and the state is
            // saved before the sync job is enqueued.
            active.put("photoPending", MainActivity.isBoxOrEnvelope(active));
            DeliveryScanner.copyPhotoFlags(active);
            mainActivity.saveDeliveryState(deliveryState);
            DeliveryPhotoSyncJobService.enqueueSync(mainActivity);
            mainActivity.mainHandler.post(new ArrivalRunnable(3, this));
         } else {
            throw new IOException("当前没有待完成的配送订单");
         }
      } catch (Exception e) {
         // Both files are deleted for any failure; either may be null when it was not supplied.
         MainActivity.deleteQuietly(fileToScan);
         MainActivity.deleteQuietly(fileToUpdate);
         this.activity.mainHandler.post(new ActionRunnable(this, e, 12, false));
      }
   }
}
