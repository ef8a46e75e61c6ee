/*
 * Covers the push side. Preparing with TCMS switched on in the daily environment stores TCMS_ENV
 * and starts ListenerService. push() then feeds that service NOTICE_TYPE intents as a receiver
 * would, so the test can watch which listeners are called and which preferences change. The seen
 * list records every callback in order.
 */
package com.alibaba.mobileim.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.service.InetIO;
import com.alibaba.tcms.PushListener;
import com.alibaba.tcms.service.ListenerService;
import com.alibaba.wxlib.util.SysUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelPushTest {
	private final List<String> seen = new ArrayList<>();

	/**
	 * Builds a new ListenerService for each message with the intent as its start intent;
	 * startCommand(0, 1) hands it to onStartCommand.
	 */
	private void push(String content) {
		Intent it = new Intent("com.alibaba.tcms.TCMSRECEIVER");
		it.putExtra("xpush_type", "NOTICE_TYPE");
		it.putExtra("xpush_data", "{\"type\":1,\"content\":\"" + content + "\"}");
		Robolectric.buildService(ListenerService.class, it).create().startCommand(0, 1);
	}

	@Test
	public void tcmsPrepareAndCustomPushData() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// TCMS is on only for this prepare call and is switched off right after.
		InetIO.getInstance().turnOffTcmsSo = 0;
		IMChannel.prepare(app, WXType.WXEnvType.daily, "appkey", 2, "cid");
		InetIO.getInstance().turnOffTcmsSo = 1;
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("TCMS_ENV", -1));
		Intent started = null;
		// The service start is asynchronous. Drain started services every 50 ms, up to 50 times,
		// keeping the one with the TCMSRECEIVER action.
		for (int i = 0; i < 50 && started == null; i++) {
			Thread.sleep(50);
			for (Intent it = shadowOf(app).getNextStartedService(); it != null; it = shadowOf(app).getNextStartedService()) {
				if ("com.alibaba.tcms.TCMSRECEIVER".equals(it.getAction())) {
					started = it;
				}
			}
		}
		assertEquals("com.alibaba.tcms.service.ListenerService", started.getComponent().getClassName());

		// With a client id set, the first activeim reports cid1 through onClientIdUpdate, the
		// second goes to the custom data listener, and other content goes to onCustomPushData. The
		// expected list pins this order.
		IMChannel.sClientId = "cid1";
		IMChannel.setPushListener(new PushListener() {
			public void onServiceStatus(boolean enable) {
			}

			public void onCustomPushData(Context context, String content) {
				seen.add("app " + content);
			}

			public void onClientIdUpdate(String cid) {
				seen.add("cid " + cid);
			}
		});
		IMChannel.setCustomDataListener(data -> seen.add("custom " + data));
		push("activeim");
		push("activeim");
		push("hello");
		assertEquals("[cid cid1, custom activeim, app hello]", seen.toString());

		// Content of the form signature:command: changes settings. setChannelPrivate stores 3 in
		// SHARE_CHANNEL_DOMAIN, setChannelPublic stores 2, and disableXpushLogin clears
		// config_offlinemsg_xpush.
		push(SysUtil.sSignature + ":setChannelPrivate:");
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt(SysUtil.SHARE_CHANNEL_DOMAIN, 0));
		push(SysUtil.sSignature + ":setChannelPublic:");
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt(SysUtil.SHARE_CHANNEL_DOMAIN, 0));
		push(SysUtil.sSignature + ":disableXpushLogin:");
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("config_offlinemsg_xpush", true));
		// setChannelPublic(false) leaves the same value 3 as the private command.
		IMChannel.setChannelPublic(false);
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt(SysUtil.SHARE_CHANNEL_DOMAIN, 0));
	}
}
