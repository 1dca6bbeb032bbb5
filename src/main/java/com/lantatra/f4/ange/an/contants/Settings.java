/*
 * Keys of stored settings; values are saved under name(), so renaming a constant leaves the value
 * stored under the old name unread.
 */
package com.lantatra.f4.ange.an.contants;

/**
 * 設定項目。SettingUtilsは各値をname()で保存する。
 */
public enum Settings {
	BGM_ENABLE,
	SE_ENABLE,
	ZIP_DL_VERSION,
	ZIP_DL_FILE,
	VOICE_TYPE,
	WIDGET_FLAG,
	GAME_USER_ID,
	LAST_ACCESS_URL,
	MOVIE_CHECK2,
	IS_FIRST_LAUNCH,
	BOUGHT_BUT_NOT_NOTIFY_LIST,
	NOFITIED_BUT_NOT_CONSUME_LIST,
	REWARD_QUERY,
}
