/*
 * Checks how MainActivity handles pages against the test server. It covers the top page load and
 * its headers, and links and alert texts loaded with the app's extra headers. It also covers the
 * popups for HTTP errors, bad addresses, timeouts and WebView error codes, the top-page reload
 * after each, reward answers, the back key, and the JavaScript bridge that finds downloaded files
 * and feeds JSON to the header and footer.
 */
package com.lantatra.f4.ange.an;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import com.lantatra.f4.ange.an.contants.ResultCode;
import com.lantatra.f4.ange.an.contants.Settings;
import com.lantatra.f4.ange.an.util.AuthUtils;
import com.lantatra.f4.ange.an.util.SettingUtils;
import com.lantatra.f4.ange.an.view.FooterTextureView;
import com.lantatra.f4.ange.an.view.HeaderTextureView;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class MainPagesTest extends MainTestBase {
	static final String TOP = "/ange/top/TopPage";

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void loadsTopPageAndLinksWithHeaders() {
		// The qualifiers make the screen 360 dp wide at 480 dpi, which is 1080 px; the F4S_DPI
		// below is 480 × 640 / 1080 ≈ 284.4, kept as 284.
		start();
		// The top page goes in through loadDataWithBaseURL, under its own URL with a ?__counter=
		// query added.
		String base = web.getLastLoadDataWithBaseURL().baseUrl;
		assertTrue(base, base.startsWith(url(TOP + "?__counter=")));
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("トップページ"));
		assertEquals(TOKEN, server.requests(TOP).get(0).header("USER_TOKEN_JCRRJ98EBK"));
		assertEquals(TOKEN, server.requests(REWARD).get(0).header("USER_TOKEN_JCRRJ98EBK"));

		// A stored ZIP_DL_VERSION of 3 is sent as F4S_DL_VERSION "3"; link returns true because
		// the app loads the page itself with loadUrl and these headers.
		activity.getSettingUtils().setInt(Settings.ZIP_DL_VERSION, 3);
		assertTrue(link(url("/ange/mypage/MyPage")));
		assertEquals(url("/ange/mypage/MyPage"), web.getLastLoadedUrl());
		Map<String, String> headers = web.getLastAdditionalHttpHeaders();
		assertEquals(TOKEN, headers.get("USER_TOKEN_JCRRJ98EBK"));
		assertEquals(activity.getSettingUtils().getGameUserId(), headers.get("F4S_IOS_USER_ID"));
		assertEquals("3", headers.get("F4S_DL_VERSION"));
		// a 640-px page fills 1080 px at 480 dpi with target-densitydpi 284
		assertEquals("284", headers.get("F4S_DPI"));

		// alert() texts load the same way; no token, no token header; about:blank is ignored
		AuthUtils.setAuthToken(null);
		assertTrue(alert(url("/ange/quest/QuestPage")));
		alert("about:blank");
		assertEquals(url("/ange/quest/QuestPage"), web.getLastLoadedUrl());
		assertFalse(web.getLastAdditionalHttpHeaders().containsKey("USER_TOKEN_JCRRJ98EBK"));
		assertFalse(showing());
	}

	@Test
	public void newerNavigationFormTakesGameCommandsAndLinks() {
		start();
		assertTrue(navigate(webView, "game:FOOTER_TOUCH:2"));
		assertEquals(2, (int) getField(activity.findViewById(R.id.footerTextureView), "touchedIndex"));
		assertTrue(navigate(webView, url("/ange/mypage/MyPage")));
		assertEquals(url("/ange/mypage/MyPage"), web.getLastLoadedUrl());
	}

	@Test
	public void topPageAnswered401ShowsSessionExpiredThenAsksForItAgain() {
		server.answer(TOP, 401, "expired");
		// After OK on the session popup, the top page is requested a second time.
		start();
		expectPopup(R.string.message_session_expired);
		waitFor(() -> server.requests(TOP).size() == 2);
	}

	@Test
	public void errorsShowTheirPopupsAndOkReturnsToTheTopPage() {
		server.answer(TOP, 500, "down");
		start();
		// The answer is switched before the popup is dismissed, so the retry after OK gets the new
		// page; the data handed to the WebView is that body followed by one newline.
		server.answer(TOP, 200, "<html>top again</html>");
		expectPopup(R.string.message_network_error);
		waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
		assertEquals("<html>top again</html>\n", web.getLastLoadDataWithBaseURL().data);

		// a text that is no address
		alert("htp:/broken");
		expectPopup(R.string.message_network_error);
		settle();

		// a page that finishes in time, then one that takes over 30 s
		WebViewClient client = web.getWebViewClient();
		String page = webView.getUrl();
		client.onPageStarted(webView, page, null);
		// The finish stops the 30 s timer, so 31 s later no popup shows.
		client.onPageFinished(webView, page);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertFalse(showing());
		client.onPageStarted(webView, page, null);
		// Without onPageFinished, the timer runs out and shows the timeout popup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		expectPopup(R.string.message_timeout);
		settle();

		// load errors the WebView reports, by code
		int[][] cases = { { WebViewClient.ERROR_TIMEOUT, R.string.message_timeout },
				{ WebViewClient.ERROR_CONNECT, R.string.message_network_error },
				{ WebViewClient.ERROR_UNKNOWN, R.string.message_network_error },
				{ WebViewClient.ERROR_AUTHENTICATION, R.string.message_session_expired } };
		for (int[] c : cases) {
			// settle lets the previous case's reload finish before its top-page requests are
			// counted.
			settle();
			int tops = server.requests(TOP).size();
			// Each code loads the bundled error page and shows its popup; after OK, the top page
			// is asked for again, so the count rises above tops.
			client.onReceivedError(webView, c[0], "failed", page);
			assertEquals("file:///android_asset/error_page.html", web.getLastLoadedUrl());
			expectPopup(c[1]);
			waitFor(() -> server.requests(TOP).size() > tops);
		}
	}

	/** The screen closes while a page loads under the indicator: its fade and its timeout never come. */
	@Test
	public void closingWhileAPageLoadsDropsItsFadeAndTimeout() {
		start();
		WebViewClient client = web.getWebViewClient();
		String page = webView.getUrl();
		client.onPageStarted(webView, page, null);
		link("game:INDICATOR_START");
		client.onPageFinished(webView, page);
		client.onPageStarted(webView, page, null);
		// There is no assertion: the test passes if the 31 s of delayed work queued before destroy
		// runs without throwing.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
	}

	@Test
	public void rewardCodesShowTheirPopups() {
		// texts[i] is the popup for ResultCode.values()[i]; the server answers with that code, a
		// comma and 1.
		int[] texts = { R.string.message_reward_duplicate_code, R.string.message_reward_invalid_code,
				R.string.message_playbit_complete, R.string.message_playbit_duplicate, R.string.message_playbit_error };
		// Settings made on the application are the ones the activity reads, so the query set here
		// reaches the first reward check.
		SettingUtils settings = new SettingUtils(RuntimeEnvironment.getApplication());
		settings.setString(Settings.REWARD_QUERY, "campaign=7");
		server.answer(REWARD, 200, ResultCode.values()[0].code + ",1");
		start();
		expectPopup(texts[0]);
		assertEquals("campaign=7", server.requests(REWARD).get(0).header("F4S_IOS_QUERY"));
		// The query goes out once in F4S_IOS_QUERY and is then removed.
		assertNull(settings.getString(Settings.REWARD_QUERY, null));
		for (int i = 1; i < texts.length; i++) {
			server.answer(REWARD, 200, ResultCode.values()[i].code + ",1");
			controller.pause().resume();
			expectPopup(texts[i]);
		}
		// an answer with no code shows nothing
		settings.setString(Settings.REWARD_QUERY, "again");
		server.answer(REWARD, 200, "NONE");
		controller.pause().resume();
		// The query being cleared shows that the NONE answer was handled, and no dialog is
		// showing.
		waitFor(() -> settings.getString(Settings.REWARD_QUERY, null) == null);
		assertFalse(showing());
	}

	@Test
	public void backKeyGoesBackThroughThePageOrAsksToExit() {
		start();
		// With no history, back opens the exit dialog; its negative button leaves the screen
		// running.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		String top = url(TOP + ";jsessionid=1"), my = url("/ange/mypage/MyPage;jsessionid=1");
		web.pushEntryToHistory(top);
		web.pushEntryToHistory(my);
		AlertDialog exit = dialog();
		// With MyPage on top of the top page, back asks the page to close its popups and go back
		// in history, and opens no new dialog.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertEquals("javascript:popupCloseAll_historyBack();", web.getLastLoadedUrl());
		assertSame(exit, dialog());

		// the page answers game:HISTORY_BACK
		web.pushEntryToHistory(url("/ange/quest/QuestPage;jsessionid=1"));
		link("game:HISTORY_BACK");
		assertEquals(my, webView.getUrl());
		// a page reached with historyBack_deny is not gone back to
		web.pushEntryToHistory(url("/ange/gacha/GachaResult;jsessionid=1?historyBack_deny=1"));
		// From GachaResult with historyBack_deny, HISTORY_BACK ends on the top page, not on
		// MyPage.
		link("game:HISTORY_BACK");
		assertEquals(top, webView.getUrl());

		web.pushEntryToHistory(my);
		web.pushEntryToHistory(url(TOP + ";jsessionid=2"));
		// On a top page, back asks to exit even with history behind it; the positive button
		// finishes the activity.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bridgeFindsAssetsAndUpdatesHeaderAndFooter() throws Exception {
		start();
		MainActivity.JSObject js = (MainActivity.JSObject) web.getJavascriptInterface("android");
		File chara = new File(activity.getFilesDir(), "img/ange/resource/img/chara_01.png");
		chara.getParentFile().mkdirs();
		chara.createNewFile();
		// (the JVM's File keeps a doubled slash that Android's File drops)
		String found = js.hasAsset(url("/ange/resource/img/chara_01.png"));
		// A URL under /ange/ maps to the same path below files/img, so
		// /ange/resource/img/chara_01.png is files/img/ange/resource/img/chara_01.png; a missing
		// file, another path or null gives null.
		assertEquals(chara.getCanonicalPath(), new File(found).getCanonicalPath());
		assertNull(js.hasAsset(url("/ange/resource/img/none.png")));
		assertNull(js.hasAsset(url("/other/chara_01.png")));
		assertNull(js.hasAsset(null));

		HeaderTextureView header = activity.findViewById(R.id.headerTextureView);
		js.updateHeader("{\"userName\":\"アンジュ\",\"maxSP\":9,\"iconName\":\"/ange/resource/img/chara_01.png\"}");
		// Broken JSON is ignored, and the values from the call before remain.
		js.updateHeader("{\"userName\": broken");
		assertEquals("アンジュ", getField(header, "userName"));
		assertEquals(9, (int) getField(header, "maxSP"));
		assertEquals("/ange/resource/img/chara_01.png", getField(header, "iconName"));
		js.updateHeader("{\"iconName\":\"/ange/resource/img/circle_09.png\"}");
		// An icon that is not on disk is fetched from the server under its own path.
		waitFor(() -> !server.requests("/ange/resource/img/circle_09.png").isEmpty());

		FooterTextureView footer = activity.findViewById(R.id.footerTextureView);
		js.updateFooter("{\"touchedIndex\":4,\"info\":[{},{\"type\":1,\"text\":\"new\"}]}");
		// Broken JSON leaves the footer as the call before set it; infoTexts[0] holds the text of
		// the second, typed entry.
		js.updateFooter("[1,");
		assertEquals(4, (int) getField(footer, "touchedIndex"));
		assertEquals("new", ((String[]) getField(footer, "infoTexts"))[0]);
		// a gacha icon already downloaded goes over the gacha button (the fourth: 319 to 425 of 640)
		js.updateFooter("{\"info\":[{},{},{},{\"type\":1,\"text\":\"/ange/resource/img/chara_01.png\"}]}");
		// The drawable is bounded to the fourth button's area, 106 px wide and 70 px high.
		assertEquals(new Rect(319, 0, 425, 70), ((Drawable) getField(footer, "iconDrawable")).getBounds());
	}
}
