/*
 * Identity of an account as seen by the io layer: its account string and an id.
 */
package com.alibaba.mobileim.channel.service;

public interface IEgoAccount {
	String getAccount();

	String getId();
}
