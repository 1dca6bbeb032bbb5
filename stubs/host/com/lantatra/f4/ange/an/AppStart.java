/*
 * The app's start under Robolectric, its host here (not a test: it asserts nothing).
 *   mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * Against the stand-in game server and store, it launches LogoSegaActivity as the launcher does,
 * lets the logo's time pass, chooses the full voice pack as a first-time user would, follows each
 * screen the app starts until MainActivity, and prints the screens, the files the download left
 * and the top page MainActivity loaded with the headers it sent.
 */
package com.lantatra.f4.ange.an;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.lantatra.f4.ange.an.contants.AppUrl;
import com.lantatra.f4.ange.an.server.GameServer;
import com.lantatra.f4.ange.an.store.StoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		GameServer server = GameServer.start();
		try {
			StoreBillingService.install(RuntimeEnvironment.getApplication());
			Activity screen = AppFlow.launch();
			while (true) {
				System.out.println("screen: " + screen.getClass().getSimpleName());
				if (screen instanceof MainActivity) {
					break;
				}
				if (screen instanceof VoiceTypeSelectActivity) {
					screen.findViewById(R.id.imageButton3).performClick();
				}
				screen = AppFlow.next(screen);
				if (screen == null) {
					System.out.println("no further screen");
					return;
				}
			}
			System.out.println("files:");
			for (String file : AppFlow.files(screen)) {
				System.out.println("  " + file);
			}
			WebView webView = screen.findViewById(R.id.webView1);
			AppFlow.idleUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
			System.out.println("top page: " + (shadowOf(webView).getLastLoadDataWithBaseURL() == null ? "none"
					: shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl));
			for (GameServer.Request request : server.requests(AppUrl.INIT_URL.path)) {
				System.out.println("  " + request.method + " " + request.uri);
				for (String name : new String[] { "F4S_IOS_USER_ID", "USER_TOKEN_JCRRJ98EBK", "F4S_DL_VERSION" }) {
					System.out.println("  " + name + ": " + request.header(name));
				}
			}
		} finally {
			server.stop();
		}
	}
}
