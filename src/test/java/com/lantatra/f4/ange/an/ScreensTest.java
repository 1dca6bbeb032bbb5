package com.lantatra.f4.ange.an;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.lantatra.f4.ange.an.server.GameServer;
import com.lantatra.f4.ange.an.view.FooterTextureView;
import com.lantatra.f4.ange.an.view.HeaderTextureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		server = GameServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void mainActivityOpensFromItsLayout() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull((WebView) activity.findViewById(R.id.webView1));
		assertNotNull((HeaderTextureView) activity.findViewById(R.id.headerTextureView));
		assertNotNull((FooterTextureView) activity.findViewById(R.id.footerTextureView));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void waitActivityOpensFromItsLayout() {
		WaitActivity activity = Robolectric.buildActivity(WaitActivity.class).setup().get();
		assertNotNull(activity.findViewById(R.id.progressBar1));
	}
}
