/*
 * Walks the app's start under Robolectric with AppFlow against GameServer. It covers the
 * first-start voice choice, downloading and unpacking the zip parts, the version check's answers,
 * failed parts and retries, and the shared user id. Each test gets a new server, a fresh
 * application with the store installed, and no auth token. Results come from recorded requests,
 * from settings such as ZIP_DL_FILE (one flag per part) and from the files left under the files
 * dir.
 */
package com.lantatra.f4.ange.an;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;

import com.lantatra.f4.ange.an.contants.AppUrl;
import com.lantatra.f4.ange.an.contants.Settings;
import com.lantatra.f4.ange.an.receiver.ExceedsBroadcastReceiver;
import com.lantatra.f4.ange.an.server.GameServer;
import com.lantatra.f4.ange.an.store.StoreBillingService;
import com.lantatra.f4.ange.an.util.AuthUtils;
import com.lantatra.f4.ange.an.util.SettingUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start (logo, voice choice, download screen, main screen) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Path prefix of the zip parts. The light pack's parts sit in its light/ subdirectory.
	 */
	private static final String ZIP = "/ange/resource/zip/";
	private static final String CHARA = "img/ange/resource/img/chara_01.png";
	private static final String VOICE = "voice/dlwait/voice_dlwait_01.mp3";

	private GameServer server;
	private Application app;
	private SettingUtils settings;

	@Before
	public void setUp() throws Exception {
		server = GameServer.start();
		app = RuntimeEnvironment.getApplication();
		StoreBillingService.install(app);
		settings = new SettingUtils(app);
		// AuthUtils keeps the token in static state, so it is cleared to make each test log in by
		// itself.
		AuthUtils.setAuthToken(null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** On a first start the login request and the version check ask for the user id at once. */
	@Test
	public void threadsAskingAtOnceGetOneUserId() throws Exception {
		ExecutorService threads = Executors.newFixedThreadPool(8);
		// The latch holds all eight threads until countDown, so their first calls overlap instead
		// of running in the order they were submitted.
		CountDownLatch go = new CountDownLatch(1);
		List<Future<String>> asked = new ArrayList<Future<String>>();
		for (int i = 0; i < 8; i++) {
			asked.add(threads.submit(() -> {
				go.await();
				// Each thread builds its own SettingUtils, so the ids cannot agree merely because
				// they share one instance.
				return new SettingUtils(app).getGameUserId();
			}));
		}
		go.countDown();
		Set<String> ids = new HashSet<String>();
		for (Future<String> id : asked) {
			ids.add(id.get());
		}
		threads.shutdown();
		assertEquals(1, ids.size());
	}

	@Test
	public void firstStartChoosesFullPackDownloadsItAndReachesMainWithToken() {
		// launch lets the logo's time pass. On a first start, the next screen is the voice choice.
		Activity select = AppFlow.next(AppFlow.launch());
		assertTrue(select instanceof VoiceTypeSelectActivity);
		// the launch set the Exceeds notification alarm
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The next scheduled alarm's PendingIntent must carry an intent for
		// ExceedsBroadcastReceiver.
		assertEquals(ExceedsBroadcastReceiver.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());
		select.findViewById(R.id.imageButton3).performClick();
		Activity wait = AppFlow.next(select);
		assertTrue(wait instanceof WaitActivity);
		assertTrue(AppFlow.next(wait) instanceof MainActivity);

		assertEquals("stand-in-token-0001", AuthUtils.getAuthToken());
		// MainActivity may send its top page request after it is built, so the test waits for the
		// request.
		assertTrue(AppFlow.idleUntil(() -> !server.requests(AppUrl.INIT_URL.path).isEmpty()));
		GameServer.Request top = server.requests(AppUrl.INIT_URL.path).get(0);
		// The top page request carries the login token, the user id from settings and the download
		// version.
		assertEquals("stand-in-token-0001", top.header("USER_TOKEN_JCRRJ98EBK"));
		assertEquals(settings.getGameUserId(), top.header("F4S_IOS_USER_ID"));
		assertEquals("1", top.header("F4S_DL_VERSION"));

		assertEquals("1", settings.getString(Settings.VOICE_TYPE, null));
		assertEquals("1,1", settings.getString(Settings.ZIP_DL_FILE, null));
		assertEquals(1, settings.getInteger(Settings.ZIP_DL_VERSION, 0));
		// unpacked under the files dir; the downloaded parts themselves are gone
		assertEquals(asList(CHARA, "img/ange/resource/img/circle_01.png", VOICE, "voice/pao/voice_pao_01.mp3"),
				AppFlow.files(app));
	}

	@Test
	public void lightPackComesFromLightAndSecondStartSkipsChoiceAndDownloadedParts() {
		Activity select = AppFlow.next(AppFlow.launch());
		// imageButton4 chooses the light pack. Both light parts are then fetched once, and no full
		// part is fetched at all.
		select.findViewById(R.id.imageButton4).performClick();
		assertTrue(AppFlow.next(AppFlow.next(select)) instanceof MainActivity);
		assertEquals(1, server.requests(ZIP + "light/ange00.zip").size());
		assertEquals(1, server.requests(ZIP + "light/ange01.zip").size());
		assertTrue(server.requests(ZIP + "ange00.zip").isEmpty());
		assertEquals(asList(CHARA, VOICE), AppFlow.files(app));

		// the second start, moved on by a tap before the logo's time, skips the choice
		Activity logo = Robolectric.buildActivity(LogoSegaActivity.class).setup().get();
		// A down-and-up tap before the logo's time moves on without idling through that time.
		logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		Activity wait = AppFlow.next(logo);
		assertTrue(wait instanceof WaitActivity);
		assertTrue(AppFlow.next(wait) instanceof MainActivity);
		// Still one request, so the part downloaded in the first start is not fetched again, and
		// no choice screen came in between.
		assertEquals(1, server.requests(ZIP + "light/ange00.zip").size());
	}

	@Test
	public void refusedPartGivesPopupAndDownloadAgainFetchesOnlyThatPart() throws Exception {
		// A stored voice type lets WaitActivity be built directly, skipping the logo and the
		// choice.
		settings.setString(Settings.VOICE_TYPE, "1");
		server.answer(ZIP + "ange01.zip", 404, "");
		Activity wait = waitActivity();
		AlertDialog popup = popup();
		assertTrue(shadowOf(popup).getTitle().toString().contains("成功 1ファイル 総数2ファイル"));
		assertEquals("ゲームを開始", popup.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("再ダウンロード", popup.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals("1,0", settings.getString(Settings.ZIP_DL_FILE, null));

		// the server answers again
		server.stop();
		// The new server has no refusal set, an empty request list and its own port, published
		// through the system property.
		server = GameServer.start();
		// The negative button, labelled for downloading again, refetches only the part still
		// flagged 0.
		popup.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(AppFlow.next(wait) instanceof MainActivity);
		assertEquals(1, server.requests(ZIP + "ange01.zip").size());
		assertTrue(server.requests(ZIP + "ange00.zip").isEmpty());
		assertEquals("1,1", settings.getString(Settings.ZIP_DL_FILE, null));
		assertTrue(AppFlow.files(app).contains(VOICE));
	}

	@Test
	public void versionAnswerInAnotherFormatMovesOnAndNoAnswerGivesPopup() {
		String check = AppUrl.CheckAdditionalImageFilePage.path;
		// With an answer in another format, the flow still reaches MainActivity and downloads
		// nothing.
		server.answer(check, 200, "MENTE");
		assertTrue(AppFlow.next(waitActivity()) instanceof MainActivity);
		assertTrue(server.requests(ZIP + "ange00.zip").isEmpty());

		// The same path now fails with 500. The popup offers a second button, and the positive one
		// moves on without a download.
		server.answer(check, 500, "");
		Activity wait = waitActivity();
		AlertDialog popup = popup();
		assertEquals("通信に失敗しました", shadowOf(popup).getTitle().toString());
		assertNotNull(popup.getButton(DialogInterface.BUTTON_NEGATIVE));
		popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppFlow.next(wait) instanceof MainActivity);
		assertTrue(server.requests(ZIP + "ange00.zip").isEmpty());
	}

	/** A part whose second file breaks off while it is unpacked counts as not downloaded. */
	@Test
	public void partBrokenAfterItsFirstFileGivesPopup() throws Exception {
		settings.setString(Settings.VOICE_TYPE, "1");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("img/ange/resource/img/part_01.png"));
		zip.write(new byte[100]);
		zip.closeEntry();
		// After closeEntry, bytes.size() counts the whole first entry. The next 200 bytes end
		// inside the second entry, whose header is only 30 bytes plus its 32-byte name.
		int cut = bytes.size() + 200;
		zip.putNextEntry(new ZipEntry(VOICE));
		byte[] voice = new byte[1000];
		// Random bytes from a fixed seed hardly compress, so the 1000-byte entry stays long enough
		// for the cut to fall inside it, and the cut lands in the same place on every run.
		new Random(1).nextBytes(voice);
		zip.write(voice);
		zip.close();
		server.answer(ZIP + "ange01.zip", 200, Arrays.copyOf(bytes.toByteArray(), cut));
		waitActivity();
		// The title counts one success among two parts, and only the first part is flagged done.
		assertTrue(shadowOf(popup()).getTitle().toString().contains("成功 1ファイル 総数2ファイル"));
		assertEquals("1,0", settings.getString(Settings.ZIP_DL_FILE, null));
	}

	/** A version answer that comes in two parts is read whole. */
	@Test
	public void versionAnswerInTwoPartsIsReadWhole() {
		settings.setString(Settings.VOICE_TYPE, "1");
		// The answer goes out chunked in two pieces, the second after a 300 ms pause. A reader
		// that stopped after the first piece would miss the rest of the line.
		server.answer(AppUrl.CheckAdditionalImageFilePage.path, 200, "1,".getBytes(StandardCharsets.UTF_8),
				("2,http://" + server.getHost() + ZIP + "ange.zip").getBytes(StandardCharsets.UTF_8));
		assertTrue(AppFlow.next(waitActivity()) instanceof MainActivity);
		assertEquals("1,1", settings.getString(Settings.ZIP_DL_FILE, null));
	}

	private Activity waitActivity() {
		return Robolectric.buildActivity(WaitActivity.class).setup().get();
	}

	private static AlertDialog popup() {
		// Waits, up to AppFlow's 20 s, for a dialog that is both present and showing.
		assertTrue(AppFlow.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
