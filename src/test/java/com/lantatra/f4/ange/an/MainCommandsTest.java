package com.lantatra.f4.ange.an;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import co.cyberz.fox.Fox;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.IActivityHandler;

import com.lantatra.f4.ange.an.contants.AppUrl;
import com.lantatra.f4.ange.an.contants.Settings;
import com.lantatra.f4.ange.an.util.SettingUtils;
import com.lantatra.f4.ange.an.view.DebugSelectView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.noahapps.sdk.Noah;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVideoView;

public class MainCommandsTest extends MainTestBase {

	@Test
	public void screenCommandsDriveFooterHeaderMaskAndIndicator() {
		start();
		View bar = activity.findViewById(R.id.loadingBar);
		View header = activity.findViewById(R.id.headerTextureView);
		View footer = activity.findViewById(R.id.footerTextureView);
		// link returns true, so the WebView loads nothing itself; the number after the colon
		// becomes the footer's touched index at once.
		assertTrue(link("game:FOOTER_TOUCH:2"));
		assertEquals(2, (int) getField(footer, "touchedIndex"));
		// Advancing the paused main looper by 300 ms runs the scheduled reset of the touched index
		// to -1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(-1, (int) getField(footer, "touchedIndex"));
		link("game:DRAW_HF_OFF");
		assertEquals(View.INVISIBLE, header.getVisibility());
		assertEquals(View.INVISIBLE, footer.getVisibility());
		link("game:DRAW_HF_ON");
		assertEquals(View.VISIBLE, footer.getVisibility());
		// The value after FADE: is parsed as the fade view's maximum alpha, and FADE_DEFAULT puts
		// it back to 1.
		link("game:FADE:0.5");
		assertEquals(0.5f, (float) getField(activity, "fadeViewMaxAlpha"), 0f);
		link("game:FADE_DEFAULT");
		assertEquals(1f, (float) getField(activity, "fadeViewMaxAlpha"), 0f);
		link("game:INDICATOR_START");
		assertEquals(View.VISIBLE, bar.getVisibility());
		link("game:INDICATOR_STOP");
		assertEquals(View.INVISIBLE, bar.getVisibility());

		// LOAD_HIDE during a load hides the indicator once the page has loaded
		WebViewClient client = web.getWebViewClient();
		String page = webView.getUrl();
		client.onPageStarted(webView, page, null);
		link("game:INDICATOR_START");
		link("game:LOAD_HIDE");
		assertEquals(View.VISIBLE, bar.getVisibility());
		client.onPageFinished(webView, page);
		assertEquals(View.INVISIBLE, bar.getVisibility());

		link("game:LOG:quest-start");
		// An unknown command, here sent as an alert() text, opens no dialog and loads nothing: the
		// URL is still the page read above.
		alert("game:NO_SUCH_COMMAND");
		assertFalse(showing());
		assertEquals(page, webView.getUrl());
	}

	@Test
	public void pageCommandsReachPagePopupNoahAndTrackers() {
		start();
		link("game:SHOW_NATIVE_ERROR");
		expectPopup(R.string.message_navigation_error);
		// With BGM off, the second argument of setMediaSetting is false.
		activity.getSettingUtils().setBoolean(Settings.BGM_ENABLE, false);
		link("game:SOUND_SETTING");
		assertEquals("javascript:setMediaSetting(true,false);", web.getLastLoadedUrl());

		link("game:WEBVIEW_CLEAR_CACHE");
		// The clear is deferred: nothing happens until the next onPageStarted, which then clears
		// both the cache and the history.
		assertFalse(web.wasClearCacheCalled());
		web.getWebViewClient().onPageStarted(webView, url("/ange/mypage/MyPage"), null);
		assertTrue(web.wasClearCacheCalled() && web.wasClearHistoryCalled());

		link("game:NOAH_BANNER_SHOW");
		assertTrue(Noah.isBannerShown());
		link("game:NOAH_BANNER_CLOSE");
		assertFalse(Noah.isBannerShown());

		// Adjust's events go to a recorder in place of its sending handler
		List<Object> adjusted = new ArrayList<>();
		// Only trackEvent calls are recorded, by their first argument; every other handler call
		// returns null.
		setField(Adjust.getDefaultInstance(), "activityHandler", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IActivityHandler.class }, (p, m, a) -> {
					if (m.getName().equals("trackEvent")) adjusted.add(a[0]);
					return null;
				}));
		try {
			link("game:NOTIFY_CAR:1430");
			link("game:NOTIFY_CAR:777");
		} finally {
			// This runs even if a link throws, so the shared default instance never keeps the
			// recorder after this test.
			setField(Adjust.getDefaultInstance(), "activityHandler", null);
		}
		// 1430 reaches Fox as an LTV event with that id and reaches Adjust under the fixed token
		// shown, while 777 is sent to Adjust as its own token.
		assertEquals("LTV", Fox.getTrackedEvents().get(0).name);
		assertEquals(1430, Fox.getTrackedEvents().get(0).ltvId);
		assertEquals("kh9q2y", getField(adjusted.get(0), "eventToken"));
		assertEquals("777", getField(adjusted.get(1), "eventToken"));
	}

	@Test
	public void deviceCommandsSendAccelerometerValuesToThePage() {
		start();
		// Robolectric's sensor manager has no sensors until one is added, so the accelerometer is
		// added before DEVICE_START registers for it.
		ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		link("game:DEVICE_START");
		assertTrue(sensors.hasListener(activity, accelerometer));
		// The values 1.5, -2 and 9.75 reach the page as motionUpdate(1.500000,-2.000000,9.750000),
		// each printed with six decimals.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 1.5f, -2f, 9.75f }).setTimestamp(1).build());
		assertEquals("javascript:motionUpdate(1.500000,-2.000000,9.750000);", web.getLastLoadedUrl());
		link("game:DEVICE_END");
		assertFalse(sensors.hasListener(activity));
		// leaving the page stops it too
		link("game:DEVICE_START");
		link(url("/ange/mypage/MyPage"));
		assertFalse(sensors.hasListener(activity));
	}

	@Test
	public void cacheAndUpdateCommandsMoveToTheirScreens() throws Exception {
		start();
		File files = activity.getFilesDir();
		new File(files, "ange00.zip").createNewFile();
		new File(files, "keep.txt").createNewFile();
		// Of ange00.zip and keep.txt, only the zip is deleted, so the command removes chosen files
		// rather than emptying the directory; it also clears the WebView cache.
		link("game:CLEAR_CACHE");
		assertFalse(new File(files, "ange00.zip").exists());
		assertTrue(new File(files, "keep.txt").exists());
		assertTrue(web.wasClearCacheCalled());
		expectPopup(R.string.message_cache_cleared);
		// After OK on the popup, the voice type is reset to "0", the voice selection screen starts
		// and this screen finishes.
		assertEquals("0", activity.getSettingUtils().getString(Settings.VOICE_TYPE, null));
		assertEquals(VoiceTypeSelectActivity.class.getName(), next().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		link("game:UPDATE_FILES");
		assertEquals(WaitActivity.class.getName(), next().getComponent().getClassName());

		// the version check: same version with all parts, then a missing part, then an older version
		SettingUtils settings = activity.getSettingUtils();
		String check = AppUrl.CheckAdditionalImageFilePage.path;
		settings.setInt(Settings.ZIP_DL_VERSION, 1);
		settings.setString(Settings.ZIP_DL_FILE, "1,1");
		link("game:UPDATE_VIRSION_CHECK");
		// The check runs off the main thread, so the test polls until the server has its request;
		// with every part present, nothing is started.
		waitFor(() -> server.requests(check).size() == 1);
		settings.setString(Settings.ZIP_DL_FILE, "1,0");
		// With one part flagged 0, the check ends by starting the update screen.
		link("game:UPDATE_VIRSION_CHECK");
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(WaitActivity.class.getName(), next().getComponent().getClassName());
		// A single WaitActivity across both checks proves the first check started none; the stored
		// version went out as ver=1.
		assertNull(next());
		assertTrue(server.requests(check).get(0).uri.endsWith("?ver=1"));
		settings.setInt(Settings.ZIP_DL_VERSION, 0);
		link("game:UPDATE_VIRSION_CHECK");
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(WaitActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void openingPlayShowsTheMovieThenTheMainScreen() {
		start();
		// OPENING_PLAY records "2" in MOVIE_CHECK2, starts the movie screen and finishes this one.
		link("game:OPENING_PLAY");
		assertEquals("2", activity.getSettingUtils().getString(Settings.MOVIE_CHECK2, null));
		Intent movie = next();
		assertEquals(OpeningMovieActivity.class.getName(), movie.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// The main screen is torn down before the movie screens are built from the captured
		// intent.
		controller.pause().stop().destroy();

		OpeningMovieActivity ended = Robolectric.buildActivity(OpeningMovieActivity.class, movie).setup().get();
		ShadowVideoView video = shadowOf((VideoView) ended.findViewById(R.id.videoView1));
		assertEquals("android.resource://" + ended.getPackageName() + "/" + R.raw.second, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		video.getOnCompletionListener().onCompletion(null);
		assertEquals(MainActivity.class.getName(), shadowOf(ended).getNextStartedActivity().getComponent().getClassName());

		OpeningMovieActivity tapped = Robolectric.buildActivity(OpeningMovieActivity.class, movie).setup().get();
		// A second instance shows that a touch down on the video skips to the main screen and
		// finishes the movie.
		tapped.findViewById(R.id.videoView1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(MainActivity.class.getName(), shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tapped.isFinishing());
	}

	@Test
	public void apiCallsOpenTheBrowserAndNoahScreens() {
		// The offer and widget flags are static, so they are cleared first for the later true
		// checks to mean something.
		setStaticField(Noah.class, "offerShown", false);
		setStaticField(Noah.class, "widgetShown", false);
		start();
		// The argument in parentheses becomes the data of an ACTION_VIEW intent.
		assertTrue(link("ange-api://openUrl(" + url("/news") + ")"));
		Intent browser = next();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(url("/news")), browser.getData());
		link("ange-api://noahOffer(1)");
		assertTrue(Noah.isOfferShown());
		alert("ange-api://showWidget(1)");
		assertTrue(Noah.isWidgetShown());
		// An unknown name, and openUrl with no parentheses, start nothing and open no dialog.
		link("ange-api://noSuchApi(1)");
		link("ange-api://openUrl");
		assertNull(next());
		assertFalse(showing());
		// other schemes go to whatever app handles them
		link("market://details?id=x");
		assertEquals(Uri.parse("market://details?id=x"), next().getData());
	}

	@Test
	public void debugSelectViewShowsItsSpinner() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout layout = new FrameLayout(host);
		DebugSelectView view = new DebugSelectView(host, null);
		layout.addView(view, new FrameLayout.LayoutParams(640, 88));
		host.setContentView(layout);
		// The view is laid out twice, with the main looper idled after each pass, before its child
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		view.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		// Its one child is the communication spinner, given the full 640 px width, with four items
		// indexed 0 to 3.
		assertEquals(1, view.getChildCount());
		assertEquals(view.communication, view.getChildAt(0));
		assertEquals(640, view.communication.getWidth());
		assertEquals(4, view.communication.getAdapter().getCount());
		assertEquals("Spinner 3", view.communication.getAdapter().getItem(3));
	}
}
