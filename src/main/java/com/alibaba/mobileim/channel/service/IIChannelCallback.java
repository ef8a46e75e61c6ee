/*
 * Reply to one asyncCall: response bytes on success, or an error code with the original request
 * bytes.
 */
package com.alibaba.mobileim.channel.service;

public interface IIChannelCallback {
	void ResponseSuccess(int cmdid, byte[] rspData);

	void ResponseFail(int cmdid, int errcode, byte[] reqData);
}
