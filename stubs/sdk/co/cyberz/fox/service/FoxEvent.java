package co.cyberz.fox.service;

/**
 * Stand-in for the ad-measurement SDK's event (see co.cyberz.fox.Fox).
 */
public class FoxEvent {
	public final String name;
	public final int ltvId;
	public double price;
	public String sku;
	public String orderId;
	public String itemName;
	public int quantity;
	public String currency;

	public FoxEvent(String name, int ltvId) {
		this.name = name;
		this.ltvId = ltvId;
	}
}
