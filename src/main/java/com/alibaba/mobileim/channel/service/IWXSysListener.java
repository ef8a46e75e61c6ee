/*
 * Receives system events as a WXSysEventType value with either an int code or a text.
 */
package com.alibaba.mobileim.channel.service;

public interface IWXSysListener {
	void onWXSysListener(int type, int code);

	void onWXInfoSysListener(int type, String info);
}
