/*
 * Reward response prefixes; since none starts with another, testing each code as a prefix finds at
 * most one match, in any order.
 */
package com.lantatra.f4.ange.an.contants;

/**
 * RewardNotificationPageの応答の先頭に付く結果コード。どのコードも他のコードで始まらない。
 */
public enum ResultCode {
	REWARD_DUPLICATE_CODE("REWARD_DUPLICATE"),
	REWARD_INVALID_CODE("REWARD_INVALID"),
	PLAYBIT_COMPLETE("PLAYBIT_COMPLETE"),
	PLAYBIT_DUPLICATE("PLAYBIT_DUPLICATE"),
	PLAYBIT_ERROR("PLAYBIT_ERROR");

	public final String code;

	ResultCode(String code) {
		this.code = code;
	}
}
