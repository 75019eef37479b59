package com.zenlatec.classes;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.zenlatec.Main;
import com.zenlatec.R;
import com.zenlatec.services.RouteMobileService;
import java.util.ArrayList;
import java.util.List;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Common extends Application {
    //DOTNET URLS
    public static String WebserviceURL = "";

    //Flag turns on extensive error logging cluttering the service log;
    public static boolean Debugging = false;

    //Timeout for WCF Calls
    public static int timeout = 20000; //ms

    /**
     * All four stay -1 until battery status is captured, and LogDeviceStatus writes them as they
     * are.
     */
    public static int BatteryScale = -1;
    public static int BatteryLevel = -1;
    public static int BatteryVoltage = -1;
    public static int BatteryTemp = -1;

    private static Application self = null;

    //USER BASED GLOBAL VARIABLES
    public static int SelectedDeliveryOption = 0;
    public static int SelectedHotShotCustomerID = 0;
    public static int CurrentInvoiceCustomerID = 0;
    public static int SelectedCustomerIDForReminder = 0;
    public static int SelectedCustomerIDForInvoiceHistory = 0;

    public static int CapturedCustomerID = 0; //Stores the currently selected customer ID so we can use it later even when it has changed
    public static String SelectedDriverID;
    public static String SelectedTruckID;
    public static Customer CurrentCustomer = null;

    public static double CurrentLatitude = 0;
    public static double CurrentLongitude = 0;
    public static double CurrentAccuracy = 0;
    public static double CurrentBearing = 0;
    public static double CurrentSpeed = 0;

    public static String LastLogin;
    public static String LastLogout;
    public static String LastStartUp;
    public static String LastShutDown;

    public static String LastSuccessfulSync = "";
    public static int SyncCounter = 0;

    public static boolean PauseSyncs = false; //Stops syncs until customer sync is completed
    public static boolean SyncRequired = false;
    public static boolean NetworkConnectionAvailable = false;
    public static boolean WIFIConnectionAvailable = false;
    public static boolean MobileConnectionAvailable = false;

    public static int SyncStatusFinalIcon = R.drawable.waiting;

    public static boolean HotShotUnacknowledged = true;
    public static boolean TruckInventorySyncRequired = false;
    public static boolean NeedInventoryDelayFromFirstLogin = false;
    public static boolean SkipUpload = false;
    public static boolean ForceExit = false;
    public static String ForcedFullSyncCheck = "";
    public static boolean PerformingFullSync = false;
    public static boolean GPSEnabled = false;
    public static String android_id;
    public static String DeviceID;

    public static boolean RM_UploadErrorLogs = false;

    //APP SPECIFIC SYSTEM VARIABLES
    public static String NAMESPACE = "http://www.service.example/ZenlaTecData/";
    /**
     * Stays null until assigned. Every database method here dereferences it without a check.
     */
    public static DatabaseHelper dbh = null;

    //CONSTANTS

    public static int DeliveryOrderScreenColor = Color.argb(0xFF, 0x00, 0x40, 0x00); //Dark Green
    public static int MaintenanceOrderScreenColor = Color.argb(0xFF, 0x00, 0x80, 0xC0); //Blue


    /**
     * Returns null until onCreate has run.
     */
    public static Application getInstance() {
        return self;
    }

    // Initialize the Global
    @Override
    public void onCreate() {
        super.onCreate();
        self = this;

        // The handler is installed before anything else in onCreate, so failures during the setup
        // below are also caught. Logging and exiting sit in separate try blocks so that a failure
        // while logging never prevents the process from exiting or restarting.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    String ThreadMessage = t.getName();

                    StringBuilder ErrMessage = new StringBuilder();
                    ErrMessage.append(e.toString());

                    ErrMessage.append(" | ");
                    if (e.getCause() != null) {
                        ErrMessage.append(e.getCause().toString());
                        ErrMessage.append(" | ");

                        for (StackTraceElement ste : e.getCause().getStackTrace()) {
                            ErrMessage.append(ste.getClassName());
                            ErrMessage.append(" | ");
                            ErrMessage.append(ste.getFileName());
                            ErrMessage.append(" | ");
                            ErrMessage.append(ste.getLineNumber());
                            ErrMessage.append(" | ");
                            ErrMessage.append(ste.getMethodName());
                            ErrMessage.append(" * ");
                        }
                    }

                    String finalErrMessage = "CRASH ERROR: " + ErrMessage.toString();

                    // Insert into local log
                    try {
                        // Messages longer than 2000 characters are cut to their first 1999
                        // characters for the local log. They are cut again, to 999 characters,
                        // before going to ErrorLog.
                        if (finalErrMessage.length() > 2000)
                            finalErrMessage = finalErrMessage.substring(0, 1999);
                        CreateRouteMobileLog(null,"RouteMobile Has Crashed!", finalErrMessage);
                    } catch (Exception csql) {
                        csql.toString();
                    }

                    if (finalErrMessage.length() > 1000)
                        finalErrMessage = finalErrMessage.substring(0, 999);
                    ErrorLog.LogError(finalErrMessage, "Common: Global Error Handler", false);

                    // Integer.parseInt throws when DeviceID is null or not numeric. The outer
                    // catch then skips the upload, and the exit block below still runs.
                    if (RM_UploadErrorLogs) {
                        //FOR WINAPPS LOG
                        SoapObject request = new SoapObject(NAMESPACE, "LogError");

                        request.addProperty("DeviceID", Integer.parseInt(DeviceID));
                        request.addProperty("DeviceString", android_id); //APP DEVICE STRING
                        request.addProperty("ErrMessage", finalErrMessage); //STACK TRACE AS STRING
                        request.addProperty("UserMessage", ""); //USER-ENTERED MESSAGE

                        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                        envelope.dotNet = true;
                        envelope.setOutputSoapObject(request);

                        HttpTransportSE androidHttpTransport = new HttpTransportSE(WebserviceURL, timeout);
                        androidHttpTransport.call("http://www.service.example/ZenlaTecData/LogError", envelope);

                        String resultString = String.valueOf(envelope.getResponse());
                    }

                } catch (Exception ex) {
                    ex.toString();
                }

                try {
                    // ForceExit is reset first so it does not stay set if the stop sequence fails
                    // partway.
                    if (ForceExit) {
                        ForceExit = false;

                        // Stop Service
                        Context mContext = getInstance().getApplicationContext();
                        Intent intentStopSvc = new Intent(mContext, RouteMobileService.class);
                        intentStopSvc.setAction("Stop RouteMobileService");
                        stopService(intentStopSvc);

                        android.os.Process.killProcess(android.os.Process.myPid());
                    } else {
                        // Schedule a restart of the main screen, then exit
                        AlarmManager mgr = (AlarmManager) Common.getInstance().getSystemService(Context.ALARM_SERVICE);
                        if (mgr != null) {
                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, PendingIntent.getActivity(Common.getInstance().getBaseContext(), 0, new Intent(Common.getInstance().getApplicationContext(), Main.class), PendingIntent.FLAG_IMMUTABLE));
                        }
                        System.exit(2);
                    }
                } catch (Exception ex) {
                    // Any failure while stopping or scheduling falls back to killing the process,
                    // so the handler never returns with the app still running.
                    ForceExit = false;
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });


        // Failures here are logged and not rethrown, so onCreate always completes.
        try {

            createNotificationChannels();

            CaptureBatteryStatus();
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common.onCreate", Debugging);
        }

    }

    /**
     * Throws NullPointerException if called before onCreate has set self.
     */
    public static Context getContext(){
        return self.getApplicationContext();
    }

    //Start the permissions check screen 
    public static void PerformPermissionCheck() {
        try {
            Intent i = new Intent();
            // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK,
            // because there is no existing task to join.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setClassName("com.zenlatec", "com.zenlatec.PermissionCheck");
            getContext().startActivity(i);
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common.PerformPermissionCheck", Debugging);
        }
    }

    //Start the permissions check screen REQUEST CODE
    public static void PerformPermissionCheck(Activity activity) {
        try {
            Intent i = new Intent();
            i.setClassName("com.zenlatec", "com.zenlatec.PermissionCheck");
            // The result comes back to this activity's onActivityResult with request code 28.
            activity.startActivityForResult(i, 28);
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common.PerformPermissionCheck", Debugging);
        }
    }

    /**
     * Returns true when the context or the array is null, and also when the array is empty. It
     * returns false at the first permission that is not granted.
     */
    public static boolean hasPermissions(Context context, String...permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * When GPSEnabled is false the list stays empty, so this always returns true.
     */
    public static boolean AreLocationPermissionsGranted(Context AppContext) {
        List<String> Permissions = new ArrayList<>();

        if (GPSEnabled) {
            Permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            Permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        return hasPermissions(AppContext, Permissions.toArray(new String[0]));
    }
    /**
     * Channels exist only from API 26 (O). On older versions this does nothing. The channel IDs
     * are what notifications refer to, so changing an ID creates a new channel instead of renaming
     * the old one.
     */
    private void createNotificationChannels() {
        try {
            // create android channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //ROUTEMOBILE SERVICE CHANNEL
                NotificationChannel ServiceChannel = new NotificationChannel("ServiceNotification", "RouteMobile Service Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
                ServiceChannel.setDescription(getResources().getString(R.string.service_channel_description)); //SEE STRINGS.XML FOR DESCRIPTION
                //ROUTEMOBILE DELIVERY CHANNEL
                NotificationChannel DeliveryChannel = new NotificationChannel("DeliveryNotification", "RouteMobile Delivery Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);

                DeliveryChannel.setDescription(getResources().getString(R.string.delivery_channel_description)); //SEE STRINGS.XML FOR DESCRIPTION
                DeliveryChannel.enableLights(true);
                DeliveryChannel.enableVibration(true);
                DeliveryChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                // The pattern alternates off and on durations in milliseconds, starting with a 100
                // ms delay.
                DeliveryChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                NotificationManager notificationManager = getSystemService(NotificationManager.class);

                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(ServiceChannel);
                    notificationManager.createNotificationChannel(DeliveryChannel);
                }

            }

        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common.createNotificationChannels", Debugging);
        }
    }


    //Check if an existing local database exists
    public static boolean DoesRouteMobileDatabaseExist() {
        // dbh must be assigned before this runs. getWritableDatabase is outside the try, so a
        // failure there propagates to the caller instead of returning false. Any error while
        // querying the customer table is taken to mean the database does not exist.
        SQLiteDatabase db = dbh.getWritableDatabase();
        try {
            Cursor c = db.rawQuery("Select count(*) from customer", null);
            c.close();

            db.close();
            return true;
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common.DoesRouteMobileDatabaseExist - Error Checking If RouteMobile Database Exists, which means it most likely does not exist!", Debugging);
            return false;
        }
    }

    /**
     * Updates record in local devicestatus table
     */
    public static void LogDeviceStatus(boolean LastLoginFlag, boolean LastLogoutFlag, boolean LastStartUpFlag, boolean LastShutDownFlag, boolean BatteryInfoFlag, boolean LastSuccessfulSyncFlag) {
        try {
            //Updates the current status for a device with last login, last logout, startup state, shutdown state and battery info
            if (DeviceID == null) return;
            if ("".equals(DeviceID)) return;

            SQLiteDatabase db = dbh.getWritableDatabase();

            // The insert fails when a row for this DeviceID already exists. The update below has
            // no WHERE clause, so it applies to every row in DeviceStatus.
            try { //Insert record if it does not exist
                db.execSQL("Insert Into DeviceStatus values (" + DeviceID + ",0,0,0,0,0,0,'','','','',0)");
            } catch (Exception ex) {
                //The record already exists, so ignore the exception
            }

            StringBuilder sql = new StringBuilder();

            // A driver or truck that has not been selected is stored as 0. Both IDs are appended
            // unquoted, so they must be numeric text.
            String tmpSalesRepID = SelectedDriverID;
            if (tmpSalesRepID == null) tmpSalesRepID = "0";

            String tmpTruckID = SelectedTruckID;
            if (tmpTruckID == null) tmpTruckID = "0";

            sql.append("update DeviceStatus set SalesRepID=").append(tmpSalesRepID).append(", TruckID=").append(tmpTruckID);

            // The flags only choose which columns are written. The values come from the static
            // fields at call time, so those fields must be set before this method is called.
            // Battery values are written as -1 if they were never captured.
            if (LastLoginFlag) sql.append(", LastLogin='").append(LastLogin).append("'");
            if (LastLogoutFlag) sql.append(", LastLogout='").append(LastLogout).append("'");
            if (LastStartUpFlag) sql.append(", LastStartUp='").append(LastStartUp).append("'");
            if (LastShutDownFlag) sql.append(", LastShutDown='").append(LastShutDown).append("'");
            if (BatteryInfoFlag) {
                sql.append(", BatteryLevel=").append(String.valueOf(BatteryLevel));
                sql.append(", BatteryScale=").append(String.valueOf(BatteryScale));
                sql.append(", BatteryTemp=").append(String.valueOf(BatteryTemp));
                sql.append(", BatteryVoltage=").append(String.valueOf(BatteryVoltage));
            }

            // RouteUpdate is set to 1 on every call, whatever the flags are.
            sql.append(", RouteUpdate=1");

            try {
                // A failed update is logged with its full SQL. The database is still closed
                // afterwards, and the invoice upload still runs.
                db.execSQL(sql.toString());
            } catch (Exception ex) {
                ErrorLog.LogError(ex, "LogDeviceStatus: Execute Sql Of " + sql.toString(), false);
            }

            db.close();

            //Upload invoices if told to do so
            if (LastSuccessfulSyncFlag) {
                try {
                    new UploadPendingInvoicesTask().execute();
                } catch (Exception ex2) {
                    //Exceptions do NOT need to be logged here 
                }

                //FORCE SYNC FLAG FALSE
                SyncRequired = false;
            }

        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Common.LogDeviceStatus", false);
        }
    }

    /**
     * AlertDialog needs an Activity context. With an application context, show() fails, and the
     * error is logged instead of being thrown.
     */
    public static void showDialog(String message, String title, Context AppContext) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(AppContext);
            builder.setMessage(message);
            builder.setTitle(title);
            builder.setPositiveButton("OK", null);
            builder.setCancelable(true);
            builder.create().show();
        } catch (Exception ex) {
            ErrorLog.LogError(ex, "Error in Common.showDialog(String Message, String Title, Context AppContext)", Debugging);
        }
    }


    //Creates tables and views that may be missing from an existing local database; errors (e.g. already existing objects) are ignored
    public static void ExecuteUpdates() {
        // Each statement runs in its own try so a failure, most often because the table or view
        // already exists, does not stop the rest. A table that already exists is left as it is, so
        // new columns added to these definitions never reach an existing database. Views come
        // after the tables and views they read from: vwCurrentDeviceLog, then vwHotShotProducts,
        // then vwTruckInventoryAllProducts, then vwProductNameDisplay and vwTruckInventoryDisplay.
        SQLiteDatabase db = dbh.getWritableDatabase();
        try {
            db.execSQL("CREATE TABLE Disclaimers (" +
                    "DisclaimerID INTEGER NOT NULL, " +
                    "Name VARCHAR(100) NOT NULL, " +
                    "Disclaimer VARCHAR(999999) NOT NULL, " +
                    "ZenlaTecFontSize FLOAT NOT NULL, " +
                    "RouteMobileFontSize FLOAT NOT NULL, " +
                    "PRIMARY KEY (DisclaimerID));");
        } catch (Exception ex) {

        }
        try {
            db.execSQL("CREATE TABLE DisclaimerAssignments (" +
                    "DisclaimerID INTEGER NOT NULL, " +
                    "ProductID INTEGER NOT NULL, " +
                    "ProductTypeID INTEGER NOT NULL, " +
                    "PRIMARY KEY (DisclaimerID, ProductID, ProductTypeID));");
        } catch (Exception ex) {

        }
        try {
            db.execSQL("CREATE TABLE ReddyChecklistQuestions (" +
                    "QuestionsID INTEGER NOT NULL, " +
                    "Question VARCHAR(500) NOT NULL, " +
                    "QuestionSeq INTEGER NOT NULL, " +
                    "ChainID INTEGER NOT NULL, " +
                    "PRIMARY KEY (QuestionsID, ChainID));");
        } catch (Exception ex) {

        }
        try {
            db.execSQL("CREATE TABLE ReddyInvoiceChecklistData (" +
                    "TicketNumber VARCHAR(20) NOT NULL, " +
                    "QuestionID INTEGER NOT NULL, " +
                    "ChainID INTEGER NOT NULL, " +
                    "Value INTEGER NOT NULL, " +
                    "CustomerConfirmationNumber VARCHAR(20) NOT NULL, " +
                    "RouteUpdate INTEGER NOT NULL, " +
                    "PRIMARY KEY (TicketNumber, QuestionID, ChainID, Value));");
        } catch (Exception ex) {

        }
        try {
            db.execSQL("CREATE TABLE ReddyAssetCollectionCode (" +
                    "CollectionCodeID INTEGER NOT NULL, " +
                    "Value VARCHAR(1000) NOT NULL, " +
                    "PRIMARY KEY (CollectionCodeID));");
        } catch (Exception ex) {

        }
        try {
            db.execSQL("CREATE TABLE ReddyAssetScan (" +
                    "CustomerNumber VARCHAR(20) NOT NULL, " +
                    "Barcode VARCHAR(25) NOT NULL, " +
                    "IsManualEntry INTEGER NOT NULL, " +
                    "CollectionCodeID INTEGER NOT NULL, " +
                    "ScanDateTime VARCHAR(25) NOT NULL, " +
                    "Latitude DOUBLE NOT NULL, " +
                    "Longitude DOUBLE NOT NULL, " +
                    "Deleted INTEGER NOT NULL, " +
                    "Notes VARCHAR(1000) NOT NULL, " +
                    "RouteUpdate INTEGER NOT NULL, " +
                    "PRIMARY KEY(CustomerNumber, Barcode));");
        } catch (Exception ex) {

        }
        try {
            db.execSQL("CREATE TABLE ReddyIOAData (" +
                    "ZenlaTecDistributorID INTEGER NOT NULL, " +
                    "CustomerNumber VARCHAR(20) NOT NULL, " +
                    "DeliveryDate VARCHAR(25) NOT NULL, " +
                    "ItemNumber INTEGER NOT NULL, " +
                    "Qty FLOAT NOT NULL, " +
                    "RouteUpdate INTEGER NOT NULL, " +
                    "PRIMARY KEY (ZenlaTecDistributorID, CustomerNumber, DeliveryDate, ItemNumber));");
        } catch (Exception ex) {

        }
        try {
            db.execSQL("CREATE TABLE ScanCodes (" +
                    "ScanCodeID INTEGER NOT NULL, " +
                    "ScanCode VARCHAR(100) NOT NULL, " +
                    "PRIMARY KEY (ScanCodeID));");
        } catch (Exception ex) {

        }
        try {
            db.execSQL("CREATE TABLE ScanActions (" +
                    "ScanActionID INTEGER NOT NULL, " +
                    "ScanAction VARCHAR(100) NOT NULL, " +
                    "SortOrder INTEGER NOT NULL, " +
                    "Active INTEGER NOT NULL, " +
                    "PRIMARY KEY (ScanActionID));");
        } catch (Exception ex) {

        }
        try {
            db.execSQL("CREATE TABLE Scans (" +
                    "AssetScanID INTEGER NOT NULL, " +
                    "DeviceID INTEGER NOT NULL, " +
                    "DeviceLogID INTEGER NOT NULL, " +
                    "RepID INTEGER NOT NULL, " +
                    "CustomerID INTEGER NOT NULL, " +
                    "Equip_ID INTEGER NOT NULL, " +
                    "Barcode VARCHAR(25) NOT NULL, " +
                    "ScanDateTime VARCHAR(25) NOT NULL, " +
                    "ScanCodeID INTEGER NOT NULL, " +
                    "IsManualEntry INTEGER NOT NULL, " +
                    "Latitude FLOAT NOT NULL, " +
                    "Longitude FLOAT NOT NULL, " +
                    "ScanActionID INTEGER NOT NULL, " +
                    "Notes VARCHAR(500) NOT NULL, " +
                    "ActionResults VARCHAR(1000) NOT NULL, " +
                    "PRIMARY KEY (AssetScanID, DeviceID));");
        } catch (Exception ex) {

        }
        try {
            db.execSQL("CREATE VIEW vwDisclaimerInvoices as select distinct i.InvoiceNo, d.* from Invoices i" +
                    " inner join InvoiceDetails id on i.invoiceno=id.invoiceno" +
                    " inner join Inventory inv on id.ProductID=inv.ProductID" +
                    " inner join DisclaimerAssignments da on (da.ProductID=inv.ProductID or da.ProductTypeID=inv.ProductTypeID)" +
                    " inner join Disclaimers d on da.DisclaimerID=d.DisclaimerID;");
        } catch (Exception ex) {

        }
        try {
            db.execSQL("CREATE TABLE LinkedPricingProducts (" +
                    "ProductID1 INTEGER NOT NULL," +
                    "ProductID2 INTEGER NOT NULL," +
                    "PRIMARY KEY (ProductID1, ProductID2));");
        } catch (Exception ex) {
        }
        try {
            // The current device log is every DeviceLog row whose EndDateTime is still empty.
            db.execSQL("Create View vwCurrentDeviceLog as select * from DeviceLog where EndDateTime='';");
        } catch (Exception ex) {
        }
        try {
            // LPLNo is built as LocationID-ProductID-0, so location 5 and product 12 give
            // "5-12-0". Every product ever used in HotShotDetails appears once per current device
            // log row, with zero quantities.
            db.execSQL( "Create View vwHotShotProducts as " +
                        "SELECT dl.DeviceID, dl.LocationID, p.ProductID, 0 as LotID, 1 as Current, 0 as QtyLoaded, 0 as QtyRemaining, 0 as CopiedFromHost, 0 as InventoryLocationsKey," +
                        "\ndl.LocationID || '-' || p.ProductID || '-0' as LPLNo, dl.RepID, dl.StartDateTime as LoadTime" +
                        "\nFROM vwCurrentDeviceLog dl" +
                        "\ncross join (select ProductID from HotShotDetails group by ProductID) p;");
        } catch (Exception ex) {
        }
        try {
            // Product depends on the ProductsDisplay setting being 1 to 4. Any other value, or a
            // missing setting, leaves Product NULL because the CASE has no ELSE.
            db.execSQL("create view vwProductNameDisplay as \n" +
                    "select ProductID,\n" +
                    "case (select cast(settingvalue as int) as ProductsDisplay from PocketRouteSettings where SettingName='ProductsDisplay')\n" +
                    "when 1 then StockNo\n" +
                    "when 2 then ProductDesc\n" +
                    "when 3 then case when StockNo=ProductDesc then StockNo else StockNo || ' / ' || ProductDesc end\n" +
                    "when 4 then case when ProductDesc=StockNo then ProductDesc else ProductDesc || ' / ' + StockNo end\n" +
                    "end as Product\n" +
                    "from Inventory;");
        } catch (Exception ex) {
        }
        try {
            // UNION with select * pairs columns by position, so vwHotShotProducts must list the
            // same number of columns in the same order as TruckInventory. Hot-shot products are
            // added only when their ProductID is not already in TruckInventory, and UNION also
            // drops duplicate rows.
            db.execSQL( "Create View vwTruckInventoryAllProducts as\n" +
                        "select * from TruckInventory\n" +
                        "union\n" +
                        "select * from vwHotShotProducts where ProductID not in (select ProductID from TruckInventory);");
        } catch (Exception ex) {
        }
        try {
            // Committed is 0 for rows whose Current is 0. Otherwise it sums hot-shot quantities
            // that are not cancelled and whose WhenCompleted is '' or '0'. Transfers of type 4 or
            // 5 count as TransIn when FromLocationID differs from the current device log location,
            // and as TransOut when it matches.
            db.execSQL("Create View vwTruckInventoryDisplay as\n" +
                    "SELECT t.LPLNo, pnd.Product, ifnull(l.LotNo,'0') as LotNo, t.QtyRemaining,\n" +
                    "case when current=0 then 0 else IfNull((Select SUM(Quantity) from HotShotDetails hsd inner join HotShots hs on hsd.HotShotID=hs.HotShotID where hsd.ProductID=t.ProductID and hs.Cancelled=0 and (hs.WhenCompleted='' or hs.WhenCompleted='0')),0) end as Committed,\n" +
                    "t.Current, t.QtyLoaded,  i.ProductID, \n" +
                    "IFNULL((Select Sum(Quantity) from InventoryTransactions where ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (3,7)),0) as SOLD, \n" +
                    "IFNULL((Select Sum(Quantity) from InventoryTransactions where ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (6)),0) as RETURN, \n" +
                    "IFNULL((Select Sum(Quantity) from InventoryTransactions where ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (1)),0) +\n" +
                    "IFNULL((Select Sum(Quantity) from InventoryTransactions where FromLocationID <> (select LocationID from vwCurrentDeviceLog) and ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (4,5)),0) as TransIn, \n" +
                    "IFNULL((Select Sum(Quantity) from InventoryTransactions where ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (2)),0) +\n" +
                    "IFNULL((Select Sum(Quantity) from InventoryTransactions where FromLocationID = (select LocationID from vwCurrentDeviceLog) and ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (4,5)),0) as TransOut \n" +
                    "FROM vwTruckInventoryAllProducts t \n" +
                    "inner join Inventory i on t.ProductID=i.ProductID \n" +
                    "inner join vwProductNameDisplay pnd on i.ProductID=pnd.ProductId \n" +
                    "left outer join Lots l on t.LotID=l.lotID \n" +
                    "Order By pnd.Product COLLATE NOCASE, l.LotNo COLLATE NOCASE;");
        } catch (Exception ex) {
        }
        // Every statement above catches its own error, so the database is always closed once it
        // has been opened.
        db.close();
    }

    /**
     * When CurrentCustomer is null, the previously captured ID is kept.
     */
    public static void CaptureCurrentCustomerID() {
        //Saves the current customerID in another variable to prevent it from changing during the course of the app
        if (CurrentCustomer != null) CapturedCustomerID = CurrentCustomer.CustomerID;
    }

}
