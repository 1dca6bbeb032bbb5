/*
 * Plays one looping background track at a time, found by file name through ResourceIdConverter.
 * The enabled flag stays false until initialize() reads it from settings, so start() plays nothing
 * before that call. stop(true) releases the player but keeps the track name, so resume() can
 * rebuild it after dispose(); stop(false) also forgets the name.
 */
package com.lantatra.f4.ange.an.util;

import android.media.MediaPlayer;

import com.lantatra.f4.ange.an.MainActivity;
import com.lantatra.f4.ange.an.ResourceIdConverter;
import com.lantatra.f4.ange.an.contants.Settings;

public class BgmUtils {

	private final MainActivity context;
	private MediaPlayer player = null;
	private String current_bgm_filename = null;
	private boolean enabled;

	public BgmUtils(MainActivity context) {
		this.context = context;
	}

	public void initialize() {
		enabled = context.getSettingUtils().getBoolean(Settings.BGM_ENABLE, true);
	}

	public void dispose() {
		// 再生中でも止めて解放する
		stop(true);
	}

	public void start(String filename) {
		if (!enabled) return;
		if (filename.equals(current_bgm_filename) && player != null && player.isPlaying())
			return; // no change

		// Leaves player null every time, so the block below always creates a new player.
		stop(false);

		Integer resId = ResourceIdConverter.get().get(filename);
		if (null == resId)
			return;

		if (player == null) {
			try {
				player = MediaPlayer.create(context, resId);
				player.setLooping(true);
				player.setVolume(1.0f, 1.0f);
			} catch (Exception e) {
				// MediaPlayer.create returns null on failure, so the setLooping call then throws
				// and also ends here.
				player = null;
				e.printStackTrace();
				return;
			}
		}

		player.start();
		current_bgm_filename = filename;
		Logger.i("INFO", "bgm sound : " + filename);
	}

	public void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}

	public void resume() {
		if (null != player) {
			player.start();
		} else if (null != current_bgm_filename) {
			start(current_bgm_filename);
		}
	}

	public void stop(boolean isReset) {
		if (null != player) {
			player.stop();
			player.release();
			player = null;
		}

		if (!isReset) {
			current_bgm_filename = null;
		}
	}

	public void setEnable(boolean enable) {
		context.getSettingUtils().setBoolean(Settings.BGM_ENABLE, enable);
		enabled = enable;
	}

}
