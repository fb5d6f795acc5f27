// Stand-in for the Play billing helper's SkuDetails: the store price of one SKU.
package com.android.vending.billing;

public final class SkuDetails {
    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
