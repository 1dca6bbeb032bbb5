/*
 * Records whether the push id is registered on the server, as the boolean onServer in a private
 * preferences file.
 */
package com.lantatra.f4.ange.an.util;

import android.content.Context;

/**
 * Oreo以降の端末でプッシュIDのサーバー登録状態を記録する。
 */
public class GCMRegistrarOreo {

	static final String PREFERENCES = "com.lantatra.f4.ange.an.gcm";
	static final String PROPERTY_ON_SERVER = "onServer";

	public static void setRegisteredOnServer(Context context, boolean flag) {
		// commit writes before returning, so the flag is stored by the time the call ends.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}
}
