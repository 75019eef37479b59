package com.zenlatec.classes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the "Invoices" database at schema version 1. The table below is created only when the
 * database file is first made.
 */
public class InvoiceDatabaseHelper extends SQLiteOpenHelper{

    private Context RouteMobileContext;

    public InvoiceDatabaseHelper(Context context) {
        // onUpgrade throws, so raising this version number makes opening an existing database
        // fail.
        super(context, "Invoices", null, 1);
        RouteMobileContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try
        {
            // InvoiceNo is the primary key, so a second row with the same number is refused. Dates
            // are kept as text. Any error here is rethrown, so the database is not marked as
            // created and creation is tried again on the next open.
            db.execSQL("CREATE TABLE Invoices("
                    + "DeviceID INTEGER,"
                    + "InvoiceNo VARCHAR(10) NOT NULL,"
                    + "CustomerID INTEGER,"
                    + "InvoiceDate VARCHAR(25),"
                    + "MerchandiseAmt DOUBLE,"
                    + "TaxAmt DOUBLE,"
                    + "Shipping DOUBLE,"
                    + "InvoiceTotal DOUBLE,"
                    + "PaidOnSite DOUBLE,"
                    + "UnpaidBalance DOUBLE,"
                    + "RepID INTEGER,"
                    + "LastModifiedByID INTEGER,"
                    + "LastModifiedDate VARCHAR(25),"
                    + "Notes VARCHAR(1000),"
                    + "Printed INTEGER,"
                    + "RouteUpdate INTEGER,"
                    + "DeviceLogID INTEGER,"
                    + "LastInvoiceDetailID INTEGER,"
                    + "CustRefNo VARCHAR(30),"
                    + "Shipped INTEGER,"
                    + "PaymentTypeID INTEGER,"
                    + "CheckNoApprovalCode VARCHAR(20),"
                    + "Comments VARCHAR(1000),"
                    + "PreOrder INTEGER,"
                    + "PRIMARY KEY (InvoiceNo)"
                    +");");

        }
        catch(Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
