/*
 * Logo screen that advances by itself, by timer or tap, to WaitActivity, or to
 * VoiceTypeSelectActivity while the stored VOICE_TYPE is still "0"; "0" is also the default when
 * nothing is stored.
 */
package com.lantatra.f4.ange.an;

import android.os.Bundle;

import com.lantatra.f4.ange.an.contants.Settings;
import com.lantatra.f4.ange.an.util.ExceedsUtil;
import com.lantatra.f4.ange.an.util.SettingUtils;

/**
 * ロゴ画面。ボイスが未選択なら選択画面へ、選択済みならダウンロード画面へ進む。
 */
public class LogoSegaActivity extends AbstractMoveNextActivity {

	public LogoSegaActivity() {
		super(R.layout.activity_logo_sega, WaitActivity.class, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// エクシーズ通知のアラームを開始する (以後は通知のたびに次回分を設定する)
		ExceedsUtil.setExceedsNotifyAlarm(this);
		// Runs after super.onCreate but before onResume posts the move, so the changed target is
		// the one used.
		if ("0".equals(new SettingUtils(this).getString(Settings.VOICE_TYPE, "0"))) {
			next = VoiceTypeSelectActivity.class;
		}
	}
}
