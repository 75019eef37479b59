/*
 * Holds an invoice's signature image bytes and text stamps, keyed by InvoiceNo.
 */
package com.zenlatec.classes;

public class InvoiceSig {
    public String InvoiceNo;
    public byte[] SignatureImage;
    public String EZSign;
    public String DateTimeStamp;
}
