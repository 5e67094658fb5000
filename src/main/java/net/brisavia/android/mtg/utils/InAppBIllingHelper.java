/*
 * Runs in-app billing through the Play billing service at API version 3 for the "inapp" item type,
 * caching results in default SharedPreferences. Three key families are used: "price.iab.<sku>" for
 * prices, "purchases.<sku>" for ownership flags and "iab.payload.<sku>" for the payload of the
 * latest buy flow. openInAppBillingForItem stores a fresh random payload and starts the buy intent
 * with request code 6. The activity result should then go to processIabResponse, which records the
 * purchase only when the returned payload matches the stored one. updatePrices and
 * getPurchasedItems refresh the cache from the service, and the getters read only the cache.
 */
package net.brisavia.android.mtg.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.UUID;

import net.brisavia.android.mtg.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helps to manage in-app purchases: item prices, purchase state and the
 * buy flow.
 */
public class InAppBIllingHelper {
	
	private final static String INAPP = "inapp";
	private final static String RESPONSE_CODE = "RESPONSE_CODE";
	
	/**
	 * Prices are stored in shared preferences under keys "price.iab.<item-id>".
	 * All prices are updated at once. 
	 * @param context 
	 * @param service 
	 */
	public static void updatePrices(Context context, IInAppBillingService service) {
		// Queries the four products by their lowercase enum codes, e.g. "adfree".
		ArrayList<String> skuList = new ArrayList<String> ();
		skuList.add(InAppPurchase.UnlimitedDecks.getIabCode());
		skuList.add(InAppPurchase.Playtest.getIabCode());
		skuList.add(InAppPurchase.UnlimitedCardLists.getIabCode());
		skuList.add(InAppPurchase.AdFree.getIabCode());
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(context).edit();
		try {
		  // The leading 3 is the billing API version used for every call in this class.
		  Bundle skuDetails = service.getSkuDetails(3, context.getPackageName(), INAPP, querySkus);
		  int response = skuDetails.getInt(RESPONSE_CODE);
		  // A response code of 0 means success; any other code leaves the stored prices unchanged.
		  if (response == 0) {
		     ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
		     for (String thisResponse : responseList) {
		       JSONObject object = new JSONObject(thisResponse);
		       String sku = object.getString("productId");
		       String price = object.getString("price");
		       updatePrice(sku, price, settings);
		     }
		  }
		} catch( RemoteException e ) {
			// Alright, Google play can be malfunctioning.
		} catch (JSONException e) {
			// Malformed item details
		} catch (NullPointerException e) {
			// Missing billing service or response data
		} finally {
			// Committing in finally keeps any prices written before a failure.
			settings.commit();
		}
	}
	
	public static String getItemPrice( String packName, Context context ) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns an empty string until a price has been cached for the item.
		return settings.getString("price.iab." + packName, "");
	}

	private static void updatePrice(String packName, String price, SharedPreferences.Editor editor ) {
		editor.putString("price.iab." + packName, price);
	}
	
	/**
	 * Marks every item owned according to the billing service as purchased
	 * in shared preferences.
	 */	
	public static void getPurchasedItems(Context context, IInAppBillingService service) {
	    Bundle ownedItems;
		try {
			// A null continuation token asks the service for owned items from the start of the
			// list.
			ownedItems = service.getPurchases(3, context.getPackageName(), INAPP, null);
		    int response = ownedItems.getInt(RESPONSE_CODE);
		    if (response == 0) {
		       ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		       for (int i = 0; i < purchaseDataList.size(); ++i) {
		    	   String sku = purchaseDataList.get(i);
		    	   // This loop only writes true; flags already set are never cleared here.
		    	   markPurchased(sku, true, context);
		       }
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	private static void markPurchased(String packName, boolean purchased, Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("purchases." + packName, purchased);
		// Each flag is committed at once, one write per item.
		editor.commit();
	}

	public static boolean isItemPurchased(String packName, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("purchases." + packName, false);
	}

	
	public static void processIabResponse(Bundle data, int resultCode, Context context) {
		if (resultCode == Activity.RESULT_OK) {
			// A missing response code defaults to 0 and is treated as success.
			int responseCode = data.getInt("RESPONSE_CODE", 0);
			if (responseCode == 0) {
				String purchaseData = data.getString("INAPP_PURCHASE_DATA");
				try {
					JSONObject object = new JSONObject(purchaseData);
					String packName = object.getString("productId");
					int purchaseState = object.getInt("purchaseState");
					String payload = object.getString("developerPayload");
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					// The purchase is recorded only if the returned payload equals the one stored
					// for that product. A purchaseState of 0 marks it owned, and any other state,
					// e.g. 1, marks it not owned.
					if (payload.equals(settings.getString("iab.payload." + packName, ""))) {
						GoogleAnalyticsTracker.getInstance().trackEvent("purchase", packName, "completed", 1);
			    	    markPurchased(packName,purchaseState == 0, context);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} 
		}
		
	}

	public static void openInAppBillingForItem(String itemId, IInAppBillingService service, Activity activity) {
		try {
			// A new UUID per launch overwrites the earlier payload for the same item, so only the
			// latest flow's result can match in processIabResponse.
			String payload = generateRandomString();
			SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(activity).edit();
			settings.putString("iab.payload." + itemId, payload);
			settings.commit();
			Bundle buyIntentBundle = service.getBuyIntent(3, 
					activity.getPackageName(), 
					itemId, INAPP, 
					payload);
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			Intent intent = new Intent();
			intent.setPackage("com.android.vending");
			// Request code 6 is how the activity's result handler recognises this flow before
			// passing it to processIabResponse.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 6, intent, 0, 0, 0);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		} catch (Exception e) {
    	    // Other failures, such as a null service or a missing buy intent, show a toast instead
    	    // of starting the flow.
    	    Toast.makeText(activity, R.string.error_no_iap, Toast.LENGTH_LONG).show();
    	}			
	}

	private static String generateRandomString() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}
}
