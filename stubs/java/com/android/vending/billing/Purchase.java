// Stand-in for the Play billing helper's Purchase: one order (the stand-in billing never makes one).
package com.android.vending.billing;

public final class Purchase {
    private final String orderId;
    private final String sku;
    private final String originalJson;

    Purchase(String orderId, String sku, String originalJson) {
        this.orderId = orderId;
        this.sku = sku;
        this.originalJson = originalJson;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
