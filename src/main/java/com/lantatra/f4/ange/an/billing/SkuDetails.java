/*
 * Parses one SKU details entry, keeping the raw JSON for toString and reading productId and price.
 * Null or malformed JSON throws JSONException, while a missing key becomes "".
 */
package com.lantatra.f4.ange.an.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** One entry of getSkuDetails' DETAILS_LIST. */
public class SkuDetails {

	private final String json;
	private final String sku;
	private final String price;

	public SkuDetails(String json) throws JSONException {
		// Checked explicitly so that null fails as a JSONException like other bad input, which the
		// inventory query reports as -1002.
		if (json == null) {
			throw new JSONException("sku details are null");
		}
		JSONObject o = new JSONObject(json);
		this.json = json;
		this.sku = o.optString("productId");
		this.price = o.optString("price");
	}

	public String getSku() {
		return sku;
	}

	/** the price as the store formats it, e.g. "¥120" */
	public String getPrice() {
		return price;
	}

	@Override
	public String toString() {
		return "SkuDetails: " + json;
	}
}
