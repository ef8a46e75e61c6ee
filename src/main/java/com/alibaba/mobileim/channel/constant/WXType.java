/*
 * Groups enums whose int or byte values leave the process: pwdType values go into LoginParam's
 * Parcel and net_state events carry WXCommuType values, so the numbers must not change. The int
 * lookups never return null and fall back to a default instead.
 */
package com.alibaba.mobileim.channel.constant;

public class WXType {
	public enum WXEnvType {
		online(0), daily(1), pre(2), sandbox(3), test(4);

		private final int value;

		WXEnvType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Unknown values give online; for example, valueOf(7) returns online.
		 */
		public static WXEnvType valueOf(int value) {
			for (WXEnvType t : values()) {
				if (t.value == value) {
					return t;
				}
			}
			return online;
		}
	}

	public enum WXDevType {
		androidphone((byte) 1);

		private final byte value;

		WXDevType(byte value) {
			this.value = value;
		}

		public byte getValue() {
			return value;
		}
	}

	public enum WXSysEventType {
		service_state(0), net_state(1), net_strength(2), account_login(3), account_logout(4);

		private final int value;

		WXSysEventType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum WXCommuType {
		none(0), wifi(1), mobile(2);

		private final int value;

		WXCommuType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Unknown values map to none.
		 */
		public static WXCommuType valueOf(int value) {
			for (WXCommuType t : values()) {
				if (t.value == value) {
					return t;
				}
			}
			return none;
		}
	}

	public enum WXPwdType {
		password(0), auth(1), token(2), ssoToken(3), openimid(4), openimToken(5), trust_token(6);

		private final int value;

		WXPwdType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Unknown values map to password, so unparcelling a LoginParam never yields a null
		 * pwdType.
		 */
		public static WXPwdType valueOf(int value) {
			for (WXPwdType t : values()) {
				if (t.value == value) {
					return t;
				}
			}
			return password;
		}
	}
}
