/*
 * Process-wide holder around the SDK's static calls. initialize, called from every
 * AbstractMoveNextActivity's onCreate, records the latest activity, its application context and
 * the content view; connect, showBanner, showOffer and showWidget then use them. finalize
 * disconnects and sets the activity and layout to null until the next initialize, while the
 * context stays. It also formats the wlan0 hardware address.
 */
package com.lantatra.f4.ange.an.util;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import java.net.NetworkInterface;
import java.net.SocketException;

import jp.noahapps.sdk.Noah;

/**
 * Noah SDKのラッパー。
 */
public class NoahUtils {

	private static final NoahUtils instance = new NoahUtils();

	private Context context;
	private Activity activity;
	private ViewGroup layout;

	public static NoahUtils get() {
		return instance;
	}

	/**
	 * Wi-FiのMACアドレス。無い場合は空文字。
	 */
	public static String getMacAddressString() {
		try {
			NetworkInterface wlan = NetworkInterface.getByName("wlan0");
			byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
			// A missing wlan0 interface and a null hardware address both give "".
			if (mac == null) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			// Each byte becomes two lowercase hex digits, joined with ':'; a negative byte prints
			// as its unsigned value, so -1 becomes ff.
			for (byte b : mac) {
				if (sb.length() > 0) {
					sb.append(':');
				}
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (SocketException e) {
			return "";
		}
	}

	public String getGameUserId() {
		// Uses the application context stored by initialize, so initialize has to have run at
		// least once.
		return new SettingUtils(context).getGameUserId();
	}

	public boolean getOfferFlag() {
		// True when the SDK reports at least one new offer.
		return Noah.getNewOfferCount() > 0;
	}

	public void initialize(Activity activity, ViewGroup layout) {
		this.context = activity.getApplicationContext();
		this.activity = activity;
		this.layout = layout;
	}

	public void connect() {
		Noah.connect(activity);
	}

	public void onPauseNoah() {
		Noah.onPause();
	}

	public void finalize(Context context) {
		Noah.disconnect();
		activity = null;
		layout = null;
	}

	public void showBanner() {
		Noah.showBanner(layout);
	}

	public void closeBanner() {
		Noah.closeBanner();
	}

	public void showOffer() {
		Noah.showOffer(activity);
	}

	public void showWidget() {
		Noah.showWidget(activity);
	}
}
