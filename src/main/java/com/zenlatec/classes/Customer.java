/*
 * Plain data holder for one customer: identity, shipping address, chain rules, billing and
 * delivery settings. It has public fields and no behaviour. Fields without an initializer take
 * Java defaults of 0, false or null until they are set.
 */
package com.zenlatec.classes;

public class Customer {

    public int CustomerID;
    public int WarehouseID;
    public String CompanyName;
    public String WarehouseName;
    public String Chain;

    public String ShipAddress1;
    public String ShipAddress2;
    public String ShipCity;
    public String ShipState;
    public String ShipZip;
    public String DeliveryInfo;
    /**
     * Coordinates are stored as float, which keeps only about seven significant digits, so very
     * fine position detail is lost.
     */
    public float Lattitude;
    public float Longitude;
    public int ChainID;
    public String ChainCode;
    public String ChainMessage;
    public boolean ChainRequiresPOD;
    public boolean ChainRequiresStoreStamp;
    public int ChainPORequiredDigits;
    public boolean ChainOnSitePORequired;
    public int CustomerProfileID;
    public String DefaultDeliveryStart;
    public String DefaultDeliveryEnd;
    public String InvoiceComments;
    public String DUNSNumber;
    public int InvoiceTerms;
    public int TotalInvoicesThisDeviceLogID;
    public boolean DEXAllowed;
    public int PaymentMthdID;
    public String PaymentMethod;
    public boolean PODRequired;
    public String StoreNumber;
    public int BillFromID;
    public int SalesRepID;
    public String TaxEntityID;
    public boolean StampRequired;
    public float CustomerDiscount;
    public float HostBalance;
    public String EmailAddress;
    public String WorkNo;
    public String Notes;
    public String ChainCustomerConfirmationNumberLabel;
    public String PurchaseOrderNumber;
    public boolean DeliveryReferenceCustomer;
    public String ReddyIceCustomerNumber;
    public boolean IsReddyIceCustomer;
    public boolean HasRICsAssigned;
    public boolean MobilePackingSlipOnly;
    
    /**
     * These two fields are the only ones given explicit starting values, false and 0.
     */
    public boolean LockedOn = false;
    public int ParLevelCount = 0;
    public String ReferenceNo;
    public String ReqTaxEntityID;
    public int UrgentNote;
    
}
