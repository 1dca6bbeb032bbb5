/*
 * Tests the timed notifications of the exceeds and clacon receivers. AsyncTasks run on a thread
 * pool that settle() drains, and both utilities read a test time set here. A fired alarm or a sent
 * broadcast runs a receiver, which asks the server's check page and, on an OK answer, posts one
 * notification and sets the next alarm. The last test covers push-id registration and the onServer
 * flag.
 */
package com.lantatra.f4.ange.an;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.lantatra.f4.ange.an.contants.AppUrl;
import com.lantatra.f4.ange.an.gcm.ServerUtils;
import com.lantatra.f4.ange.an.receiver.ClaconBroadcastReceiver;
import com.lantatra.f4.ange.an.receiver.ClaconUtl;
import com.lantatra.f4.ange.an.receiver.ExceedsBroadcastReceiver;
import com.lantatra.f4.ange.an.server.GameServer;
import com.lantatra.f4.ange.an.util.ExceedsUtil;
import com.lantatra.f4.ange.an.util.SettingUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class NotificationTest {
	private static final String CHECK = AppUrl.ClanConflictNotificationCheckPage.path;
	private final Application app = RuntimeEnvironment.getApplication();
	private GameServer server;
	/**
	 * Replaced after each settle(), since a shut-down pool takes no new tasks.
	 */
	private ExecutorService tasks;

	@Before
	public void setUp() throws Exception {
		server = GameServer.start();
		newTasks();
	}

	@After
	public void tearDown() {
		server.stop();
		// The test times are cleared after each test.
		ExceedsUtil.setTestCurrentDate(null);
		ClaconUtl.setTestCurrentDate(null);
	}

	private void newTasks() {
		tasks = Executors.newCachedThreadPool();
		// AsyncTasks started from now on run on this pool, which settle() can wait for.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	/** Delivers the broadcasts sent so far, waits for the AsyncTasks they start and runs their results. */
	private void settle() throws Exception {
		// The first idle delivers pending broadcasts, shutdown and awaitTermination wait up to 10
		// s for the tasks they started, and the second idle runs the results those tasks posted
		// back.
		shadowOf(Looper.getMainLooper()).idle();
		tasks.shutdown();
		assertTrue(tasks.awaitTermination(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		newTasks();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** A day of January 2024 (the 1st is a Monday) at the given hour. */
	private static Calendar jan(int day, int hour) {
		Calendar date = Calendar.getInstance();
		// clear() leaves seconds and milliseconds at zero, so alarm times compare to the second.
		date.clear();
		date.set(2024, Calendar.JANUARY, day, hour, 0);
		return date;
	}

	private Notification checkPosted(String message, String nextAlarm) {
		List<Notification> posted = notifications().getAllNotifications();
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals(message, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(LogoSegaActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		List<ShadowAlarmManager.ScheduledAlarm> pending = alarms().getScheduledAlarms();
		assertEquals(1, pending.size());
		// Formatted in the default time zone as the day of month and the time, like "8 11:45:00".
		assertEquals(nextAlarm, new SimpleDateFormat("d HH:mm:ss", Locale.US).format(new Date(pending.get(0).triggerAtTime)));
		return notification;
	}

	/** Fires the pending alarm, then checks the one notification and the next alarm. */
	private Notification checkPostedAfterAlarm(String message, String nextAlarm) throws Exception {
		List<ShadowAlarmManager.ScheduledAlarm> pending = alarms().getScheduledAlarms();
		assertEquals(1, pending.size());
		// fireAlarm sends the alarm's PendingIntent; settle() then lets the receiver ask the
		// server and post.
		alarms().fireAlarm(pending.get(0));
		settle();
		return checkPosted(message, nextAlarm);
	}

	@Test
	public void exceedsAlarmPostsTheDaysMessageAndSetsTheNextAlarmUntilCancelled() throws Exception {
		ExceedsUtil.setExceedsNotifyAlarm(app);
		// Each case gives a day, an hour, the expected text and the next alarm, which is the first
		// of 11:45, 18:45 and 21:45 after that hour, so hour 22 on day 7 rolls to 11:45 on day 8.
		String[][] cases = {
				{ "1", "10", "もうすぐ第１エクシーズ！月曜日から頑張っていこ～！", "1 11:45:00" },
				{ "5", "12", "もうすぐ第１エクシーズ！金曜日といえばカレーだよね！", "5 18:45:00" },
				{ "3", "19", "もうすぐ第２エクシーズだよ！みんなが君を待ってるよ♪", "3 21:45:00" },
				{ "7", "22", "第３エクシーズまであとちょっと！エクシーズが終わったら、また明日学校でね♪", "8 11:45:00" } };
		for (String[] c : cases) {
			ExceedsUtil.setTestCurrentDate(jan(Integer.parseInt(c[0]), Integer.parseInt(c[1])));
			String channel = checkPostedAfterAlarm(c[2], c[3]).getChannelId();
			assertEquals("com.lantatra.f4.ange.an.exceedsNotification", channel);
			assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(channel));
		}
		assertEquals(4, server.requests(CHECK).size());
		ExceedsUtil.cancelExceedsNotifyAlarm(app);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void claconTestNotificationPostsAtOnceAndItsAlarmAsksTheServer() throws Exception {
		ClaconUtl.setTestCurrentDate(jan(2, 12));
		// testNotification posts at once and sets the next alarm, 18:45 on day 2 from noon,
		// without any check request.
		new ClaconBroadcastReceiver().testNotification(app);
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("ange"));
		checkPosted("第１クラコン開戦！お昼のコンフリクトタイムです！ごはんのおともにどうぞ！", "2 18:45:00");
		assertTrue(server.requests(CHECK).isEmpty());

		ClaconUtl.setTestCurrentDate(jan(6, 22));
		// Cleared so that the alarm's notification is the only one checkPosted finds.
		app.getSystemService(NotificationManager.class).cancelAll();
		checkPostedAfterAlarm("第3クラコン開戦！その力みんなのために使ってください！", "7 11:45:00");
		// Unlike testNotification, the alarm's broadcast asks the check page once.
		assertEquals(1, server.requests(CHECK).size());
	}

	@Test
	public void onlyAnOkAnswerPostsAndSetsTheNextAlarm() throws Exception {
		for (Class<?> receiver : new Class<?>[] { ExceedsBroadcastReceiver.class, ClaconBroadcastReceiver.class }) {
			// Only the bare answer OK posts and sets an alarm.
			server.answer(CHECK, 200, "OK");
			app.sendBroadcast(new Intent(app, receiver));
			settle();
			assertEquals(1, notifications().getAllNotifications().size());
			assertEquals(1, alarms().getScheduledAlarms().size());
			app.getSystemService(NotificationManager.class).cancelAll();
			// getNextScheduledAlarm removes the alarm it returns, leaving none for the failure
			// cases.
			alarms().getNextScheduledAlarm();

			for (String answer : new String[] { "1,NG", "1,OK\n", null }) {
				if (answer == null) { // no server: its port refuses
					server.stop();
					// The host property is pointed at the stopped server.
					System.setProperty("ange.server.host", server.getHost());
				} else {
					server.answer(CHECK, 200, answer);
				}
				app.sendBroadcast(new Intent(app, receiver));
				settle();
				// Neither 1,NG nor 1,OK with a newline counts as OK, and a refused connection
				// posts nothing either.
				assertTrue(notifications().getAllNotifications().isEmpty());
				assertTrue(alarms().getScheduledAlarms().isEmpty());
			}
			// Three requests reached the server, for OK, 1,NG and 1,OK; the refused one never
			// arrived.
			assertEquals(3, server.requests(CHECK).size());
			// A new server for the next receiver, since this one was stopped.
			server = GameServer.start();
		}
	}

	@Test
	public void registerSendsThePushIdAndSetsTheFlagUnregisterClearsIt() throws Exception {
		String page = AppUrl.PushNotificationRegisterPage.path;
		SharedPreferences gcm = app.getSharedPreferences("com.lantatra.f4.ange.an.gcm", Context.MODE_PRIVATE);
		String userId = new SettingUtils(app).getGameUserId();
		// a refused registration leaves the flag off
		server.answer(page, 500, "");
		// register returns true even when the server answers 500; only the flag shows the refusal.
		assertTrue(ServerUtils.register(app, "push-id-1"));
		settle();
		assertFalse(gcm.getBoolean("onServer", false));
		server.answer(page, 200, "OK");
		assertTrue(ServerUtils.register(app, "push-id-1"));
		settle();
		// The second request, index 1, carries the push id and the game user id.
		assertEquals("push-id-1", server.requests(page).get(1).header("F4s_and_reg_id"));
		assertEquals(userId, server.requests(page).get(1).header("F4s_ios_user_id"));
		assertTrue(gcm.getBoolean("onServer", false));

		ServerUtils.unregister(app, "push-id-1");
		settle();
		// Unregistering sends the user id without a push id.
		assertNull(server.requests(page).get(2).header("F4s_and_reg_id"));
		assertEquals(userId, server.requests(page).get(2).header("F4s_ios_user_id"));
		// The default is true here, so false proves the flag was written as false.
		assertFalse(gcm.getBoolean("onServer", true));
	}
}
