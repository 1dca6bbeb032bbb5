/*
 * Plays one voice clip at a time with a MediaPlayer. start stops any earlier clip, then plays an
 * mp3 from the app's files directory, or the bundled resource of the same name when that file is
 * absent. The enabled flag is stored under the same SE_ENABLE setting that SoundUtils uses.
 */
package com.lantatra.f4.ange.an.util;

import android.app.Activity;
import android.media.MediaPlayer;

import com.lantatra.f4.ange.an.ResourceIdConverter;
import com.lantatra.f4.ange.an.contants.Settings;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.lang3.StringUtils;

public class VoiceUtils {

    private final Activity context;
    private MediaPlayer player = null;
    /**
     * Name of the clip last started; start uses it to ignore a repeat request while that clip is
     * still playing.
     */
    private String current_voice_filename = null;
    private boolean enabled = true;
    private SettingUtils settings;

    public VoiceUtils(final Activity context) {
        this.context = context;
        this.settings = new SettingUtils(context);
    }

    public void initialize() {
        enabled = settings.getBoolean(Settings.SE_ENABLE, true);
    }

    /**
     * Unlike the stop(false) inside start, this keeps the file name.
     */
    public void dispose() {
        // 再生中でも止めて解放する
        stop(true);
    }

    public void start(final String current_voice_filename) {

        if (!enabled) {
            Logger.e("VOICE", "disabled");
            return;
        }

        // Once the clip has ended, isPlaying is false or player is null, so the same name plays
        // again.
        if (current_voice_filename.equals(this.current_voice_filename) && player != null && player.isPlaying()) {
            Logger.e("VOICE", "now playing");
            return;
        }

        // Releases the old player, so player is null at both creation checks below.
        stop(false);

        // substringBetween takes the text between the first two underscores, so "v_chara01_003"
        // gives files/voice/chara01/v_chara01_003.mp3. With fewer than two underscores it returns
        // null, and the folder reads "null".
        String filePath = context.getFilesDir().getAbsolutePath() + "/voice/"
                    + StringUtils.substringBetween(current_voice_filename, "_") + "/"
                    + current_voice_filename + ".mp3";
        Logger.i("filePath: " + filePath);

        File file = new File(filePath);
        if (!file.exists()) {
            final Integer id = ResourceIdConverter.get().get(current_voice_filename);
            if (id == null) {
                Logger.e("VOICE", "resource not found. filename=" + current_voice_filename);
                return;
            }

            if (player == null) {
                // This branch sets no completion listener, so the player is kept until the next
                // stop.
                player = MediaPlayer.create(context, id);
                player.setLooping(false);
                player.setVolume(0.6f, 0.6f);
            }
            player.start();

            this.current_voice_filename = current_voice_filename;
            Logger.i("INFO", "voice sound : " + current_voice_filename);
        } else {
            if (player == null) {
                player = new MediaPlayer();
                player.setLooping(false);
                player.setVolume(0.6f, 0.6f);
                // On completion the player is released and the field cleared, so resume then does
                // nothing and a repeat start plays the clip again.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        player.stop();
                        player.release();
                        player = null;
                    } });
            }

            try {
                // The descriptor may be closed as soon as setDataSource returns.
                FileInputStream stream = new FileInputStream(file);
                try {
                    player.setDataSource(stream.getFD());
                } finally {
                    stream.close();
                }
                player.prepare();
                player.start();

                this.current_voice_filename = current_voice_filename;
                Logger.i("INFO", "voice sound : " + current_voice_filename);
            } catch (Exception e) {
                // If setDataSource, prepare or start fails, the player is released and
                // current_voice_filename stays null, as stop(false) cleared it.
                Logger.e("ange", e.getMessage(), e);
                player.stop();
                player.release();
                player = null;
            }
        }
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void resume() {
        if (player != null) {
            player.start();
        }
    }

    /**
     * Passing false also clears current_voice_filename, so the next start with the same name is
     * never skipped.
     */
    public void stop(final boolean keepFilename) {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        if (!keepFilename) {
            current_voice_filename = null;
        }
    }

    public void setEnable(final boolean enabled) {
        settings.setBoolean(Settings.SE_ENABLE, enabled);
        this.enabled = enabled;
    }

}
