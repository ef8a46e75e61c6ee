/*
 * Drives channel start-up against a LocalServer on loopback. setUp stores canned answers for the
 * degrade and hotpatch paths; each test then calls IMChannel.prepare and checks three things: the
 * requests the server logged, the preferences and files written, and the callbacks fired. Every
 * test starts with turnOffTcmsSo at 1. tearDown stops the server and resets IMChannel.DEBUG, which
 * the last test turns on.
 */
package com.alibaba.mobileim.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.service.InetIO;
import com.alibaba.util.IMUtilConfig;
import com.alibaba.wxlib.log.DumpCenter;
import com.alibaba.wxlib.util.SimpleKVStore;
import com.alibaba.wxlib.util.SysUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelPrepareTest {
	private Application app;
	/**
	 * Created fresh for each test. Its constructor rewrites config_http_domain_online, so prepare
	 * has to run after setUp for requests to reach this server.
	 */
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		SysUtil.setApplication(app);
		Map<String, String> answers = new HashMap<>();
		// sdkEnable 0 and wxEnable 1 come back later as the "0,1" degrade notification and as the
		// two status getters in the first test.
		answers.put("degrade", "{\"sdkEnable\":0,\"wxEnable\":1,\"crashLimit\":2}");
		// Flag 0 is Base64.DEFAULT. The test expects version 5 to end up in
		// im_package_patch_version and in the patch file name.
		answers.put("hotpatch", "{\"version\":5,\"patch\":\"" + Base64.encodeToString("PATCH".getBytes(), 0) + "\"}");
		server = new LocalServer(app, answers);
		InetIO.getInstance().turnOffTcmsSo = 1;
	}

	@After
	public void tearDown() {
		server.stop();
		IMChannel.DEBUG = false;
	}

	@Test
	public void prepareFetchesStrategyPatchAndUploadsCrash() throws Exception {
		// A pending dump name makes prepare post it to /crash. The preference is expected to be
		// empty afterwards.
		SimpleKVStore.setStringPrefs("crash_dump_name", "dump1");
		final LinkedBlockingQueue<String> change = new LinkedBlockingQueue<>();
		// The notification can arrive on another thread, so it goes into a blocking queue that is
		// polled with a timeout.
		IMChannel.setDegradeChangeNotify((sdk, wx) -> change.add(sdk + "," + wx));
		IMUtilConfig.sEnableHotPatch = true;
		// With appId 8 and client id cid, the expected version string ends in the client id.
		IMChannel.prepare(app, WXType.WXEnvType.online, "", 8, "cid");
		assertEquals("1.9.8_ANDROID_cid", IMChannel.getIMVersion());

		// server.next searches all logged requests for its prefix and waits about five seconds, so
		// these three requests may arrive in any order.
		assertTrue(server.next("GET /degrade?appId=8").contains("version=1.9.8_ANDROID_cid"));
		assertTrue(server.next("POST /crash?appId=8").contains("dump:dump1"));
		// The hotpatch request uses a different version string from getIMVersion; appId travels in
		// its body.
		assertTrue(server.next("GET /hotpatch?version=1.9.8_ANDROID_OPENIM&patchver=0").contains("appId=8"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The patch is stored asynchronously. Poll up to 50 times at 100 ms until the version
		// leaves its default 0.
		for (int i = 0; i < 50 && prefs.getInt("im_package_patch_version", 0) == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(5, prefs.getInt("im_package_patch_version", 0));
		assertTrue(new File(app.getFilesDir(), "hotpatch/1.9.8_5.patch").isFile());
		assertEquals("0,1", change.poll(5, TimeUnit.SECONDS));
		assertEquals(0, IMChannel.getSdkEnableStatus());
		assertEquals(1, IMChannel.getWXEnableStatus());
		assertEquals("", SimpleKVStore.getStringPrefs(app, "crash_dump_name", ""));
		// eve is queried by the short name. After one crash eve may still log in immediately.
		// After a second crash with the same signature eve may not, while zed is unaffected.
		IMChannel.createEgoAccount("cnhhupaneve");
		IMChannel.onCrash(new String[] { "sig" });
		assertTrue(IMChannel.canLoginImmediately("eve"));
		IMChannel.onCrash(new String[] { "sig" });
		assertFalse(IMChannel.canLoginImmediately("eve"));
		assertTrue(IMChannel.canLoginImmediately("cnhhupanzed"));

		// appId 3 with prepareWx must throw IllegalArgumentException; fail() catches the case
		// where the call returns instead.
		try {
			IMChannel.prepareWx(app, WXType.WXEnvType.online, "", 3, "1.0", "cid");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// appId 2 with an empty client id must also throw IllegalArgumentException.
		try {
			IMChannel.prepare(app, WXType.WXEnvType.online, "", 2, "");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void inetModeFollowsSettings() {
		InetIO io = InetIO.getInstance();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// turnofftcms 0 with channel select "2" gives inet mode 3, while getInetModeConfig reports
		// the selected 2.
		prefs.edit().putInt("config_inetmode_turnofftcms", 0).putString("config_channel_select", "2").commit();
		// Each java_nGetInetMode call is preceded by turnOffTcmsSo = -1, so its result follows the
		// preferences and sTTID set just before it.
		io.turnOffTcmsSo = -1;
		assertEquals(3, io.java_nGetInetMode());
		assertEquals(2, io.getInetModeConfig());
		prefs.edit().remove("config_inetmode_turnofftcms").commit();
		// With the turnofftcms key removed and sTTID set to 600000, the mode becomes 2.
		SysUtil.sTTID = "600000";
		io.turnOffTcmsSo = -1;
		assertEquals(2, io.java_nGetInetMode());
		// Puts back the static values the other tests start with.
		SysUtil.sTTID = null;
		io.turnOffTcmsSo = 1;
	}

	@Test
	public void debugDomainCrashReportAndDump() throws Exception {
		// appId 2 here is what the crash broadcast later carries as appid.
		IMChannel.prepare(app, WXType.WXEnvType.online, "", 2, "cid");
		IMChannel.DEBUG = false;
		// With DEBUG off, setDebugDomain must throw. With DEBUG on, the switch to daily is read
		// back by getDomain and then reverted to online.
		try {
			IMChannel.setDebugDomain(app, WXType.WXEnvType.daily);
			fail();
		} catch (RuntimeException expected) {
		}
		// getWxLogDir is private and static, so it is reached by reflection and invoked with a
		// null target.
		Method logDir = InetIO.class.getDeclaredMethod("getWxLogDir");
		logDir.setAccessible(true);
		assertTrue(new File((String) logDir.invoke(null)).isDirectory());
		IMChannel.DEBUG = true;
		IMChannel.setDebugDomain(app, WXType.WXEnvType.daily);
		assertEquals(WXType.WXEnvType.daily, IMChannel.getDomain(app));
		IMChannel.setDebugDomain(app, WXType.WXEnvType.online);

		// reportException(11, name) stores the dump name for the next prepare and sends the
		// crash_info broadcast with the prepared appId.
		Method report = InetIO.class.getDeclaredMethod("reportException", int.class, String.class);
		report.setAccessible(true);
		report.invoke(null, 11, "crash.dmp");
		assertEquals("crash.dmp", SimpleKVStore.getStringPrefs(app, "crash_dump_name", ""));
		Intent crash = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.alibaba.mobileim.crash_info", crash.getAction());
		assertEquals(2, crash.getIntExtra("appid", 0));

		// Dumping "IMChannel" writes channel state. Dumping "InetIO", "uploadLog", "abc" posts a
		// file named from the last two arguments to /uploadLog.
		StringWriter out = new StringWriter();
		DumpCenter.dump(null, new PrintWriter(out), new String[] { "IMChannel" });
		assertTrue(out.toString().contains("AppCid:"));
		assertTrue(out.toString().contains("inetmode:"));
		DumpCenter.dump(null, new PrintWriter(new StringWriter()), new String[] { "InetIO", "uploadLog", "abc" });
		assertNotNull(server.next("POST /uploadLog?clientId=null&name=uploadLogabc.txt"));
	}
}
