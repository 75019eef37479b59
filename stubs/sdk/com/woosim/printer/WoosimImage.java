/*
 * Stand-in for the Woosim printer SDK's com.woosim.printer.WoosimImage (not served by any
 * registry): every image call the app makes returns the same plain ESC/POS raster bit image of a
 * part of the bitmap, GS v 0 0 xL xH yL yH data (hex 1D 76 30 00 ...): x = (width + 7) / 8 bytes per
 * row, y = height rows, rows top to bottom, most significant bit = leftmost pixel, bit 1 = dark
 * pixel (alpha >= 128 and luminance (299 R + 587 G + 114 B) / 1000 < 128). Colour, ARGB/RGB, "fast"
 * and dithering variants are not told apart.
 *
 * (x, y, width, height): the part printed starts at pixel (x, y) of the bitmap; a width or height
 * of 0, or one reaching past the bitmap, takes the rest of the bitmap. The (x, y, bitmap) calls
 * print from (x, y) to the bitmap's edges.
 */
package com.woosim.printer;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WoosimImage {

	public static byte[] printBitmap(int x, int y, int width, int height, Bitmap bmp) {
		return raster(x, y, width, height, bmp);
	}

	public static byte[] printColorBitmap(int x, int y, int width, int height, Bitmap bmp) {
		return raster(x, y, width, height, bmp);
	}

	public static byte[] printColorBitmap(int x, int y, int width, int height, Bitmap bmp, int dithering) {
		return raster(x, y, width, height, bmp);
	}

	public static byte[] printARGBbitmap(int x, int y, int width, int height, Bitmap bmp) {
		return raster(x, y, width, height, bmp);
	}

	public static byte[] printRGBbitmap(int x, int y, int width, int height, Bitmap bmp) {
		return raster(x, y, width, height, bmp);
	}

	public static byte[] fastPrintBitmap(int x, int y, int width, int height, Bitmap bmp) {
		return raster(x, y, width, height, bmp);
	}

	public static byte[] fastPrintARGBbitmap(int x, int y, int width, int height, Bitmap bmp) {
		return raster(x, y, width, height, bmp);
	}

	public static byte[] fastPrintRGBbitmap(int x, int y, int width, int height, Bitmap bmp) {
		return raster(x, y, width, height, bmp);
	}

	public static byte[] bmp2PrintableImage(int x, int y, int width, int height, Bitmap bmp) {
		return raster(x, y, width, height, bmp);
	}

	public static byte[] drawBitmap(int x, int y, Bitmap bmp) {
		return raster(x, y, 0, 0, bmp);
	}

	public static byte[] drawColorBitmap(int x, int y, Bitmap bmp) {
		return raster(x, y, 0, 0, bmp);
	}

	public static byte[] putARGBbitmap(int x, int y, Bitmap bmp) {
		return raster(x, y, 0, 0, bmp);
	}

	public static byte[] putRGBbitmap(int x, int y, Bitmap bmp) {
		return raster(x, y, 0, 0, bmp);
	}

	private static byte[] raster(int x, int y, int width, int height, Bitmap bmp) {
		if (width <= 0 || x + width > bmp.getWidth())
			width = bmp.getWidth() - x;
		if (height <= 0 || y + height > bmp.getHeight())
			height = bmp.getHeight() - y;
		int[] argb = new int[width * height];
		bmp.getPixels(argb, 0, width, x, y, width, height);
		int rowBytes = (width + 7) / 8;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0x1D);
		b.write(0x76);
		b.write(0x30);
		b.write(0);
		b.write(rowBytes);
		b.write(rowBytes >> 8);
		b.write(height);
		b.write(height >> 8);
		for (int row = 0; row < height; row++) {
			byte[] bits = new byte[rowBytes];
			for (int col = 0; col < width; col++) {
				int p = argb[row * width + col];
				int luminance = (299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF)) / 1000;
				if ((p >>> 24) >= 128 && luminance < 128)
					bits[col / 8] |= 0x80 >> (col % 8);
			}
			b.write(bits, 0, rowBytes);
		}
		return b.toByteArray();
	}
}
