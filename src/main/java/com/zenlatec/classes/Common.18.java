package com.zenlatec.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Common extends Application {

	/**
	 * In milliseconds; the upload uses ten times this value.
	 */
	public static int timeout = 20000;

	public static String NAMESPACE = "http://www.vendor.example/ZenlaTecData/";

	public static String WebserviceURL = "";
	/**
	 * Built once at class load from NAMESPACE, so assigning NAMESPACE later does not change this
	 * action.
	 */
	public static String UploadDeviceProperties_SOAP_ACTION =  NAMESPACE + "UploadDeviceProperties";

	public static List<String> WebserviceURLs;
	/**
	 * Index into WebserviceURLs of the URL now in use; the upload's retry advances it and wraps it
	 * to 0.
	 */
	public static int CurrentURLIndex;
	
	public static String SelectedPrinterModelNumber = "";
	public static String SelectedPrinterSerialNumber = "";
	
	public static DatabaseHelper dbh;

	public static boolean MobileSettingsLoaded = false;
	public static boolean LogGPSEnabledDisabled;
	
	public static double CurrentLatitude = 0;
	public static double CurrentLongitude = 0;

	public static String DeviceID;
	public static String android_id;
	public static String SelectedDriverID;
	public static String SelectedPrinterMacAddress;
	public static String SelectedPrinterName;
	public static int CurrentDeviceLogID = 0;
	public static Invoice CurrentInvoice;
	
	public enum AdminNotificationTypes
	{
		/**
		 * The int values are stored as AdminNotificationTypeID in the database, so existing
		 * entries must keep their numbers.
		 */
		NONE("NONE", 0),
		Misc("Misc", 1),
		InvoiceReprint("InvoiceReprint", 2),
		InvoiceGPS("InvoiceGPS", 3),
		GPSTurnedOff("GPSTurnedOff", 4);
		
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
	    
	    public int toInt(){
	    	return intValue;
	    }
	}

	/**
	 * Static field that shadows java.util.Locale inside this class; FormatCurrency reads this
	 * field.
	 */
	public static Locale Locale = null;
	
	public static RouteMobileViews RMV;

	// gzip the given bytes
	public static byte[] compress(byte[] data) throws IOException {
		// data.length only sets the starting capacity; the buffer grows if gzip output is larger.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
		GZIPOutputStream gzip = new GZIPOutputStream(bos);
		gzip.write(data);
		// close writes the gzip trailer, so it must come before toByteArray or the stream is
		// truncated. Empty input still gives a valid gzip stream.
		gzip.close();
		bos.flush();
		byte[] compressed = bos.toByteArray();
		bos.close();
		return compressed;
	}
	
	public static void setCapitalizeTextWatcher(final EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {

					int mStart = 0;
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
						mStart = start + count;
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}
				    @Override
					public void afterTextChanged(Editable s) {
				    	
				        String givenstring = s.toString();
				        int length = givenstring.length();
				        if (length >= 1) {
				            Character c;
				            char[] chars = givenstring.toCharArray();
				            String newStr = "";
				            boolean removed = true;
				            for (char ch : chars) {
				                c = ch;
				                if (removed) {
				                    newStr = newStr.concat(c.toString().toUpperCase());
				                } else {
				                    newStr = newStr.concat(c.toString());
				                }
				                // Only a plain space starts a new word; tabs and line breaks do
				                // not, so "ab cd" becomes "Ab Cd".
				                removed = (" ".equals(c.toString())) ? true : false;
				            }

				            // The setText below re-enters this method; the text is already
				            // capitalized then, so this check ends the recursion.
				            if(!newStr.equals(editText.getText().toString()))
				            {
				            	// restore the cursor position once the capitalized text is set
				            	editText.addTextChangedListener(new TextWatcher() {
									
									@Override
									public void onTextChanged(CharSequence before, int start, int count,
											int after) {
									}
									
									@Override
									public void beforeTextChanged(CharSequence before, int start, int count,
											int after) {
									}
									
									@Override
									public void afterTextChanged(Editable changed) {
										editText.setSelection(mStart);		
										editText.removeTextChangedListener(this);
									}
								});
				            	editText.setText(newStr);
				            }
				        }
				    }
				});
	}
	
	public static void SendSMS(String phoneNo, String msg) {
		try{
			SmsManager smsManager = SmsManager.getDefault();
			// No sent or delivery intents are passed, so the outcome is not reported; only
			// exceptions thrown here are logged.
			smsManager.sendTextMessage(phoneNo, null, msg, null, null);
		}catch(Exception ex){
			ErrorLog.LogError(ex, "Common.SendSMS", false);
		}        
	}
	
	public static void SendEmail(Activity context, String toEmail, String subject, String bodyText)
	{
		try
		{
			ArrayList<String> recipients = new ArrayList<String>();
			recipients.add(toEmail);
			// The mail is sent asynchronously; this catch covers only starting the task.
			new SendMailTask(context).execute("sender@mail.example",
					"password", recipients, subject, bodyText);
		}
		catch(Exception ex)
		{
			ErrorLog.LogError(ex, "Common.SendEmail", false);
		}
	}
	
	public static void LogAdminNotification(AdminNotificationTypes NotificationType, String Notification, int CustomerID, String TableName, String KeyValue)
	{		
		try {
			SQLiteDatabase db = dbh.getWritableDatabase();
			
			Cursor cur = db.rawQuery("Select Count(*) From AdminNotifications", null);
			
			int total = 0;
			
			while (cur.moveToNext()) {
				total = cur.getInt(0);
			}
			
			cur.close();
			
			// locally created notifications get negative IDs
			total = -total;
			
			// IDs count down from -1 by row count: an empty table gives -1, three existing rows
			// give -4.
			int ID = total - 1;
			
			ContentValues values = new ContentValues();
			values.put("AdminNotificationID", ID);
			// parseInt throws when DeviceID or SelectedDriverID is null or not numeric; the catch
			// below then logs it and no row is written.
			values.put("DeviceID", Integer.parseInt(Common.DeviceID));
			values.put("DeviceLogID", Common.CurrentDeviceLogID);
			values.put("DriverID", Integer.parseInt(Common.SelectedDriverID));
			values.put("CustomerID", CustomerID);
			values.put("NotificationDateTime", Common.GetCurrentDateShortTimeString(false));
			values.put("AdminNotificationTypeID", NotificationType.toInt());
			values.put("Notification", Notification);
			values.put("TableName", TableName);
			values.put("KeyValue", KeyValue);
			values.put("Latitude", Common.CurrentLatitude);
			values.put("Longitude", Common.CurrentLongitude);		
			values.put("RouteUpdate", 1);
			db.insert("AdminNotifications", null, values);
		} catch (Exception e) {
			ErrorLog.LogError(e, "Common.LogAdminNotification", false);
		}
	}

	public static void ShowGPSDisabledAlertToUser(){
		// Toast, vibration and the dialog all run on the main form's UI thread.
		Common.RMV.MainForm.runOnUiThread(new Runnable(){
			public void run() {
				SoundManager sm = new SoundManager();
				try{
					try{
						sm.initSounds(Common.RMV.MainForm);
						sm.playSound(2);
					}catch(Exception ex){
						try{
							// If the sound fails and this toast also fails, the method returns
							// without vibrating or showing the dialog.
							Common.ToastOnMainForm("GPS DISABLED!!!!", Toast.LENGTH_LONG);
						}catch(Exception ex1){
							ErrorLog.LogError(ex1, "Common: ShowGPSDisabledAlertToUser", false);
							return;
						}
					}

					try{
						Vibrator v = (Vibrator) Common.RMV.MainForm.getSystemService(Context.VIBRATOR_SERVICE);
						if(v != null)
							v.vibrate(5000);
					}catch(Exception ex3){
						Common.ToastOnMainForm("BUZZ BUZZ BUZZ", Toast.LENGTH_LONG);
					}

					ErrorLog.LogError("Alerting Driver That GPS Needs To Be Enabled." , "GPS Enabled, but Turned OFF", false);

					AlertDialog.Builder builder = new AlertDialog.Builder(Common.RMV.MainForm);
					builder.setMessage("Your Employer Has Requested Notification If GPS Is Disabled.")
					.setTitle("GPS Tracking Is Required!")
					.setCancelable(false)
					.setPositiveButton("Go To Settings To Enable GPS",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// onClick already runs on the UI thread, so runOnUiThread runs this
							// straight away.
							Common.RMV.MainForm.runOnUiThread(new Runnable(){
								public void run() {
									try{
										ErrorLog.LogError("Driver has Clicked To Enter Settings To Enable GPS." , "GPS Enabled, but Turned OFF", false);
										Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										Common.RMV.MainForm.startActivity(intent);
									}catch(Exception ex){
										ErrorLog.LogError(ex, "Common: ShowGPSDisabledAlertToUser - Show GPS Settings", false);
									}
								}});
						}
					});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							ErrorLog.LogError("Driver has canceled out of dialog to go to settings to enable GPS." , "GPS Enabled, but Turned OFF", false);

							// The admin notification is written only when GPS logging is on and
							// mobile settings have been loaded.
							if(LogGPSEnabledDisabled && MobileSettingsLoaded){
								LogAdminNotification(AdminNotificationTypes.GPSTurnedOff, "GPS is Enabled on the device, but turned off. RouteMobile has shown the driver a dialog box with a button to take them to settings to turn it back on, but the driver has cancelled out of the dialog.", 0, "", "");
							}
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}catch(Exception ex){
					ErrorLog.LogError(ex, "Common: ShowGPSDisabledAlertToUser", false);
				}
			}});
	}
	
	public static byte[] Create2InchBitmapBytesFile(String Filename, byte[] SigData, Context MainForm){
		//---scale the image down to two thirds of its size---
		try{
			File file = new File(Filename);
			file.delete();
		}catch(Exception ex){
			//Do nothing, just make sure any old printer files are deleted
		}

		// decodeByteArray returns null for data it cannot decode; the exception that follows is
		// not caught here.
		Bitmap bitmap = BitmapFactory.decodeByteArray(SigData, 0, SigData.length);
		// Two thirds of each side, truncated: 300x150 becomes 200x100, and a width of 301 becomes
		// 200. The filter is off, so pixels are sampled without smoothing.
		bitmap = Bitmap.createScaledBitmap(bitmap, (int)((float)bitmap.getWidth() / 3 * 2), (int)((float)bitmap.getHeight() / 3 * 2), false);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		bitmap.recycle();

		//Lets write the file back out after scaling it for the 2 inch printer
		if(!(Filename.length() <= 0)){
			try{
				FileOutputStream fos = null;
				fos = MainForm.openFileOutput(Filename,
						Context.MODE_PRIVATE);
				// An empty JPEG is written as a single zero byte, so the file is never zero
				// length.
				if(baos.toByteArray().length == 0)
					fos.write(0);
				else
					fos.write(baos.toByteArray());
			}catch(Exception ex){
				//Do Nothing
			}
		}

		return baos.toByteArray();
	}
	
	public static boolean InsertOrUpdateDeliveryAddress(SQLiteDatabase db, boolean isNew, int AddressID, int CustomerID, String AddressName, String Address1, String Address2, String City, String State, String Zip, int WarehouseID, float Latitude, float Longitude, int WarehouseIDValue, String InvoiceComments, String DeliveryInfo, String PONumber, String ContactInfo, String EmailInvoiceTo, int Active, int RouteUpdate){
		try {

			ContentValues values = new ContentValues();
			values.put("AddressID", AddressID);
			values.put("CustomerID", CustomerID);
			values.put("AddressName", AddressName);
			values.put("Address1", Address1);
			values.put("Address2", Address2);
			values.put("City", City);
			values.put("State", State);
			values.put("Zip", Zip);
			// Every save marks the address active, with zero coordinates and DeviceGeocoded 0; the
			// WarehouseID column takes WarehouseIDValue.
			values.put("Active", 1);
			values.put("Latitude", 0);
			values.put("Longitude", 0);
			values.put("WarehouseID", WarehouseIDValue);
			values.put("InvoiceComments", InvoiceComments);
			values.put("DeliveryInfo", DeliveryInfo);
			values.put("PONumber", PONumber);
			values.put("ContactInfo", ContactInfo);
			values.put("EmailInvoiceTo", EmailInvoiceTo);				
			values.put("RouteUpdate", 1);
			values.put("DeviceGeocoded", 0);

			if(isNew)
				db.insert("CustomerAddresses", null, values);
			else
				db.update("CustomerAddresses", values, "AddressID="+String.valueOf(AddressID), null);

			// Returns true unless an exception is thrown; the result of insert or update is not
			// checked.
			return true;
		}  catch (Exception e) {
			ErrorLog.LogError(e, "", false);
		}
		return false;
	}
	
	public static boolean InsertOrUpdateDeliveryOrderSync(SQLiteDatabase db, boolean isNew, int HotShotID, int CustomerID, Date WhenAccepted, Date WhenAcceptedDate, String Comment, int EnteredByID, int AssignedToDeviceID, int AssignedToLocationID, Date WhenDeviceAcknowledged, Date WhenCompleted, String InvoiceNo, int Cancelled, int Priority, String ContactInfo, boolean IsHotShot, int HotShotMinutes, String AddressName, String Address1, String Address2, String City, String State, String Zip, float Latitude, float Longitude, int TruckLoadID, Date WhenDue, String PONumber, String InvoiceComments, String OrderedBy, Date Arrival, Date Departure, int CountDownTimerThreshold, double MerchandiseAmt, double TaxAmt, double OrderTotal, boolean LockPricing, String EmailInvoiceTo, int PaymentID, double PrePayAmount, int PaymentTypeID, String CheckNoApprovalCode, int CreditCardID, List<InvoiceDetail> Items, int RouteUpdate) {

		try {

			String sWhenAccepted = Common.GetDateTimeAsString(WhenAccepted, false, false);
			String sWhenAcceptedDate = Common.GetDateAsString(WhenAcceptedDate, false);
			String sWhenDeviceAcknowledged = Common.GetDateTimeAsString(WhenDeviceAcknowledged, false, false);
			String sWhenCompleted = Common.GetDateTimeAsString(WhenCompleted, false, false);
			String sWhenDue = Common.GetDateTimeAsString(WhenDue, false, false);
			String sArrival = Common.GetDateTimeAsString(Arrival, false, false);
			String sDeparture = Common.GetDateTimeAsString(Departure, false, false);

			ContentValues values = new ContentValues();
			values.put("HotShotID", HotShotID);
			values.put("CustomerID", CustomerID);
			values.put("WhenAccepted", sWhenAccepted);
			values.put("WhenAcceptedDate", sWhenAcceptedDate);
			values.put("Comment", Comment);
			values.put("EnteredByID", EnteredByID);
			values.put("AssignedToDeviceID", AssignedToDeviceID);
			values.put("AssignedToLocationID", AssignedToLocationID);
			values.put("WhenDeviceAcknowledged", sWhenDeviceAcknowledged);
			values.put("WhenCompleted", sWhenCompleted);
			values.put("InvoiceNo", InvoiceNo);
			values.put("Cancelled", Cancelled);
			values.put("Priority", Priority);
			values.put("ContactInfo", ContactInfo);
			values.put("IsHotShot", IsHotShot ? 1 : 0);
			values.put("HotShotMinutes", HotShotMinutes);
			values.put("AddressName", AddressName);
			values.put("Address1", Address1);
			values.put("Address2", Address2);
			values.put("City", City);
			values.put("State", State);
			values.put("Zip", Zip);
			values.put("Latitude", Latitude);
			values.put("Longitude", Longitude);
			values.put("TruckLoadID", TruckLoadID);
			values.put("WhenDue", sWhenDue);
			values.put("PONumber", PONumber);
			values.put("InvoiceComments", InvoiceComments);
			values.put("OrderedBy", OrderedBy);
			values.put("Arrival", sArrival);
			values.put("Departure", sDeparture);
			values.put("CountDownTimerThreshold", CountDownTimerThreshold);
			values.put("MerchandiseAmt", MerchandiseAmt);
			values.put("TaxAmt", TaxAmt);
			values.put("OrderTotal", OrderTotal);
			values.put("LockPricing", LockPricing ? 1 : 0);
			values.put("EmailInvoiceTo", EmailInvoiceTo);
			values.put("PaymentID", PaymentID);
			values.put("PrePayAmount", PrePayAmount);
			values.put("PaymentTypeID", PaymentTypeID);
			values.put("CheckNoApprovalCode", CheckNoApprovalCode);
			values.put("CreditCardID", CreditCardID);
			// Items must not be null; a null list throws here, and the method returns false before
			// anything is written.
			values.put("DetailCount", Items.size());				
			// The order row always gets RouteUpdate 1, while its detail lines get the RouteUpdate
			// argument.
			values.put("RouteUpdate", 1);

			if(isNew)
				db.insert("HotShotsSync", null, values);
			else
				db.update("HotShotsSync", values, "HotShotID="+String.valueOf(HotShotID), null);

			boolean returnval = true;
			// new detail lines get descending IDs starting at the invoice's sync ID
			int i = CurrentInvoice.StartingHotShotDetailsSyncID;
			// Items are changed in place, so the caller sees the assigned IDs, isNew flags and the
			// HotShotID. With a start of 500, three new lines get 500, 499 and 498; lines that
			// already have a positive ID keep it.
			for(InvoiceDetail item : Items){
				if(item.HotShotDetailID <= 0){
					item.HotShotDetailID = i;
					item.isNew = true;
					i--;
				}
				
				if(item.DetailComment == null)
					item.DetailComment = "";
				
				if(item.HotShotID != HotShotID)
					item.HotShotID = HotShotID;
			}

			// Every line is saved even after a failure; the method returns false if any one of
			// them failed.
			for(InvoiceDetail item : Items){
				boolean val = InsertOrUpdateDeliveryOrderDetailSync(db, item.isNew, item.HotShotDetailID, HotShotID, item.ProductID, item.Quantity, item.ChargeTax, item.DetailComment, item.Each, item.LineTotal, item.TaxAmt, item.SaleTypeID, RouteUpdate);
				if(val == false)
					returnval = val;
			}

			return returnval;
		}  catch (Exception e) {
			ErrorLog.LogError(e, "", false);
		}
		return false;
	}

	public static boolean InsertOrUpdateDeliveryOrderDetailSync(SQLiteDatabase db, boolean isNew, int HotShotDetailID, int HotShotID, int ProductID, double Quantity, int ChargeTax, String DetailComment, double Each, double LineTotal, double TaxAmt, int SaleTypeID, int RouteUpdate) {

		try {

			ContentValues values = new ContentValues();
			values.put("HotShotDetailID", HotShotDetailID);
			values.put("HotShotID", HotShotID);
			values.put("ProductID", ProductID);
			values.put("Quantity", Quantity);
			values.put("ChargeTax", ChargeTax);
			values.put("Comment", DetailComment);
			values.put("UnitPrice", Each);
			values.put("MerchandiseAmt", LineTotal);
			values.put("TaxAmt", TaxAmt);
			values.put("SaleTypeID", SaleTypeID);
			values.put("RouteUpdate", RouteUpdate);

			if(isNew)
				db.insert("HotShotDetailsSync", null, values);
			else
				db.update("HotShotDetailsSync", values, "HotShotDetailID="+String.valueOf(HotShotDetailID), null);

			return true;
		}  catch (Exception e) {
			ErrorLog.LogError(e, "", false);
		}
		return false;
	}
	
	public static boolean InsertOrUpdateDeliveryOrderPrePay(SQLiteDatabase db, boolean isNew, int HotShotID, int CustomerID, Date PaymentDate, double PaymentTotal, int RepID, int PaymentTypeID, String CheckNoApprovalCode, int PaymentID, int RouteUpdate) {

		try {

			String sPaymentDate = Common.GetDateTimeAsString(PaymentDate, false, false);

			ContentValues values = new ContentValues();
			values.put("HotShotID", HotShotID);
			values.put("CustomerID", CustomerID);
			values.put("PaymentDate", sPaymentDate);
			values.put("PaymentTotal", PaymentTotal);
			values.put("RepID", RepID);
			values.put("PaymentTypeID", PaymentTypeID);
			values.put("CheckNoApprovalCode", CheckNoApprovalCode);
			values.put("PaymentID", PaymentID);				
			values.put("RouteUpdate", RouteUpdate);

			if(isNew){
				// link the new prepayment row to its order
				long i = db.insert("PrePay", null, values);
				// insert returns the new row ID, or -1 on failure, and that value is stored as the
				// order's PaymentID.
				db.execSQL("Update HotShotsSync Set PaymentID=" + String.valueOf(i) + " where HotShotID=" + String.valueOf(HotShotID));
			}else
				db.update("PrePay", values, "HotShotID ="+String.valueOf(HotShotID), null);

			return true;
		}  catch (Exception e) {
			ErrorLog.LogError(e, "", false);
		}
		return false;
	}

	public static String FormatCurrency(double Amt) {
		NumberFormat nf = NumberFormat.getCurrencyInstance(Locale);

		String returnVal = nf.format(Amt);

		return returnVal;
	}
	
	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		// MATCH_DEFAULT_ONLY counts only activities that take CATEGORY_DEFAULT, which are the ones
		// startActivity can resolve.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	public static boolean isActivityAvailable(Context context, String packageName, String className) {
	    final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent();
	    intent.setClassName(packageName, className);
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
	
	public static boolean UploadDeviceAndPrinterInformation(){
		boolean success = false;
		try{
			StringBuilder sb = new StringBuilder();

			HashMap<String, String> deviceinfo = CaptureDeviceInformation();

			// key|value pairs separated by "~", emptying the map as it goes
			if(deviceinfo != null){
				Iterator<Map.Entry<String, String>> iterator = deviceinfo.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> item = iterator.next();
					sb.append(item.getKey() + "|" + item.getValue());
					sb.append("~");
					iterator.remove();
				}
			}

			if(sb.length() > 1)
				sb.deleteCharAt(sb.length()-1);

			// SelectedPrinterMacAddress must not be null, or the outer catch returns false.
			String mac = SelectedPrinterMacAddress.replace("bth://", "");

			SoapObject request = new SoapObject(NAMESPACE,
					"UploadDeviceProperties");

			request.addProperty("DeviceID", Common.DeviceID);
			request.addProperty("DeviceString", Common.android_id);
			request.addProperty("DeviceInfo", sb.toString());
			request.addProperty("PrinterMacAddress", mac);
			request.addProperty("PrinterType", SelectedPrinterName);
			request.addProperty("PrinterModelNumber", SelectedPrinterModelNumber);
			request.addProperty("PrinterSerialNumber", SelectedPrinterSerialNumber);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			// dotNet makes ksoap2 write the parameters in the form a .NET ASMX service expects.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = null;

			try{
				System.gc();
				androidHttpTransport = new HttpTransportSE(
						Common.WebserviceURL, timeout * 10);
				androidHttpTransport.call(Common.UploadDeviceProperties_SOAP_ACTION,
						envelope);
				// Only a response of exactly "SUCCESS" counts as success.
				success = "SUCCESS".equals(String.valueOf(envelope.getResponse()));
			}catch(Throwable ex){
				// switch to the next webservice URL and try once more
				if(WebserviceURLs.size() == CurrentURLIndex + 1){
					CurrentURLIndex = 0;
					Common.WebserviceURL = WebserviceURLs.get(CurrentURLIndex);
				}else{
					CurrentURLIndex += 1;
					Common.WebserviceURL = WebserviceURLs.get(CurrentURLIndex);
				}


				// This is the only retry; if it throws an Exception, the outer catch logs it and
				// returns false.
				androidHttpTransport = new HttpTransportSE(
						Common.WebserviceURL, timeout * 10);
				androidHttpTransport.call(Common.UploadDeviceProperties_SOAP_ACTION,
						envelope);
				if("SUCCESS".equals(String.valueOf(envelope.getResponse())))
					success = true;
			}

			return success;
		}catch(Exception ex){
			ErrorLog.LogError(ex, "Common:UploadDeviceAndPrinterInformation", false);
		}
		return false;
	}
}
