package com.zenlatec.classes;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Application-wide static state. The Current* fields describe the one invoice being worked on, and
 * the methods below read and replace them.
 */
public class Common extends Application {

	public static boolean RM_RestrictToParLevels;
	public static String RM_DateFormat;
	
	public static String ProductsDisplaySQL;
	
	public static DatabaseHelper dbh;

	public static Customer CurrentCustomer;
	public static Invoice CurrentInvoice;
	public static List<InvoiceDetail> CurrentInvoiceDetails;
	public static InvoiceSig CurrentInvoiceSig;
	
	public static String SelectedTypeOfInvoice;
	public static String DeviceID;
	public static String SelectedDriverID;
	
	public static List<ItemDisplay> InventoryStockNoDisplayParLevels;
	public static List<ItemDisplay> InventoryDescriptionDisplayParLevels;
	
	public static List<ItemDisplay> PaymentTypeDisplay;
	public static int CurrentDeviceLogID;
	
	public static String DefaultPaymentType;
	public static int DefaultPaymentTypeID;
	
	public static String ChargePaymentType;
	public static int ChargePaymentTypeID;
	
	public static String DefInvComments;
	
	public static String DefaultScheduledDeliveryTimeBegin;
	public static String DefaultScheduledDeliveryTimeEnd;
	
	/**
	 * The int codes match the DEXStatus CASE in LoadInvoice: 0 none, 1 attempted, 2 success, 3
	 * failure, 4 cancelled.
	 */
	public enum ProcessStatus {
		NONE ("NONE", 0),
		Attempted ("Attempted", 1),
		Success ("Success", 2),
		Failure ("Failure", 3),
		Cancelled ("Cancelled", 4);
	
		private String stringValue;
		private int intValue;
		private ProcessStatus(String toString, int value) {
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
	
	/**
	 * Loads one invoice with its details and signature and makes them the current ones. A caller
	 * that passes a database keeps ownership of it; with null, one is opened here and closed
	 * before returning. On any exception it logs, returns null and leaves the Current* fields
	 * unchanged.
	 */
	public static Invoice LoadInvoice(String InvoiceNo, SQLiteDatabase passedDB) {
		boolean closeDB=false;
		SQLiteDatabase db;
		
		if (passedDB == null) {
			db = dbh.getWritableDatabase();
			closeDB = true;
		}
		else {
			db = passedDB;
		}
		
		Invoice inv = new Invoice();
		InvoiceSig invSig = new InvoiceSig();
		List<InvoiceDetail> invD = new ArrayList<InvoiceDetail>();
		
		try{
			String[] invoiceNoArg = new String[] { String.valueOf(InvoiceNo) };
			// The inner joins to Customer and PaymentMthd mean an invoice whose customer or
			// payment method row is missing yields no row. If a left join matches several rows,
			// the loop keeps the last one.
			Cursor cur = db.rawQuery("SELECT i.DeviceID, i.InvoiceNo, i.CustomerID, i.InvoiceDate, "
					+ "i.MerchandiseAmt, i.TaxAmt, i.Shipping, i.InvoiceTotal, "
					+ "i.PaidOnSite, i.UnpaidBalance, i.RepID, i.LastModifiedByID, i.LastModifiedDate, "
					+ "i.Notes, i.Printed, i.RouteUpdate, i.DeviceLogID, "
					+ "i.LastInvoiceDetailID, i.CustRefNo, i.Shipped, i.PaymentTypeID, i.CheckNoApprovalCode, "
					+ "i.Comments, i.PreOrder, "
					+ "ifnull(pt.PaymentTypeDesc,'') as PaymentTypeDesc, pm.PaymentMthdDesc, "
					+ "ifnull(ei.EmailAddress,'') as EmailInvoiceTo, "
					+ "ifnull(hs.PaymentID,0) as PaymentID, ifnull(hs.PrePayAmount,0) as PrePayAmount, "
					+ "ifnull(hs.CheckNoApprovalCode,'') as PrePayCheckNoApprovalCode, ifnull(hs.CreditCardID,0) as CreditCardID "
					+ ",case when ii.InvoiceNo is null then 0 else 1 end as PODExists"
					+ ", case when d.InvoiceNo is null then 0 else 1 end as DEXExists"
					+ ", case when d.DEXSuccessful then 2 when d.DEXFailed then 3 when d.DEXCancelled=1 then 4 when d.DEXAttempted=1 then 1 else 0 end as DEXStatus"
					+ ", ifnull(sr.RepFName,'') || ' ' || ifnull(sr.RepLName,'') as DriverName"
					+ " FROM Invoices i "
					+ "left outer join PaymentType pt on i.PaymentTypeID=pt.PaymentTypeID "
					+ "inner join Customer c on c.CustomerID=i.CustomerID "
					+ "inner join PaymentMthd pm on pm.PaymentMthdID=c.PaymentMthdID "
					+ "left outer join HotShots hs on i.InvoiceNo=hs.InvoiceNo "
					+ "left outer join EmailInvoices ei on i.InvoiceNo=ei.InvoiceNo "					
					+ " left outer join InvoiceImages ii on i.InvoiceNo=ii.InvoiceNo"
					+ " left outer join DEXResults d on i.InvoiceNo=d.InvoiceNo"
					+ " left outer join SalesRep sr on i.RepID=sr.RepID"
					+ " where i.InvoiceNo=?", invoiceNoArg);

			while (cur.moveToNext()) {
				inv.DeviceID = cur.getInt(0);
				inv.InvoiceNo = cur.getString(1);
				inv.CustomerID = cur.getInt(2);
				inv.InvoiceDate = new Date(cur.getString(3));
				inv.MerchandiseAmt = cur.getDouble(4);
				inv.TaxAmt = cur.getDouble(5);
				inv.Shipping = cur.getDouble(6);
				inv.InvoiceTotal = cur.getDouble(7);
				inv.PaidOnSite = cur.getDouble(8);
				inv.UnpaidBalance = cur.getDouble(9);
				inv.RepID = cur.getInt(10);
				inv.LastModifiedByID = cur.getInt(11);
				inv.LastModifiedDate = new Date(cur.getString(12));
				inv.Notes = cur.getString(13);
				inv.Printed = cur.getInt(14);
				inv.RouteUpdate = cur.getInt(15);
				inv.DeviceLogID = cur.getInt(16);
				inv.LastInvoiceDetailID = cur.getInt(17);
				inv.CustRefNo = cur.getString(18);
				// A stored "0" reference number means none.
				if ("0".equals(inv.CustRefNo)) {
					inv.CustRefNo="";
				}
				inv.Shipped = cur.getInt(19);
				inv.PaymentTypeID = cur.getInt(20);
				inv.CheckNoApprovalCode = cur.getString(21);
				inv.Comments = cur.getString(22);
				inv.PreOrder = cur.getInt(23);
				inv.PaymentType = cur.getString(24);
				inv.PaymentMethod = cur.getString(25);
				inv.NumericInvoiceNo = 0;
				inv.Saved = true;
				inv.EmailInvoiceTo = cur.getString(26);
				inv.PaymentID = cur.getInt(27);
				inv.PrePayAmount = cur.getDouble(28);
				inv.PrePayCheckNoApprovalCode = cur.getString(29);
				inv.CreditCardID = cur.getInt(30);
				int PODExists = cur.getInt(31);
				int DEXExists = cur.getInt(32);
				// Index 33 (DEXStatus) is skipped. The DEX flags are read from DEXResults below.
				inv.DriverName = cur.getString(34);
				
				if (PODExists==1) {
					inv.PODExists = true;
				}
				else {
					inv.PODExists = false;
				}
				if (DEXExists==1) {
					inv.DEXExists = true;
				}
				else {
					inv.DEXExists = false;
				}
				if (inv.PODExists) {
					inv.PODStatus = ProcessStatus.Success;
				}
				else {
					inv.PODStatus = ProcessStatus.NONE;
				}
			}
			cur.close();
			
			// This uses the current customer, not the invoice's CustomerID, and needs a DUNS
			// number of exactly 9 characters. A null CurrentCustomer lands in the catch.
			if (Common.CurrentCustomer.DEXAllowed==true && Common.CurrentCustomer.DUNSNumber.length()==9) {
				inv.DEXRequired = true;
			}
			Cursor cur4 = db.rawQuery("Select d.DEXRequired, d.DEXAttempted, d.DEXCancelled, d.DEXSuccessful, d.DEXFailed"
					+ ", d.DEXDateTime, d.Status, d.LicenseStatus, d.LicenseDaysRemaining, d.CommStatus, d.DEXResults, d.DEXActivity"
					+ " from DEXResults d where d.InvoiceNo=?", invoiceNoArg);

			// Flags are only ever set to true here, so a DEXRequired already set from the customer
			// stays true even if the stored value is 0.
			while(cur4.moveToNext()) {
				if (cur4.getInt(0) == 1) {
					inv.DEXRequired = true;
				}
				if (cur4.getInt(1) == 1) {
					inv.DEXAttempted = true;
				}
				if (cur4.getInt(2) == 1) {
					inv.DEXCancelled = true;
				}
				if (cur4.getInt(3) == 1) {
					inv.DEXSuccessful = true;
				}
				if (cur4.getInt(4) == 1) {
					inv.DEXFailed = true;
				}
				if (!cur4.getString(5).equals("")) {
					// The stored time uses a 12-hour clock with an AM/PM marker after the
					// configured date format.
					inv.DEXDateTime = Common.GetDateTimeFromStringSupplyFormat(cur4.getString(5), RM_DateFormat + " hh:mm:ss a");
				}
				inv.Status = cur4.getInt(6);
				inv.LicenseStatus = cur4.getInt(7);
				inv.LicenseDaysRemaining = cur4.getInt(8);
				inv.CommStatus = cur4.getInt(9);
				inv.DEXResults = cur4.getString(10);
				inv.DEXActivity = cur4.getString(11);
			}
			cur4.close();
			
			
			// The prepayment applied is capped at the invoice total. With a prepay of 50, a total
			// of 30 gives 30, a total of 80 gives 50, and a total of 0 or less gives 0.
			if (inv.PaymentID>0) {
				inv.PrePayAmountUsed = inv.PrePayAmount;
				if (inv.InvoiceTotal<=0) {
					inv.PrePayAmountUsed = 0;
				}
				else if (inv.InvoiceTotal<inv.PrePayAmount) {
					inv.PrePayAmountUsed = inv.InvoiceTotal;
				}
			}
			
			// Stamping is recorded only as this exact sentence in Notes. The match is
			// case-sensitive, so rewording it drops both flags.
			if (inv.Notes.contains("The Driver Has Checked The Box Indicating That The Invoice Printout Would Be Stamped")) {
				inv.RequiresStamp = true;
				inv.Stamped = true;
			}
			else {
				inv.RequiresStamp = false;
				inv.Stamped = false;
			}
			
			// SELECT * is read by position, so the view's column order must match the indexes
			// below.
			Cursor cur2 = db.rawQuery("SELECT * from vwInvoiceDetails where InvoiceNo=?", invoiceNoArg);
			while(cur2.moveToNext()) {
				InvoiceDetail id = new InvoiceDetail();
				id.InvoiceNo = cur2.getString(0);
				id.ProductID = cur2.getInt(1);
				id.Quantity = cur2.getDouble(2);
				id.QuantityForPricing =id.Quantity;
				id.TaxAmt = cur2.getDouble(3);
				id.Each = cur2.getDouble(4);
				id.LineTotal = cur2.getDouble(5);
				id.LastModifiedByID = cur2.getInt(6);
				id.LastModifiedDate = new Date(cur2.getString(7));
				id.InvoiceDetailID = cur2.getString(8);
				id.RouteUpdate = cur2.getInt(9);
				id.DeviceLogID = cur2.getInt(10);
				id.LotID = cur2.getInt(11);
				id.ChargeTax = cur2.getInt(12);
				id.Credit = cur2.getInt(13);
				id.SaleTypeID = cur2.getInt(14);
				id.SaleType = Common.GetSaleTypeName(id.SaleTypeID);
				id.StockNo = cur2.getString(15);
				id.ProductDesc = cur2.getString(16);
				id.Product = cur2.getString(17);
				id.LotNo = cur2.getString(18);
				id.BarCode = cur2.getString(19);
				id.DEX_UPC = cur2.getString(20);
				id.ReddyItemNumber = cur2.getString(21);
				id.QuantityDecimals = cur2.getInt(22);
				
				invD.add(id);
			}
			cur2.close();
			
			RecalculateQuantityForPricing();
			
			Cursor cur3 = db.rawQuery("SELECT SignatureImage, EZSign, DateTimeStamp from InvoiceSigs where InvoiceNo=?", invoiceNoArg);
			while(cur3.moveToNext()) {
				invSig.SignatureImage = cur3.getBlob(0);
				invSig.EZSign = cur3.getString(1);
				invSig.DateTimeStamp = cur3.getString(2);
			}
			cur3.close();
	
			if (closeDB) {
				db.close();
			}
			
			inv.details = invD;
			inv.sig = invSig;
			
			// Print state comes from whatever invoice was current before, even when it had a
			// different number.
			if (Common.CurrentInvoice != null) {
				inv.IsFirstPrint = Common.CurrentInvoice.IsFirstPrint;
				inv.PrintStatusText = Common.CurrentInvoice.PrintStatusText;
			}
			
			Common.CurrentInvoice = inv;
			Common.CurrentInvoiceSig = invSig;
			Common.CurrentInvoiceDetails = invD;
			
			return inv;
		}
		catch(Exception ex) {
			if (closeDB) {
				db.close();
			}
			ErrorLog.LogError(ex, "Common.LoadInvoice", false);
			return null;
		}
		
	}
	
	/**
	 * Customer delivery times override the app defaults only when non-empty. Each time must fit
	 * "hh:mm a", e.g. "08:30 AM", because it is appended to the invoice date and parsed with
	 * "MM/dd/yyyy hh:mm a".
	 */
	public static void AssignCustomersDefaltDeliverySchedule() {
		try {
			String DelTBegin = Common.DefaultScheduledDeliveryTimeBegin;
			String DelTEnd = Common.DefaultScheduledDeliveryTimeEnd;
			if (!"".equals(Common.CurrentCustomer.DefaultDeliveryStart)) {
				DelTBegin = Common.CurrentCustomer.DefaultDeliveryStart;
			}
			if (!"".equals(Common.CurrentCustomer.DefaultDeliveryEnd)) {
				DelTEnd = Common.CurrentCustomer.DefaultDeliveryEnd;
			}
			String InvDate = Common.GetDateAsString(Common.CurrentInvoice.InvoiceDate, true);
			Common.CurrentInvoice.ScheduledDateTimeBegin = Common.GetDateTimeFromStringSupplyFormat(InvDate + " " + DelTBegin, "MM/dd/yyyy hh:mm a");
			Common.CurrentInvoice.ScheduledDateTimeEnd = Common.GetDateTimeFromStringSupplyFormat(InvDate + " " + DelTEnd, "MM/dd/yyyy hh:mm a");
		}
		catch(Exception ex) {
			ErrorLog.LogError(ex, "Common: AssignCustomersDefaltDeliverySchedule", true);
		}
	}
	
	/**
	 * Overwrites reference number, email and notes on the passed invoice with the current
	 * customer's values. ID 0 selects the customer's ship address.
	 */
	public static void AssignDefaultShippingAddress(Invoice passedInvoice) {
		try {
			Invoice inv = passedInvoice;
			inv.SelectedDeliveryAddressID = 0;
			inv.SelectedDeliveryAddressName = "  Ship Address";
			inv.SelectedWarehouseID = Common.CurrentCustomer.WarehouseID;
			inv.SelectedWarehouseName = Common.CurrentCustomer.WarehouseName;
			
			inv.Address1 = Common.CurrentCustomer.ShipAddress1;
			inv.Address2 = Common.CurrentCustomer.ShipAddress2;
			inv.City = Common.CurrentCustomer.ShipCity;
			inv.State = Common.CurrentCustomer.ShipState;
			inv.Zip = Common.CurrentCustomer.ShipZip;
			inv.CustRefNo = Common.CurrentCustomer.PurchaseOrderNumber;
			inv.EmailInvoiceTo = Common.CurrentCustomer.EmailAddress;
			inv.Notes = Common.CurrentCustomer.DeliveryInfo;
		}
		catch(Exception ex) {
			ErrorLog.LogError(ex, "Common: AssignDefaultShippingAddress", true);
		}
	}
	
	// Unsynced rows get negative IDs: minus (row count + 1)
	public static int getNextNegativeHotShotIDFromHotShotsSync() {
		
		SQLiteDatabase db = dbh.getWritableDatabase();
		
		int intNextID = 0;
		
		Cursor cur = db.rawQuery("Select count(*) from HotShotsSync", null);
		
		while(cur.moveToNext()) {
			intNextID = cur.getInt(0);
		}
		cur.close();
		db.close();
		
		// An empty table gives -1, and 3 rows give -4.
		intNextID = intNextID + 1;
		
		return -intNextID;
		
	}
	
	/**
	 * Same scheme as the HotShotsSync ID above: an empty table gives -1, and 3 rows give -4.
	 */
	public static int getNextNegativeHotShotDetailIDFromHotShotDetailsSync() {
		
		SQLiteDatabase db = dbh.getWritableDatabase();
		
		int intNextID = 0;
		
		Cursor cur = db.rawQuery("Select count(*) from HotShotDetailsSync", null);
		
		while(cur.moveToNext()) {
			intNextID = cur.getInt(0);
		}
		cur.close();
		db.close();
		
		intNextID = intNextID + 1;
		
		return -intNextID;
		
	}
	
	/**
	 * Not wrapped in try. A non-numeric DeviceID or SelectedDriverID, or an invoice number shorter
	 * than 9 characters, throws to the caller. CurrentInvoice points at the new object before its
	 * fields are filled.
	 */
	private static Invoice CreateNewBlankInvoice(int passedHotShotID) {
		Invoice i = new Invoice();
		
		CurrentInvoice = i;
		
		if ("NewDeliveryOrder".equals(SelectedTypeOfInvoice) || "NewParLevelDeliveryOrder".equals(SelectedTypeOfInvoice)) {
			i.IsDeliveryOrder = true;
			Calendar cal = Calendar.getInstance();
			// The number is "HS" plus day, hour, minute and second, each padded to 2 digits. Day 7
			// at 14:05:09 gives "HS07140509".
			i.InvoiceNo = "HS" + Common.GetLeadingZeros(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)),2) 
					+ Common.GetLeadingZeros(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)),2)
					+ Common.GetLeadingZeros(String.valueOf(cal.get(Calendar.MINUTE)),2)
					+ Common.GetLeadingZeros(String.valueOf(cal.get(Calendar.SECOND)),2);
		}
		else {
			i.InvoiceNo = GetNextInvoiceNo();
		}
		i.DeviceID = Integer.parseInt(DeviceID);
		// Characters 4 to 8 must be digits. For "HS07140509" this yields "14050", i.e. 14050.
		String invID = i.InvoiceNo.substring(4, 9);
		i.NumericInvoiceNo = Integer.parseInt(invID);
		i.CustomerID = CurrentCustomer.CustomerID;
		i.InvoiceDate = Common.GetTodaysDateConsideringRouteMobileInvoiceDateExtendedHours();
		i.MerchandiseAmt = 0;
		i.TaxAmt = 0;
		i.Shipping = 0;
		i.InvoiceTotal = 0;
		i.PaidOnSite = 0;
		i.UnpaidBalance = 0;
		i.RepID = Integer.parseInt(SelectedDriverID);
		i.LastModifiedByID = i.RepID;
		i.LastModifiedDate = new Date();
		i.Notes = "";
		i.Printed = 0;
		i.RouteUpdate = 1;
		i.DeviceLogID = CurrentDeviceLogID;
		i.LastInvoiceDetailID = 0;
		i.CustRefNo = CurrentCustomer.PurchaseOrderNumber;
		i.Shipped = 0;
		
		i.PaymentTypeID = DefaultPaymentTypeID; 
		i.PaymentType = DefaultPaymentType;
		boolean SetPaymentToCharge = false;
		// A NET-prefixed method, a charge method ID, BILL or PREPAID all switch the invoice to the
		// charge payment type.
		if (CurrentCustomer.PaymentMethod.toUpperCase().startsWith("NET")) {
			SetPaymentToCharge = true;
		}
		if (Common.IsPaymentMthdIDCharge(CurrentCustomer.PaymentMthdID)) {
			SetPaymentToCharge = true;
		}
		if ("BILL".equals(CurrentCustomer.PaymentMethod.toUpperCase())
				|| "PREPAID".equals(CurrentCustomer.PaymentMethod.toUpperCase())
				|| SetPaymentToCharge) {

			i.PaymentTypeID = ChargePaymentTypeID;
			i.PaymentType = ChargePaymentType;
		}
		i.CheckNoApprovalCode = "";
		// A default comment of "0" means no comment. A non-empty customer comment replaces either.
		if("0".equals(DefInvComments)) {
			i.Comments = "";
		}
		else {
			i.Comments = DefInvComments;	
		}
		
		if (!"".equals(CurrentCustomer.InvoiceComments)) {
			i.Comments = CurrentCustomer.InvoiceComments;
		}		
		
		i.PaymentMethod = CurrentCustomer.PaymentMethod;
		
		// Spaces and case are ignored. If several payment types match, the last one in
		// PaymentTypeDisplay wins.
		if (!SetPaymentToCharge && "CREDITCARD".equals(CurrentCustomer.PaymentMethod.toUpperCase().replace(" ", ""))) {
			for(ItemDisplay id : PaymentTypeDisplay) {
				if ("CREDITCARD".equals(id.Display.toUpperCase().replace(" ", ""))) {
					i.PaymentTypeID = id.ID;
					i.PaymentType = id.Display;
				}
			}
		}
		
		// This check ignores SetPaymentToCharge, so a CASH method overrides a charge chosen
		// through the method ID. Only an exact "CASH" matches, with no space stripping.
		if ("CASH".equals(CurrentCustomer.PaymentMethod.toUpperCase())) {
			for(ItemDisplay ID : PaymentTypeDisplay) {
				if ("CASH".equals(ID.Display.toUpperCase())) {
					i.PaymentTypeID = ID.ID;
					i.PaymentType = ID.Display;
				}
			}
		}
		
		i.PreOrder = 0;
		i.Saved = false;
		i.HotShotID = passedHotShotID;
		i.CODMessageShown = false;
		
		i.EmailInvoiceTo = CurrentCustomer.EmailAddress;
		
		i.RequiresStamp = false;
		i.Stamped = false;
		
		i.DEXRequired = false;
		
		// Same 9-character DUNS rule as in LoadInvoice.
		if (Common.CurrentCustomer.DEXAllowed==true && Common.CurrentCustomer.DUNSNumber.length()==9) {
			i.DEXRequired = true;
		}
		i.DEXAttempted = false;
		i.DEXCancelled = false;
		i.DEXSuccessful = false;
		i.DEXFailed = false;
		i.Status = 0;
		i.LicenseStatus = 0;
		i.LicenseDaysRemaining = 0;
		i.CommStatus = 0;
		i.DEXResults = "";
		i.DEXActivity = "";
		
		i.PODExists = false;
		i.PODStatus = ProcessStatus.NONE;
		
		i.SigFirstEntry = true;
		
		List<InvoiceDetail> id = new ArrayList<InvoiceDetail>();
		CurrentInvoiceDetails = id;
		
		InvoiceSig s = new InvoiceSig();
		CurrentInvoiceSig = s;
		
		CurrentInvoiceSig.InvoiceNo = i.InvoiceNo;
		CurrentInvoiceSig.EZSign = "";
		
		
		// Both lists are always reset, so they stay empty unless par levels are enforced.
		InventoryStockNoDisplayParLevels = new ArrayList<ItemDisplay>();
		InventoryDescriptionDisplayParLevels = new ArrayList<ItemDisplay>();
		if (RM_RestrictToParLevels) {
			SQLiteDatabase db = dbh.getReadableDatabase();
			// Only active products with a par level for this customer. Stock numbers are sorted
			// case-insensitively.
			String SQL = "Select i.ProductID as _id, i.StockNo || ' / ' || i.ProductDesc as Display, ifnull(i.ProductDesc,'') as ProductDesc"
					+ ", ifnull(i.BarCode,'') as Extra, i.QuantityDecimals, i.TaxType, " + Common.ProductsDisplaySQL + " as Product"
					+ " from Inventory i"
					+ " inner join ParLevels pl on i.ProductID=pl.ProductID"
					+ " Where pl.CustomerID=" + String.valueOf(CurrentCustomer.CustomerID)
					+ " and i.Active=1 Order By i.StockNo COLLATE NOCASE";
			Cursor csr = db.rawQuery(SQL, null);
			while(csr.moveToNext()) {
				ItemDisplay i2 = new ItemDisplay(csr.getInt(0), csr.getString(1));
				i2.ExtraData = new HashMap<String, String>();
				// In this query index 2 is ProductDesc and index 3 is the barcode.
				i2.ExtraData.put("Extra", csr.getString(2));
				i2.ExtraData.put("BarCode", csr.getString(3));
				i2.ExtraData.put("QuantityDecimals", csr.getString(4));
				i2.ExtraData.put("TaxType", csr.getString(5));
				i2.ExtraData.put("Product", csr.getString(6));
				InventoryStockNoDisplayParLevels.add(i2);
			}
			csr.close();
			
			// Same product set, sorted by description. Here index 2 is StockNo, so the "Extra" key
			// holds a different field than in the list above.
			SQL = "Select i.ProductID as _id, i.ProductDesc || ' / ' || i.StockNo as Display, i.StockNo, ifnull(i.BarCode,'') as Extra"
					+ ", i.QuantityDecimals, i.TaxType, " + Common.ProductsDisplaySQL + " as Product"
					+ " From Inventory i"
					+ " inner join ParLevels pl on i.ProductID=pl.ProductID"
					+ " Where pl.CustomerID=" + String.valueOf(CurrentCustomer.CustomerID)
					+ " and i.Active=1 Order By i.ProductDesc COLLATE NOCASE";
			csr = db.rawQuery(SQL, null);
			while(csr.moveToNext()) {
				ItemDisplay i2 = new ItemDisplay(csr.getInt(0), csr.getString(1));
				i2.ExtraData = new HashMap<String, String>();
				i2.ExtraData.put("Extra", csr.getString(2));
				i2.ExtraData.put("BarCode", csr.getString(3));
				i2.ExtraData.put("QuantityDecimals", csr.getString(4));
				i2.ExtraData.put("TaxType", csr.getString(5));
				i2.ExtraData.put("Product", csr.getString(6));
				InventoryDescriptionDisplayParLevels.add(i2);
			}
			csr.close();
			db.close();
		}
		
		return i;
	}
	
}
