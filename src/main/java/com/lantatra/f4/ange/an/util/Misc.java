/*
 * Shared helpers. It builds server URLs from a host that a system property can override, and fits
 * the 640-px-wide game pages to the real screen through a target density, 9:16 margins and a
 * scale. It also sets immersive full-screen mode, pushes sound settings and accelerometer values
 * into a WebView through javascript: URLs, and fetches bitmaps from the server.
 */
package com.lantatra.f4.ange.an.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.SensorEvent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.lantatra.f4.ange.an.BuildConfig;
import com.lantatra.f4.ange.an.contants.AppUrl;
import com.lantatra.f4.ange.an.contants.Settings;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

/**
 * 共通処理。ゲームのページは幅640pxで9:16の領域に合わせて作られている。
 */
public class Misc {

	private static final int PAGE_WIDTH = 640;

	/** ゲームサーバーのホスト。システムプロパティ ange.server.host が BuildConfig の既定値に優先する。 */
	private static String host() {
		// Read on every call, so setting the property affects every URL built afterwards.
		return System.getProperty("ange.server.host", BuildConfig.SERVER_HOST);
	}

	public static String url(AppUrl url) {
		return "http://" + host() + url.path;
	}

	public static String sslUrl(AppUrl url) {
		return "https://" + host() + url.path;
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	public static String getClientVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The package's own info not being found yields "" rather than null.
			return "";
		}
	}

	/**
	 * 幅640pxのページが画面幅いっぱいになる表示密度(dpi)。target-densitydpiではページが densityDpi / target 倍になる。
	 */
	public static int calcDPI(Activity activity) {
		// Integer arithmetic, multiplying before dividing: densityDpi 480 on a 1080-px-wide screen
		// gives 640*480/1080 = 284, and 480/284 then scales the 640-px page to about 1081 px.
		return PAGE_WIDTH * activity.getResources().getDisplayMetrics().densityDpi / getRealSize(activity).x;
	}

	/**
	 * 9:16の領域に収めるための余白(px)。
	 */
	public static Rect calcMargin(Activity activity) {
		Point size = getRealSize(activity);
		Rect margin = new Rect();
		// Compares aspect ratios without dividing: a 1080x2400 screen gives 2400*9 = 21600 >
		// 1080*16 = 17280, so it is taller than 9:16.
		if (size.y * 9 > size.x * 16) {
			// 縦長: 上下に余白
			int space = size.y - size.x * 16 / 9;
			// For 1080x2400 the space is 2400 - 1920 = 480, giving top 240 and bottom 240; an odd
			// space puts the extra pixel at the bottom.
			margin.top = space / 2;
			margin.bottom = space - margin.top;
		} else {
			// 横長: 左右に余白
			int space = size.x - size.y * 9 / 16;
			// For 1200x1920 the space is 1200 - 1080 = 120, giving left 60 and right 60, with any
			// odd pixel on the right. An exact 9:16 screen such as 1080x1920 lands here with zero
			// margins.
			margin.left = space / 2;
			margin.right = space - margin.left;
		}
		return margin;
	}

	public static double getScale(Activity activity) {
		// Screen pixels per page pixel; for example, 1080 / 640 = 1.6875.
		return getRealSize(activity).x / (double) PAGE_WIDTH;
	}

	@SuppressWarnings("deprecation")
	public static Point getRealSize(Activity activity) {
		Point size = new Point();
		// getRealSize includes the area under the status and navigation bars, matching the
		// full-screen layout that hideNavigation sets.
		activity.getWindowManager().getDefaultDisplay().getRealSize(size);
		return size;
	}

	public static void hideNavigation(Activity activity) {
		// The sticky immersive flag lets the bars reappear briefly on a swipe and hide again,
		// while the layout flags keep the content size unchanged when they do.
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	public static void openBrowser(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * 効果音とBGMの設定をページへ伝える。
	 */
	public static void sendMediaSetting(WebView webView, SettingUtils settings) {
		// %b prints true or false, so the page receives boolean literals; both settings default to
		// true when unset.
		webView.loadUrl(String.format("javascript:setMediaSetting(%b,%b);",
				settings.getBoolean(Settings.SE_ENABLE, true), settings.getBoolean(Settings.BGM_ENABLE, true)));
	}

	/**
	 * 加速度センサーの値をページへ伝える。
	 */
	public static void sendMotionUpdate(WebView webView, SensorEvent event) {
		// Locale.US keeps '.' as the decimal separator; a locale with comma decimals would split
		// the numbers into extra JavaScript arguments.
		webView.loadUrl(String.format(Locale.US, "javascript:motionUpdate(%f,%f,%f);",
				event.values[0], event.values[1], event.values[2]));
	}

	/**
	 * 画像を取得する。相対アドレスはゲームサーバーからの位置とする。失敗時はnull。
	 */
	public static Bitmap getBitmap(String address) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(new URL(url(AppUrl.INIT_URL)), address).openConnection();
			InputStream is = con.getInputStream();
			try {
				// decodeStream also returns null for data it cannot decode, so null covers both
				// the network and the decoding failure.
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			Logger.e("Misc", "getBitmap failed. " + address, e);
			return null;
		} finally {
			if (con != null) {
				// Runs on success and failure alike; the stream itself is closed in the inner
				// finally.
				con.disconnect();
			}
		}
	}
}
