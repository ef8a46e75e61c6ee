package com.alibaba.tcms.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;

import com.alibaba.tcms.PushDataListener;
import com.alibaba.tcms.PushListener;
import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.TCMResult;
import com.alibaba.tcms.VConnManager;
import com.alibaba.tcms.XPushManager;
import com.alibaba.tcms.client.SDKHelper;
import com.alibaba.tcms.env.EnvManager;
import com.alibaba.tcms.env.TcmsEnvType;
import com.alibaba.tcms.env.YWEnvManager;
import com.alibaba.tcms.env.YWEnvType;
import com.alibaba.tcms.network.NetworkManager;
import com.alibaba.tcms.vconn.ChannelConnectionListener;
import com.alibaba.wxlib.log.DumpCenter;
import com.alibaba.wxlib.store.PersistManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class TCMSServiceTest {
    /**
     * Action of the heartbeat alarm and its receiver. alarm() and hasReceiverForIntent both look
     * it up by this string.
     */
    private static final String HEARTBEAT = "com.alibaba.tcms.TCMSHEARTBEATACTION";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication sa = shadowOf(app);
    /**
     * Collects listener callbacks in arrival order as "status:", "data:" and "cid:" entries, each
     * ending in ";". Tests compare the whole sequence, so one extra or reordered callback fails
     * them.
     */
    private final StringBuilder log = new StringBuilder();
    private final PushListener pushListener = new PushListener() {
        public void onServiceStatus(boolean enable) { log.append("status:").append(enable).append(";"); }
        public void onCustomPushData(Context context, String content) { log.append("data:").append(content).append(";"); }
        public void onClientIdUpdate(String clientId) { log.append("cid:").append(clientId).append(";"); }
    };
    private ServiceController<TCMSService> ctl;
    private TCMSService service;

    @Before
    public void setUp() {
        // The TCMPushIO from getInstance() is shared by all tests, so a channel left open by an
        // earlier test is closed before this one starts.
        TCMPushIO.getInstance().stopPush();
    }

    @After
    public void tearDown() {
        TCMPushIO.getInstance().stopPush();
        // Lets the messages posted by stopPush run before the network manager and local handlers
        // are torn down beneath them.
        idle();
        NetworkManager.getInstance().recycle();
        LocalHandlerManager.getInstance().quit();
    }

    private static void idle() {
        // Three passes catch work that one looper posts to another looper already idled in the
        // same pass. Loopers whose threads have ended are skipped.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) shadowOf(looper).idle();
            }
        }
    }

    private static Intent cmd(String command) {
        return new Intent().putExtra("command", "xpushnative://xpush/" + command);
    }

    private TCMSService start(Intent intent) {
        // Create and the first start use startId 1. Later deliveries through send() reuse this
        // same instance with startId 2.
        ctl = Robolectric.buildService(TCMSService.class, intent).create().startCommand(0, 1);
        idle();
        // Keeps the controller for destroy() and the instance for send().
        return service = ctl.get();
    }

    private void send(Intent intent) {
        service.onStartCommand(intent, 0, 2);
        idle();
    }

    /**
     * A null command sends an intent with no "command" extra. With a null Handler, ResultReceiver
     * runs onReceiveResult on the sending thread, so any reply is already in answer[0] when send
     * returns. A null result means the service never answered.
     */
    private TCMResult<String> call(String command) {
        final Bundle[] answer = new Bundle[1];
        send((command == null ? new Intent() : cmd(command)).putExtra("receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answer[0] = resultData;
            }
        }));
        return answer[0] == null ? null : TCMResult.parse(answer[0].getString("data"));
    }

    private String lastBroadcastType() {
        java.util.List<Intent> all = sa.getBroadcastIntents();
        // Reads the newest broadcast only, and throws if nothing has been broadcast yet.
        return all.get(all.size() - 1).getStringExtra("xpush_type");
    }

    private void setNetwork(NetworkInfo info) {
        // The service only sees the change once CONNECTIVITY_ACTION is broadcast. Passing null
        // means there is no active network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    private static NetworkInfo wifi() {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    private static Field io(String name) throws Exception {
        Field field = TCMPushIO.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private PushDataListener link() throws Exception {
        // mListener is the PushDataListener the service handed to TCMPushIO. Tests call it
        // directly to fake incoming pushes and status changes.
        return (PushDataListener) io("mListener").get(TCMPushIO.getInstance());
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String command) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            // The heartbeat alarm is matched by its action, and clearWearyCheck by its "command"
            // extra. The method returns null when no alarm matches.
            if (command.equals(saved.getAction()) || command.equals(saved.getStringExtra("command"))) return alarm;
        }
        return null;
    }

    private String waitFor(File file, String text) throws Exception {
        // Polls at most 50 times at 50 ms, about 2.5 s. The content is returned even when the text
        // never showed up (or "" when the file is absent), so a failed assertion prints what was
        // actually written.
        for (int i = 0; i < 50 && !(file.exists() && new String(Files.readAllBytes(file.toPath())).contains(text)); i++) {
            Thread.sleep(50);
        }
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    // onCreate and health check, clearWearyCheck
    @Test
    public void createInitsServiceAndWearyWaitsForClearWearyCheck() {
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        YWEnvManager.prepare(app, YWEnvType.DAILY);
        start(new Intent());
        assertEquals(TcmsEnvType.DAILY, EnvManager.getInstance().getEnvType());
        // 3 is the channel status these tests see with a usable network, and 2 is what they see
        // without one.
        assertEquals(3, TCMPushIO.getInstance().getChannelStatus());
        assertNotNull(alarm(HEARTBEAT));
        assertTrue(sa.hasReceiverForIntent(new Intent(HEARTBEAT)));
        assertTrue(sa.hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        // The first start schedules no clearWearyCheck alarm.
        assertNull(alarm("xpushnative://xpush/clearWearyCheck?"));

        start(new Intent());
        TCMPushIO.getInstance().stopPush();
        // This third start follows an earlier start and a stopPush. The service then answers no
        // command until the clearWearyCheck alarm's saved intent is delivered. That intent resets
        // TCMS_START_1 and TCMS_START_2 to 0, and getServiceTime then answers with code 0.
        start(new Intent());
        assertNull(call("getServiceTime"));
        ShadowAlarmManager.ScheduledAlarm clear = alarm("xpushnative://xpush/clearWearyCheck?");
        send(shadowOf(clear.operation).getSavedIntent());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong("TCMS_START_1", -1));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong("TCMS_START_2", -1));
        assertEquals(0, call("getServiceTime").getCode());
    }

    // serviceStart from XPushManager (state when xpush logs in) and VConnManager, network change
    @Test
    public void serviceStartTellsAppsTheStateAndNetworkChangeRestartsPush() throws Exception {
        // The default network is saved so it can be restored at the end.
        NetworkInfo mobile = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        XPushManager.getInstance().init(app, "k1", pushListener);
        // XPushManager.init starts the service, and its start intent is taken from the shadow
        // application.
        start(sa.getNextStartedService());
        assertEquals(2, TCMPushIO.getInstance().getChannelStatus());
        // With no network the channel stays at 2 and the listener hears nothing.
        assertEquals("", log.toString());

        // Zeroing the interval makes the check of 270 below prove that reconnecting sets it again.
        io("mHeartbeatInterval").setInt(TCMPushIO.getInstance(), 0);
        setNetwork(wifi());
        assertEquals(3, TCMPushIO.getInstance().getChannelStatus());
        assertEquals(270, io("mHeartbeatInterval").getInt(TCMPushIO.getInstance()));
        assertEquals("status:true;", log.toString());
        // VConnManager.init starts the service once more with channel key "ck". Delivering that
        // intent while connected reports success to its listener.
        VConnManager.getInstance().init(app, "", new ChannelConnectionListener() {
            public void channelConnectSuccess() { log.append("connected;"); }
            public void channelConnectFails() { log.append("fails;"); }
        }, "ck");
        Intent start = sa.getNextStartedService();
        send(start);
        assertEquals("status:true;connected;", log.toString());

        setNetwork(null);
        assertEquals(2, TCMPushIO.getInstance().getChannelStatus());
        // The same start intent delivered with no network reports failure, and the last broadcast
        // carries the key "ck".
        send(start);
        assertEquals("status:true;connected;fails;", log.toString());
        java.util.List<Intent> all = sa.getBroadcastIntents();
        assertEquals("ck", all.get(all.size() - 1).getStringExtra("push_channel_key"));
        setNetwork(mobile);
        assertEquals(3, TCMPushIO.getInstance().getChannelStatus());
    }

    /** onDestroy ends the process; the exit is caught here */
    private String destroy() {
        // Every permission check passes, but System.exit is turned into a SecurityException that
        // carries the status, so onDestroy's exit becomes the text "exit 0". The manager is
        // removed in finally, so later code may exit normally.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) { }
            public void checkPermission(Permission perm, Object context) { }
            public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            ctl.destroy();
            // Reached only if onDestroy returns without calling exit.
            return "no exit";
        } catch (SecurityException e) {
            return e.getMessage();
        } finally {
            System.setSecurityManager(null);
        }
    }

    // serviceStop, onDestroy, also of a weary service that never initialised
    @Test
    public void serviceStopStopsAndDestroyReleasesEverything() {
        start(new Intent());
        send(cmd("serviceStop"));
        // serviceStop makes the service call stopSelf.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("exit 0", destroy());
        assertEquals(2, TCMPushIO.getInstance().getChannelStatus());
        assertFalse(sa.hasReceiverForIntent(new Intent(HEARTBEAT)));
        assertFalse(sa.hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        assertNull(alarm(HEARTBEAT));

        start(new Intent());
        start(new Intent());
        assertEquals("exit 0", destroy());
    }

    // answers through the ResultReceiver
    @Test
    public void commandsAnswerThroughTheReceiver() {
        start(new Intent());
        // The client ID returned must equal the one TCMPushIO holds for k1.
        assertEquals(TCMPushIO.getInstance().getClientId(app, "k1"), call("getClientId?appKey=k1").getData());
        // Tag sets come back as list text: setting a and b gives "[a, b]", and removing a leaves
        // "[b]".
        assertEquals("[a, b]", call("setTags?appKey=k1&tags=a,b").getData());
        assertEquals("[b]", call("unsetTag?appKey=k1&tag=a").getData());
        assertEquals("1", call("setAppStauts?appKey=k1&status=1").getData());
        assertEquals("true", call("unregClientId?appKey=k1").getData());
        // A second unregister answers "false" because k1 is no longer registered.
        assertEquals("false", call("unregClientId?appKey=k1").getData());
        // The service time must lie within 5 s of the local clock.
        assertTrue(Math.abs(Long.parseLong(call("getServiceTime").getData()) - System.currentTimeMillis()) < 5000);
        assertEquals("[x]", call("bindAlias?appKey=k1&alias=x").getData());
        assertEquals("[]", call("unbindAlias?appKey=k1&alias=x").getData());
        assertEquals("true", call("setDebug?debug=1").getData());
        // The channel number stays the same until refresh=1 forces a new one.
        String channelNo = call("getChannelNo").getData();
        assertEquals(channelNo, call("getChannelNo").getData());
        assertNotEquals(channelNo, call("getChannelNo?refresh=1").getData());
        // Code 0, and the data is the path of a log file that exists.
        TCMResult<String> upload = call("fileLogUpload?appKey=k1");
        assertEquals(0, upload.getCode());
        assertTrue(new File(upload.getData()).exists());

        // env=2 selects PRE, and the channel is connected again afterwards.
        assertEquals("PRE", call("switchEnv?env=2").getData());
        assertEquals(TcmsEnvType.PRE, EnvManager.getInstance().getEnvType());
        assertEquals(3, TCMPushIO.getInstance().getChannelStatus());
    }

    // error paths
    @Test
    public void badCommandsAreDroppedOrAnsweredWithErrors() {
        start(new Intent());
        // With no command or an unknown command, no reply is sent at all.
        assertNull(call(null));
        assertNull(call("unknown"));
        // Sent without a receiver, so nothing answers. unregClientId for k3 still answers "false"
        // afterwards.
        send(cmd("getClientId?appKey=k3"));
        assertEquals("false", call("unregClientId?appKey=k3").getData());
        // A non-numeric env is answered with code 99.
        assertEquals(99, call("switchEnv?env=x").getCode());
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // getClientId answers code 5 with no network and code 8 once push is stopped, while
        // getChannelNo still answers.
        assertEquals(5, call("getClientId?appKey=k1").getCode());
        shadowOf(cm).setActiveNetworkInfo(mobile);
        TCMPushIO.getInstance().stopPush();
        assertEquals(8, call("getClientId?appKey=k1").getCode());
        assertNotNull(call("getChannelNo").getData());
    }

    // getConnectStatus, userTrackEvent, dump?<file>, Service dump
    @Test
    public void statusTrackAndDump() throws Exception {
        start(new Intent());
        send(cmd("getConnectStatus"));
        // getConnectStatus answers by broadcast, with the connection state in "xpush_type".
        assertEquals("com.alibaba.tcms.channel.CONNECTIONED", lastBroadcastType());
        TCMPushIO.getInstance().stopPush();
        send(cmd("getConnectStatus"));
        assertEquals("com.alibaba.tcms.channel.CONNECTIONFAILS", lastBroadcastType());

        // log_type and log_event_id open the track entry as "2101|e1|", and any other extra
        // follows as "k=v".
        send(cmd("userTrackEvent").putExtra("log_type", 2101).putExtra("log_event_id", "e1").putExtra("k", "v"));
        String track = waitFor(new File(app.getFilesDir(), "tcms_track.txt"), "2101|e1|");
        assertTrue(track, track.contains("2101|e1|") && track.contains("k=v"));

        File file = new File(app.getFilesDir(), "dump.txt");
        // Everything after "dump?" is used as the output file path.
        send(cmd("dump?" + file.getPath()));
        assertTrue(file.exists());

        DumpCenter.addListener((fd, writer, args) -> writer.print("listener"));
        StringWriter out = new StringWriter();
        service.dump(null, new PrintWriter(out), new String[0]);
        String dumped = out.toString();
        // Nothing is appended to out by this call, so a dump with the argument "test" writes
        // nothing, while the plain dump includes the DumpCenter listener's text.
        service.dump(null, new PrintWriter(out), new String[]{"test"});
        assertTrue(dumped.contains("listener") && out.toString().equals(dumped));
    }

    // pushed data, ListenerService
    @Test
    public void pushedDataGoesToTheAppsListenerService() throws Exception {
        XPushManager.getInstance().init(app, "k1", pushListener);
        start(new Intent());
        // Cleared so that only services started by the pushes below are counted.
        sa.clearStartedServices();
        // Registers k9 for this app.
        call("getClientId?appKey=k9");
        PushDataListener link = link();
        link.onPushData(1, "k1", "", "s", true);
        link.onPushData(2, "k1", "bad json", "s", true);
        // Empty content, content that is not JSON, data for k9, and data for k2 owned by another
        // package all start no service.
        link.onPushData(3, "k9", "{\"type\":1}", "s", true);
        SDKHelper.regClient(app, "k2", "com.other.app");
        link.onPushData(4, "k2", "{\"type\":1}", "s", true);
        idle();
        assertNull(sa.getNextStartedService());
        // After the push for k9, unregistering k9 answers "false".
        assertEquals("false", call("unregClientId?appKey=k9").getData());
        // The other package's entry is dropped from the SDK map on another thread, so this polls
        // for up to 2.5 s.
        for (int i = 0; i < 50 && SDKHelper.getSdkMap(app).containsKey("com.other.app"); i++) Thread.sleep(50);
        assertFalse(SDKHelper.getSdkMap(app).containsKey("com.other.app"));

        link.onPushData(5, "k1", "{\"type\":1,\"content\":\"hi\"}", "s", true);
        // Data addressed to app key "1" reaches this app as well.
        link.onPushData(6, "1", "{\"type\":1,\"content\":\"all\"}", "s", true);
        idle();
        Intent pushed = sa.getNextStartedService();
        assertEquals(app.getPackageName(), pushed.getComponent().getPackageName());
        // Each started ListenerService hands its content to the app's PushListener, in push order.
        Robolectric.buildService(ListenerService.class, pushed).create().startCommand(0, 1);
        Robolectric.buildService(ListenerService.class, sa.getNextStartedService()).create().startCommand(0, 1);
        assertEquals("data:hi;data:all;", log.toString());
        String track = waitFor(new File(app.getFilesDir(), "tcms_track.txt"), "|5|");
        assertTrue(track, track.startsWith("19999|12|null|3|") && track.contains("19999|6|null|5|"));
    }

    // link status and xpush status, DEVICE_INVALID
    @Test
    public void linkStatusIsKeptAndDeviceErrorsInvalidateClients() throws Exception {
        XPushManager.getInstance().init(app, "k1", pushListener);
        start(new Intent());
        sa.clearStartedServices();
        String clientId = call("getClientId?appKey=k1").getData();
        PushDataListener link = link();
        // Status 2 takes a wake lock, and status 1 releases it and broadcasts CONNECTIONED.
        link.onStatus(2, null);
        idle();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        sa.clearBroadcastIntents();
        link.onStatus(1, null);
        idle();
        assertFalse(lock.isHeld());
        assertEquals("com.alibaba.tcms.channel.CONNECTIONED", lastBroadcastType());
        link.onStatus(3, null);
        idle();
        // Status 3 drops the channel to 2.
        assertEquals(2, TCMPushIO.getInstance().getChannelStatus());

        // xpush status 203 clears the stored device ID and sends DEVICE_INVALID to the app's
        // ListenerService.
        link.onXpushStatus(203, null);
        idle();
        assertEquals("", PersistManager.getInstance().getString(app, "push_device_id_key_v1"));
        Intent invalid = sa.getNextStartedService();
        assertEquals("com.alibaba.tcms.DEVICE_INVALID", invalid.getStringExtra("xpush_type"));
        TCMPushIO.getInstance().startPush(app);
        idle();
        // Given DEVICE_INVALID, the ListenerService asks the service again on another thread, so
        // this waits up to 2.5 s for that request and then for the "cid:" callback. The new client
        // ID must differ from the old one.
        Robolectric.buildService(ListenerService.class, invalid).create().startCommand(0, 1);
        Intent request = null;
        for (int i = 0; i < 50 && (request = sa.getNextStartedService()) == null; i++) Thread.sleep(50);
        send(request);
        for (int i = 0; i < 50 && !log.toString().contains("cid:"); i++) Thread.sleep(50);
        assertTrue(log.toString().startsWith("cid:"));
        assertFalse(log.toString().contains(clientId));
    }

    // heartbeat alarm
    @Test
    public void heartbeatAlarmSendsHeartbeat() throws Exception {
        start(new Intent());
        TCMPushIO.getInstance().stopPush();
        idle();
        // Firing the heartbeat alarm after stopPush connects the channel again.
        alarm(HEARTBEAT).operation.send();
        idle();
        assertEquals(3, TCMPushIO.getInstance().getChannelStatus());
    }
}
