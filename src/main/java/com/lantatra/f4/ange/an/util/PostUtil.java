/*
 * Sends one form-encoded POST in the background and hands the response to a callback on the UI
 * thread. doInBackground builds the body from param_map, adds identity, version and device
 * headers, writes the body, reads the whole response and stores it in info. onPostExecute then
 * passes info to the handler and drops its references. Any failure along the way leaves info null,
 * so the handler must accept null.
 */
package com.lantatra.f4.ange.an.util;

import android.os.AsyncTask;
import android.os.Build;

import com.lantatra.f4.ange.an.MainActivity;
import com.lantatra.f4.ange.an.contants.Settings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import jp.noahapps.sdk.Noah;

/**
 * An AsyncTask instance runs only once, so each request needs a new PostUtil.
 */
public class PostUtil extends AsyncTask<Void, Void, Void> {

    private URL url;
    private Map<String, String> param_map;
    private BackgroundLoader.Handler handler;
    private MainActivity activity;
    /**
     * doInBackground writes this and onPostExecute reads it, and AsyncTask runs those two in that
     * order.
     */
    private BackgroundLoader.LoadedInfo info = null;

    public PostUtil(MainActivity activity, URL url, Map<String, String> param_map, BackgroundLoader.Handler handler) {
        this.activity = activity;
        this.url = url;
        this.param_map = param_map;
        this.handler = handler;
    }

    @Override
    protected Void doInBackground(final Void... params) {

        // リクエスト作成
        StringBuilder sb = new StringBuilder();
        try {
            // Only the values are URL-encoded, and keys go in as given. Pairs follow the map's
            // iteration order, so {"a": "x y", "b": "1"} in that order gives "a=x+y&b=1".
            for (final Map.Entry<String, String> e : param_map.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException err) {
            // Returning here skips the request, so the handler receives null.
            return null;
        }
        String req = sb.toString();

        DataOutputStream output = null;
        BufferedReader input = null;
        HttpURLConnection conn = null;
        try {
            // コネクション準備
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // ヘッダ定義
            conn.setRequestProperty("Content-Length", Integer.toString(req.getBytes().length));

            // ヘッダ追加
            conn.addRequestProperty("F4S_IOS_USER_ID", NoahUtils.get().getGameUserId());
            conn.addRequestProperty("USER_TOKEN_JCRRJ98EBK", AuthUtils.getAuthToken());
            conn.addRequestProperty("F4S_IOS_ADDRESS", NoahUtils.getMacAddressString());
            conn.addRequestProperty("F4S_CLIENT_VER", Misc.getClientVersion(activity));
            conn.addRequestProperty("F4S_IOS_PLATFORM", Build.HARDWARE);
            // The header is sent in both cases, with "0" when there is no ID.
            if (Noah.getNoahID() != null) {
                conn.addRequestProperty("F4S_IOS_NOAHID", Noah.getNoahID());
            } else {
                conn.addRequestProperty("F4S_IOS_NOAHID", "0");
            }
            conn.addRequestProperty("F4S_DL_VERSION", String.format("%d",
                    new SettingUtils(activity.getApplicationContext()).getInteger(Settings.ZIP_DL_VERSION, 0)));
            // F4S_OFFER_FLAG is left out when false rather than sent as false.
            if (NoahUtils.get().getOfferFlag()) {
                conn.addRequestProperty("F4S_OFFER_FLAG", "true");
            }
            conn.addRequestProperty("F4S_DPI", Integer.toString(activity.getDpi()));

            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // 送信
            output = new DataOutputStream(conn.getOutputStream());
            output.writeBytes(req);
            // Reading next calls getInputStream, which throws for HTTP status 400 and above, so
            // such responses reach the catch and yield null.
            output.flush();

            // 受信
            input = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder recv = new StringBuilder();

            // Every line, the last one included, ends with "\n", whatever line ending the server
            // sent.
            for (String line; (line = input.readLine()) != null; ) {
                recv.append(line).append("\n");
            }

            // conn.getURL() is the URL the connection ended at, which can differ from url after a
            // followed redirect.
            info = new BackgroundLoader.LoadedInfo(recv.toString(), conn.getURL(), conn.getResponseCode());

        } catch (Exception e) {
            info = null;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * Runs on the UI thread after doInBackground. Clearing the fields afterwards lets the activity
     * and the handler be collected even while the task object is still held.
     */
    @Override
    protected void onPostExecute(Void result) {
        // 1. ネットワーク取得完了後の処理を呼び出す
        handler.handle(info);

        // 2. 変数の無効化
        info = null;
        activity = null;
        url = null;
        param_map = null;
        handler = null;
    }

}
