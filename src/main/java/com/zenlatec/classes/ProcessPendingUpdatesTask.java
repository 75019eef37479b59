package com.zenlatec.classes;

import static com.zenlatec.classes.Common.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ProcessPendingUpdatesTask extends AsyncTask <Void, Void, String>
{
	@Override
	protected String doInBackground(Void... arg0) 
	{  
		//If There is no Network Connection Stop!
		if (! isNetworkAvailable(ApplicationContext)) { return "-1"; }
		
		//Do this if a sync is NOT in progress
		if (SyncInProcess==false)
		{
			SyncInProcess=true;
			
			// Process the Pending Updates Map
			for (Map.Entry<String, String> entry : PendingUpdatesMap.entrySet()) 
		    {
				//If there is at least one item for this table
		        String TableName=entry.getKey();
		        int RecCount=Integer.parseInt(entry.getValue());
		        if (RecCount>0)
		        {
		        	//Confirm that table items actually were uploaded!
		        	CheckIfItemInZenlaTecDatabase(TableName,RecCount); 
		        }
		     } 
		}
		
		return "";
	}	
	
	
	void CheckIfItemInZenlaTecDatabase(String ChildTableName, int RecCount)
	{
		//Get The RouteMobile.db as writable.
		DatabaseHelper DBHelper = new DatabaseHelper(RMV.MainForm);
		SQLiteDatabase db=DBHelper.getWritableDatabase();
		
		String SQLQuery; StringBuilder ItemString = new StringBuilder();
		
		try 
		{
			/************************************************************************/
			//Verify the DeviceLog entries flagged for upload
			/************************************************************************/
			if ("DeviceLog".toUpperCase().equals(ChildTableName.toUpperCase()))
			{
				SQLQuery ="Select DeviceLogID from DeviceLog where RouteUpdate=1";
				CheckItem(db, ChildTableName, RecCount, "", SQLQuery, "select DeviceLogID from DeviceLog where DEVICEID="  + DeviceID + " and DeviceLogID in (||)", "Update DeviceLog set RouteUpdate=0 where DeviceLogID in (||)", ItemString);
			}
			
			/**********************************************************************/
			//Equipment is not verified here
			/**********************************************************************/
			Boolean IsEquipment = false; 
			if ("Equipment".toUpperCase().equals(ChildTableName.toUpperCase())) { IsEquipment = true; }

			/************************************************************************/
			//EquipmentLocation is not verified here
			/************************************************************************/
			Boolean IsEquipmentLocation = false;
			if ("EquipmentLocation".toUpperCase().equals(ChildTableName.toUpperCase())) { IsEquipmentLocation=true; }
			
			/************************************************************************/
			//EquipmentSpecs is not verified here
			/************************************************************************/
			Boolean IsEquipmentSpecs = false;
			if ("EquipmentSpecs".toUpperCase().equals(ChildTableName.toUpperCase())) { IsEquipmentSpecs=true; }
			
			/************************************************************************/
			//Verify the GPSLog entries; the ones found on the server are deleted
			/************************************************************************/
			if ("GPSLog".toUpperCase().equals(ChildTableName.toUpperCase()))
			{
				SQLQuery="Select GPSTimeStamp from GPSLog";
				CheckItem(db, ChildTableName, RecCount, "'", SQLQuery, "select GPSTimeStamp from GPSLog where DEVICEID="  + DeviceID + " and GPSTimeStamp in (||)", "Delete From GPSLog where GPSTimeStamp in (||)", ItemString);
			}
			
			/************************************************************************/
			//InventoryTransactions are not verified here
			/************************************************************************/
			Boolean IsInventoryTransactions = false;
			if ("InventoryTransactions".toUpperCase().equals(ChildTableName.toUpperCase())) { IsInventoryTransactions=true; }
			
			/************************************************************************/
			//Verify the Invoices flagged for upload
			/************************************************************************/
			if ("Invoices".toUpperCase().equals(ChildTableName.toUpperCase()))
			{
				SQLQuery ="Select InvoiceNo from Invoices where RouteUpdate=1";
				CheckItem(db, ChildTableName, RecCount, "'", SQLQuery, "Select InvoiceNo from Invoices where InvoiceNo in (||)", "Update Invoices Set RouteUpdate=0 where InvoiceNo in (||)", ItemString);
			}
			
			/************************************************************************/
			//ParLevels are not verified here
			/************************************************************************/
			Boolean IsParLevels = false;
			if ("ParLevels".toUpperCase().equals(ChildTableName.toUpperCase())) { IsParLevels = true; }

			/************************************************************************/
			//TruckLogs are not verified here
			/************************************************************************/
			Boolean IsTruckLogs = false;
			if ("TruckLogs".toUpperCase().equals(ChildTableName.toUpperCase())) { IsTruckLogs = true; }
			
			/************************************************************************/
			//HotShots are not verified here
			/************************************************************************/
			Boolean IsHotShots = false;
			if ("HotShots".toUpperCase().equals(ChildTableName.toUpperCase()))  { IsHotShots = true; }
			
			/************************************************************************/
			//Reminders are not verified here
			/************************************************************************/
			Boolean IsReminders = false;
			if ("Reminders".toUpperCase().equals(ChildTableName.toUpperCase())) { IsReminders = true; }
			
			/************************************************************************/
			//HotShotsSync is not verified here
			/************************************************************************/
			Boolean IsHotShotsSync = false;
			if ("HotShotsSync".toUpperCase().equals(ChildTableName.toUpperCase())) { IsHotShotsSync = true; }
			
			/***********************************************************************/
			//PrePay is not verified here
			/************************************************************************/
			Boolean IsPrePay = false;
			if ("PrePay".toUpperCase().equals(ChildTableName.toUpperCase())) { IsPrePay = true; }
									
			/************************************************************************/
			//CustomerAddresses are not verified here
			/************************************************************************/
			Boolean IsCustomerAddresses = false;
			if ("CustomerAddresses".toUpperCase().equals(ChildTableName.toUpperCase())) { IsCustomerAddresses = true; }
			
			/************************************************************************/
			//DEXResults are not verified here
			/************************************************************************/
			Boolean IsDEXResults = false;
			if ("DEXResults".toUpperCase().equals(ChildTableName.toUpperCase()))  { IsDEXResults = true; }
			
			/************************************************************************/
			//DEXAdjustments are not verified here
			/************************************************************************/
			Boolean IsDEXAdjustments = false;
			if ("DEXAdjustments".toUpperCase().equals(ChildTableName.toUpperCase()))  { IsDEXAdjustments = true; }
						
			/************************************************************************/
			//InvoiceImageResults are not verified here
			/************************************************************************/
			Boolean IsInvoiceImageResults = false;
			if ("InvoiceImageResults".toUpperCase().equals(ChildTableName.toUpperCase())) { IsInvoiceImageResults = true; }
			
			/************************************************************************/
			//Attachments are not verified here
			/************************************************************************/
			Boolean IsAttachments = false;
			if ("Attachments".toUpperCase().equals(ChildTableName.toUpperCase())) { IsAttachments = true; }			
			
			/************************************************************************/
			//RouteMobileLogs are checked last
			/************************************************************************/
			if ("RouteMobileLogs".toUpperCase().equals(ChildTableName.toUpperCase()))
			{
				SQLQuery="Select DeviceDateTime from DeviceLog where RouteUpdate=1";
				CheckItem(db, ChildTableName, RecCount, "'", SQLQuery, "select DeviceDateTime from DeviceLog where DEVICEID="  + DeviceID + " and DeviceDateTime in (||)", "Update RouteMobileLog set RouteUpdate=0 where DeviceDateTime in (||)", ItemString);
			}
			
		} 
		
		catch (Exception e) { ErrorLog.LogError(e,"ProcessPendingUpdates.CheckIfItemInZenlaTecDatabase",false); }
		finally { db.close(); }
	}
	
	
	void CheckItem(SQLiteDatabase db, String ChildTableName, int RecCount, String DoubleQuote, String SQLiteQuery, String ZenlaTecQuery, String MobileRDBQuery, StringBuilder ItemString)
	{
		try 
		{
			StringBuilder KeyString = new StringBuilder();
			
			//Capture The Items That Require Uploading!
			Cursor cursor = db.rawQuery(SQLiteQuery, null);
			while (cursor.moveToNext())
			{
				String Item = cursor.getString(0);
				KeyString.append(DoubleQuote + Item + DoubleQuote + ",");
			}
			cursor.close();
				
			//Remove the Last Comma for proper syntax
			if (KeyString.length()>0) { KeyString.deleteCharAt(KeyString.length()-1); }
			if (KeyString.length()==0) { return; }
						
			//********** CHECK IF UPLOADED ITEM(S) EXISTS! **********//
			String CheckResult = CheckIfUploadedItemExists(ChildTableName, ZenlaTecQuery.replace("||", KeyString), DoubleQuote);

			//If There Is An Error, Log it To RouteMobileLog With The Results To Find Why the Upload Did Not Work!
			if (CheckResult.contains("ERROR: ")) 
			{
				//An Error has occured log it!
				CreateRouteMobileLog(db,"Error Checking If " + ChildTableName + "(" + KeyString.toString() + ") Is In ZenlaTec Database.", CheckResult);
				return;
			}
			else
			{
				//MobileRDBQuery Applies To The Items The Server Returned As Found
				String[] FoundKeys = SplitKeyList(CheckResult, DoubleQuote);
				if (FoundKeys.length>0)
				{
					StringBuilder Placeholders = new StringBuilder();
					for (int i = 0; i < FoundKeys.length; i++) { Placeholders.append(i == 0 ? "?" : ",?"); }
					db.execSQL(MobileRDBQuery.replace("||", Placeholders), FoundKeys);
				}
				
				//Count the items that still need to be uploaded!
				cursor = db.rawQuery(SQLiteQuery, null);
				KeyString.setLength(0); int TotalToBeUploaded = 0;
				while (cursor.moveToNext())
				{
					String Item = cursor.getString(0);
					KeyString.append(DoubleQuote + Item + DoubleQuote + ",");
					TotalToBeUploaded++;
				}
				cursor.close();
				
				if (KeyString.length()>0) { KeyString.deleteCharAt(KeyString.length()-1); }
								
				if (TotalToBeUploaded==0) { Toast.makeText(ApplicationContext, "All " + ChildTableName + " Verified!", Toast.LENGTH_LONG).show(); }
				else
				{
					CreateRouteMobileLog(db,"Check if " + ChildTableName + " have been uploaded shows that " + String.valueOf(TotalToBeUploaded) + " have not been.", "The KEYS are " + KeyString.toString());
				}
			}
			

		} 
		catch (Exception e) { ItemString.append("Check " + ChildTableName + " Error: " + e.getMessage()); }
	}
	
	
	//Splits a comma separated key list into its individual keys, removing the delimiter around each key
	private String[] SplitKeyList(String KeyList, String Delimiter)
	{
		List<String> Keys = new ArrayList<String>();
		for (String Key : KeyList.split(","))
		{
			Key = Key.trim();
			if (Delimiter.length()>0 && Key.length()>=2*Delimiter.length() && Key.startsWith(Delimiter) && Key.endsWith(Delimiter))
			{
				Key = Key.substring(Delimiter.length(), Key.length()-Delimiter.length()).replace(Delimiter + Delimiter, Delimiter);
			}
			if (Key.length()>0) { Keys.add(Key); }
		}
		return Keys.toArray(new String[0]);
	}
	

	/******************************************************************************************************************************************/
	//This Checks To See If An Item Exists On The Server That We Are Trying To Upload
	/******************************************************************************************************************************************/
	String CheckIfUploadedItemExists(String ItemToCheck, String Criteria, String Delimiter)
	{
		try
		{
			//Create The Token
			Date CurrentDay = new Date();
			int Year = GetYearNumberFromDate(CurrentDay); 
			int Month = GetMonthNumberFromDate(CurrentDay);
			int Day = GetDayNumberFromDate(CurrentDay);
			String token =  HashGeneratorUtils.generateSHA256( 
					String.valueOf(Day) + "-" +  String.valueOf(RMID) + "-" + 
					android_id + "-" + 
					String.valueOf(Month) + "-" + String.valueOf(DeviceID) + "-" +
					String.valueOf(Year));

			//Create The Envelope
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
			MarshalBase64 marshal=new MarshalBase64();
			marshal.register(envelope);
			SoapObject request = new  SoapObject(NAMESPACE,"CheckIfUploadedItemExists");
			
			request.addProperty("DeviceID",DeviceID);
			request.addProperty("DeviceString",android_id);
			request.addProperty("ItemToCheck",ItemToCheck);
			request.addProperty("Criteria",Criteria);
			request.addProperty("Delimiter",Delimiter);
			request.addProperty("token",token);
			
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
			//If NOT Using Local_WIFI And The Current URL Is The Wifi Service URL...
			//Switch To The First Web Service URL
			if ((!LocalWIFI) && WebserviceURL.toLowerCase().equals(WIFIServiceURL.toLowerCase()))
			{
				CurrentURLIndex=0;
				WebserviceURL= WebserviceURLs.get(CurrentURLIndex);				
			}
			
		    HttpTransportSE transport = new HttpTransportSE(WebserviceURL,timeout);
		    transport.call(CheckIfUploadedItemExist_SOAP_ACTION, envelope);		    
		   
		    //Return Result!
		    return envelope.getResponse().toString();
		}
		catch (Exception e) 
		{
			ErrorLog.LogError(e,"ProcessPendingUpdatesTask.CheckIfUploadedItemExists",true);
		    return "";
		}	
	}
	/******************************************************************************************************************************************/
	
	
	protected void onPostExecute(String result) 
	{	
		try
		{
			SyncInProcess = false; isNetworkAvailable(ApplicationContext);
		}
		catch (Exception e)
		{
			ErrorLog.LogError(e,"ProcessPendingUpdatesTask.onPostExecute",true);
		}
	}

}
