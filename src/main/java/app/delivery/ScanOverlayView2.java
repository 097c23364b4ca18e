/*
 * Draws the scan guide over the camera area. It darkens everything outside the guide rectangle,
 * outlines the guide with a rounded white frame and draws thick corner marks. The rectangle comes
 * from StickerScanActivity.computeGuideRect on every draw using the current width and height, so
 * it follows size changes without extra state. The first activity argument is kept for dp
 * conversions, while the second only serves as the View's context. All paints are built once in
 * the constructor and reused by onDraw.
 */
package app.delivery;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.norveza.deliveryupload.StickerScanActivity;


public final class ScanOverlayView2 extends View {
    public final StickerScanActivity activity;
    public final Paint cornerPaint;
    public final Paint framePaint;
    public final Paint maskPaint;

    public ScanOverlayView2(StickerScanActivity stickerScanActivity, StickerScanActivity stickerScanActivity2) {
        super(stickerScanActivity2);
        Paint paint;
        this.maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.activity = stickerScanActivity;
        paint = this.maskPaint;
        // Alpha 130 of 255 makes the mask about half opaque, so the camera image stays visible
        // outside the guide.
        paint.setColor(Color.argb(130, 0, 0, 0));
        paint = this.framePaint;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((float) stickerScanActivity.dpToPx(2));
        paint.setColor(Color.WHITE);
        paint = this.cornerPaint;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((float) stickerScanActivity.dpToPx(6));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(-15087961);
    }

    @Override
    public void onDraw(Canvas canvas) {
        RectF guide;
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        guide = StickerScanActivity.computeGuideRect(width, height);
        // The top and bottom bands span the full width, while the left and right pieces cover only
        // guide.top to guide.bottom. No area is painted twice, which would darken it further, and
        // the guide interior stays clear.
        canvas.drawRect(0.0f, 0.0f, (float) width, guide.top, this.maskPaint);
        canvas.drawRect(0.0f, guide.bottom, (float) width, (float) height, this.maskPaint);
        canvas.drawRect(0.0f, guide.top, guide.left, guide.bottom, this.maskPaint);
        canvas.drawRect(guide.right, guide.top, (float) width, guide.bottom, this.maskPaint);
        // The same 18 dp radius on both axes gives circular rounded corners.
        canvas.drawRoundRect(guide, (float) activity.dpToPx(18), (float) activity.dpToPx(18), this.framePaint);
        // Each corner gets two 34 dp strokes pointing inward from the corner point; for example,
        // top-left runs from (left, top) to (left + 34dp, top) and to (left, top + 34dp).
        float cornerLength = activity.dpToPx(34);
        canvas.drawLine(guide.left, guide.top, guide.left + cornerLength, guide.top, this.cornerPaint);
        canvas.drawLine(guide.left, guide.top, guide.left, guide.top + cornerLength, this.cornerPaint);
        // Right-side strokes subtract the length so they run leftward into the guide.
        canvas.drawLine(guide.right, guide.top, guide.right - cornerLength, guide.top, this.cornerPaint);
        canvas.drawLine(guide.right, guide.top, guide.right, guide.top + cornerLength, this.cornerPaint);
        // Bottom vertical strokes subtract the length so they run upward.
        canvas.drawLine(guide.left, guide.bottom, guide.left + cornerLength, guide.bottom, this.cornerPaint);
        canvas.drawLine(guide.left, guide.bottom, guide.left, guide.bottom - cornerLength, this.cornerPaint);
        canvas.drawLine(guide.right, guide.bottom, guide.right - cornerLength, guide.bottom, this.cornerPaint);
        canvas.drawLine(guide.right, guide.bottom, guide.right, guide.bottom - cornerLength, this.cornerPaint);
    }
}
