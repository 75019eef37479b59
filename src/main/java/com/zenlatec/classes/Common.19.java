package com.zenlatec.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.text.ClipboardManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;
import com.zenlatec.services.RouteMobileService;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Common extends Application {

    public static Context ApplicationContext;
    public static DatabaseHelper dbh;
    public static boolean Debugging = false;
    public static String RMID;
    public static String DeviceID;
    public static String SelectedTruckID;
    public static String SelectedDriverID;
    public static String SelectedTruckLoadID;
    public static int CurrentDeviceLogID;
    public static int NormalMenuSize = 18;
    public static int LargeMenuSize = 24;
    public static int XLargeMenuSize = 28;
    public static String DirectFullSyncPassword;

    public static int BatteryScale = -1;
    public static int BatteryLevel = -1;
    public static int BatteryVoltage = -1;
    public static int BatteryTemp = -1;

    public static int ScreenSize = 0;
    public static int RM_PrintQuality = 100;

    public static HashMap<String, String> CaptureDeviceInformation() {
        try {
            HashMap<String, String> DeviceInformation = new HashMap<String, String>();
            try {
                DeviceInformation.put("OS_Version", System.getProperty("os.version"));
            } catch (Exception e) {
                DeviceInformation.put("OS_Version", "FAILED");
            }

            try {
                DeviceInformation.put("SDK_Version", String.valueOf(android.os.Build.VERSION.SDK_INT));
            } catch (Exception e) {
                DeviceInformation.put("SDK_Version", "FAILED");
            }

            try {
                DeviceInformation.put("Device", android.os.Build.DEVICE);
            } catch (Exception e) {
                DeviceInformation.put("Device", "FAILED");
            }

            try {
                DeviceInformation.put("Manufacturer", android.os.Build.MANUFACTURER);
            } catch (Exception e) {
                DeviceInformation.put("Manufacturer", "FAILED");
            }

            try {
                DeviceInformation.put("Model", android.os.Build.MODEL);
            } catch (Exception e) {
                DeviceInformation.put("Model", "FAILED");
            }


            try {
                DeviceInformation.put("Product", android.os.Build.PRODUCT);
            } catch (Exception e) {
                DeviceInformation.put("Product", "FAILED");
            }

            try {
                DeviceInformation.put("Brand", android.os.Build.BRAND);
            } catch (Exception e) {
                DeviceInformation.put("Brand", "FAILED");
            }

            try {
                DeviceInformation.put("Display", android.os.Build.DISPLAY);
            } catch (Exception e) {
                DeviceInformation.put("Display", "FAILED");
            }

            try {
                DeviceInformation.put("Fingerprint", android.os.Build.FINGERPRINT);
            } catch (Exception e) {
                DeviceInformation.put("Fingerprint", "FAILED");
            }

            try {
                DeviceInformation.put("Hardware", android.os.Build.HARDWARE);
            } catch (Exception e) {
                DeviceInformation.put("Hardware", "FAILED");
            }

            try {
                DeviceInformation.put("Host", android.os.Build.HOST);
            } catch (Exception e) {
                DeviceInformation.put("Host", "FAILED");
            }

            try {
                DeviceInformation.put("ID", android.os.Build.ID);
            } catch (Exception e) {
                DeviceInformation.put("ID", "FAILED");
            }

            return DeviceInformation;
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common:CaptureDeviceInformation", false);
            return null;
        }
    }

    public static String databasePath;

    public static boolean ExportDatabaseToDevicesStorage(final Context context, final boolean zip) {
        final boolean[] result = {false};
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Please Enter The Password");

// Set up the input
            final EditText input = new EditText(context);
// Specify the type of input expected: plain text
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            builder.setView(input);

// Set up the buttons
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String Password = input.getText().toString();
                    if (Password == null ? DirectFullSyncPassword == null : Password.equals(DirectFullSyncPassword)) {
                        CopyRouteMobileDatabaseToExternalStorage(context, zip);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            final AlertDialog PasswordDialog = builder.create();
            PasswordDialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            PasswordDialog.show();
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common: ExportDatabaseToDownloadsFolder", false);
        }

        return result[0];
    }

    public static void CopyRouteMobileDatabaseToExternalStorage(Context context, boolean zip) {
        try {
            try {
                databasePath = dbh.getReadableDatabase().getPath();

                File DatabaseFile = new File(databasePath);
                int size = (int) DatabaseFile.length();
                byte[] bytes = new byte[size];
                FileInputStream inputFile = new FileInputStream(DatabaseFile);
                inputFile.read(bytes);

                String FileName_File = "RouteMobile" + "_" + RMID + "_" + Common.GetCurrentDateTimeStringAs_yyyymmdd_hhmmssAMPM();
                String externalPath_File = Environment.getExternalStorageDirectory().getPath() + "/Download/" + FileName_File;
                if (zip == true) {
                    externalPath_File += ".zip";
                } else {
                    externalPath_File += ".sqlite";
                }
                File sdCard_File = new File(externalPath_File);
                FileOutputStream stream_File = new FileOutputStream(sdCard_File, true);
                if (zip == true) {
                    byte[] CompressedBytes = compress(bytes);

                    if (CompressedBytes.length == 0) {
                        stream_File.write(0);
                    } else {
                        stream_File.write(CompressedBytes);
                    }
                } else {
                    if (size == 0) {
                        stream_File.write(0);
                    } else {
                        stream_File.write(bytes);
                    }
                }
                stream_File.flush();
                stream_File.close();


                String Message = "Database Copied To " + externalPath_File;
                Activity thisActivity = (Activity) context;
                ShowDialogOnUI(thisActivity, Message, "Database Copied To Device Storage");
                ToastOnUI(thisActivity, Message);
            } catch (Exception ex) {
                ErrorLog.LogError(ex, "Common: CopyRouteMobileDatabaseToExternalStorage", false);
            }
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common: CopyRouteMobileDatabaseToExternalStorage", false);
        }
    }

    public static void BackupRouteMobileDatabase(Context context, boolean zip) {
        try {

            try {
                databasePath = dbh.getReadableDatabase().getPath();

                File DatabaseFile = new File(databasePath);
                int size = (int) DatabaseFile.length();
                byte[] bytes = new byte[size];
                FileInputStream inputFile = new FileInputStream(DatabaseFile);
                inputFile.read(bytes);

                String FileName_File = "RouteMobile" + "_" + RMID + "_" + Common.GetCurrentDateTimeStringAs_yyyymmdd_hhmmssAMPM();
                String externalPath_File = Environment.getExternalStorageDirectory().getPath() + "/Download/" + FileName_File;
                if (zip == true) {
                    externalPath_File += ".zip";
                } else {
                    externalPath_File += ".sqlite";
                }
                File sdCard_File = new File(externalPath_File);
                FileOutputStream stream_File = new FileOutputStream(sdCard_File, true);
                if (zip == true) {
                    byte[] CompressedBytes = compress(bytes);

                    if (CompressedBytes.length == 0) {
                        stream_File.write(0);
                    } else {
                        stream_File.write(CompressedBytes);
                    }
                } else {
                    if (size == 0) {
                        stream_File.write(0);
                    } else {
                        stream_File.write(bytes);
                    }
                }
                stream_File.flush();
                stream_File.close();


                String Message = "Database Copied To " + externalPath_File;
                Activity thisActivity = (Activity) context;
                ShowDialogOnUI(thisActivity, Message, "Database Copied To Device Storage");
                ToastOnUI(thisActivity, Message);
            } catch (Exception ex) {
                ErrorLog.LogError(ex, "Common: CopyRouteMobileDatabaseToExternalStorage", false);
            }
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common: CopyRouteMobileDatabaseToExternalStorage", false);
        }
    }

    public static boolean CreateRouteMobileLog(SQLiteDatabase dbRead, String Header, String Message, boolean debugOnly) {
        boolean status = false;

        if (debugOnly == false || (debugOnly == true && Debugging == true)) {
            status = CreateRouteMobileLog(dbRead, Header, Message);
        }

        return status;
    }

    public static boolean CreateRouteMobileLog(SQLiteDatabase dbRead, String Header, String Message) {
        boolean createdRM_LOG = false;
        boolean InTransaction = false;
        if (dbRead == null ? false : true) {
            InTransaction = true;
        } else {
            dbRead = Common.dbh.getWritableDatabase();
        }

        try {
            String dateNow = GetCurrentDateTimeStringWithMilliseconds(false);
            int truckLoadID = IsNumeric(SelectedTruckLoadID) ? Integer.parseInt(SelectedTruckLoadID) : 0;
            int truckID = IsNumeric(SelectedTruckID) ? Integer.parseInt(SelectedTruckID) : 0;
            int driverID = IsNumeric(SelectedDriverID) ? Integer.parseInt(SelectedDriverID) : 0;

            ContentValues values = new ContentValues();
            values.put("DeviceDateTime", dateNow);
            values.put("DeviceID", Integer.parseInt(Common.DeviceID));
            values.put("DeviceLogID", CurrentDeviceLogID);
            values.put("TruckID", truckID);
            values.put("DriverID", driverID);
            values.put("TruckLoadID", truckLoadID);
            values.put("Header", Header);
            values.put("Message", Message);
            values.put("RouteUpdate", 1);


            dbRead.insert("RouteMobileLogs", null, values);
            createdRM_LOG = true;

        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common.CreateRouteMobileLog", false);
        } finally {

            if (InTransaction == false) {
                dbRead.close();
            }
        }

        return createdRM_LOG;
    }

    public static Bitmap CombineImages(List<String> fileNames, int scaledWidth, String matchPhotoNumber) {
        try {
            Bitmap finalBitmap;
            Bitmap[] bitmaps = new Bitmap[fileNames.size()];
            int i = 0;
            int width = 0, height = 0;
            for (String imagePathFile : fileNames) {
                InputStream inputStream2;

                String imageFileName = imagePathFile;
                inputStream2 = ApplicationContext.openFileInput(imageFileName);

                bitmaps[i] = BitmapFactory.decodeStream(inputStream2);

                bitmaps[i] = ResizeBitmapWidth(bitmaps[i], scaledWidth);
                if (bitmaps[i].getWidth() > width) {
                    width = bitmaps[i].getWidth();
                }
                height += bitmaps[i].getHeight();
                i++;
            }

            finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(finalBitmap);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPaint(paint);
            int y = 0;
            for (int j = 0; j < bitmaps.length; j++) {
                int x = 0;
                x = (width - bitmaps[j].getWidth()) / 2;
                canvas.drawBitmap(bitmaps[j], x, y, null);
                y += bitmaps[j].getHeight();
                bitmaps[j].recycle();
                bitmaps[j] = null;
            }

            String PictureName = matchPhotoNumber;
            if (!"".equals(PictureName)) {
                try {
                    SaveImage(finalBitmap, "RouteMobile", PictureName, Bitmap.CompressFormat.JPEG, RM_PrintQuality);
                } catch (Exception ignore) {

                }
            }

            for (String FileName : fileNames) {
                try {
                    File fileToDelete = new File(FileName);
                    if (fileToDelete.exists()) {
                        fileToDelete.delete();
                    }
                } catch (Exception ignore) {
                    // Do nothing
                }
            }
            return finalBitmap;
        } catch (Exception ex) {
            String test = ex.getMessage();
            return null;
        }
    }

    public static Bitmap ResizeBitmapWidth(Bitmap input, float scaledWidth) {
        int autoHeight = input.getHeight();
        int autoWidth = input.getWidth();
        if (autoWidth == scaledWidth) {
            return input;
        } else {
            float ratio = scaledWidth / autoWidth;
            int newWidth = (int) (autoWidth * ratio);
            int newHeight = (int) (autoHeight * ratio);

            Matrix m = new Matrix();
            RectF inRect = new RectF(0, 0, input.getWidth(), input.getHeight());
            RectF outRect = new RectF(0, 0, newWidth, newHeight);
            m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);

            Bitmap returnBitmap = Bitmap.createBitmap(input, 0, 0, input.getWidth(), input.getHeight(), m, true);
            return returnBitmap;
        }
    }

    public static Bitmap getScaledDownBitmap(Bitmap bitmap, int threshold, boolean isNecessaryToKeepOrig) {
        Bitmap returnBitmap;

        int billableWidth = threshold;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > height) {
            if (width > billableWidth) {
                // landscape
                float ratio = (float)billableWidth / width;
                height = (int)(height * ratio);
                width = billableWidth;
            } else {
                return bitmap;
            }
        } else if (width < height) {
            if (height > billableWidth) {
                // portrait
                float ratio = (float)billableWidth / height;
                width = (int)(width * ratio);
                height = billableWidth;
            } else {
                return bitmap;
            }
        } else if (width > billableWidth){
            // square
            width = billableWidth;
            height = billableWidth;
        } else {
            return bitmap;
        }
        returnBitmap = getResizedBitmap(bitmap, width, height, isNecessaryToKeepOrig);
        return returnBitmap;
    }

    private static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight, boolean isNecessaryToKeepOrig) {
        Bitmap returnBitmap = null;
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        returnBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        if(!isNecessaryToKeepOrig){
            bm.recycle();
        }
        return returnBitmap;
    }

    private static void SaveImage(Bitmap finalBitmap, String folderPathName, String fileName, Bitmap.CompressFormat CompressFormat, int quality) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        File myDir = new File(root + "/" + folderPathName);
        myDir.mkdirs();

        String PictureName = fileName + ".jpg";

        File file = new File(myDir, PictureName);
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(CompressFormat, quality, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String saveBitmapToFile(Context context, Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality, String fileName) {
        String exceptionMessage;
        try {
            byte[] imageBytes = convertBitmapToByteArray(bitmap, compressFormat, quality);
            String writeMessage = writeByteArrayToFile(context, imageBytes, fileName);
            return writeMessage;
        } catch (Exception ex) {
            exceptionMessage = ex.getMessage();
            return exceptionMessage;
        }
    }

    public static byte[] convertBitmapToByteArray(Bitmap bm, Bitmap.CompressFormat compressFormat, int quality) {
        int size = bm.getWidth()*bm.getHeight();
        ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
        bm.compress(compressFormat, quality, baos);
        byte[] b = baos.toByteArray();
        return b;
    }

    public static Bitmap convertByteArrayToBitmap(byte[] imageBytes) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        return bitmap;
    }

    public static String writeByteArrayToFile2(byte[] imageData, String fileWithCompletePath) {
        String exceptionMessage;
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(fileWithCompletePath)));
            bos.write(imageData);
            bos.flush();
            bos.close();

            return "";
        } catch (Exception ex) {
            exceptionMessage = ex.getMessage();
            return exceptionMessage;
        }
    }

    public static String writeByteArrayToFile(Context context, byte[] imageData, String fileWithCompletePath) {
        String exceptionMessage;
        try {
            FileOutputStream fo = context.openFileOutput(fileWithCompletePath, Context.MODE_PRIVATE);
            fo.write(imageData);
            fo.close();

            return "";
        } catch (Exception ex) {
            exceptionMessage = ex.getMessage();
            return exceptionMessage;
        }
    }

    public static String convertImageBytesToBlackAndWhiteAndSaveToFile(Context context, byte[] imageBytes, String fileWithCompletePath) {
        String exceptionMessage;
        try {
            Bitmap bitmap = convertByteArrayToBitmap(imageBytes);
            bitmap = convertColorIntoBlackAndWhiteImage(bitmap);
            String writeMessage = saveBitmapToFile(context, bitmap, Bitmap.CompressFormat.JPEG, 100, fileWithCompletePath);
            bitmap.recycle();
            return writeMessage;
        } catch (Exception ex) {
            exceptionMessage = ex.getMessage();
            return exceptionMessage;
        }
    }

    public static Bitmap setBlackAndWhite(Bitmap bitmapSrc, float lightness, int mode) {

        float[] averageOf3 = {          0.33f, 0.33f, 0.33f, 0, lightness,
                0.33f, 0.33f, 0.33f, 0, lightness,
                0.33f, 0.33f, 0.33f, 0, lightness,
                0, 0, 0, 1, 0 };

        float[] averageOf2AndLuma = { 0.299f, 0.299f, 0.299f, 0, lightness,
                0.587f, 0.587f, 0.587f, 0, lightness,
                0.114f, 0.114f, 0.114f, 0, lightness,
                0, 0, 0, 1, 0 };

        float[] sepia =     { 1.5f, 1.5f, 1.5f, 0, lightness,
                1.5f, 1.5f, 1.5f, 0, lightness,
                1.5f, 1.5f, 1.5f, 0, lightness,
                0, 0, 0, 1, 0 };

        ColorMatrix mx = null;
        switch (mode) {
            case 1 : mx = new ColorMatrix(averageOf3);
                break;
            case 2 : mx = new ColorMatrix(averageOf2AndLuma);
                break;
            case 3 : mx = new ColorMatrix(sepia);
                break;
            default:
                break;
        }

        if (mx == null) {
            return null;
        }

        mx.setSaturation(lightness);

        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(mx);

        Bitmap bmResult = bitmapSrc.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setColorFilter(cf);

        Canvas c = new Canvas(bmResult);
        c.drawBitmap(bmResult, 0, 0, paint);

        return bmResult;
    }

    public static Bitmap convertColorIntoBlackAndWhiteImage(Bitmap orginalBitmap){
        ColorMatrix colorMatrix=new ColorMatrix();
        colorMatrix.setSaturation(0);

        ColorMatrixColorFilter colorMatrixFilter=new ColorMatrixColorFilter(colorMatrix);

        Bitmap blackAndWhiteBitmap=orginalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint=new Paint();
        paint.setColorFilter(colorMatrixFilter);

        Canvas canvas=new Canvas(blackAndWhiteBitmap);
        canvas.drawBitmap(blackAndWhiteBitmap, 0, 0, paint);

        return blackAndWhiteBitmap;
    }

    public void CaptureBatteryStatus() {
        try {
            this.registerReceiver(new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (RouteMobileService.LoggedIn == true) {
                        BatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                        BatteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                        BatteryTemp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                        BatteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);

                        LogDeviceStatus(false,false,false,false,true,false);
                    }
                }
            }, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common: Capture Battery Status", true);
        }
    }

    public static void AssignMenuSize(Menu m) {
        try {
            if (Build.VERSION.SDK_INT < 18) {
                return;
            }
            for (int i = 0; i < m.size(); i++) {
                MenuItem mi = m.getItem(i);

                int adjustment = 0;
                SpannableString spannedText = new SpannableString(m.getItem(i).getTitle().toString());
                int spannedTextLength = spannedText.length();
                int textLengthThreshold = 22;
                if (spannedTextLength - textLengthThreshold > 0) {
                    int difference = spannedTextLength - textLengthThreshold;
                    adjustment = (int) Math.ceil(difference / 3) + 3;
                }

                switch (ScreenSize) {
                    case 0:
                        spannedText.setSpan(new AbsoluteSizeSpan(NormalMenuSize - adjustment, true), 0, spannedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case 10:
                        spannedText.setSpan(new AbsoluteSizeSpan(LargeMenuSize - adjustment, true), 0, spannedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case 20:
                        spannedText.setSpan(new AbsoluteSizeSpan(XLargeMenuSize - adjustment, true), 0, spannedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    default:
                        // unknown screen sizes use the normal menu size
                        spannedText.setSpan(new AbsoluteSizeSpan(NormalMenuSize - adjustment, true), 0, spannedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                mi.setTitle(spannedText);

                if (mi.hasSubMenu()) {
                    AssignMenuSize(mi.getSubMenu());
                }
            }
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common.AssignMenuSize", true);
        }
    }

    @SuppressWarnings("deprecation")
    public static void copyToClipBoard(Context context, String text, String SavedMessage) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setText(text);
            if (SavedMessage != "") {
                Toast toast = Toast.makeText(context, "Saved to clip board", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    public static int getMinutesBetweenTwoDateTimes(Date StartDate, Date EndDate) {
        int minutes = 0;
        if (StartDate != null && EndDate != null) {
            long endTime = EndDate.getTime();
            long startTime = StartDate.getTime();
            long totalMinutes = (endTime / 60000) - (startTime / 60000);
            minutes = (int) totalMinutes;
        }
        return minutes;
    }

}
