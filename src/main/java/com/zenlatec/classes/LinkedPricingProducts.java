/*
 * Links two product IDs so their quantities can be summed in CombinedQuantity, which starts at
 * zero.
 */
package com.zenlatec.classes;

public class LinkedPricingProducts {
    public int ProductID1;
    public int ProductID2;
    public double CombinedQuantity;

    public LinkedPricingProducts(int ProductID1, int ProductID2) {
        this.ProductID1 = ProductID1;
        this.ProductID2 = ProductID2;
        CombinedQuantity = 0;
    }
}
