package com.lantatra.f4.ange.an.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Purchase kept as text (the settings' lists): the item type, the store's original purchase
 * JSON and its signature, unchanged, so that toPurchase() gives back the same purchase.
 */
public class DetachedPurchase {

	private static final String KEY_ITEM_TYPE = "itemType";
	private static final String KEY_ORIGINAL_JSON = "originalJson";
	private static final String KEY_SIGNATURE = "signature";

	private final String itemType;
	private final String originalJson;
	private final String signature;

	public DetachedPurchase(Purchase purchase) {
		this.itemType = purchase.getItemType();
		this.originalJson = purchase.getOriginalJson();
		this.signature = purchase.getSignature();
	}

	/** @throws JSONException when json is not what toJson() writes */
	public DetachedPurchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.itemType = o.optString(KEY_ITEM_TYPE, IabHelper.ITEM_TYPE_INAPP);
		this.originalJson = o.getString(KEY_ORIGINAL_JSON);
		this.signature = o.getString(KEY_SIGNATURE);
	}

	public String toJson() {
		JSONObject o = new JSONObject();
		try {
			o.put(KEY_ITEM_TYPE, itemType);
			o.put(KEY_ORIGINAL_JSON, originalJson);
			o.put(KEY_SIGNATURE, signature);
		} catch (JSONException e) {
			// put() of strings only fails for a null key
			throw new IllegalStateException(e);
		}
		return o.toString();
	}

	public Purchase toPurchase() throws JSONException {
		return new Purchase(itemType, originalJson, signature);
	}
}
