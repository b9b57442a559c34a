/*
 * Draws a bitmap as a circle. The constructor puts the bitmap into a BitmapShader on an
 * anti-aliased Paint; onBoundsChange scales and centres that shader so the bitmap's shorter side
 * spans the bounds' shorter side; draw fills a circle of that diameter with the paint. The
 * intrinsic size is a square of the bitmap's shorter side.
 */
package com.dormeto.androidjj.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap cropped to a circle (centre crop).
 */
public class CircleImageDrawable extends Drawable {
	private final Bitmap bitmap;
	private final BitmapShader shader;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleImageDrawable(Bitmap bitmap) {
		this.bitmap = bitmap;
		// With CLAMP, any area past the bitmap would repeat edge pixels, but the scaling in
		// onBoundsChange keeps the circle inside the scaled bitmap.
		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint.setShader(shader);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		float size = Math.min(bounds.width(), bounds.height());
		// Example: a 200x100 bitmap in 50x50 bounds gives scale 0.5 and a 100x50 image, shifted by
		// (25-50, 25-25) = (-25, 0), so the circle shows the middle 50x50.
		float scale = size / Math.min(bitmap.getWidth(), bitmap.getHeight());
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		m.postTranslate(bounds.centerX() - bitmap.getWidth() * scale / 2, bounds.centerY() - bitmap.getHeight() * scale / 2);
		// The shader matrix is rebuilt only when the bounds change, so draw itself does no matrix
		// work.
		shader.setLocalMatrix(m);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), Math.min(b.width(), b.height()) / 2f, paint);
	}

	@Override
	public int getIntrinsicWidth() {
		return Math.min(bitmap.getWidth(), bitmap.getHeight());
	}

	@Override
	public int getIntrinsicHeight() {
		return getIntrinsicWidth();
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// Always translucent, because the corners outside the circle stay transparent.
		return PixelFormat.TRANSLUCENT;
	}
}
