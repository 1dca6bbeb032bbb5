/*
 * Checks how screens play sound. Commands reach MainActivity as "game:" links handed to its
 * WebViewClient. MediaPlayer use is seen through ShadowMediaPlayer's create listener, and sound
 * effects through the shadow of the SoundPool inside the activity's SoundUtils, read by
 * reflection. A sound effect counts as played only after the test reports its load.
 */
package com.lantatra.f4.ange.an;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.webkit.WebView;

import com.lantatra.f4.ange.an.server.GameServer;
import com.lantatra.f4.ange.an.store.StoreBillingService;
import com.lantatra.f4.ange.an.util.SoundUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	private GameServer server;
	/**
	 * Holds every MediaPlayer created in a test, in creation order, so source(0) is the first one
	 * made. JUnit builds a new instance per test, so the list starts empty.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() throws Exception {
		server = GameServer.start();
		StoreBillingService.install(RuntimeEnvironment.getApplication());
		// Every source gets a 60000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Each call builds a new MainActivity, so a test can see what one screen leaves for the next.
	 */
	private static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Hands each command to the page's WebViewClient as a "game:" link. */
	private static void game(Activity activity, String... commands) {
		WebView view = activity.findViewById(R.id.webView1);
		for (String command : commands) {
			// Called straight on the client, without loading any page, so the commands run in the
			// order given.
			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "game:" + command);
		}
	}

	private static DataSource raw(int id) {
		return DataSource.toDataSource("android.resource://com.lantatra.f4.ange.an/" + id);
	}

	private DataSource source(int index) {
		return shadowOf(players.get(index)).getDataSource();
	}

	private static ShadowSoundPool soundPool(MainActivity activity) throws Exception {
		// Reads MainActivity's private field sound and the soundPool inside it. Renaming either
		// field breaks these tests with NoSuchFieldException.
		Field sound = MainActivity.class.getDeclaredField("sound");
		Field pool = SoundUtils.class.getDeclaredField("soundPool");
		sound.setAccessible(true);
		pool.setAccessible(true);
		return shadowOf((SoundPool) pool.get(sound.get(activity)));
	}

	private static int se(int n) throws Exception {
		// Looks the resource up by name, so n must be 1 to 9; 10 would form se_battle_010.
		return R.raw.class.getField("se_battle_0" + n).getInt(null);
	}

	@Test
	public void bgmPlaysItsRawResourceLoopingAndARepeatKeepsIt() {
		game(main(), "BGM:bgm_01_main", "BGM:bgm_01_main");
		assertEquals(1, players.size());
		assertEquals(raw(R.raw.bgm_01_main), source(0));
		assertTrue(players.get(0).isLooping());
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void bgmDisableIsStoredForTheNextScreen() {
		// After BGM_DISABLE, that screen's BGM is silent, and so is the next screen's.
		game(main(), "BGM_DISABLE", "BGM:bgm_01_main");
		game(main(), "BGM:bgm_01_main");
		assertTrue(players.isEmpty());
	}

	@Test
	public void sePlaysOnceLoadedAndTheTenthNameUnloadsTheOldest() throws Exception {
		MainActivity activity = main();
		ShadowSoundPool pool = soundPool(activity);
		for (int n = 1; n <= 9; n++) {
			game(activity, "SE:se_battle_0" + n);
			// The sound is not played before its load is reported, and reporting the load plays it
			// exactly once.
			assertFalse(pool.wasResourcePlayed(se(n)));
			pool.notifyResourceLoaded(se(n), true);
			assertEquals(1, pool.getResourcePlaybacks(se(n)).size());
		}
		// SE_STOP takes no place in the cache (as a sound "STOP" would); the tenth name evicts the
		// least recently used one (02), which then has to load again instead of playing at once.
		game(activity, "SE_STOP", "SE:se_battle_01", "SE:se_sys_kettei", "SE:se_battle_03", "SE:se_battle_02");
		// Traced from the loop: 01 plays from the cache (its second playback) and becomes newest,
		// and se_sys_kettei then evicts 02. 03 plays from the cache (its second). 02 is asked to
		// load again, but its load is never reported, so it keeps one playback.
		assertEquals(2, pool.getResourcePlaybacks(se(1)).size());
		assertEquals(2, pool.getResourcePlaybacks(se(3)).size());
		assertEquals(1, pool.getResourcePlaybacks(se(2)).size());
	}

	@Test
	public void voicePrefersTheDownloadedFile() throws Exception {
		MainActivity activity = main();
		// The first VOICE runs before any file exists, so player 0 plays the bundled resource.
		game(activity, "VOICE:voice_pao_01", "VOICE_STOP");
		File file = new File(activity.getFilesDir(), "voice/pao/voice_pao_01.mp3");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "downloaded pao 01".getBytes());
		// names a file descriptor's source by the file's content
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				return new String(new FileInputStream(fd).readAllBytes());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		// The file exists now, so player 1 reads it, and through the transform its source equals
		// the file's text.
		game(activity, "VOICE:voice_pao_01");
		assertEquals(raw(R.raw.voice_pao_01), source(0));
		assertEquals(DataSource.toDataSource("downloaded pao 01"), source(1));
		assertTrue(players.get(1).isPlaying());
	}

	@Test
	public void seDisableSilencesSoundsAndVoicesUntilSeEnable() throws Exception {
		MainActivity activity = main();
		ShadowSoundPool pool = soundPool(activity);
		game(activity, "SE_DISABLE", "SE:se_sys_kettei", "VOICE:voice_pao_01");
		// While disabled, the pool may never have been asked to load, and then the shadow throws.
		// Either way the sound must not be played.
		try {
			pool.notifyResourceLoaded(R.raw.se_sys_kettei, true);
		} catch (IllegalArgumentException notLoaded) {
			// nothing was loaded
		}
		assertFalse(pool.wasResourcePlayed(R.raw.se_sys_kettei));
		assertTrue(players.isEmpty());
		game(activity, "SE_ENABLE", "SE:se_sys_kettei", "VOICE:voice_pao_01");
		pool.notifyResourceLoaded(R.raw.se_sys_kettei, true);
		assertTrue(pool.wasResourcePlayed(R.raw.se_sys_kettei));
		assertTrue(players.get(0).isPlaying());
	}

	/** a page may name any sound that R.raw names: each has its resource */
	@Test
	public void everyRawNameHasItsResource() throws Exception {
		for (Field raw : R.raw.class.getFields()) {
			// Opening and closing each id fails the test for any name with no resource behind it.
			RuntimeEnvironment.getApplication().getResources().openRawResource(raw.getInt(null)).close();
		}
	}

	@Test
	public void anUnknownNamePlaysNothingAndBreaksNothing() {
		// Unknown names make no player, and a valid BGM after them still plays, as the single
		// player and its source show.
		game(main(), "SE:se_none", "VOICE:voice_none_01", "BGM:bgm_none", "BGM:bgm_01_main");
		assertEquals(1, players.size());
		assertEquals(raw(R.raw.bgm_01_main), source(0));
	}

	@Test
	public void bgmAndVoicePauseAndResumeWithTheScreen() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		game(controller.get(), "BGM:bgm_01_main", "VOICE:voice_pao_01");
		controller.pause();
		assertFalse(players.get(0).isPlaying());
		assertFalse(players.get(1).isPlaying());
		controller.resume().windowFocusChanged(true);
		assertTrue(players.get(0).isPlaying());
		assertTrue(players.get(1).isPlaying());
	}

	@Test
	public void waitScreenPlaysTheBundledVoiceAfterItsFirstSecond() {
		// Drops every AsyncTask unrun, so the download never ends and WaitActivity stays on
		// screen.
		ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the download does not end meanwhile
		Robolectric.buildActivity(WaitActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(players.isEmpty());
		// Nothing plays after 500 ms. After another 500 ms, one second in all, the bundled wait
		// voice plays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(raw(R.raw.voice_dlwait_01), source(0));
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void voiceSelectSampleButtonsPlayTheirSamples() {
		Activity activity = Robolectric.buildActivity(VoiceTypeSelectActivity.class).setup().get();
		// Each button makes its own player: imageButton1 plays the high sample and imageButton2
		// the low one.
		activity.findViewById(R.id.imageButton1).performClick();
		assertEquals(raw(R.raw.sample_high), source(0));
		activity.findViewById(R.id.imageButton2).performClick();
		assertEquals(raw(R.raw.sample_low), source(1));
		assertTrue(players.get(1).isPlaying());
	}
}
