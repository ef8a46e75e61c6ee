/*
 * Test IChannelListener that turns each callback into a short text line in a blocking queue, so a
 * test can wait on next() and compare strings. Only the account, uid, nick or error code that
 * assertions need are kept.
 */
package com.alibaba.mobileim.channel;

import com.alibaba.mobileim.channel.service.IChannelListener;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records what the channel tells a caller, one line per call, and waits for the next one. */
class Events implements IChannelListener {
	final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

	/**
	 * Returns null after 5 seconds with no event, so a missing callback shows up as a failed
	 * comparison rather than a hang.
	 */
	String next() throws InterruptedException {
		return queue.poll(5, TimeUnit.SECONDS);
	}

	public void doLogining() {
		queue.add("logining");
	}

	public void loginSuccess(String a, String uid, String[] srvs, String p3, String p4, String p5, String nick, String p7, long t) {
		queue.add("success " + a + " " + uid + " " + nick);
	}

	public void loginFail(String a, int code, String err, String ver, String url) {
		queue.add("fail " + a + " " + code);
	}

	public void reconnLoginSuccess() {
		queue.add("reconn");
	}

	public void onUpdateData(String a, String userId, String key, String value) {
		queue.add("update " + key + "=" + value);
	}

	public void logout() {
		queue.add("logout");
	}
}
