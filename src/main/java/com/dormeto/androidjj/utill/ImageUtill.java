/*
 * Produces a blurred background drawable. BoxBlurFilter shrinks the bitmap by SCALE, runs PASSES
 * rounds of a separable box blur through blur, and wraps the small result in a BitmapDrawable that
 * gets stretched when drawn. blur writes its output transposed, so each pair of calls covers both
 * directions and leaves the pixels in their original order in `in`.
 */
package com.dormeto.androidjj.utill;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class ImageUtill {
	/**
	 * A radius of 4 gives a 9-pixel window (2*4+1); repeating a box blur three times comes close
	 * to a Gaussian blur.
	 */
	private static final int RADIUS = 4, PASSES = 3, SCALE = 8;

	/** 缩小后做盒式模糊（背景用） */
	public static Drawable BoxBlurFilter(Bitmap bmp) {
		// Example: 1080x1920 becomes 135x240; Math.max keeps at least 1 pixel for sides under 8
		// pixels.
		int w = Math.max(1, bmp.getWidth() / SCALE), h = Math.max(1, bmp.getHeight() / SCALE);
		Bitmap small = Bitmap.createScaledBitmap(bmp, w, h, true);
		int[] in = new int[w * h], out = new int[w * h];
		small.getPixels(in, 0, w, 0, 0, w, h);
		for (int i = 0; i < PASSES; i++) {
			blur(in, out, w, h, RADIUS);
			// Swapping w and h here reads the transposed buffer, so this call blurs the original
			// columns.
			blur(out, in, h, w, RADIUS);
		}
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(in, 0, w, 0, 0, w, h);
		return new BitmapDrawable(Resources.getSystem(), result);
	}

	/** 横向盒式模糊，结果转置写入 out（两次调用即完成横竖两向） */
	private static void blur(int[] in, int[] out, int w, int h, int r) {
		int div = 2 * r + 1;
		for (int y = 0; y < h; y++) {
			// Per-row running sums for each channel, one int per channel, so no value is ever
			// unpacked twice.
			int row = y * w, a = 0, red = 0, g = 0, b = 0;
			// Fills the first window, centred on x = 0; indices before 0 are clamped to the edge
			// pixel, which is counted r+1 times.
			for (int i = -r; i <= r; i++) {
				int p = in[row + Math.min(Math.max(i, 0), w - 1)];
				a += p >>> 24;
				red += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int x = 0; x < w; x++) {
				// The transposed write index x*h+y is what lets the next call blur the other axis;
				// integer division truncates each average.
				out[x * h + y] = (a / div) << 24 | (red / div) << 16 | (g / div) << 8 | b / div;
				// Slides the window one pixel: adds the pixel entering on the right and drops the
				// one leaving on the left, both clamped to the row, so each pixel costs O(1)
				// whatever the radius.
				int p1 = in[row + Math.min(x + r + 1, w - 1)], p0 = in[row + Math.max(x - r, 0)];
				a += (p1 >>> 24) - (p0 >>> 24);
				red += ((p1 >> 16) & 0xff) - ((p0 >> 16) & 0xff);
				g += ((p1 >> 8) & 0xff) - ((p0 >> 8) & 0xff);
				b += (p1 & 0xff) - (p0 & 0xff);
			}
		}
	}
}
