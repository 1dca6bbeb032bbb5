/*
 * Delegates to GCMRegistrarOreo, so both classes write the same flag in the same preferences file.
 */
package com.lantatra.f4.ange.an.util;

import android.content.Context;

/**
 * Oreo未満の端末でプッシュIDのサーバー登録状態を記録する。
 */
public class GCMRegistrarLowOreo {

	public static void setRegisteredOnServer(Context context, boolean flag) {
		GCMRegistrarOreo.setRegisteredOnServer(context, flag);
	}
}
