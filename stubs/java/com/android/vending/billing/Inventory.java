// Stand-in for the Play billing helper's Inventory: the SKU details a query found (the stand-in
// billing never finds any).
package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

public final class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<>();

    public boolean hasDetails(String sku) {
        return skuMap.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }
}
