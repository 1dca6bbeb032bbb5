/*
 * Works out when the next clan conflict alarm falls and which message to show for it, using either
 * the current time or a fixed test time. getNextClaconTime matches three sessions a day, at 11:45,
 * 18:45 and 21:45. getNotificationMessage picks one of seven messages for the session by hour band
 * and by weekday. Both read the shared static testCurrentDate, so setting it changes both results
 * until it is set back to null.
 */
package com.lantatra.f4.ange.an.receiver;

import android.annotation.SuppressLint;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class ClaconUtl {
    // テスト用現在日時
    private static Calendar testCurrentDate;

    /** 1回目のクラコンのメッセージ */
    private static final List<String> clacon1MessageList = new LinkedList<String>();
    static {
        clacon1MessageList.add("第１クラコン開戦！今日の戦い始めです忘れずに参戦しましょう！");
        clacon1MessageList.add("第１クラコン開戦！お昼のコンフリクトタイムです！ごはんのおともにどうぞ！");
        clacon1MessageList.add("第１クラコン開戦！クランメンバーが待ってます！");
        clacon1MessageList.add("第１クラコン開戦！闘う準備はいいですか？");
        clacon1MessageList.add("第１クラコン開戦！さぁあなたの力を見せてください！");
        clacon1MessageList.add("第１クラコン開戦！勝利を目指してがんばりましょう！");
        clacon1MessageList.add("第１クラコン開戦！お昼の大バトル開始！");
    }
    /** 2回目のクラコンのメッセージ */
    private static final List<String> clacon2MessageList = new LinkedList<String>();
    static {
        clacon2MessageList.add("第2クラコン開戦！帰宅前に熱いバトルをどうぞ！");
        clacon2MessageList.add("第2クラコン開戦！クランメンバーと連携せよ！");
        clacon2MessageList.add("第2クラコン開戦！あなたの攻撃で勝利を掴め！");
        clacon2MessageList.add("第2クラコン開戦！まだ見ぬ敵と激突せよ！");
        clacon2MessageList.add("第2クラコン開戦！お夕飯前にクラコン1戦忘れずに！");
        clacon2MessageList.add("第2クラコン開戦！絶対に負けないでください！");
        clacon2MessageList.add("第2クラコン開戦！戦士たちよその戦いに刮目せよ！");
    }
    /** 3回目のクラコンのメッセージ */
    private static final List<String> clacon3MessageList = new LinkedList<String>();
    static {
        clacon3MessageList.add("第3クラコン開戦！本日最後のコンフリクト開戦中！");
        clacon3MessageList.add("第3クラコン開戦！就寝前に大バトル！！");
        clacon3MessageList.add("第3クラコン開戦！有終の美を飾りましょう！");
        clacon3MessageList.add("第3クラコン開戦！強大な敵を撃破せよ！");
        clacon3MessageList.add("第3クラコン開戦！あなたの覚悟を見せてください！");
        clacon3MessageList.add("第3クラコン開戦！その力みんなのために使ってください！");
        clacon3MessageList.add("第3クラコン開戦！戦う時間です！起きてくださーい♪");
    }
    /**
     * Keys 1 to 3 map to the session lists, and each list holds seven messages, one for each
     * weekday index 0 to 6.
     */
    private static final Map<Integer, List<String>> claconMessageMap = new HashMap<Integer, List<String>>();
    static {
        claconMessageMap.put(1, clacon1MessageList);
        claconMessageMap.put(2, clacon2MessageList);
        claconMessageMap.put(3, clacon3MessageList);
    }

    /**
     * 次回クラコン通知日時を返します。
     * @return 次回クラコン通知日時
     */
    public static Calendar getNextClaconTime() {
        Calendar currentDate;
        if(ClaconUtl.testCurrentDate != null) {
            // テスト用
            currentDate = ClaconUtl.testCurrentDate;
        }
        else {
            // Calendar.getInstance uses the device's default time zone, and the locale does not
            // change the hour fields read here.
            currentDate = Calendar.getInstance(Locale.JAPAN);
        }
        // クラコンの予定
        // 1回目) 11:45
        Calendar clacon1Time = Calendar.getInstance(Locale.JAPAN);
        // set leaves the millisecond field as getInstance filled it, so these times are not on
        // exact second boundaries.
        clacon1Time.set(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DATE), 11, 45, 0);
        // 2回目) 18:45
        Calendar clacon2Time = Calendar.getInstance(Locale.JAPAN);
        clacon2Time.set(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DATE), 18, 45, 0);
        // 3回目) 21:45
        Calendar clacon3Time = Calendar.getInstance(Locale.JAPAN);
        clacon3Time.set(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DATE), 21, 45, 0);
        // Example: at 19:00 the first two comparisons fail and 21:45 today is returned. At 22:00
        // all three fail and the next-day branch runs.
        if(currentDate.compareTo(clacon1Time) < 0) {
            // 現在時刻が1回目のクラコン前
            return clacon1Time;
        }
        else if(currentDate.compareTo(clacon2Time) < 0) {
            // 現在時刻が2回目のクラコン前
            return clacon2Time;
        }
        else if(currentDate.compareTo(clacon3Time) < 0) {
            // 現在時刻が3回目のクラコン前
            return clacon3Time;
        }
        else {
            // 次回通知日時を明日の1回目にセット
            clacon1Time.add(Calendar.HOUR, 24);
            // Adding 24 hours to today's 11:45 gives 11:45 tomorrow when no daylight-saving shift
            // falls in between.
            return clacon1Time;
        }
    }

    /**
     * テスト用のシステム時刻を設定します。
     * @param currentDate テスト用の現在日時
     */
    @Deprecated
    public static void setTestCurrentDate(Calendar currentDate) {
        // Passing null returns both methods to the real clock.
        testCurrentDate = currentDate;
    }

    /**
     * 通知メッセージを取得します。
     * @return 通知メッセージ
     */
    public static String getNotificationMessage() {
        Calendar currentDate;
        if(ClaconUtl.testCurrentDate != null) {
            // テスト用
            currentDate = ClaconUtl.testCurrentDate;
        }
        else {
            currentDate = Calendar.getInstance(Locale.JAPAN);
        }
        int dayOfWeek = currentDate.get(Calendar.DAY_OF_WEEK);
        // Stays 0 for Monday, the one weekday not handled below.
        int messageIndex = 0;
        int hour = currentDate.get(Calendar.HOUR_OF_DAY);
        int claconIndex;
        // The hour bands are wider than the alarm slots. Alarms at 11:45, 18:45 and 21:45 read
        // hours 11, 18 and 21, giving sessions 1, 2 and 3.
        if(hour < 14) {
            // 第１クラコン開戦
            claconIndex = 1;
        }
        else if(hour < 21) {
            // 第2クラコン開戦
            claconIndex = 2;
        }
        else {
            // 第3クラコン開戦
            claconIndex = 3;
        }
        // 曜日でメッセージを選択
        if(dayOfWeek == Calendar.TUESDAY) {
            messageIndex = 1;
        }
        else if(dayOfWeek == Calendar.WEDNESDAY) {
            messageIndex = 2;
        }
        else if(dayOfWeek == Calendar.THURSDAY) {
            messageIndex = 3;
        }
        else if(dayOfWeek == Calendar.FRIDAY) {
            messageIndex = 4;
        }
        else if(dayOfWeek == Calendar.SATURDAY) {
            messageIndex = 5;
        }
        else if(dayOfWeek == Calendar.SUNDAY) {
            messageIndex = 6;
        }
        // Example: Wednesday at 18:45 gives session 2 and index 2, which is the third message of
        // the second list.
        return claconMessageMap.get(claconIndex).get(messageIndex);
    }

}
