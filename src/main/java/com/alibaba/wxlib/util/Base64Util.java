/*
 * Converts user ids to and from a marked form: "~" followed by URL-safe, unwrapped base64 of the
 * id's UTF-8 bytes.
 */
package com.alibaba.wxlib.util;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 账号与native层之间的编码形式: "~" + base64; 已编码的不再编码, 未编码的不再解码
 */
public class Base64Util {
	private static final String MARK = "~";
	private static final int FLAGS = Base64.NO_WRAP | Base64.URL_SAFE;

	public static String fetchEcodeLongUserId(String userId) {
		// Null, empty or already-marked ids come back unchanged, so encoding twice adds nothing; a
		// raw id that happens to start with "~" is never encoded.
		if (TextUtils.isEmpty(userId) || userId.startsWith(MARK)) {
			return userId;
		}
		return MARK + Base64.encodeToString(userId.getBytes(StandardCharsets.UTF_8), FLAGS);
	}

	public static String fetchDecodeLongUserId(String userId) {
		// Only marked ids are decoded; all others pass through unchanged.
		if (TextUtils.isEmpty(userId) || !userId.startsWith(MARK)) {
			return userId;
		}
		return new String(Base64.decode(userId.substring(1), FLAGS), StandardCharsets.UTF_8);
	}
}
