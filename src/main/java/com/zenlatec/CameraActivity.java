package com.zenlatec;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes a picture with the device's camera app and stores it for upload: a POD goes to
 * InvoiceImages under the invoice Common.CurrentPictureID (replacing the invoice's earlier POD),
 * any other Common.CurrentPictureType to Attachments under the customer / equipment / product id
 * Common.CurrentPictureID. Result codes: 1 captured, 0 failed, -1 cancelled.
 */
public class CameraActivity extends Activity {

	private static final int RESULT_CAPTURED = 1;
	private static final int RESULT_FAILED = 0;
	private static final int RESULT_CANCELLED = -1;

	private static final int REQUEST_IMAGE_CAPTURE = 1;
	private static final int REQUEST_CAMERA_PERMISSION = 2;

	private static final String STATE_PICTURE_URI = "pictureUri";

	// Defaults for pictures whose size or quality is not set in the mobile settings
	private static final int DEFAULT_MAX_SIZE = 600;
	private static final int DEFAULT_QUALITY = 100;

	// Where the camera app writes the full-size picture: an entry in the device's pictures
	private Uri pictureUri;
	private String pictureName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Recreated while the camera app was open: its result still arrives in onActivityResult
			pictureUri = savedInstanceState.getParcelable(STATE_PICTURE_URI);
			pictureName = savedInstanceState.getString(STATE_PICTURE_URI + "Name");
			return;
		}

		if (Common.CurrentPictureType == null || Common.CurrentPictureType == Common.PictureType.NONE
				|| Common.CurrentPictureID == null || "".equals(Common.CurrentPictureID)) {
			CloseForm(RESULT_FAILED);
			return;
		}

		// A declared camera permission must be granted before the camera app may be used
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
		} else {
			LaunchCamera();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(STATE_PICTURE_URI, pictureUri);
		outState.putString(STATE_PICTURE_URI + "Name", pictureName);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != REQUEST_CAMERA_PERMISSION) return;

		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			LaunchCamera();
		} else {
			Common.ToastOnUI(this, "The camera permission is needed to take pictures.");
			CloseForm(RESULT_FAILED);
		}
	}

	private void LaunchCamera() {
		pictureName = Common.CurrentPictureType.toString() + "_" + Common.CurrentPictureID + "_" + Common.DeviceID + "_"
				+ new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());

		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, pictureName + ".jpg");
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/RouteMobile");
			}
			pictureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception ex) {
			// Without storage access the camera app returns only a small picture
			pictureUri = null;
		}

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (pictureUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
		}

		try {
			startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
		} catch (ActivityNotFoundException | SecurityException ex) {
			ErrorLog.LogError(ex, "CameraActivity: LaunchCamera", Common.Debugging);
			DeleteDevicePicture();
			CloseForm(RESULT_FAILED);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_IMAGE_CAPTURE) return;

		if (resultCode != RESULT_OK) {
			DeleteDevicePicture();
			CloseForm(RESULT_CANCELLED);
			return;
		}

		boolean isPOD = Common.CurrentPictureType == Common.PictureType.POD;
		int maxSize = isPOD ? Common.PODPictureMaxSize : Common.RM_PictureMaxSize;
		if (maxSize <= 0) maxSize = DEFAULT_MAX_SIZE;
		int quality = isPOD ? Common.PODPictureCompressionQuality : Common.PictureCompressionQuality;
		if (quality <= 0 || quality > 100) quality = DEFAULT_QUALITY;

		try {
			// The Image Test's samples go up to 1200 on the longest side
			Bitmap picture = ReadFullSizePicture(Common.UseNextPictureToCaptureSamples ? Math.max(maxSize, 1200) : maxSize);
			if (picture == null) {
				// The camera app wrote nothing there: its entry is empty
				DeleteDevicePicture();
				picture = ReadSmallPicture(data);
			} else if (Common.DeleteCapturedImagesFromDevice) {
				DeleteDevicePicture();
			}

			if (picture == null) {
				CloseForm(RESULT_FAILED);
				return;
			}

			if (Common.UseNextPictureToCaptureSamples) {
				Common.UseNextPictureToCaptureSamples = false;
				SaveSampleImages(picture);
			}

			Bitmap sized = Common.getScaledDownBitmap(picture, maxSize, false);
			byte[] jpeg = Common.convertBitmapToByteArray(sized, Bitmap.CompressFormat.JPEG, quality);
			sized.recycle();

			StorePicture(isPOD, jpeg);
			CloseForm(RESULT_CAPTURED);
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "CameraActivity: onActivityResult", Common.Debugging);
			CloseForm(RESULT_FAILED);
		}
	}

	/**
	 * The picture the camera app wrote to pictureUri, sampled down no further than maxSize on its
	 * longest side and turned upright; null when there is none.
	 */
	private Bitmap ReadFullSizePicture(int maxSize) {
		if (pictureUri == null) return null;
		try {
			byte[] bytes;
			InputStream in = getContentResolver().openInputStream(pictureUri);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				bytes = out.toByteArray();
			} finally {
				in.close();
			}
			if (bytes.length == 0) return null;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			int longestSide = Math.max(options.outWidth, options.outHeight);
			int sampleSize = 1;
			while (longestSide / (sampleSize * 2) >= maxSize) {
				sampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			if (bitmap == null) return null;

			// Camera apps often store the picture sideways and record the turn in its EXIF data
			int orientation = new ExifInterface(new ByteArrayInputStream(bytes))
					.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int degrees = 0;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) degrees = 90;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180) degrees = 180;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_270) degrees = 270;
			if (degrees != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(degrees);
				Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				if (upright != bitmap) bitmap.recycle();
				bitmap = upright;
			}
			return bitmap;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * The small picture a camera app returns in the result when it could not write the full one.
	 */
	private Bitmap ReadSmallPicture(Intent data) {
		if (data == null || data.getExtras() == null) return null;
		Object thumbnail = data.getExtras().get("data");
		return (thumbnail instanceof Bitmap) ? (Bitmap) thumbnail : null;
	}

	/**
	 * The Image Test (Main's menu): the picture as a JPEG in the RouteMobile folder of the device's
	 * storage for each size from 300 to 1200 in steps of 50 at each quality from 10 to 100 in steps of 5.
	 */
	private void SaveSampleImages(Bitmap picture) {
		for (int size = 300; size <= 1200; size += 50) {
			Bitmap sample = Common.getScaledDownBitmap(picture, size, true);
			for (int quality = 10; quality <= 100; quality += 5) {
				Common.SaveImage(sample, "RouteMobile", pictureName + "_" + size + "_" + quality, Bitmap.CompressFormat.JPEG, quality);
			}
			if (sample != picture) sample.recycle();
		}
	}

	private void StorePicture(boolean isPOD, byte[] jpeg) {
		String attachedDateTime = Common.GetCurrentDateTimeString(false);
		String attachedBy = (Common.SelectedDriverID == null) ? "0" : Common.SelectedDriverID;

		SQLiteDatabase db = Common.dbh.getWritableDatabase();
		db.beginTransaction();
		try {
			if (isPOD) {
				// A new POD replaces the invoice's earlier one
				db.delete("InvoiceImages", "InvoiceNo=?", new String[] { Common.CurrentPictureID });

				ContentValues image = new ContentValues();
				image.put("InvoiceNo", Common.CurrentPictureID);
				image.put("CustomerID", Common.CurrentInvoice.CustomerID);
				image.put("InvoiceImage", jpeg);
				image.put("UserID", attachedBy);
				image.put("AttachedDateTime", attachedDateTime);
				image.put("RouteUpdate", 1);
				db.insertOrThrow("InvoiceImages", null, image);
			} else {
				// AttachmentName is unique: the server acknowledges the upload by it
				ContentValues attachment = new ContentValues();
				attachment.put("AttachmentTypeID", Common.CurrentPictureType.toInt());
				attachment.put("ID", Common.CurrentPictureID);
				attachment.put("AttachmentName", pictureName);
				attachment.put("Description", Common.CurrentPictureType.toString() + " Picture");
				attachment.put("Attachment", jpeg);
				attachment.put("Extension", "jpg");
				attachment.put("AttachedBy", attachedBy);
				attachment.put("AttachedDateTime", attachedDateTime);
				attachment.put("RouteUpdate", 1);
				db.insertOrThrow("Attachments", null, attachment);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Removes the camera app's copy from the device's pictures.
	 */
	private void DeleteDevicePicture() {
		if (pictureUri == null) return;
		try {
			getContentResolver().delete(pictureUri, null, null);
		} catch (Exception ex) {
			// the copy stays in the device's pictures
		}
		pictureUri = null;
	}

	private void CloseForm(int result) {
		setResult(result, new Intent());
		finish();
	}
}
