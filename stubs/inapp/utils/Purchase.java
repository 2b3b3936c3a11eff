// Stand-in for the billing helper's Purchase: the bought item and the payload it was bought with.
package inapp.utils;

public class Purchase {

    final String sku;
    private final String developerPayload;

    /**
     * Built straight from SKU and payload, whereas the real Purchase parses them from the store's
     * purchase JSON.
     */
    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
