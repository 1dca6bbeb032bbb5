package com.lantatra.f4.ange.an.gcm;

import android.content.Context;
import android.os.Build;

import com.lantatra.f4.ange.an.contants.AppUrl;
import com.lantatra.f4.ange.an.util.BackgroundLoader;
import com.lantatra.f4.ange.an.util.GCMRegistrarLowOreo;
import com.lantatra.f4.ange.an.util.GCMRegistrarOreo;
import com.lantatra.f4.ange.an.util.Misc;
import com.lantatra.f4.ange.an.util.SettingUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 登録・登録解除リクエスト用ユーティリティクラス
*/
public final class ServerUtils {

    /**
     * 登録リクエスト処理
    */
    public static boolean register(final Context context, final String regId) {

        URL url;
        try {
            // 登録リクエストURL
            url = new URL(Misc.url(AppUrl.PushNotificationRegisterPage));
            // Only a malformed URL or a failure to open the connection throws IOException here.
            // The request itself runs in the background: true says it was sent, and the flag is
            // set only when the server accepts it, so a refused registration is tried again.
            post(context, url, regId, new BackgroundLoader.Handler() {

                @Override
                public void handle(BackgroundLoader.LoadedInfo loadedInfo) {
                    if (loadedInfo == null || loadedInfo.statusCode != HttpURLConnection.HTTP_OK) {
                        return;
                    }
                    // サーバー側登録フラグON
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        GCMRegistrarOreo.setRegisteredOnServer(context, true);
                    }else {
                        GCMRegistrarLowOreo.setRegisteredOnServer(context, true);
                    }
                }
            });

            return true;

        } catch (IOException e) {
            // 送信失敗時は未登録扱い
        }

        return false;
    }

    /**
     * 登録解除リクエスト処理
    */
    public static void unregister(final Context context, final String regId) {

        URL url;
        try {
            // 登録解除リクエストURL
            url = new URL(Misc.url(AppUrl.PushNotificationRegisterPage));
            // A null ID leaves out the F4S_AND_REG_ID header, so only the game user ID is sent.
            post(context, url, null, new BackgroundLoader.Handler() {

                @Override
                public void handle(BackgroundLoader.LoadedInfo loadedInfo) {

                }
            });

            // サーバー側登録フラグOFF
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                GCMRegistrarOreo.setRegisteredOnServer(context, false);
            }else {
                GCMRegistrarLowOreo.setRegisteredOnServer(context, false);
            }

        } catch (IOException e) {
            // 送信失敗時は何もしない
        }
    }

    /**
     * リクエスト送信
    */
    private static void post(final Context context, URL url, String regId, final BackgroundLoader.Handler handler) throws IOException {

        SettingUtils setting =  new SettingUtils(context);
        final HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();

        httpCon.setRequestMethod("GET");
        httpCon.setUseCaches(false);
        httpCon.setDefaultUseCaches(false);

        // An empty ID is treated like null, and the header is omitted.
        if(regId != null && !regId.isEmpty()) {
            // 機器毎の登録ID
            httpCon.addRequestProperty("F4S_AND_REG_ID", regId);
        }

        // IOSユーザID
        httpCon.addRequestProperty("F4S_IOS_USER_ID", setting.getGameUserId());

        try {
            BackgroundLoader bgl = new BackgroundLoader(handler);
            // The handler gets the loaded result. An exception from starting the task is
            // wrapped unchecked, so it passes the IOException catch in the callers.
            bgl.execute(httpCon);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
