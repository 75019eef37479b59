/*
 * Holds one invoice as a mutable record of public fields: header values, money amounts, payment,
 * scheduling, DEX and delivery data, plus its detail lines and signature. It has no methods, so
 * other code reads and writes the fields directly. The Invoices table made by
 * InvoiceDatabaseHelper has columns for only a subset of these fields. That table is keyed on
 * InvoiceNo and stores dates as text, so the Date fields here must be converted when rows are
 * written or read.
 */
package com.zenlatec.classes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Invoice {
    public boolean Saved;
    /**
     * Matches the primary key of the Invoices table, so two saved invoices cannot share a number.
     */
    public String InvoiceNo;
    public int NumericInvoiceNo;
    public Date InvoiceDate;
    public int CustomerID;
    public String DriverName;
    public String CompanyName;
    public double MerchandiseAmt;
    public double AmountDue;
    public double TaxAmt;
    public double Shipping;
    public double InvoiceTotal;
    public double UnpaidBalance;
    public double PaidOnSite;
    public boolean PaidOnSiteManuallyEntered = false;
    public int RepID;
    public int LastModifiedByID;
    public Date LastModifiedDate;
    public String Notes;
    public int Printed;
    public int Shipped;
    public int DeviceLogID;
    public int Status;
    public int LastInvoiceDetailID;
    /**
     * Null until assigned, since no default is given here.
     */
    public Common.ProcessStatus PODStatus;
    public String CustRefNo;
    public int RouteUpdate;
    public int PaymentTypeID;
    public String PaymentType;
    public boolean PaymentTypeManuallySelected = false;
    public String CheckNoApprovalCode;
    public boolean IsHotShot;
    public int HotShotMinutes;
    public int HotShotID = 0;
    public String PaymentMethod;
    public String Comments;
    public int PreOrder;
    public int Priority;
    public Date ScheduledDateTimeBegin;
    public Date ScheduledDateTimeEnd;
    public String DEXActivity;
    public Date DEXDateTime;
    public String DEXResults;
    public boolean DEXRequired;
    public boolean DEXExists;
    public boolean DEXAttempted;
    public boolean DEXSuccessful;
    public boolean DEXCancelled;
    public boolean DEXFailed;
    public float Latitude;
    public float Longitude;
    public boolean PODExists;

    public boolean CODMessageShown = false;

    public boolean PaymentOnlyInvoice = false;

    public boolean LockPricing = false;

    public int StartingHotShotDetailsSyncID;

    /**
     * Starts as an empty string, unlike fields such as Notes or DriverName that start null, so it
     * can be read without a null check.
     */
    public String EmailInvoiceTo = "";

    public int PaymentID = 0;

    public double PrePayAmount = 0;
    public double PrePayAmountUsed;
    public int PrePayPaymentTypeID = 0;
    public String PrePayPaymentType = "";
    public String PrePayCheckNoApprovalCode = "";
    public int CreditCardID = 0;

    public int DeviceID;
    public boolean RequiresStamp = false;
    public boolean Stamped = false;

    public boolean DoNotCollectCOD = false;

    /**
     * Starts as an empty list, so detail lines can be added to a new invoice without creating the
     * list first.
     */
    public List<InvoiceDetail> details = new ArrayList<>();

    /**
     * Null until a signature is attached.
     */
    public InvoiceSig sig;
    public boolean SigFirstEntry;

    /**
     * Starts at -1, a value no list size can take, so it differs from any real count, including
     * zero.
     */
    public int DetailCount = -1;

    public boolean IsDeliveryOrder = false;
    public boolean IsNewOrder;
    public int LicenseStatus;
    public int LicenseDaysRemaining;
    public int CommStatus;
    public boolean IsMaintenanceOrder = false;
    public int CountdownTimerThreshold;
    public String OrderedBy = "";
    public String ContactInfo = "";
    public String SelectedDeviceIDForDeliveryOrder = "";
    public String SelectedDeviceForDeliveryOrder = "";
    public int SelectedDeliveryAddressID = 0;
    public String SelectedDeliveryAddressName = "";
    public String Address1 = "";
    public String Address2 = "";
    public String City = "";
    public String State = "";
    public String Zip = "";

    public int SelectedWarehouseID = 0;
    public String SelectedWarehouseName = "";

    public String AddressNameSaveAs = "";

    public boolean IsFirstPrint = false;
    public boolean PrintWasSuccessful = false;
    public String PrintStatusText;

    public double TotalQuantity;
}
