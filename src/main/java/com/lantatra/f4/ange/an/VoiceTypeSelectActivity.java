/*
 * Voice choice screen. Two buttons play the samples "sample_high" and "sample_low" through
 * VoiceUtils. Two others store VOICE_TYPE as "1" or "2" and then go to WaitActivity. The
 * raw-resource table is built in onCreate before the buttons are wired, and any playing sample is
 * stopped on pause.
 */
package com.lantatra.f4.ange.an;

import android.os.Bundle;
import android.view.View;

import com.lantatra.f4.ange.an.contants.Settings;
import com.lantatra.f4.ange.an.util.SettingUtils;
import com.lantatra.f4.ange.an.util.VoiceUtils;

/**
 * ボイスの選択画面。"1"は全ボイス、"2"は軽量版(light/から取得)。
 */
public class VoiceTypeSelectActivity extends AbstractMoveNextActivity {

	private VoiceUtils voice = new VoiceUtils(this);

	public VoiceTypeSelectActivity() {
		super(R.layout.activity_voice_type_select, WaitActivity.class, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Filled here, ahead of wiring the buttons; a reflection failure is rethrown
			// unchecked, so the activity fails at creation.
			ResourceIdConverter.get().build(getApplicationContext());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		setSampleButton(R.id.imageButton1, "sample_high");
		setSampleButton(R.id.imageButton2, "sample_low");
		setSelectButton(R.id.imageButton3, "1");
		setSelectButton(R.id.imageButton4, "2");
	}

	private void setSampleButton(int id, final String sample) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				voice.start(sample);
			}
		});
	}

	private void setSelectButton(int id, final String voiceType) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saved before moveNext, so the next screen, and LogoSegaActivity on a later
				// launch, no longer see "0".
				new SettingUtils(getApplicationContext()).setString(Settings.VOICE_TYPE, voiceType);
				moveNext();
			}
		});
	}

	@Override
	protected void onPause() {
		voice.stop(false);
		super.onPause();
	}
}
