/*
 * A single shared helper that renders a Drawable onto a new bitmap and hands back the picture as
 * an in-memory JPEG stream.
 */
package com.raltevik.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class FormatTools {

	private static final FormatTools tools = new FormatTools();

	public static FormatTools getInstance() {
		return tools;
	}

	/**
	 * Draws the drawable at its bounds' size and returns the picture as JPEG bytes.
	 */
	public InputStream Drawable2InputStream(Drawable drawable) {
		// Bounds of zero size are raised to 1 pixel, because Bitmap.createBitmap rejects a width
		// or height of 0.
		int width = Math.max(1, drawable.getBounds().width());
		int height = Math.max(1, drawable.getBounds().height());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// This moves the drawable's own bounds to the origin, keeping their size. The caller sees
		// that change afterwards.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality is 100. JPEG has no alpha, so transparent areas lose their transparency.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return new ByteArrayInputStream(baos.toByteArray());
	}
}
