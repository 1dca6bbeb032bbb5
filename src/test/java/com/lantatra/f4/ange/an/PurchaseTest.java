/*
 * Drives MainActivity's purchase path under Robolectric. A page link asks the StoreBillingService
 * installed into the application for an item, and the store's answer comes back to the activity.
 * Each test checks which popup shows, the BOUGHT_BUT_NOT_NOTIFY_LIST setting and the requests to
 * the purchase page. A new GameServer per test makes every request count start at zero.
 */
package com.lantatra.f4.ange.an;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.lantatra.f4.ange.an.contants.AppUrl;
import com.lantatra.f4.ange.an.contants.Settings;
import com.lantatra.f4.ange.an.server.GameServer;
import com.lantatra.f4.ange.an.store.StoreBillingService;
import com.lantatra.f4.ange.an.util.SettingUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private static final String SKU = "gem_100";
	/**
	 * Purchase data with state 0 for SKU and token-0001. It has exactly one closing brace, which
	 * the signature test relies on when it appends a developerPayload field by replacing that
	 * brace.
	 */
	private static final String JSON = "{\"orderId\":\"GPA.0001\",\"packageName\":\"com.lantatra.f4.ange.an\","
			+ "\"productId\":\"" + SKU + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token-0001\"}";
	// 検証に通らない署名 (本物の鍵で作られたものではない)
	private static final String SIGNATURE = "bm90IGEgc2lnbmF0dXJl";
	private static final String PURCHASE_PAGE = AppUrl.PurchaseFinishedPage.path;

	private GameServer server;
	private SettingUtils settings;

	@Before
	public void setUp() throws Exception {
		server = GameServer.start();
		settings = new SettingUtils(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void await(BooleanSupplier condition) {
		assertTrue("timed out", AppFlow.idleUntil(condition));
	}

	/**
	 * Waits for a dialog showing the text of messageId, so a popup with another message does not
	 * end the wait, then returns it so a test can press its buttons.
	 */
	private static AlertDialog awaitPopup(final MainActivity activity, int messageId) throws Exception {
		final String message = activity.getString(messageId);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** the activity started and resumed, its top page requested */
	private MainActivity start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// setup() has run create, start and resume. The first top page request, matched with or
		// without a query, shows the page load has begun.
		await(() -> server.requests(AppUrl.INIT_URL.path).size() == 1);
		return activity;
	}

	/** idles the main looper for a second: lets late answers arrive */
	private static void settle() throws Exception {
		// Runs 50 rounds of idle followed by a 20 ms sleep, about one second in all. The sleep
		// sits in the update clause, so it follows every idle.
		for (int i = 0; i < 50; i++, Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** the page asks for the item */
	private void buy(MainActivity activity) {
		WebView webView = activity.findViewById(R.id.webView1);
		// The link names the SKU and a return address on this server's top page. The test fails
		// here unless the navigation is taken.
		assertTrue(MainTestBase.navigate(webView, "ange-api://itemTransaction(" + SKU + ",http://" + server.getHost() + "/ange/top/TopPage)"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void buyingWithTheStandInEndsCancelledAndRecordsNothing() throws Exception {
		StoreBillingService store = StoreBillingService.install(RuntimeEnvironment.getApplication());
		MainActivity activity = start();
		buy(activity);
		// Proves the link reached the store with the SKU before any result is sent back.
		assertEquals(SKU, store.getLastBuySku());
		assertTrue(StoreBillingService.deliverCancelledPurchase(activity));
		awaitPopup(activity, R.string.message_purchase_cancelled);
		assertTrue(settings.getStringList(Settings.BOUGHT_BUT_NOT_NOTIFY_LIST).isEmpty());
		assertTrue(server.requests(PURCHASE_PAGE).isEmpty());
	}

	@Test
	public void purchaseWhoseSignatureFailsEndsFailedAndBackToTop() throws Exception {
		StoreBillingService store = StoreBillingService.install(RuntimeEnvironment.getApplication());
		MainActivity activity = start();
		buy(activity);
		// The buy started a store activity for result, and its intent is needed to route the
		// answer back through receiveResult.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		// 購入の payload は正しい: 署名だけが通らない
		String json = JSON.replace("}", ",\"developerPayload\":\"" + store.getLastBuyPayload() + "\"}");
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", SIGNATURE);
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
		AlertDialog popup = awaitPopup(activity, R.string.message_purchase_failed);
		assertTrue(settings.getStringList(Settings.BOUGHT_BUT_NOT_NOTIFY_LIST).isEmpty());
		// The failed popup's positive button leads back to the top page, which shows up as a
		// second top page request.
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> server.requests(AppUrl.INIT_URL.path).size() == 2);
		assertTrue(server.requests(PURCHASE_PAGE).isEmpty());
	}

	/** The store owns a purchase whose signature fails: at resume nothing is posted, consumed or saved. */
	@Test
	public void ownedPurchaseWhoseSignatureFailsIsLeftAtResume() throws Exception {
		StoreBillingService store = StoreBillingService.install(RuntimeEnvironment.getApplication());
		// Registered before start, so the purchase is already owned when the activity resumes.
		store.addOwnedPurchase(JSON, SIGNATURE);
		start();
		// No event marks the end of doing nothing, so a fixed second passes before the absence of
		// posts, saves and popups is asserted.
		settle();
		assertTrue(server.requests(PURCHASE_PAGE).isEmpty());
		assertEquals(Arrays.asList("token-0001"), store.getOwnedTokens());
		assertTrue(settings.getStringList(Settings.BOUGHT_BUT_NOT_NOTIFY_LIST).isEmpty());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void setupWithoutTheStoreShowsCannotPurchase() throws Exception {
		// Unlike the other tests, this one installs no StoreBillingService. Robolectric builds a
		// fresh application for each test, so setup finds no store.
		awaitPopup(start(), R.string.message_cannot_purchase);
	}
}
