// Stand-in for the Play in-app billing helper; it answers unpaid unless a test has called IabHelper.SetPaidForTest(true).
package util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public static final int PURCHASED = 0;

    private final String sku, developerPayload, token, originalJson;
    private final int purchaseState;

    /**
     * Unlike the public class, which also takes item type and signature, this takes only JSON.
     */
    public Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        originalJson = json;
        sku = o.optString("productId");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        token = o.optString("purchaseToken");
    }

    public String getSku() { return sku; }
    public String getDeveloperPayload() { return developerPayload; }
    public String getToken() { return token; }
    public int getPurchaseState() { return purchaseState; }
    public String getOriginalJson() { return originalJson; }

    @Override
    public String toString() { return "PurchaseInfo:" + originalJson; }
}
