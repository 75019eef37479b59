/*
 * Groups one tax's name, rate and method with the per-detail dollar amounts it applies to and
 * their total.
 */
package com.zenlatec.classes;

import java.util.ArrayList;
import java.util.List;

public class InvoiceTaxDetail {
    public String TaxName;
    public double TaxPercentage;
    public String TaxType;  //tax method name
    public List<ItemDisplay> InvoiceDetailTaxDollars;  //list of invoice detail dollar amounts
    public double TaxDetailTotal;

    /**
     * Starts with an empty amount list and a zero total, so entries can be added at once.
     */
    public InvoiceTaxDetail(String taxName, double taxPercentage, String taxType) {
        TaxName = taxName;
        TaxPercentage = taxPercentage;
        TaxType = taxType;
        InvoiceDetailTaxDollars = new ArrayList<>();
        TaxDetailTotal = 0.0;
    }

    public void AssignInvoiceDetail(String invoiceDetailName, double taxDollars, String taxTypeName, boolean isSelected) {
    }
}
