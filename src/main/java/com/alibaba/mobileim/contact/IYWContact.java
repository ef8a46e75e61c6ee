/*
 * A contact identified by a user id together with an app key.
 */
package com.alibaba.mobileim.contact;

public interface IYWContact {
	String getUserId();

	String getAppKey();
}
