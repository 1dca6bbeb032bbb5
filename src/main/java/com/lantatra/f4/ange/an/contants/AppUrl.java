/*
 * Gives each game-server page a constant whose path starts with a slash and holds no host or query
 * string.
 */
package com.lantatra.f4.ange.an.contants;

/**
 * ゲームサーバーのページ。Misc.url / Misc.sslUrl がホストを付ける。
 */
public enum AppUrl {
	INIT_URL("/ange/top/TopPage"),
	LoginPage("/ange/login/LoginPage"),
	CheckAdditionalImageFilePage("/ange/resource/CheckAdditionalImageFilePage"),
	PurchaseFinishedPage("/ange/purchase/PurchaseFinishedPage"),
	RewardNotificationPage("/ange/reward/RewardNotificationPage"),
	PushNotificationRegisterPage("/ange/push/PushNotificationRegisterPage"),
	ClanConflictNotificationCheckPage("/ange/clan/ClanConflictNotificationCheckPage");

	/**
	 * GameServer.requests matches a recorded URI against this path when they are equal or when a
	 * query follows it.
	 */
	public final String path;

	AppUrl(String path) {
		this.path = path;
	}
}
