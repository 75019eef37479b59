package com.zenlatec.classes;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import com.zenlatec.R;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Common extends Application {

    public static int timeout = 1000 * 20;
    public static String NAMESPACE = "http://www.kcsgis.com/ZenlaTecData/";
    public static int CurrentURLIndex = 0;
    public static List<String> WebserviceURLs;
    public static String WebserviceURL = "";
    public static String WifiURLNumber;
    public static String WIFIServiceURL = "";
    public static String android_id;
    public static boolean LocalWIFI = false;
    public static boolean WebEnabled = false;
    public static String DeviceID;

    public static String SelectedTruckID;
    public static String SelectedDriverID;
    public static String databasePath;
    public static DatabaseHelper dbh = null;
    public static int DefInvLocationID = 0;
    public static int DeviceDefaultLocationID = 0;
    public static RouteMobileViews RMV = null;
    public static String RM_DoNotTransferAllProductIDs;

    public static boolean PauseSyncs = false;
    public static boolean SyncInProcess = false;

    public static boolean NetworkConnectionAvailable = false;
    public static boolean WIFIConnectionAvailable = false;
    public static boolean MobileConnectionAvailable = false;

    public static boolean isNetworkAvailable(Context context) {
        try {
            NetworkConnectionAvailable = false;
            WIFIConnectionAvailable = false;
            MobileConnectionAvailable = false;
            LocalWIFI = false;
            boolean hasConnectivity = false;
            ConnectivityManager connectivityManager = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager == null) {
                if(WebEnabled) {
                    try {
                        CreateRouteMobileLog(null, "Common.isNetworkAvailable", "Connectivity Manager is null");
                        ToastOnUI((Activity) context, "Unable To Determine If Network Is Available");
                    } catch (Exception ex) {
                        ErrorLog.LogError(ex, "Common.isNetworkAvailable-connectivity is null", false, context);
                    }
                }
            }
            else {
                boolean isConnected = false;
                boolean isWifi = false;
                boolean isMobile = false;
                boolean isDun = false;
                //Get active network info
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                    isConnected = true;
                }
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                    isWifi = true;
                }
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
                    isMobile = true;
                }
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_DUN){
                    isDun = true;
                }

                if (isConnected) {
                    NetworkConnectionAvailable = true;
                    hasConnectivity = true;
                    if(isWifi) {
                        WIFIConnectionAvailable = true;
                        if (!"".equals(WIFIServiceURL.trim())) {
                            Connectivity connectivity = new Connectivity();
                            if (connectivity.isURLReachable(context, WIFIServiceURL)) {
                                CurrentURLIndex = Integer.parseInt(WifiURLNumber) - 1;
                                WebserviceURL = WIFIServiceURL;
                                LocalWIFI = true;
                            }
                        }
                    }
                    if(isMobile || isDun) {
                        MobileConnectionAvailable = true;
                    }
                }
            }

            if(RMV.MainForm.imgNetworkConnection_Type != null) {
                if (hasConnectivity) {
                    new Thread(new Runnable() {
                        public void run() {
                            int iconID = R.drawable.bullet_green_thin;
                            if(PauseSyncs) {
                                iconID = R.drawable.bullet_yellow_thin;
                            }
                            if(SyncInProcess) {
                                iconID = R.drawable.bullet_feed_thin;
                            }
                            final Bitmap b = BitmapFactory.decodeResource(RMV.MainForm.getResources(), iconID);
                            int iconIDType = R.drawable.waiting;
                            if(WIFIConnectionAvailable) {
                                iconIDType = R.drawable.bullet_wifi_thin;
                            }
                            if(MobileConnectionAvailable) {
                                iconIDType = R.drawable.bullet_data_plan_thin;
                            }

                            final Bitmap bType = BitmapFactory.decodeResource(RMV.MainForm.getResources(), iconIDType);

                            RMV.MainForm.imgNetworkConnection_Type.post(new Runnable() {
                                public void run() {
                                    RMV.MainForm.imgNetworkConnection.setImageBitmap(b);
                                    RMV.MainForm.imgNetworkConnection_Type.setImageBitmap(bType);
                                }
                            });
                        }
                    }).start();
                    return hasConnectivity;
                } else {
                    new Thread(new Runnable() {
                        public void run() {
                            final Bitmap b = BitmapFactory.decodeResource(RMV.MainForm.getResources(), R.drawable.bullet_red_thin);
                            int iconIDType = R.drawable.waiting;
                            if(WIFIConnectionAvailable) {
                                iconIDType = R.drawable.bullet_wifi_thin;
                            }
                            if(MobileConnectionAvailable) {
                                iconIDType = R.drawable.bullet_data_plan_thin;
                            }
                            final Bitmap bType = BitmapFactory.decodeResource(RMV.MainForm.getResources(), iconIDType);
                            RMV.MainForm.imgNetworkConnection.post(new Runnable() {
                                public void run() {
                                    RMV.MainForm.imgNetworkConnection.setImageBitmap(b);
                                    RMV.MainForm.imgNetworkConnection_Type.setImageBitmap(bType);
                                }
                            });
                        }
                    }).start();
                    return false;
                }
            }
            return hasConnectivity;
        } catch(Exception ex) {
            ErrorLog.LogError(ex, "Common: IsNetworkAvailable-MAIN", true);
        }
        return false;
    }

    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
	
	public static double roundNumber(double TheNumber, int DecPlaces) {
		return round(TheNumber, DecPlaces);
	}

    public static void UpdateTruckInventory(SQLiteDatabase db) {
        try {
            String SQL = "";
            String LPLNo = "";
            double BeginBalance = 0;
            double OutgoingQty = 0;

            // add a truckinventory record for any transaction affecting the truck where the product/lot entries do not exist
            SQL = "SELECT Distinct it.ProductID, it.LotID FROM InventoryTransactions it left outer join TruckInventory ti on it.ProductID=ti.ProductID and it.LotID=ti.LotID where (it.FromLocationID=" + SelectedTruckID + " or it.ToLocationID=" + SelectedTruckID + ") and  ti.ProductID is null and ti.LotID is null";
            Cursor curTruckItems = db.rawQuery(SQL, null);
            while (curTruckItems.moveToNext()) {
                LPLNo = SelectedTruckID + "-" + curTruckItems.getString(0) + "-" + curTruckItems.getString(1);
                ContentValues cvTIP = new ContentValues();
                cvTIP.put("DeviceID", Integer.parseInt(DeviceID));
                cvTIP.put("LocationID", Integer.parseInt(SelectedTruckID));
                cvTIP.put("ProductID", curTruckItems.getInt(0));
                cvTIP.put("LotID", curTruckItems.getInt(1));
                cvTIP.put("Current", 0);
                cvTIP.put("QtyLoaded", 0);
                cvTIP.put("QtyRemaining", 0);
                cvTIP.put("CopiedFromHost", 1);
                cvTIP.put("InventoryLocationsKey", 0);
                cvTIP.put("LPLNo", LPLNo);
                cvTIP.put("RepID", SelectedDriverID);
                cvTIP.put("LoadTime", GetCurrentDateTimeString(false));
                db.insert("TruckInventory", null, cvTIP);
            }
            curTruckItems.close();

            // rebuild all quantity remaining values in truck inventory
            SQL = "SELECT t.LPLNo, t.QtyLoaded, " +
                    "IFNULL((Select Sum(Quantity) from InventoryTransactions where ProductID=t.ProductID and LotID=t.LotID and TransTypeID in(3,7)),0) as SOLD, "+
                    "IFNULL((Select Sum(Quantity) from InventoryTransactions where ProductID=t.ProductID and LotID=t.LotID and TransTypeID in(6)),0) as RETURN, "+
                    "IFNULL((Select Sum(Quantity) from InventoryTransactions where ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (1)),0) + IFNULL((Select Sum(Quantity) from InventoryTransactions where FromLocationID <> " + SelectedTruckID + " and ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (4,5)),0) as TransIn, "+
                    "IFNULL((Select Sum(Quantity) from InventoryTransactions where ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (2)),0) + IFNULL((Select Sum(Quantity) from InventoryTransactions where FromLocationID = " + SelectedTruckID + " and ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (4, 5)),0) as TransOut "+
                    "FROM TruckInventory t " +
                    "inner join Inventory i on t.ProductID=i.ProductID " +
                    "left outer join Lots l on t.LotID=l.lotID " +
                    "Order By i.StockNo COLLATE NOCASE, l.LotNo COLLATE NOCASE";

            Cursor curTI = db.rawQuery(SQL, null);
            while (curTI.moveToNext()) {
                LPLNo = curTI.getString(0);
                BeginBalance = curTI.getDouble(1);
                double SoldQty = curTI.getDouble(2);
                double ReturnQty = curTI.getDouble(3);
                double TransInQty = curTI.getDouble(4);
                OutgoingQty = curTI.getDouble(5);

                double NewVal = BeginBalance - SoldQty + ReturnQty + TransInQty - OutgoingQty;

                String updateSQL = "Update TruckInventory Set QtyRemaining=" + NewVal + " where LPLNo=?";
                db.execSQL(updateSQL, new Object[] { LPLNo });
            }
            curTI.close();

            // set the current fields
            String updateSQL = "Update TruckInventory set Current=1 where ProductID in (Select ProductID from TruckInventory Group by ProductID having Count(*)=1)";
            db.execSQL(updateSQL);
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common: UpdateTruckInventory", true);
        }
    }

    public static void ShowNavigation(Context context, double StartLat, double StartLong, double EndLat, double EndLong) {
        try
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + StartLat + "," + StartLong + "&daddr=" + EndLat + "," + EndLong));
            context.startActivity(i);
        }
        catch (Exception ex)
        {
            showDialog("Failed To Navigate", "Navigation Failed", context);
        }
    }

    public static boolean ExecuteTransferAll(Context mainContext, boolean WebTransfer) {
        boolean Success = false;
        String SQL;

        int TransID = 0;
        double qtyRemaining = 0;
        int ProductID = 0;
        int LotID = 0;

        final SQLiteDatabase db = dbh.getWritableDatabase();
        try
        {
            CreateRouteMobileLog(db, "Execute Tranfer All", "");
            String currentTransDate = Common.GetCurrentDateTimeString(false);
            int ToLoc = Common.DefInvLocationID;
            if(Common.DeviceDefaultLocationID > 0)
            {
                ToLoc = Common.DeviceDefaultLocationID;
            }

            db.beginTransaction();
            // get the new max transaction id
            SQL = "Select Max(TransactionID) from InventoryTransactions";
            Cursor curMaxID = db.rawQuery(SQL, null);
            while(curMaxID.moveToNext())
            {
                TransID = curMaxID.getInt(0);
            }
            curMaxID.close();

            if(("").equals(Common.RM_DoNotTransferAllProductIDs.trim())) {
                SQL = "SELECT DeviceID, LocationID, ProductID, LotID, Current, QtyLoaded, QtyRemaining, CopiedFromHost, InventoryLocationsKey, LPLNo, RepID, LoadTime FROM TruckInventory";
            } else {
                SQL = "SELECT DeviceID, LocationID, ProductID, LotID, Current, QtyLoaded, QtyRemaining, CopiedFromHost, InventoryLocationsKey, LPLNo, RepID, LoadTime FROM TruckInventory where ProductID Not In (" + Common.RM_DoNotTransferAllProductIDs + ")";
            }
            Cursor curTI = db.rawQuery(SQL, null);
            // insert transactions for each entry in the truck inventory table
            while (curTI.moveToNext())
            {
                ProductID = curTI.getInt(2);
                LotID = curTI.getInt(3);

                qtyRemaining = curTI.getDouble(6);

                if(qtyRemaining > 0)
                {
                    TransID++;

                    ContentValues CVT = new ContentValues();
                    CVT.put("TransactionID", TransID);
                    CVT.put("ProductID", ProductID);
                    CVT.put("LotID", LotID);
                    CVT.put("TransTypeID", 5);
                    CVT.put("FromLocationID", curTI.getInt(1));
                    CVT.put("ToLocationID", ToLoc);
                    CVT.put("RepID", curTI.getInt(10));
                    CVT.put("TransDateTime", currentTransDate);
                    CVT.put("Quantity", qtyRemaining);
                    CVT.put("Reason", "Transfer All Back To Warehouse - Time Date Stamp: " + Common.GetCurrentDateTimeString(true));
                    CVT.put("RouteUpdate", 1);
                    db.insert("InventoryTransactions", null, CVT);
                }
                else if(qtyRemaining < 0)
                {
                    TransID++;

                    ContentValues CVT = new ContentValues();
                    CVT.put("TransactionID", TransID);
                    CVT.put("ProductID", ProductID);
                    CVT.put("LotID", LotID);
                    CVT.put("TransTypeID", 5);
                    CVT.put("FromLocationID", ToLoc);
                    CVT.put("ToLocationID", curTI.getInt(1));
                    CVT.put("RepID", curTI.getInt(10));
                    CVT.put("TransDateTime", currentTransDate);
                    CVT.put("Quantity", (qtyRemaining * -1));
                    CVT.put("Reason", "Transfer All Back To Warehouse (truck inventory was negative) - Time Date Stamp: " + Common.GetCurrentDateTimeString(true));
                    CVT.put("RouteUpdate", 1);
                    db.insert("InventoryTransactions", null, CVT);
                }

            }

            curTI.close();
            db.setTransactionSuccessful();
            db.endTransaction();
            Common.UpdateTruckInventory(db);
            db.close();

            // failures of the invoice upload are ignored here
            try {
                new UploadPendingInvoicesTask().execute();
            } catch(Exception ex) {

            }

            String Results = "All Inventory Transferred";
            showDialog(Results, "Transfer Complete", mainContext);
            Success = true;
        }
        catch(Exception ex)
        {
            db.endTransaction();
            db.close();
            ErrorLog.LogError(ex.toString(), "Common: ExecuteTransferAll", true);
        }

        return Success;
    }
	
	public static void PerformUploadDatabaseToKCSAsync(Context context, Activity CurrentActivity, boolean CloseAppOnCompletion, boolean silent) {
        try {
            // true to suppress showing the waiting/progress dialog
            String[] blnSuppressWaitingDialog = {"false"};

            String Title = "";
            String Msg = "";
            if(silent)
            {
                blnSuppressWaitingDialog[0] = "true";
            }
            else
            {
                Title = "Uploading Database...";
                Msg = "Your database is being uploaded to Northwind.\n\nPress the Back button or touch the screen outside of this message to work while the database uploads (you will receive a notification of success or failure).";
            }

            MakeAsyncWebServiceCall(context, CurrentActivity, WebServiceCallTypes.UploadRouteMobileDatabase, Title, Msg, true, blnSuppressWaitingDialog, CloseAppOnCompletion);
        } catch(Exception ex) {
            ErrorLog.LogError(ex.toString(), "Common: UploadDatabaseToKCS", true);
        }
    }

    public static String UploadDatabaseToKCSWork(boolean InEventPleaseOmitToast) {
        try {
            if(!InEventPleaseOmitToast) {
                // wait up to 60 seconds for a running sync to finish
                int Secs = 0;
                while(SyncInProcess && Secs < 60) {
                    Secs++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }

                SyncInProcess = true;
            }

            databasePath = dbh.getReadableDatabase().getPath();
            File file = new File (databasePath);
            int size = (int) file.length();
            byte[] bytes = new byte[size];
            FileInputStream fileInputStream = new FileInputStream(file);
            fileInputStream.read(bytes);
            String encodedFile = Base64.encodeToString(bytes, Base64.DEFAULT);

            String SOAP_ACTION = "http://www.kcsgis.com/ZenlaTecData/UploadRouteMobileDatabase";
            String METHOD_NAME = "UploadRouteMobileDatabase";
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("DeviceID", Integer.parseInt(DeviceID));
            request.addProperty("DeviceString", android_id);
            request.addProperty("db", encodedFile);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport;
            String Results;

            try {
                androidHttpTransport = new HttpTransportSE(Common.WebserviceURL, Common.timeout * 10);
                androidHttpTransport.call(SOAP_ACTION, envelope);
                Results = String.valueOf(envelope.getResponse());
            } catch(Exception ex) {
                // attempt one more time with the next URL
                if(WebserviceURLs.size() == (Common.CurrentURLIndex + 1)) {
                    Common.CurrentURLIndex = 0;
                    WebserviceURL = WebserviceURLs.get(0);
                } else {
                    WebserviceURL = WebserviceURLs.get(++CurrentURLIndex);
                }
                androidHttpTransport = new HttpTransportSE(WebserviceURL, Common.timeout * 10);
                androidHttpTransport.call(SOAP_ACTION, envelope);
                Results = String.valueOf(envelope.getResponse());
            }

            if(!InEventPleaseOmitToast) {
                SyncInProcess = false;
            }
            return Results;
        } catch(Exception ex) {
            if(!InEventPleaseOmitToast) {
                SyncInProcess = false;
            }
            CreateRouteMobileLog(null, "Error Uploading Database To Northwind", ex.getMessage().toString());
            ErrorLog.LogError(ex.toString(), "Common: UploadDatabaseToKCSWork", true);
            return "";
        }
    }
	
	public static void DownloadAPKFileManualInstall(final Context context, Activity CurrentActivity) {

            String URL = GetRouteMobileUpdateURL();
            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            myIntent.setData(Uri.parse(URL));
            CurrentActivity.startActivity(myIntent);

            showDialog("Please exit RouteMobile and reinstall once the download is complete.", "Download Started", context);

            // The following code closes the application after a 3 second delay

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                RMV.MainForm.finish();
                System.exit(0);
                }
            }, 3000);

    }
	
	public static void DownloadAPKFileAndInstall(Context context, Activity CurrentActivity, String url) {

        try
        {
            URL downloadURL = new URL(url);

            HttpURLConnection HTTPConnection = (HttpURLConnection) downloadURL.openConnection();
            HTTPConnection.setRequestMethod("GET");
            HTTPConnection.connect();

            String saveFolder = Environment.getExternalStorageDirectory() + "/download/";
            File file = new File(saveFolder);
            file.mkdirs();

            File outputFile = new File(file, "routemobile.apk");
            FileOutputStream outputStream = new FileOutputStream(outputFile);

            InputStream inputStream = HTTPConnection.getInputStream();

            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            while ( (bufferLength = inputStream.read(buffer)) != -1)
            {
                outputStream.write(buffer, 0, bufferLength);
            }

            outputStream.close();
            inputStream.close();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(saveFolder + "routemobile.apk")), "application/vnd.android.package-archive");
            CurrentActivity.startActivity(intent);
        }
        catch(IOException ex)
        {
            showDialog("Failed To Download And Install", "ERROR", context);
            ErrorLog.LogError( ex, "Login: Update", true);
        }
    }
}
