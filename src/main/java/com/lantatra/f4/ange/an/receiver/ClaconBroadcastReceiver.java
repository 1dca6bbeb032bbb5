/*
 * Checks with a server whether a clan conflict notification should be shown and, on an OK answer,
 * posts it and schedules the next alarm. onReceive starts a background GET whose body is trimmed
 * in doInBackground and handed to onPostExecute on the main thread, and only the exact text OK
 * leads to notifyClacon. notifyClacon takes its message and the next alarm time from ClaconUtl and
 * arms an alarm that broadcasts back to this same receiver, so each accepted check sets up the
 * next one. testNotification skips the server check and, on Android O or later, first registers a
 * notification channel.
 */
package com.lantatra.f4.ange.an.receiver;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.lantatra.f4.ange.an.LogoSegaActivity;
import com.lantatra.f4.ange.an.R;
import com.lantatra.f4.ange.an.contants.AppUrl;
import com.lantatra.f4.ange.an.util.Logger;
import com.lantatra.f4.ange.an.util.Misc;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ClaconBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger.i("ClaconBroadcastReceiver", "ClaconBroadcastReceiver#onReceive called");
        // クラコン通知の要否をサーバーに問い合わせる
        AsyncTask<Uri.Builder, Void, String> asyncTask = new AsyncTask<Uri.Builder, Void, String>() {
            @Override
            protected String doInBackground(Uri.Builder... builders) {
                HttpURLConnection con = null;
                InputStream is = null;
                // Stays null on any connection or read failure, which onPostExecute treats as no
                // notification.
                String result = null;
                try {
                    URL url = new URL(Misc.url(AppUrl.ClanConflictNotificationCheckPage));
                    Logger.i(Misc.url(AppUrl.ClanConflictNotificationCheckPage));
                    // URL接続からデータを取得する
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("GET");
                    // キャッシュは保存しない
                    con.setUseCaches(false);
                    con.setDefaultUseCaches(false);
                    con.connect();
                    // レスポンスを受け取る
                    is = con.getInputStream();
                    StringBuilder sb = new StringBuilder();
                    // Reads 1024-byte chunks until read returns -1 at end of stream, and decodes
                    // each chunk with the platform default charset.
                    byte[] line = new byte[1024];
                    int length;
                    while ((length = is.read(line)) > 0) {
                        sb.append(new String(line, 0, length));
                    }
                    // 最初の","までを除いた部分を結果とする
                    result = sb.toString().substring(sb.toString().indexOf(",")+1);
                } catch (MalformedURLException e) {
                    Logger.e("HTTP", "error occured", e);
                } catch (IOException e) {
                    Logger.e("HTTP", "error occured", e);
                } finally {
                    // Both values are null-checked because an exception can be thrown before
                    // either is assigned.
                    if (con != null) {
                        con.disconnect();
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            // no action
                        }
                    }
                }
                if (result != null) {
                    Logger.i(result);
                }
                // The returned text is everything after the first comma, so a body of 1,OK yields
                // OK. With no comma, indexOf gives -1, so the substring starts at 0 and the whole
                // body is returned.
                return result;
            }

            @Override
            protected void onPostExecute(String s) {
                // 通知メッセージを送出
                if(s != null && "OK".equals(s)) {
                    // The match must be exact, so a body ending in a newline or space after OK
                    // does not notify.
                    notifyClacon(context);
                }
            }
        };
        // doInBackground ignores its argument, and the cast makes the null a one-element varargs
        // array rather than a null array.
        asyncTask.execute((Uri.Builder) null);
    }

    /**
     * クラコンに関する通知を送出します。
     * @param context Android Context
     */
    @SuppressLint("WrongConstant")
    private void notifyClacon(Context context) {

        // 通知メッセージのセット
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentTitle("アンジュ");
        // 通知メッセージ
        String notificationMessage = ClaconUtl.getNotificationMessage();
        notificationBuilder.setContentText(notificationMessage);
        notificationBuilder.setTicker(notificationMessage);
        // Tapping opens LogoSegaActivity. Request code 0 with FLAG_UPDATE_CURRENT reuses one
        // PendingIntent across notifications.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, LogoSegaActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        notificationBuilder.setSmallIcon(R.drawable.icon);
        notificationBuilder.setAutoCancel(true);
        // 通知
        notificationManager.notify(R.string.app_name, notificationBuilder.build());

        // 次回の通知に向けアラームセット
        AlarmManager amManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT cancels any earlier broadcast PendingIntent with request code 0
        // before creating a new one, so re-arming leaves a single alarm aimed at this receiver.
        PendingIntent notifyActionPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, ClaconBroadcastReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
        // RTC fires at wall-clock time but does not wake a sleeping device, so delivery waits for
        // the next wake-up.
        amManager.set(AlarmManager.RTC, ClaconUtl.getNextClaconTime().getTimeInMillis(), notifyActionPendingIntent);
    }

    @TargetApi(Build.VERSION_CODES.O)
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setNotificationChannel(Context context) {
        // This channel is created only through testNotification on Android O or later.
        String id = "ange";
        String name = "更新情報";
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setLightColor(Color.BLUE);
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setShowBadge(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Posts a notification and arms the next alarm immediately, without asking the server.
     */
    public void testNotification(Context context) {
        Logger.i("ClaconBroadcastReceiver", "TEST Notification");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setNotificationChannel(context);
        }
        notifyClacon(context);
    }
}
