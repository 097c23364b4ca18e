/*
 * Runnable that passes its text to showStatus on the SyncTask's host. Both branches do the same,
 * so kind does not change the result, and a host of any other type makes the cast throw.
 */
package app.delivery;

import com.norveza.deliveryupload.DeliveryCheckScanActivity;

public final class ScanTextTask implements Runnable{
   public final int kind;
   public final SyncTask holder;
   public final String text;
   public ScanTextTask(SyncTask task, String text, int kind) {
      this.kind = kind;
      this.holder = task;
      this.text = text;
   }

   @Override
   public final void run()
   {
       String text=this.text;
       SyncTask holder=this.holder;
       switch(this.kind){
           case 0:
               ((DeliveryCheckScanActivity)holder.host).showStatus(text);
               break;
           default:
               ((DeliveryCheckScanActivity)holder.host).showStatus(text);
       }

   }
}
