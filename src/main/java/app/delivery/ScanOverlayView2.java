package app.delivery;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.norveza.deliveryupload.StickerScanActivity;


/**
 * Scanner overlay that darkens everything outside the guide rectangle, outlines it and marks its
 * four corners.
 */
public final class ScanOverlayView2 extends View {
    public final StickerScanActivity activity;
    public final Paint cornerPaint;
    public final Paint framePaint;
    public final Paint maskPaint;

    /**
     * The first activity supplies dpToPx and the guide geometry. The second is only the View's
     * context.
     */
    public ScanOverlayView2(StickerScanActivity stickerScanActivity, StickerScanActivity stickerScanActivity2) {
        super(stickerScanActivity2);
        Paint paint;
        this.maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.activity = stickerScanActivity;
        paint = this.maskPaint;
        // Alpha 130 of 255 gives roughly half-transparent black.
        paint.setColor(Color.argb(130, 0, 0, 0));
        paint = this.framePaint;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((float) stickerScanActivity.dpToPx(2));
        paint.setColor(Color.WHITE);
        paint = this.cornerPaint;
        paint.setStyle(Paint.Style.STROKE);
        // Corner strokes at 6dp are thicker than the 2dp frame, so the marks stand out over it.
        paint.setStrokeWidth((float) stickerScanActivity.dpToPx(6));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(-15087961);
    }

    @Override
    public void onDraw(Canvas canvas) {
        RectF computeGuideRect;
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Recomputed on every draw, so the cutout follows size changes.
        computeGuideRect = StickerScanActivity.computeGuideRect(width, height);
        // The top and bottom bands span the full width. The side bands only fill the span between
        // them, so no area gets darkened twice.
        canvas.drawRect(0.0f, 0.0f, (float) width, computeGuideRect.top, this.maskPaint);
        canvas.drawRect(0.0f, computeGuideRect.bottom, (float) width, (float) height, this.maskPaint);
        canvas.drawRect(0.0f, computeGuideRect.top, computeGuideRect.left, computeGuideRect.bottom, this.maskPaint);
        canvas.drawRect(computeGuideRect.right, computeGuideRect.top, (float) width, computeGuideRect.bottom, this.maskPaint);
        // The frame has 18dp rounded corners, while the mask edges stay square.
        canvas.drawRoundRect(computeGuideRect, (float) activity.dpToPx(18), (float) activity.dpToPx(18), this.framePaint);
        // Each corner gets two 34dp lines running inward along the rectangle's edges.
        float cornerLength = activity.dpToPx(34);
        canvas.drawLine(computeGuideRect.left, computeGuideRect.top, computeGuideRect.left + ((float) cornerLength), computeGuideRect.top, this.cornerPaint);
        canvas.drawLine(computeGuideRect.left, computeGuideRect.top, computeGuideRect.left, computeGuideRect.top + cornerLength, this.cornerPaint);
        canvas.drawLine(computeGuideRect.right, computeGuideRect.top, computeGuideRect.right - cornerLength, computeGuideRect.top, this.cornerPaint);
        canvas.drawLine(computeGuideRect.right, computeGuideRect.top, computeGuideRect.right, computeGuideRect.top + cornerLength, this.cornerPaint);
        canvas.drawLine(computeGuideRect.left, computeGuideRect.bottom, computeGuideRect.left + cornerLength, computeGuideRect.bottom, this.cornerPaint);
        canvas.drawLine(computeGuideRect.left, computeGuideRect.bottom, computeGuideRect.left, computeGuideRect.bottom - cornerLength, this.cornerPaint);
        canvas.drawLine(computeGuideRect.right, computeGuideRect.bottom, computeGuideRect.right - cornerLength, computeGuideRect.bottom, this.cornerPaint);
        canvas.drawLine(computeGuideRect.right, computeGuideRect.bottom, computeGuideRect.right, computeGuideRect.bottom - cornerLength, this.cornerPaint);
    }
}
