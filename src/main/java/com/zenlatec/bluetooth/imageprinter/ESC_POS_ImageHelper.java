/*
 * Builds an ESC/POS raster-image command (GS v 0, normal mode) from a bitmap scaled to 384 dots
 * wide, with its height kept in proportion, packing eight pixels per byte with the leftmost pixel
 * in the top bit.
 */
package com.zenlatec.bluetooth.imageprinter;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

public class ESC_POS_ImageHelper {

    public static byte[] bitmapToRaster(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int maxWidth = 384;
        Bitmap resized = Bitmap.createScaledBitmap(bitmap, maxWidth, bitmap.getHeight() * maxWidth / bitmap.getWidth(), false);
        int width = resized.getWidth();
        int height = resized.getHeight();

        out.write(0x1D); // GS
        out.write('v');
        out.write('0');
        out.write(0); // mode
        // Width is given in bytes and height in dots, each low byte first; a 576x800 input scales
        // to 384x533, giving 48, 0, 21, 2.
        out.write(width / 8 % 256);
        out.write(width / 8 / 256);
        out.write(height % 256);
        out.write(height / 256);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x += 8) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    if (x + bit < width) {
                        int pixel = resized.getPixel(x + bit, y);
                        int gray = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
                        // A plain RGB average below 128 sets the bit, so dark pixels print; alpha
                        // is ignored.
                        if (gray < 128) {
                            b |= (1 << (7 - bit));
                        }
                    }
                }
                out.write(b);
            }
        }

        return out.toByteArray();
    }
}
