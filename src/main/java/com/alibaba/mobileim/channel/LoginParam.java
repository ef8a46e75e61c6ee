/*
 * Holds the credentials and client details for one login and can travel in a Parcel. appId is
 * copied from IMChannel when the object is built, while the OS, version, device and allot values
 * are computed on every call rather than stored. writeToParcel and CREATOR must stay in step: four
 * ints, then one string array in fixed order, then the attrs map. The listener is never written
 * and comes back null.
 */
package com.alibaba.mobileim.channel;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.service.IChannelListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录参数; 监听者不随Parcel传递
 */
public class LoginParam implements Parcelable {
	/**
	 * Read once at construction, so a later change to IMChannel's app id does not reach params
	 * already built.
	 */
	private int appId = IMChannel.getAppId();
	private WXType.WXPwdType pwdType = WXType.WXPwdType.password;
	private String password;
	private String token;
	private String ssoParam;
	private String authCode;
	private String authUrl;
	private String lastIp;
	private String uuid;
	private String allotUrl;
	private String extraData;
	private String sessionId;
	private String secret;
	private int accountType;
	private int tcpChannelType;
	private HashMap<String, String> attrs;
	/**
	 * Public, and written to the Parcel as the last string slot, unlike the listener.
	 */
	public String mClientId;
	private IChannelListener listener;

	public LoginParam() {
	}

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public WXType.WXPwdType getPwdType() {
		return pwdType;
	}

	public void setPwdType(WXType.WXPwdType pwdType) {
		this.pwdType = pwdType;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSsoParam() {
		return ssoParam;
	}

	public void setSsoParam(String ssoParam) {
		this.ssoParam = ssoParam;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getAuthUrl() {
		return authUrl;
	}

	public void setAuthUrl(String authUrl) {
		this.authUrl = authUrl;
	}

	public String getLastIp() {
		return lastIp;
	}

	public void setLastIp(String lastIp) {
		this.lastIp = lastIp;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getAllotUrl() {
		return allotUrl;
	}

	public void setAllotUrl(String allotUrl) {
		this.allotUrl = allotUrl;
	}

	public String getExtraData() {
		return extraData;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getSecret() {
		return secret;
	}

	/**
	 * The public API sets session id and secret only as a pair.
	 */
	public void setSession(String sessionId, String secret) {
		this.sessionId = sessionId;
		this.secret = secret;
	}

	public int getAccountType() {
		return accountType;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}

	/**
	 * 1: 共用tcms的通道
	 */
	public int getTCPChannelType() {
		return tcpChannelType;
	}

	public void setTCPChannelType(int tcpChannelType) {
		this.tcpChannelType = tcpChannelType;
	}

	public Map<String, String> getAttrs() {
		return attrs;
	}

	public void setAttrs(HashMap<String, String> attrs) {
		this.attrs = attrs;
	}

	public IChannelListener getListener() {
		return listener;
	}

	public void setListener(IChannelListener listener) {
		this.listener = listener;
	}

	public String getOsType() {
		return "android";
	}

	public String getOsVer() {
		return Build.VERSION.RELEASE;
	}

	public String getWxVersion() {
		return IMChannel.getIMVersion();
	}

	/**
	 * Returns androidphone, whose value is 1.
	 */
	public byte getDevType() {
		return WXType.WXDevType.androidphone.getValue();
	}

	/**
	 * The environment's numeric value as a byte, or 0 when IMChannel has no environment, which is
	 * the same value online carries.
	 */
	public byte getAllotType() {
		WXType.WXEnvType env = IMChannel.getEnvType();
		return (byte) (env == null ? 0 : env.getValue());
	}

	/**
	 * Lists the type and numeric fields plus uuid and lastIp; password, token, secret and the
	 * other strings are left out of the text.
	 */
	@Override
	public String toString() {
		return "LoginParam [pwdType=" + pwdType + ", appId=" + appId + ", accountType=" + accountType + ", tcpChannelType="
				+ tcpChannelType + ", uuid=" + uuid + ", lastIp=" + lastIp + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * This order is the wire format: appId, pwdType as its int value, accountType, tcpChannelType,
	 * the twelve strings, then attrs as a Serializable. A new field has to be added at the same
	 * place in both methods.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(appId);
		dest.writeInt(pwdType.getValue());
		dest.writeInt(accountType);
		dest.writeInt(tcpChannelType);
		dest.writeStringArray(new String[] { password, token, ssoParam, authCode, authUrl, lastIp, uuid, allotUrl,
				extraData, sessionId, secret, mClientId });
		dest.writeSerializable(attrs);
	}

	@SuppressWarnings("unchecked")
	public static final Creator<LoginParam> CREATOR = new Creator<LoginParam>() {
		@Override
		public LoginParam createFromParcel(Parcel in) {
			LoginParam p = new LoginParam();
			p.appId = in.readInt();
			// An int with no matching WXPwdType comes back as password through WXPwdType.valueOf.
			p.pwdType = WXType.WXPwdType.valueOf(in.readInt());
			p.accountType = in.readInt();
			p.tcpChannelType = in.readInt();
			// Indexes 0 to 11 mirror the array order written in writeToParcel; the listener is not
			// restored.
			String[] s = in.createStringArray();
			p.password = s[0];
			p.token = s[1];
			p.ssoParam = s[2];
			p.authCode = s[3];
			p.authUrl = s[4];
			p.lastIp = s[5];
			p.uuid = s[6];
			p.allotUrl = s[7];
			p.extraData = s[8];
			p.sessionId = s[9];
			p.secret = s[10];
			p.mClientId = s[11];
			p.attrs = (HashMap<String, String>) in.readSerializable();
			return p;
		}

		@Override
		public LoginParam[] newArray(int size) {
			return new LoginParam[size];
		}
	};
}
