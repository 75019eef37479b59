package com.zenlatec.classes;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.Toast;
import com.zenlatec.R;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Common extends Application {
	public static boolean AlreadyLoggedIn, Debugging = false;
	public static Context ApplicationContext;
	public static RouteMobileViews RMV;
	public static String android_id, CompanyName, StreetAddress, City, State, Zip, PhoneNo, FaxNo, SignatureNote, DefInvComments;
	public static int DefSysCustomerID = 0, SystemID, LastInvoiceNo, CurrentDeviceLogID, HighestInvoiceNoSaved, DefInvLocationID = 0, NumDecPlacesInEachField = 2, CurrentURLIndex;
	public static String RouteMobileVersion = "5010F", RouteMobileBuildDate = "Apr 13 2024 10:30 AM", SelectedDriverID, SelectedDriverName, SelectedTruckID, SelectedTruckLoadID, ProductsDisplaySQL, DeviceID;
   public static String WebserviceURL = "";
   public static List<String> WebserviceURLs;
   /**
    * The value is in milliseconds and is passed to every HttpTransportSE.
    */
   public static int timeout = 20000;//20 sec timeout
   public static String NAMESPACE = "http://www.vendor.example/ZenlaTecData/";
	public static boolean WebEnabled = false, UseOriginalPrintRoutine = false;
   public static int DevicePrinterWidth, DeviceDefaultLocationID, DeviceDefaultTruckID;
   public static boolean GPSEnabled, DisclaimersUsed;
   public static String SelectedPrinterName, DeviceDescription, SaleTypeNames, RM_SaleTypesToHide;
   public static List<LinkedPricingProducts> LinkedProducts;
   public static DatabaseHelper dbh;
   public static List<ItemDisplay> SaleTypeDisplay;
   public static List<ItemDisplay> WarehousesDisplay;
   public static String RM_Printer;
   public static float PrinterWidthID;
   public static Printers SelectedPrinter = Printers.NONE;
   public static String PrinterActivityName = "com.zenlatec.PrinterActivity";
   public static Map<String, String> MobileSettings;
   
   /**
    * intValue is the printer code returned by toInt. toString omits the hyphen that selected names
    * such as "DPP-250" carry.
    */
   public enum Printers 	// Create an enum for types
   {
       NONE("NONE", 0), 
       DPP250("DPP250", 2),
       DPP350("DPP350", 3),
       DPP450("DPP450", 4),
       STAR("STAR", 6),
       WOOSIM("WOOSIM", 9),
       AZT("AZT", 11),
       WPP250("WPP250", 12),
       WPP350("WPP350", 13),
       WPP450("WPP450", 14);
       private String stringValue;
       private int intValue;
       private Printers(String toString, int value) {
           stringValue = toString;
           intValue = value;
       }
 
       @Override 
       public String toString() {
           return stringValue;
       }
       
       public int toInt() {
           return intValue;
       }
   }
   
   public static void UpdateViews(SQLiteDatabase db)
   {
	   try
	      {
			// ProductsDisplaySQL is pasted in as a column expression, so it must be set before
			// this runs. The left joins keep invoice lines that have no lot, no mapping or no item
			// number.
			String sql = "CREATE VIEW vwInvoiceDetails AS SELECT id.InvoiceNo, id.ProductID, id.Quantity, id.TaxAmt, id.Each, id.LineTotal, id.LastModifiedByID, id.LastModifiedDate, id.InvoiceDetailID, " +
					"id.RouteUpdate, id.DeviceLogID, id.LotID, id.ChargeTax, id.Credit, id.SaleTypeID, " +
					"inv.StockNo, inv.ProductDesc, " + ProductsDisplaySQL + " as Product, ifnull(l.LotNo,'') as LotNo, inv.BarCode, ifnull(pm.Barcode,'') as DEX_UPC, " +
					"ifnull(rp.ItemNumber,'') as ReddyItemNumber, inv.QuantityDecimals " +
					"FROM Invoices i " +
					"inner join InvoiceDetails id on i.InvoiceNo = id.InvoiceNo " +
					"inner join Inventory inv on id.ProductID = inv.ProductID " +
					"left outer join Lots l on l.lotid=id.lotid " +
					"left outer join vwReddyProducts rp on id.ProductID = rp.ProductID " +
					"left outer join EDIConfigurationProductMappings pm on id.ProductID=pm.ProductID and pm.EDIConfigurationID=2;";
			// The view is dropped first because CREATE VIEW fails when it already exists. If
			// creation then fails, the error is only logged and the view stays absent.
			db.execSQL("Drop View if exists vwInvoiceDetails");
			db.execSQL(sql);
	
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e, "Common.UpdateViews", Debugging);
		}
   }
   
   
   public static void AssignPrinterInformation()
   {
		   // The image-print activity is the default. Only a DPP printer on the original routine
		   // switches back, as shown below.
		   PrinterActivityName = "com.zenlatec.PrinterActivity_ImagePrint";
		   // SelectedPrinterName must not be null. An empty name skips matching and keeps the
		   // previous RM_Printer.
		   if(SelectedPrinterName.length() > 0)
		   {
			   if("STAR".equals(SelectedPrinterName.toUpperCase()))
			   {
				   SelectedPrinter = Printers.STAR;
				   PrinterWidthID = 3;
			   }
			   if("WOOSIM".equals(SelectedPrinterName.toUpperCase()))
			   {
				   SelectedPrinter = Printers.WOOSIM;
				   PrinterWidthID = DevicePrinterWidth;
			   }
	           if ("DPP-250".equals(SelectedPrinterName.toUpperCase()))
	           {
	               SelectedPrinter = Printers.DPP250;
	               PrinterWidthID = 2;
	           }
	           if ("DPP-350".equals(SelectedPrinterName.toUpperCase()))
	           {
	               SelectedPrinter = Printers.DPP350;
	               PrinterWidthID = 3;
	           }
	           if ("DPP-450".equals(SelectedPrinterName.toUpperCase()))
	           {
	               SelectedPrinter = Printers.DPP450;
	               PrinterWidthID = 4;
	           }
	           if ("WPP250".equals(SelectedPrinterName.toUpperCase()))
	           {
	               SelectedPrinter = Printers.WPP250;
	               PrinterWidthID = 2;
	           }
	           if ("WPP350".equals(SelectedPrinterName.toUpperCase()))
	           {
	               SelectedPrinter = Printers.WPP350;
	               PrinterWidthID = 3;
	           }
	           if ("WPP450".equals(SelectedPrinterName.toUpperCase()))
	           {
	               SelectedPrinter = Printers.WPP450;
	               PrinterWidthID = 4;
	           }
			   if("AZT".equals(SelectedPrinterName.toUpperCase()))
			   {
				   SelectedPrinter = Printers.AZT;
				   PrinterWidthID = 3;
			   }
	           RM_Printer = SelectedPrinterName.toUpperCase();
	           
	           
	           // Assign original API if user selects name with old
	           if (UseOriginalPrintRoutine && !RM_Printer.contains("OLD")) { RM_Printer = RM_Printer + "OLD"; }
	           // Any name containing "OLD" forces DPP350 at width 3 and turns the original routine
	           // on.
	           if (RM_Printer.contains("OLD")) { SelectedPrinter = Printers.DPP350; PrinterWidthID = 3; UseOriginalPrintRoutine = true; }
	           
	           
		   }
		   
		   // SelectedPrinter is never reset here, so a previous match survives an unmatched name.
		   // This fallback runs only while it is still NONE. The DPP and WPP checks do not
		   // uppercase, so RM_Printer must already be uppercase for those to match.
		   if(SelectedPrinter == Printers.NONE)
		   {
			   	if("STAR".equals(RM_Printer.replace(" ", "").toUpperCase())) { SelectedPrinter = Printers.STAR; PrinterWidthID = 3; }
			   	if("WOOSIM".equals(RM_Printer.toUpperCase())) { SelectedPrinter = Printers.WOOSIM; PrinterWidthID = DevicePrinterWidth; }
	            if("DPP-250".equals(RM_Printer)) { SelectedPrinter = Printers.DPP250; PrinterWidthID = 2; }
	            if("DPP-350".equals(RM_Printer)) { SelectedPrinter = Printers.DPP350; PrinterWidthID = 3; }
	            if("DPP-450".equals(RM_Printer)) { SelectedPrinter = Printers.DPP450; PrinterWidthID = 4; }
	            if("WPP250".equals(RM_Printer)) { SelectedPrinter = Printers.WPP250; PrinterWidthID = 2; }
	            if("WPP350".equals(RM_Printer)) { SelectedPrinter = Printers.WPP350; PrinterWidthID = 3; }
	            if("WPP450".equals(RM_Printer)) { SelectedPrinter = Printers.WPP450; PrinterWidthID = 4; }
	            if("AZT".equals(RM_Printer.replace(" ", "").toUpperCase())) { SelectedPrinter = Printers.AZT; PrinterWidthID = 3; }
	            
	            // Assign original API if user selects name with old
	            if (RM_Printer.contains("OLD")) { SelectedPrinter = Printers.DPP350; PrinterWidthID = 3; UseOriginalPrintRoutine = true; }
		   }
		   
		   // The check runs on RM_Printer, so "DPP-350OLD" qualifies.
		   if (RM_Printer.contains("DPP") && UseOriginalPrintRoutine)
		   {
			   PrinterActivityName = "com.zenlatec.PrinterActivity";
		   }
   }
   
   /**
    * MobileSettings keys are expected in uppercase, since lookups uppercase the name. A missing
    * key yields "".
    */
   public static String GetStringSettingValue(String SettingName)
   {
	   if(MobileSettings.containsKey(SettingName.toUpperCase())) { return MobileSettings.get(SettingName.toUpperCase()); }
	   return "";
   }
   
   public static boolean GetBooleanSettingValue(String SettingName)
   {
	   boolean result = false;
	   if(MobileSettings.containsKey(SettingName.toUpperCase()))
	   {
		   String toCompare = MobileSettings.get(SettingName.toUpperCase()).toUpperCase();
		   // Only "1", "YES" or "TRUE", in any case, count as true. A missing key or any other
		   // value is false.
		   if("1".equals(toCompare) || "YES".equals(toCompare) || "TRUE".equals(toCompare)){ result = true; }
	   }
	   return result;
   }
   
   public static int GetIntSettingValue(String SettingName)
   {
	   int result = 0;
	   if(MobileSettings.containsKey(SettingName.toUpperCase()))
	   {
		   String toCompare = MobileSettings.get(SettingName.toUpperCase()).toUpperCase();
		   // An unparsable value returns 0, the same result as a missing key.
		   try{ result = Integer.parseInt(toCompare); }
		   catch(Exception ex){ }
	   }
	   return result;
   }
   
   public static double GetDoubleSettingValue(String SettingName)
   {
	   double result = 0;
	   if(MobileSettings.containsKey(SettingName.toUpperCase()))
	   {
		   String toCompare = MobileSettings.get(SettingName.toUpperCase()).toUpperCase();
		   try{ result = Double.parseDouble(toCompare); }
		   catch(Exception ex){ }
	   }
	   return result;
   }
   
   public static void InitializeData(Context context)
   {
       SoundManager ss;
       SQLiteDatabase db;
       Cursor cu;
       try
       {
           ss = new SoundManager();
           ss.initSounds(context);
           ss.addSound(1, R.raw.new_delivery);
           ss.addSound(2, R.raw.osmium);
           
           db = dbh.getWritableDatabase();

           String sql = "Select LastInvoiceNo, LastDeviceLogID, PrinterWidthID, GPSEnabled, LocationID, TruckID, DeviceDesc, WebEnabled from Devices where DeviceID=" + DeviceID;
           cu = db.rawQuery(sql,null);
           // If no Devices row matches DeviceID, the previous static values remain. If several
           // match, the last row read wins.
           while (cu.moveToNext())
           {
               LastInvoiceNo = cu.getInt(0);
               CurrentDeviceLogID = cu.getInt(1);
        	   GPSEnabled = false;
               if(cu.getInt(3)==1){ GPSEnabled = true; }
               DeviceDefaultLocationID = cu.getInt(4);
               DeviceDefaultTruckID = cu.getInt(5);
               DeviceDescription = cu.getString(6);
               WebEnabled = false; if(cu.getInt(7)==1){ WebEnabled = true; }
           }
           cu.close();
   		
	   	   sql = "Select d.RepID, d.TruckNo, d.DeviceLogID, s.RepFName || ' ' || s.RepLName as DriverName, TruckLoadID " +
	       		"FROM DeviceLog d inner join SalesRep s on d.RepID = s.RepID where d.EndDateTime ='' order by d.DeviceLogID DESC";
	
	       AlreadyLoggedIn = false;
	       cu = db.rawQuery(sql,null);
	       // Open sessions are DeviceLog rows with an empty EndDateTime. Each row overwrites the
	       // driver fields and CurrentDeviceLogID, which replaces the value read from Devices
	       // above.
	       while(cu.moveToNext())
	       {
	    	   SelectedDriverID = cu.getString(0);
	    	   SelectedTruckID = cu.getString(1);
	    	   CurrentDeviceLogID = cu.getInt(2);
	    	   SelectedDriverName = cu.getString(3);
	    	   SelectedTruckLoadID = cu.getString(4);
	    	   AlreadyLoggedIn = true;
	       }
	       cu.close();

	       if(AlreadyLoggedIn) { showDialog("RouteMobile Build Date\n" + RouteMobileBuildDate + "\n\nYou are still logged in from the last session.\n\nDO NOT USE ROUTEMOBILE WHILE DRIVING!", "Continuing Session", context); }
           
           
           Boolean InvoiceDBUpdated = false;
           
           // Highest invoice number already used by this device
           sql = "Select  Max(Substr(InvoiceNo,5,length(InvoiceNo)-4)) from invoices where DeviceID=" + DeviceID + " and Substr(InvoiceNo,1,2)='" + DeviceID +"' and invoiceno<>replace(invoiceno,'-','')";
           int iLastInvoice;
           cu = db.rawQuery(sql,null);
           while (cu.moveToNext())
           {
        	   if(!cu.isNull(0))
        	   {
	        	   iLastInvoice=cu.getInt(0);
	               if (iLastInvoice>LastInvoiceNo)
	               {
	                   LastInvoiceNo=iLastInvoice;
	                   InvoiceDBUpdated = true;
	               }
        	   }
           }
           cu.close();
           
           cu = db.rawQuery("select count(*) from Disclaimers",null);
           while(cu.moveToNext())
	       {
        	   if(cu.getInt(0) == 0) { DisclaimersUsed = false; }
        	   else { DisclaimersUsed = true; }
	       }
	       cu.close();
           
           //If local storage has higher value use that
           SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationContext);
           HighestInvoiceNoSaved = prefs.getInt("HighestInvoiceNoSaved", 0);
           // The counter only moves up. The higher of the Devices row, the invoices table and the
           // saved preference wins.
           if (HighestInvoiceNoSaved>LastInvoiceNo) { LastInvoiceNo=HighestInvoiceNoSaved; InvoiceDBUpdated = true; }
           
           // Devices is written back only when the counter was raised, and it must happen before
           // db.close() below.
           if(InvoiceDBUpdated)
           {
	           sql = "Update Devices Set LastInvoiceNo=" + LastInvoiceNo +" Where DeviceID=" + DeviceID;
	           db.execSQL(sql);
           }
           
           // This must run while db is still open. It depends on SelectedPrinter, so
           // AssignPrinterInformation has to run first. With no matching printer it returns before
           // reading SystemData, and the company fields keep their previous values.
           CreateCompanyLogoFiles(context, db);

           //Put list of warehouses in this drop down
           WarehousesDisplay = new ArrayList<ItemDisplay>();
           ItemDisplay id = new ItemDisplay(0, "All Warehouses");
			WarehousesDisplay.add(id);
			
           sql = "Select LocationID as _id, LocationDesc as Display from Locations where Truck=0 and IsTrailer=0 and IsTractor=0 Order By LocationDesc COLLATE NOCASE";
           cu=db.rawQuery(sql,null);
           while(cu.moveToNext())
	       {
        	   id = new ItemDisplay(cu.getInt(0), cu.getString(1));
    			WarehousesDisplay.add(id);
    	   }
           cu.close();
           
           LinkedProducts = new ArrayList<LinkedPricingProducts>();
           sql = "Select ProductID1, ProductID2 from LinkedPricingProducts";
           cu = db.rawQuery(sql,null);
           while(cu.moveToNext())
	       {
        	   LinkedPricingProducts lp = new LinkedPricingProducts(cu.getInt(0), cu.getInt(1));
        	   LinkedProducts.add(lp);
    	   }
           cu.close();
           
           db.close();
           
           // SaleTypeDisplay is created before the split calls, so a failure in parsing leaves it
           // empty rather than null.
           SaleTypeDisplay = new ArrayList<ItemDisplay>();
           String[] toParse = SaleTypeNames.split(",");
           String[] toRemove = RM_SaleTypesToHide.split(",");
           
           boolean ShowNormal = true, ShowReplace = true, ShowRefund = true, ShowReturn = true;
           
           // The hide list holds sale type ids 1 to 4, separated by commas, and surrounding spaces
           // are ignored.
           for(String s:toRemove)
       	   {
        		if("1".equals(s.trim())) { ShowNormal = false; }
        		if("2".equals(s.trim())) { ShowReplace = false; }
        		if("3".equals(s.trim())) { ShowRefund = false; }
        		if("4".equals(s.trim())) { ShowReturn = false; }
       	   }
           
           // Custom names are used only when exactly four are given, in id order 1 to 4. Any other
           // count falls back to the built-in names.
           if(toParse.length==4) 
           {
        	   // here we want to show the items in the correct order... []0=Normal, 1=Replace, 2=Refund, 3=Return
        	   if(ShowNormal) { SaleTypeDisplay.add(new ItemDisplay(1, toParse[0])); } 
        	   if(ShowReplace) { SaleTypeDisplay.add(new ItemDisplay(2, toParse[1])); } 
        	   if(ShowRefund) { SaleTypeDisplay.add(new ItemDisplay(3, toParse[2]));}
        	   if(ShowReturn) { SaleTypeDisplay.add(new ItemDisplay(4, toParse[3]));}
           }
           else 
           {   
        	   if(ShowNormal) { SaleTypeDisplay.add(new ItemDisplay(1, "Normal")); }
        	   if(ShowReplace) { SaleTypeDisplay.add(new ItemDisplay(2, "Replace")); } 
        	   if(ShowRefund) { SaleTypeDisplay.add(new ItemDisplay(3, "Refund")); }
        	   if(ShowReturn) { SaleTypeDisplay.add(new ItemDisplay(4, "Return")); }
           }

       }
       catch (Exception ex)
       {
           ErrorLog.LogError(ex, "Common: InitializeData", true);
       }
   }

   public static void CreateCompanyLogoFiles(Context context, SQLiteDatabase db)
   {
	   // Only AZT gets black-and-white conversion. The other listed printers write the raw bytes,
	   // and any printer not listed aborts with a dialog.
	   boolean IsBlackWhitePrint = false;
	   switch (SelectedPrinter)
	   {
	   	case AZT:
           IsBlackWhitePrint = true;
           break;
       case WPP250:
       case WPP350:
       case WPP450:
   	   case WOOSIM:
       case STAR:
   	   case DPP250:
   	   case DPP350:
   	   case DPP450:
           break;
       default:
   	       showDialog("RouteMobile could not locate a print machine that matches your currently selected printer.", "Failed To Print", context);
           return;
	   }
	   
	   byte[] filebytearray = null;
	   String sql = "SELECT CompanyName, StreetAddress, City, State, Zip, PhoneNo, FaxNo, DefSysCustomerID, SystemID, DefInvLocationID, SignatureNote, NumDecPlacesInEachField, CompanyLogo, DefInvComments FROM SystemData;";
	   Cursor cu = db.rawQuery(sql,null);
	   // SystemData is read as a single row. If there are several, the last row wins.
	   while(cu.moveToNext())
	   {
		   CompanyName = cu.getString(0);
		   StreetAddress = cu.getString(1);
		   City = cu.getString(2);
		   State = cu.getString(3);
		   Zip = cu.getString(4);
		   PhoneNo = cu.getString(5);
		   FaxNo = cu.getString(6);
		   DefSysCustomerID = cu.getInt(7);
		   SystemID = cu.getInt(8);
		   DefInvLocationID = cu.getInt(9);
		   SignatureNote = cu.getString(10);
           NumDecPlacesInEachField = cu.getInt(11);
		   filebytearray = cu.getBlob(12);
		   DefInvComments = cu.getString(13);
	   }
	   cu.close();
	   
       // A stored value of 0 means the default of 2 decimal places.
       if(NumDecPlacesInEachField==0) { NumDecPlacesInEachField=2; }
       
       if (filebytearray != null)
       {
		try
   		{	
   			if(IsBlackWhitePrint)
   			{   
   				convertImageBytesToBlackAndWhiteAndSaveToFile(context, filebytearray, "CompanyLogo");
   			}
   			else
   			{
				FileOutputStream fos = context.openFileOutput("CompanyLogo", Context.MODE_PRIVATE);
				fos.write(filebytearray);
				fos.close();
   			}
   		}
   		catch(Exception ex)
   		{
   			showDialog("Failed To Create Company Logo For Printing", "File Creation Failed", context);
   		}
       }
       
       // One logo file per bill-from record
       cu = db.rawQuery("SELECT LogoFileName, CompanyLogo FROM BillFromInfo;", null);
       while(cu.moveToNext())
       {
    	   String filename = cu.getString(0);
    	   byte[] logobytearray = null;
    	   // A column that cannot be read as a blob is treated as no logo, and no file is written
    	   // for that record.
    	   try { logobytearray = cu.getBlob(1); }
    	   catch(Exception ex) { }
    	   
    	   if (logobytearray != null)
    	   {
    		   try
    		   {
    			   if(IsBlackWhitePrint)
    			   {
    				   convertImageBytesToBlackAndWhiteAndSaveToFile(context, logobytearray, filename);
    			   }
    			   else
    			   {
    				   FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
    				   fos.write(logobytearray);
    				   fos.close();
    			   }
    		   }
    		   catch(Exception ex)
    		   {
    			   showDialog("Failed To Create Company Logo For Printing. Filename: " + filename, "File Creation Failed", context);
    			   // Fall back to the main company logo
    			   try
    			   {
    				   if(IsBlackWhitePrint)
    				   {
    					   convertImageBytesToBlackAndWhiteAndSaveToFile(context, filebytearray, filename);
    				   }
    				   else if (filebytearray != null)
    				   {
    					   FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
    					   fos.write(filebytearray);
    					   fos.close();
    				   }
    			   }
    			   catch(Exception ex2) { }
    		   }
    	   }
       }
       cu.close();
     }
   
   public static Boolean IsUpdateAvailable()
   {
	   String webVersion;
	   try {
		   ToastOnMainForm("RouteMobile Is Checking For Updates...", Toast.LENGTH_LONG);
		   // Dots and spaces are stripped so that the same form is sent and compared. For example,
		   // "5.0.10 F" becomes "5010F".
		   String localVersion = RouteMobileVersion.replace(".", "").replace(" ", "");
		   webVersion = GetCurrentRouteMobileVersionAvailable();
		   
		   // Versions are compared as strings, ignoring case, not as numbers. An empty web
		   // version, which is returned on any failure, sorts below the local one, so failures
		   // report "Up To Date". A positive result means the server string sorts higher, e.g.
		   // "5011A" against "5010F".
		   int intCompare = webVersion.compareToIgnoreCase(localVersion);
		   
		   if(intCompare == 0) { ToastOnMainForm("RouteMobile Is Up To Date...", Toast.LENGTH_LONG);return false; }
		   else if(intCompare < 0) { ToastOnMainForm("RouteMobile Is Up To Date...", Toast.LENGTH_LONG); return false; }
		   else { ToastOnMainForm("RouteMobile Update Version " + webVersion + " Is Available For Downloaded...", Toast.LENGTH_LONG); return true; }
		   
	   } catch (Exception ex) {
		   ErrorLog.LogError(ex, "Common: IsUpdateAvailable", false);
		   return false;
	   }
   }
   
   public static String GetCurrentRouteMobileVersionAvailable() {
		String webResponse;
		try {
			// Without a network the method returns "", which IsUpdateAvailable treats as up to
			// date.
			if(!isNetworkAvailable(RMV.MainForm)) { return ""; }
			
			
			String toSend = RouteMobileVersion.replace(".", "").replace(" ", "");
			String Command = "GetRouteMobileUpdateVersion";
			
			SoapObject request = new SoapObject(NAMESPACE, Command);
   			request.addProperty("DeviceString", android_id);
   			request.addProperty("CurrentRouteMobileVersion", toSend); 
   			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;	
			envelope.setOutputSoapObject(request);
       
			HttpTransportSE androidHttpTransport = new HttpTransportSE(WebserviceURL, timeout);
			String soapAction = NAMESPACE + Command;
       
			try {
				androidHttpTransport.call(soapAction, envelope);
				webResponse = String.valueOf(envelope.getResponse());
			} catch (Exception ex) {
				// Switch to the next webservice URL and retry once
				if ((WebserviceURLs.size() == (CurrentURLIndex + 1))) {
					CurrentURLIndex = 0;
					WebserviceURL = WebserviceURLs.get(0);
				} else {
					CurrentURLIndex = (CurrentURLIndex + 1);
					WebserviceURL = WebserviceURLs.get(CurrentURLIndex);
				}
			
				androidHttpTransport = new HttpTransportSE(WebserviceURL, timeout);
				soapAction = NAMESPACE + Command;
				androidHttpTransport.call(soapAction, envelope);
				webResponse = String.valueOf(envelope.getResponse());
			}
       
			// An empty reply and "anyType{}", which is how ksoap2 prints an empty response, both
			// count as no version available.
			if("".equals(webResponse) || "anyType{}".equals(webResponse)) {return ""; }
			else { return webResponse; }
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "Common: GetUpdateURL", false);
			return "";
		}
	}
}
