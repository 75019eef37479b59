package com.zenlatec.classes;

import android.graphics.Bitmap;

/**
 * Decodes an image and scales it to the given width, keeping its height-to-width ratio.
 */
public class BitmapScaler {

	private final Bitmap scaled;

	public BitmapScaler(byte[] image, int width) {
		// EzSign.decodeImageBytes already samples a large image down near the width, saving memory
		Bitmap decoded = EzSign.decodeImageBytes(image, width);

		if (decoded == null || width <= 0 || decoded.getWidth() == width) {
			scaled = decoded;
		} else {
			int height = Math.max(1, Math.round((float) decoded.getHeight() * width / decoded.getWidth()));
			scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
			if (scaled != decoded) decoded.recycle();
		}
	}

	/**
	 * The scaled image, or null when the bytes are no image.
	 */
	public Bitmap getScaled() {
		return scaled;
	}
}
