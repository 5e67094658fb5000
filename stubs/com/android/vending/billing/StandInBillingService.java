// Stand-in for the Play billing service: knows the app's items, owns nothing, completes no buy.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {
	/** Items on sale and their prices. */
	public final Map<String, String> prices = new LinkedHashMap<String, String>();
	/** Items the user owns: empty; only tests add to it. */
	public final Set<String> owned = new HashSet<String>();

	public StandInBillingService() {
		prices.put("unlimiteddecks", "$1.99");
		prices.put("playtest", "$0.99");
		prices.put("unlimitedcardlists", "$1.99");
		prices.put("adfree", "$0.99");
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		// The requested type and apiVersion are ignored, and each entry carries only productId,
		// type and price, whereas the Play service also returns title and description.
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (prices.containsKey(sku)) {
				details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\",\"price\":"
						+ JSONObject.quote(prices.get(sku)) + "}");
			}
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(owned);
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		// The type and continuation token are ignored, and each purchase gets an empty signature,
		// unlike the Play service, which signs purchase data.
		for (String sku : skus) {
			data.add("{\"packageName\":" + JSONObject.quote(packageName) + ",\"productId\":" + JSONObject.quote(sku)
					+ ",\"purchaseState\":0,\"developerPayload\":\"\"}");
			signatures.add("");
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_SIGNATURE_LIST", signatures);
		return b;
	}

	/** No store here: answers BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE (3) and no BUY_INTENT. */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 3);
		return b;
	}
}
