package com.zenlatec.classes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {
    /**
     * Don't let anyone instantiate this class.
     */
    private ImageUtil() {
    }

    /**
     * Returns null when the destination directory can't be created. A decode failure propagates
     * after the stream is flushed and closed.
     */
    public static File compressImage(File image, int width, int height, Bitmap.CompressFormat compressFormat, int quality, String destinationPath) throws IOException {
        FileOutputStream fileOutputStream = null;
        File file = new File(destinationPath).getParentFile();
        if (!file.exists() && !file.mkdirs()) {
            return null;
        }
        try {
            fileOutputStream = new FileOutputStream(destinationPath);
            // write the compressed bitmap at the destination specified by destinationPath.
            decodeSampledBitmapFromFile(image, width, height).compress(compressFormat, quality, fileOutputStream);
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.flush();
                fileOutputStream.close();
            }
        }

        return new File(destinationPath);
    }

    /**
     * Returns a sampled down version of {@code Bitmap}
     * in case the original image size is too big.
     * It helps avoid OOM Exception
     *
     * @param image     The full path of the image to be scaled down.
     * @param maxWidth  The max required width of the desired image.
     * @param maxHeight The max required height of the desired image.
     */
    public static Bitmap decodeSampledBitmapFromFile(File image, int maxWidth, int maxHeight) throws IOException {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getAbsolutePath(), options);

        // Calculate inSampleSize
        options.inSampleSize = ImageUtil.calculateInSampleSize(options, maxWidth, maxHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeFile(image.getAbsolutePath(), options);

        ExifInterface exif = new ExifInterface(image.getAbsolutePath());
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

        boolean doRotation = false;

        Matrix matrix = new Matrix();
        // EXIF orientations 6 and 8 are quarter turns, so the target width and height swap.
        // Orientation 3 is a half turn and keeps them.
        if (orientation == 6) {
            matrix.postRotate(90);
            doRotation = true;
        } else if (orientation == 3) {
            matrix.postRotate(180);
        } else if (orientation == 8) {
            matrix.postRotate(270);
            doRotation = true;
        }

        int ibmw = bm.getWidth();
        int ibmh = bm.getHeight();
        int newWidth = maxWidth;
        int newHeight = maxHeight;
        if (doRotation) {
            newWidth = maxHeight;
            newHeight = maxWidth;
        }

        // The image is rotated first and then scaled to exactly the requested size, so the aspect
        // ratio is not preserved.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(rotatedBitmap, newWidth, newHeight, true);
        // createBitmap may hand back its source, so never recycle the returned bitmap
        if (bm != scaledBitmap) {
            bm.recycle();
        }
        if (rotatedBitmap != scaledBitmap && rotatedBitmap != bm) {
            rotatedBitmap.recycle();
        }

        return scaledBitmap;
    }

    /**
     * Calculate the smallest inSampleSize value that is a power of 2 and makes both
     * half the height and half the width, divided by it, smaller than the requested height and width.
     *
     * @param options   An options object with out* params already populated (run through a decode* method with inJustDecodeBounds==true
     * @param maxWidth  The max required width of the desired image.
     * @param maxHeight The max required height of the desired image.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // For example, a 4000x3000 image with a 1000x750 maximum has halves of 2000x1500. The
        // sample size goes 1, then 2, then 4, stopping at 4 because 500 < 1000 and 375 < 750. The
        // decoded bitmap is 1000x750.
        if (height > maxHeight || width > maxWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Double inSampleSize until neither halved dimension reaches the requested size.
            while ((halfHeight / inSampleSize) >= maxHeight
                    || (halfWidth / inSampleSize) >= maxWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
