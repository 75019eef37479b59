package com.zenlatec.classes;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.zenlatec.R;
import com.zenlatec.services.RouteMobileService;
import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlSerializer;

public class Common extends Application {

	public static DatabaseHelper dbh;
	public static boolean Debugging = false;;
	public static Context ApplicationContext;
	public static String RouteMobileVersion = "5010F";
	/**
	 * Milliseconds. The debug database download uses ten times this.
	 */
	public static int timeout = 20000;
	public static String NAMESPACE = "http://www.vendor.example/ZenlaTecData/";
	public static String WebserviceURL = "";
	public static List<String> WebserviceURLs;
	public static int CurrentURLIndex;
	public static RouteMobileViews RMV;
	public static String android_id;
	public static String DeviceID;
	public static String databasePath;
	public static boolean UploadRequired;
	public static String RouteMobileNotificationEmail;
	public static String RouteMobileNotificationText;
	public static String SelectedDriverName;
	public static int GridTextColor = Color.argb(255, 255, 255, 255);
	public static int GridBackColor = Color.argb(255, 50, 50, 50);
	public static int SelectedGridTextColor = Color.argb(255, 50, 50, 50);
	/**
	 * Selected cells swap the normal text and background colours.
	 */
	public static int SelectedGridBackColor = Color.argb(255, 255, 255, 255);
	public static boolean SyncInProcess = false;
	public static boolean UseInventory;
	public static boolean GPSEnabled;
	public static int ReprintAction;
	public static int InvoiceGPSAction;
	public static String SyncErrorMessage;
	public static int SyncStatusFinalIcon = R.drawable.waiting;

	/**
	 * Codes come from the explicit value, not the ordinal, so reordering the constants does not
	 * change toInt.
	 */
	public enum AdminNotificationTypes{
		NONE("NONE",0), Misc("Misc",1), InvoiceReprint("InvoiceReprint",2), InvoiceGPS("InvoiceGPS", 3), GPSTurnedOff("GPSTurnedOff",4);
		private String stringValue;
		private int intValue;
		private AdminNotificationTypes(String toString, int value) {
			stringValue = toString;
			intValue = value;
		}

		@Override
		public String toString() {
			return stringValue;
		}

		public int toInt() {
			return  intValue;
		}
	}


    private static void AssignDeviceStatus(SQLiteDatabase db, XmlSerializer serializer)
    {
        try
        {
            //Check GPS Status
            String GPSStatus = "GPS Disabled In Device Setup.";
            // Worked out once and attached to every DS row written below.
            if(GPSEnabled){
                if(RouteMobileService.GPS != null){
                    if (RouteMobileService.GPS.CheckIfGPSEnabledNoAlarm() == true){
                        GPSStatus = "GPS Is Enabled!";
                    }else{
                        GPSStatus = "GPS Enabled In Device Setup, But GPS Is OFF On Device!";
                    }
                }else{
                    GPSStatus = "GPS Enabled In Device Setup, But RouteMobile Service's 'GPS Object' is NOTHING!";
                }
            }

            String FriendlyHostName = WebserviceURL;
            String[] parts = WebserviceURL.split("/");
            if(parts.length >= 3){
                FriendlyHostName = parts[2];
            }
            boolean Done = true;
            Cursor c = db.rawQuery("Select SalesRepID, TruckID, BatteryLevel, BatteryScale," +
                           " BatteryTemp, BatteryVoltage, LastLogin, LastLogout, LastStartUp, LastShutDown" +
                           " from DeviceStatus Where RouteUpdate=1 and DeviceID=" + Common.DeviceID, null);
            while (c.moveToNext())
            {
                // The wrapper element is opened on the first row only and closed only if it was
                // opened, so an empty table writes nothing.
                if(Done){
                    Done = false;
                    serializer.startTag("", "AllDS");
                }

                // Any pending row marks an upload as needed. Nothing here resets the flag to
                // false.
                Common.UploadRequired = true;
                serializer.startTag("", "DS");
                serializer.attribute("", "SalesRepID", c.getString(0));
                serializer.attribute("", "TruckID", c.getString(1));
                serializer.attribute("", "BatteryLevel", c.getString(2));
                serializer.attribute("", "BatteryScale", c.getString(3));
                serializer.attribute("", "BatteryTemp", c.getString(4));
                serializer.attribute("", "BatteryVoltage", c.getString(5));
                serializer.attribute("", "LastLogin", c.getString(6));
                serializer.attribute("", "LastLogout", c.getString(7));
                serializer.attribute("", "LastStartUp", c.getString(8));
                serializer.attribute("", "LastShutDown", c.getString(9));
                serializer.attribute("", "CurrentWebServerURL", FriendlyHostName);
                serializer.attribute("", "GPSStatus", GPSStatus);
                serializer.endTag("", "DS");
            }
            c.close();
            if(!Done)
            {
                serializer.endTag("", "AllDS");
            }
        }
        catch(Exception e)
        {
            // Errors are logged and not rethrown, so the caller's serialization carries on with
            // the next section.
            ErrorLog.LogError(e, "Common: AssignDeviceStatus", true);
        }
    }

    private static void AssignPendingDeviceCustomerGeocodes(SQLiteDatabase db, XmlSerializer serializer)
    {
        try
        {
            boolean Done = true;
            //Look For Any New Records
            Cursor c = db.rawQuery("SELECT CustomerID, DeviceID, RepID, GeocodeDateTime, Latitude, Longitude " +
                    "From DeviceCustomerGeocodes Where RouteUpdate=1", null );

            while (c.moveToNext()){
                if(Done){
                    Done = false;
                    serializer.startTag("", "AllDCG");
                }

                Common.UploadRequired = true;
                serializer.startTag("", "DCG");
                serializer.attribute("", "CustomerID", c.getString(0));
                serializer.attribute("", "DeviceID", c.getString(1));
                serializer.attribute("", "RepID", c.getString(2));
                serializer.attribute("", "GeocodeDateTime", c.getString(3));
                serializer.attribute("", "Latitude", c.getString(4));
                serializer.attribute("", "Longitude", c.getString(5));
                serializer.endTag("", "DCG");

            }
            c.close();
            if(!Done){
                serializer.endTag("", "AllDCG");
            }

        }
        catch(Exception e)
        {
            ErrorLog.LogError(e, "Common: AssignPendingDeviceCustomerGeocodes", true);
        }
    }

    private static void AssignPendingAdminNotifications(SQLiteDatabase db, XmlSerializer serializer)
    {
        try
        {
            boolean Done = true;
            // Attribute names come from the table's column names, so adding or renaming a column
            // changes the uploaded XML.
            Cursor c = db.rawQuery("Select * from AdminNotifications where RouteUpdate=1", null );
            while (c.moveToNext()){
                if(Done){
                    Done = false;
                    serializer.startTag("", "AdminNotifications");
                }
                String ColumnName;

                Common.UploadRequired = true;
                serializer.startTag("", "AdminNotification");
                for (int i = 0; i < c.getColumnCount(); i++)
                {
                    ColumnName = c.getColumnName(i);
                    serializer.attribute("", ColumnName, c.getString(i));
                }
                serializer.endTag("", "AdminNotification");
            }
            c.close();
            if(!Done){
                serializer.endTag("", "AdminNotifications");
            }

        }
        catch(Exception e)
        {
            ErrorLog.LogError(e, "Common: AssignPendingAdminNotifications", true);
        }
    }

    private static void AssignPendingMobileSettingUpdates(SQLiteDatabase db, XmlSerializer serializer){
        try
        {
            boolean Done = true;
            Cursor c = db.rawQuery("Select SettingName, SettingValue from MobileSettingUpdates where RouteUpdate=1", null );
            while (c.moveToNext()){
                if(Done){
                    Done = false;
                    serializer.startTag("", "MobileSettings");
                }
                String ColumnName;

                Common.UploadRequired = true;
                serializer.startTag("", "MS");
                for (int i = 0; i < c.getColumnCount(); i++)
                {
                    ColumnName = c.getColumnName(i);
                    serializer.attribute("", ColumnName, c.getString(i));
                }
                serializer.endTag("", "MS");
            }
            c.close();
            if(!Done){
                serializer.endTag("", "MobileSettings");
            }

        }
        catch(Exception e)
        {
            ErrorLog.LogError(e, "Common: AssignPendingMobileSettingUpdates", true);
        }

    }

    private static void AssignPendingReddyAssetScans(SQLiteDatabase db, XmlSerializer serializer)
    {
        try
        {
            boolean Done = true;
            Cursor c = db.rawQuery("SELECT CustomerNumber, Barcode, IsManualEntry, CollectionCodeID, ScanDateTime, " +
                                          "Latitude, Longitude, Deleted, Notes FROM ReddyAssetScan " +
                                          "Where RouteUpdate=1", null );
            while (c.moveToNext()){
                if(Done){
                    Done = false;
                    serializer.startTag("", "RAS");
                }
                String ColumnName;

                Common.UploadRequired = true;
                serializer.startTag("", "AS");
                for (int i = 0; i < c.getColumnCount(); i++)
                {
                    ColumnName = c.getColumnName(i);
                    serializer.attribute("", ColumnName, c.getString(i));
                }
                serializer.endTag("", "AS");
            }
            c.close();
            if(!Done){
                serializer.endTag("", "RAS");
            }

        }
        catch(Exception e)
        {
            ErrorLog.LogError(e, "Common: AssignPendingReddyAssetScanUpdates", true);
        }
    }


    public static boolean IsDevDevice(){
        // True only when android_id equals one of these values. A null id returns false because
        // equals is called on the literal.
        if ("1c879bd2ea00800f".equals(Common.android_id))
			return true;
		else if ("ddb9c00c607e5a9a".equals(Common.android_id))
			return true;
		else if ("4ce9e9bc82e38cdc".equals(Common.android_id))
			return true;
		else if ("b91bacbb59c80d45".equals(Common.android_id))
			return true;
		else if ("ce89039dc26d4f28".equals(Common.android_id))
			return true;
        else
            return false;
    }

    public static String DownloadDebugDatabase(final Context context, final Activity thisActivity){
        // Returns the strings "true" or "false" and not a boolean. SyncErrorMessage holds the
        // reason after a failure.
        SyncErrorMessage = "";
        if(SyncInProcess){
            SyncErrorMessage = "Please Allow The Current Sync Operation To Complete Before Attempting To Download...";
            showDialog(SyncErrorMessage, "Sync Still In Process", context);
            return "false";
        }

        // Assumes failure up front. Only a completed download resets the icon to waiting, so every
        // early return and every exception shows the failure icon in the finally block.
        SyncStatusFinalIcon = R.drawable.failure;

        try {
            // Set inside the try so the finally clears it on every exit. The busy check above
            // returns before the try, so it never clears the flag of a sync already running.
            SyncInProcess = true;
            if(!isNetworkAvailable(context)){
                SyncErrorMessage = "No Network Detected!";
                showDialog(SyncErrorMessage, "Network Not Available", context);
                return "false";
            }



            SoapObject request = new SoapObject(Common.NAMESPACE, "DownloadDebugDatabase");
            request.addProperty("debugCode", "DEBUG_CODE_PLACEHOLDER");

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
			byte[] downloaded = null;
			try{
				// ksoap2 timeouts are in milliseconds, so with the default timeout of 20000 this
				// allows 200000 ms.
				HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.WebserviceURL, Common.timeout * 10);
				androidHttpTransport.call("http://www.vendor.example/ZenlaTecData/DownloadDebugDatabase", envelope);
				String dbdownload = envelope.getResponse().toString();
				downloaded = Base64.decode(dbdownload, Base64.DEFAULT);

			}catch(Exception ex){
				//Switch to the next webservice URL and retry once
				if(Common.WebserviceURLs.size() == Common.CurrentURLIndex + 1){
					Common.CurrentURLIndex = 0;
					Common.WebserviceURL = Common.WebserviceURLs.get(Common.CurrentURLIndex);
				}else{
					Common.CurrentURLIndex++;
					Common.WebserviceURL = Common.WebserviceURLs.get(Common.CurrentURLIndex);
				}

				HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.WebserviceURL, Common.timeout * 10);
				androidHttpTransport.call("http://www.vendor.example/ZenlaTecData/DownloadDebugDatabase", envelope);
				String dbdownload = envelope.getResponse().toString();
				downloaded = Base64.decode(dbdownload, Base64.DEFAULT);
			}

            //Get Database Path And Save Data
            SQLiteDatabase db = dbh.getReadableDatabase();
            databasePath = db.getPath();
            File myFile = new File(databasePath);
            // Closes the helper's connection before the file is overwritten, so no open handle
            // keeps using the old database. AssignValuesAfterDownload reopens it through dbh.
            dbh.close();
            FileOutputStream fOut = new FileOutputStream(myFile, false);
            fOut.write(downloaded);
            fOut.flush();
            fOut.close();

            //Apply Values From The Downloaded Database
            AssignValuesAfterDownload();

            SyncStatusFinalIcon = R.drawable.waiting;
            ToastOnUI(thisActivity, "Download Debug Database Completed Successfully");
            ShowDialogOnUI(thisActivity, "Download Debug Database Completed Successfully", "Download Successful");
        }
        catch(Exception e){
            SyncErrorMessage = e.toString();
            ToastOnUI(thisActivity, "Download Debug Database FAILED!");
            ShowDialogOnUI(thisActivity, e.getMessage(), "Download Error");

            return "false";
        }
        finally {
            try {
                 SyncInProcess = false;

                // Decodes the bitmap off the UI thread, then posts the image change to
                // imgSyncStatus so it runs on that view's thread. This also runs after the "false"
                // returns.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bitmap = BitmapFactory.decodeResource(RMV.MainForm.getResources(), SyncStatusFinalIcon);
                        RMV.MainForm.imgSyncStatus.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    RMV.MainForm.imgSyncStatus.setImageBitmap(bitmap);
                                } catch (Exception e) {
                                    SyncErrorMessage = e.toString();
                                }
                            }
                        });
                    }
                }).start();
            }catch (Exception ex){}
        }

        return "true";
    }

    /**
     * The inventory flag comes from whether any active inventory row exists. Zero rows leaves
     * UseInventory false.
     */
    public static void AssignValuesAfterDownload(){
        try
        {
            SQLiteDatabase db = dbh.getReadableDatabase();

            //Check Inventory
            Cursor c = db.rawQuery("Select count(*) from Inventory where Inventory=1 and Active=1", null );
            while (c.moveToNext())
            {
                UseInventory = c.getInt(0) > 0;
            }
            c.close();

            //Get Configuration
            c = db.rawQuery("Select * From Configuration",null);
            while (c.moveToNext())
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Common.ApplicationContext);
                SharedPreferences.Editor editor = prefs.edit();
                // Configuration columns 1 to 5 are read as the five service URLs, and column 0 is
                // skipped. They are saved to preferences as stored, before the version is
                // inserted.
                String url = c.getString(1);
                String url2 = c.getString(2);
                String url3 = c.getString(3);
				String url4 = c.getString(4);
				String url5 = c.getString(5);
				editor.putString("url", url);
				editor.putString("url2", url2);
                editor.putString("url3", url3);
				editor.putString("url4", url4);
				editor.putString("url5", url5);
				editor.commit();

				// Drops dots and spaces, so "5.0.1 F" becomes "501F". The default "5010F" is
				// unchanged.
				String cleanVersion = Common.RouteMobileVersion.replace(".", "").replace(" ","");
				// The URL list is rebuilt for each Configuration row, so if there are several
				// rows, the last one wins. The index restarts at 0.
				Common.WebserviceURLs = new ArrayList<String>();
				Common.CurrentURLIndex = 0;

				// Inserts the version into the service name. For example,
				// ".../ZenlaTecDataService/..." becomes ".../ZenlaTecDataService5010F/...".
				url = url.replace("ZenlaTecDataService",
						"ZenlaTecDataService" + cleanVersion);
				Common.WebserviceURLs.add(url);

				// The first URL is always added, but the others are added only when non-blank.
				if (!"".equals(url2.trim())) {
					url2 = url2.replace("ZenlaTecDataService",
							"ZenlaTecDataService" + cleanVersion);
					Common.WebserviceURLs.add(url2);
				}

				if (!"".equals(url3.trim())) {
					url3 = url3.replace("ZenlaTecDataService",
							"ZenlaTecDataService" + cleanVersion);
					Common.WebserviceURLs.add(url3);
				}

				if (!"".equals(url4.trim())) {
					url4 = url4.replace("ZenlaTecDataService",
							"ZenlaTecDataService" + cleanVersion);
					Common.WebserviceURLs.add(url4);
				}

				if (!"".equals(url5.trim())) {
					url5 = url5.replace("ZenlaTecDataService",
							"ZenlaTecDataService" + cleanVersion);
					Common.WebserviceURLs.add(url5);
				}

				if (Common.WebserviceURLs.size() > 0) {
					Common.WebserviceURL = Common.WebserviceURLs.get(Common.CurrentURLIndex);
				}
            }
            c.close();

            // Stamps unacknowledged hot shots with the current time and flags them with
            // RouteUpdate=1 so the next upload reports the acknowledgement.
            c = db.rawQuery("Select HotShotID from HotShots where WhenDeviceAcknowledged='' or WhenDeviceAcknowledged='0'", null );
            String Date = GetCurrentDateTimeString(false);
            while (c.moveToNext())
            {
                db.execSQL("Update HotShots Set WhenDeviceAcknowledged='" + Date + "', RouteUpdate=1 where HotShotID=" + c.getString(0));
            }
            c.close();
            db.close();
        }
        catch(Exception e)
        {
            ErrorLog.LogError(e, "Common: AssignValuesAfterDownload", true);
        }

    }

    public static String GetURLHost(String urlIn)
    {
        try {
            URL aURL = new URL(urlIn);
            return aURL.getHost();
        }catch(MalformedURLException ex){
            return "Invalid URL";
        }
    }

    public static void ApplyGridSelection(ListView ListView1, String Record){
        try
        {
            boolean blnHeader;

            // A null or blank Record means header mode, where every column is painted unselected.
            if(Record == null){
                blnHeader = true;
            }else if("".equals(Record.trim())){
                blnHeader = true;
            }else{
                blnHeader = false;
            }

            boolean ColumnSelected;
            //Loop Through All The Visible Rows
            for(int RowIndex = 0; RowIndex < ListView1.getChildCount(); RowIndex++){
                View vRowView = ListView1.getChildAt(RowIndex);
                if(vRowView instanceof LinearLayout){
                    LinearLayout RowView = (LinearLayout)vRowView;
                    ColumnSelected = false;
                    //Loop Through All The Columns in Each Row
                    for(int ColIndex = 0; ColIndex < RowView.getChildCount(); ColIndex++){
                        View vColumn = RowView.getChildAt(ColIndex);
                        if(vColumn instanceof TextView) {
                            TextView Column = (TextView) vColumn;
                            // Once a column's text equals Record, that column and every later
                            // column in the row are highlighted, but earlier ones are not. The
                            // flag restarts for each row.
                            if(Column.getText().toString().equals(Record) || ColumnSelected){
                                ColumnSelected = true;
                            }else{
                                ColumnSelected = false;
                            }

                            if(ColumnSelected && !blnHeader){
                                Column.setTextColor(SelectedGridTextColor);
                                Column.setBackgroundColor(SelectedGridBackColor);
                            }else{
                                Column.setTextColor(GridTextColor);
                                Column.setBackgroundColor(GridBackColor);
                            }
                        }

                        // EditText is a subclass of TextView, so an EditText also went through the
                        // block above. This block reaches the same result.
                        if(vColumn instanceof EditText){
                            EditText Column = (EditText)vColumn;
                            if(Column.getText().toString().equals(Record) || ColumnSelected){
                                ColumnSelected = true;
                            }else{
                                ColumnSelected = false;
                            }
                            if(ColumnSelected && !blnHeader){
                                Column.setTextColor(SelectedGridTextColor);
                                Column.setBackgroundColor(SelectedGridBackColor);
                            }else{
                                Column.setTextColor(GridTextColor);
                                Column.setBackgroundColor(GridBackColor);
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            ErrorLog.LogError(e, "Common: ApplyGridSelection", true);
        }
    }

    public static void SetColumnSize(ListView ListView1, int ColumnIndex, int ColumnWidth){
        try
        {
            //Loop Through All The Visible Rows
            for(int RowIndex = 0; RowIndex < ListView1.getChildCount(); RowIndex++){
                View vRowView = ListView1.getChildAt(RowIndex);
                if(vRowView instanceof LinearLayout) {
                    LinearLayout RowView = (LinearLayout)vRowView;
                    // An index past the row's last child gives null. That fails both instanceof
                    // tests, so shorter rows are skipped.
                    View ColumnView = RowView.getChildAt(ColumnIndex);

                    if (ColumnView instanceof TextView) {
                        ((TextView) ColumnView).setWidth(ColumnWidth);
                    }

                    if (ColumnView instanceof EditText) {
                        ((EditText) ColumnView).setWidth(ColumnWidth);
                    }
                }
            }

        }
        catch(Exception e)
        {
            ErrorLog.LogError(e, "Common.SetColumnSize", Debugging);
        }

    }

    /**
     * Returns true when the reprint may go ahead. Values outside 0 to 3 allow it.
     */
    public static boolean PerformReprintAction(Activity thisActivity, Invoice invoice){
        switch (ReprintAction){
            case 0://None
                return true;

            case 1://Do Not Allow
                ToastOnUI(thisActivity, "Only Todays Invoices may be Reprinted.");
                return false;

            case 2://Do Not Allow and Notify Admin
                NotifyAdmin_ReprintAction(thisActivity, invoice);
                ToastOnUI(thisActivity, "Only Todays Invoices may be Reprinted.");
                return false;

            case 3://Allow and Notify Admin
                NotifyAdmin_ReprintAction(thisActivity, invoice);
                return true;
        }
        return true;
    }

    public static void NotifyAdmin_ReprintAction(Activity thisActivity, Invoice invoice){
        StringBuilder NotificationText = new StringBuilder();
        NotificationText.append("Admin Notification for Reprint Action:");
        NotificationText.append("\r\n\r\n");
        NotificationText.append("InvoiceNo ");
        NotificationText.append(invoice.InvoiceNo);
        NotificationText.append(" with an Invoice Date of ");
        NotificationText.append(GetDateAsString(invoice.InvoiceDate, true));
        NotificationText.append(" was just reprinted on DeviceID ");
        NotificationText.append(String.valueOf(invoice.DeviceID));
        NotificationText.append(" by ");
        NotificationText.append(SelectedDriverName);
        NotificationText.append(".");
        NotificationText.append("\r\n\r\n");
        NotificationText.append("ReprintAction Setting is set to ");
        NotificationText.append(String.valueOf(ReprintAction));
        NotificationText.append(" which means:");
        NotificationText.append("\r\n");

        switch (ReprintAction){
            case 0://None
                NotificationText.append("Take No Action - Allow Reprint");
                break;
            case 1://Do Not Allow
                NotificationText.append("Do Not Allow - Reprint was Cancelled");
                break;
            case 2://Do Not Allow and Notify Admin
                NotificationText.append("Do Not Allow and Notify Admin - Reprint was Cancelled and this is your Notification");
                break;
            case 3://Allow and Notify Admin
                NotificationText.append("Allow and Notify Admin - Reprint was permitted and this is your Notification");
                break;
            // Matches case 0 because PerformReprintAction also allows the reprint for unknown
            // values.
            default:
                NotificationText.append("Take No Action - Allow Reprint");
        }

        // The notification is logged before any SMS or email is tried, so it is recorded even if
        // both sends fail.
        LogAdminNotification(AdminNotificationTypes.InvoiceReprint, NotificationText.toString(), invoice.CustomerID, "Invoices", invoice.InvoiceNo);

        // Each channel has its own try, so a failed SMS does not stop the email. A null setting
        // throws inside the try and is only logged.
        try{
            if (RouteMobileNotificationText.trim().length() > 0) {
                SendSMS(RouteMobileNotificationText, NotificationText.toString());
            }
        }catch(Exception ex){
            ErrorLog.LogError(ex, "Common: NotifyAdmin_ReprintAction by Text", false);
        }

        try{
            if(RouteMobileNotificationEmail.trim().length() > 0) {
                String[] toArr = {RouteMobileNotificationEmail};
                Mail m = new Mail(toArr,"Reprint Action Notification", NotificationText.toString());
                if(m.send()) {
                    ToastOnUI(thisActivity, "Email was sent successfully.");
                } else {
                    ToastOnUI(thisActivity, "Failure Sending Email!!");
                }
            }
        }catch(Exception ex){
            ErrorLog.LogError(ex, "Common: NotifyAdmin_ReprintAction by Email", false);
        }
    }

    /**
     * Returns true when the invoice may proceed. DistanceInFeet is only passed on to the
     * notification. Values outside 0 to 3 allow it.
     */
    public static boolean PerformInvoiceGPSAction(Activity thisActivity, double DistanceInFeet){
        switch (InvoiceGPSAction){
            case 0://None
                return true;

            case 1://Do Not Allow
                ToastOnUI(thisActivity, "Customer Is Out Of Range");
                return false;

            case 2://Do Not Allow and Notify Admin
                NotifyAdmin_InvoiceGPSAction(thisActivity, DistanceInFeet);
                ToastOnUI(thisActivity, "Customer Is Out Of Range");
                return false;

            case 3://Allow and Notify Admin
                NotifyAdmin_InvoiceGPSAction(thisActivity, DistanceInFeet);
                return true;
        }
        return true;
    }

}
