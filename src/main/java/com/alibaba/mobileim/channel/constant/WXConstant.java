/*
 * Holds the APPID_OPENIM app id constant, 8.
 */
package com.alibaba.mobileim.channel.constant;

public class WXConstant {
	public static class APPID {
		public static final int APPID_OPENIM = 8;
	}
}
