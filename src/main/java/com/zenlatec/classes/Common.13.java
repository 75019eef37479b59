package com.zenlatec.classes;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Common extends Application {
    public static Locale USA = new Locale("en", "US");
    public static boolean Debugging = false;

    public static DatabaseHelper dbh;

    public static Locale Locale;
	public static String SelectedDriverID;

    public static List<InvoiceDetail> CurrentInvoiceDetails;
	public static Invoice CurrentInvoice;
	public static Customer CurrentCustomer;

    public static List<ItemDisplay> PaymentTypeDisplay;
    public static List<ItemDisplay> SaleTypeDisplay;
	
	public static List<LinkedPricingProducts> LinkedProducts;
    public static boolean AllowPriceChanges;
    public static boolean AlwaysChargeTax;
	public static boolean RM_LockPreOrderPricing;
	public static boolean RM_WarnIfOversold;
    /**
     * This sets the decimal places used to round Each prices and line totals.
     */
    public static int NumDecPlacesInEachField = 2;
    /**
     * A value of 0 turns 5-cent rounding off.
     */
    public static int RM_5CentRoundingProductID;
    public static boolean CreditCardPaymentMethodDefaultFillsPaidOnSite;
	public static int CurrentDeviceLogID;

    public static String CheckInventory(InvoiceDetail id) {
        try {
            // Sale types above 2 are not checked and always pass.
            if (id.SaleTypeID > 2)
                return "";

            double QtyRemaining = 0;
            SQLiteDatabase db = dbh.getReadableDatabase();
            Cursor c = db.rawQuery("Select Inventory From Inventory where ProductID=" + id.ProductID, null);
            int i;
            while (c.moveToNext()) {
                i = c.getInt(0);
                // A product whose Inventory value is 0 is not stock-tracked and always passes.
                if (i == 0)
                    return "";
            }
            c.close();

            // With no TruckInventory row the quantity stays 0. With several rows the last one read
            // is used.
            c = db.rawQuery("Select QtyRemaining from TruckInventory where ProductID=" + id.ProductID + " and LotID=" + id.LotID, null);
            while (c.moveToNext())
                QtyRemaining = c.getDouble(0);
            c.close();

            if (QtyRemaining < id.Quantity)
                return "The Quantity left on the truck is " + String.valueOf(QtyRemaining) + " and you are trying to sell " + String.valueOf(id.Quantity);

            // Quantities on unprinted route invoices are subtracted, leaving out sale type 3. For
            // example, truck 10 less unprinted 4 leaves 6, so selling 7 warns.
            c = db.rawQuery("Select id.Quantity from InvoiceDetails id inner join Invoices i on id.invoiceno=i.invoiceno where id.ProductID=" + id.ProductID + " and id.LotID=" + id.LotID + " and i.RouteUpdate=1 and i.Printed=0 and id.SaleTypeID<>3", null);
            while (c.moveToNext())
                QtyRemaining = QtyRemaining - c.getDouble(0);
            c.close();
            if (QtyRemaining < id.Quantity)
                return "The Quantity left on the truck AFTER unprinted invoices is " + String.valueOf(QtyRemaining) + " and you are trying to sell " + String.valueOf(id.Quantity);

            db.close();

            return "";
        } catch (Exception e) {
            ErrorLog.LogError(e, "Common: CheckInventory", true);
            return "ERROR";
        }
    }

    public static void IssueInventoryWarningIfNeeded(Context context)
    {
        if (!CurrentInvoice.IsDeliveryOrder && !CurrentInvoice.IsMaintenanceOrder && RM_WarnIfOversold) {
            String message = "";
            for (InvoiceDetail id : CurrentInvoiceDetails) {
                String result = CheckInventory(id);
                // Any non-empty result warns, including "ERROR".
                if (!"".equals(result))
                    message = message + id.ProductDesc + ": " + result + "\n\n";
            }
            if (!"".equals(message))
                showDialog(message, "Notice:", context);
        }
    }

    public static double GetTaxAmount(int ProductID, double Quantity, double Each, boolean ChargeTax) {
		double TaxAmount = 0;
		try {
		    if (ProductID == 0)
                return 0;

			SQLiteDatabase db = dbh.getReadableDatabase();
			String TaxType = "";
			
			Cursor c = db.rawQuery("Select TaxType, Replaceable from Inventory where ProductID=" + String.valueOf(ProductID), null);
			boolean Replaceable = false;
			while (c.moveToNext())
			{
				TaxType=c.getString(0);
				Replaceable = (c.getInt(1) != 0);
			}
			c.close();

			// A TaxType beginning with "non" in any case is never taxed.
			if (TaxType.length() >=3 && "non".equals(TaxType.toLowerCase().substring(0, 3)))
			{
				return 0;
			}
				
			boolean CustomerExempt = CurrentCustomer.TaxEntityID.length() >= 6 && "exempt".equals(CurrentCustomer.TaxEntityID.toLowerCase().substring(0,6));
			// An exempt customer who is charged tax anyway uses ReqTaxEntityID.
			if (CustomerExempt && ChargeTax)
			    Replaceable = true;

			// the customer's own tax entity applies unless the item is replaceable or an exempt customer is not forced to pay tax
			String EntityID;
			if ((AlwaysChargeTax || !CustomerExempt) && !Replaceable)
                EntityID = CurrentCustomer.TaxEntityID.trim();
			else
                EntityID = CurrentCustomer.ReqTaxEntityID.trim();

			String SQL = "SELECT TaxDetail.Description, TaxDetail.Percentage FROM TaxDetail INNER JOIN TaxEntityDetails ON " +
                    "TaxDetail.TaxDetlID = TaxEntityDetails.TaxDetlID WHERE (((TaxEntityDetails.EntityID)=? COLLATE NOCASE) AND ((TaxDetail.TaxType)=? COLLATE NOCASE));";
			
			c = db.rawQuery(SQL, new String[] { EntityID, TaxType });
			double Percentage = 0;
			while (c.moveToNext()) {
			    // All matching tax details add up. For example, 6 + 1.5 gives 7.5%, and 4 at 2.50
			    // then yields 0.75 tax.
			    Percentage = Percentage + c.getDouble(1);
			}
			c.close();
			
			db.close();
			
			TaxAmount = ((Each * Quantity) * Percentage) / 100;
			BigDecimal bigDecimal = new BigDecimal(Double.toString(TaxAmount));
			// Rounding mode 4 is ROUND_HALF_UP.
			bigDecimal = bigDecimal.setScale(4, 4);
			TaxAmount = roundNumber(bigDecimal.doubleValue(), 4);
		}
		catch (Exception e)
		{
			ErrorLog.LogError(e, "Common: GetTaxAmount", true);
		}
		// Returns 0 when anything fails before the final calculation.
		return TaxAmount;
	}
	
	public static double GetEachPriceByProductIDAndCustomerID(double Quantity, int ProductID, int CustomerID, int SaleTypeID) {
		double Price = 0;
		try
		{
		    // Credits are priced on the same positive quantity as sales. Their sign comes from
		    // SaleTypeID 3 below.
		    Quantity = Math.abs(Quantity);
			SQLiteDatabase db = dbh.getReadableDatabase();
		    // CustomerDiscount is used as a fraction. A RetailEach of 10 with a discount of 0.1
		    // gives a CustomerPrice of 9.
		    String SQL = "SELECT ifnull(ps.MinQty, 0) AS MinQty, IFNULL(ps.MaxQty, 0) AS MaxQty, ifnull(ps.AddOnAmt, 0) AS AddOnAmt, ps.RetailEach AS Price, at.AppliesToType, pg.GroupDesc, c.CompanyName, ps.StartDate, ps.EndDate, " +
		    		"(select CustomerDiscount from Customer where CustomerID=" + String.valueOf(CustomerID) + ") AS CustomerDiscount, " +
		    				"ps.RetailEach - (ps.RetailEach * (select CustomerDiscount from Customer where CustomerID=" + String.valueOf(CustomerID) + ")) as CustomerPrice," +
		    		"at.AppliesToPriority, i.StockNo " +
		    		"FROM PriceSchedule AS ps INNER JOIN Inventory i on i.ScheduleID=ps.ScheduleID INNER JOIN  AppliesTo AS at ON ps.AppliesToType = at.AppliesToType LEFT OUTER JOIN  Customer AS c ON ps.CustomerID = c.CustomerID LEFT OUTER JOIN  PricingGroupCustomers AS pgc ON ps.GroupID = pgc.GroupID LEFT OUTER JOIN  PricingGroups AS pg ON ps.GroupID = pg.GroupID " +
		    		"  WHERE ((at.AppliesToType = 'C' COLLATE NOCASE) AND (i.ProductID = " + ProductID + ") AND (ps.CustomerID = " + String.valueOf(CustomerID) + ")) ";
		    SQL += " UNION ";
		    SQL += "SELECT ifnull(ps.MinQty, 0) AS MinQty, IFNULL(ps.MaxQty, 0) AS MaxQty, ifnull(ps.AddOnAmt, 0) AS AddOnAmt, ps.RetailEach AS Price, at.AppliesToType, pg.GroupDesc, c.CompanyName, ps.StartDate, ps.EndDate, " +
		    		"(select CustomerDiscount from Customer where CustomerID=" + String.valueOf(CustomerID) + ") AS CustomerDiscount, " +
		    				"ps.RetailEach - (ps.RetailEach * (select CustomerDiscount from Customer where CustomerID=" + String.valueOf(CustomerID) + ")) as CustomerPrice," +
		    		"at.AppliesToPriority, i.StockNo " +
		    		"FROM PriceSchedule AS ps INNER JOIN Inventory i on i.ScheduleID=ps.ScheduleID INNER JOIN  AppliesTo AS at ON ps.AppliesToType = at.AppliesToType LEFT OUTER JOIN  Customer AS c ON ps.CustomerID = c.CustomerID LEFT OUTER JOIN  PricingGroupCustomers AS pgc ON ps.GroupID = pgc.GroupID LEFT OUTER JOIN  PricingGroups AS pg ON ps.GroupID = pg.GroupID " +
		    		"  WHERE ((at.AppliesToType = 'G' COLLATE NOCASE) AND (i.ProductID = " + ProductID + ") AND (pgc.CustomerID = " + String.valueOf(CustomerID) + ")) ";
		    SQL += " UNION ";
		    SQL += "SELECT ifnull(ps.MinQty, 0) AS MinQty, IFNULL(ps.MaxQty, 0) AS MaxQty, ifnull(ps.AddOnAmt, 0) AS AddOnAmt, ps.RetailEach AS Price, at.AppliesToType, pg.GroupDesc, c.CompanyName, ps.StartDate, ps.EndDate, " +
		    		"(select CustomerDiscount from Customer where CustomerID=" + String.valueOf(CustomerID) + ") AS CustomerDiscount, " +
		    				"ps.RetailEach - (ps.RetailEach * (select CustomerDiscount from Customer where CustomerID=" + String.valueOf(CustomerID) + ")) as CustomerPrice," +
		    		"at.AppliesToPriority, i.StockNo " +
		    		"FROM PriceSchedule AS ps INNER JOIN Inventory i on i.ScheduleID=ps.ScheduleID INNER JOIN  AppliesTo AS at ON ps.AppliesToType = at.AppliesToType LEFT OUTER JOIN  Customer AS c ON ps.CustomerID = c.CustomerID LEFT OUTER JOIN  PricingGroupCustomers AS pgc ON ps.GroupID = pgc.GroupID LEFT OUTER JOIN  PricingGroups AS pg ON ps.GroupID = pg.GroupID " +
		    		"  WHERE ((at.AppliesToType = 'A' COLLATE NOCASE) AND (i.ProductID = " + ProductID + ")) ORDER BY StockNo COLLATE NOCASE, AppliesToPriority, CustomerPrice";


			double MinQty = 0, MaxQty = 0, CustomerPrice = 0, AllCustomersPrice = 0;
		    String AppliesToType = "";
		    String StartDateString = "";
		    String EndDateString = "";
		    boolean PriceRuleApplies = false;
		    Cursor c = db.rawQuery(SQL, null);

		    // Rows arrive ordered by StockNo, then AppliesToPriority, then CustomerPrice. The
		    // first row whose quantity range and date window both fit wins. AllCustomersPrice
		    // holds the last 'A' row read before that break, and it is the fallback when no rule
		    // fits.
		    while (c.moveToNext()) {
		    	MinQty = c.getDouble(0);
		    	MaxQty = c.getDouble(1);
		    	AppliesToType = c.getString(4);
		    	StartDateString = c.getString(7);
		    	EndDateString = c.getString(8);
		    	CustomerPrice = c.getDouble(10);
		    	if ("a".equals(AppliesToType.toLowerCase()))
                    AllCustomersPrice = CustomerPrice;
		    	// A date of "0" means open-ended. Start becomes 1/1/2000 and end becomes today.
		    	// Empty strings keep the defaults below.
		    	if ("0".equals(StartDateString))
		    		StartDateString="1/1/2000";
		    	if ("0".equals(EndDateString))
		    		EndDateString=GetTodaysDateAsString(false);
		    	// MaxQty defaults to 0 when null, so such a rule only matches a quantity of 0.
		    	if (Quantity >= MinQty && Quantity <= MaxQty)
		    	{
		    		Date TodaysDate = GetTodaysDate();
		    		Date StartDate = new Date("1/1/2000");
		    		Date EndDate = GetTodaysDate();
		    		if (!"".equals(StartDateString))
		    			StartDate = GetDateFromDatabaseText(StartDateString);
		    		if (!"".equals(EndDateString))
		    			EndDate = GetDateFromDatabaseText(EndDateString);
		    		if (StartDate != null && EndDate != null)
		    		{
		    			int StartCompare = StartDate.compareTo(TodaysDate);
		    			int EndCompare = EndDate.compareTo(TodaysDate);
		    			if (StartCompare <= 0 && EndCompare >=0 )
		    			{
		    				Price = CustomerPrice;
		    				PriceRuleApplies = true;
		    				break;
		    			}
		    		}
		    	}
		    }
		    c.close();
			db.close();
			
		    if (!PriceRuleApplies)
                Price = AllCustomersPrice;

		    if (SaleTypeID == 2)
		    	Price = 0;
		    else if (SaleTypeID == 3)
                Price = -Price;
		}
		catch (Exception e) 
		{
			ErrorLog.LogError(e, "Common: GetEachPriceByProductIDAndCustomerID", true);
		}
		return roundNumber(Price, NumDecPlacesInEachField);
	}

    public static void CalculateInvoiceDetail(InvoiceDetail id, int CustomerID)
    {
        try
        {
            // Pricing is kept as entered when price changes are allowed, for "NEW CUSTOMER" names,
            // for locked pre-orders, and for locked lines. LineTotal and tax are recomputed either
            // way.
            boolean DoNotRecalculatePricing = AllowPriceChanges;

            if (CurrentCustomer.CompanyName.toUpperCase().contains("NEW CUSTOMER"))
                DoNotRecalculatePricing = true;

            if (CurrentInvoice.PreOrder == 1 && RM_LockPreOrderPricing)
                DoNotRecalculatePricing = true;

            // the rounding line keeps its adjustment as its price
            if (RM_5CentRoundingProductID > 0 && RM_5CentRoundingProductID == id.ProductID)
                DoNotRecalculatePricing = true;

            if (!DoNotRecalculatePricing)
            {
                if (!id.LockPricing) {
                    // A QuantityForPricing of 0 falls back to the line's own Quantity.
                    if (id.QuantityForPricing == 0)
                        id.QuantityForPricing = id.Quantity;
                    id.Each = GetEachPriceByProductIDAndCustomerID(id.QuantityForPricing, id.ProductID, CustomerID, id.SaleTypeID);
                }
            }
            id.LineTotal = Common.roundNumber(id.Each * id.Quantity, Common.NumDecPlacesInEachField);

            if (id.ChargeTax == 1)
                id.TaxAmt = Common.GetTaxAmount(id.ProductID, id.Quantity, id.Each, true);
            else
                id.TaxAmt = 0;
        } catch (Exception e) {
            ErrorLog.LogError(e, "Common: CalculateInvoiceDetail", Debugging);
        }
    }
	
	public static void RecalculateQuantityForPricing()
	{
		try
		{
			//go through linked pricing products and total the quantities of each pair
			for (LinkedPricingProducts linkedProduct : LinkedProducts) {
			    linkedProduct.CombinedQuantity = 0;

			    for (InvoiceDetail id : CurrentInvoiceDetails) {
			        if (id.SaleTypeID == 1 || id.SaleTypeID == 4) {
                        if (id.ProductID == linkedProduct.ProductID1 || id.ProductID == linkedProduct.ProductID2)
                            linkedProduct.CombinedQuantity += id.Quantity;
                    }
                }
            }

            // This second pass runs only after every combined total is complete. Lines of other
            // sale types price on their own Quantity. A product in several links takes the last
            // link's total. Unlinked type 1/4 lines keep their previous QuantityForPricing.
            for (LinkedPricingProducts linkedProduct : LinkedProducts) {
                for (InvoiceDetail id : CurrentInvoiceDetails) {
                    if (id.SaleTypeID == 1 || id.SaleTypeID == 4) {
                        if (id.ProductID == linkedProduct.ProductID1 || id.ProductID == linkedProduct.ProductID2)
                            id.QuantityForPricing = linkedProduct.CombinedQuantity;
                    }
                    else
                        id.QuantityForPricing = id.Quantity;
                }

            }
		} catch (Exception e) {
			ErrorLog.LogError(e, "Common: RecalculateQuantityForPricing", Debugging);
		}
		
	}
	
	public static void RecalculateInvoiceTotals(boolean ApplyNoRounding)
	{
		try
		{
		    // Any old rounding line is dropped first, so the totals below are computed without it.
		    // It is added back at the end only for CASH invoices.
		    if (RM_5CentRoundingProductID > 0 && !ApplyNoRounding)
            {
                for (InvoiceDetail invoiceDetail : CurrentInvoiceDetails) {
                    if (invoiceDetail.ProductID == RM_5CentRoundingProductID) {
                        // The break is required: removing from the list inside its own for-each
                        // and then continuing would throw ConcurrentModificationException. Only
                        // the first rounding line found is removed.
                        CurrentInvoiceDetails.remove(invoiceDetail);
                        break;
                    }
                }
            }

            RecalculateQuantityForPricing();
			double NewMerchandiseAmt = 0, NewTaxTotal = 0;
			int LastInvoiceDetailID = 0;
			
			for(InvoiceDetail id : CurrentInvoiceDetails)
			{
			    CalculateInvoiceDetail(id, CurrentInvoice.CustomerID);
                id.LineTotal = round(id.Each * id.Quantity, NumDecPlacesInEachField);
                id.LineTotal =round(id.LineTotal, 2);
                NewMerchandiseAmt = NewMerchandiseAmt + id.LineTotal;

                NewTaxTotal =NewTaxTotal + id.TaxAmt;
				// The detail number is the text after "InvoiceNo-", so "1234-07" gives 7. A suffix
				// that is not a number throws and aborts the whole recalculation.
				int Pos = Integer.parseInt(id.InvoiceDetailID.replace(id.InvoiceNo + "-", ""));
				if (Pos > LastInvoiceDetailID)
					LastInvoiceDetailID = Pos;
			}
			
			CurrentInvoice.MerchandiseAmt = Common.roundNumber(NewMerchandiseAmt, 2);
			CurrentInvoice.TaxAmt = Common.roundNumber(NewTaxTotal, 2);
			CurrentInvoice.InvoiceTotal = Common.roundNumber((CurrentInvoice.MerchandiseAmt + CurrentInvoice.TaxAmt), 2);
			
			// The prepayment covers as much as it can. A total of 100 with 80 prepaid leaves 20
			// due. A total of 50 with 80 prepaid uses 50 and leaves 0 due.
			if (CurrentInvoice.InvoiceTotal >= CurrentInvoice.PrePayAmount)
			{
				CurrentInvoice.PrePayAmountUsed = CurrentInvoice.PrePayAmount;
				CurrentInvoice.AmountDue = round(CurrentInvoice.InvoiceTotal - CurrentInvoice.PrePayAmount, 2);
			}
			else 
			{
				CurrentInvoice.PrePayAmountUsed = round(CurrentInvoice.InvoiceTotal, 2);
				CurrentInvoice.AmountDue = 0;
			}
				
			// Paid-on-site is filled automatically only when neither it nor the payment type was
			// set by hand.
			if (!CurrentInvoice.PaidOnSiteManuallyEntered && !CurrentInvoice.PaymentTypeManuallySelected)
			{
				CurrentInvoice.DoNotCollectCOD = false;

                boolean FillPaid = false;

                if (CurrentCustomer.PaymentMthdID == 1 || ("CASH".equals(CurrentCustomer.PaymentMethod.toUpperCase())))
                    FillPaid = true;

                if ((CurrentCustomer.PaymentMethod.toUpperCase().replace(" ", "").equals("CREDITCARD") && Common.CreditCardPaymentMethodDefaultFillsPaidOnSite))
                    FillPaid = true;

                if (FillPaid)
                {
					if ("CHARGE".equals(CurrentInvoice.PaymentType.toUpperCase()))
					{
						CurrentInvoice.PaidOnSite = 0;
						CurrentInvoice.UnpaidBalance = round(CurrentInvoice.AmountDue, 2);
					}
					else
					{
						if (round(CurrentInvoice.AmountDue, 2) > 0)
							CurrentInvoice.PaidOnSite = round(CurrentInvoice.AmountDue, 2);
						else
						    CurrentInvoice.PaidOnSite = 0;
					}
				}
			}
			CurrentInvoice.PaidOnSite = roundNumber(CurrentInvoice.PaidOnSite, 2);
			// The unpaid balance is always re-derived from the amount due less the amount paid on
			// site.
			CurrentInvoice.UnpaidBalance = round(CurrentInvoice.AmountDue, 2) - round(CurrentInvoice.PaidOnSite, 2);

            // A card on file pays the full total. The payment type becomes the entry whose name
            // reads "CREDITCARD" with spaces removed, and the last match wins.
            if (CurrentInvoice.CreditCardID > 0) {
                CurrentInvoice.PaidOnSite = round(CurrentInvoice.InvoiceTotal, 2);
                CurrentInvoice.UnpaidBalance = 0;
                for (ItemDisplay ID : PaymentTypeDisplay)
                {
                    if ("CREDITCARD".equals(ID.Display.toUpperCase().replace(" ", "")))
                    {
                        CurrentInvoice.PaymentTypeID = ID.ID;
                        CurrentInvoice.PaymentType = ID.Display;
                    }
                }
            }
			
			CurrentInvoice.LastInvoiceDetailID = LastInvoiceDetailID;

            if (RM_5CentRoundingProductID > 0 && !ApplyNoRounding) {
                if ("CASH".equals(CurrentInvoice.PaymentType.toUpperCase()))
                    Assign5CentRounding();
            }
				
		}
		catch (Exception e)
		{
			ErrorLog.LogError(e, "Common: RecalculateInvoiceTotals", true);
		}
		
	}

    public static void Assign5CentRounding()
    {
        // The new line's suffix is the list size plus one, padded to two digits: 6 lines give
        // "07".
        int NextInvoiceDetailID = CurrentInvoiceDetails.size() + 1;

        String FormattedCurrency = NumberFormat.getCurrencyInstance(Locale).format(CurrentInvoice.InvoiceTotal);
        // Reads the last digit of the formatted total, so the formatted string must end in a
        // digit. A format that ends in a symbol or other character throws here.
        int LastCents = Integer.parseInt(FormattedCurrency.substring(FormattedCurrency.length() - 1, FormattedCurrency.length()));

        double Adjustment = 0;
        // Rounds to the nearest 5 cents. A last digit of 1 or 2 goes down to 0, 3 or 4 up to 5, 6
        // or 7 down to 5, and 8 or 9 up to the next 0. For example, 12.43 gets +0.02 and becomes
        // 12.45. A last digit of 0 or 5 adds no line.
        switch (LastCents)
        {
            case 1:
                Adjustment = -0.01;
                break;
            case 2:
                Adjustment = -0.02;
                break;
            case 3:
                Adjustment = 0.02;
                break;
            case 4:
                Adjustment = 0.01;
                break;
            case 6:
                Adjustment = -0.01;
                break;
            case 7:
                Adjustment = -0.02;
                break;
            case 8:
                Adjustment = 0.02;
                break;
            case 9:
                Adjustment = 0.01;
                break;

        }

        if (Adjustment != 0)
        {
            InvoiceDetail id = new InvoiceDetail();
            id.InvoiceNo = CurrentInvoice.InvoiceNo;
            id.ProductID = RM_5CentRoundingProductID;
            id.Quantity = 1;
            id.QuantityForPricing = id.Quantity;
            id.TaxAmt = 0;
            id.Each = Adjustment;
            id.LineTotal = Adjustment;
            id.LastModifiedByID = Integer.parseInt(Common.SelectedDriverID);
            id.LastModifiedDate = new Date();
            String NextInvoiveDetailIDString = String.valueOf(NextInvoiceDetailID);
            while (NextInvoiveDetailIDString.length() < 2)
                NextInvoiveDetailIDString = "0" + NextInvoiveDetailIDString;
            id.InvoiceDetailID = CurrentInvoice.InvoiceNo + "-" + NextInvoiveDetailIDString;
            id.RouteUpdate = 1;
            id.DeviceLogID = CurrentDeviceLogID;
            id.LotID = 0;
            id.ChargeTax = 0;
            id.Credit = 0;
            id.SaleTypeID = 1;
            id.SaleType = GetSaleTypeName(1);
            id.StockNo = "Rounding";
            id.ProductDesc = "Rounding";
            id.LotNo = "0";
            id.isNew = true;

            CurrentInvoiceDetails.add(id);

        }

        // ApplyNoRounding is true here, so the nested call neither removes the line just added nor
        // rounds again. That stops the recursion, and the totals then include the adjustment.
        RecalculateInvoiceTotals(true);
    }

    public static String GetSaleTypeName(int SaleTypeID)
    {
        for (ItemDisplay ID : Common.SaleTypeDisplay)
        {
            if (ID.ID == SaleTypeID)
                return ID.Display;
        }
        // Returns "" when no sale type has this ID.
        return "";
    }
	
	public static Date GetDateFromDatabaseText(String StartingDate) {
		Calendar DisplayCal = Calendar.getInstance();
		
		String[] SplitDate = StartingDate.split("/");
		
		if (SplitDate.length == 3)
		{
    			int Month = Integer.parseInt(SplitDate[0]);
    			int Day = Integer.parseInt(SplitDate[1]);
    			DisplayCal.set(Integer.parseInt(SplitDate[2]), Month-1, Day);
    			// Formatting and reparsing drops the time of day that Calendar.getInstance()
    			// carried, leaving midnight. Parts must be M/D/YYYY numbers, or parseInt throws.
    			String DateString = new SimpleDateFormat("MM/dd/yyyy", USA).format(DisplayCal.getTime());
    			Date DisplayDate = new Date(DateString);
    			return DisplayDate;
    
		}
		else
			return null;
	}

}
