/*
 * Builds and splits account ids that carry an eight-character site prefix.
 */
package com.alibaba.mobileim.utility;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.util.AccountUtils;

public class AccountInfoTools {
	/**
	 * 站点前缀（8个小写字母，如cntaobao）作appKey时就是前缀，其他appKey的账号前缀为cnhhupan
	 */
	public static String getPrefix(String appKey) {
		if (TextUtils.isEmpty(appKey)) {
			return "";
		}
		// "cn" plus six lowercase letters is eight characters, the same length getPrefixOfUserId
		// cuts. Any other key, such as "abc", maps to "cnhhupan".
		return appKey.matches("cn[a-z]{6}") ? appKey : "cnhhupan";
	}

	/** 带站点前缀的账号的前缀，没有前缀时为"" */
	public static String getPrefixOfUserId(String userId) {
		return AccountUtils.isSupportP2PImAccount(userId) ? userId.substring(0, 8) : "";
	}

	public static String getLongUserId(String appKey, String userId) {
		// Example: ("cntaobao", "user1") gives "cntaobaouser1", and an empty appKey leaves userId
		// unchanged.
		return getPrefix(appKey) + userId;
	}
}
