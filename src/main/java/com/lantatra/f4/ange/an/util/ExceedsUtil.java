/*
 * Schedules one exact wake-up alarm, sent to ExceedsBroadcastReceiver, for the next of three daily
 * times: 11:45, 18:45 and 21:45. It also picks the notification text for the current time slot and
 * weekday. getNextExceedsTime and getNotificationMessage take the current time from
 * testCurrentDate when it is set, and from the clock otherwise. The set and cancel methods build
 * equal intents with request code 0, so both resolve to the same PendingIntent: setting again
 * replaces the pending alarm, and cancel removes it.
 */
package com.lantatra.f4.ange.an.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.lantatra.f4.ange.an.receiver.ExceedsBroadcastReceiver;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("UseSparseArrays") public class ExceedsUtil {
	/**
	 * Each list needs at least seven entries, one per weekday index from getNotificationMessage
	 * (Sunday 0 to Saturday 6: the texts name Monday at 1 and Friday at 5).
	 */
	private static final List<String> exceeds1MessageList = new LinkedList<>();
	private static final List<String> exceeds2MessageList;
	private static final List<String> exceeds3MessageList;
	private static final Map<Integer, List<String>> exceedsMessageMap;
	/**
	 * When non-null, used as the current time in place of the clock; it is only read, never
	 * changed.
	 */
	private static Calendar testCurrentDate;

	static {
		// 昼のメッセージ
		exceeds1MessageList.add("もうすぐ第１エクシーズ！君と一緒だからかな？とっても楽しみ♪");
		exceeds1MessageList.add("もうすぐ第１エクシーズ！月曜日から頑張っていこ～！");
		exceeds1MessageList.add("もうすぐ第１エクシーズ！君がいれば、ぜったい勝てるって思うな♪");
		exceeds1MessageList.add("もうすぐ第１エクシーズ！準備はいい？私はOKだよ♪");
		exceeds1MessageList.add("もうすぐ第１エクシーズ！早く行こうよ～♪");
		exceeds1MessageList.add("もうすぐ第１エクシーズ！金曜日といえばカレーだよね！");
		exceeds1MessageList.add("もうすぐ第１エクシーズ！エクシーズが終わったら、遊びに行こうよ♪");
		// 夕方のメッセージ
		exceeds2MessageList = new LinkedList<>();
		exceeds2MessageList.add("もうすぐ第２エクシーズだよ！ぜったい勝つぞ～！");
		exceeds2MessageList.add("もうすぐ第２エクシーズだよ！君の力を貸してほしいな♪");
		exceeds2MessageList.add("もうすぐ第２エクシーズだよ！ちょっとドキドキ…♪");
		exceeds2MessageList.add("もうすぐ第２エクシーズだよ！みんなが君を待ってるよ♪");
		exceeds2MessageList.add("もうすぐ第２エクシーズだよ！一緒に勝ちたいね♪");
		exceeds2MessageList.add("もうすぐ第２エクシーズだよ！一緒に戦おうよ！");
		exceeds2MessageList.add("もうすぐ第２エクシーズだよ！ワクワクしてきた～！");
		// 夜のメッセージ
		exceeds3MessageList = new LinkedList<>();
		exceeds3MessageList.add("第３エクシーズまであとちょっと！エクシーズが終わったら、また明日学校でね♪");
		exceeds3MessageList.add("第３エクシーズまであとちょっと！私とリンクしよ♪");
		exceeds3MessageList.add("第３エクシーズまであとちょっと！私の活躍、見に来てね♪");
		exceeds3MessageList.add("第３エクシーズまであとちょっと！君に応援してほしいな？");
		exceeds3MessageList.add("第３エクシーズまであとちょっと！よ～し、頑張るぞ～！");
		exceeds3MessageList.add("第３エクシーズまであとちょっと！これが終わったらお休みだ～！");
		exceeds3MessageList.add("第３エクシーズまであとちょっと！勝って終わって、お休みなさい！だね♪");
		// 時間帯毎のメッセージ追加
		exceedsMessageMap = new HashMap<>();
		// Keys are the timeIndex values 1 to 3 that getNotificationMessage computes.
		exceedsMessageMap.put(1, exceeds1MessageList);
		exceedsMessageMap.put(2, exceeds2MessageList);
		exceedsMessageMap.put(3, exceeds3MessageList);
	}

	private static Calendar getNextExceedsTime() {
		Calendar now;
		if (null != testCurrentDate) {
			now = testCurrentDate;
		} else {
			// Locale.JAPAN sets only the locale; the calendar still uses the device's default time
			// zone, so all times here are device-local.
			now = Calendar.getInstance(Locale.JAPAN);
		}

		Calendar firstExceedsSetTime = Calendar.getInstance(Locale.JAPAN);
		// Same date as now with the time of day replaced; for example, now at 19:10 passes the
		// first two checks below and gets 21:45 today.
		firstExceedsSetTime.set(now.get(Calendar.YEAR)
				, now.get(Calendar.MONTH)
				, now.get(Calendar.DAY_OF_MONTH)
				, 11
				, 45
				, 0
		);
		Calendar secondExceedsSetTime = Calendar.getInstance(Locale.JAPAN);
		secondExceedsSetTime.set(now.get(Calendar.YEAR)
				, now.get(Calendar.MONTH)
				, now.get(Calendar.DAY_OF_MONTH)
				, 18
				, 45
				, 0
		);
		Calendar thirdExceedsSetTime = Calendar.getInstance(Locale.JAPAN);
		thirdExceedsSetTime.set(now.get(Calendar.YEAR)
				, now.get(Calendar.MONTH)
				, now.get(Calendar.DAY_OF_MONTH)
				, 21
				, 45
				, 0
		);
		Log.i("Exceeds", "Exceeds Set Time");
		//現在の時間から、次にエクシーズを行う時間をセットする
		if (now.compareTo(firstExceedsSetTime) < 0) {
			return firstExceedsSetTime;
		} else if (now.compareTo(secondExceedsSetTime) < 0) {
			return secondExceedsSetTime;
		} else if (now.compareTo(thirdExceedsSetTime) < 0) {
			return thirdExceedsSetTime;
		} else {
			// After 21:45 (for example at 22:00), the alarm moves to 11:45 the next day.
			firstExceedsSetTime.add(Calendar.HOUR, 24);
			return firstExceedsSetTime;
		}
	}

	@Deprecated
	public static void setTestCurrentDate(Calendar date) {
		testCurrentDate = date;
	}

	public static String getNotificationMessage() {
		Calendar now;
		if (null != testCurrentDate) {
			now = testCurrentDate;
		} else {
			now = Calendar.getInstance(Locale.JAPAN);
		}
		int dayOfWeekIndex = now.get(Calendar.DAY_OF_WEEK), timeIndex;
		int hour = now.get(Calendar.HOUR_OF_DAY);

		// Slots split at 14:00 and 21:00, so each alarm time falls in its own slot: 11:45 gives 1,
		// 18:45 gives 2, 21:45 gives 3.
		if (hour < 14) {
			timeIndex = 1;
		} else if (hour < 21) {
			timeIndex = 2;
		} else {
			timeIndex = 3;
		}

		Log.i("Exceeds", "Exceeds Index:" + timeIndex);
		List<String> messages = exceedsMessageMap.get(timeIndex);
		// Together with the +1 below, this makes the list index equal to Calendar's DAY_OF_WEEK
		// minus one.
		switch (dayOfWeekIndex) {
			case Calendar.TUESDAY:
				dayOfWeekIndex = 1;
				break;
			case Calendar.WEDNESDAY:
				dayOfWeekIndex = 2;
				break;
			case Calendar.THURSDAY:
				dayOfWeekIndex = 3;
				break;
			case Calendar.FRIDAY:
				dayOfWeekIndex = 4;
				break;
			case Calendar.SATURDAY:
				dayOfWeekIndex = 5;
				break;
			case Calendar.SUNDAY:
				dayOfWeekIndex = 6;
				break;
			default:
				dayOfWeekIndex = 0;
		}

		Log.i("Exceeds", "Exceeds Message Index:" + dayOfWeekIndex);
		// Worked example: Friday gives 4 and (4+1)%7 = 5, the Friday text. Sunday gives 6 and
		// wraps to 0. Monday falls to the default 0 and reads index 1.
		return messages.get((dayOfWeekIndex + 1) % 7); // the lists begin with Sunday
	}

	public static void setExceedsNotifyAlarm(Context context) {
		Log.i("Exceeds", "エクシーズ通知アラーム登録");
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (null != alarmManager) {
			Intent intent = new Intent("WhatEverYouWant");
			intent.setClass(context, ExceedsBroadcastReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Calendar alarmAt = getNextExceedsTime();
			// From API 23 this alarm fires even in Doze idle. On API 19 to 22, set() may be
			// batched, so setExact is used. Below API 19, set() is already exact.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
						alarmAt.getTimeInMillis(), pendingIntent);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP,
						alarmAt.getTimeInMillis(), pendingIntent);
			} else {
				alarmManager.set(AlarmManager.RTC_WAKEUP,
						alarmAt.getTimeInMillis(), pendingIntent);
			}
		}
	}

	public static void cancelExceedsNotifyAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (null != alarmManager) {
			Intent intent = new Intent("WhatEverYouWant");
			intent.setClass(context, ExceedsBroadcastReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.cancel(pendingIntent);
		}
	}
}
