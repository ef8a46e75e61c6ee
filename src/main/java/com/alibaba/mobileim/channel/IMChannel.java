/*
 * IMChannel is a static entry point that sets up the messaging channel, push connection, degrade
 * strategy and hot patching for the host app, and hands out the socket and HTTP channels. prepare
 * hands the context to SysUtil, builds the version string and initialises SocketChannel and
 * HttpChannel. prepare also starts the push service when the native inet mode has the BIND_LOCAL
 * bit. init runs later: it reads the application back through SysUtil.sApp, registers the network
 * receiver and activity lifecycle callbacks, creates the InetIO implementation and announces the
 * connection on the main thread. The three listener sets are each guarded by their own monitor,
 * and sSysListener fans system events out to them.
 */
package com.alibaba.mobileim.channel;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IAccountChangeListener;
import com.alibaba.mobileim.channel.event.ICommuStateListener;
import com.alibaba.mobileim.channel.event.IDegradeStrategyChangeNotify;
import com.alibaba.mobileim.channel.event.IServiceConnectListener;
import com.alibaba.mobileim.channel.service.DataNetworkManager;
import com.alibaba.mobileim.channel.service.IWXSysListener;
import com.alibaba.mobileim.channel.service.InetIO;
import com.alibaba.mobileim.channel.service.InetIOImpl;
import com.alibaba.mobileim.channel.service.InetIOInterface;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.TBSWrapper;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.tcms.PushListener;
import com.alibaba.tcms.TCMResult;
import com.alibaba.tcms.VConnManager;
import com.alibaba.tcms.XPushManager;
import com.alibaba.tcms.client.SDKHelper;
import com.alibaba.tcms.env.YWEnvManager;
import com.alibaba.tcms.env.YWEnvType;
import com.alibaba.tcms.utils.PushLog;
import com.alibaba.tcms.vconn.ChannelConnectionListener;
import com.alibaba.util.IMUtilConfig;
import com.alibaba.wxlib.jnilib.SoInstallMgrSdk;
import com.alibaba.wxlib.log.DumpCenter;
import com.alibaba.wxlib.log.LogUpload;
import com.alibaba.wxlib.thread.WXThreadPoolMgr;
import com.alibaba.wxlib.util.IMPrefsTools;
import com.alibaba.wxlib.util.SimpleKVStore;
import com.alibaba.wxlib.util.SysUtil;
import com.openim.updatecenter.hotpatch.DataFetcher;
import com.openim.updatecenter.hotpatch.DefaultUpdateStrategy;
import com.openim.updatecenter.hotpatch.HotPatchPackageManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Every public member is static; the single instance exists only so the constructor can register
 * it with DumpCenter and answer dump requests.
 */
public final class IMChannel implements DumpCenter.IDumpListener {
	private static final String TAG = "IMChannel";
	/**
	 * API
	 */
	private static final String APITAG = "IMChannel.api";
	private static String appSecretKey;
	/**
	 * The three listener sets are HashSets, so adding the same listener twice has no effect. Each
	 * set is locked on itself for add, remove and iteration.
	 */
	private static Set<IServiceConnectListener> sServiceListeners = new HashSet<IServiceConnectListener>();
	private static Set<ICommuStateListener> sCommuListeners = new HashSet<ICommuStateListener>();
	private static Set<IAccountChangeListener> sAccountListeners = new HashSet<IAccountChangeListener>();
	/**
	 * This starts as true, is replaced by SysUtil.isDebug() in the static block, and is replaced
	 * again by WXUtil.isDebug in prepareInternal.
	 */
	public static Boolean DEBUG = true;
	/**
	 * Bound to the main looper, so onServiceConnect delivers listener callbacks on the UI thread
	 * whatever thread called init.
	 */
	private static final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * IMChannel AppID
	 */
	public static int sAppId;
	private static String sImVersionCode;
	private static String sImVersion;
	private static WXType.WXEnvType sEnvType;
    public static boolean sXpushEnable = true;
	/**
	 * Written from push callbacks and from a pool thread in prepareTCMS. It stays null or empty
	 * until one of them succeeds.
	 */
	public static String sClientId;
	private static PushListener sPushListener;
	private static int sSelector = 0;
	/**
	 * Read under sSync in getIInetIO and assigned once init has built an InetIOImpl.
	 */
	private static InetIOInterface mIo;
	private static Object sSync = new Object();
	private static DataNetworkManager mDataNetworkManager;
	private static IWXSysListener sListener;

	/**
	 * MAIN_VERSION is the default version prefix, and TAE_VERSION is used instead when the app id
	 * is APPID_OPENIM.
	 */
	static String MAIN_VERSION = "3.2.0";
	static String TAE_VERSION = "1.9.8";

	private static DebugDataHandler mDebugDataHandler;

	static {
		// Static initialisers run in text order, so this assignment replaces the true above before
		// sMgr is built.
		DEBUG = SysUtil.isDebug();
	}

	/**
	 * Built at class load, so DumpCenter registration happens as soon as IMChannel is first
	 * touched.
	 */
	private static final IMChannel sMgr = new IMChannel();
	/**
	 * Bit mask tested against both java_nGetInetMode and getInetModeConfig to decide whether the
	 * local push connection is in use.
	 */
	public static final int BIND_LOCAL = 1;

    public static void setCustomDataListener(
            CustomPushDataListener customDataListener) {
        // Only called for "activeim" push content, and at most once per five-second window.
        mCustomDataListener = customDataListener;
    }

    public static void setDebugDataHandler(DebugDataHandler debugDataHandler) {
        mDebugDataHandler = debugDataHandler;
    }

    public interface CustomPushDataListener {
        public void onCustomPushData(String data);
    }

    private static CustomPushDataListener mCustomDataListener;
	private IMChannel() {
		DumpCenter.addListener(this);
	}


	/**
	 * @param id
	 *            {@link WXConstant.APPID}
	 */
	public static void prepare(final Context app, WXType.WXEnvType envType, String appKey, final int id, String cid) {
		// The version prefix depends on the app id. APPID_OPENIM uses TAE_VERSION. Id 2 uses the
		// versionName of the installed com.alibaba.mobileim package, and keeps MAIN_VERSION if
		// that lookup throws. Every other id uses MAIN_VERSION.
		SysUtil.setApplication(app);
		if (id == WXConstant.APPID.APPID_OPENIM) {
			prepareInternal(app, envType, appKey, id, TAE_VERSION, cid);
		} else if (id == 2) {
			String versionName = MAIN_VERSION;
			try {
				PackageInfo pinfo = app.getPackageManager().getPackageInfo("com.alibaba.mobileim", PackageManager.GET_CONFIGURATIONS);
				versionName = pinfo.versionName;
			} catch (Exception e) {
			}
			prepareInternal(app, envType, appKey, id, versionName, cid);
		} else {
			prepareInternal(app, envType, appKey, id, MAIN_VERSION, cid);
		}
	}

	/**
	 *
	 * @param app
	 * @param envType
	 * @param appKey
	 * @param id
	 * @param mainVersion
	 * @param cid
	 */
	public static void prepareWx(final Application app, WXType.WXEnvType envType, String appKey, final int id, String mainVersion, String cid) {
		SysUtil.setApplication(app);
		// Only app id 2 may pass its own mainVersion here; any other id throws before
		// prepareInternal runs.
		if (id != 2) {
			throw new IllegalArgumentException("该接口不是给非旺信应用调用, 请调用prepare接口");
		}
		prepareInternal(app, envType, appKey, id, mainVersion, cid);
	}

	/**
	 * Throws on a null context or an empty cid before any state changes. The context is cast to
	 * Application when push setup runs, so a non-Application context then fails with
	 * ClassCastException.
	 */
	private static void prepareInternal(final Context app, WXType.WXEnvType envType, String appKey, final int id, String mainVersion, String cid) {
		if (app == null) {
			throw new IllegalArgumentException("application is null");
		}
		if (TextUtils.isEmpty(cid)) {
			throw new IllegalArgumentException("version suffix is empty");
		}
		DEBUG = WXUtil.isDebug(SysUtil.sApp);
		// Push setup happens only when the native mode has the BIND_LOCAL bit. Passing "" when
		// active-IM is off makes prepareTCMS take its VConnManager branch instead of XPushManager.
		if ((InetIO.getInstance().java_nGetInetMode() & IMChannel.BIND_LOCAL) != 0) {
			if (IMUtilConfig.sEnableXPushActiveIM) {
				prepareTCMS((Application)app, appKey, envType);
			} else {
				prepareTCMS((Application)app, "", envType);
			}
		}
		sAppId = id;
		// For example, mainVersion "3.2.0" and cid "abc" give sImVersion "3.2.0_ANDROID_abc" and
		// sImVersionCode "3.2.0".
		sImVersion = mainVersion + "_ANDROID_" + cid;
		sImVersionCode = mainVersion;
		sEnvType = envType;
		InetIO.java_nsetDebugFlag(DEBUG);
		final byte devType = WXType.WXDevType.androidphone.getValue();
		// SocketChannel and HttpChannel receive the version string, so these calls must follow the
		// sImVersion assignment above.
		SocketChannel.initStatic(sImVersion, envType, devType, id);
		HttpChannel.initStatic(sImVersion, envType, id);

		if (id == 2) {
			// For id 2, sSysListener becomes sListener, and init later sends it the service_state
			// event.
			registerListener(sSysListener);
		}
		if (!DEBUG) {
			SoInstallMgrSdk.init(app);
		}
		// The degrade strategy is initialised only for app ids 3 and APPID_OPENIM.
		if (sAppId == 3 || sAppId == WXConstant.APPID.APPID_OPENIM) {
			DegradeStrategyMgr.getInstance().init(id, envType);
		}
		WxLog.uploadCrashInfo(app, sAppId);
		boolean isMainProcess = SysUtil.isMainProcess();
		// Hot patching runs only in the main process when enabled. Any Throwable is swallowed, so
		// a patch failure cannot stop prepare, and the steps above stay in effect.
		if (isMainProcess && IMUtilConfig.sEnableHotPatch) {
			try {
				HotPatchPackageManager.getInstance().setDataFetcher(new DataFetcher() {
                    @Override
                    public byte[] fetchData(String url, Map<String, String> params) {
                        return HttpChannel.getInstance().syncGetRequest(url,
                                null);
                    }

                });
                // 24 * 3600 * 1000L is 86,400,000 ms, one day, given to DefaultUpdateStrategy.
                HotPatchPackageManager
                        .getInstance()
                        .setUpdateStrategy(
                                new DefaultUpdateStrategy(getApplication(), 24 * 3600 * 1000L));
                // The domain is appended as is, with no separator. With mainVersion "3.2.0", a
                // stored patch version of 0 and id 2, the query is
                // "version=3.2.0_ANDROID_OPENIM&patchver=0&platform=<release>&appId=2". The suffix
                // is always OPENIM, whatever cid is.
                StringBuilder url = new StringBuilder();
                String domain = HttpChannel.getHotpatchUrl();
                url.append(domain);
                SharedPreferences sp = IMPrefsTools
                        .getDefaultPreferences(getApplication());
                int version = sp.getInt("im_package_patch_version", 0);
                String ver = mainVersion + "_ANDROID_OPENIM";
                url.append("version=").append(ver).append("&patchver=")
                        .append(version).append("&platform=")
						.append(Build.VERSION.RELEASE);
                url.append("&appId=").append(id);
                HotPatchPackageManager.getInstance().startHotPatch(
                        getApplication(), url.toString(), null, mainVersion);
                Log.i(TAG, "im-hotpatch init finish!");
            } catch (Throwable e) {
            }
        }
		// The log level is set only for app 2 and APPID_OPENIM: Log.DEBUG in debug builds, 255
		// otherwise.
		if( sAppId == 2 || id == WXConstant.APPID.APPID_OPENIM) {
			WxLog.initLogLevel(IMChannel.DEBUG ? Log.DEBUG : 255);
		}
		WxLog.i(APITAG, "prepare devType:" + devType + " envType:" + envType.getValue() + " id:" + id);
	}

	public static void setPushListener(PushListener listener) {
		sPushListener = listener;
		// A listener set after the client id is already known gets it replayed at once, so it does
		// not wait for the next update.
		if (sPushListener != null && !TextUtils.isEmpty(sClientId)) {
			sPushListener.onClientIdUpdate(sClientId);
		}
	}

	private static void prepareTCMS(final Application app, String appKey, WXType.WXEnvType envType) {
		// Any unmatched or null env type leaves tmsType at ONLINE.
		YWEnvType tmsType = YWEnvType.ONLINE;
		if (envType == WXType.WXEnvType.online) {
			tmsType = YWEnvType.ONLINE;
		} else if (envType == WXType.WXEnvType.daily) {
			tmsType = YWEnvType.DAILY;
		} else if (envType == WXType.WXEnvType.pre) {
			tmsType = YWEnvType.PRE;
		} else if (envType == WXType.WXEnvType.sandbox) {
			tmsType = YWEnvType.SANDBOX;
		} else if (envType == WXType.WXEnvType.test) {
			tmsType = YWEnvType.TEST;
		}

		YWEnvManager.prepare(app, tmsType);
		// Starts ListenerService in the app's own package by explicit component, off the calling
		// thread.
		WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
			@Override
			public void run() {
				Intent it = new Intent("com.alibaba.tcms.TCMSRECEIVER");
				ComponentName componentName = new ComponentName(app.getPackageName(), "com.alibaba.tcms.service.ListenerService");
				it.setComponent(componentName);
				app.startService(it);
			}
		}, true);
		// With an empty appKey, only the VConnManager connection is set up, with no-op callbacks,
		// and no client id is fetched.
		if (TextUtils.isEmpty(appKey)) {
			VConnManager.getInstance().init(app, appKey, new ChannelConnectionListener() {
				@Override
				public void channelConnectSuccess() {
				}

				@Override
				public void channelConnectFails() {
				}
			}, null);
		} else {
			XPushManager.getInstance().init(app, appKey, new PushListener() {
				// One timestamp throttles both "activeim" and "uploadLog". An activeim at t=0
				// followed by an uploadLog at t=3000 ms drops the upload, since 3000 is not above
				// 5000. An activeim with no custom listener does not update the timestamp.
				long lastRecvTime = 0;

				@Override
				public void onServiceStatus(boolean enable) {
					sXpushEnable = enable;
					PushLog.i(TAG, "xpush enable:" + sXpushEnable);
					if (sPushListener != null) {
						sPushListener.onServiceStatus(enable);
					}
				}

				@Override
				public void onCustomPushData(Context context, String content) {
					if ("activeim".equals(content)) {
						if (mCustomDataListener != null) {
							long currentTime = System.currentTimeMillis();
							// at most once every 5s
							if (currentTime - lastRecvTime > 5000) {
								lastRecvTime = currentTime;
                                mCustomDataListener.onCustomPushData(content);
                            }
						}
					} else if ("uploadLog".equals(content)) {
						long currentTime = System.currentTimeMillis();
						// at most once every 5s
						if (currentTime - lastRecvTime > 5000) {
							lastRecvTime = currentTime;
							// Logs are uploaded only once a client id exists. The file is named
							// log_ plus a yyyyMMdd_HHmmss timestamp in the log path, and the dump
							// and VConn state are written before the upload.
							if (!TextUtils.isEmpty(sClientId)) {
								// write DUMP and log to a file, then upload it
								WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
									@Override
									public void run() {
										SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
										String dateInfo = formatter.format(new Date());
										String logFile = SysUtil.getLogPath() + "log_" + dateInfo + ".txt";
										LogUpload.writeFileOfDumpAndLog(logFile);
										VConnManager.getInstance().dump(logFile);
										LogUpload.uploadLogFile(sClientId);
									}
								});
							}
						}
					} else if ((SysUtil.sSignature + ":setChannelPrivate:").equals(content)) {
						SysUtil.setShareChannelDomain(3);
					} else if ((SysUtil.sSignature + ":setChannelPublic:").equals(content)) {
						SysUtil.setShareChannelDomain(2);
					} else if ((SysUtil.sSignature + ":enableXpushLogin:").equals(content)) {
						IMPrefsTools.setBooleanPrefs(context, "config_offlinemsg_xpush", true);
					} else if ((SysUtil.sSignature + ":disableXpushLogin:").equals(content)) {
						IMPrefsTools.setBooleanPrefs(context, "config_offlinemsg_xpush", false);
					} else {
						if (sPushListener != null) {
							sPushListener.onCustomPushData(context, content);
						}
					}
				}

				@Override
				public void onClientIdUpdate(String cid) {
					PushLog.w(TAG, "clientID:" + cid + ", 将更新后的clientId上报服务器");
					// The new id is stored before it is forwarded, so the listener and dump both
					// see the same value.
					sClientId = cid;
					if (sPushListener != null) {
						sPushListener.onClientIdUpdate(cid);
					}
				}
			});
			// Fetches the current client id in the background. Only result code 0 writes
			// sClientId; any other code leaves it unchanged.
			WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
				@Override
				public void run() {
					TCMResult<String> cidResult = XPushManager.getInstance().getClientId();
					if (cidResult.getCode() == 0) {
						sClientId = cidResult.getData();
					}
				}
			});
		}
	}

	public static void changeAppIdForIMMsg(int appId) {
		// Forwards directly to SocketChannel and does not change sAppId.
		SocketChannel.changeAppIdForIMMsg(appId);
		WxLog.i(TAG, "changeAppId:" + appId);
	}

	public static String getIMVersion() {
		// Both version getters return null until prepare has run.
		return sImVersion;
	}

	public static String getIMVersionCode() {
		return sImVersionCode;
	}

	public static int getSdkEnableStatus() {
		// The status comes from DegradeStrategyMgr, which prepareInternal initialises only for app
		// ids 3 and APPID_OPENIM.
		int enable = DegradeStrategyMgr.getInstance().getSDKEnableStatus();
		WxLog.i(APITAG, "getSdkEnableStatus enable=" + enable);
		return enable;
	}

	public static void setDegradeChangeNotify(IDegradeStrategyChangeNotify notify) {
		DegradeStrategyMgr.getInstance().setDegradeChangeNotify(notify);
	}

	public static int getWXEnableStatus() {
		int enable = DegradeStrategyMgr.getInstance().getWangXinApkEnableStatus();
		WxLog.i(APITAG, "getWXEnableStatus enable=" + enable);
		return enable;
	}

	/**
	 * @param userid
	 * @return
	 */
	public static boolean canLoginImmediately(String userid) {
		// Null and empty ids pass through unchanged. An id that AccountUtils does not report as a
		// supported P2P account gets the prefix from addCnhHupanPrefix before the degrade check.
		String lact = userid;
		if (!TextUtils.isEmpty(userid) && !AccountUtils.isSupportP2PImAccount(userid)) {
			lact = AccountUtils.addCnhHupanPrefix(userid);
		}
		boolean enable = DegradeStrategyMgr.getInstance().canLoginImmediately(lact);
		WxLog.i(APITAG, "canLoginImmediately enable=" + enable);
		return enable;
	}

	public static void onCrash(String[] crashInfo) {
		// Passes crash details to the degrade strategy.
		DegradeStrategyMgr.getInstance().onCrash(crashInfo);
		WxLog.d(TAG, "onCrash");
	}

	public static Context getApplication() {
		return SysUtil.sApp;
	}

	public static IMChannel getInstance() {
		return sMgr;
	}

	/**
	 * @return SocketChannel
	 */
	public static SocketChannel getSocketApi() {
		return SocketChannel.getInstance();
	}

	/**
	 * @return HttpChannel
	 */
	public static HttpChannel getHttpApi() {
		return HttpChannel.getInstance();
	}

	/**
	 * InetIO
	 *
	 * @return
	 */
	static InetIOInterface getIInetIO() {
		// Returns null, with a warning, until init has assigned mIo.
		synchronized (sSync) {
			if (mIo != null) {
				return mIo;
			}
		}
		WxLog.w(TAG, "未成功绑定到任何service.");
		return null;
	}

	private static void onServiceConnect(final InetIOInterface inetIO) {
		// Runs on the main thread. Listeners are notified first, then sSysListener is registered
		// with WXServiceProxy along with the current app id and network manager. A listener added
		// after this runs is not called back.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				TBSWrapper.commitTBSEvent(65144, "onServiceConnect", "onServiceConnect");
				WxLog.i(APITAG, "notify serviceConnected appId:" + sAppId + "");
				synchronized (sServiceListeners) {
					for (IServiceConnectListener listener : sServiceListeners) {
						listener.onServiceConnected();
					}
				}
				WXServiceProxy.getInstance().addWxSysListener(sSysListener, inetIO, sAppId, mDataNetworkManager);
			}
		});
	}

	@SuppressWarnings("unused")
	private void initBindService(Intent intentService, boolean isBoundToWxService) {
		Uri.Builder b = new Uri.Builder();
		b.scheme("inetsvr");
		intentService.setData(b.build());
	}


	private static final String DOMAIN = "domain";

	/**
	 * @param context
	 * @return
	 */
	public static WXType.WXEnvType getDomain(Context context) {
		// A missing key falls back to 0, which valueOf maps to an env type.
		int value = SimpleKVStore.getIntPrefs(context, DOMAIN, 0);
		return WXType.WXEnvType.valueOf(value);
	}

	/**
	 * @return
	 */
	public static WXType.WXEnvType getEnvType() {
		return sEnvType;
	}

	/**
	 * Only allowed when DEBUG is true.
	 *
	 * @param domain
	 */
	public static void setDebugDomain(Context context, WXType.WXEnvType domain) {
		// Throws outside debug builds. The domain is persisted only from the main process (a
		// process name without ':'), but both channels are re-pointed in every process.
		if (!DEBUG) {
			RuntimeException e = new RuntimeException("just for DEBUG = true");
			WxLog.e(TAG, "setDebugDomain", e);
			throw e;
		}
		String pName = SysUtil.getCurProcessName(context);
		if (pName != null && pName.indexOf(":") == -1) {
			SimpleKVStore.setIntPrefs(DOMAIN, domain.getValue());
		}
		HttpChannel.initDomain(domain);
		SocketChannel.initDomain(domain);
	}

	/**
	 * @param listener
	 */
	public static void addServiceConnectListener(IServiceConnectListener listener) {
		// The add and remove methods for all three sets work the same way. Membership relies on
		// the listener's equals and hashCode.
		if (DEBUG) {
			WxLog.i(APITAG, "addServiceConnectListener");
		}
		synchronized (sServiceListeners) {
			sServiceListeners.add(listener);
		}
	}

	/**
	 * @param listener
	 */
	public static void removeServiceConnectListener(IServiceConnectListener listener) {
		WxLog.i(APITAG, "removeServiceConnectListener");
		synchronized (sServiceListeners) {
			sServiceListeners.remove(listener);
		}
	}

	/**
	 * @param listener
	 */
	public static void addCommuStateListener(ICommuStateListener listener) {
		if (DEBUG) {
			WxLog.i(APITAG, "addCommuStateListener");
		}
		synchronized (sCommuListeners) {
			sCommuListeners.add(listener);
		}
	}

	/**
	 * @param listener
	 */
	public static void removeCommuStateListener(ICommuStateListener listener) {
		WxLog.i(APITAG, "removeCommuStateListener");
		synchronized (sCommuListeners) {
			sCommuListeners.remove(listener);
		}
	}

	/**
	 * @param listener
	 */
	public static void addAccountChangeListener(IAccountChangeListener listener) {
		if (DEBUG) {
			WxLog.i(APITAG, "addAccountChangeListener");
		}
		synchronized (sAccountListeners) {
			sAccountListeners.add(listener);
		}
	}

	/**
	 * @param listener
	 */
	public static void removeAccountChangeListener(IAccountChangeListener listener) {
		WxLog.i(APITAG, "removeAccountChangeListener");
		synchronized (sAccountListeners) {
			sAccountListeners.remove(listener);
		}
	}

	/**
	 * @param account
	 * @return
	 */
	public static EgoAccount createEgoAccount(String account) {
		// account must not be null, because it is trimmed. The degrade manager records the
		// untrimmed id, while the proxy gets the trimmed one. Before init, getIInetIO passes null
		// to the proxy.
		WxLog.i(APITAG, "createEgoAccount:" + account);
		DegradeStrategyMgr.getInstance().setCurrentUserId(account);
		return WXServiceProxy.getInstance().getEgoAccount(getIInetIO(), account.trim());
	}

	private static boolean ifDebug() {
		boolean ret = WXUtil.isDebug(SysUtil.sApp);
		WxLog.i(TAG, "ifDebug() = " + ret);
		return ret;
	}

	/**
	 * @return appSecretKey
	 */
	protected static String getAppSecretKey() {
		// Returns the static appSecretKey field; nothing in this class assigns it.
		return appSecretKey;
	}
	/**
	 * Broadcasts crash info.
	 */
	public static void broadCastWangXingCrashInfo(String crashInfo) {
		// The crashInfo extra is left out when the text is empty, but the app id is always
		// attached.
		Intent intent = new Intent("com.alibaba.mobileim.crash_info");
		if (!TextUtils.isEmpty(crashInfo)) {
			intent.putExtra("crashInfo", crashInfo);
		}
		intent.putExtra("appid", sAppId);
		SysUtil.sApp.sendBroadcast(intent);
	}
	public static int getAppId() {
		return sAppId;
	}
	/**
	 * Call after prepare, because getApplication must already return the context. Steps run in
	 * order: the network receiver, a service_state event to sListener (if any), lifecycle
	 * callbacks, then mIo is set and the connection is announced.
	 */
	public static void init() {
		mDataNetworkManager = DataNetworkManager.getInstance();
		mDataNetworkManager.registerNetBroadCastReceiver(getApplication());
		if (sListener != null) {
			sListener.onWXSysListener(WXType.WXSysEventType.service_state.getValue(), 0);
		}
		try {
			// If the cast or registration throws, it is logged and init continues without
			// foreground tracking.
			Application app = (Application)getApplication().getApplicationContext();
			app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks(){
				@Override
				public void onActivityCreated(Activity activity,
						Bundle savedInstanceState) {
					PushLog.d(TAG, "onActivityCreated:"+ activity.getLocalClassName());
				}

				@Override
				public void onActivityStarted(Activity activity) {
					PushLog.d(TAG, "onActivityStarted:"+ activity.getLocalClassName());
				}

				@Override
				public void onActivityResumed(Activity activity) {
					PushLog.d(TAG, "onActivityResumed:"+ activity.getLocalClassName());
					// Any resumed activity marks the app foreground for the native layer. When
					// local binding is configured, the VConn weary check is also cleared off the
					// UI thread.
					InetIO.getInstance().java_nSetForeground(1);
					if((InetIO.getInstance().getInetModeConfig() & IMChannel.BIND_LOCAL) != 0){
						WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
							@Override
							public void run() {
								VConnManager.getInstance().clearWearyCheck();
							}
						});
					}
				}

				@Override
				public void onActivityPaused(Activity activity) {
					PushLog.d(TAG, "onActivityPaused:"+ activity.getLocalClassName());
				}

				@Override
				public void onActivityStopped(Activity activity) {
					PushLog.d(TAG, "onActivityStopped:"+ activity.getLocalClassName());
					// Background is reported only when SysUtil says no activity is in the
					// foreground, so moving between activities keeps the flag at 1.
					if (!SysUtil.isForeground()) {
						InetIO.getInstance().java_nSetForeground(0);
					}
				}

				@Override
				public void onActivitySaveInstanceState(Activity activity,
						Bundle outState) {

				}

				@Override
				public void onActivityDestroyed(Activity activity) {
					PushLog.d(TAG, "onActivityDestroyed:"+ activity.getLocalClassName());
				}
				
			});
		} catch (Exception e) {
			WxLog.w(TAG, e.getMessage());
		}
		InetIOInterface inetIO = new InetIOImpl();
		TBSWrapper.commitTBSEvent(65144, "onServiceConnected", "inetIO=" + inetIO);
		mIo = inetIO;
		onServiceConnect(inetIO);
	}

	/**
	 * net_state codes become a WXCommuType: HttpChannel is updated first, then every listener.
	 * net_strength passes the raw code. account_login is ignored, and account_logout notifies each
	 * account listener.
	 */
	private static IWXSysListener sSysListener = new IWXSysListener() {
		public void onWXSysListener(int type, int code) {
			WxLog.v(APITAG, "onWXInfoSysListener type:" + type + " code:" + code);
			if (WXType.WXSysEventType.net_state.getValue() == type) {
				HttpChannel.getInstance().setCommuType(WXType.WXCommuType.valueOf(code));
				synchronized (sCommuListeners) {
					for (ICommuStateListener listener : sCommuListeners) {
						listener.onCommuTypeChange(WXType.WXCommuType.valueOf(code));
					}
				}
			} else if (WXType.WXSysEventType.net_strength.getValue() == type) {
				synchronized (sCommuListeners) {
					for (ICommuStateListener listener : sCommuListeners) {
						listener.onCommuStrengthChange(code);
					}
				}
			}
		}

		@Override
		public void onWXInfoSysListener(int type, String info) {
			WxLog.v(APITAG, "onWXInfoSysListener type:" + type + " info:" + info);
			if (WXType.WXSysEventType.account_login.getValue() == type) {
			} else if (WXType.WXSysEventType.account_logout.getValue() == type) {
				synchronized (sAccountListeners) {
					for (IAccountChangeListener listener : sAccountListeners) {
						listener.onAccountLogOut();
					}
				}
			}
		}
	};
	/**
	 * @param mListener
	 */
	public static void registerListener(IWXSysListener mListener) {
		// Only one system listener is held; registering again replaces the previous one.
		IMChannel.sListener = mListener;
	}

    public interface DebugDataHandler {
        public void onHandleDebugData(String title, String data);
    }

	public static void handleDebugData(String title, String data) {
        // With no handler set, debug data is dropped.
        if (mDebugDataHandler != null) {
            mDebugDataHandler.onHandleDebugData(title, data);
        }
	}

    public static void setChannelPublic(boolean flag) {
        // false selects domain 3 and, on a pool thread, unregisters the package as a public
        // client. true only selects domain 2.
        if (!flag) {
            SysUtil.setShareChannelDomain(3);
        } else {
            SysUtil.setShareChannelDomain(2);
        }
        WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
            @Override
            public void run() {
                if (!flag) {
                    String packageName = SysUtil.sApp.getPackageName();
                    SDKHelper.unRegPublicClient(SysUtil.sApp, packageName);
                }
            }
        }, true);
    }


    @Override
    public void dump(FileDescriptor fd, PrintWriter out, String[] args) {
        // Prints only when the first dump argument is exactly "IMChannel", and then shows just the
        // client id.
        if(args != null && args.length >= 1) {
            if(TAG.equals(args[0])) {
                out.println("IMChannel Info:");
                out.println("  AppCid:" + sClientId);

            }
        }
    }
}
