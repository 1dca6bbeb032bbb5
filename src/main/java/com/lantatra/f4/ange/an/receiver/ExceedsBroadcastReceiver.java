/*
 * Checks with a server, off the main thread, whether a clan notification is due, and shows it if
 * so. When a broadcast arrives, onReceive starts a background task that sends a GET request and
 * reads the reply body. The task keeps only the text after the first comma of that reply. Back on
 * the main thread, the notification is built, shown in a way chosen by Android version, and the
 * next alarm is set. All of this happens only when the kept text is exactly "OK".
 */
package com.lantatra.f4.ange.an.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.lantatra.f4.ange.an.contants.AppUrl;
import com.lantatra.f4.ange.an.util.ExceedsUtil;
import com.lantatra.f4.ange.an.util.Misc;
import com.lantatra.f4.ange.an.util.NotificationUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * クランEXCEEDS登録確認+通知処理クラス
*/
public class ExceedsBroadcastReceiver extends BroadcastReceiver {

    /**
     * クラン通知条件チェック+通知処理
    */
    @Override
    public void onReceive(final Context context, final Intent intent) {

        Log.i("ExceedsBroadcast", "ExceedsBroadcastReceiver#onReceive called");

        // バックグランドでサーバーチェックを行う
        new AsyncTask<Uri.Builder, Void, String>() {

            /**
             * クランEXCEEDS
             * 通知を行うかをバックグランドでサーバー側に問い合わせ
            */
            @Override
            protected String doInBackground(final Uri.Builder... b) {

                // These start as null so the finally block releases only what was opened, and so a
                // failed request returns null.
                URL url;
                String result = null;
                HttpURLConnection httpCon = null;
                InputStream in = null;

                try {

                    // 通知処理を行うかをサーバーに確認し、
                    // チェック結果をサーバーから取得
                    url = new URL(Misc.url(AppUrl.ClanConflictNotificationCheckPage));

                    Log.i("Exceeds",  Misc.url(AppUrl.ClanConflictNotificationCheckPage));

                    httpCon = (HttpURLConnection) url.openConnection();
                    httpCon.setRequestMethod("GET");
                    httpCon.setUseCaches(false);
                    httpCon.setDefaultUseCaches(false);
                    // For an HTTP error status, getInputStream throws IOException, which is
                    // handled below like a network failure.
                    httpCon.connect();
                    in = httpCon.getInputStream();

                    // Worked example of the comma split: a body of "1,OK" keeps "OK". A body with
                    // no comma gives indexOf -1, so the whole body is kept.
                    StringBuilder buf = new StringBuilder();
                    byte[] buffer = new byte[1024];

                    int len;
                    // read returns -1 at end of stream, which ends the loop. Each chunk is decoded
                    // with the platform default charset.
                    while ((len = in.read(buffer)) > 0) {
                        buf.append(new String(buffer, 0, len));
                    }

                    // 最初のカンマより後ろをチェック結果とする
                    result = buf.toString().substring(buf.toString().indexOf(",") + 1);

                } catch (MalformedURLException e) {
                    // result stays null here, so onPostExecute shows nothing and sets no next
                    // alarm.
                    Log.e("Exceeds:HTTP", "error occured", e);

                } catch (IOException e) {
                    Log.e("Exceeds:HTTP", "error occured", e);

                } finally {
                    // 解放処理
                    if(httpCon != null) {
                        httpCon.disconnect();
                    }
                    // 解放処理
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                           Log.e("Exceeds:Error", e.getMessage());
                        }
                    }
                }

                // result is null only when the request or the read failed.
                if(result != null) {
                    Log.i("Exceeds", "リザルト：" + result);
                }
                return result;
            }

            /**
             * クランEXCEEDS通知処理
            */
            @Override
            protected void onPostExecute(final String result) {

                Log.i("ExceedsBroadcast", "onPostExecute result:" + result);
                // The match is exact, so any extra characters after OK, such as a trailing
                // newline, mean no notification and no next alarm.
                if(result != null && "OK".equals(result)) {

                    Log.i("Exceeds", "エクシーズ通知開始");

                    // 通知メッセージの作成
                    String msg = ExceedsUtil.getNotificationMessage();

                    // 現状はアンドロイドOSバージョンで通知処理を分ける
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // オレオ(以降)
                        NotificationUtil.onMessageToOreo(
                                context,
                                msg,
                                "com.lantatra.f4.ange.an.exceedsNotification"
                        );
                    }else {
                        // オレオ未満
                        NotificationUtil.notifyLowOreo(context, msg);
                    }

                    // EXCEEDS通知の次回のアラーム設定
                    ExceedsUtil.setExceedsNotifyAlarm(context);
                }

            }
        }.execute((Uri.Builder) null);
    }
}
