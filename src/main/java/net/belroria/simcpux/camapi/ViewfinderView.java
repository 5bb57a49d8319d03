/*
 * Draws the scanning overlay on each redraw: drawViewfinder only schedules one, and onDraw works
 * out the frame again from the canvas size every time.
 */
package net.belroria.simcpux.camapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Darkens the preview around a centred square, the scan frame, and outlines the frame.
 */
public final class ViewfinderView extends View {
	private final Paint paint = new Paint();

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void drawViewfinder() {
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		// The side is five eighths of the shorter edge; on a 1080 x 1920 canvas that is 675, which
		// gives left 202 and top 622.
		int side = Math.min(width, height) * 5 / 8;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x60000000);
		// Four bands cover everything outside the frame without overlap: full-width strips above
		// and below, and side strips only as tall as the frame.
		canvas.drawRect(0, 0, width, top, paint);
		canvas.drawRect(0, top, left, top + side, paint);
		canvas.drawRect(left + side, top, width, top + side, paint);
		canvas.drawRect(0, top + side, width, height, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(Color.GREEN);
		canvas.drawRect(left, top, left + side, top + side, paint);
	}
}
