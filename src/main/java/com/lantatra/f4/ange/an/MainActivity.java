/*
 * Hosts the game in a single WebView and routes every navigation it makes. URLs starting with
 * "game:" go to executeGameCommand for sound, BGM, voice, motion, indicator and history control,
 * and "ange-api:" URLs go to executeApiCommand for purchases, offers and widgets. Other http URLs
 * load through WebViewLoader, any other scheme opens an ACTION_VIEW intent, and JavaScript alerts
 * are routed the same way. A mask view and loading bar act as the indicator: a 30-second
 * TimeOutAction is posted when a page starts and a 5-second FadeOutAction when it finishes, and
 * errors show popups that may reload the top page. Billing runs purchaseItem, then notifyServer,
 * then startConsumeFlow, and two persisted lists of pending purchases let preparePurchase resume
 * any unfinished step on each onResume.
 */
package com.lantatra.f4.ange.an;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;

import co.cyberz.fox.Fox;
import co.cyberz.fox.service.FoxEvent;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.lantatra.f4.ange.an.billing.DetachedPurchase;
import com.lantatra.f4.ange.an.billing.IabHelper;
import com.lantatra.f4.ange.an.billing.IabResult;
import com.lantatra.f4.ange.an.billing.Inventory;
import com.lantatra.f4.ange.an.billing.Purchase;
import com.lantatra.f4.ange.an.contants.Api;
import com.lantatra.f4.ange.an.contants.AppUrl;
import com.lantatra.f4.ange.an.contants.Commands;
import com.lantatra.f4.ange.an.contants.ResultCode;
import com.lantatra.f4.ange.an.contants.Settings;
import com.lantatra.f4.ange.an.util.AuthUtils;
import com.lantatra.f4.ange.an.util.BackgroundLoader;
import com.lantatra.f4.ange.an.util.BgmUtils;
import com.lantatra.f4.ange.an.util.Logger;
import com.lantatra.f4.ange.an.util.Misc;
import com.lantatra.f4.ange.an.util.NoahUtils;
import com.lantatra.f4.ange.an.util.PostUtil;
import com.lantatra.f4.ange.an.util.SettingUtils;
import com.lantatra.f4.ange.an.util.SoundUtils;
import com.lantatra.f4.ange.an.util.VoiceUtils;
import com.lantatra.f4.ange.an.util.WebViewLoader;
import com.lantatra.f4.ange.an.view.FooterTextureView;
import com.lantatra.f4.ange.an.view.HeaderTextureView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity  implements SensorEventListener {
	/**
	 * Devices whose Build.MODEL exactly equals one of these strings get a software-rendered
	 * WebView layer in onCreate.
	 */
	private static final List<String> HARDWARE_ACCELERATION_OFF_MODELS;

	static {
		final String[] array = new String[] { "FJL21", "T-02D" };
		HARDWARE_ACCELERATION_OFF_MODELS = Arrays.asList(array);
	}

	/**
	 * Computed once in onCreate by Misc.calcDPI and only handed out through getDpi.
	 */
	private int dpi;

	/**
	 * True until the first onResume finishes; that call loads the first page, and later resumes
	 * only resume timers and check rewards. moveToToppage also reads it to attach the checkReward
	 * callback only on that first load.
	 */
	private boolean init_webview = true;
	/**
	 * Set to false permanently by the first BGM command; until then, onNetworkError() and the mask
	 * touch listener send the user back to the top page.
	 */
	private boolean call_toppage = true;

	private SoundUtils sound = new SoundUtils(this);
	private BgmUtils bgm = new BgmUtils(this);
	private VoiceUtils voice = new VoiceUtils(this);
	private SettingUtils settings = new SettingUtils(this);
	private SensorManager sensorManager;

	/**
	 * Singleton helper: it is re-initialized and connected in each onResume and paused and
	 * finalized in each onPause.
	 */
	private NoahUtils noah = NoahUtils.get();
	/**
	 * Set while an offer or a widget from the noah helper is on screen. onPause then keeps WebView
	 * timers running, and the same flag stops a second showOffer or showWidget call; onResume and
	 * DRAW_HF_OFF clear both flags.
	 */
	private boolean is_noah_offer = false;
	private boolean is_noah_widget = false;
	/**
	 * URL of the last page whose load finished, reloaded after a purchase that carries no return
	 * URL.
	 */
	private String lastLoadedUrlString = null;
	/**
	 * Taken from the "webViewInitialUrl" intent extra; the first onResume loads it instead of the
	 * top page and then sets it to null so it is used only once.
	 */
	private String initialUrlString = null;

	private HeaderTextureView headerTextureView;
	private LinearLayout headerFooterWrap;
	private Space headerFooterSpace;
	private FooterTextureView footerTextureView;

	/**
	 * Only read, to gate extra debug logging of purchase values.
	 */
	private boolean fox_purchase_test = false;

	/**
	 * Helper for the purchase flow started by purchaseItem; onActivityResult passes results to it
	 * and disposes it once it has handled one.
	 */
	private IabHelper purchase_helper = null;

	/**
	 * Stored by sendConversion(int, ...) and read by payment as the event code, so those two calls
	 * must run in that order.
	 */
	private int sendCode;

	/**
	 * Parallel to mSkuList: the price string at index i belongs to the SKU at index i.
	 * preparePurchase appends to both lists together, and startConsumeFlow looks a price up by the
	 * SKU's index.
	 */
	private List<String> mPriceList;

	private List<String> mSkuList;

	/**
	 * Target alpha of the mask view for both fade animations; the FADE command sets it and
	 * FADE_DEFAULT restores 1.0.
	 */
	private float fadeViewMaxAlpha = 1.0f;
	/**
	 * Remembers that the page asked for accelerometer updates; onStop unregisters the listener but
	 * leaves this flag set so onResume registers again.
	 */
	private boolean motion_enable = false;
	/**
	 * URL announced through setCurrentLocation; onPageStarted logs any load for a different URL,
	 * and onPageFinished resets it to "".
	 */
	private String current_location = "";
	protected FadeOutAction fadeOutAction = null;
	/**
	 * When true, onPageFinished hides the indicator at once. onPageStarted clears it, and
	 * LOAD_HIDE during a load or any stopIndicator call sets it again.
	 */
	private boolean is_loadhide_cmnd = true;
	private boolean is_loading = false;
	/**
	 * While true, BGM commands do not start playback.
	 */
	private boolean is_pause = false;
	/**
	 * One-shot request from WEBVIEW_CLEAR_CACHE, served and cleared at the next onPageStarted.
	 */
	private boolean is_webview_clear = false;
	/**
	 * URL that was showing when HISTORY_BACK last moved back; if it is showing again, the next
	 * HISTORY_BACK skips the entries listed in history_back_before_list.
	 */
	private String history_back_now = "";
	/**
	 * URLs of the back-history entries that the previous HISTORY_BACK stepped over, from one step
	 * back down to its target.
	 */
	private List<String> history_back_before_list;
	/**
	 * URL prefixes, cut at the first ';', of pages that HISTORY_BACK found directly behind a page
	 * whose URL contains "historyBack_deny"; later history moves skip entries containing any of
	 * them.
	 */
	private List<String> history_back_deny_list;
	/**
	 * Returned by webViewTouchListener: true consumes touches so the WebView ignores input while
	 * the mask is shown.
	 */
	private boolean touchableWebView;
	/**
	 * UUID sent as developer payload with the purchase in progress; verifyDeveloperPayload
	 * compares returned purchases against it.
	 */
	private String current_purchase;

	// デバッグ用フラグ
	protected static boolean is_debug;

	// フェード表示中かどうか
	private static boolean is_fade;

	/**
	 * Pending page-load timeout, replaced on every onPageStarted and removed on every
	 * onPageFinished.
	 */
	protected TimeOutAction timeOutAction;

	/**
	 * Recurses into each subdirectory before walking dir's entries again; listFiles returns null
	 * for a path that is not a readable directory, so dir must be one.
	 */
	protected void dumpFile(File dir){

		//ディレクトリの中にあるファイルをすべて列挙する
		File files[] = dir.listFiles();
		for(File f: files) {
			if(f.isDirectory()){
				this.dumpFile(f);
			}
		}
		//ファイルのみ列挙
		File files2[] = dir.listFiles();
		for(File f: files2) {
			if(!f.isFile())
				continue;
		}

	}

	/**
	 * Builds the layout, WebView settings, clients and audio components; the first page is not
	 * loaded here but in the first onResume.
	 */
	@SuppressLint({ "JavascriptInterface", "WrongViewCast" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ハードウェア情報が不明な端末では終了する
		if ("unknown".equals(Build.HARDWARE)) {
			// Ends the whole process before any layout is set when the hardware name is "unknown".
			System.exit(0);
		}

		this.setContentView(R.layout.activity_main);

		// リソースIDのクラスを生成
		try {
			// The builder throws a checked exception; rethrowing it unchecked makes onCreate fail
			// instead of running without resource IDs.
			ResourceIdConverter.get().build(this.getApplicationContext());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// マージンを計算し、アプリがはみ出さないようにする
		dpi = Misc.calcDPI(this);
		// Top and bottom margins become spacer heights and left and right margins become main
		// layout margins, so the content fits the screen.
		Rect margin = Misc.calcMargin(this);

		// ----------------------------------------------------------------------
		// WebViewの設定
		File cacheDir = getCacheDir();
		// The app cache path set below must exist before the WebView writes to it.
		if (!cacheDir.exists()) cacheDir.mkdir();

		this.webView = (WebView) findViewById(R.id.webView1);

		// 特定機種ではハードウェアアクセラレーションを使わない
		if (HARDWARE_ACCELERATION_OFF_MODELS.contains(Build.MODEL)) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		webView.getSettings().setAppCacheEnabled(true);
		// 1024 * 1024 * 256 = 268,435,456 bytes, that is 256 MiB.
		webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 256);
		webView.getSettings().setAppCachePath(cacheDir.getAbsolutePath());
		webView.getSettings().setAllowFileAccess(true);
		// Cached copies are used even when expired and the network is used only for missing
		// entries, which is why the CLEAR_CACHE and WEBVIEW_CLEAR_CACHE commands exist to force
		// fresh content.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// レンダリング優先順位を変更する
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// デスクトップ用に設定
		webView.getSettings().setUseWideViewPort(true);

		// タイマーを明示的に再開
		webView.resumeTimers();

		// WebViewのデバッグ設定
		if ("debug".equals(BuildConfig.BUILD_TYPE)) {
			// setWebContentsDebuggingEnabled exists only from API 19.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}

		// HTTPとHTTPSの混在を許可する
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Mixed content modes exist only from API 21.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		// ----------------------------------------------------------------------

		FrameLayout.LayoutParams param = ((FrameLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.mainLayout)).getLayoutParams());
		// Layout params are changed in place before the first layout pass, so no setLayoutParams
		// call is needed here.
		findViewById(R.id.topSpacer).getLayoutParams().height = margin.top;
		findViewById(R.id.bottomSpacer).getLayoutParams().height = margin.bottom;
		param.leftMargin = margin.left;
		param.rightMargin = margin.right;

		// Every error-type callback stops the load, hides the indicator and shows a popup, so the
		// indicator never stays up after a failed load.
		webView.setWebViewClient(new WebViewClient() {
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// エラーページへ遷移する
				Logger.e("WebView", String.format("receive error. code=%d, message=%s, url=%s", errorCode, description, failingUrl));
				// The local error page replaces the failed content before the popup, so the
				// failing page is not left half drawn behind it.
				view.stopLoading();
				view.loadUrl("file:///android_asset/error_page.html");
				stopIndicator();

				// 例外の種類に従って対応する
				switch (errorCode) {
				case WebViewClient.ERROR_TIMEOUT:
					onTimeout();
					break;
				case WebViewClient.ERROR_CONNECT:
					onNetworkError();
					break;
				case WebViewClient.ERROR_AUTHENTICATION:
					onSessionExpired();
					break;
				default:
					onNetworkError(true);
					break;
				}
			}

			// A redirect loop is treated as a network error that returns to the top page.
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
				view.stopLoading();
				stopIndicator();
				onNetworkError(true);
			}

			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				Logger.w("WARN", "HttpAuthRequest is received");
				view.stopLoading();
				stopIndicator();
				onNetworkError(true);
			}

			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
				Logger.w("WARN", "LoginRequest is received");
				view.stopLoading();
				stopIndicator();
				onNetworkError(true);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Logging only: it flags loads that were not announced through setCurrentLocation.
				if (!MainActivity.this.current_location.equals(url)) {
					if (MainActivity.is_debug) {
						Log.i("INFO", "###unhandled url loading has been started. url=" + url);
					}
				}

				// The clear runs at most once, and only when the view is not null.
				if (MainActivity.this.is_webview_clear && view != null) {
					view.clearCache(true);
					view.clearHistory();
					view.clearMatches();
					MainActivity.this.is_webview_clear = false;
				}
				// The old timer is removed first so only one timeout is pending; if no
				// onPageFinished arrives within 30000 ms (30 s), TimeOutAction stops the load and
				// shows the timeout popup.
				view.removeCallbacks(MainActivity.this.timeOutAction);
				MainActivity.this.timeOutAction = new TimeOutAction(url, view, MainActivity.this);
				view.postDelayed(MainActivity.this.timeOutAction, 30000);
				MainActivity.this.is_loading = true;
				// The indicator stays up after this load finishes unless a LOAD_HIDE command or a
				// stopIndicator call sets this flag again.
				MainActivity.this.is_loadhide_cmnd = false;
				if (MainActivity.is_debug) {
					// ログ・遷移時間計測
					Log.d("PageLoading",
							"###page loading start. time=" + System.currentTimeMillis() + ", url=" + url);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Removed before the URL check, so the finish of any load, even an ignored one,
				// cancels the timeout.
				view.removeCallbacks(MainActivity.this.timeOutAction);

				// 表示中のURLの読み込み完了のみ処理する
				if (!view.getUrl().equals(url)) {
					return;
				}

				// With LOAD_HIDE already received, the indicator hides at once; otherwise, if the
				// mask is still shown, FadeOutAction hides it 5000 ms later. For example, a page
				// that never sends LOAD_HIDE keeps the mask for 5 s after it finishes.
				if (MainActivity.this.is_loadhide_cmnd) {
					stopIndicator();
				} else if (is_fade) {
				    removeFadeOutAction();

					MainActivity.this.fadeOutAction = new FadeOutAction(MainActivity.this);
					view.postDelayed(MainActivity.this.fadeOutAction, 5000);
				}
				MainActivity.this.is_loading = false;

				Logger.i("PageLoading",
						"page loading finished. time=" + System.currentTimeMillis() + ", url=" + url);
				MainActivity.this.current_location = "";

				// Kept both in memory for reloads after a purchase and persisted as
				// LAST_ACCESS_URL.
				MainActivity.this.lastLoadedUrlString = url;
				// 現在URLを保存
				settings.setString(Settings.LAST_ACCESS_URL, url);
			}

			// API 24+ variant, with the same routing as the String overload below.
			@RequiresApi(api = Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String url = String.valueOf(request.getUrl());
				// Only game: commands leave the motion sensor running; every other navigation
				// turns it off first.
				if (url.startsWith("game:")) {
					// ゲームコマンド処理
					executeGameCommand(view, url);
					return true;
				} else {
					stopMotionSensor();

					if (url.startsWith("ange-api:")) {
						// APIコマンド処理
						executeApiCommand(view, url);
						return true;
					} else if (url.startsWith("http")) {
						// ページ遷移処理
						executePageLoading(view, url);
						return true;
					} else {
						// Schemes other than http and https go to an external activity, and a
						// missing handler is silently ignored. Returning true in every branch
						// means the WebView never navigates by itself.
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}
					}
				}
				return true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("game:")) {
					// ゲームコマンド処理
					executeGameCommand(view, url);
					return true;
				} else {
					stopMotionSensor();

					if (url.startsWith("ange-api:")) {
						// APIコマンド処理
						executeApiCommand(view, url);
						return true;
					} else if (url.startsWith("http")) {
						// ページ遷移処理
						executePageLoading(view, url);
						return true;
					} else {
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}
					}
				}
				return true;
			}

			// Both branches return the default, so no request is intercepted on any API level.
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					return super.shouldInterceptRequest(view, url);
				}
				return super.shouldInterceptRequest(view, url);
			}

		});
		// Javascriptからの処理を受け取るためのイベント
		webView.setWebChromeClient(new WebChromeClient() {
			// Alerts serve as a command channel: result.cancel() closes the alert without showing
			// a dialog and returning true suppresses the default one. Any other text is treated as
			// a page URL, and executePageLoading ignores "about:blank".
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				Logger.i("INFO", "switch page to " + message);
				if (message.startsWith("game:")) {
					// ゲームコマンド処理
					executeGameCommand(view, message);
					result.cancel();
					return true;
				} else if (message.startsWith("ange-api:")) {
					// APIコマンド処理
					executeApiCommand(view, message);
					result.cancel();
					return true;
				} else {
					// ページ遷移処理
					executePageLoading(view, message);
					result.cancel();
					return true;
				}
			}
		});
		webView.setVerticalScrollbarOverlay(true);

		// The mask and loading bar cover the WebView from the start, so no page shows until the
		// first load hides the indicator.
		fadeIn();

		// コンポーネントを初期化
		sound.initialize();
		bgm.initialize();
		// Voice follows the SE_ENABLE setting, default true; SE_ENABLE and SE_DISABLE commands
		// switch sound and voice together.
		voice.setEnable(getSettingUtils().getBoolean(Settings.SE_ENABLE, true));
		voice.initialize();

		headerTextureView = (HeaderTextureView) findViewById(R.id.headerTextureView);
		footerTextureView = (FooterTextureView) findViewById(R.id.footerTextureView);

		double scale = Misc.getScale(this);
		// 88 units scaled to the screen, for example scale 1.5 gives 132 px; the cast to int
		// truncates any fraction.
		double headerHeight = 88.0 * scale;
		FrameLayout.LayoutParams headerParam = (FrameLayout.LayoutParams) headerTextureView.getLayoutParams();
		FrameLayout.LayoutParams footerParam = (FrameLayout.LayoutParams) footerTextureView.getLayoutParams();
		headerParam.height = (int) headerHeight;
		footerParam.height = (int) headerHeight;

		headerTextureView.setLayoutParams(headerParam);
		footerTextureView.setLayoutParams(footerParam);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		initialUrlString = null;
		Intent intent = getIntent();
		if (intent != null) {
			initialUrlString = intent.getStringExtra("webViewInitialUrl");
		}

		// JavaScriptインターフェースを登録
		webView.getSettings().setJavaScriptEnabled(true);
		// Exposes JSObject's annotated methods to page scripts as window.android.
		webView.addJavascriptInterface(new JSObject(), "android");

		mPriceList = new LinkedList<String>();
		mSkuList = new LinkedList<String>();
		history_back_before_list = new LinkedList<String>();
		history_back_deny_list = new LinkedList<String>();
		System.gc();
		// Navigation is hidden again whenever the system UI visibility changes, for example after
		// the user swipes it into view.
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener(){
			@Override
			public void onSystemUiVisibilityChange(int i){
				Misc.hideNavigation(MainActivity.this);
			}
		});
		Misc.hideNavigation(this);
	}

	public int getDpi() {
		return dpi;
	}

	public SettingUtils getSettingUtils() {
		return settings;
	}

	/** ---------------------------- Activity Phase ----------------------------// */

	@Override
	protected void onPause() {

		// pauseTimers pauses JavaScript timers for every WebView in the process, so it is skipped
		// while an offer or widget is open.
		bgm.pause();
		voice.pause();
		if (!is_noah_offer && !is_noah_widget) {
			webView.pauseTimers();
		}
		noah.onPauseNoah();
		noah.finalize(this.getApplicationContext());
		super.onPause();

		// Set only after super.onPause, and cleared before super.onResume, so BGM commands are
		// blocked only in the paused window.
		is_pause = true;
	}

	@Override
	protected void onResume() {
		is_pause = false;

		super.onResume();
		// Runs on every resume so that owned purchases not yet reported or consumed are processed
		// again.
		preparePurchase();
		// Returning from an offer or widget ends it, so both can be shown again.
		is_noah_offer = false;
		is_noah_widget = false;

		//ナビを隠す
		Misc.hideNavigation(this);

		ViewGroup layout = (ViewGroup) findViewById(android.R.id.content);
		noah.initialize(this, layout);
		noah.connect();
		Fox.trackDeeplinkLaunch(getIntent());

		// First resume: load the intent's URL if there is one, otherwise the top page; both paths
		// call checkReward once the load completes.
		if (init_webview == true) {
			if (initialUrlString == null) {
				moveToToppage();
			} else {

				executePageLoading(webView, initialUrlString, new BackgroundLoader.Handler() {
					@Override
					public void handle(BackgroundLoader.LoadedInfo result) {
						checkReward();
					}
				});
				initialUrlString = null;
			}
			init_webview = false;
		} else {
			// Later resumes restart the timers paused in onPause and check rewards right away.
			webView.resumeTimers();
			checkReward();

		}

		if (motion_enable) {
			startMotionSensor();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		// BGM and voice resume on window focus rather than in onResume, after dialogs or the lock
		// screen are gone.
		if (hasFocus) {
			bgm.resume();
			voice.resume();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onStop() {

		bgm.stop(true);
		// motion_enableは残し、onResumeでセンサーを再登録する
		sensorManager.unregisterListener(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Stops the audio components, drops references, cancels pending timers and finally
		// destroys the WebView.
		super.onDestroy();

		if (sound != null) {
			sound.stop();
			sound = null;
		}
		if (bgm != null) {
			bgm.stop(true);
			bgm.dispose();
		}
		if (voice != null) {
			voice.stop(true);
			voice.dispose();
		}
		if (settings != null) {
			settings = null;
		}
		if (noah != null) {
			noah = null;
		}
		if (sensorManager != null) {
			sensorManager = null;
		}

		if (purchase_helper != null) {
			purchase_helper = null;
		}

		if (mPriceList != null) {
			mPriceList.clear();
		}

		if (mSkuList != null) {
			mSkuList.clear();
		}

		if (headerTextureView != null) {
			headerTextureView = null;
		}

		if (footerTextureView != null) {
			footerTextureView = null;
		}

		if (headerFooterSpace != null) {
			headerFooterSpace = null;
		}

		if (headerFooterWrap != null) {
			headerFooterWrap = null;
		}
		// 待機中のタイムアウト処理とフェード処理を取り消す
		if (timeOutAction != null) {
			webView.removeCallbacks(timeOutAction);
			timeOutAction = null;
		}

		removeFadeOutAction();

		if (history_back_before_list != null) {
			history_back_before_list = null;
		}

		if (history_back_deny_list != null) {
			history_back_deny_list = null;
		}

		// Listeners and clients are detached before destroy so no callback reaches the activity
		// afterwards.
		if (webView != null) {
			webView.setOnTouchListener(null);
			// WebViewを停止する
			webView.stopLoading();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			// コンテキストメニューの登録を解除する
			unregisterForContextMenu(webView);
			webView.destroy();
			webView = null;
		} else {

			webView.setOnTouchListener(null);
			// WebViewを停止する
			webView.stopLoading();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			// タイムアウト処理とフェード処理の削除
			webView.removeCallbacks(this.timeOutAction);
			removeFadeOutAction();
		}

	}

	/** ---------------------------- Input Events ----------------------------// */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key: if there is history and the current URL does not contain "top/TopPage", the
		// page's popupCloseAll_historyBack script handles it; otherwise an exit confirmation
		// appears.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			if (webView.canGoBackOrForward(-1)) {
				if (!webView.getUrl().contains("top/TopPage")) {
					// 前の画面があって、TOPじゃないなら前の画面に戻る
					webView.loadUrl("javascript:popupCloseAll_historyBack();");
					return true;
				}
			}
			// タイトルを指定
			AlertDialog.Builder alertDlgBuider = new AlertDialog.Builder(this).setTitle("アンジュの終了")
					// メッセージ
					.setMessage("アプリケーションを終了してよろしいですか？").setCancelable(false)
					// はいボタン クリック処理
					.setPositiveButton("はい", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							MainActivity.this.finish();
						}
					})
					.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// 何もしない
						}
					});

			// The dialog cannot be cancelled, so only the "はい" button ends the activity.
			alertDlgBuider.show();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** ---------------------------- Page Operation ----------------------------// */

	private void executePageLoading(WebView view, String url) {
		executePageLoading(view, url, null);
	}

	/**
	 * Ignores "about:blank" and starts the indicator only if no load is already marked. The
	 * handler is passed to WebViewLoader, and any exception while starting it becomes
	 * onNetworkError().
	 */
	private void executePageLoading(WebView view, String url, BackgroundLoader.Handler handler) {
		if (url.equals("about:blank")) {
			return;
		}
		if (!MainActivity.this.is_loading) {
			MainActivity.this.is_loading = true;
			startIndicator();
		}
		Logger.i("INFO", "request page loading. time=" + System.currentTimeMillis() + ", url=" + url);

		try {
			new WebViewLoader(MainActivity.this, webView, handler, true).execute(url);

		} catch (Exception e) {
			onNetworkError();
		}
	}

	/**
	 * Loads INIT_URL through WebViewLoader with false as its last flag, where executePageLoading
	 * passes true, and without starting the indicator.
	 */
	private void moveToToppage() {
		BackgroundLoader.Handler handler = new BackgroundLoader.Handler() {
			@Override
			public void handle(BackgroundLoader.LoadedInfo result) {
				checkReward();
			}
		};
		// Only during the first onResume is init_webview still true, so only that call gets
		// checkReward; later calls from error popups pass null.
		BackgroundLoader.Handler checkReward = init_webview ? handler : null;

		try {
			new WebViewLoader(MainActivity.this, webView, checkReward, false).execute(Misc.url(AppUrl.INIT_URL));

		} catch (Exception e) {
			onNetworkError();
		}
	}

	/**
	 * Records the URL expected to load next; onPageStarted compares against it only for logging.
	 */
	public void setCurrentLocation(String url) {
		current_location = url;
	}

	/**
	 * After "game:", the first Commands constant in values() order whose name prefixes the rest
	 * wins, so where one name prefixes another (SE and SE_ENABLE), the order in Commands decides
	 * the match. Text that matches nothing stays NOTHING and hits the default branch.
	 */
	private void executeGameCommand(WebView view, String url) {
		Logger.d("GameCommandURL=" + url);

		Commands command = Commands.NOTHING;
		String command_string = url.substring("game:".length());
		String option = null;
		for (Commands c : Commands.values()) {
			if (command_string.startsWith(c.name())) {
				command = c;
				Logger.i("INFO", String.format("command : %s, %s", command.name(), url));
				// Nothing after the name leaves option null; for example "game:BGM" passes null to
				// bgm.start.
				if (command_string.length() > command.name().length()) {
					// Skips one separator character after the name: "game:FADE:0.6" gives option
					// "0.6", and "game:SE:" gives "".
					option = command_string.substring(command.name().length() + 1);
				}
				break;
			}
		}

		switch (command) {
		case SE_ENABLE:
			sound.setEnable(true);
			voice.setEnable(true);
			break;
		case SE_DISABLE:
			sound.setEnable(false);
			voice.setEnable(false);
			break;
		case SE_STOP:
			sound.stop();
			break;
		case SE:
			sound.play(option);
			break;
		case VOICE_STOP:
			voice.stop(false);
			break;
		case VOICE:
			voice.start(option);
			break;
		case BGM:
			// Any BGM command, even one skipped while paused, turns off the top-page fallback used
			// by onNetworkError().
			call_toppage = false;
			if (!is_pause) bgm.start(option);
				break;
		case BGM_ENABLE:
			bgm.setEnable(true);
			break;
		case BGM_DISABLE:
			bgm.setEnable(false);
			break;
		case BGM_PAUSE:
			bgm.pause();
			break;
		case BGM_RESUME:
			bgm.resume();
			break;
		case BGM_STOP:
			bgm.stop(false);
			break;
		case FOOTER_TOUCH:
			// The option must be a decimal integer; null or other text makes parseInt throw
			// NumberFormatException.
			footerTextureView.setTouchedIndex(Integer.parseInt(option));
			break;
		case NOAH_BANNER_SHOW:
			noah.showBanner();
			break;
		case NOAH_BANNER_CLOSE:
			noah.closeBanner();
			break;
		case FADE:
			// For example "game:FADE:0.6" makes the next fadeIn end at alpha 0.6 and the next
			// fadeOut start from it.
			fadeViewMaxAlpha = Float.valueOf(option);
			break;
		case FADE_DEFAULT:
			fadeViewMaxAlpha = 1.0f;
			break;
		case INDICATOR_START:
			startIndicator();
			break;
		case INDICATOR_STOP:
			stopIndicator();
			break;
		case DEVICE_START:
			startMotionSensor();
			break;
		case DEVICE_END:
			stopMotionSensor();
			break;
		// Besides the WebView cache, removes every file in the files directory whose name contains
		// ".zip". On OK it resets the download and voice settings and restarts through
		// VoiceTypeSelectActivity.
		case CLEAR_CACHE:
			// webviewのキャッシュを削除
			webView.clearCache(true);
			// ダウンロードしたzipファイルの削除
			File dir = getFilesDir();
			String[] files = dir.list(new FilenameFilter() {
				@Override
				public boolean accept(File f, String name) {
					return name.contains(".zip");
				}
			});
			for (String file : files) {
				new File(dir, file).delete();
			}
			showPopup(null, getText(R.string.message_cache_cleared), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// キャッシュ削除は再度ダウンロード選択画面に遷移する
					settings.setString(Settings.ZIP_DL_FILE, "0");
					settings.setString(Settings.VOICE_TYPE, "0");
					startActivity(new Intent(getApplicationContext(), VoiceTypeSelectActivity.class));
					finish();
				}
			});
			break;
		case NOTIFY_CAR:
			// The option must be an integer string, because sendConversion parses it with
			// Integer.valueOf.
			sendConversion(option);
			break;
		case SHOW_NATIVE_ERROR:
			showPopup(null, getText(R.string.message_navigation_error));
			break;
		case SOUND_SETTING:
			Logger.i("INFO", "SE,BGM=" + settings);
			// Pushes the stored sound and BGM settings into the page.
			Misc.sendMediaSetting(view, settings);
			break;

		case HISTORY_BACK:
			// Entries are read relative to the current entry: index currentIndex + i is the
			// candidate i steps back, and currentIndex + i + 1 is the entry just after it.
			WebBackForwardList backForwardList = webView.copyBackForwardList();
			// Tries candidates at -1, -2, ... while the WebView can move that far back; the break
			// below stops at the first accepted candidate.
			for (int i = -1; webView.canGoBackOrForward(i); i--) {
				if (is_debug) {
					Log.i("tag", "###index:" + i + ", url:" + backForwardList.getItemAtIndex(backForwardList.getCurrentIndex() + i).getUrl());
				}

				// 前回戻った先の履歴に含まれていれば、さらに前へ進む
				boolean historyBack_next = true;
				// Showing the same page the previous HISTORY_BACK left from means the user came
				// back to it, so entries stepped over last time are skipped rather than revisited.
				if (webView.getUrl().equalsIgnoreCase(history_back_now)) {

					String currentUrl = backForwardList.getItemAtIndex(backForwardList.getCurrentIndex() + i).getUrl();
					for (String nextUrl : history_back_before_list) {
						if (currentUrl.equalsIgnoreCase(nextUrl)) {
							historyBack_next = false;
							break;
						}
					}
				}

				if (historyBack_next) {
					// Prefix up to the first ';' of the entry after the candidate, used below to
					// skip older copies of that same page.
					String firstNonEmpty = backForwardList.getItemAtIndex(backForwardList.getCurrentIndex() + i + 1).getUrl();
					firstNonEmpty = firstNonEmpty.substring(0, firstNonEmpty.indexOf(";"));
					// "about:blank" candidates are never targets; the loop moves one step further
					// back.
					if (!backForwardList.getItemAtIndex(backForwardList.getCurrentIndex() + i).getUrl()
							.equals("about:blank")) {

						// 戻り禁止ページを記録しながら飛ばす
						while (backForwardList.getItemAtIndex(backForwardList.getCurrentIndex() + i + 1).getUrl()
								.contains("historyBack_deny")) {
							// While the entry after the candidate contains "historyBack_deny", the
							// candidate's ';' prefix is recorded unless an existing entry is a
							// substring of it, and the candidate moves one step back. For example,
							// with a deny-marked current page, the entry at -1 is recorded and -2
							// becomes the candidate.
							String jumpFinishedUrl = backForwardList.getItemAtIndex(backForwardList.getCurrentIndex() + i)
									.getUrl();
							jumpFinishedUrl = jumpFinishedUrl.substring(0, jumpFinishedUrl.indexOf(";"));
							boolean contain = false;
							for (String jumpUrl : history_back_deny_list) {
								if (jumpFinishedUrl.contains(jumpUrl)) {
									contain = true;
									break;
								}
							}

							if (!contain) {
								history_back_deny_list.add(jumpFinishedUrl);
							}
							i--;
						}

						// Only on a repeated HISTORY_BACK from the same page, the candidate keeps
						// moving back past entries that match the deny list or that contain
						// firstNonEmpty, until one matches neither.
						if (webView.getUrl().equalsIgnoreCase(history_back_now)) {
							loop: while (true) {
								boolean nowJumpRunning = true;

								while (nowJumpRunning) {
									nowJumpRunning = false;
									// 戻り禁止ページかどうかの確認
									for (String jumpUrl : history_back_deny_list) {
										if (backForwardList.getItemAtIndex(backForwardList.getCurrentIndex() + i).getUrl()
												.contains(jumpUrl)) {
											nowJumpRunning = true;
											i--;
											break;
										}
									}
									if (!nowJumpRunning) {
										if (backForwardList.getItemAtIndex(backForwardList.getCurrentIndex() + i).getUrl()
												.contains(firstNonEmpty)) {
											i--;
											break;
										}

										break loop;
									}
								}
							}
						}
						// Saved so the next HISTORY_BACK can tell whether it starts from this same
						// page.
						history_back_now = webView.getUrl();

						history_back_before_list.clear();
						// Records the entries from -1 down to i inclusive; for i = -3 that is -1,
						// -2 and -3, and the loop stops when j reaches -4.
						int j = -1;
						while (true) {
							history_back_before_list.add(backForwardList.getItemAtIndex(backForwardList.getCurrentIndex() + j).getUrl());
							if (i > --j) {
								break;
							}
						}
						// Moves i steps back in one jump instead of several single back steps.
						webView.goBackOrForward(i);

						String firstNonEmpty2 = backForwardList.getItemAtIndex(-i).getUrl();

						if (is_debug) {
							Log.e("tag", "###first non empty" + firstNonEmpty2);
						}

						// Leaves the for loop after the first move, so one command moves back at
						// most once.
						break;
					}
				}
			}

			break;
		case LOG:
			printTimestamp(option);
			break;
		case DRAW_HF_ON:
			// Visibility changes are posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					headerTextureView.setVisibility(View.VISIBLE);
					footerTextureView.setVisibility(View.VISIBLE);
				}
			});
			break;
		case DRAW_HF_OFF:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					headerTextureView.setVisibility(View.INVISIBLE);
					footerTextureView.setVisibility(View.INVISIBLE);
				}
			});
			// Hiding the header and footer also resets the offer and widget flags, so each can be
			// opened again.
			is_noah_offer = false;
			is_noah_widget = false;
			break;
		// With no load running the indicator hides now; otherwise the flag makes onPageFinished
		// hide it when the current load finishes.
		case LOAD_HIDE:
			if (!is_loading) {
				stopIndicator();
			} else {
				is_loadhide_cmnd = true;
			}
			break;
		case UPDATE_FILES:
			startActivity(new Intent(getApplicationContext(), WaitActivity.class));
			finish();
			break;
		case UPDATE_VIRSION_CHECK:
			// Asks the server whether downloaded image files are out of date and opens
			// WaitActivity if so.
			chkDownloadVersion();
			break;
		case WEBVIEW_CLEAR_CACHE:
			// 次のページ読み込み開始時にwebviewのキャッシュを削除
			is_webview_clear = true;
			break;
		case OPENING_PLAY:
			// Clears the WebView cache and sets MOVIE_CHECK2 before handing over to
			// OpeningMovieActivity.
			webView.clearCache(true);
			settings.setString(Settings.MOVIE_CHECK2, "2");
			startActivity(new Intent(getApplicationContext(), OpeningMovieActivity.class));
			finish();
			break;
		default:
			Logger.i("not preparing command called. : " + command);
			break;
		}

	}

	private void executeApiCommand(WebView view, String url) {
		Logger.d("executeApiCommand", "APICommandURL=" + url);

		Matcher matcher = Pattern.compile("ange-api://(.+)\\((.+)\\)").matcher(url);
		if (matcher.matches()) {
			String apiName = matcher.group(1);
			String argument = matcher.group(2);

			Api api;
			try {
				api = Api.valueOf(apiName);
			} catch (IllegalArgumentException e) {
				return;
			}
			switch (api) {
			case itemTransaction:
				purchaseItem(argument);
				break;
			case noahOffer:
				if (!is_noah_offer) {
					noah.showOffer();
					is_noah_offer = true;
				}
				break;
			case openUrl:
				Misc.openBrowser(this, argument);
				break;
			case showWidget:
				if (!is_noah_widget) {
					noah.showWidget();
					is_noah_widget = true;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Required by SensorEventListener; accuracy changes need no handling.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * The tag must parse as an integer for the Fox LTV event, or valueOf throws
	 * NumberFormatException. For Adjust, the listed tags map to fixed event tokens and any other
	 * tag is used as the token itself.
	 */
	private void sendConversion(String tag) {

		int ltvTag = Integer.valueOf(tag);
		Fox.trackEvent(new FoxEvent("LTV", ltvTag));
		String eventToken;
		// AdjustSDK用のイベントトークンに変換
		switch (tag) {
		case "1430":
			eventToken = "kh9q2y";
			break;
		case "1431":
			eventToken = "9i6mjx";
			break;
		case "1432":
			eventToken = "572ghh";
			break;
		case "5129":
			eventToken = "7p09yu";
			break;
		case "6908":
			eventToken = "j8jdbw";
			break;
		default:
			eventToken = tag;
			break;
		}

		AdjustEvent adjustEvent = new AdjustEvent(eventToken);
		Adjust.trackEvent(adjustEvent);

	}

	/**
	 * Outside debug logging, its only effect is storing sendCode, which payment reads next.
	 */
	private void sendConversion(int sendCode, String sku, String price) {

		this.sendCode = sendCode;

		if (price != null) {
			StringBuilder sb = new StringBuilder(price);
			// 頭文字を削除
			sb.deleteCharAt(0);

			int i = sb.indexOf(",");
			if (-1 != i) {
				sb.deleteCharAt(i);
			}
		}
		if (fox_purchase_test) {
			if (price != null && sku != null) {
				if (is_debug) {
					Log.d("ltv.sendLtvConversion", "LTV_id=" + sendCode + " SKU=" + sku + " price=" + price);
				} else if (is_debug) {
					Log.d("ltv.sendLtvConversion", "LTV_id=" + sendCode);
				}
			}
		}
	}

	/**
	 * Strips the first character and the first comma from the price, then parses the rest as whole
	 * yen; for example "￥1,200" becomes "1200" and revenue 1200.0. A null price sends revenue 0,
	 * and a second comma or a decimal point makes parseInt throw NumberFormatException.
	 */
	public void payment(String orderId, String productId, String productName, String price, int quantity) {
		double revenue = 0.0d;
		if (price != null) {
			StringBuilder sb = new StringBuilder(price);
			// 頭文字を削除
			sb.deleteCharAt(0);

			int i = sb.indexOf(",");
			if (-1 != i) {
				sb.deleteCharAt(i);
			}
			revenue = Integer.parseInt(sb.toString());
		}

		// Uses the code stored by the preceding sendConversion(int, ...) call.
		FoxEvent foxEvent=new FoxEvent("purchase", sendCode);
		foxEvent.price=revenue;
		foxEvent.sku=productId;
		foxEvent.orderId = orderId;
		foxEvent.itemName=productName;
		foxEvent.quantity=quantity;
		foxEvent.currency="JPY";
		Fox.trackEvent(foxEvent);

		// Adjust SDK用課金送信
		AdjustEvent adjustEvent = new AdjustEvent("572ghh");

		adjustEvent.setRevenue(revenue, "JPY");
		Adjust.trackEvent(adjustEvent);
	}

	/** ---------------------------- Indicator Control ----------------------------// */

	private void startIndicator() {
		removeFadeOutAction();
		fadeIn();
	}

	/**
	 * Also sets is_loadhide_cmnd, so if the current load finishes later, onPageFinished does not
	 * schedule another fade.
	 */
	private void stopIndicator() {
		endLIcon();

		fadeOut();
		is_loadhide_cmnd = true;

	}

	private void removeFadeOutAction() {
		if (fadeOutAction != null) {
			webView.removeCallbacks(fadeOutAction);
			fadeOutAction = null;
		}
	}

	/**
	 * Fades the mask from fadeViewMaxAlpha to 0 over 1000 ms, and fillAfter keeps it hidden
	 * afterwards. setAlpha(1.0f) resets the view's own alpha so only the animation controls it,
	 * and clearing is_fade turns any pending FadeOutAction into a no-op.
	 */
	private void fadeOut() {
		final View view = findViewById(R.id.maskView);
		view.post(new Runnable() {
			@Override
			public void run() {
				AlphaAnimation alpha = new AlphaAnimation(fadeViewMaxAlpha, 0.0f);
				alpha.setDuration(1000);
				alpha.setFillAfter(true);
				view.setAlpha(1.0f);
				view.startAnimation(alpha);
			}
		});
		touchableWebView = false;
		webView.setOnTouchListener(webViewTouchListener);
		is_fade = false;
	}

	/**
	 * A short 100 ms fade up to fadeViewMaxAlpha; touches are blocked and the loading bar shown at
	 * once, before the posted animation runs.
	 */
	private void fadeIn() {
		final View view = findViewById(R.id.maskView);
		view.post(new Runnable() {
			@Override
			public void run() {
				AlphaAnimation alpha = new AlphaAnimation(0.0f, fadeViewMaxAlpha);
				alpha.setDuration(100);
				alpha.setFillAfter(true);
				view.startAnimation(alpha);
			}
		});
		touchableWebView = true;
		startLIcon();
		webView.setOnTouchListener(webViewTouchListener);
		is_fade = true;
	}

	/**
	 * Returning true consumes the event, so the WebView receives no touches while the mask is up.
	 */
	private View.OnTouchListener webViewTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return touchableWebView;
		}
	};

	/**
	 * Set on the mask after a network error: the first touch loads the top page if call_toppage is
	 * still true, and the listener removes itself either way.
	 */
	private View.OnTouchListener webViewTouchListenerTop = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(call_toppage){
				moveToToppage();
				v.setOnTouchListener(null);
				return true;
			}
			v.setOnTouchListener(null);
			return false;
		}
	};

	/**
	 * Whether the popup returns to the top page depends on call_toppage: for example, before any
	 * BGM command it does, and afterwards OK only closes the popup.
	 */
	public void onNetworkError() {
		onNetworkError(call_toppage);
	}

	public void onNetworkError(final boolean move_to_top) {
		stopIndicator();

		if(move_to_top){
			findViewById(R.id.maskView).setOnTouchListener(webViewTouchListenerTop);
		}

		showPopup(null, getText(R.string.message_network_error), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(move_to_top){
					moveToToppage();
				}
				endLIcon();
			}
		});
		// The new RuntimeException only gives the log entry a stack trace of the caller; it is not
		// thrown.
		Logger.e("ange", "", new RuntimeException());
	}

	/**
	 * OK always reloads the top page.
	 */
	public void onTimeout() {
		stopIndicator();
		showPopup(null, getText(R.string.message_timeout), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				moveToToppage();
			}
		});
	}

	public void onSessionExpired() {
		stopIndicator();
		showPopup(null, getText(R.string.message_session_expired), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// toppageを呼び出す
				moveToToppage();
			}
		});
	}

	/** ---------------------------- Popup Control ----------------------------// */

	public void showPopup(String title, CharSequence message) {
		showPopup(title, message, null);
	}

	public void showPopup(String title, CharSequence message, DialogInterface.OnClickListener listener) {
		showPopup(title, message.toString(), listener);
	}

	public void showPopup(String title, String message) {
		showPopup(title, message, null);
	}

	/**
	 * Shows nothing once the activity is finishing; a null listener becomes one that only
	 * dismisses, attached to a single "OK" button in the positive role.
	 */
	public void showPopup(String title, String message, DialogInterface.OnClickListener listener) {
		if (isFinishing()) {
			return;
		}

		if (listener == null) {
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
		}

		List<Pair<String, DialogInterface.OnClickListener>> buttons = Arrays.asList(//
				new Pair<String, DialogInterface.OnClickListener>("OK", listener)//
		);

		showPopup(title, message, buttons, 0, -1);
	}

	/**
	 * Hides the indicator first, so the dialog is never covered by the mask. A button whose index
	 * matches neither positive nor negative also takes the negative role, so among several such
	 * buttons the last one set is shown.
	 */
	public void showPopup(String title, String message, List<Pair<String, DialogInterface.OnClickListener>> buttons, int positive, int negative) {
		// インジケータを非表示にする
		stopIndicator();

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		// ダイアログのタイトルを設定します
		alertDialog.setTitle(title);

		// ダイアログのメッセージを設定します
		alertDialog.setMessage(message);

		// ダイアログのキャンセルが可能かどうかを設定します
		alertDialog.setCancelable(false);

		int i = 0;
		for (Pair<String, DialogInterface.OnClickListener> pair : buttons) {
			if (i == positive) {
				alertDialog.setPositiveButton(pair.first, new OnClickListenerWrapper(pair.second));
			} else if (i == negative) {
				alertDialog.setNegativeButton(pair.first, new OnClickListenerWrapper(pair.second));
			} else {
				alertDialog.setNegativeButton(pair.first, new OnClickListenerWrapper(pair.second));
			}
			i++;
		}

		alertDialog.create();
		alertDialog.show();
	}

	/**
	 * Every dialog button runs unlockJs before the caller's listener.
	 */
	private class OnClickListenerWrapper implements DialogInterface.OnClickListener {
		private final DialogInterface.OnClickListener listener;

		public OnClickListenerWrapper(DialogInterface.OnClickListener listener) {
			this.listener = listener;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			unlockJs();
			listener.onClick(dialog, which);
		}
	}

	/**
	 * Called only after IabHelper setup succeeded; failed setup shows a popup instead.
	 */
	private interface IabPreparedListener {
		void onIabPrepared(IabHelper helper);
	}

	private void unlockJs() {
	}

	/**
	 * Assigned in onCreate and set to null in onDestroy.
	 */
	private WebView webView = null;

	private void printTimestamp(String tag) {
	}

	/**
	 * Static nested so a pending post holds only the activity it was given. is_fade is static and
	 * shared, so the hide happens only if no fadeOut ran in the meantime.
	 */
	private static final class FadeOutAction implements Runnable {

		private MainActivity mainActivity;

		private FadeOutAction(MainActivity mainActivity) {
			this.mainActivity = mainActivity;
		}

		public void run() {
			if (is_fade) {
				mainActivity.stopIndicator();
			}
		}
	}

	/**
	 * Its methods are called from page scripts on the WebView's JavaScript thread, not the UI
	 * thread.
	 */
	class JSObject {
		@JavascriptInterface
		public String hasAsset(String url) {
			if (url == null) {
				return null;
			}
			Logger.i("hasAsset() name: " + url);
			if (url.indexOf("/ange/resource") < 0) {
				return null;
			}
			url = url.substring(url.indexOf("/ange/resource"));
			try {
				File dir = getFilesDir();
				dir = new File(dir, "img");
				while (url.contains("/")) {
					String folder = url.substring(0, url.indexOf("/") + 1);
					dir = new File(dir, folder);
					url = url.substring(url.indexOf("/") + 1);
				}
				dir = new File(dir, url);

				if (dir.exists()) {
					Logger.i("hasAsset() return: " + dir.getAbsolutePath());
					return dir.getAbsolutePath();
				} else {
					return null;
				}
			} catch (Exception ex) {
				return null;
			}
		}

		@JavascriptInterface
		public void updateHeader(String headerJson) {
			Logger.i("headerJson: " + headerJson);
			try {
				headerTextureView.setProperties(headerJson);
			} catch (JSONException e) {
				Logger.e("BB", e.getMessage(), e);
			}
		}

		@JavascriptInterface
		public void updateFooter(String footerJson) {
			Logger.i("footerJson: " + footerJson);
			try {
				footerTextureView.setProperties(footerJson);
			} catch (JSONException e) {
				Logger.e("BB", e.getMessage(), e);
			}
		}

	}

	// ページ読み込みのタイムアウト処理
	private static final class TimeOutAction implements Runnable {

		private final String url;
		private final WebView view;
		private MainActivity mainActivity;

		private TimeOutAction(String url, WebView view, MainActivity mainActivity) {
			this.url = url;
			this.view = view;
			this.mainActivity = mainActivity;
		}

		/**
		 * Stops the stalled load, hides the indicator, then shows the timeout popup whose OK
		 * reloads the top page.
		 */
		public void run() {
			if (is_debug) {
				Log.d("PageLoading", "page loading timeout. url=" + url);
			}
			view.stopLoading();
			mainActivity.stopIndicator();
			mainActivity.onTimeout();
		}
	}

	/**
	 * Sends the stored ZIP_DL_VERSION (default 0) to the server and expects a body of exactly
	 * three comma-separated fields. A remote version different from the local one, or fewer "1"
	 * flags among the first N ZIP_DL_FILE entries (N from the second field) than ZIP_DL_FILE has
	 * entries, marks an update. For example, "1,1,0" with N = 3 counts 2 < 3 and updates, while
	 * "1,1,1" counts 3 and does not.
	 */
	private void chkDownloadVersion() {
		AsyncTask<Uri.Builder, Void, String> task = new AsyncTask<Uri.Builder, Void, String>() {
			private boolean bUpdate = false;

			@Override
			protected String doInBackground(Uri.Builder... params) {
				String respons = null;
				HttpURLConnection con = null;
				InputStream is = null;
				try {
					// 現在のバージョンを取得
					int nDownload = settings.getInteger(Settings.ZIP_DL_VERSION, 0);
					int nRemote = 0;

					// サーバーで追加画像ファイルのバージョンを確認する
					final String url = String.format("%s?ver=%d", Misc.url(AppUrl.CheckAdditionalImageFilePage),
							nDownload);
					URL url_cgi = new URL(url);
					Logger.i(Misc.url(AppUrl.CheckAdditionalImageFilePage));

					con = (HttpURLConnection) url_cgi.openConnection();
					con.setRequestMethod("GET");
					con.setUseCaches(false);
					con.setDefaultUseCaches(false);
					// Identifies the player through the game user ID header from the noah helper.
					con.addRequestProperty("F4S_IOS_USER_ID", noah.getGameUserId());
					con.connect();

					Logger.i("response code: " + con.getResponseCode());
					// A non-200 status ends the check with no update.
					if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return null;
					}
					is = con.getInputStream();

					StringBuilder sb = new StringBuilder();
					byte[] b = new byte[1024];
					int len;
					while ((len = is.read(b)) > 0) {
						sb.append(new String(b, 0, len));
					}
					Logger.i("response: " + sb.toString());

					// A body with any other number of fields is ignored and no update is marked.
					String[] datas = sb.toString().split(",");
					if (3 == datas.length) {
						nRemote = Integer.valueOf(datas[0]);
						if (nDownload != nRemote) {
							bUpdate = true;
						} else {
							int nFile = Integer.valueOf(datas[1]);
							// The -1 limit keeps trailing empty fields, so "1,1," yields three
							// entries and the last counts as not downloaded.
							String[] fileList = settings.getString(Settings.ZIP_DL_FILE, "0").split(",", -1);
							int nCount = 0;
							for (int i = 0; i < nFile; ++i) {
								// File indexes beyond the stored list are not counted.
								if (i >= fileList.length) {
									continue;
								}
								if (fileList[i].equalsIgnoreCase("1")) {
									nCount += 1;
								}
							}

							if (nCount < fileList.length) {
								bUpdate = true;
							}
						}
					}
				} catch (MalformedURLException e) {
				} catch (IOException e) {
				} finally {
					if (con != null) {
						con.disconnect();
					}
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}

				// Always null; onPostExecute reads only bUpdate.
				return respons;
			}

			@Override
			protected void onPostExecute(String result) {
				// 更新が必要ならダウンロード画面へ遷移する
				if (bUpdate) {
					startActivity(new Intent(getApplicationContext(), WaitActivity.class));
					finish();
				}
			}
		};

		// doInBackground ignores its parameters, so a single null Builder is passed.
		task.execute((Uri.Builder) null);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		Misc.sendMotionUpdate(webView, event);
	}

	/** ---------------------------- Google Play Store Billing ----------------------------// */

	private class BillingInfo {
		public String jsCode;
		public int retryRemain = 3;
		public void resetRetryCount() {
			this.retryRemain = 3;
		}
		public Purchase purchase;
		public String returnUrlString;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!purchase_helper.handleActivityResult(requestCode, resultCode, data)) {
			//IABからの戻りでなければシステムに戻す
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			//ヘルパー処理
			try {
				purchase_helper.dispose();
			} catch (IabHelper.IabAsyncInProgressException e) {
				Log.e("IabAsyncException:", e.getMessage());
			}
		}
	}

	/**
	 * Returns the new helper right away while setup runs asynchronously; the listener runs only if
	 * setup succeeds, otherwise a popup shows.
	 */
	private IabHelper prepareIabHelper(final IabPreparedListener preparedListener) {
		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhggsYL3bU/eGourhrSaivc4rAtvPHjjE3pFGrdbeh8PFQJpPyTYjsRL8yDHQyHAsVqeXmCCWIEXzZNtziV0qmdLxxRbnz4Fp1JjtEbb4Lj5wCM3cl9DI/jtX9E6LjG6lIGPzrarJ6vX6OnMWlQwcGy+04790lkWkTdrgp8NmJgPuWDcE/Tburi/XMVcaMWyx1RYuKt6p8Vq+cQEY9k2JvVdgv4ccMGQJ5YLmmGxfmKKrMvm+03PWJ+LnLFBucAyBzuWdIiNmNA2ahQN0lxe3et8I4XHTqTwBKObDBbqlk3kBOcRYiD0KJnTR9wzN5ULWVozwwFv9kBLWNGohTeFS5wIDAQAB";

		final IabHelper helper = new IabHelper(this, base64EncodedPublicKey);
		helper.enableDebugLogging(true);
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					showPopup(null, getText(R.string.message_cannot_purchase));
				} else {
					preparedListener.onIabPrepared(helper);
				}
			}
		});
		return helper;
	}

	/**
	 * Queries owned items, then retries both pending lists: each entry of the
	 * bought-but-not-notified list goes to notifyServer and each entry of the
	 * notified-but-not-consumed list goes to startConsumeFlow, both with is_retry true so failures
	 * stay silent.
	 */
	private void preparePurchase() {
		final IabPreparedListener mGetPurchasedItems = new IabPreparedListener() {
			@Override
			public void onIabPrepared(final IabHelper helper) {
				try {
					helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
							try {
								helper.dispose();
							} catch (IabHelper.IabAsyncInProgressException e) {
								Log.e("IabAsyncException:", e.getMessage());
							}
							if (result.isFailure()) {
								// 処理に失敗した場合
								showPopup(null, getText(R.string.message_cannot_purchase));
								return;
							} else {
								// Reset after each duplicate, so every SKU is checked from false;
								// each SKU is appended at most once, keeping both lists
								// index-aligned.
								boolean sku_check = false;
								for (String sku : inventory.getAllOwnedSkus()) {
									Purchase purchase = inventory.getPurchase(sku);
									Log.i("課金ID（SKU）", sku);
									// 記録済みのSKUかどうか確認する
									for (String saved : mSkuList) {
										if (saved.equals(sku)) {
											sku_check = true;
											break;
										}
									}
									if (!sku_check) {
										// SKUと値段を記録する
										mSkuList.add(sku);
										Log.i("SKU詳細", inventory.getSkuDetails(sku).toString());
										String price = inventory.getSkuDetails(sku).getPrice();
										mPriceList.add(price);
									} else {
										sku_check = false;
									}

									// 購入済みで未通知の一覧に追加する
									ArrayList<String> detachedPurchases = settings.getStringList(Settings.BOUGHT_BUT_NOT_NOTIFY_LIST);
									// Entries are matched by order ID, so an owned purchase is
									// queued only once however many times this runs.
									if (!containsPurchaseList(detachedPurchases, purchase)) {
										detachedPurchases.add(new DetachedPurchase(purchase).toJson());
									}
									settings.setStringList(Settings.BOUGHT_BUT_NOT_NOTIFY_LIST, detachedPurchases);
								}

								// Reloaded from settings so it includes entries saved in earlier
								// sessions, not just the ones found above.
								ArrayList<String> detachedPurchases = settings.getStringList(Settings.BOUGHT_BUT_NOT_NOTIFY_LIST);
								ArrayList<String> notifiedButNotConsumes = settings.getStringList(Settings.NOFITIED_BUT_NOT_CONSUME_LIST);

								for (String json : detachedPurchases) {
									try {
										BillingInfo info = new BillingInfo();
										info.purchase = new DetachedPurchase(json).toPurchase();
										notifyServer(info, true);
									} catch (JSONException e) {
									}
								}

								for (String json : notifiedButNotConsumes) {
									try {
										BillingInfo info = new BillingInfo();
										info.purchase = new DetachedPurchase(json).toPurchase();
										startConsumeFlow(info, true);
									} catch (JSONException e) {
									}
								}
							}
						}
					});
				} catch (IabHelper.IabAsyncInProgressException e) {
					Log.e("IabAsyncException:", e.getMessage());
				}
			}
		};

		// アイテム確認処理を準備
		prepareIabHelper(mGetPurchasedItems);
	}

	/**
	 * A restored purchase passes only when no purchase is in progress; a fresh one passes only
	 * when its payload equals current_purchase.
	 */
	private boolean verifyDeveloperPayload(Purchase purchase, boolean bRestored) {
		String payload = purchase.getDeveloperPayload();

		if (bRestored) {
			return null == current_purchase;
		} else {
			return null != current_purchase && current_purchase.equals(payload);
		}
	}

	/**
	 * The argument is "sku[,returnUrl]": "sku_a,/mypage" gives SKU "sku_a" and return URL
	 * "/mypage". The SKU is trimmed but the URL is not, and anything after a second comma is
	 * dropped.
	 */
	private void purchaseItem(String argument) {

		final BillingInfo info = new BillingInfo();

		Log.i("PaymentID", argument);

		String[] args = argument.split(",");
		info.jsCode = args[0].trim();
		if (args.length > 1) {
			info.returnUrlString = args[1];
		}

		final IabHelper.OnIabPurchaseFinishedListener mPurchaseItems = new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

				boolean isSuccess = true;
				if (result.isSuccess()) {
					// 支払いは成功した
					if (verifyDeveloperPayload(purchase, false)) {
						ArrayList<String> detachedPurchases = settings.getStringList(Settings.BOUGHT_BUT_NOT_NOTIFY_LIST);
						if (!containsPurchaseList(detachedPurchases, purchase)) {
							detachedPurchases.add(new DetachedPurchase(purchase).toJson());
						}
						settings.setStringList(Settings.BOUGHT_BUT_NOT_NOTIFY_LIST, detachedPurchases);

						// サーバーへ購入を通知する
						info.purchase = purchase;
						notifyServer(info, false);
					} else {
						isSuccess = false;
					}
				} else {
					isSuccess = false;
					Log.w("Payment", "課金失敗:" + result.getMessage());
				}

				// 前段階の処理が通ってなかったらエラー
				if (!isSuccess) {
					stopIndicator();

					// Response -1005 gets a plain popup; every other failure, including a
					// successful result with a wrong payload, gets a popup whose OK reloads the
					// top page.
					if(result.getResponse()==-1005){
						// 課金キャンセル
						showPopup(null, getText(R.string.message_purchase_cancelled));
					}else{

					// 購入失敗
					showPopup(null, getText(R.string.message_purchase_failed), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							// TOPに戻る
							moveToToppage();
						}
					});
					}
				}
			}
		};

		// 購入処理開始
		startIndicator();

		// payload生成
		current_purchase = Misc.getUUID();

		// Launches the store flow with request code 1001 and the fresh UUID as payload; the helper
		// is kept in purchase_helper so onActivityResult can pass the result back.
		IabPreparedListener mLaunchPurchaseFlow = new IabPreparedListener() {
			@Override
			public void onIabPrepared(IabHelper helper) {
				try {
					helper.launchPurchaseFlow(MainActivity.this, info.jsCode, 1001, mPurchaseItems, current_purchase);
				} catch (IabHelper.IabAsyncInProgressException e) {
					Log.e("IabAsyncException:", e.getMessage());
				}
			}
		};

		// 購入フローを開始
		purchase_helper = prepareIabHelper(mLaunchPurchaseFlow);
	}

	/**
	 * Posts the purchase JSON and signature to PurchaseFinishedPage. Only HTTP 200 with a body
	 * containing "OK" counts as success, which moves the purchase from the not-notified list to
	 * the not-consumed list and starts consumption.
	 */
	private void notifyServer(final BillingInfo info, final boolean is_retry) {

		String notifyUrlString = Misc.url(AppUrl.PurchaseFinishedPage);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("INAPP_PURCHASE_DATA", info.purchase.getOriginalJson());
		params.put("INAPP_DATA_SIGNATURE", info.purchase.getSignature());

		try {
			URL url = new URL(notifyUrlString);
			PostUtil postUtil = new PostUtil(this, url, params, new BackgroundLoader.Handler() {
				@Override
				public void handle(BackgroundLoader.LoadedInfo result) {
					if (result != null && result.statusCode == HttpURLConnection.HTTP_OK) {
						if(result.data.contains("OK")){
							ArrayList<String> detachedPurchases = settings.getStringList(Settings.BOUGHT_BUT_NOT_NOTIFY_LIST);
							int index = indexOfPurchaseList(detachedPurchases, info.purchase);
							if (index != -1) {
								detachedPurchases.remove(index);
							}
							settings.setStringList(Settings.BOUGHT_BUT_NOT_NOTIFY_LIST, detachedPurchases);

							info.resetRetryCount();

							ArrayList<String> notifiedButNotConsumes = settings.getStringList(Settings.NOFITIED_BUT_NOT_CONSUME_LIST);
							if (!containsPurchaseList(notifiedButNotConsumes, info.purchase)) {
								notifiedButNotConsumes.add(new DetachedPurchase(info.purchase).toJson());
							}
							settings.setStringList(Settings.NOFITIED_BUT_NOT_CONSUME_LIST, notifiedButNotConsumes);

							startConsumeFlow(info, is_retry);
							return;
						}else{
							if(is_debug)Log.e("PURCHASE", "notify result not succeeded. result=" + result+", orderId="+info.purchase.getOrderId()+", productId="+info.purchase.getSku());
						}

					}
					// Post-decrement: with retryRemain 3 the request is sent up to four times
					// before giving up, since the counter is 0 when the check fails.
					if (info.retryRemain-- > 0) {
						notifyServer(info, is_retry);
						return;
					}

					// Retries from preparePurchase stay silent and leave the entry in the
					// not-notified list for the next resume.
					if (!is_retry) {
						showPopup(null, getText(R.string.message_purchase_fatal_error), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								moveToToppage();
							}
						});
					}
				}
			});
			postUtil.execute();
		} catch (Exception e) {
			if(is_debug)Log.e("PURCHASE", "Exception occured. ", e);

			showPopup(null, getText(R.string.message_purchase_fatal_error), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					moveToToppage();
				}
			});
		}
	}

	/**
	 * Uses a new helper for each attempt and disposes it when consumption finishes. On success it
	 * removes the entry from the not-consumed list; only a fresh purchase then reports conversion
	 * and payment, shows success and reloads a page.
	 */
	private void startConsumeFlow(final BillingInfo info, final boolean is_retry) {

		prepareIabHelper(new IabPreparedListener() {
			@Override
			public void onIabPrepared(final IabHelper helper) {
				try {
					helper.consumeAsync(info.purchase, new IabHelper.OnConsumeFinishedListener() {
						@Override
						public void onConsumeFinished(Purchase purchase, IabResult result) {
							try {
								helper.dispose();
							} catch (IabHelper.IabAsyncInProgressException e) {
								Log.e("IabAsyncException:", e.getMessage());
							}
							if (result.isSuccess()) {
								// 消費済みの購入を未消費一覧から外す
								ArrayList<String> notifiedButNotConsumes = settings.getStringList(Settings.NOFITIED_BUT_NOT_CONSUME_LIST);
								int index = indexOfPurchaseList(notifiedButNotConsumes, info.purchase);
								if (index != -1) {
									notifiedButNotConsumes.remove(index);
								}
								settings.setStringList(Settings.NOFITIED_BUT_NOT_CONSUME_LIST, notifiedButNotConsumes);

								if (!is_retry) {
									String priceString = null;
									String sku = purchase.getSku();

									// The price is found by the SKU's index in mSkuList; an
									// unknown SKU leaves priceString null, so payment sends
									// revenue 0.
									int idx = 0;
									for (String saved : mSkuList) {
										if (saved.equals(sku)) {
											priceString = mPriceList.get(idx);
											break;
										}
										idx++;
									}

									if (fox_purchase_test) {
										if (is_debug) {
											Log.i("PURCHASE FOX", "SKU=" + sku + " Price=" + priceString);
										}
									}
									// Must precede payment, which reads the sendCode stored here.
									sendConversion(1432, sku, priceString);
									payment(purchase.getOrderId(), sku, purchase.getPackageName(), priceString, 1);
									showPopup(null, getText(R.string.message_purchase_succeeded));

									boolean urlLoaded = false;
									// A non-empty return URL from purchaseItem wins; otherwise the
									// last finished page is reloaded.
									if (info.returnUrlString != null && !info.returnUrlString.isEmpty()) {
										urlLoaded = true;
										executePageLoading(webView, info.returnUrlString);
									}
									if (!urlLoaded) {
										executePageLoading(webView, lastLoadedUrlString);
									}
								}
							} else {
								// Uses the counter reset after notify, so consumption is tried up
								// to four times in all.
								if (info.retryRemain-- > 0) {
									startConsumeFlow(info, is_retry);
								} else {
									if (is_debug) {
										Log.w("PURCHASE", "Error while consuming: " + result);
									}
									if (!is_retry) {

										MainActivity.this.stopIndicator();
										showPopup(null, getText(R.string.message_purchase_fatal_error), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												moveToToppage();
											}
										});
									}
								}
							}
						}
					});
				} catch (IabHelper.IabAsyncInProgressException e) {
					Log.e("IabAsyncException:", e.getMessage());
				}
			}
		});
	}

	//-------------------------------------------------------------
	private boolean containsPurchaseList(List<String> list, Purchase purchase) {
		int idx = indexOfPurchaseList(list, purchase);
		return (-1 != idx);
	}

	/**
	 * Returns the first index whose stored purchase has the same order ID, or -1; entries that
	 * fail to parse are skipped.
	 */
	private int indexOfPurchaseList(List<String> list, Purchase purchase) {
		for (int i = 0; i < list.size(); ++i) {
			try {
				DetachedPurchase saved = new DetachedPurchase(list.get(i));
				if (saved.toPurchase().getOrderId().equals(purchase.getOrderId())) {
					return i;
				}
			} catch (JSONException e) {
			}
		}

		return -1;
	}

	//--------------------------------------------------------------
	private void endLIcon() {
		findViewById(R.id.loadingBar).setVisibility(View.INVISIBLE);
	}

	private void startLIcon() {
		findViewById(R.id.loadingBar).setVisibility(View.VISIBLE);
	}

	/** ---------------------------- Sensor ---------------------------// */

	private void startMotionSensor() {
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

		if (sensors.size() > 0) {
			Sensor s = sensors.get(0);
			sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
		}
		motion_enable = true;
	}

	/**
	 * Unregisters every sensor this activity listens to.
	 */
	private void stopMotionSensor() {
		sensorManager.unregisterListener(this);
		motion_enable = false;
	}

	/** ---------------------------- Reward ---------------------------// */

	private void checkReward() {
		try {
			URL url = new URL(Misc.url(AppUrl.RewardNotificationPage));
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.addRequestProperty("F4S_IOS_USER_ID", noah.getGameUserId());
			con.addRequestProperty("USER_TOKEN_JCRRJ98EBK", AuthUtils.getAuthToken());

			String rewardQuery = settings.getString(Settings.REWARD_QUERY, null);
			if (rewardQuery != null && !rewardQuery.isEmpty()) {
				con.addRequestProperty("F4S_IOS_QUERY", rewardQuery);
			}

			BackgroundLoader loader = new BackgroundLoader(new BackgroundLoader.Handler() {
				@Override
				public void handle(BackgroundLoader.LoadedInfo result) {
					if (result != null && result.statusCode == HttpURLConnection.HTTP_OK) {
						String data = result.data;
						// Only the first matching result-code prefix shows a popup; unknown bodies
						// show nothing.
						if (data.startsWith(ResultCode.REWARD_DUPLICATE_CODE.code)) {
							showPopup(null, getText(R.string.message_reward_duplicate_code));
						} else if (data.startsWith(ResultCode.REWARD_INVALID_CODE.code)) {
							showPopup(null, getText(R.string.message_reward_invalid_code));
						} else if (data.startsWith(ResultCode.PLAYBIT_COMPLETE.code)) {
							showPopup(null, getText(R.string.message_playbit_complete));
						} else if (data.startsWith(ResultCode.PLAYBIT_DUPLICATE.code)) {
							showPopup(null, getText(R.string.message_playbit_duplicate));
						} else if (data.startsWith(ResultCode.PLAYBIT_ERROR.code)) {
							showPopup(null, getText(R.string.message_playbit_error));
						}

						// Cleared after any 200 response, matched or not, so a saved query is sent
						// at most once successfully.
						settings.setString(Settings.REWARD_QUERY, null);
					}
				}
			});
			loader.execute(con);
		} catch (Exception ex) {
		}
	}

}
