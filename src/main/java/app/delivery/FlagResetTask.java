/*
 * Runnable that clears the activity's cameraStarting flag through its owning DeliveryCheckTask;
 * both branches do the same, so kind has no effect.
 */
package app.delivery;

public final class FlagResetTask implements Runnable{
   public final int kind;
   public final DeliveryCheckTask owner;
   public FlagResetTask(DeliveryCheckTask owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void run() {
      switch (this.kind) {
          case 0:
              this.owner.activity.cameraStarting = false;
              break;
          default:
              this.owner.activity.cameraStarting = false;
      }
   }
}
