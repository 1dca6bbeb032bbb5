package com.lantatra.f4.ange.an.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What queryInventoryAsync found: the owned (verified) purchases and their SKU details. */
public class Inventory {

	private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();
	private final Map<String, SkuDetails> skuDetails = new LinkedHashMap<String, SkuDetails>();

	Inventory() {
	}

	/** SKUs of the owned purchases, in the order the store listed them. */
	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(purchases.keySet());
	}

	/** the owned purchase of sku, null when not owned */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	/** the details of sku, null when the store gave none */
	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	void addSkuDetails(SkuDetails details) {
		skuDetails.put(details.getSku(), details);
	}
}
