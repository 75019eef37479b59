/*
 * Stand-in for the Mirivo printer SDK's com.mirivo.api.printer.Printer (not served by any
 * registry): the device is not rebuilt; the calls become plain ESC/POS bytes written straight
 * (unbuffered) to the output stream given to the constructor.
 *
 * Byte format (hex):
 *   reset()                      ESC @                1B 40
 *   feedPaper(n)                 ESC J n              1B 4A n   (n dots; n > 255 is sent as several)
 *   printTaggedText(text)        the text as ISO-8859-1 bytes (unmappable characters become '?'),
 *                                the tags the app uses translated in place:
 *                                  {reset}   ESC @      1B 40      (also clears {h}/{w})
 *                                  {br}      LF         0A
 *                                  {b}       ESC E 1    1B 45 01   (bold)
 *                                  {u}       ESC - 1    1B 2D 01   (underline)
 *                                  {h}, {w}  GS ! n     1D 21 n    (n: 01 double height, 10 double
 *                                                                   width, 11 both; kept until reset)
 *                                  {left}    ESC a 0    1B 61 00
 *                                  {center}  ESC a 1    1B 61 01
 *                                any other text in braces is printed as it stands.
 *   printImage(argb, w, h, align, dither)
 *                                ESC a align (1B 61 align), then the raster bit image
 *                                GS v 0 0 xL xH yL yH data (1D 76 30 00 ...): x = (w + 7) / 8 bytes
 *                                per row, y = h rows, rows top to bottom, most significant bit =
 *                                leftmost pixel, bit 1 = dark pixel (alpha >= 128 and luminance
 *                                (299 R + 587 G + 114 B) / 1000 < 128). dither is not applied.
 *   getInformation()             GS I C (1D 49 43, "transmit model name"); the name is read from
 *                                the reply already waiting on the input stream (5F name 00) without
 *                                blocking; with no such reply the name is "ESC/POS".
 *   flush()                      flushes the output stream.
 */
package com.mirivo.api.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Printer {

	private final InputStream in;
	private final OutputStream out;
	private int size;	// GS ! value set by {h} and {w}

	public Printer(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public void reset() throws IOException {
		out.write(new byte[] { 0x1B, 0x40 });
		size = 0;
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void feedPaper(int dots) throws IOException {
		for (; dots > 0; dots -= 255)
			out.write(new byte[] { 0x1B, 0x4A, (byte) Math.min(dots, 255) });
	}

	public void printTaggedText(String text) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int i = 0;
		while (i < text.length()) {
			int end = text.charAt(i) == '{' ? text.indexOf('}', i) : -1;
			byte[] command = end < 0 ? null : tag(text.substring(i + 1, end));
			if (command != null) {
				b.write(command);
				i = end + 1;
			} else {
				b.write(text.substring(i, i + 1).getBytes(StandardCharsets.ISO_8859_1));
				i++;
			}
		}
		out.write(b.toByteArray());
	}

	private byte[] tag(String name) {
		switch (name) {
		case "reset":
			size = 0;
			return new byte[] { 0x1B, 0x40 };
		case "br":
			return new byte[] { 0x0A };
		case "b":
			return new byte[] { 0x1B, 0x45, 1 };
		case "u":
			return new byte[] { 0x1B, 0x2D, 1 };
		case "h":
			size |= 0x01;
			return new byte[] { 0x1D, 0x21, (byte) size };
		case "w":
			size |= 0x10;
			return new byte[] { 0x1D, 0x21, (byte) size };
		case "left":
			return new byte[] { 0x1B, 0x61, 0 };
		case "center":
			return new byte[] { 0x1B, 0x61, 1 };
		default:
			return null;
		}
	}

	public void printImage(int[] argb, int width, int height, int align, boolean dither) throws IOException {
		int rowBytes = (width + 7) / 8;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[] { 0x1B, 0x61, (byte) align, 0x1D, 0x76, 0x30, 0,
				(byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8) });
		for (int y = 0; y < height; y++) {
			byte[] row = new byte[rowBytes];
			for (int x = 0; x < width; x++) {
				int p = argb[y * width + x];
				int luminance = (299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF)) / 1000;
				if ((p >>> 24) >= 128 && luminance < 128)
					row[x / 8] |= 0x80 >> (x % 8);
			}
			b.write(row);
		}
		out.write(b.toByteArray());
	}

	public PrinterInformation getInformation() throws IOException {
		out.write(new byte[] { 0x1D, 0x49, 0x43 });
		out.flush();
		StringBuilder name = new StringBuilder();
		if (in.available() > 0 && in.read() == 0x5F) {
			int c;
			while (in.available() > 0 && (c = in.read()) > 0)
				name.append((char) c);
		}
		return new PrinterInformation(name.length() > 0 ? name.toString() : "ESC/POS");
	}
}
