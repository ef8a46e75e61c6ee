/*
 * Runs a long-lived background push service that owns the push connection and relays its traffic
 * to client apps. On creation it can refuse to start when launched too often, scheduling a retry
 * alarm instead. Otherwise it initialises push I/O, network and heartbeat monitoring, and hands
 * pushed data to each target app's ListenerService. Commands arrive as intents whose "command"
 * extra is a URI. onHandleIntentImpl matches it through sUriMatcher and then either handles it
 * inline or runs the Action registered in processors, which replies through a ResultReceiver. Push
 * callbacks all run on the single handler taken from LocalHandlerManager, while commands run on
 * the intent worker thread.
 */
package com.alibaba.tcms.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.tcms.DefaultClientManager;
import com.alibaba.tcms.PushDataListener;
import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.TCMResult;
import com.alibaba.tcms.TCMSStatusManager;
import com.alibaba.tcms.VConnManager;
import com.alibaba.tcms.WakeupAlarmManager;
import com.alibaba.tcms.action.Action;
import com.alibaba.tcms.action.AppStatusAction;
import com.alibaba.tcms.action.BindAliasAction;
import com.alibaba.tcms.action.ClientIdAction;
import com.alibaba.tcms.action.FileLogUploadAction;
import com.alibaba.tcms.action.GetChannelNoAction;
import com.alibaba.tcms.action.ServiceTimeAction;
import com.alibaba.tcms.action.SetDebugAction;
import com.alibaba.tcms.action.SwitchEnvAction;
import com.alibaba.tcms.action.TagAction;
import com.alibaba.tcms.action.TagUnsetAction;
import com.alibaba.tcms.action.UnRegClientIdAction;
import com.alibaba.tcms.action.UnbindAliasAction;
import com.alibaba.tcms.client.ClientRegInfo;
import com.alibaba.tcms.client.SDKHelper;
import com.alibaba.tcms.env.EnvManager;
import com.alibaba.tcms.env.TcmsEnvType;
import com.alibaba.tcms.heart.HeartbeatManager;
import com.alibaba.tcms.network.CommuType;
import com.alibaba.tcms.network.NetworkChangedListener;
import com.alibaba.tcms.network.NetworkManager;
import com.alibaba.tcms.track.CrashHandler;
import com.alibaba.tcms.track.EventTrackManager;
import com.alibaba.tcms.track.SdkBaseInfoHelper;
import com.alibaba.tcms.util.PhoneState;
import com.alibaba.tcms.utils.AppCheckUtil;
import com.alibaba.tcms.utils.NetworkUtil;
import com.alibaba.tcms.utils.PushLog;
import com.alibaba.wxlib.log.DumpCenter;
import com.alibaba.wxlib.log.LogUpload;
import com.alibaba.wxlib.store.PersistManager;
import com.alibaba.wxlib.util.SysUtil;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TCMSService extends TCMSIntentService {
    private static final String LOG_COMMAND = "command";
    private static final String LOG_TYPE = "log_type";
    private static final String LOG_WITH_REPORT = "log_with_report";
    private static final String LOG_EVENT_ID = "log_event_id";
    private static final String LOG_PAGE = "log_page";
    private static final String LOG_ARG1 = "log_arg1";
    private static final String LOG_ARG2 = "log_arg2";
    private static final String LOG_ARG3 = "log_arg3";
    private static final String LOG_APPKEY = "log_appkey";
    /**
     * Apps that asked for login status with withLogin=1 and are waiting for the next xpush status
     * callback. It is written from the intent worker thread and drained on the handler thread, so
     * every access synchronizes on the list itself.
     */
    private List<String> mAppsForConnect=new ArrayList<>();
    /**
     * 距离上一次心跳检查的时间
     */
    private static final int CHECH_HEARTBEAT_INTERVAL = 24*60*60*1000;
    private static final String TAG = "TCMSService";
    private Handler handler;
    /**
     * True when the start-rate check failed in onCreate; while set, every command except
     * clearWearyCheck, dump and getConnectStatus is dropped.
     */
    private boolean mWeary = false;
    /**
     * Guards initService so it runs at most once per instance. onDestroy also uses it to know
     * whether the receiver was registered.
     */
    private boolean mInit = false;
    private TcmsServiceReceiver mServiceReceiver = new TcmsServiceReceiver();
    /**
     * Registers one Action per request code. Codes 9, 30 and 31 map to null because
     * onHandleIntentImpl handles them before the map lookup. Codes 1, 2 and 11 are absent for the
     * same reason.
     */
    public TCMSService() {
        super("TCMSService");
        processors.put(SERVICE_GETCLIENTID_CODE, new ClientIdAction());
        processors.put(SERVICE_SETTAGS_CODE, new TagAction(this));
        processors.put(SERVICE_SETAPPSTAUTS_CODE, new AppStatusAction(this));
        processors.put(SERVICE_UNREGCLIENT_CODE, new UnRegClientIdAction());
        processors.put(SERVICE_UNSET_TAG_CODE, new TagUnsetAction(this));
        processors.put(SERVICE_GET_SERVICE_TIME_CODE, new ServiceTimeAction());
        processors.put(SERVICE_GET_SERVICE_CONNECT_STATUS_CODE, null);
        processors.put(SERVICE_SWITCH_ENV_CODE, new SwitchEnvAction());
        processors.put(SERVICE_BIND_ALIAS_CODE, new BindAliasAction(this));
        processors.put(SERVICE_UNBIND_ALIAS_CODE, new UnbindAliasAction(this));
        processors.put(SERVICE_SETDEBUG_CODE, new SetDebugAction());
        processors.put(SERVICE_FILE_LOG_UPLOAD_CODE, new FileLogUploadAction());
        processors.put(SERVICE_NOTIFY_CLEAR_WEARYCHECK_CODE, null);
        processors.put(SERVICE_DUMP_CODE, null);
        processors.put(GET_CHANNEL_NO_CODE, new GetChannelNoAction());
    }

    /**
     * Leaves processors empty, so any request that reaches the Action lookup gets the "wrong
     * request type" error (code 4).
     */
    public TCMSService(String name) {
        super(name);
    }

    /**
     * Static copy of the application context, null until initService has run; getAppContext
     * exposes it to other code.
     */
    private static Context sContext;
    public static Context getAppContext(){
        return sContext;
    }
    /**
     * Zeroes both stored start timestamps so the next checkHealth passes, clears mWeary so
     * commands are accepted again, then performs the initialisation that onCreate skipped.
     * initService returns at once if it already ran. This is the target of the alarm set by
     * setCommonAlarm.
     */
    private void clearWearyCheck(){
        Log.d("TCMSService", "clearWearyCheck");
        SharedPreferences prefrence = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefrence.edit();
        editor.putLong("TCMS_START_1", 0);
        editor.putLong("TCMS_START_2", 0);
        editor.commit();
        mWeary = false;
        initService();
    }
    /**
     * Keeps the last two start times, in seconds, in two preference slots and overwrites the older
     * one with now. It fails only when both slots lie within 120 seconds of now. Example:
     * ctime=1000, start1=900, start2=950 gives v1=100, v2=50, interval=100, so it returns false
     * and start1 becomes 1000. On first run both slots are 0, so the interval is huge and it
     * passes. Math.abs also covers a clock set backwards.
     */
    private boolean checkHealth(){
        SharedPreferences prefrence = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefrence.edit();
        long start1 = prefrence.getLong("TCMS_START_1", 0);
        long start2 = prefrence.getLong("TCMS_START_2", 0);
        long ctime = System.currentTimeMillis() / 1000;
        Log.d("TCMSService", "start1:" + start1 + " start2:" + start2 + " ctime:" + ctime);
        long v1 = Math.abs(ctime - start1);
        long v2 = Math.abs(ctime- start2);
        long interval = v1 > v2 ? v1 : v2;
        // Equal slots, including the initial 0/0, write slot 1.
        if (start1 > start2){
            editor.putLong("TCMS_START_2", ctime);
        }else{
            editor.putLong("TCMS_START_1", ctime);
        }
        editor.commit();
        if (interval <= 120){
            Log.d("TCMSService", "interval:" + interval + " stopSelf." );
            return false;
        }
        return true;
    }
    /**
     * Order matters here. sContext and SysUtil are set first because the following managers are
     * given this context. handler must be assigned before the listener is installed, since every
     * callback posts to it.
     */
    void initService() {
        if (mInit){
            return;
        }
        mInit = true;
        Log.d("TCMSService", "initService");
        sContext = getApplicationContext();
        SysUtil.setApplication(sContext);
        boolean isDebug = SysUtil.isDebug();

        //设置 sdk日志开关
        PushLog.d(TAG, "onCreate.------------with debug:" + isDebug);
        SDKHelper.getInstance();
        if (isDebug) {
            SharedPreferences prefrence = PreferenceManager.getDefaultSharedPreferences(this);
            // The stored value is an index into TcmsEnvType.values(). An index at or past the
            // count, e.g. 7 with fewer constants, keeps ONLINE.
            int env_type = prefrence.getInt("TCMS_ENV", 0);
            TcmsEnvType te = TcmsEnvType.ONLINE;
            if (env_type < TcmsEnvType.values().length) {
                te = TcmsEnvType.values()[env_type];
            }
            EnvManager.getInstance().setEnvType(te);
            PushLog.initLogLevel(Log.DEBUG);
            PushLog.d(TAG, "onCreate.----------debug with env:" + te.name());
            // Runs the logcat capture on its own thread so initialisation continues without
            // waiting for it.
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            PushLog.runLogcat(TCMSService.this);
                        }
                    }
            ).start();
        } else {
            PushLog.initLogLevel(255);
        }
        DefaultClientManager.getInstance().init(this);
        PhoneState.getInstance().setApplication(getApplication());
        EventTrackManager.init(this);
        CrashHandler.getInstance().init();
        LocalHandlerManager.getInstance().initHandler();
        handler = LocalHandlerManager.getInstance().getHandler();
        TCMPushIO.getInstance().setPushDataListener(new PushDataListener() {
            @Override
            public void onPushData(final long msgId, final String appKey, final String data, final String sign, final boolean isOnline) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both an app key and a payload are required; empty input is logged and
                        // dropped without any tracking event.
                        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(appKey)) {
                            PushLog.i(TAG, "appId:" + appKey + "----data is empty");
                            return;
                        }
                        // App key "1" belongs to the default client and is routed to
                        // DefaultClientManager instead of an installed app.
                        if ("1".equals(appKey)){
                            DefaultClientManager.getInstance().onPushData(msgId, appKey, data, sign, isOnline);
                            return;
                        }

                        final String appName = SDKHelper.getAppName(TCMSService.this, appKey);
                        // No registered package for this key: the key is unregistered from push
                        // and event "12" is committed with an empty app name.
                        if (TextUtils.isEmpty(appName)) {
                            PushLog.i(TAG, "appName is empty for appKey:" + appKey);
                            TCMPushIO.getInstance().unregClientId(appKey);
                            //属性参数
                            Properties invalid = new Properties();
                            invalid.setProperty("appname", appName == null ? "" : appName);
                            invalid.setProperty("time", TCMPushIO.getInstance().getServiceTime() + "");
                            EventTrackManager.getEventTrack().commitEvent("12",null, msgId + "", null, null, invalid, true, null);
                            return;
                        }
                        PushLog.d(TAG, data + "---with appName:" + appName + "---appKey:" + appKey);
                        // A known package that no longer has the service installed is reported as
                        // event "12" and unregistered. Both unregister calls run on a fresh thread
                        // so the handler thread is not held up.
                        boolean isInstalled = AppCheckUtil.isTCMServiceExists(TCMSService.this, appName);
                        if (!isInstalled) {
                            //属性参数
                            Properties invalid = new Properties();
                            invalid.setProperty("appname", appName);
                            invalid.setProperty("time", TCMPushIO.getInstance().getServiceTime() + "");
                            EventTrackManager.getEventTrack().commitEvent("12",null, msgId + "", null, null, invalid, true, null);
                            PushLog.i(TAG, "service is not exists for:" + appName);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    TCMPushIO.getInstance().unregClientId(appKey);
                                    SDKHelper.unRegClient(TCMSService.this, appName);
                                }
                            }).start();
                            return;
                        }

                        Properties lProperties = new Properties();
                        lProperties.setProperty("msgId", msgId+"");//消息Id
                        lProperties.setProperty("appKey", appKey);
                        lProperties.setProperty("appname",appName);
                        lProperties.setProperty("time",TCMPushIO.getInstance().getServiceTime()+"");
                        int ack = 0;
                        String eventId = null;
                        // The payload must be JSON with an integer "type" field; getInt throws if
                        // it is missing or not numeric, and the message is then dropped. "eventid"
                        // and "ack" are optional and default to null and 0.
                        try {
                            JSONObject jsonObject=new JSONObject(data);
                            jsonObject.getInt("type");
                            if (jsonObject.has("eventid")) {
                                eventId=jsonObject.getString("eventid");
                            }
                            if (jsonObject.has("ack")) {
                                ack = jsonObject.getInt("ack");
                            }
                        }catch (JSONException e){
                            PushLog.e(TAG,e);
                            return;
                        }
                        // Online deliveries commit event "6" and report only when ack > 0, e.g.
                        // ack=1 reports and ack=0 does not. Offline deliveries commit event "11"
                        // and always report.
                        if (isOnline) {
                            EventTrackManager.getEventTrack().commitEvent(
                                    "6",
                                    null,
                                    msgId + "",
                                    eventId,
                                    null,
                                    lProperties,
                                    ack > 0,null);
                        }else {
                            EventTrackManager.getEventTrack().commitEvent(
                                    "11",
                                    null,
                                    msgId + "",
                                    null,
                                    null,
                                    lProperties,
                                    true,null);
                        }

                        // Delivers the payload by starting the fixed ListenerService class inside
                        // the target package, with the data, message id and sign as extras.
                        Intent it = new Intent("com.alibaba.tcms.TCMSRECEIVER");
                        ComponentName cname = new ComponentName(appName, "com.alibaba.tcms.service.ListenerService");
                        it.setComponent(cname);
                        it.putExtra("xpush_data", data);
                        it.putExtra("xpush_type", "NOTICE_TYPE");
                        it.putExtra("xpush_msg_id", msgId);
                        it.putExtra("xpush_msg_sign", sign);

                        TCMSService.this.startService(it);
                    }
                });
            }

            @Override
            public void onStatus(final int status, final String data) {
                PushLog.d(TAG, "onStatus:" + status + "---data:" + data);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (status == 2){
                            WakeupAlarmManager.getInstance(TCMSService.this).acquireLoginWakeLock();
                            TCMSStatusManager.getInstance().setStatus(1);
                        } else if(status == 1) {
                            // A null app name leaves the broadcast unrestricted to any package,
                            // and "ALL" is passed as the channel key extra.
                            TCMSService.this.sendConnectStatusBroadcast(3, null, "ALL");
                            TCMSStatusManager.getInstance().setStatus(3);
                            WakeupAlarmManager.getInstance(TCMSService.this).releaseLoginWakeLock();
                        } else if (status == 0){
                            TCMSService.this.sendConnectStatusBroadcast(4, null, "ALL");
                            TCMSStatusManager.getInstance().setStatus(4);
                            WakeupAlarmManager.getInstance(TCMSService.this).releaseLoginWakeLock();
                        } else if (status == 3) {
                            TCMPushIO.getInstance().stopPush();
                            TCMPushIO.getInstance().stopMonitor();
                        }
                    }
                });
            }

            @Override
            public void onXpushStatus(final int status, final String data){
                PushLog.d(TAG, "onXpushStatus:" + status + "---data:" + data);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // These codes are logged as a device auth error. The stored device id is
                        // cleared, the default client is unregistered, and every SDK app in the
                        // registry is told DEVICE_INVALID through its ListenerService.
                        if (status == 201 ||
                                status == 206 ||
                                status == 203 ) {
                            PushLog.d(TAG,"device auth error. code=" + status);
                            PersistManager.getInstance().putString(TCMSService.this,"push_device_id_key_v1","");
                            TCMPushIO.getInstance().unRegDefaultClientId(TCMSService.this);
                            Map<String, ClientRegInfo> apps = SDKHelper.getSdkMap(TCMSService.this);
                            if ( null != apps && !apps.isEmpty() ) {
                                Iterator<String> iterator = apps.keySet().iterator();
                                while (iterator.hasNext()) {
                                    String packageName = iterator.next();
                                    Intent it = new Intent("com.alibaba.tcms.TCMSRECEIVER");
                                    ComponentName componentName = new ComponentName(packageName, "com.alibaba.tcms.service.ListenerService");
                                    it.setComponent(componentName);
                                    it.putExtra("xpush_type","com.alibaba.tcms.DEVICE_INVALID");
                                    TCMSService.this.startService(it);
                                }
                            }
                        }
                        //mAppsForConnect里有，就直接发广播
                        synchronized (mAppsForConnect){
                            // Each waiting app gets a login broadcast for this status and is then
                            // removed, so one request yields at most one queued follow-up.
                            if (!mAppsForConnect.isEmpty()){
                                for( String appName :mAppsForConnect)
                                    sendLoginBroadcast(status, appName);
                                mAppsForConnect.clear();
                            }
                        }
                    }
                });
            }
        });
        // Monitoring starts unconditionally, but push starts only with a network. Otherwise push
        // is left to the network listener below when a valid network appears.
        TCMPushIO.getInstance().startMonitor(this);
        boolean isNetworkAvaliable = NetworkUtil.isNetworkAvailable(this);
        PushLog.d(TAG, "current network avaliable---------:" + isNetworkAvaliable);
        if (isNetworkAvaliable) {
            TCMPushIO.getInstance().startPush(this);
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Starts the periodic wake-up alarms; onDestroy stops them.
        WakeupAlarmManager.getInstance(this).startAwake();

        //网络监控
        handler.post(new Runnable() {
            @Override
            public void run() {
                NetworkManager.getInstance().init(TCMSService.this);
                //网络发生改变回调
                NetworkManager.getInstance().addNetworkChangedListener(new NetworkChangedListener() {
                    @Override
                    public void changeNetwork(final CommuType commuType) {
                        final boolean isValidNetworkStatus = commuType.isValidNetworkStatus();
                        PushLog.i(TAG,"network type:" + commuType.getType());
                        if (isValidNetworkStatus) {
                            PushLog.i(TAG,"network change---");
                            TCMPushIO.getInstance().startPush(TCMSService.this);
                        }else{
                            TCMSStatusManager.getInstance().setStatus(2);
                            TCMPushIO.getInstance().stopPush();
                        }
                    }
                });
                // Applies a per-location heartbeat interval on every change to a valid network.
                NetworkManager.getInstance().addNetworkChangedListener(new NetworkChangedListener() {
                    @Override
                    public void changeNetwork(final CommuType commuType) {
                        boolean isValidNetworkStatus = commuType.isValidNetworkStatus();
                        if (!isValidNetworkStatus) return;
                        PushLog.d(TAG, "setHearbeatInterval---------:" + commuType);
                        setHeartbeartInterval();
                    }
                });
                // Applies the interval once for the network current at init as well, and records
                // it for tracking.
                final CommuType commuType = NetworkManager.getInstance().getLastCommuType();
                SdkBaseInfoHelper.getInstance().setNetwork(commuType);
                PushLog.d(TAG, "current commu type is---------:" + commuType);
                if (commuType.isValidNetworkStatus()) {
                    PushLog.d(TAG, "setHearbeatInterval---------:" + commuType);
                    setHeartbeartInterval();
                }
            }
        });
        //注册广播
        IntentFilter guideFilter = new IntentFilter();
        guideFilter.addAction("com.alibaba.tcms.TCMSHEARTBEATACTION");
        registerReceiver(mServiceReceiver, guideFilter);
        PushLog.d(TAG, "TCMSService onCreate, register " + "TCMS_SERVICE_BROADCAST_ACTION receiver.");
    }
	

    @Override
    public void onCreate() {
        super.onCreate();


        //初始化jsonRpc
        initJsonRpcExecutor();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The check is on unless the preference is explicitly false. A failed check schedules
        // clearWearyCheck 300000 ms (5 minutes) later and returns without initialising.
        boolean bHealthCheck = sp.getBoolean("config_tcmsservice_checkhealth", true);
        if (bHealthCheck){
            mWeary = !checkHealth();
            if (mWeary){
                setCommonAlarm(5*60*1000);
                return;
            }
        }
        Log.d("TCMSService", "onCreate");
        initService();
    }
    /**
     * TcmsReceiver 接受指令的回调
     *
     */
    class TcmsServiceReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PushLog.d(TAG, "TcmsServiceReceiver receive a TCMS_SERVICE_BROADCAST_ACTION action.");
            if ("com.alibaba.tcms.TCMSHEARTBEATACTION".equals(action)) {
                    PushLog.i(TAG,"receive sendHeartbeat request,then do sendHeartbeat()");
                    TCMPush.getInstance().sendHeartbeat(true);
            }
        }
    }

	/**
	 * Looks up the interval stored for the current location id; when none is known the push layer
	 * keeps its current interval.
	 */
	private void setHeartbeartInterval() {
		String locationId = NetworkManager.getInstance().getLocationId();
        Integer interval = HeartbeatManager.getInstance(this).getHeartbeat(locationId);
        if (null != interval) {
            PushLog.d(TAG, "network change setHeartbeatInterval true interval:" + interval);
            TCMPushIO.getInstance().setHeartbeatInterval(locationId, interval);
        }
	}
    /**
     * Set only by the serviceStop command. It decides whether onDestroy also shuts down push and
     * monitoring.
     */
    private boolean userQuit;
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventTrackManager.uninit();
        LocalHandlerManager.getInstance().quit();
        if (mInit) {
            unregisterReceiver(mServiceReceiver);
        }
        PushLog.d(TAG, "onDestroy,------ userQuit:" + userQuit);
        WakeupAlarmManager.getInstance(this).stopAwake();
        NetworkManager.getInstance().recycle();
        if (userQuit) {
            TCMPushIO.getInstance().stopMonitor();
            TCMPushIO.getInstance().stopPush();
        }
        System.exit(0);
    }

    /**
     * Request codes returned by sUriMatcher for each command path and used as keys of processors.
     */
    private static final int SERVICE_START_CODE = 1;
    private static final int SERVICE_STOP_CODE = 2;
    private static final int SERVICE_GETCLIENTID_CODE = 3;
    private static final int SERVICE_SETTAGS_CODE = 4;
    private static final int SERVICE_SETAPPSTAUTS_CODE = 5;
    private static final int SERVICE_UNREGCLIENT_CODE = 6;
    private static final int SERVICE_UNSET_TAG_CODE = 7;
    private static final int SERVICE_GET_SERVICE_TIME_CODE = 8;
    private static final int SERVICE_GET_SERVICE_CONNECT_STATUS_CODE = 9;
    private static final int SERVICE_SWITCH_ENV_CODE = 10;
    private static final int SERVICE_USER_TRACK_CODE = 11;
    private static final int SERVICE_BIND_ALIAS_CODE = 12;
    private static final int SERVICE_UNBIND_ALIAS_CODE = 13;
    private static final int SERVICE_SETDEBUG_CODE = 14;
    private static final int SERVICE_FILE_LOG_UPLOAD_CODE = 15;
    private static final int SERVICE_NOTIFY_CLEAR_WEARYCHECK_CODE = 30;
    private static final int SERVICE_DUMP_CODE = 31;
    private static final int GET_CHANNEL_NO_CODE = 32;
    private static final String XPUSH = "xpush";

    private Map<Integer,Action> processors = new HashMap<>();


    private static final UriMatcher sUriMatcher;
    static{
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(XPUSH,"serviceStart",SERVICE_START_CODE);
        sUriMatcher.addURI(XPUSH,"serviceStop",SERVICE_STOP_CODE);
        sUriMatcher.addURI(XPUSH,"getClientId",SERVICE_GETCLIENTID_CODE);
        sUriMatcher.addURI(XPUSH,"setTags",SERVICE_SETTAGS_CODE);
        sUriMatcher.addURI(XPUSH,"setAppStauts",SERVICE_SETAPPSTAUTS_CODE);
        sUriMatcher.addURI(XPUSH,"unregClientId",SERVICE_UNREGCLIENT_CODE);
        sUriMatcher.addURI(XPUSH,"unsetTag",SERVICE_UNSET_TAG_CODE);
        sUriMatcher.addURI(XPUSH,"getServiceTime",SERVICE_GET_SERVICE_TIME_CODE);
        sUriMatcher.addURI(XPUSH,"getConnectStatus",SERVICE_GET_SERVICE_CONNECT_STATUS_CODE);
        sUriMatcher.addURI(XPUSH,"switchEnv",SERVICE_SWITCH_ENV_CODE);
        sUriMatcher.addURI(XPUSH,"userTrackEvent", SERVICE_USER_TRACK_CODE);
        sUriMatcher.addURI(XPUSH,"bindAlias",SERVICE_BIND_ALIAS_CODE);
        sUriMatcher.addURI(XPUSH,"unbindAlias",SERVICE_UNBIND_ALIAS_CODE);
        sUriMatcher.addURI(XPUSH,"setDebug",SERVICE_SETDEBUG_CODE);
        sUriMatcher.addURI(XPUSH,"fileLogUpload",SERVICE_FILE_LOG_UPLOAD_CODE);
        sUriMatcher.addURI(XPUSH,"clearWearyCheck",SERVICE_NOTIFY_CLEAR_WEARYCHECK_CODE);
        sUriMatcher.addURI(XPUSH,"dump",SERVICE_DUMP_CODE);
        sUriMatcher.addURI(XPUSH,"getChannelNo",GET_CHANNEL_NO_CODE);
    }
	
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            onHandleIntentImpl(intent);
        } catch (Exception e) {
        	PushLog.e(TAG,e.getMessage());
        }
    }

    private void initJsonRpcExecutor() {
    }

    /**
     * Bundle keys that doLogEvent reads as named arguments; all other extras are copied into the
     * event properties. LOG_APPKEY is not in the set, so an app key is also copied there.
     */
    private static Set<String> LOG_ARGS_SET = new HashSet<String>();

    static {
        LOG_ARGS_SET.add(LOG_TYPE);
        LOG_ARGS_SET.add(LOG_COMMAND);
        LOG_ARGS_SET.add(LOG_EVENT_ID);
        LOG_ARGS_SET.add(LOG_PAGE);
        LOG_ARGS_SET.add(LOG_ARG1);
        LOG_ARGS_SET.add(LOG_ARG2);
        LOG_ARGS_SET.add(LOG_ARG3);
        LOG_ARGS_SET.add(LOG_WITH_REPORT);
    }
    /**
     * Dispatch order matters. The clear, dump and connect-status commands are handled before the
     * mWeary check so they work while the service is weary, which is how the retry alarm revives
     * it. Start, stop and user-track also run without a receiver. Every other command requires a
     * ResultReceiver.
     */
    private void onHandleIntentImpl(Intent intent) {
        if( null == intent )return;
        String command = intent.getStringExtra(LOG_COMMAND);
        Log.d("TCMSService", "onHandleIntent, ------- command=" + command);
        if(TextUtils.isEmpty(command)) {
        	Log.i("TCMSService", "未取得相关命令");
            return;
        }
        if("jsonrpc".equals(command)){
            return;
        }
        // A command that parses to no registered path gives -1, which is UriMatcher.NO_MATCH.
        Uri uri = Uri.parse(command);
        int type = sUriMatcher.match(uri);
        if(type == -1){
        	Log.i("TCMSService","未取得匹配action");
            return;
        }
        if (type == SERVICE_NOTIFY_CLEAR_WEARYCHECK_CODE){
            clearWearyCheck();
            return;
        }
        if (type == SERVICE_DUMP_CODE) {
            // The query string is used directly as the dump file name, e.g. "xpush/dump?a.txt"
            // gives "a.txt".
            String fileName = uri.getQuery();
            LogUpload.writeFileOfDumpAndLog(fileName);
            return;
        }
        if(type == SERVICE_GET_SERVICE_CONNECT_STATUS_CODE){
            int channelStatus = TCMPushIO.getInstance().getChannelStatus();
            VConnManager.getInstance().sendTcmsStatus(channelStatus);
            return;
        }
        if (mWeary){
            return;
        }
        if (type == SERVICE_START_CODE){
            Bundle bundle = intent.getExtras();
            // withLogin=1 answers immediately with the current xpush status and also queues the
            // app, so it gets a second broadcast on the next xpush status callback. Otherwise
            // status 3 or above reports connected, 2 reports failure, and lower values send
            // nothing.
            int currentCode = bundle.getInt("withLogin", 0);
            String appName = bundle.getString("appName");
            String channelKey = bundle.getString("push_channel_key");
            PushLog.d(TAG, "onHandleIntent, appName:" + appName + "---currentCode:" + currentCode
                    + "---appName:" + appName + "---channelKey:" + channelKey);
            if (currentCode == 1){
                int xpushStatus = TCMPush.getInstance().getXpushStatus();
                sendLoginBroadcast(xpushStatus, appName);

                synchronized (mAppsForConnect){
                    mAppsForConnect.add(appName);
                }
            } else {
                int tcmsStatus = TCMSStatusManager.getInstance().getStatus();
                if (tcmsStatus >= 3) {
                    sendConnectStatusBroadcast(3, appName, channelKey);
                } else if (2 == tcmsStatus) {
                    sendConnectStatusBroadcast(2, appName, channelKey);
                }
            }
            return;
        }else if(type == SERVICE_STOP_CODE){
            userQuit = true;
            stopSelf();
            return;
        } else if (type == SERVICE_USER_TRACK_CODE) {
            doLogEvent(intent);
            return;
        }

        // All errors below use result code -1 and a "data" string built from TCMResult: 4 for an
        // unknown type, 5 without network, 8 when not logged in, 99 when the action throws.
        ResultReceiver receiver = intent.getParcelableExtra("receiver");   
        if(receiver == null){
        	PushLog.i(TAG, "receiver is null, please check!");
        	return;
        }
        String params = uri.getQuery();
        Action action = processors.get(type);
        if(action == null){
            Bundle bundle = new Bundle();
            bundle.putString("data",new TCMResult<String>(4,"请求类型错误").toString());
            receiver.send(-1,bundle);
            return;
        }
        boolean checkLogin = action.checkLogin();
        if(checkLogin){//判断登录状态
            boolean isAvailable = NetworkUtil.isNetworkAvailable(this);
            if(!isAvailable){
                Bundle bundle = new Bundle();
                bundle.putString("data",new TCMResult<String>(5,"无网络可用").toString());
                receiver.send(-1,bundle);
                return;
            }
            int status = TCMPush.getInstance().getXpushStatus();
            // Only xpush status 0 counts as logged in; any other value rejects actions that need
            // login.
            if(status != 0){//没登录
                Bundle bundle = new Bundle();
                bundle.putString("data",new TCMResult<String>(8,"登录失败").toString());
                receiver.send(-1,bundle);
                return;
            }
        }
        try{
            // The context must be set before parsing, and the parsed object is what process
            // receives along with the receiver that gets the reply.
            action.setContext(this);
            Object object = action.parser(params);
            action.process(object,receiver);
        }catch (Exception e){
        	PushLog.e(TAG, "onHandleIntent crash:",  e);
            Bundle bundle = new Bundle();
            bundle.putString("data",new TCMResult<String>(99,e.getMessage()).toString());
            receiver.send(-1,bundle);
        }
    }

    /**
     * Code 0 sets status 5 and sends ENABLE, and codes above 100 set status 4 and send DISABLE,
     * each only to the given package. Codes 1 to 100 change nothing and send nothing.
     */
    private void sendLoginBroadcast(int code, String appName) {
        PushLog.i(TAG, "sendLoginBroadcast code:" + code + " appName:" + appName);
        if (code == 0) {
            TCMSStatusManager.getInstance().setStatus(5);
            Intent it = new Intent("com.alibaba.tcms.TCMS_STATE_CHANGE_RECEIVER");
            it.putExtra("xpush_type", "com.alibaba.tcms.status.ENABLE");
            it.setPackage(appName);
            sendBroadcast(it);
        }
        if (code > 100) {
            TCMSStatusManager.getInstance().setStatus(4);
            Intent it = new Intent("com.alibaba.tcms.TCMS_STATE_CHANGE_RECEIVER");
            it.putExtra("xpush_type", "com.alibaba.tcms.status.DISABLE");
            it.setPackage(appName);
            sendBroadcast(it);
        }
    }

    /**
     * Only 3 (CONNECTIONED) and 2 (CONNECTIONFAILS) produce a broadcast. An empty app name sends
     * to any receiver, and an empty channel key omits that extra.
     */
    private void sendConnectStatusBroadcast(int status,  String appName, String channelKey) {
        if (3 == status) {
            Intent it = new Intent("com.alibaba.tcms.TCMS_STATE_CHANGE_RECEIVER");
            if (!TextUtils.isEmpty(appName)) it.setPackage(appName);
            if (!TextUtils.isEmpty(channelKey)) it.putExtra("push_channel_key", channelKey);
            it.putExtra("xpush_type", "com.alibaba.tcms.channel.CONNECTIONED");
            sendBroadcast(it);
        } else if (2 == status) {
            Intent it = new Intent("com.alibaba.tcms.TCMS_STATE_CHANGE_RECEIVER");
            if (!TextUtils.isEmpty(appName)) it.setPackage(appName);
            if (!TextUtils.isEmpty(channelKey)) it.putExtra("push_channel_key", channelKey);
            it.putExtra("xpush_type", "com.alibaba.tcms.channel.CONNECTIONFAILS");
            sendBroadcast(it);
        }
    }
    /**
     * Reads the extras on a new thread so the intent worker is not held up. A missing LOG_TYPE
     * reads as 0 and a missing LOG_WITH_REPORT reads as false.
     */
    private void doLogEvent(final Intent intent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = intent.getExtras();
                int type = bundle.getInt(LOG_TYPE);
                String page = bundle.getString(LOG_PAGE);
                String eventId = bundle.getString(LOG_EVENT_ID);
                String arg1 = bundle.getString(LOG_ARG1);
                String arg2 = bundle.getString(LOG_ARG2);
                String arg3 = bundle.getString(LOG_ARG3);
                String appkey = null;
                if (bundle.containsKey(LOG_APPKEY)) {
                    appkey = bundle.getString(LOG_APPKEY);
                }
                boolean withReport = bundle.getBoolean(LOG_WITH_REPORT);
                Properties properties = new Properties();
                for (String key: bundle.keySet()) {
                    if (LOG_ARGS_SET.contains(key)) continue;
                    properties.put(key, bundle.get(key));
                }

                EventTrackManager.getEventTrack().commitEvent(type, eventId, page, arg1, arg2, arg3, properties, withReport, appkey);
            }
        }).start();
    }
    /**
     * @param ms unit is ms, relative time.
     */
    public void setCommonAlarm(long ms) {
        // The alarm restarts this service with the clearWearyCheck command. Request code 0 with
        // FLAG_UPDATE_CURRENT yields the same PendingIntent each call, so a new alarm replaces any
        // pending one rather than adding another.
        AlarmManager mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent it = new Intent();
        it.putExtra(LOG_COMMAND, "xpushnative://xpush/clearWearyCheck?");
        ComponentName cn = new ComponentName(getPackageName(), TCMSService.class.getName());
        it.setComponent(cn);
        PendingIntent pit = PendingIntent.getService(this, 0, it,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // From KitKat on, set() may be batched and delivered late, so setExact keeps the delay
        // close to ms. RTC alarms do not wake a sleeping device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mAlarmManager.setExact(AlarmManager.RTC, ms + System.currentTimeMillis(), pit);
            PushLog.i(TAG, "setCommonAlarm, alarm setExact rtc " + ms);
        } else {
            mAlarmManager.set(AlarmManager.RTC, ms + System.currentTimeMillis(), pit);
            PushLog.i(TAG, "setCommonAlarm, alarm set rtc " + ms);
        }
    }

    @Override
    protected void dump(final FileDescriptor fd, final PrintWriter writer, final String[] args) {
        // Forwards dump requests to DumpCenter unless the first argument is "test", in which case
        // nothing is written.
        if (null == args || args.length < 1 || !args[0].equals("test")) {
            DumpCenter.dump(fd, writer, args);
        }
    }
}
