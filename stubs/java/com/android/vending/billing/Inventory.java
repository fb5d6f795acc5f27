// Stand-in for the Play billing helper's Inventory: the SKU details a query found (the stand-in
// billing never finds any).
package com.android.vending.billing;

public final class Inventory {
    public boolean hasDetails(String sku) {
        return false;
    }

    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
