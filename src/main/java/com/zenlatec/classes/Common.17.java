package com.zenlatec.classes;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.zenlatec.Main;
import com.zenlatec.services.RouteMobileService;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Common extends Application
{
	/**
	 * This must be set before getDensity, ReconfigureSyncServerURLs or a restart is used; each of
	 * them reads it.
	 */
	public static Context ApplicationContext = null;
	
	public static String RouteMobileVersion = "5010F";

	public static String WebserviceURL = "";
	public static String NAMESPACE = "http://www.soap-ns.example/ZenlaTecData/";
	
	public static RouteMobileViews RMV = null;
	
	public static Bitmap GetInvoiceImage(Context MainForm) throws Exception
	{
		//Canvas width is the printer width in inches at 96 pixels per inch
		float StandardWidthInches = 96;
		// Width is 96 px per unit of PrinterWidthID, so a value of 4 gives 384 px. Height is fixed
		// at 12*96 = 1152 px. A larger logo is clipped to the bitmap.
		float ActualWidthInches = StandardWidthInches * Common.PrinterWidthID;
		Bitmap iImageBM = GetBitmap(MainForm, "rptlogo.jpg");
		int Width = (int)(ActualWidthInches);
		int Height = (int)(12*96);
		Bitmap OutBM = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(OutBM);
		canvas.drawBitmap(iImageBM, 5, 5, null);
		return OutBM;
	}

	public static Bitmap GetBitmap(Context c, String ImageName) throws Exception 
	{
		// Reads from the app's private files directory. A missing file throws
		// FileNotFoundException to the caller.
		FileInputStream fis = c.openFileInput(ImageName);
		Bitmap B = BitmapFactory.decodeStream(fis);
		return B;
	}
	
	public static String CompanyName;
	public static boolean UseFullSyncCompression = false;
	public static List<String> WebserviceURLs = null;
	public static int CurrentURLIndex = 0;
	public static String DeviceID;
	public static String WifiURLNumber;
	public static float PrinterWidthID;
	public static String SelectedDriverID;
	
	public static boolean Debugging = false;
	
	public static String RMID;
	
	/**
	 * Milliseconds for every SOAP call; loadTimeout can replace it with a server value.
	 */
	public static int timeout = 20000;	//this is how many milliseconds until we abort...
	
	public static boolean SyncInProcess = false;
	public static String SyncErrorMessage;
	public static String SyncServerMessage = "";
	public static String android_id;
	
	public static String LastStartUp;
	public static String LastShutDown;
	
	
	private static String CompleteDeliveryTransfer(Context MainForm, int TransferDeviceID, int HotShotID)
	{
		String ReturnValue = "False";
		try
		{
			// The flag makes LogDeviceShutDown refuse to run during a transfer. The finally below
			// clears it on every exit, including the early no-network return.
			SyncInProcess = true;
			
	    	if(!isNetworkAvailable(RMV.MainForm))
	    	{
	    		showDialog("You must have an internet connection to perform a delivery transfer." , "No Internet Connection Detected", MainForm);
	    		return "False";
	    	}
			
	    	SoapObject request = new SoapObject(NAMESPACE, "TransferDelivery");
			// parseInt throws if DeviceID or SelectedDriverID is null or non-numeric; the outer
			// catch turns that into "Error". This call sends DeviceID as an int, while the log
			// calls send the string.
			request.addProperty("DeviceID", Integer.parseInt(DeviceID));
			request.addProperty("DeviceString", android_id);
			request.addProperty("TransferToDeviceID", TransferDeviceID);
			request.addProperty("TransferredByID", Integer.parseInt(SelectedDriverID));
			request.addProperty("HotShotID", HotShotID);
			request.addProperty("DispatchDateTime", GetCurrentDateTimeString(false));
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
			try		
			{
        		HttpTransportSE androidHttpTransport = new HttpTransportSE(WebserviceURL, timeout);
        		androidHttpTransport.call("http://www.soap-ns.example/ZenlaTecData/TransferDelivery", envelope);
        		ReturnValue = String.valueOf(envelope.getResponse());
			}
        	catch(Exception ex)	//Try Another Connection
        	{
        		//Switch to another WebService (if any exists)
            	if (WebserviceURLs.size() == CurrentURLIndex + 1)
            	{
            		//Reset to beginning of lists
            		CurrentURLIndex = 0;
            		WebserviceURL = WebserviceURLs.get(CurrentURLIndex);
            	}
            	else
            	{
            		// Failover moves to the next URL and wraps to index 0 after the last. With 3
            		// URLs at index 2, the retry uses index 0. The new WebserviceURL stays in
            		// effect for later calls. There is only one retry, and its failure goes to the
            		// outer catch. WebserviceURLs must already be filled by
            		// ReconfigureSyncServerURLs.
            		CurrentURLIndex = CurrentURLIndex + 1;
            		WebserviceURL = WebserviceURLs.get(CurrentURLIndex);
            	}
        		
        		//TRY AGAIN!
        		HttpTransportSE androidHttpTransport = new HttpTransportSE(WebserviceURL, timeout);
        		androidHttpTransport.call("http://www.soap-ns.example/ZenlaTecData/TransferDelivery", envelope);
        		ReturnValue = String.valueOf(envelope.getResponse());
        	}
			
            // Local rows are removed only on this exact server text. Any other response is
            // returned to the caller and leaves the delivery on the device.
            if ("Delivery Successfully Transferred".equals(ReturnValue))
            {
            	DatabaseHelper DBH = new DatabaseHelper(RMV.MainForm);
            	SQLiteDatabase db = DBH.getWritableDatabase();
            	try 
            	{
            		// HotShotID is an int, so concatenation can only insert digits. Both deletes
            		// share one try, so if the header delete fails the detail delete is skipped.
            		db.execSQL("Delete From HotShots Where HotShotID=" + HotShotID);
            		db.execSQL("Delete From HotShotDetails Where HotShotID=" + HotShotID);
				} 
            	catch (Exception e)
            	{
            		//Nothing to do - intentional fallout
				}
            	finally
            	{
            		db.close();
            	}
            }
		}
		catch (Exception e)
		{
			com.zenlatec.classes.ErrorLog.LogError(e, "DeliveryControl: CompleteDeliveryTransfer", true);
			// Callers can tell the outcomes apart: "False" means no network, "Error" means an
			// exception, and anything else is the server's own text.
			ReturnValue = "Error";
		}
		finally
		{
			SyncInProcess = false;
		}
		return ReturnValue;
	}
	
	public static String LogDeviceStartUp(Context MainForm)
	{
		try
		{
			if(!isNetworkAvailable(MainForm))
			{
				return "False";
			}
			
			SoapObject request = new SoapObject(NAMESPACE, "LogDeviceStartUp");
			request.addProperty("DeviceID", DeviceID);
			request.addProperty("DeviceString", Common.android_id);
			request.addProperty("StartUpString", Common.LastStartUp);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
			Object response = null;
			try
			{
				HttpTransportSE androidHttpTransport = new HttpTransportSE(WebserviceURL, timeout);
				androidHttpTransport.call("http://www.soap-ns.example/ZenlaTecData/LogDeviceStartUp", envelope);
				response = envelope.getResponse();
			}
			catch(Exception ex)	//Try Another Connection
			{
				//Switch to another WebService (if any exists)
				if (WebserviceURLs.size() == CurrentURLIndex + 1)
				{
					//Reset to beginning of lists
					CurrentURLIndex = 0;
					WebserviceURL = WebserviceURLs.get(CurrentURLIndex);
				}
				else
				{
					CurrentURLIndex = CurrentURLIndex + 1;
					WebserviceURL = WebserviceURLs.get(CurrentURLIndex);
				}
				
				//TRY AGAIN!
				HttpTransportSE androidHttpTransport = new HttpTransportSE(WebserviceURL, timeout);
				androidHttpTransport.call("http://www.soap-ns.example/ZenlaTecData/LogDeviceStartUp", envelope);
				response = envelope.getResponse();
			}
			// Any non-null response counts as success, whatever its content.
			if(response == null)
			{
	        	return "False";
	        }
			else
			{
				return "True";
	        }
		}
		catch (Exception e)
		{
			SyncErrorMessage = e.toString();
		  	com.zenlatec.classes.ErrorLog.LogError(e, "Common.LogDeviceStartUp", Debugging);
			return "False";
		}	
	}
	
	public static String LogDeviceShutDown(Context MainForm)
	{
		// Only shutdown logging is refused while a sync runs; startup logging has no such check.
		if(SyncInProcess)
		{
			SyncErrorMessage = "Please Allow The Current Sync Operation To Complete Before Attempting To Download...";
			showDialog("Please Allow The Current Sync Operation To Complete Before Attempting To Download..." , "Sync Still In Process", MainForm);
			return "False";
		}
		try
		{
			if(!isNetworkAvailable(MainForm))
			{
				return "False";
			}
			
			SoapObject request = new SoapObject(NAMESPACE, "LogDeviceShutDown");
			request.addProperty("DeviceID", DeviceID);
			request.addProperty("DeviceString", Common.android_id);
			request.addProperty("ShutDownString", Common.LastShutDown);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
			Object response = null;
			try
			{
				HttpTransportSE androidHttpTransport = new HttpTransportSE(WebserviceURL, timeout);
				androidHttpTransport.call("http://www.soap-ns.example/ZenlaTecData/LogDeviceShutDown", envelope);
				response = envelope.getResponse();
			}
			catch(Exception ex)	//Try Another Connection
			{
				//Switch to another WebService (if any exists)
				if (WebserviceURLs.size() == CurrentURLIndex + 1)
				{
					//Reset to beginning of lists
					CurrentURLIndex = 0;
					WebserviceURL = WebserviceURLs.get(CurrentURLIndex);
				}
				else
				{
					CurrentURLIndex = CurrentURLIndex + 1;
					WebserviceURL = WebserviceURLs.get(CurrentURLIndex);
				}
				
				//TRY AGAIN!
				HttpTransportSE androidHttpTransport = new HttpTransportSE(WebserviceURL, timeout);
				androidHttpTransport.call("http://www.soap-ns.example/ZenlaTecData/LogDeviceShutDown", envelope);
				response = envelope.getResponse();
			}
			if(response == null)
			{
	        	return "False";
	        }
			else
			{
				return "True";
	        }
		}
		catch (Exception e)
		{
			SyncErrorMessage = e.toString();
		  	com.zenlatec.classes.ErrorLog.LogError(e, "Common.LogDeviceShutDown", Debugging);
			return "False";
		}	
	}
	
	public static String InitialConfiguration(Context MainActivity, Activity DeviceRegistrationForm, String Password)
	{
		try
		{
			// This local NAMESPACE shadows the field. The configuration service has its own
			// namespace, and the SOAP action is namespace plus method name.
			String NAMESPACE = "http://www.soap-ns.example/RouteMobileConfiguration/";	
			
			SoapObject request = new SoapObject(NAMESPACE, "GetConfiguration");
			request.addProperty("DeviceString", Common.android_id);
			request.addProperty("password", Password);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
    		HttpTransportSE androidHttpTransport = new HttpTransportSE("https://www.config-host.example/RouteMobileConfiguration/RouteMobileConfigurationService.asmx", timeout);
    		androidHttpTransport.call(NAMESPACE + "GetConfiguration", envelope);
   	
			String m = String.valueOf(envelope.getResponse());
			// String.valueOf on an empty ksoap2 response gives "" or "anyType{}"; both mean the
			// device and password were not accepted.
			if("".equals(m) || "anyType{}".equals(m))
			{
				ShowDialogOnUI(DeviceRegistrationForm, "Invalid Attempt. Please Try Again. If you are sure the password is correct, contact Northwind Routing to add your device.", "Invalid Attempt");
				return "False";
			}	
			else
			{
				// The expected format is
				// DeviceID,URL,RMID,CompanyName[,url2,url3,url4,url5,wifiurl]. With fewer than
				// four fields, indexing throws and the catch shows the error. A field cannot
				// contain a comma.
				String[] Values = m.split(",");
				int DeviceID = Integer.parseInt(Values[0]);
				String WebserviceURL = Values[1];
				String RMID = Values[2];
				String CompanyName = Values[3];
				
				String WebserviceURL2 = "";
				String WebserviceURL3 = "";
				String WebserviceURL4 = "";
				String WebserviceURL5 = "";
				String wifiurl = "";
				
				if (Values.length > 4) WebserviceURL2 = Values[4];
				if (Values.length > 5) WebserviceURL3 = Values[5];
				if (Values.length > 6) WebserviceURL4 = Values[6];
				if (Values.length > 7) WebserviceURL5 = Values[7];
				if (Values.length > 8) wifiurl = Values[8];
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity);
				SharedPreferences.Editor prefse = prefs.edit();
				prefse.putString("password", Password);
				prefse.putInt("deviceid", DeviceID);
				prefse.putString("url", WebserviceURL);
				prefse.putString("rmid", RMID);
				prefse.putString("rmcompanyname", CompanyName);
				prefse.putString("url2", WebserviceURL2);
				prefse.putString("url3", WebserviceURL3);
				prefse.putString("url4", WebserviceURL4);
				prefse.putString("url5", WebserviceURL5);
				prefse.putString("wifiurl", wifiurl);
				// Preferences and statics are written before validation, so a response with
				// DeviceID 0 or a blank company name is still saved even though the method returns
				// "False".
				prefse.commit();
				
				Common.DeviceID = String.valueOf(DeviceID);
				Common.WebserviceURL = WebserviceURL;
				Common.RMID = RMID;
				Common.CompanyName = CompanyName;
				Common.UseFullSyncCompression = true;
				
				if(DeviceID > 0 && !"".equals(CompanyName))
				{
					return "True";
				}
				else
					return "False";
			}
		}
		catch (Exception ex)
		{
			ShowDialogOnUI(DeviceRegistrationForm, ex.toString(), "ERROR");
			return "False";
		}
	}
	
    public static boolean ReconfigureSyncServerURLs()
    {
    	try
    	{
			SoapObject request = new SoapObject(NAMESPACE, "GetSyncServerURLs");
			request.addProperty("DeviceID", DeviceID);
			request.addProperty("DeviceString", Common.android_id);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
    		// This call waits ten times the normal timeout: with the default 20000 ms, that is 200
    		// s.
    		HttpTransportSE androidHttpTransport = new HttpTransportSE(WebserviceURL, timeout * 10);
    		androidHttpTransport.call("http://www.soap-ns.example/ZenlaTecData/GetSyncServerURLs", envelope);
			String m = String.valueOf(envelope.getResponse());
			
			// This order differs from InitialConfiguration:
			// CompanyName,url1[,url2,url3,url4,url5,wifiurl]. A response without a comma throws at
			// Values[1] and returns false.
			String[] Values = m.split(",");
			String CompanyName = Values[0];
			String WebserviceURL1 = Values[1];
			String WebserviceURL2 = "";
			String WebserviceURL3 = "";
			String WebserviceURL4 = "";
			String WebserviceURL5 = "";
			String wifiurl = "";
			
			if (Values.length > 2) WebserviceURL2 = Values[2];
			if (Values.length > 3) WebserviceURL3 = Values[3];
			if (Values.length > 4) WebserviceURL4 = Values[4];
			if (Values.length > 5) WebserviceURL5 = Values[5];
			if (Values.length > 6) wifiurl = Values[6];
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationContext);
			SharedPreferences.Editor prefse = prefs.edit();
			prefse.putString("rmcompanyname", CompanyName);
			prefse.putString("url", WebserviceURL1);
			prefse.putString("url2", WebserviceURL2);
			prefse.putString("url3", WebserviceURL3);
			prefse.putString("url4", WebserviceURL4);
			prefse.putString("url5", WebserviceURL5);
			prefse.putString("wifiurl", wifiurl);
			prefse.commit();
			
			//Service URLs are versioned by the app version
			String ControlledMobileVersion = RouteMobileVersion.replace(".","").replace(" ","");
			
			// The list is rebuilt and the index reset, so failover starts again at the first URL.
			// Blank entries are skipped, so rotation cycles only through configured servers. URL 1
			// is always added, so the list has at least one entry.
			WebserviceURLs = new ArrayList<String>();
			CurrentURLIndex = 0;
			// The service path gets the app version appended, after dots and spaces are stripped.
			// With RouteMobileVersion "5010F", "ZenlaTecDataService.asmx" becomes
			// "ZenlaTecDataService5010F.asmx". Preferences keep the unversioned URLs; only this
			// in-memory list is versioned.
			WebserviceURL1 = WebserviceURL1.replace("ZenlaTecDataService", "ZenlaTecDataService" + ControlledMobileVersion);
			WebserviceURLs.add(WebserviceURL1);
			if (!"".equals(WebserviceURL2.trim())){
				WebserviceURL2 = WebserviceURL2.replace("ZenlaTecDataService", "ZenlaTecDataService" + ControlledMobileVersion);
				WebserviceURLs.add(WebserviceURL2);
			}
			if (!"".equals(WebserviceURL3.trim())){
				WebserviceURL3 = WebserviceURL3.replace("ZenlaTecDataService", "ZenlaTecDataService" + ControlledMobileVersion);
				WebserviceURLs.add(WebserviceURL3);
			}
			if (!"".equals(WebserviceURL4.trim())){
				WebserviceURL4 = WebserviceURL4.replace("ZenlaTecDataService", "ZenlaTecDataService" + ControlledMobileVersion);
				WebserviceURLs.add(WebserviceURL4);
			}
			if (!"".equals(WebserviceURL5.trim())){
				WebserviceURL5 = WebserviceURL5.replace("ZenlaTecDataService", "ZenlaTecDataService" + ControlledMobileVersion);
				WebserviceURLs.add(WebserviceURL5);
			}
			// A blank wifi URL leaves the previous WifiURLNumber in memory, although the
			// preference above is overwritten with the blank.
			if (!"".equals(wifiurl.trim())){
				Common.WifiURLNumber = wifiurl;
			}
			if (WebserviceURLs.size() > 0)
			{
				Common.WebserviceURL = WebserviceURLs.get(Common.CurrentURLIndex);
			}
			Common.SyncServerMessage = "";
			Common.CompanyName = CompanyName;
			return true;
    	}
    	catch(Exception ex)
    	{
	      	SyncServerMessage = ex.toString();
	      	com.zenlatec.classes.ErrorLog.LogError(ex, "Common.ReconfigureSyncServerURLs", Debugging);
	      	return false;
		}
	}
	
	public static void hideKeyboard(Activity activity)
	{
	    InputMethodManager imm = (InputMethodManager)activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
	    View view = activity.getCurrentFocus();
	    // If no view has focus, use a new one to get a window token
	    if (view == null)
	    {
	        // A fallback view ensures getWindowToken is called on a non-null view.
	        view = new View(activity);
	    }
	    if (imm != null)
	    {
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    }
	}
	
	public static void HideKeyboard(View v) 
	{
		try
		{
			InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm!=null)
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		catch(Exception ex)
		{
			ErrorLog.LogError(ex, "Common: HideKeyboard", true);
		}
	}
	
	public static void ShowKeyboard(View v) 
	{
		try
		{
			InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm!=null)
				imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
		}
		catch(Exception ex)
		{
			ErrorLog.LogError(ex, "Common: ShowKeyboard", true);
		}
	}
	
	public static void CopyFile(File src, File dst) throws IOException
	{
	    InputStream in = new FileInputStream(src);
	    // An existing dst is overwritten.
	    OutputStream out = new FileOutputStream(dst);
	
	   //Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0) 
	    {
	        out.write(buf, 0, len);
	    }
	    in.close();
	    out.close();
	}
	
	public static void MakeCall(Context ctx, String PhoneNumber)
	{
		try
		{
			// Keeps digits only and at most ten. "(555) 123-4567 x89" becomes "555123456789",
			// which is cut to "5551234567".
			PhoneNumber = PhoneNumber.replaceAll("[^\\d]", "");
			if(PhoneNumber.length() > 10)
			{
				PhoneNumber = PhoneNumber.substring(0, 10);
			}
			// ACTION_CALL dials directly and needs the call permission. A SecurityException is
			// swallowed silently; other failures show a dialog.
			Intent dIntent = new Intent(Intent.ACTION_CALL);
			dIntent.setData(Uri.parse("tel:" + PhoneNumber));
			ctx.startActivity(dIntent);
		}
		catch(java.lang.SecurityException se)
		{
			//Calling is not permitted on this device - ignored
		}
		catch(Exception ex)
		{
			showDialog("Unable To Make Call", "Call Failed", ctx);
		}
	}
	
    public static float getDensity()
    {
    	return ApplicationContext.getResources().getDisplayMetrics().density;
    }
    
    public static void loadTimeout()
    {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		SoapObject request = new SoapObject(NAMESPACE, "GetTimeout");
		request.addProperty("DeviceString", Common.android_id);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		try
		{
			// No timeout is passed here, so the transport's default applies. A numeric reply, in
			// milliseconds, replaces the timeout for every later call.
			HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.WebserviceURL);
			androidHttpTransport.call("http://www.soap-ns.example/ZenlaTecData/GetTimeout", envelope);
			String input = envelope.getResponse().toString();
			if(Common.IsNumeric(input)){
				Common.timeout = Integer.parseInt(input);
			}
		}
		catch(Exception ex)
		{
			ErrorLog.LogError(ex, "Common: loadTimeout", false);
		}
    }
	
	public static boolean IsSyncServerAvailable()
	{
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		SoapObject request = new SoapObject(NAMESPACE, "IsSyncServerAvailable");
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		String input = "";
		try
		{
			HttpTransportSE androidHttpTransport = new HttpTransportSE(Common.WebserviceURL, timeout);
			androidHttpTransport.call("http://www.soap-ns.example/ZenlaTecData/IsSyncServerAvailable", envelope);
			input = envelope.getResponse().toString();
			// Only the exact reply "1" counts as available; any exception also yields false.
			if("1".equals(input))
				return true;
			else
				return false;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	public static String GetLeadingZeros(String Value, int Len)
	{
		// Pads on the left only: ("42", 5) gives "00042". Longer values are returned unchanged,
		// not truncated.
		while(Value.length() < Len)
		{
			Value = "0" + Value;
		}
		return Value;
	}
	
	public static String WrapText(String Text, int WrapAt)
	{
		StringBuilder SB = new StringBuilder();
		String[] lines = Text.split("\n");
		int x = 0;
		String ReturnString = "";
		for(String line : lines)
		{
			x++;
			String[] words = line.split(" ");
			for(String word : words)
			{
				//Testing to see if the Length of this word will exceed the length of the line
				if (SB.length() + 1 + word.length() > WrapAt) 
				{
					ReturnString = ReturnString.concat(SB.toString());
					ReturnString = ReturnString.concat("\n");
					SB = new StringBuilder();
					SB.append(word).append(" ");
				} 
				else 
				{
					SB.append(word).append(" ");
				}
			}
			if (SB.length() > 0) 
			{
				ReturnString = ReturnString.concat(SB.toString());
			}
			// Original line breaks are kept between lines, but none is added after the last line.
			if (x < lines.length)
			{
				//Keep the original line break
				ReturnString = ReturnString.concat("\n");
				SB = new StringBuilder();
			}
		}
		return ReturnString;
	}
	
	public static boolean IsBluetoothEnabled()
	{
		BluetoothAdapter mBluetoothAdapter = null;
		try
		{
			// Get local Bluetooth adapter
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// If the adapter is null, then Bluetooth is not supported
			if (mBluetoothAdapter == null) 
			{
				return false;
			}
			
			if (mBluetoothAdapter.isEnabled())
			{
				return true;
			} 
			else
			{
				return false;
			}
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	
	public static boolean IsBluetoothAvailable(Activity MainForm)
	{
		try
		{
			BluetoothAdapter mBluetoothAdapter = null;
			// Get local Bluetooth adapter
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// If the adapter is null, then Bluetooth is not supported
			if (mBluetoothAdapter == null) 
			{
				ToastOnUI(MainForm, "Bluetooth Adapter Not Found On Device!");
				return false;
			}
			
			// Both checks must pass, because isEnabled can be true before the adapter reaches
			// STATE_ON.
			if (mBluetoothAdapter.isEnabled() && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
			{
				return true;
			}
			
			// Bluetooth is not on - try to turn it on
			try
			{
				ToastOnUI(MainForm, "Bluetooth Not Enabled!\nAttempting To Enable It Now.");
				// Enabling needs Bluetooth admin permission; without it, the SecurityException is
				// reported as a failure.
				mBluetoothAdapter.enable();
			}
			catch(SecurityException se)
			{
				ToastOnUI(MainForm, "Failed To Enable Bluetooth!");
				return false;
			}
			
			int LoopCounter = 0;
			// Polls up to 10 times at 250 ms, so it blocks the calling thread for about 2.5 s
			// before giving up.
			while(LoopCounter < 10)
			{
				LoopCounter++;
				if (mBluetoothAdapter.isEnabled() && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
				{
					return true;
				}
				else
				{
					Thread.sleep(250);
				}
			}
			
			//If we got to here, it's not going to happen...
			ToastOnUI(MainForm, "Failed To Enable Bluetooth!");
			return false;
		}
		catch(Exception ex)
		{
	      	com.zenlatec.classes.ErrorLog.LogError(ex, "Common.IsBluetoothAvailable", Debugging);
			return false;
		}
	}
	
	public static void RestartApplication(Context ctx)
	{
		try
		{
			// The service is stopped and LoggedIn cleared before the restart. Each step has its
			// own try, so the restart still runs if stopping fails.
			Intent intent = new Intent(ctx, RouteMobileService.class);
			intent.setAction("Stop RouteMobileService");
			ApplicationContext.stopService(intent);
			RouteMobileService.LoggedIn = false;
		}
		catch(Exception ex)
		{	
			ErrorLog.LogError(ex, "Common: RestartApplication", true);
		}
		
			
		try
		{
			Restart.restartRouteMobile(ctx);
		}
		catch(Exception ex)
		{	
			ErrorLog.LogError(ex, "Common: RestartApplication", true);
		}
	}
	
    public static void RestartApplication_BROKEN()
	{
		try
		{
			Intent intent = new Intent(getInstance().getApplicationContext(), RouteMobileService.class);
			intent.setAction("Stop RouteMobileService");
			ApplicationContext.stopService(intent);
			RouteMobileService.LoggedIn = false;
		}
		catch(Exception ex) {
			ex.toString();
		}
		
		
		try
		{
            Toast.makeText(ApplicationContext, "RouteMobile Is Restarting...", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(ApplicationContext, Main.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationContext,123456, intent, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            AlarmManager mgr = (AlarmManager)ApplicationContext.getSystemService(Context.ALARM_SERVICE);
            if (mgr != null) {
                // The alarm must be set before the kill below; it relaunches Main about 1 s later.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1 * 1000, pendingIntent);
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        }
		catch(Exception ex)
		{	
			ErrorLog.LogError(ex, "Common: RestartApplication", true);
		}
    }
    
    /**
     * This applies Base64 only; no gzip step is performed here.
     */
    public static String getCompressedStringFromByteArray(byte[] b)
    {
    	String bytebase64EncodedString = Base64.encodeToString(b, Base64.DEFAULT);
    	return bytebase64EncodedString;
    }
    
    /**
     * Gzip, then Base64 DEFAULT, which wraps lines every 76 chars. getDecompressedStringFromString
     * reverses both steps.
     */
    public static String getCompressedStringFromString(String inputString) throws IOException
    {
    	byte[] bytecompressedString = compress(inputString);
    	String bytebase64EncodedString = Base64.encodeToString(bytecompressedString, Base64.DEFAULT);
    	return bytebase64EncodedString;
    }
    
    public static String getDecompressedStringFromByteArray(byte[] bytes)
    {
    	String bytebase64EncodedString = Base64.encodeToString(bytes, Base64.DEFAULT);
    	return bytebase64EncodedString;
    }
    
    public static String getDecompressedStringFromString(String inputString) throws IOException
    {
    	byte[] bytecompressedString = Base64.decode(inputString, Base64.DEFAULT);
    	String bytedecompressedString = decompress(bytecompressedString);
    	return bytedecompressedString;
    }
    
    public static byte[] compress(String str) throws IOException
	{
		// The length is only an initial capacity hint; the stream grows as needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(str.length());
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		// getBytes and new String in decompress both use the platform default charset, so both
		// ends must agree on it.
		gzip.write(str.getBytes());
		// The gzip stream must be closed before toByteArray, or the trailer is not written and the
		// output cannot be read back.
		gzip.close();
		out.flush();
		byte[] CompressedBytes = out.toByteArray();
		out.close();
		return CompressedBytes;
	}
	
    public static String decompress(byte[] str) throws IOException
	{
		ByteArrayInputStream in = new ByteArrayInputStream(str);
		GZIPInputStream gunzip = null;
		int bufferSize = 32;
		gunzip = new GZIPInputStream(in, bufferSize);

        StringBuilder sb = new StringBuilder();
        byte[] data = new byte[bufferSize];
        int bytesRead;
        while ((bytesRead = gunzip.read(data)) != -1) 
        {
            sb.append(new String(data, 0, bytesRead));
        }

        gunzip.close();
        in.close();
        return sb.toString();
	}
    
}
