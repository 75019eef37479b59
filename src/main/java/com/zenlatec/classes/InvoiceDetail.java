/*
 * Holds one invoice line as public fields: product, quantity, price, line and tax totals, lot,
 * DEX-adjusted values and hot-shot links. The line is tied to its invoice by InvoiceNo, and
 * Invoice keeps these lines in its details list.
 */
package com.zenlatec.classes;

import java.util.Date;

public class InvoiceDetail {
    /**
     * Kept as text, while Invoice.LastInvoiceDetailID is an int.
     */
    public String InvoiceDetailID;
    public String InvoiceNo;
    public int ProductID;
    public String Product;
    public String ProductDesc;
    public String BarCode;
    public double Quantity;
    public String DetailComment;
    public int SaleTypeID;
    public String SaleType;
    public double Each;
    public double LineTotal;
    public double TaxAmt;
    public int ChargeTax;
    public int Credit;
    public int LotID;
    public String LotNo;
    public String StockNo;
    public int DeviceLogID;
    public int LastModifiedByID;
    public Date LastModifiedDate;
    public int RouteUpdate;

    public double CollectPaymentAmount;

    public String ReddyItemNumber;

    public double DEXAdjustedQuantity;
    public double DEXAdjustedEach;
    public String DEX_UPC;



    public boolean isNew;

    public int QuantityDecimals;
    public double QuantityForPricing;

    public int HotShotID;
    public int HotShotDetailID;

    public boolean LockPricing;
}
