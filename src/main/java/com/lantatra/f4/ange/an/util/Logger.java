/*
 * Thin static wrappers over android.util.Log. The one-argument i and d use the fixed tag "ange",
 * and the others pass the caller's tag; w and e exist only in tagged forms.
 */
package com.lantatra.f4.ange.an.util;

import android.util.Log;

/**
 * android.util.Logへ渡すログ出力。タグの無い形は共通のタグで出す。
 */
public class Logger {

	private static final String TAG = "ange";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
