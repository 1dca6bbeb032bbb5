/*
 * Parses one store purchase. It keeps the item type, the raw JSON and the signature as given, and
 * reads orderId, packageName, productId, developerPayload and purchaseToken from that JSON once,
 * in the constructor. Invalid JSON throws JSONException; a missing key does not, because optString
 * yields an empty string.
 */
package com.lantatra.f4.ange.an.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: the purchase JSON (INAPP_PURCHASE_DATA) and the
 * store's signature over it (INAPP_DATA_SIGNATURE).
 */
public class Purchase {

	private final String itemType;
	private final String originalJson;
	private final String signature;

	private final String orderId;
	private final String packageName;
	private final String sku;
	private final String developerPayload;
	private final String token;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		// For example, {"productId":"x"} gives sku "x" and an empty order id, payload and token.
		this.orderId = o.optString("orderId");
		this.packageName = o.optString("packageName");
		this.sku = o.optString("productId");
		this.developerPayload = o.optString("developerPayload");
		this.token = o.optString("purchaseToken");
	}

	public String getItemType() {
		return itemType;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getPackageName() {
		return packageName;
	}

	/** productId */
	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	/** purchaseToken: what consumePurchase takes */
	public String getToken() {
		return token;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
