/*
 * Stand-in for the store's in-app billing service (the Play Store's
 * com.android.vending.billing.InAppBillingService, in-app billing API 3), for Robolectric runs.
 *
 * It answers as a store with nothing paid: billing is supported for "inapp", nothing is owned,
 * a buy intent opens a purchase screen whose result comes back cancelled, and consuming what it
 * does not hold is refused (8, item not owned). Only a test's own call (addOwnedPurchase) gives
 * it an owned purchase, with the signature the test hands over: it makes no key and signs
 * nothing, so such a purchase verifies only if the test brings a real signature.
 *
 * install(app) makes the BIND intent resolve to it in package com.android.vending and makes
 * binding give its binder; deliverCancelledPurchase(activity) hands the purchase screen's
 * cancelled result back to the activity that started it.
 */
package com.lantatra.f4.ange.an.store;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class StoreBillingService extends IInAppBillingService.Stub {

	public static final String STORE_PACKAGE = "com.android.vending";
	public static final String SERVICE_CLASS = "com.android.vending.billing.InAppBillingService";
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";
	public static final String PURCHASE_ACTIVITY_CLASS = "com.android.vending.billing.PurchaseActivity";

	/** the price of each SKU it owns */
	public static final String DEFAULT_PRICE = "¥120";

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private static final String ITEM_TYPE_INAPP = "inapp";

	private static final class Owned {
		final String sku;
		final String json;
		final String signature;

		Owned(String sku, String json, String signature) {
			this.sku = sku;
			this.json = json;
			this.signature = signature;
		}
	}

	private final Context context;
	// purchaseToken -> owned purchase, in the order the test gave them
	private final Map<String, Owned> owned = new LinkedHashMap<String, Owned>();
	// SKU -> price
	private final Map<String, String> prices = new LinkedHashMap<String, String>();
	private String lastBuySku = null;
	private String lastBuyPayload = null;

	public StoreBillingService(Context context) {
		this.context = context;
	}

	/**
	 * Installs a new store in Robolectric's package manager and binding, as the store app would
	 * be installed on a device, and returns it.
	 */
	@SuppressWarnings("deprecation")
	public static StoreBillingService install(Application app) {
		StoreBillingService store = new StoreBillingService(app);

		ApplicationInfo storeApp = new ApplicationInfo();
		storeApp.packageName = STORE_PACKAGE;

		Intent bindIntent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
		ResolveInfo serviceResolve = new ResolveInfo();
		serviceResolve.serviceInfo = storeComponent(new ServiceInfo(), SERVICE_CLASS, storeApp);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bindIntent, serviceResolve);

		// 購入画面 (ストアのアクティビティ) も解決できるようにする
		ResolveInfo activityResolve = new ResolveInfo();
		activityResolve.activityInfo = storeComponent(new ActivityInfo(), PURCHASE_ACTIVITY_CLASS, storeApp);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(purchaseIntent(), activityResolve);

		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
				new ComponentName(STORE_PACKAGE, SERVICE_CLASS), store);
		return store;
	}

	/** info as an exported, enabled component name of the store's package */
	private static <T extends ComponentInfo> T storeComponent(T info, String name, ApplicationInfo storeApp) {
		info.packageName = STORE_PACKAGE;
		info.name = name;
		info.exported = true;
		info.enabled = true;
		info.applicationInfo = storeApp;
		return info;
	}

	/**
	 * Gives the store an owned in-app purchase: the purchase JSON (productId, purchaseToken, ...)
	 * and the signature to report with it, both as the test wrote them.
	 */
	public synchronized void addOwnedPurchase(String purchaseJson, String signature) {
		String sku;
		String token;
		try {
			JSONObject o = new JSONObject(purchaseJson);
			sku = o.getString("productId");
			token = o.getString("purchaseToken");
		} catch (JSONException e) {
			throw new IllegalArgumentException("purchase JSON needs productId and purchaseToken: " + purchaseJson, e);
		}
		owned.put(token, new Owned(sku, purchaseJson, signature));
		if (!prices.containsKey(sku)) {
			prices.put(sku, DEFAULT_PRICE);
		}
	}

	/** the purchase tokens the store still holds */
	public synchronized ArrayList<String> getOwnedTokens() {
		return new ArrayList<String>(owned.keySet());
	}

	/** the SKU and developer payload of the last getBuyIntent, null before any */
	public synchronized String getLastBuySku() {
		return lastBuySku;
	}

	public synchronized String getLastBuyPayload() {
		return lastBuyPayload;
	}

	/**
	 * Hands the purchase screen's result, RESULT_CANCELED with RESPONSE_CODE 1 (user canceled),
	 * to activity, which started it for a result; the started intent is taken off Robolectric's
	 * list (as are other intents started for a result before it). False when no purchase screen
	 * was started.
	 */
	public static boolean deliverCancelledPurchase(Activity activity) {
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult started;
		while ((started = shadow.getNextStartedActivityForResult()) != null) {
			if (started.intent != null && PURCHASE_ACTION.equals(started.intent.getAction())) {
				Intent result = new Intent();
				result.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
				shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, result);
				return true;
			}
		}
		return false;
	}

	private static Intent purchaseIntent() {
		return new Intent(PURCHASE_ACTION).setPackage(STORE_PACKAGE);
	}

	// ------------------------------------------------------------------ IInAppBillingService

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return ITEM_TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle answer = new Bundle();
		ArrayList<String> requested = (skusBundle != null) ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
		if (requested == null) {
			answer.putInt("RESPONSE_CODE", 5); // developer error
			return answer;
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : requested) {
			String price = prices.get(sku);
			if (price == null) {
				continue;
			}
			try {
				JSONObject o = new JSONObject();
				o.put("productId", sku);
				o.put("type", ITEM_TYPE_INAPP);
				o.put("price", price);
				o.put("title", sku);
				o.put("description", sku);
				details.add(o.toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		lastBuySku = sku;
		lastBuyPayload = developerPayload;
		PendingIntent buyIntent = PendingIntent.getActivity(context, 0, purchaseIntent(), PendingIntent.FLAG_IMMUTABLE);
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putParcelable("BUY_INTENT", buyIntent);
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		if (ITEM_TYPE_INAPP.equals(type)) {
			for (Owned o : owned.values()) {
				skus.add(o.sku);
				data.add(o.json);
				signatures.add(o.signature);
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		if (purchaseToken != null && owned.remove(purchaseToken) != null) {
			return RESULT_OK;
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
