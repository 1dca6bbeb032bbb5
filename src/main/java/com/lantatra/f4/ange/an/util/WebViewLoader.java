/*
 * Loads a page into a WebView with a fixed set of client headers, in one of two ways chosen by the
 * constructor flag. When the flag is true, execute passes the URL and headers straight to
 * WebView.loadUrl. When it is false, execute builds a GET HttpURLConnection with the same headers
 * and hands it to the base class. The base class gets a HandlerImpl, which turns the LoadedInfo
 * result into a loadDataWithBaseURL call or an error callback on MainActivity, and a
 * DecoratorImpl. Both the handler and the decorator drop their references after their first use.
 */
package com.lantatra.f4.ange.an.util;

import android.graphics.Point;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.lantatra.f4.ange.an.MainActivity;
import com.lantatra.f4.ange.an.contants.Settings;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import jp.noahapps.sdk.Noah;

/**
 * AsyncTask for loading html and drawing.
 */
public class WebViewLoader extends BackgroundLoader {

	/**
	 * !!Static!!
	 */
	private static long page_counter = 0;

	private WebView target = null;
	private MainActivity activity;
	/**
	 * A "height,width" string in dp, computed at most once per loader and sent as
	 * F4S_WEBVIEW_SIZE; below KitKat it stays null and that header is left out.
	 */
	private String viewSize = null;

	/**
	 * True sends the URL and headers to WebView.loadUrl; false fetches through HttpURLConnection
	 * and the base class.
	 */
	private Boolean loadURLFlag;

	/**
	 * Constructor.
	 *
	 * @param activityParam	root activity
	 * @param webViewParam		== target
	 * @param handlerParam		additional handler
	 * @param loadURLFlag		URLの読込か文字列からの読込かを判定するフラグ
	 */
	public WebViewLoader(MainActivity activityParam
								 , WebView webViewParam
								 , Handler handlerParam
								 , Boolean loadURLFlag) {

		// The handler and decorator hold their own references to the activity and WebView, which
		// outlive the activity field cleared at the end of execute.
		super(new HandlerImpl(activityParam, webViewParam, handlerParam)
				  , new DecoratorImpl(activityParam));
		this.activity = activityParam;
		this.target = webViewParam;
		this.loadURLFlag = loadURLFlag;
	}

	/**
	 * Constructor.
	 * @param activityParam	root activity
	 * @param webViewParam		== target
	 */
	public WebViewLoader(MainActivity activityParam, WebView webViewParam) {
		// With no handler and the flag false, this form always takes the HttpURLConnection path.
		this(activityParam, webViewParam, null, false);
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void execute(String url) throws Exception {
		Logger.i("WebViewLoader#execute() url: " + url);
		// Parsing first means a malformed URL throws MalformedURLException before any header is
		// gathered, in both branches.
		URL uri = new URL(url);

		if (this.loadURLFlag) {
			// URL指定の場合
			HashMap<String, String> map = new HashMap<String, String>();
			// In this branch only the auth token and the Noah ID are checked for null; the fetch
			// branch skips null and empty values through addRequestProperty.
			map.put("F4S_IOS_USER_ID", NoahUtils.get().getGameUserId());
			if (AuthUtils.getAuthToken() != null) {
				map.put("USER_TOKEN_JCRRJ98EBK", AuthUtils.getAuthToken());
			}
			map.put("F4S_IOS_ADDRESS", NoahUtils.getMacAddressString());
			map.put("F4S_CLIENT_VER", Misc.getClientVersion(activity));
			map.put("F4S_IOS_PLATFORM", Build.HARDWARE);
			// An absent Noah ID is sent as "0" instead of leaving the header out.
			if (Noah.getNoahID() != null) {
				map.put("F4S_IOS_NOAHID", Noah.getNoahID());
			} else {
				map.put("F4S_IOS_NOAHID", "0");
			}
			// 差分ZIPバージョン
			SettingUtils settingUtils = new SettingUtils(activity.getApplicationContext());
			map.put("F4S_DL_VERSION", String.format("%d", settingUtils.getInteger(Settings.ZIP_DL_VERSION, 0)));
			if (NoahUtils.get().getOfferFlag()) {
				// オファは一つ以上あり
				map.put("F4S_OFFER_FLAG", "true");
			}
			map.put("F4S_DPI", Integer.toString(activity.getDpi()));

			// Example: a real size of 1080x2160 px, a window of 1080x2040 px and density 3 give
			// content of 680 by 360 dp; 1080/2160 = 0.5 is not wider than 9/16, so viewSize
			// becomes "680.0,360.0".
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (viewSize == null)) {
				// WebViewがアダプタブル対応の場合
				// アダプタブルで表示領域のサイズを取得
				DisplayMetrics dm = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				Point size = Misc.getRealSize(activity);
				DisplayMetrics adaptableContentDPI = activity.getResources().getDisplayMetrics();
				float activityHeightDP = size.y;
				float activityWidthDP = size.x;
				float activityRateWtoH = activityWidthDP / activityHeightDP;
				float contentHeightDP = adaptableContentDPI.heightPixels;
				float contentWidthDP = adaptableContentDPI.widthPixels;
				// Dividing by density converts the window's pixel size to dp.
				contentHeightDP = contentHeightDP / dm.density;
				contentWidthDP = contentWidthDP / dm.density;
				float adaptableRateWtoH = 9f / 16f;
				// A screen wider than 9:16 gets its width recomputed from the real height, e.g.
				// 1200x1920 px at density 2 gives 1920 / 2 × 0.5625 = 540 dp.
				if (activityRateWtoH > adaptableRateWtoH) {
					// Activity領域の方が横長の為HeightからWidth算出
					contentWidthDP = (size.y / dm.density) * adaptableRateWtoH;
				}
				viewSize = contentHeightDP + "," + contentWidthDP;
			}
			if (viewSize != null) {
				map.put("F4S_WEBVIEW_SIZE", viewSize);
			}
			// The widget header is sent only when the stored flag is exactly "1"; a missing value
			// reads as "0".
			if ("1".equals(settingUtils.getString(Settings.WIDGET_FLAG, "0"))) {
				map.put("F4S_WIDGET_FLAG", "true");
			}
			// loadUrl sends the map entries as extra HTTP request headers with this request.
			this.target.loadUrl(url, map);
		} else {
			// http://xxx/xxx形式の場合の通信
			HttpURLConnection connection = (HttpURLConnection)uri.openConnection();
			connection.setRequestMethod("GET");
			// Turning off both per-connection and default caching keeps the response from being
			// served out of the HTTP cache.
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);
			// These five go through addRequestProperty, so a null or empty value leaves the header
			// out instead of sending it.
			addRequestProperty(connection, "F4S_IOS_USER_ID", NoahUtils.get().getGameUserId());
			addRequestProperty(connection, "USER_TOKEN_JCRRJ98EBK", AuthUtils.getAuthToken());
			addRequestProperty(connection, "F4S_IOS_ADDRESS", NoahUtils.getMacAddressString());
			addRequestProperty(connection, "F4S_CLIENT_VER", Misc.getClientVersion(activity));
			addRequestProperty(connection, "F4S_IOS_PLATFORM", Build.HARDWARE);
			if (Noah.getNoahID() != null) {
				connection.addRequestProperty("F4S_IOS_NOAHID", Noah.getNoahID());
			} else {
				connection.addRequestProperty("F4S_IOS_NOAHID", "0");
			}
			// 差分ZIPバージョン
			SettingUtils settingUtils = new SettingUtils(activity.getApplicationContext());
			connection.addRequestProperty("F4S_DL_VERSION", String.format("%d", settingUtils.getInteger(Settings.ZIP_DL_VERSION, 0)));
			if (NoahUtils.get().getOfferFlag()) {
				// オファは一つ以上あり
				connection.addRequestProperty("F4S_OFFER_FLAG", "true");
			}
			connection.addRequestProperty("F4S_DPI", Integer.toString(activity.getDpi()));

			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (viewSize == null)) {
				// WebViewがアダプタブル対応の場合
				// アダプタブルで表示領域のサイズを取得
				DisplayMetrics dm = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				Point size = Misc.getRealSize(activity);
				DisplayMetrics adaptableContentDPI = activity.getResources().getDisplayMetrics();
				float activityHeightDP = size.y;
				float activityWidthDP = size.x;
				float activityRateWtoH = activityWidthDP / activityHeightDP;
				float contentHeightDP = adaptableContentDPI.heightPixels;
				float contentWidthDP = adaptableContentDPI.widthPixels;
				contentHeightDP = contentHeightDP / dm.density;
				contentWidthDP = contentWidthDP / dm.density;
				float adaptableRateWtoH = 9f / 16f;
				if (activityRateWtoH > adaptableRateWtoH) {
					// Activity領域の方が横長の為HeightからWidth算出
					contentWidthDP = (size.y / dm.density) * adaptableRateWtoH;
				}
				viewSize = contentHeightDP + "," + contentWidthDP;
			}
			if (viewSize != null) {
				connection.addRequestProperty("F4S_WEBVIEW_SIZE", viewSize);
			}
			if ("1".equals(settingUtils.getString(Settings.WIDGET_FLAG, "0"))) {
				connection.addRequestProperty("F4S_WIDGET_FLAG", "true");
			}
			// The connection is configured but not yet connected when it is handed to the base
			// class.
			super.execute(connection);
		}

		// Drops this loader's activity reference once the request is issued; HandlerImpl and
		// DecoratorImpl keep their own references.
		this.activity = null;
	}

	/**
	 * Adds the header only when value is non-null and non-empty, so an empty string is treated the
	 * same as a missing value.
	 */
	public void addRequestProperty(HttpURLConnection connection, String attr, String value) {
		if (value == null) {
			return;
		}
		if (value.isEmpty()) {
			return;
		}
		connection.addRequestProperty(attr, value);
	}

	/**
	 * Handler implementation.
	 */
	private static class HandlerImpl implements Handler {

		private MainActivity activity;
		private WebView target = null;
		private Handler additionalHandler = null;

		/**
		 * Constructor.
		 */
		public HandlerImpl(final MainActivity activityParam, final WebView webViewParam, Handler handlerParam) {
			this.activity = activityParam;
			this.target = webViewParam;
			this.additionalHandler = handlerParam;
		}

		/**
		 * Queues the result on the WebView's thread through post, then passes it to the additional
		 * handler at once on the calling thread, without waiting for the queued Runnable.
		 */
		@Override
		public void handle(final LoadedInfo result) {
			this.target.post(new Runnable() {
				@Override
				public void run() {
					try {
						// A null result means no response at all and calls onNetworkError(); any
						// status other than 200, 401 or 408 calls onNetworkError(true).
						if (result == null) {
							activity.onNetworkError();
						} else if (result.statusCode == HttpURLConnection.HTTP_OK) {
							if ((activity == null) || (target == null)) {
								// 処理中にActivityが破棄された場合など（Activityが無ければ伝える先も無い）
								if (activity != null) {
									activity.onNetworkError(true);
								}
							} else {
								final String url = result.url.toString();
								String location = "";
								// Repeated loads of one URL get different locations, e.g.
								// ".../page" becomes ".../page?__counter=0", and a later
								// ".../page?a=1" becomes ".../page?a=1&__counter=1".
								if (url.indexOf('?') > 0) {
									// すでにパラメータが存在するので末尾に追加
									location += url + "&__counter=" + page_counter++;
								} else {
									location += url + "?__counter=" + page_counter++;
								}

								Logger.i("URL", location);
								activity.setCurrentLocation(location);

								// Stops any load in progress so it can't overwrite the new
								// content; the counted location serves both as the base URL for
								// relative links and as the history URL.
								target.stopLoading();
								target.loadDataWithBaseURL(location, result.data, "text/html", "UTF-8", location);

								target.postInvalidate();
							}
						} else if (result.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
							activity.onSessionExpired();
						} else if (result.statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
							activity.onTimeout();
						} else {
							activity.onNetworkError(true);
						}
					} finally {
						// Clearing the references in finally releases the activity and WebView
						// even if a branch above throws.
						HandlerImpl.this.activity = null;
						HandlerImpl.this.target = null;
						HandlerImpl.this.additionalHandler = null;
					}
				}
			});

			if (this.additionalHandler != null) {
				this.additionalHandler.handle(result);
			}
		}
	}

	/**
	 * Decorator implementation.
	 */
	private static class DecoratorImpl implements Decorator {

		private MainActivity activity;

		/**
		 * Constructor.
		 */
		public DecoratorImpl(final MainActivity activityParam) {
			this.activity = activityParam;
		}

		@Override
		public String decorate(String data) {
			try {
				final int dpi = Misc.calcDPI(activity);
				final String metaViewport = "<meta name=\"viewport\" content=\"target-densitydpi=" + dpi
						+ ",width=device-width,initial-scale=1.0,maximum-scale=1.0,user-scalable=no\">";
			} finally {
				// Clears the activity reference after the first decorate call, even if calcDPI
				// throws; data is returned unchanged.
				this.activity = null;
			}
			return data;
		}
	}
}
