package com.lantatra.f4.ange.an;

/**
 * ビルド設定。Gradleが無いため手書きで置く。
 */
public final class BuildConfig {
	public static final String BUILD_TYPE = "debug";
	/** ゲームサーバーのホスト。システムプロパティ ange.server.host で上書きする。 */
	public static final String SERVER_HOST = "localhost:8080";
}
