/*
 * Posts one notification titled with the app name that opens LogoSegaActivity when tapped.
 * onMessageToOreo first creates a high-importance channel under the given id, notifyLowOreo builds
 * without a channel, and both hand their builder to notify, which fills it and posts it.
 */
package com.lantatra.f4.ange.an.util;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lantatra.f4.ange.an.LogoSegaActivity;
import com.lantatra.f4.ange.an.R;

/**
 * 通知の送出。タップでLogoSegaActivityを開く。
 */
public class NotificationUtil {

	/**
	 * Oreo以降: チャンネルを作成して通知する。
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static void onMessageToOreo(Context context, String message, String channelId) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// This runs on every post; creating a channel whose id already exists keeps that one
		// channel rather than adding another.
		manager.createNotificationChannel(new NotificationChannel(channelId,
				context.getString(R.string.notification_channel_exceeds), NotificationManager.IMPORTANCE_HIGH));
		notify(context, new NotificationCompat.Builder(context, channelId), message);
	}

	/**
	 * Oreo未満: チャンネル無しで通知する。
	 */
	@SuppressWarnings("deprecation")
	public static void notifyLowOreo(Context context, String message) {
		notify(context, new NotificationCompat.Builder(context), message);
	}

	private static void notify(Context context, NotificationCompat.Builder builder, String message) {
		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setContentText(message);
		builder.setTicker(message);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every post reuse the same PendingIntent.
		builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, LogoSegaActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setSmallIcon(R.drawable.icon);
		builder.setAutoCancel(true);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is a constant string resource id, so each post replaces the previous one if it is
		// still shown.
		manager.notify(R.string.notification_channel_exceeds, builder.build());
	}
}
