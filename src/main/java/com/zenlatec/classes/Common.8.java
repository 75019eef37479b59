package com.zenlatec.classes;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import org.xmlpull.v1.XmlSerializer;

/**
 * Every method here writes into a serializer the caller already owns. Each one expects output to
 * be set and the serializer to be at a point where a child element may start. The grouping
 * elements are emitted as siblings in whatever order the caller calls them.
 */
public class Common extends Application {

	/**
	 * Set to true by any method here that writes a pending row. This class never sets it back to
	 * false, so it stays true until other code clears it.
	 */
	public static boolean		UploadRequired;
	public static String SelectedTruckID;
	
	/**
	 * Writes RouteMobileLogs rows flagged RouteUpdate=1 as RMLog elements inside one AllRMLogs
	 * element.
	 */
	private static void AssignPendingRouteMobileLogs(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		
		try
		{
	    	// Select * with positional getString(0..7) depends on the table's physical column
	    	// order. Adding or reordering columns in RouteMobileLogs shifts every attribute below.
	    	temp=tempDB.rawQuery("Select * From RouteMobileLogs where RouteUpdate=1",null);
	    	while(temp.moveToNext())
	    	{
	    		// The wrapper is opened lazily on the first row, so an empty result writes nothing
	    		// at all. The matching endTag is guarded by the same flag, which keeps the XML
	    		// balanced.
	    		if (Simul) {
	    			Xml.startTag("","AllRMLogs");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		Xml.startTag("","RMLog");
	    		Xml.attribute("","DeviceDateTime",temp.getString(0));
	    		Xml.attribute("","DeviceID",temp.getString(1));
	    		Xml.attribute("","DeviceLogID",temp.getString(2));
	    		Xml.attribute("","TruckID",temp.getString(3));
	    		Xml.attribute("","DriverID",temp.getString(4));
	    		Xml.attribute("","TruckLoadID",temp.getString(5));
	    		Xml.attribute("","Header",temp.getString(6));
	    		Xml.attribute("","Message",temp.getString(7));
	    		Xml.endTag("","RMLog");
	    	}
	    	temp.close();
			if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","AllRMLogs");
		}
		catch(Exception e)
		{
			// Failures are logged and swallowed. The caller gets no signal and carries on writing
			// the next section.
			ErrorLog.LogError(e,"Common: AssignPendingRouteMobileLogs",true);
		}
	}
	
	/**
	 * Attribute positions 0..9 must follow the SELECT list order, not the table order.
	 */
	private static void AssignPendingTruckLog(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		
		try
		{
			temp=tempDB.rawQuery("SELECT DeviceID, DeviceLogID, RepID, LogDateTime, Odometer, Gallons, Dollars, LogDate, LogTime, State" +
								" FROM TruckLogs where RouteUpdate=1",null);
	    	while(temp.moveToNext())
	    	{
	    		if (Simul) {
	    			Xml.startTag("","AllTruckLogs");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		Xml.startTag("","TruckLog");
	    		Xml.attribute("","DeviceID",temp.getString(0));
	    		Xml.attribute("","DeviceLogID",temp.getString(1));
	    		Xml.attribute("","RepID",temp.getString(2));
	    		Xml.attribute("","LogDateTime",temp.getString(3));
	    		Xml.attribute("","Odometer",temp.getString(4));
	    		Xml.attribute("","Gallons",temp.getString(5));
	    		Xml.attribute("","Dollars",temp.getString(6));
	    		Xml.attribute("","LogDate",temp.getString(7));
	    		Xml.attribute("","LogTime",temp.getString(8));
	    		Xml.attribute("","State",temp.getString(9));
	    		Xml.endTag("","TruckLog");
	    	}
	    	temp.close();
	    	if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","AllTruckLogs");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignPendingTruckLog",true);
		}
	}
	
	/**
	 * Sends every inventory row for the selected truck, whether or not it has RouteUpdate set. If
	 * SelectedTruckID is null, String.valueOf binds the text "null" instead of failing.
	 */
	private static void AssignTruckInventory(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		
		try
		{
			// Truck ID is bound as a parameter rather than concatenated into the SQL
			temp=tempDB.rawQuery("SELECT DeviceID, LocationID, ProductID, LotID, Current, QtyLoaded, QtyRemaining, " +
								"CopiedFromHost, InventoryLocationsKey, LPLNo, RepID, LoadTime " +
								"FROM TruckInventory where LocationID=?", new String[] { String.valueOf(SelectedTruckID) });
	    	while(temp.moveToNext())
	    	{
	    		if (Simul) {
	    			Xml.startTag("","AllTruckInventory");
	    			Simul=false;
	    		}
	    		
	    		// This section does not touch UploadRequired, so inventory rows alone never mark
	    		// an upload as required.
	    		Xml.startTag("","TruckInv");
	    		Xml.attribute("","DeviceID",temp.getString(0));
	    		Xml.attribute("","LocationID",temp.getString(1));
	    		Xml.attribute("","ProductID",temp.getString(2));
	    		Xml.attribute("","LotID",temp.getString(3));
	    		Xml.attribute("","Current",temp.getString(4));
	    		Xml.attribute("","QtyLoaded",temp.getString(5));
	    		Xml.attribute("","QtyRemaining",temp.getString(6));
				Xml.attribute("","CopiedFromHost",temp.getString(7));
				Xml.attribute("","InventoryLocationsKey",temp.getString(8));
				Xml.attribute("","LPLNo",temp.getString(9));
				Xml.attribute("","RepID",temp.getString(10));
				Xml.attribute("","LoadTime",temp.getString(11));
	    		Xml.endTag("","TruckInv");
	    	}
	    	temp.close();
	    	if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","AllTruckInventory");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignTruckInventory",true);
		}
	}
	
	/**
	 * Returns true only if at least one transaction element was written. An empty table gives
	 * false. A query failure before the first row also gives false, because the exception is
	 * caught here.
	 */
	private static boolean AssignInventoryTransactions(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		boolean returnVal=false;
		try
		{
	    	// The ifnull defaults keep the numeric columns from reading back as null, so getString
	    	// yields "0" or "" instead. FromLocationID defaults to the text '0' while the others
	    	// default to integer 0, and both serialize as "0".
	    	temp=tempDB.rawQuery("SELECT TransactionID, ifnull(ProductID,0) as ProductID, ifnull(LotID,0) as LotID, ifnull(TransTypeID,0) as TransTypeID, " +
								"ifnull(FromLocationID,'0') as FromLocationID, ifnull(ToLocationID,0) as ToLocationID, ifnull(RepID,0) as RepID, " +
								"TransDateTime, ifnull(Quantity,0) as Quantity, ifnull(Reason,'') as Reason " +
								"FROM InventoryTransactions where RouteUpdate=1",null);
	    	while(temp.moveToNext())
	    	{
	    		if (Simul) {
	    			Xml.startTag("","AllInvTrans");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		returnVal=true;
	    		Xml.startTag("","InvTrans");
	    		Xml.attribute("","TransactionID",temp.getString(0));
	    		Xml.attribute("","ProductID",temp.getString(1));
	    		Xml.attribute("","LotID",temp.getString(2));
	    		Xml.attribute("","TransTypeID",temp.getString(3));
	    		Xml.attribute("","FromLocationID",temp.getString(4));
	    		Xml.attribute("","ToLocationID",temp.getString(5));
	    		Xml.attribute("","RepID",temp.getString(6));
	    		Xml.attribute("","TransDateTime",temp.getString(7));
	    		Xml.attribute("","Quantity",temp.getString(8));
	    		Xml.attribute("","Reason",temp.getString(9));	    		
	    		Xml.endTag("","InvTrans");
	    		returnVal=true;
	    	}
	    	temp.close();
	    	
			if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","AllInvTrans");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignInventoryTransactions",true);
		}
		// If an exception is thrown after some rows were written, this still returns true.
		return returnVal;
	}
	
	private static void AssignPendingParLevel(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		
		try
		{
	    	temp=tempDB.rawQuery("SELECT CustomerID, ProductID, ParLevel, Capacity, Minimum FROM ParLevels where RouteUpdate=1",null);
	    	while(temp.moveToNext())
	    	{
	    		if (Simul) {
	    			Xml.startTag("","AllPar");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		Xml.startTag("","Par");
	    		Xml.attribute("","CustomerID",temp.getString(0));
	    		Xml.attribute("","ProductID",temp.getString(1));
	    		Xml.attribute("","ParLevel",temp.getString(2));
	    		Xml.attribute("","Capacity",temp.getString(3));
	    		Xml.attribute("","Minimum",temp.getString(4));
	    		Xml.endTag("","Par");
	    	}
	    	temp.close();
	    	
			if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","AllPar");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignPendingParLevel",true);
		}
	}
	
	private static void AssignPendingEquipment(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		
		try
		{
	    	temp=tempDB.rawQuery("SELECT Equip_ID, EquipmentNo, Equip_Desc, Equip_TypeID, Equip_Manf, Equip_Model, Equip_Notes, Rental_Rate, " +
					"Serial_Number, Location_Desc, Barcode FROM Equipment where RouteUpdate=1",null);
	    	while(temp.moveToNext())
	    	{
	    		if (Simul) {
	    			Xml.startTag("","AllEquip");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		Xml.startTag("","Equip");
	    		Xml.attribute("","Equip_ID",temp.getString(0));
	    		Xml.attribute("","EquipmentNo",temp.getString(1));
	    		Xml.attribute("","Equip_Desc",temp.getString(2));
	    		Xml.attribute("","Equip_TypeID",temp.getString(3));
	    		Xml.attribute("","Equip_Manf",temp.getString(4));
	    		Xml.attribute("","Equip_Model",temp.getString(5));
	    		Xml.attribute("","Equip_Notes",temp.getString(6));
	    		Xml.attribute("","Rental_Rate",temp.getString(7));
	    		Xml.attribute("","Serial_Number",temp.getString(8));
	    		Xml.attribute("","Location_Desc",temp.getString(9));
	    		Xml.attribute("","Barcode",temp.getString(10));
	    		Xml.endTag("","Equip");
	    	}
	    	temp.close();
	    	
			if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","AllEquip");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignPendingEquipment",true);
		}
	}
	
	private static void AssignPendingEquipmentSpecs(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		
		try
		{
	    	temp=tempDB.rawQuery("SELECT Equip_ID, SpecDescID, SpecValue, EquipmentSpecsKey FROM EquipmentSpecs where RouteUpdate=1",null);
	    	while(temp.moveToNext())
	    	{
	    		if (Simul) {
	    			Xml.startTag("","AllEquipSpecs");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		Xml.startTag("","EquipSpec");
	    		Xml.attribute("","Equip_ID",temp.getString(0));
	    		Xml.attribute("","SpecDescID",temp.getString(1));
	    		Xml.attribute("","SpecValue",temp.getString(2));
	    		Xml.attribute("","EquipmentSpecsKey",temp.getString(3));
	    		Xml.endTag("","EquipSpec");
	    	}
	    	temp.close();
	    	
			if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","AllEquipSpecs");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignPendingEquipmentSpecs",true);
		}
	}
	
	private static void AssignPendingEquipmentLocations(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		
		try
		{
	    	temp=tempDB.rawQuery("SELECT Equip_ID, CustomerID, StartDate, EndDate, NextBillingDate FROM EquipmentLocation where RouteUpdate=1",null);
	    	while(temp.moveToNext())
	    	{
	    		if (Simul) {
	    			Xml.startTag("","AllEquipLoc");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		Xml.startTag("","EquipLoc");
	    		Xml.attribute("","Equip_ID",temp.getString(0));
	    		Xml.attribute("","CustomerID",temp.getString(1));
	    		Xml.attribute("","StartDate",temp.getString(2));
	    		String EndDate = temp.getString(3);
	    		// Empty, "0" and null end dates all go out as "". For example, a stored 0 is sent
	    		// as EndDate="".
	    		if ("".equals(EndDate) ||
	    			"0".equals(EndDate) ||
	    			EndDate == null)
	    				EndDate = "";
	    		Xml.attribute("","EndDate",EndDate);
	    		Xml.endTag("","EquipLoc");
	    	}
	    	temp.close();
	    	
			if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","AllEquipLoc");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignPendingEquipmentLocations",true);
		}
	}
	
	private static void AssignDeliveries(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		
		try
		{
			// This must run before the select below. It sets RouteUpdate on every HotShot whose
			// arrival or departure changed, so those deliveries are picked up in this same pass.
			tempDB.execSQL("Update HotShots Set RouteUpdate =1 where HotShotID in " +
					"(select HotShotID from HotShotArriveDepart where ArrivalUpdated=1 or DepartureUpdated=1)");
			
			// Rows with HotShotID of 0 or less are never sent, even when flagged.
			temp=tempDB.rawQuery("Select HotShotID, WhenDeviceAcknowledged, WhenCompleted, InvoiceNo, Arrival, Departure " +
					"from HotShots where RouteUpdate=1 and HotShotID>0", null);
	    	while(temp.moveToNext())
	    	{	    		
	    		if (Simul) {
	    			Xml.startTag("","AllDeliveries");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		Xml.startTag("","Delivery");
	    		Xml.attribute("","HotShotID",temp.getString(0));
	    		String WhenDeviceAcknowledged = temp.getString(1);
	    		// A stored "0" means the value is not set and is sent as "". Only the exact string
	    		// "0" is replaced; any other value passes through as read.
	    		if ("0".equals(WhenDeviceAcknowledged))
	    			WhenDeviceAcknowledged = "";
	    		Xml.attribute("","WhenDeviceAcknowledged",WhenDeviceAcknowledged);
	    		
	    		String WhenCompleted = temp.getString(2);
	    		if ("0".equals(WhenCompleted))
	    			WhenCompleted = "";
	    		Xml.attribute("","WhenCompleted",WhenCompleted);
	    		
	    		String InvoiceNo = temp.getString(3);
	    		if ("0".equals(InvoiceNo))
	    			InvoiceNo = "";
	    		Xml.attribute("","InvoiceNo",InvoiceNo);
	    		
	    		String Arrival = temp.getString(4);
	    		if ("0".equals(Arrival))
	    			Arrival = "";
	    		Xml.attribute("","Arrival",Arrival);
	    		
	    		String Departure = temp.getString(5);
	    		if ("0".equals(Departure))
	    			Departure = "";
	    		Xml.attribute("","Departure",Departure);
	    		
	    		Xml.endTag("","Delivery");
	    	}
	    	temp.close();
	    	
			if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","AllDeliveries");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignDeliveries",true);
		}
	}
	
	private static void AssignCustomerAddresses(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		
		try
		{
	    	// Attribute names come from the result's column names. Renaming or aliasing a column
	    	// in this SELECT changes the XML attribute name the receiver sees.
	    	temp=tempDB.rawQuery("SELECT AddressID, CustomerID, AddressName, Address1, Address2, City, State, Zip, Active, Latitude, Longitude, " +
	    			"WarehouseID, InvoiceComments, DeliveryInfo, PONumber, ContactInfo, EmailInvoiceTo, DeviceGeocoded " +
	    			"FROM\tCustomerAddresses " +
					"where RouteUpdate=1",null);
	    	while(temp.moveToNext())
	    	{
	    		if (Simul) {
	    			Xml.startTag("","CustomerAddresses");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		Xml.startTag("","CustomerAddress");
	    		
	    		for (int i=0;i<temp.getColumnCount();i++)
	    		{
	    			Xml.attribute("",temp.getColumnName(i),temp.getString(i));
	    		}
	    		
	    		Xml.endTag("","CustomerAddress");
	    	}
	    	temp.close();
	    	
			if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","CustomerAddresses");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignCustomerAddresses",true);
		}
	}
	
	/**
	 * Writes each flagged HotShotsSync row as a DeliverySync element. Each one nests its flagged
	 * detail lines and prepayments.
	 */
	private static void AssignDeliveriesSync(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp,details;
		boolean Simul=true;
		
		try
		{
	    	temp=tempDB.rawQuery("Select HotShotID, CustomerID, WhenAccepted, Comment, EnteredByID, AssignedToDeviceID, Cancelled, Priority, " +
					"ContactInfo, IsHotShot,\t" +
					"HotShotMinutes, AddressName, Address1, Address2, City, State, Zip, Latitude, Longitude, TruckLoadID, WhenDue, PONumber, " +
					"InvoiceComments, OrderedBy, CountDownTimerThreshold, MerchandiseAmt, TaxAmt, OrderTotal, LockPricing, EmailInvoiceTo, " +
					"PaymentID, PrePayAmount, PaymentTypeID, CheckNoApprovalCode, CreditCardID, InvoiceNo " +
					"from HotShotsSync where RouteUpdate=1",null);
	    	while(temp.moveToNext())
	    	{
	    		if (Simul) {
	    			Xml.startTag("","SyncDeliveries");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		Xml.startTag("","DeliverySync");
	    		// Read before the attribute loop so the child queries below can filter on this
	    		// delivery's ID.
	    		String HotShotID =temp.getString(0);
	    		for (int i=0;i<temp.getColumnCount();i++)
	    		{
	    			// As with addresses, the attribute names follow the SELECT column names
	    			// exactly.
	    			Xml.attribute("",temp.getColumnName(i),temp.getString(i));
	    		}
	    		
	    		//Assign delivery details
	    		Xml.startTag("","DeliveryDetails");
	    		// One query is run per parent row, and the cursor is closed before the same
	    		// variable is reused for the prepay query.
	    		details=tempDB.rawQuery("SELECT HotShotDetailID, HotShotID, ProductID, Quantity, ChargeTax, Comment, UnitPrice, MerchandiseAmt, " +
						"TaxAmt, SaleTypeID " +
						"FROM HotShotDetailsSync where RouteUpdate=1 and HotShotID=" + HotShotID,null);
	    		
	    		while(details.moveToNext())
		    	{		    		
		    		Xml.startTag("","DeliveryDetail");
		    		
		    		for (int i=0;i<details.getColumnCount();i++)
		    			Xml.attribute("",details.getColumnName(i),details.getString(i));
		    		
		    		Xml.endTag("","DeliveryDetail");
		    	}
		    	details.close();
		    	// Unlike the top-level wrappers, DeliveryDetails and PrePays are always written,
		    	// even with no child rows. A delivery with no lines still carries empty
		    	// DeliveryDetails and PrePays elements.
		    	Xml.endTag("","DeliveryDetails");
		    	
		    	//Assign Prepays
		    	Xml.startTag("","PrePays");
	    		details=tempDB.rawQuery("SELECT HotShotID, CustomerID, PaymentDate, PaymentTotal, RepID, PaymentTypeID, CheckNoApprovalCode, " +
	    							"PaymentID " +
						"FROM PrePay where RouteUpdate=1 and HotShotID=" + HotShotID,null);
	    		
	    		while(details.moveToNext())
		    	{		    		
		    		Xml.startTag("","PrePay");
		    		
		    		for (int i=0;i<details.getColumnCount();i++)
		    			Xml.attribute("",details.getColumnName(i),details.getString(i));
		    		
		    		Xml.endTag("","PrePay");
		    	}
		    	details.close();
		    	Xml.endTag("","PrePays");

		    	Xml.endTag("","DeliverySync");
	    	}
	    	temp.close();
	    	
			if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","SyncDeliveries");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignDeliveriesSync",true);
		}
	}
	
	/**
	 * The ifnull defaults send '' for missing text and date fields and 0 for a missing RepID.
	 */
	private static void AssignReminders(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		
		try
		{
			temp=tempDB.rawQuery("Select CustomerID, WhenCreated, ifnull(Reminder,'') as Reminder, ifnull(WhenAcknowledged,'') as WhenAcknowledged, " +
					"ifnull(WhenCancelled,'') as WhenCancelled, ifnull(RepID,0) as RepID, ifnull(DueDate,'') as DueDate from Reminders " +
					" where RouteUpdate=1", null);
	    	while(temp.moveToNext())
	    	{	    		
	    		if (Simul) {
	    			Xml.startTag("","AllReminders");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		Xml.startTag("","Rem");
	    		Xml.attribute("","CustomerID",temp.getString(0));
	    		Xml.attribute("","WhenCreated",temp.getString(1));
	    		Xml.attribute("","Reminder",temp.getString(2));
	    		Xml.attribute("","WhenAcknowledged",temp.getString(3));
	    		Xml.attribute("","WhenCancelled",temp.getString(4));
	    		Xml.attribute("","RepID",temp.getString(5));
	    		Xml.attribute("","DueDate",temp.getString(6));
	    		Xml.endTag("","Rem");
	    	}
	    	temp.close();
	    	
			if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","AllReminders");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignReminders",true);
		}
	}
	
	
	private static void AssignErrors(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		
		try
		{
			// Missing messages go out as '' rather than null. TimeDateStamp, DeviceID and
			// DeviceString are read as stored.
			temp=tempDB.rawQuery("Select TimeDateStamp, DeviceID, DeviceString, ifnull(ErrMessage,'') as ErrMessage, " +
					"ifnull(UserMessage,'') as UserMessage from Errors  where RouteUpdate=1", null);
	    	while(temp.moveToNext())
	    	{	    		
	    		if (Simul) {
	    			Xml.startTag("","AllErrors");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		Xml.startTag("","Err");
	    		Xml.attribute("","TimeDateStamp",temp.getString(0));
	    		Xml.attribute("","DeviceID",temp.getString(1));
	    		Xml.attribute("","DeviceString",temp.getString(2));
	    		Xml.attribute("","ErrMessage",temp.getString(3));
	    		Xml.attribute("","UserMessage",temp.getString(4));
	    		Xml.endTag("","Err");
	    	}
	    	temp.close();
	    	
			if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","AllErrors");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignErrors",true);
		}
	}
	
	
	private static void AssignDeviceUpdatesCompleted(SQLiteDatabase tempDB, XmlSerializer Xml)
	{
		Cursor temp;
		boolean Simul=true;
		
		try
		{
			// Every row in DeviceUpdatesReturn is sent, with no RouteUpdate filter. Each upload
			// includes the whole table as long as its rows remain.
			temp=tempDB.rawQuery("Select ID from DeviceUpdatesReturn", null);
	    	while(temp.moveToNext())
	    	{	    		
	    		if (Simul) {
	    			Xml.startTag("","AllDeviceUpdatesReturned");
	    			Simul=false;
	    		}
	    		
	    		UploadRequired=true;
	    		Xml.startTag("","DUR");
	    		Xml.attribute("","ID",temp.getString(0));
	    		Xml.endTag("","DUR");
	    	}
	    	temp.close();
	    	
			if (!Simul)	//If there was data in the table/Query
				Xml.endTag("","AllDeviceUpdatesReturned");
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e,"Common: AssignDeviceUpdatesCompleted",true);
		}
	}
	
}
