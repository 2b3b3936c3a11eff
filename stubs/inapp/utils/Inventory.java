// Stand-in for the billing helper's Inventory: the purchases the user owns (none, unless a test
// adds one).
package inapp.utils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /** For tests only: nothing in the app calls it. */
    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.sku, purchase);
    }
}
