/*
 * Callback for an account logging out.
 */
package com.alibaba.mobileim.channel.event;

public interface IAccountChangeListener {
	void onAccountLogOut();
}
