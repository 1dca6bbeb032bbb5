/*
 * Stores app settings in the private SharedPreferences file "angean", keyed by each Settings
 * constant's name(), with a getter and setter pair for each value type. String lists are stored as
 * a JSON object that wraps an array. getGameUserId looks for the game user ID first in that cache,
 * then in a file on external storage, and otherwise creates a new UUID and writes it to the file.
 * Whatever ID it finds is then cached in the preferences.
 */
package com.lantatra.f4.ange.an.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.lantatra.f4.ange.an.contants.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingUtils {

    private final Context context;

    public SettingUtils(final Context context) {
        this.context = context;
    }

    /**
     * Every accessor opens the same "angean" file, and MODE_PRIVATE limits it to this app.
     */
    private SharedPreferences openPreferences(final String name) {
        return this.context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The key is the constant's name(), so renaming a Settings constant loses the value stored
     * under the old name.
     */
    public String getString(final Settings key, final String defaultValue) {
        return openPreferences("angean").getString(key.name(), defaultValue);
    }

    public void setString(final Settings key, final String value) {
        final SharedPreferences.Editor editor = openPreferences("angean").edit();
        editor.putString(key.name(), value);
        // commit writes synchronously, blocking the calling thread until the file is saved.
        editor.commit();
    }

    public ArrayList<String> getStringList(final Settings key) {
        // This default stands for an empty list, so a missing key yields an empty list. A stored
        // value of another shape also gives an empty list through the catch.
        final String str = getString(key, "{\"array\": []}");
        try {
            final JSONObject jo = new JSONObject(str);
            final JSONArray ja = jo.getJSONArray("array");
            final ArrayList<String> result = new ArrayList<String>(ja.length());
            for (int i = 0; i < ja.length(); i++) {
                // Elements pass through toString, so a stored number 5 comes back as "5".
                result.add(ja.get(i).toString());
            }
            return result;
        } catch (JSONException e) {
            return new ArrayList<String>();
        }
    }

    /**
     * Stores ["a","b"] as {"array":["a","b"]}. If building the JSON fails, nothing is written and
     * the old value stays.
     */
    public void setStringList(final Settings key, final List<String> val) {
        try {
            final JSONArray ja = new JSONArray();
            for (final String one : val) {
                ja.put(one);
            }
            final JSONObject jo = new JSONObject();
            jo.put("array", ja);
            setString(key, jo.toString());
        } catch (JSONException e) {
        }
    }

    public int getInteger(final Settings key, final int defaultValue) {
        // SharedPreferences throws ClassCastException if the key holds another type, here and in
        // the other typed getters.
        return openPreferences("angean").getInt(key.name(), defaultValue);
    }

    public void setInt(final Settings key, final int value) {
        final SharedPreferences.Editor editor = openPreferences("angean").edit();
        editor.putInt(key.name(), value);
        editor.commit();
    }

    public boolean getBoolean(final Settings key, final boolean defaultValue) {
        return openPreferences("angean").getBoolean(key.name(), defaultValue);
    }

    public void setBoolean(final Settings key, final boolean value) {
        final SharedPreferences.Editor editor = openPreferences("angean").edit();
        editor.putBoolean(key.name(), value);
        editor.commit();
    }

    public long getLong(final Settings key, final long defaultValue) {
        return openPreferences("angean").getLong(key.name(), defaultValue);
    }

    public void setLong(final Settings key, final long value) {
        final SharedPreferences.Editor editor = openPreferences("angean").edit();
        editor.putLong(key.name(), value);
        editor.commit();
    }

    public float getFloat(final Settings key, final float defaultValue) {
        return openPreferences("angean").getFloat(key.name(), defaultValue);
    }

    public void setFloat(final Settings key, final float value) {
        final SharedPreferences.Editor editor = openPreferences("angean").edit();
        editor.putFloat(key.name(), value);
        editor.commit();
    }

    /**
     * Game User IDを持っているかどうか取得する。
     */
    public boolean hasGameUserId() {
        // Reads only the cached value, and unlike getGameUserId it never creates or stores an ID.
        final String gameUserId = getString(Settings.GAME_USER_ID, null);
        return gameUserId != null && !gameUserId.isEmpty();
    }

    /**
     * Game User IDを取得する。<br>
     * キャッシュされている場合はそちらの値を優先して返す。<br>
     * 無い場合は外部ストレージのファイルから読み込み、それも無ければ新たに生成してファイルに書き込む。
     */
    public String getGameUserId() {
        // On a first start several threads ask at once: one lock for all instances gives them one ID.
        synchronized (SettingUtils.class) {
            String gameUserId = getString(Settings.GAME_USER_ID, null);

            if (gameUserId == null || "".equals(gameUserId)) {
                // This file lies outside the app's private preferences, so an ID found here is
                // reused after the preferences are cleared.
                final File dir = Environment.getExternalStorageDirectory();
                final File file = new File(dir, "com.lantatra.f4.ange.txt");
                if (file.exists()) {
                    try {
                        // A read failure is ignored like a missing file, so a new ID is generated
                        // and overwrites the file.
                        gameUserId = readFromFile(file);
                    } catch (IOException e) {
                    }
                }

                // An empty file reads as "", which also leads here to a new ID.
                if (gameUserId == null || "".equals(gameUserId)) {
                    gameUserId = Misc.getUUID();
                    try {
                        // If the write fails, the ID is still cached below, so only the file copy
                        // is lost.
                        writeToFile(file, gameUserId);
                    } catch (IOException e) {
                    }
                }
                setString(Settings.GAME_USER_ID, gameUserId);
            }

            return gameUserId;
        }
    }

    private String readFromFile(final File file) throws IOException {

        BufferedReader input = null;

        try {
            input = new BufferedReader(new FileReader(file));
            final StringBuilder builder = new StringBuilder();
            // Lines are joined with no separator, so a file holding "abc\n" reads as "abc".
            for (String line; (line = input.readLine()) != null; ) {
                builder.append(line);
            }
            return builder.toString();
        } finally {
            if (input != null) {
                input.close();
            }
        }
    }

    private void writeToFile(final File file, final String text) throws IOException {

        FileWriter output = null;

        try {
            // FileWriter replaces any existing content rather than appending to it.
            output = new FileWriter(file);
            output.write(text);
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

}
