package com.cyvitix.billinglibrary;

/**
 * A product the caller asks about in GetAvailableProducts.
 */
public class PurchaseData {
    public String ProductName;
}
