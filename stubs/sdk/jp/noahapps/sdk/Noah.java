package jp.noahapps.sdk;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.UUID;

/**
 * Stand-in for the Noah offer-wall SDK (an ad service that is not served here). It shows no ads:
 * it only keeps the state the app asks it for, so that the app's calls run.
 */
public final class Noah {

	private static String noahId;
	private static boolean bannerShown;
	private static boolean offerShown;
	private static boolean widgetShown;

	private Noah() {
	}

	/** Connects; from then on getNoahID() answers this device's id. */
	public static void connect(Activity activity) {
		if (noahId == null) {
			noahId = UUID.randomUUID().toString();
		}
	}

	public static void onPause() {
		bannerShown = false;
	}

	public static void disconnect() {
		noahId = null;
	}

	/** null while not connected. */
	public static String getNoahID() {
		return noahId;
	}

	/** The stand-in has no offers. */
	public static int getNewOfferCount() {
		return 0;
	}

	public static void showBanner(ViewGroup parent) {
		bannerShown = noahId != null && parent != null;
	}

	public static void closeBanner() {
		bannerShown = false;
	}

	public static void showOffer(Activity activity) {
		offerShown = true;
	}

	public static void showWidget(Activity activity) {
		widgetShown = true;
	}

	public static boolean isBannerShown() {
		return bannerShown;
	}

	public static boolean isOfferShown() {
		return offerShown;
	}

	public static boolean isWidgetShown() {
		return widgetShown;
	}
}
