/*
 * Common setup for the MainActivity tests: each test gets a freshly started GameServer, an
 * installed StoreBillingService and a set auth token. start() builds the activity and waits until
 * its first reward check has reached the server. The helpers then drive the activity from outside,
 * handing URLs to its WebViewClient and texts to its WebChromeClient, and wait on or press its
 * AlertDialogs; HistoryWebView makes back navigation depend on the shadow's history.
 */
package com.lantatra.f4.ange.an;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import co.cyberz.fox.Fox;

import com.lantatra.f4.ange.an.contants.AppUrl;
import com.lantatra.f4.ange.an.server.GameServer;
import com.lantatra.f4.ange.an.store.StoreBillingService;
import com.lantatra.f4.ange.an.util.AuthUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity against the game-server and store stand-ins, driven through its WebView clients. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainTestBase.HistoryWebView.class)
public abstract class MainTestBase {

	/** A WebView answers canGoBackOrForward from its history (Robolectric's own shadow always says no). */
	@Implements(WebView.class)
	public static class HistoryWebView extends ShadowWebView {
		@Implementation
		protected boolean canGoBackOrForward(int steps) {
			WebBackForwardList list = copyBackForwardList();
			// This is the index after moving steps from the current entry: at index 2 of 3
			// entries, -1 gives 1 (true) and -3 gives -1 (false).
			int index = list.getCurrentIndex() + steps;
			return index >= 0 && index < list.getSize();
		}
	}

	/**
	 * Set as the auth token before each test; requests are checked for it in
	 * USER_TOKEN_JCRRJ98EBK.
	 */
	static final String TOKEN = "stand-in-token-0001";
	static final String REWARD = AppUrl.RewardNotificationPage.path;
	GameServer server;
	/**
	 * This field and the three below are set by start() and stay null in tests that never call it.
	 */
	ActivityController<MainActivity> controller;
	MainActivity activity;
	WebView webView;
	ShadowWebView web;

	@Before
	public void setUp() throws Exception {
		server = GameServer.start();
		StoreBillingService.install(RuntimeEnvironment.getApplication());
		AuthUtils.setAuthToken(TOKEN);
		// The tracked-event list is static, so it is emptied so that index 0 is this test's first
		// event.
		Fox.getTrackedEvents().clear();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	String url(String path) {
		return "http://" + server.getHost() + path;
	}

	/** Starts MainActivity and waits for its top page and its first reward check. */
	void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webView1);
		web = shadowOf(webView);
		// Waits for the reward request; settle() then runs what the replies posted back to the
		// main looper.
		waitFor(() -> !server.requests(REWARD).isEmpty());
		settle();
	}

	void waitFor(BooleanSupplier done) {
		// Fails with "timed out" when AppFlow.idleUntil returns false.
		assertTrue("timed out", AppFlow.idleUntil(done));
	}

	void settle() {
		// Four rounds of a 30 ms sleep and a main-looper idle, about 120 ms in all, let background
		// threads post results that the next idle then runs.
		for (int i = 0; i < 4; i++) {
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	boolean link(String url) {
		return web.getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	/** A navigation in the form WebView hands to its client at API 24 and above. */
	static boolean navigate(WebView view, String url) {
		final Uri uri = Uri.parse(url);
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, new WebResourceRequest() {
			public Uri getUrl() { return uri; }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
		});
	}

	boolean alert(String text) {
		// The result's receiver does nothing, so the client may confirm or cancel it freely.
		JsResult result = new JsResult(r -> { });
		return web.getWebChromeClient().onJsAlert(webView, webView.getUrl(), text, result);
	}

	AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	boolean showing() {
		// The latest dialog may be one already dismissed, hence the isShowing check.
		return dialog() != null && dialog().isShowing();
	}

	/** Waits for the popup saying the string resId, then presses its button. */
	void expectPopup(int resId) {
		waitFor(() -> showing() && activity.getString(resId).equals(shadowOf(dialog()).getMessage().toString()));
		press(AlertDialog.BUTTON_POSITIVE);
	}

	void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the next started intent off the queue, so each call returns a new one, or null when
	 * none is left.
	 */
	Intent next() {
		return shadowOf(activity).getNextStartedActivity();
	}
}
