// Stand-in for the Play in-app billing helper; it answers unpaid unless a test has called IabHelper.SetPaidForTest(true).
package util;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps purchases only, no SKU details.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) { return purchases.get(sku); }

    void addPurchase(Purchase p) { purchases.put(p.getSku(), p); }
}
