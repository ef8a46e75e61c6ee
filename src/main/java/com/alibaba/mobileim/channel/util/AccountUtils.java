/*
 * String helpers for account ids whose first 8 characters are a site prefix; they test for, add,
 * strip and swap the two known prefixes.
 */
package com.alibaba.mobileim.channel.util;

import android.text.TextUtils;

/**
 * 账号前缀规则: 8个字母的站点前缀 + 短账号
 */
public class AccountUtils {
	public static final String CNTAOBAO = "cntaobao";
	public static final String CNHHUPAN = "cnhhupan";

	public static boolean isSupportP2PImAccount(String userId) {
		// The length must exceed 8, so a bare prefix with nothing after it is not accepted.
		return userId != null && userId.length() > 8 && (userId.startsWith(CNTAOBAO) || userId.startsWith(CNHHUPAN));
	}

	public static String addCnhHupanPrefix(String userId) {
		if (TextUtils.isEmpty(userId) || isSupportP2PImAccount(userId)) {
			return userId;
		}
		// Example: "abc" becomes CNHHUPAN + "abc"; prefixed, empty or null input comes back
		// unchanged.
		return CNHHUPAN + userId;
	}

	public static String getShortUserID(String userId) {
		return isSupportP2PImAccount(userId) ? userId.substring(8) : userId;
	}

	public static boolean isCnTaobaoUserId(String userId) {
		return userId != null && userId.startsWith(CNTAOBAO);
	}

	public static String tbIdToHupanId(String userId) {
		// Unlike isSupportP2PImAccount there is no length test, so a bare CNTAOBAO maps to a bare
		// CNHHUPAN.
		return isCnTaobaoUserId(userId) ? CNHHUPAN + userId.substring(8) : userId;
	}

	/**
	 * 子账号 "主账号:子账号" 的主账号
	 */
	public static String getMainAccouintId(String userId) {
		if (userId == null) {
			return null;
		}
		int index = userId.indexOf(':');
		// Example: "main:sub" gives "main"; with no colon the whole id is returned.
		return index < 0 ? userId : userId.substring(0, index);
	}
}
