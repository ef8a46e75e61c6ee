/*
 * Robolectric tests that drive IMChannel end to end: login and logout, native callbacks, network
 * broadcasts and service starts. setUp sets turnOffTcmsSo to 1, prepares and initialises
 * IMChannel, then drains the main looper so start-up work has finished. The shared events recorder
 * yields the next recorded callback as text from next(), so each test must consume events in
 * exactly the order they are produced. Native entry points in InetIO are invoked through
 * reflection, looked up by name and argument count.
 */
package com.alibaba.mobileim.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.ICommuStateListener;
import com.alibaba.mobileim.channel.service.DataNetworkManager;
import com.alibaba.mobileim.channel.service.InetIO;
import com.alibaba.mobileim.channel.service.WXContextDefault;
import com.alibaba.mobileim.channel.service.WXContextManager;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mtl.appmonitor.AppMonitor;
import com.alibaba.tcms.service.TCMSService;
import com.alibaba.wxlib.exception.WXRuntimeException;
import com.alibaba.wxlib.util.Base64Util;
import com.alibaba.wxlib.util.SysUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChannelLoginTest {
	private final Events events = new Events();

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		// Set before prepare and init so that both calls already see it.
		InetIO.getInstance().turnOffTcmsSo = 1;
		IMChannel.prepare(app, WXType.WXEnvType.online, "", 2, "test");
		IMChannel.init();
		// Runs the work that init posted to the main looper before each test body starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Puts the same secret in every credential field so that any password type finds it, and sends
	 * callbacks to the shared recorder.
	 */
	private LoginParam param(WXType.WXPwdType type, String secret) {
		LoginParam p = new LoginParam();
		p.setPwdType(type);
		p.setPassword(secret);
		p.setToken(secret);
		p.setSsoParam(secret);
		p.setListener(events);
		return p;
	}

	@Test
	public void loginAndLogoutGoThroughNative() throws Exception {
		// The id has a trailing space; the success event and the dump show it trimmed.
		EgoAccount account = IMChannel.createEgoAccount("cnhhupanbob ");
		account.login(param(WXType.WXPwdType.password, "pw"));
		assertEquals("logining", events.next());
		// A successful login yields a logining event, then a success event that repeats the id
		// three times.
		assertEquals("success cnhhupanbob cnhhupanbob cnhhupanbob", events.next());
		assertEquals(1, account.getLoginState());
		assertTrue(account.getLoginToken().length() > 0);
		// Server time is in seconds and must be within 5 of the local clock.
		assertTrue(Math.abs(account.getServerTime() - System.currentTimeMillis() / 1000) < 5);
		StringWriter dump = new StringWriter();
		InetIO.getInstance().dump(null, new PrintWriter(dump), new String[0]);
		// The InetIO dump must show login status 1 for the account, followed by its LoginParam
		// with password type and app id 2.
		assertTrue(dump.toString(), dump.toString().contains("cnhhupanbob login status:1\n    LoginParam [pwdType=password, appId=2,"));

		account.logout();
		assertEquals("logout", events.next());
		assertEquals(0, account.getLoginState());

		// An empty password fails with code 1 and leaves no login token.
		account.login(param(WXType.WXPwdType.password, ""));
		assertEquals("logining", events.next());
		assertEquals("fail cnhhupanbob 1", events.next());
		assertNull(account.getLoginToken());

		// An ssoToken that is not JSON fails with -3 and no logining event comes before it, unlike
		// the empty-password case.
		account.login(param(WXType.WXPwdType.ssoToken, "{bad"));
		assertEquals("fail cnhhupanbob -3", events.next());
		// A second account logging in with a JSON ticket succeeds on its own.
		IMChannel.createEgoAccount("cnhhupanrhea").login(param(WXType.WXPwdType.ssoToken, "{\"ticket\":\"first-rhea\"}"));
		assertEquals("logining", events.next());
		assertEquals("success cnhhupanrhea cnhhupanrhea cnhhupanrhea", events.next());
		// A key=value ticket is also rejected with -3, again with no logining event.
		IMChannel.createEgoAccount("cnhhupannope").login(param(WXType.WXPwdType.ssoToken, "ticket=nope"));
		assertEquals("fail cnhhupannope -3", events.next());

		// registerWxBinder is private, so it is reached by reflection. Given an empty LoginParam
		// it must throw WXRuntimeException, which reflection wraps in InvocationTargetException.
		Method bind = InetIO.class.getDeclaredMethod("registerWxBinder", WXContextDefault.class, LoginParam.class);
		bind.setAccessible(true);
		try {
			bind.invoke(InetIO.getInstance(), WXContextManager.getInstance().getWXContext("cnhhupanbob"), new LoginParam());
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof WXRuntimeException);
		}
	}

	@Test
	public void everyPasswordTypeLogsIn() throws Exception {
		EgoAccount account = IMChannel.createEgoAccount("cnhhupanann");
		// Every WXPwdType must log in. ssoToken gets a JSON secret because non-JSON tokens fail
		// with -3, as the previous test shows.
		for (WXType.WXPwdType type : WXType.WXPwdType.values()) {
			account.login(param(type, type == WXType.WXPwdType.ssoToken ? "{\"a\":1}" : "secret"));
			assertEquals(type.name(), "logining", events.next());
			assertEquals(type.name(), "success cnhhupanann cnhhupanann cnhhupanann", events.next());
		}
	}

	private static void callFromNative(String name, Object... args) throws Exception {
		for (Method m : InetIO.class.getDeclaredMethods()) {
			// The first declared method with a matching name and argument count wins; parameter
			// types are not compared.
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				// getModifiers() % 16 >= 8 tests the STATIC bit, since bits 0 to 3 are public,
				// private, protected and static. Private static gives 2 + 8 = 10, so the receiver
				// is null; private instance gives 2, so the singleton is used.
				m.invoke(m.getModifiers() % 16 >= 8 ? null : InetIO.getInstance(), args);
				return;
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void serverCallbacksReachTheAccount() throws Exception {
		EgoAccount account = IMChannel.createEgoAccount("cnhhupancat");
		account.login(param(WXType.WXPwdType.password, "pw"));
		// Discards the logining and success events from the login above.
		events.next();
		events.next();
		// Native callbacks name accounts by their encoded id.
		String encoded = Base64Util.fetchEcodeLongUserId("cnhhupancat");

		// A ChannelUsed update produces no event, so the next event seen is the renewal_session
		// update.
		callFromNative("updateData", encoded, "u", "ChannelUsed", "1");
		callFromNative("updateData", encoded, "u", "renewal_session", "s1");
		assertEquals("update renewal_session=s1", events.next());
		final String[] debug = new String[1];
		// connstatus updates go to the debug data handler as "title:data", not to the events
		// recorder.
		IMChannel.setDebugDataHandler((title, data) -> debug[0] = title + ":" + data);
		callFromNative("updateData", encoded, "u", "connstatus", "up");
		assertEquals("connstatus:up", debug[0]);
		// The counter is read before the call, so the test checks only that it rose by one.
		int decrypt = AppMonitor.getCommitCount("counter", "Native_Message", "DecryptError");
		callFromNative("updateData", encoded, "u", "DecryptError", "");
		assertEquals(decrypt + 1, AppMonitor.getCommitCount("counter", "Native_Message", "DecryptError"));

		// This call does not return until the started TCMSService has handled its command, so it
		// runs on its own thread while the test plays the service.
		Thread setPrivate = new Thread(() -> {
			try {
				callFromNative("updateData", encoded, "u", "key_setPrivate", "");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		setPrivate.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent command = null;
		// Polls up to 50 times, 50 ms apart (about 2.5 s), for the service start that the callback
		// issues.
		for (int i = 0; i < 50 && command == null; i++) {
			Thread.sleep(50);
			command = shadowOf(app).getNextStartedService();
		}
		assertEquals("xpushnative://xpush/getChannelNo?refresh=1", command.getStringExtra("command"));
		// Building and starting TCMSService with that intent lets the waiting thread finish;
		// afterwards the shared channel domain must be stored as 3.
		Robolectric.buildService(TCMSService.class, command).create().startCommand(0, 1);
		setPrivate.join(5000);
		assertFalse(setPrivate.isAlive());
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt(SysUtil.SHARE_CHANNEL_DOMAIN, 0));

		// A reconnect success reaches the login listener as a reconn event.
		callFromNative("reconnLoginSuccess", encoded, "u", 0L);
		assertEquals("reconn", events.next());

		final List<String> pushed = new ArrayList<>();
		account.setPushHandler((tribeId, msgs) -> pushed.add(tribeId + " " + msgs.get(0).getAuthorId() + " "
				+ msgs.get(0).getContent() + " " + msgs.get(0).getMsgId() + " " + msgs.get(0).getTime()));
		String packet = "{\"tribeId\":7,\"msgs\":[{\"authorId\":\"cnhhupandan\",\"content\":\"hi\",\"time\":9}]}";
		// Simulates a pushed tribe message. The JSON has no msgId, so the final 42L argument shows
		// up as the message id, while the time 9 comes from the JSON.
		callFromNative("doAction", encoded, "u", 0x01010001, packet.getBytes(), 0, 2, 42L);
		assertEquals("[7 cnhhupandan hi 42 9]", pushed.toString());

		final int[] loggedOut = new int[1];
		IMChannel.addAccountChangeListener(() -> loggedOut[0]++);
		// This command with an empty body must notify the account change listeners exactly once.
		callFromNative("doAction", encoded, "u", 0x01020005, new byte[0], 0, 2, 0L);
		assertEquals(1, loggedOut[0]);

		final Object[] answer = new Object[1];
		// The answer is checked right after asyncCall without waiting, so here the call must
		// complete synchronously and echo the request bytes back.
		SocketChannel.getInstance().asyncCall(account, 5, "ping".getBytes(), new IWxCallback() {
			public void onSuccess(Object... result) {
				answer[0] = new String((byte[]) result[0]);
			}

			public void onProgress(int progress) {
			}

			public void onError(int code, String info) {
				answer[0] = code;
			}
		});
		assertEquals("ping", answer[0]);
	}

	@Test
	public void serviceAndNetworkEventsReachListeners() throws Exception {
		final List<String> seen = new ArrayList<>();
		IMChannel.addServiceConnectListener(() -> seen.add("connected"));
		ICommuStateListener commu = new ICommuStateListener() {
			public void onCommuTypeChange(WXType.WXCommuType type) {
				seen.add("type " + type);
			}

			public void onCommuStrengthChange(int strength) {
				seen.add("strength " + strength);
			}
		};
		IMChannel.addCommuStateListener(commu);
		// 接收器在进程里只注册一次, 这个测试的Application要重新注册
		Field registered = DataNetworkManager.class.getDeclaredField("mRegistered");
		registered.setAccessible(true);
		registered.setBoolean(DataNetworkManager.getInstance(), false);
		// Re-running init registers the receiver again. The connect callback is posted to the main
		// looper, so the list stays empty until the looper is idled.
		IMChannel.init();
		assertTrue(seen.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[connected]", seen.toString());
		Application app = RuntimeEnvironment.getApplication();
		// Calling onReceive directly delivers a connectivity change, which must be reported as
		// type mobile.
		DataNetworkManager.getInstance().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("type mobile", seen.get(1));
		// A real broadcast goes through the registered receiver, so the looper must be drained.
		// RSSI -61 is mapped with calculateSignalLevel over 5 levels, and the entry is removed so
		// the later size check counts only two entries.
		app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -61));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("strength " + WifiManager.calculateSignalLevel(-61, 5), seen.remove(2));
		IMChannel.removeCommuStateListener(commu);
		DataNetworkManager.getInstance().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// After the listener is removed, a new connectivity change adds nothing: the list still
		// holds only connected and type mobile.
		assertEquals(2, seen.size());

		// turnOffTcmsSo is 0 only while an Activity is set up; that setup must start a service
		// whose command is clearWearyCheck.
		InetIO.getInstance().turnOffTcmsSo = 0;
		Robolectric.buildActivity(Activity.class).setup();
		InetIO.getInstance().turnOffTcmsSo = 1;
		Intent started = null;
		// Same polling as above, waiting at most about 2.5 s.
		for (int i = 0; i < 50 && started == null; i++) {
			Thread.sleep(50);
			started = shadowOf(app).getNextStartedService();
		}
		assertEquals("xpushnative://xpush/clearWearyCheck?", started.getStringExtra("command"));
	}
}
