/*
 * Plays short sound effects through a SoundPool and keeps only a bounded set of them loaded. play
 * keeps queue in least-recently-used order and unloads the oldest name once the queue reaches
 * SOUND_MAX. A name not yet loaded is only loaded, and the load-complete listener plays it. A name
 * already loaded plays at once. initialize must run before play or stop, because it creates the
 * pool.
 */
package com.lantatra.f4.ange.an.util;

import android.media.AudioManager;
import android.media.SoundPool;

import com.lantatra.f4.ange.an.MainActivity;
import com.lantatra.f4.ange.an.ResourceIdConverter;
import com.lantatra.f4.ange.an.contants.Settings;

import java.util.HashMap;
import java.util.LinkedList;

public class SoundUtils {

    private static final int SOUND_MAX = 10;
    private final MainActivity context;

    private SoundPool soundPool;
    /**
     * Maps each loaded file name to its SoundPool sample ID.
     */
    private HashMap<String, Integer> loaded_sound_map = new HashMap<String, Integer>();
    private LinkedList<String> queue = new LinkedList<String>();
    private int lastStreamId;
    private boolean enabled;

    public SoundUtils(final MainActivity context) {
        this.context = context;
    }

    public void initialize() {
        // SOUND_MAX個のオーディオストリームで同時再生が最大になるようにする
        soundPool = new SoundPool(SOUND_MAX, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(final SoundPool soundPool, final int sampleID, final int status) {
                // Plays each sample as soon as it finishes loading; this is how the first play of
                // a name is heard.
                if (enabled) {
                    soundPool.play(sampleID, 1, 1, 1, 0, 1);
                }
            }
        });
        enabled = context.getSettingUtils().getBoolean(Settings.SE_ENABLE, true);
    }

    public void play(final String filename) {
        if (!enabled) {
            return;
        }

        // A repeated name moves to the back, marking it as most recently used.
        if (queue.contains(filename)) {
            queue.remove(filename);
            queue.addLast(filename);
        } else {
            queue.addLast(filename);
            // With a to i queued (9 names), playing j makes 10, so a is unloaded and 9 remain. The
            // new name sits at the back, so it is never the one removed.
            if (queue.size() >= SOUND_MAX) {
                final String first = queue.getFirst();
                final Integer loaded_sound = loaded_sound_map.get(first);
                soundPool.unload(loaded_sound);
                loaded_sound_map.remove(first);
                queue.remove(first);
            }
        }

        final Integer soundId = loaded_sound_map.get(filename);
        if (soundId == null) {
            final Integer id = ResourceIdConverter.get().get(filename);
            if (id == null) {
                Logger.e("SOUND", "resource not found. filename=" + filename);
                queue.remove(filename);
            } else {
                try {
                    loaded_sound_map.put(filename, soundPool.load(context, id, 1));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Not loaded, so it holds no queue slot either.
                    queue.remove(filename);
                }
            }
            // The load listener plays this sound once loading finishes.
            return;
        }

        // Priority 0 here is below the 1 used by the load listener, and a returned 0 means the
        // play failed.
        lastStreamId = soundPool.play(soundId, 1, 1, 0, 0, 1);
        Logger.i("INFO", "play sound : " + lastStreamId
                + " " + (lastStreamId == 0 ? "failure" : "succeeded"));
    }

    /**
     * Only the most recently started stream is stopped.
     */
    public void stop() {
        soundPool.stop(lastStreamId);
    }

    public void setEnable(final boolean enabled) {
        context.getSettingUtils().setBoolean(Settings.SE_ENABLE, enabled);
        this.enabled = enabled;
    }

}
