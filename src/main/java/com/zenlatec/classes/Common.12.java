package com.zenlatec.classes;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * All state is static and shared by every screen. The methods below replace the current invoice,
 * its details and its signature in place.
 */
public class Common 	extends Application {
	
	public static Context ApplicationContext;
	
	public static int CurrentDeviceLogID = 0;
	
	public static Customer CurrentCustomer;
	public static Invoice CurrentInvoice;
	public static InvoiceSig CurrentInvoiceSig;
	public static List<InvoiceDetail> CurrentInvoiceDetails;
	public static String SelectedTypeOfInvoice;
	
	public static String SelectedInvoiceNo;
	
	public static int CurrentInvoiceCustomerID=0;
	public static String SelectedDriverID;
	public static int SelectedHotShotID=0;
	
	public static String DeviceID;
	
	public static List<ItemDisplay> PaymentTypeDisplay;
	public static String DefaultPaymentType;
	public static int DefaultPaymentTypeID=0;
	public static String DefInvComments;
	
	public static int NumDecPlacesInEachField = 2;
	
	public static DatabaseHelper dbh;
	
	public static int LastInvoiceNo = 0;
	public static int HighestInvoiceNoSaved = 0;

	public static boolean AlwaysChargeTax = false;
	
	public static boolean IsThisNewInvoiceFirstLoad = false;
	public static boolean LockForAutoSelect = false;
	
	private static boolean CreateDeliveryOrderInvoice(Invoice Invoice, int HotShotID) {
		Cursor cursor;
		boolean AllLoaded = false;
		String HeaderComment = "";
		SQLiteDatabase db = dbh.getReadableDatabase();
		cursor = db.rawQuery("Select h.Comment, h.PONumber, h.InvoiceComments, h.LockPricing, h.EmailInvoiceTo, h.PaymentID, h.PrePayAmount, h.PaymentTypeID, h.CheckNoApprovalCode, h.CreditCardID, h.DetailCount from HotShots h where h.HotShotID=" + String.valueOf(HotShotID), null);
		
		while (cursor.moveToNext()) {
			AllLoaded = true;
			HeaderComment = cursor.getString(0);
			String PONumber = cursor.getString(1);
			String InvComments = cursor.getString(2);
			int LockPricing = cursor.getInt(3);
			Invoice.EmailInvoiceTo = cursor.getString(4);
			Invoice.PaymentID = cursor.getInt(5);
			Invoice.PrePayAmount = cursor.getDouble(6);
			Invoice.PrePayPaymentTypeID = cursor.getInt(7);
			Invoice.PrePayCheckNoApprovalCode = cursor.getString(8);
			Invoice.CreditCardID = cursor.getInt(9);
			int DetailCount = cursor.getInt(10);
			
			
				// A header comment starting with "po " carries the customer reference number
				if (HeaderComment.length() >= 3) {
					// For example, "PO 12345 rush" gives CustRefNo "12345". Copying stops at the
					// first space, CR or LF. More than 30 characters gives "REQUIRED" instead.
					if ("po ".equals(HeaderComment.substring(0, 3).toLowerCase())) {
						Invoice.CustRefNo = "";
						for (int ii=3;ii<HeaderComment.length();ii++) {
							char C = HeaderComment.charAt(ii);
							if (C == '\r' || C == '\n' || C == ' ') {
								ii = HeaderComment.length();
							} else {
								Invoice.CustRefNo = Invoice.CustRefNo + C;
							}
						}
						if (Invoice.CustRefNo.length() > 30) {
							Invoice.CustRefNo = "REQUIRED";
						}
					}
				}
			
			// A non-blank PONumber column takes precedence over any reference taken from the
			// comment.
			if (!"".equals(PONumber.trim())) {
				Invoice.CustRefNo = PONumber;
			}
			
			if (!"".equals(InvComments)) {
				Invoice.Comments = InvComments;
			}
			
			// This only ever sets LockPricing to true. A 0 leaves whatever the invoice already
			// held.
			if (LockPricing==1) {
				Invoice.LockPricing = true;
			}
			// The prepay type name is looked up only when a payment is attached. If no entry
			// matches, PrePayPaymentType is left unchanged.
			if (Invoice.PaymentID > 0) {
				for(ItemDisplay p : PaymentTypeDisplay) {
		    		if (Invoice.PrePayPaymentTypeID == p.ID) {
		    			Invoice.PrePayPaymentType = p.Display;
		    			break;
		    		}
		    	}
			}
			Invoice.DetailCount = DetailCount;
		}
		cursor.close();
		db.close();

		// No header row means no delivery order. The current invoice is cleared and the caller
		// gets false.
		if (!AllLoaded) {
			try {
				CurrentInvoice = null;
				CurrentInvoiceDetails = null;
				String ErrMsg	= "The Delivery Order Failed To Load!" +
						"\n(HotShotID: " + String.valueOf(HotShotID) +
						"\n\nThis Invoice Must Be Aborted!";
				ErrorLog.LogError(ErrMsg, "Common: CreateNewInvoice from Delivery", false);
				ToastOnMainForm("" + ErrMsg, Toast.LENGTH_LONG);
				ShowDialogOnMainForm(ErrMsg, "Invoice Creation Failed");
			} catch (Exception ex2) {
				ErrorLog.LogError(ex2, "Common.CreateNewInvoice - Delivery Order: Delivery Order Found=False Message Error.", false);
			}
			
			return false;
		}
		
		InvoiceDetail InvoiceDetail;
		int ii = 0;
			
		db = dbh.getReadableDatabase();
		// The inner join on active Inventory rows drops inactive products. The detail count check
		// below then fails the load instead of silently shortening the invoice. Ordering by stock
		// number, case-insensitive, fixes which line gets which sequence suffix.
		cursor = db.rawQuery("Select hsd.ProductID, hsd.Quantity, hsd.ChargeTax, i.StockNo, i.ProductDesc,  ifnull((select LotID from TruckInventory where ProductID=hsd.ProductID and Current=1),-1) as CurrentLotID, ifnull((select MIN(LotID) from Lots where ProductID=hsd.ProductID),-1) as EarliestLotID, hs.Comment, hsd.Comment as DetailComment, hsd.UnitPrice, hsd.MerchandiseAmt, hsd.TaxAmt, hsd.SaleTypeID, i.BarCode, i.QuantityDecimals from HotShots hs inner join HotShotDetails hsd on hs.HotShotID=hsd.HotShotID inner join Inventory i on hsd.ProductID=i.ProductID where i.Active=1 and hs.HotShotID=" + String.valueOf(SelectedHotShotID) + " order by i.StockNo COLLATE NOCASE", null);
		
		while (cursor.moveToNext()) {
			ii++;
			InvoiceDetail = new InvoiceDetail();
			InvoiceDetail.InvoiceNo = Invoice.InvoiceNo;
			InvoiceDetail.ProductID = cursor.getInt(0);
			InvoiceDetail.Quantity = (double) cursor.getDouble(1);
			InvoiceDetail.QuantityForPricing = InvoiceDetail.Quantity;
			InvoiceDetail.ChargeTax = cursor.getInt(2);
			if (AlwaysChargeTax) {
				InvoiceDetail.ChargeTax = 1;
			}
			InvoiceDetail.StockNo = cursor.getString(3);
			InvoiceDetail.ProductDesc = cursor.getString(4);
			InvoiceDetail.LotID = 0;
			InvoiceDetail.LotNo = "0";
			int CurrentLotID = cursor.getInt(5);
			int EarliestLotID = cursor.getInt(6);
			HeaderComment = cursor.getString(7);
			String DetailComment = cursor.getString(8);
			InvoiceDetail.DetailComment = DetailComment;
			double Price;
			// Locked pricing keeps the stored price, line total and tax. Otherwise they are
			// recalculated below.
			if (Invoice.LockPricing) {
				InvoiceDetail.LockPricing = true;
				Price = cursor.getDouble(9);
				InvoiceDetail.Each = Price;
				Price = cursor.getDouble(10);
				InvoiceDetail.LineTotal = (double) Price;
				Price = cursor.getDouble(11);
				InvoiceDetail.TaxAmt = (double) Price;
			}
			
			InvoiceDetail.SaleTypeID = cursor.getInt(12);
			InvoiceDetail.SaleType = GetSaleTypeName(InvoiceDetail.SaleTypeID);
			InvoiceDetail.BarCode = cursor.getString(13);
			InvoiceDetail.QuantityDecimals = cursor.getInt(14);

			// Every row carries the same header comment, so this assignment repeats with the same
			// value.
			Invoice.Notes = HeaderComment;
			
			// A numeric detail comment is a payment to collect. For example, "$1,250.00" becomes
			// 1250.0. It marks the invoice as payment-only. If several lines have one, the last
			// line wins.
			if (!"".equals(InvoiceDetail.DetailComment)) {	// we have a detail comment, check to see if it is a numeric
				// Check to see if the detail field is a number
				String d = InvoiceDetail.DetailComment.replace("$", "");
				d = d.replace(",", "");
				if (IsNumeric(d)) {
					// This is a payment amount, set the Invoice->PaidOnSite to this amount.
					InvoiceDetail.CollectPaymentAmount = Double.parseDouble(d);
					Invoice.PaidOnSite = InvoiceDetail.CollectPaymentAmount;
					Invoice.PaidOnSiteManuallyEntered = true;
					Invoice.PaymentOnlyInvoice = true;
				}
			}
			
			// Lot choice: the truck's current lot, else the lowest LotID for the product, else 0.
			// LotNo stays "0" when no Lots row matches.
			if (CurrentLotID > -1) { InvoiceDetail.LotID = CurrentLotID; }
			else { if (EarliestLotID > -1) { InvoiceDetail.LotID = EarliestLotID; } }
			
			SQLiteDatabase Lotsdb = dbh.getReadableDatabase();
				Cursor Lotscursor = Lotsdb.rawQuery("Select LotNo from Lots where LotID=" + InvoiceDetail.LotID, null);
				while (Lotscursor.moveToNext()) {
					InvoiceDetail.LotNo = Lotscursor.getString(0);
				}	
			Lotscursor.close();
			Lotsdb.close();
			
			if (!Invoice.LockPricing) {
				InvoiceDetail.Each = GetEachPriceByProductIDAndCustomerID(InvoiceDetail.Quantity, InvoiceDetail.ProductID, Invoice.CustomerID, InvoiceDetail.SaleTypeID);
				// Rounded to NumDecPlacesInEachField places, which is 2 unless changed.
				InvoiceDetail.LineTotal = (double) roundNumber((double) (InvoiceDetail.Each * InvoiceDetail.Quantity), NumDecPlacesInEachField);
				Boolean BooleanChargeTax = false;
				if (InvoiceDetail.ChargeTax == 1) { BooleanChargeTax = true; }
				InvoiceDetail.TaxAmt = (double) GetTaxAmount(InvoiceDetail.ProductID, InvoiceDetail.Quantity, InvoiceDetail.Each, BooleanChargeTax);
			}
			
			// SelectedDriverID must parse as an int, or a NumberFormatException escapes this
			// method.
			InvoiceDetail.LastModifiedByID = Integer.parseInt(Common.SelectedDriverID);
			InvoiceDetail.LastModifiedDate = new Date();
			String I = String.valueOf(ii);
			while (I.length()  < 2) {
				I = "0" + I;
			}
			InvoiceDetail.InvoiceDetailID = InvoiceDetail.InvoiceNo + "-" + I;
			InvoiceDetail.RouteUpdate = 1;
			InvoiceDetail.DeviceLogID = Invoice.DeviceLogID;
			InvoiceDetail.Credit = 0;
			InvoiceDetail.isNew = true;
			
			// CurrentInvoiceDetails must already be a list. Null throws here.
			CurrentInvoiceDetails.add(InvoiceDetail);
			
		}
		// Runs once after all lines are added, since pricing quantities can depend on the whole
		// invoice.
		RecalculateQuantityForPricing();
		
		cursor.close();
		db.close();
		
		// Stores the highest sequence number used in the detail IDs.
		CurrentInvoice.LastInvoiceDetailID = ii;
		// Check that the number of lines loaded equals the number stored for the delivery order.
		if (ii != Invoice.DetailCount) {
			try {
				CurrentInvoice = null;
				CurrentInvoiceDetails = null;
				String ErrMsg	= "The number of Delivery Details should be " + String.valueOf(Invoice.DetailCount) +
						" but the Invoice has loaded " + String.valueOf(ii) + ".";
				ErrorLog.LogError(ErrMsg, "Common: CreateNewInvoice from Delivery", false);
				ToastOnMainForm(ErrMsg + "\n\nThis Invoice Should Be Aborted!", Toast.LENGTH_LONG);
				ShowDialogOnMainForm(ErrMsg, "Invoice Creation Failed");
			} catch (Exception ex2) {
				ErrorLog.LogError(ex2, "Common.CreateNewInvoice - Delivery Order: Delivery Order Detail Count Does Not Equal Details Loaded Message Error.", false);
			}
			return false;
		}
		
		return true;
	}

	private static void CreateParLevelInvoice(Invoice Invoice) {
		Cursor cursor;
		
		InvoiceDetail InvoiceDetail;
		
		int ii = 0;
		SQLiteDatabase db = dbh.getReadableDatabase();
		cursor = db.rawQuery("Select pl.ProductID, pl.ParLevel, i.StockNo, i.ProductDesc, i.TaxType, ifnull((select LotID from TruckInventory where ProductID=pl.ProductID and Current=1),-1) as CurrentLotID, ifnull((select MIN(LotID) from Lots where ProductID=pl.ProductID),-1) as EarliestLotID, i.BarCode, i.QuantityDecimals from ParLevels pl inner join Inventory i on pl.ProductID=i.ProductID where i.Active=1 and pl.CustomerID=" + CurrentCustomer.CustomerID + " order by i.StockNo COLLATE NOCASE", null);
		while (cursor.moveToNext()) {
			ii++;
			InvoiceDetail = new InvoiceDetail();
			InvoiceDetail.InvoiceNo = Invoice.InvoiceNo;
			InvoiceDetail.ProductID = cursor.getInt(0);
			// A par-level invoice orders each product at its par level.
			InvoiceDetail.Quantity = (double) cursor.getDouble(1);
			InvoiceDetail.QuantityForPricing = InvoiceDetail.Quantity;
			InvoiceDetail.StockNo = cursor.getString(2);
			InvoiceDetail.ProductDesc = cursor.getString(3);
			
			String TaxType = cursor.getString(4);
			
			if (AlwaysChargeTax) {
				InvoiceDetail.ChargeTax = 1;
			} else {
				// Tax rule: a TaxType starting with "non", in any case, is untaxed. Anything else,
				// including a TaxType shorter than three characters, is taxed. An exempt tax
				// entity overrides both, and AlwaysChargeTax overrides everything.
				if (TaxType.length() >= 3) {
					if ("non".equals(TaxType.toLowerCase().substring(0,3))) {
						InvoiceDetail.ChargeTax = 0;
					} else {
						InvoiceDetail.ChargeTax = 1;
					}
				} else {
					InvoiceDetail.ChargeTax = 1;
				}
				
				// If the Tax Entity is Exempt, no tax:
				if (CurrentCustomer.TaxEntityID.toUpperCase().contains("EXEMPT")) {
					InvoiceDetail.ChargeTax = 0;
				}
			}
			
			InvoiceDetail.LotID = 0;
			InvoiceDetail.LotNo = "0";
			int CurrentLotID = cursor.getInt(5);
			int EarliestLotID = cursor.getInt(6);
			if (CurrentLotID > -1) { InvoiceDetail.LotID = CurrentLotID; }
			else { if (EarliestLotID > -1) { InvoiceDetail.LotID = EarliestLotID; } }
			InvoiceDetail.BarCode = cursor.getString(7);
			InvoiceDetail.QuantityDecimals = cursor.getInt(8);
			
			SQLiteDatabase Lotsdb = dbh.getReadableDatabase();
			Cursor Lotscursor = Lotsdb.rawQuery("Select LotNo from Lots where LotID=" + InvoiceDetail.LotID, null);
			while (Lotscursor.moveToNext()) {
				InvoiceDetail.LotNo = Lotscursor.getString(0);
			}	
			Lotscursor.close();
			Lotsdb.close();
			
			InvoiceDetail.Each = GetEachPriceByProductIDAndCustomerID(InvoiceDetail.Quantity, InvoiceDetail.ProductID, Invoice.CustomerID, InvoiceDetail.SaleTypeID);
			InvoiceDetail.LineTotal = (double) roundNumber((double) (InvoiceDetail.Each * InvoiceDetail.Quantity), Common.NumDecPlacesInEachField);
			Boolean BooleanChargeTax = false;
			if (InvoiceDetail.ChargeTax == 1) { BooleanChargeTax = true; }
			InvoiceDetail.TaxAmt = (double) GetTaxAmount(InvoiceDetail.ProductID, InvoiceDetail.Quantity, InvoiceDetail.Each, BooleanChargeTax);
			
			InvoiceDetail.LastModifiedByID = Integer.parseInt(Common.SelectedDriverID);
			InvoiceDetail.LastModifiedDate = new Date();
			String ss = String.valueOf(ii);
			while (ss.length() < 2) {
				ss = "0" + ss;
			}
			
			InvoiceDetail.InvoiceDetailID = InvoiceDetail.InvoiceNo + "-" + ss;
			InvoiceDetail.RouteUpdate = 1;
			InvoiceDetail.DeviceLogID = Invoice.DeviceLogID;
			InvoiceDetail.Credit = 0;
			
			// Every par-level line is sale type 1.
			InvoiceDetail.SaleTypeID = 1;
			InvoiceDetail.SaleType = GetSaleTypeName(1);
			
			InvoiceDetail.isNew = true;
			
			CurrentInvoiceDetails.add(InvoiceDetail);
		}
		
		RecalculateQuantityForPricing();
		
		cursor.close();
		db.close();

		CurrentInvoice.LastInvoiceDetailID = ii;
	}
	
	public static void NewDeliveryOrder(Context context, Activity activity, boolean ParLevel) {
		try {
			// first, lets delete the previous signature image saved:
			try {
	            // Removes the last invoice's stored signature so it cannot carry over. A failure,
	            // such as no file to delete, is ignored.
	            context.deleteFile("SignatureImage");
			} catch (Exception ex) {
				// ignored
			}
			
			LockForAutoSelect = true;
			if (ParLevel) {
				SelectedTypeOfInvoice = "NewParLevelDeliveryOrder";
				IsThisNewInvoiceFirstLoad = false;
			} else {
				SelectedTypeOfInvoice = "NewDeliveryOrder";
				// Only a plain delivery order is marked as a first load. Par-level orders are not.
				IsThisNewInvoiceFirstLoad = true;
			}
			CurrentCustomer.LockedOn = true;
			CurrentInvoiceCustomerID = CurrentCustomer.CustomerID;
			
			ClearInvoice();
			
			Intent myChildIntent = new Intent();
			myChildIntent.setClassName("com.zenlatec", "com.zenlatec.InvoiceView");
            // The request code 23 identifies this screen's result when it returns.
            activity.startActivityForResult(myChildIntent, 23);

        } catch (Exception ex) {
			ErrorLog.LogError(ex, "Main: NewDeliveryOrder", true);
        }
	}
	
	public static void CreateCopiedInvoice() {
		try {
			Invoice In = new Invoice();
			In.DeviceID = Integer.parseInt(DeviceID);
			In.InvoiceNo = GetNextInvoiceNo();
			// The invoice number has the form "DD-YNNNNN", so characters 4 to 8 are the five-digit
			// counter. For example, "07-400042" gives 42. This only holds for a two-character
			// device prefix and a counter below 100000. An empty number from a failed
			// GetNextInvoiceNo throws here and ends in the catch below.
			In.NumericInvoiceNo = Integer.parseInt(In.InvoiceNo.substring(4,9));
			In.CustomerID = CurrentInvoiceCustomerID = CurrentCustomer.CustomerID;
			In.InvoiceDate = GetTodaysDateConsideringRouteMobileInvoiceDateExtendedHours();
			In.MerchandiseAmt = 0.00;
			In.TaxAmt = 0.00;
			In.Shipping = 0.00;
			In.InvoiceTotal = 0.00;
			In.PaidOnSite = 0.00;
			In.UnpaidBalance = 0.00;
			In.RepID = Integer.parseInt(SelectedDriverID);
			
			In.LastModifiedByID = In.RepID;
			In.LastModifiedDate = new Date();
			
			In.Notes = "";
			In.Printed = 0;
			In.RouteUpdate = 1;
			In.DeviceLogID = CurrentDeviceLogID;
			// Carries over the detail sequence counter so it continues from the copied invoice.
			In.LastInvoiceDetailID = CurrentInvoice.LastInvoiceDetailID;

			// CustRefNo is taken from the current customer's purchase order number:
			In.CustRefNo = CurrentCustomer.PurchaseOrderNumber;
			
			In.Shipped = 0;
			
	        In.PaymentTypeID = DefaultPaymentTypeID;

	        In.CheckNoApprovalCode = "";
	        
			// A stored "0" means no default comment.
			if ("0".equals(DefInvComments)) {
				In.Comments = "";
			} else {
				In.Comments = DefInvComments;
			}
	        
			In.PaymentType = DefaultPaymentType;
			In.PaymentMethod = CurrentCustomer.PaymentMethod;
	        
			In.PreOrder = 0;
			In.Saved = false;
			In.HotShotID = 0;
			
			In.CODMessageShown = false;
			
			In.EmailInvoiceTo = CurrentCustomer.EmailAddress;

			// Copy the existing details into a new list for the new invoice:
			List<InvoiceDetail> invs = new ArrayList<InvoiceDetail>();
			InvoiceDetail i;
			
			for(InvoiceDetail id : CurrentInvoiceDetails) {
				i = new InvoiceDetail();
			
				i.InvoiceNo = In.InvoiceNo;
				i.ProductID = id.ProductID;
				i.Quantity = id.Quantity;	
				i.QuantityForPricing = i.Quantity;
				i.SaleTypeID = id.SaleTypeID;
				i.SaleType = id.SaleType;
				
					i.Each = GetEachPriceByProductIDAndCustomerID(i.Quantity, i.ProductID, CurrentCustomer.CustomerID, i.SaleTypeID);
				
				Boolean BooleanChargeTax = false;
				if (i.ChargeTax == 1) { BooleanChargeTax = true; }
				i.TaxAmt = (double) GetTaxAmount(i.ProductID, i.Quantity, i.Each, BooleanChargeTax);
				
				i.LineTotal = i.Quantity * i.Each;
				
				i.LastModifiedByID = Integer.parseInt(Common.SelectedDriverID);
				i.LastModifiedDate = new Date();
				
				// Keeps the sequence suffix and swaps the invoice part. For example,
				// "07-400042-03" becomes "07-400043-03".
				i.InvoiceDetailID = id.InvoiceDetailID.replace(id.InvoiceNo, In.InvoiceNo);
				i.RouteUpdate = 1;
				i.DeviceLogID = In.DeviceLogID;
				i.ChargeTax = id.ChargeTax;
				
				if (AlwaysChargeTax) {
					i.ChargeTax = 1;
				}
				
				i.Credit = id.Credit;
				i.StockNo = id.StockNo;
				i.ProductDesc = id.ProductDesc;
				i.LotID = 0;
				i.LotNo = "0";
				
				// Set the barcode column:
				i.BarCode = id.BarCode;
										
				//** Add in the Quantity Decimals:
				i.QuantityDecimals = id.QuantityDecimals;
				
				// Set the lot to the current truck lot, or else the earliest lot for the product.
				SQLiteDatabase db = dbh.getReadableDatabase();
				Cursor cursor;	
				cursor = db.rawQuery("Select ifnull((select LotID from TruckInventory where ProductID=" + i.ProductID + " and Current=1),-1) as CurrentLotID, ifnull((select MIN(LotID) from Lots where ProductID=" + i.ProductID + "),-1) as EarliestLotID from Inventory i where i.ProductID=" + i.ProductID + " and i.Active=1", null);
				int CurrentLotID = -1;
				int EarliestLotID = -1;
				// No row comes back for an inactive product, so LotID stays 0.
				while (cursor.moveToNext()) {
	    			CurrentLotID = cursor.getInt(0);
	    			EarliestLotID = cursor.getInt(1);
	    			if (CurrentLotID > -1) { i.LotID = CurrentLotID; }
	    			else { if (EarliestLotID > -1) { i.LotID = EarliestLotID; } }
				}
				cursor.close();
				db.close();
			    
			    i.isNew = true;
			    
			    invs.add(i);
			}
			
			RecalculateQuantityForPricing();
			
			Common.SelectedInvoiceNo = In.InvoiceNo;

			// The current invoice is replaced only after every line was built. An exception
			// earlier leaves the previous invoice in place.
			CurrentInvoice = In;
			CurrentInvoiceDetails = invs;
				
			CurrentInvoiceSig = new InvoiceSig();
			CurrentInvoiceSig.InvoiceNo = In.InvoiceNo;
			
			// All header totals start at zero above and are filled in here from the copied lines.
			RecalculateInvoiceTotals(false);
			
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "Common: CreateCopiedInvoice", true);
		}
	}
	
	private static String GetNextInvoiceNo() {
		try {
			String s = "";
			int i = 0;
			
			SQLiteDatabase db = dbh.getWritableDatabase();
		
			// Get the last digit of the year:
			String YearDigit =  String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
			// Characters 3 to 4 of a four-digit year are its last digit. For example, a year
			// ending in 4 gives "4".
			YearDigit = YearDigit.substring(3, 4);
			
			boolean LastInvoiceNoUpdated = false;
			Cursor cursor = db.rawQuery("Select LastInvoiceNo from Devices where DeviceID=" + DeviceID, null);
			while (cursor.moveToNext()) {
				LastInvoiceNo = cursor.getInt(0);
			}
			cursor.close();
			
			// Get the last invoice number used in the Invoices table, in case it is greater than the last 
			// invoice number stored in the Devices table:
			cursor = db.rawQuery("Select  Max(Substr(InvoiceNo,5,length(InvoiceNo)-4)) from invoices where DeviceID=" + DeviceID + " and Substr(InvoiceNo,1,2)='" + DeviceID + "' and invoiceno<>replace(invoiceno,'-','')", null);
			while (cursor.moveToNext()) {
				if (cursor.isNull(0) == false) {
					i = cursor.getInt(0);
					if (i > LastInvoiceNo) {
						LastInvoiceNo = i;
						LastInvoiceNoUpdated = true;
					}
				}
			}
			cursor.close();

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ApplicationContext);
			HighestInvoiceNoSaved = sharedPref.getInt("HighestInvoiceNoSaved", 0);
			
			// Takes the highest of three sources: the Devices row, the Invoices table and the
			// saved preference. A number is not reissued as long as any one of them still holds
			// it.
			if (HighestInvoiceNoSaved>LastInvoiceNo) {
				LastInvoiceNo=HighestInvoiceNoSaved;
				LastInvoiceNoUpdated = true;
			}
			
			if (LastInvoiceNoUpdated) {
				// Writes the raised value back so the Devices row catches up with the other
				// sources.
				db.execSQL("Update " + "Devices" + " Set " + "LastInvoiceNo" + "=" + LastInvoiceNo + " Where " + "DeviceID" + "=" + DeviceID);
			}
			// keep checking with the Invoices table until an invoice number is found that does not already exist
				
			boolean ValidInvoiceNo = false;
			int InvNo = 0;
			
			// Tries LastInvoiceNo+1, then +2, and so on, until no saved invoice has that number.
			// InvNo ends as the offset actually used.
			while (ValidInvoiceNo==false) {
				InvNo++;
				String InvNoString = String.valueOf(LastInvoiceNo + InvNo);
				// pad the number with leading zeros to five digits
				while (InvNoString.length() < 5) {
					InvNoString = "0" + InvNoString;
				}
				// pad the device ID with a leading zero to two digits
				s = DeviceID;
				while (s.length() < 2) {
					s = "0" + s;
				}
				// With device "7", year digit "4" and counter 42 this builds "07-400042".
				s = s + "-" + YearDigit + InvNoString;
				
				cursor = db.rawQuery("Select Count(*) from Invoices where InvoiceNo='" + s + "'", null);
				while (cursor.moveToNext()) {
					i = cursor.getInt(0);
					if (i==0) { ValidInvoiceNo = true; } 
				}
				cursor.close();
			}
			db.close();
			
			// Advances the in-memory counter to the number handed out. It is not written back to
			// Devices or to the preferences here.
			LastInvoiceNo = LastInvoiceNo + InvNo;
			
			return s;
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "Common: GetNextInvoiceNo", true);
			// Callers receive an empty string on failure and must handle it.
			return "";
		}
	}
}
