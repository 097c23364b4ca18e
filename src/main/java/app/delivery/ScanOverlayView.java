/*
 * Camera overlay that dims everything outside a square aiming frame and draws a rounded border
 * around it, recomputing the frame from the view size on each draw.
 */
package app.delivery;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.norveza.deliveryupload.DeliveryCheckScanActivity;

public final class ScanOverlayView extends View {
	public final DeliveryCheckScanActivity activity;
	public final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ScanOverlayView(DeliveryCheckScanActivity activity) {
		super(activity);
		this.activity = activity;
		
		// Mask: semi-transparent black
		maskPaint.setColor(Color.argb(125, 0, 0, 0));
		
		borderPaint.setStyle(Paint.Style.STROKE);
		// 3dp stroke via the activity's dp conversion, so the border width is the same across
		// screen densities.
		borderPaint.setStrokeWidth(activity.dp(3));
		borderPaint.setColor(0xFF19C6A7);
	}

	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = getWidth();
		float height = getHeight();
		
		// Square aiming frame: side is the smaller of 78% of width and 48% of height, top at 27% of height
		float frameWidth = width * 0.78f;
		float frameHeight = height * 0.48f;
		// For 1080x1920: 842.4 versus 921.6 gives a side of 842.4, left 118.8 and top 518.4. Since
		// the side is at most 0.48 of height, the bottom stays within 0.75 of height.
		float frameSize = Math.min(frameWidth, frameHeight);
		
		float centerX = width / 2f;
		float left = centerX - frameSize / 2f;
		float top = height * 0.27f;
		float right = left + frameSize;
		float bottom = top + frameSize;
		
		RectF rect = new RectF(left, top, right, bottom);
		
		// Draw mask around rect (top, bottom, left, right)
		canvas.drawRect(0, 0, width, rect.top, maskPaint);
		canvas.drawRect(0, rect.bottom, width, height, maskPaint);
		canvas.drawRect(0, rect.top, rect.left, rect.bottom, maskPaint);
		canvas.drawRect(rect.right, rect.top, width, rect.bottom, maskPaint);
		
		// Draw the rounded frame border
		float radius = activity.dp(14);
		canvas.drawRoundRect(rect, radius, radius, borderPaint);
	}
}
