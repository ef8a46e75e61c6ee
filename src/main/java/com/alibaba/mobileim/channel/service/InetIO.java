/*
 * Bridges Java callers and a native IM channel library for one or more accounts. Outgoing calls go
 * through java_* wrappers that encode the account id with Base64Util, call a native method and log
 * any Throwable instead of rethrowing it. Results arrive in private methods such as loginSuccess,
 * loginFail, updateData and doAction; most of them post a Message to a single HandlerThread.
 * There, InetIOHandler finds the account's WXContextDefault and notifies its IChannelListener. A
 * login stores its LoginParam in mLoginParams, then posts WHAT_DO_LOGIN, and the handler registers
 * the listener and calls launchLogin. In the TCMS service process the constructor returns early,
 * so the handler, push object and maps stay null there.
 */
package com.alibaba.mobileim.channel.service;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.LoginParam;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.constant.WXType.WXPwdType;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.UTWrapper;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.tcms.VConnManager;
import com.alibaba.tcms.client.ServiceChooseHelper;
import com.alibaba.wxlib.config.StorageConstant;
import com.alibaba.wxlib.exception.WXRuntimeException;
import com.alibaba.wxlib.jnilib.CallJNI;
import com.alibaba.wxlib.log.DumpCenter;
import com.alibaba.wxlib.util.AppMonitorWrapper;
import com.alibaba.wxlib.util.Base64Util;
import com.alibaba.wxlib.util.SimpleKVStore;
import com.alibaba.wxlib.util.SysUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class InetIO implements DumpCenter.IDumpListener {

	private static final String TAG = "InetIO";
	/**
	 * Built during class initialization, before the static block at the end of the class runs
	 * CallJNI.init; the constructor itself calls no native method.
	 */
	private static InetIO mInetIO = new InetIO();
	/**
	 * Bound to the InetIOThread looper, so all WHAT_* messages are handled one at a time, in the
	 * order they were sent.
	 */
	private Handler mHandler;
	
	private Map<Integer, IWXSysListener> mSysListeners;

	/**
	 * A fresh random value each time the singleton is built, so once per process. launchLogin
	 * sends it whenever the LoginParam carries no uuid of its own.
	 */
	private String gInstallUUID;
	private InetPush inetPush;

	public static InetIO getInstance() {
		return mInetIO;
	}

	private InetIO() {
		// The TCMS service process gets an inert instance: no dump listener, handler thread or
		// maps are created.
		if(SysUtil.isTCMSServiceProcess(SysUtil.sApp)) {
			return;
		}
		
		DumpCenter.addListener(this);
		inetPush = new InetPush();
		HandlerThread handlerThread = new HandlerThread("InetIOThread");
		handlerThread.start();
		mHandler = new InetIOHandler(handlerThread.getLooper());
		mSysListeners = new ConcurrentHashMap<Integer, IWXSysListener>();

		Random r = new Random();
		// Two random longs fill the whole 128 bits; toString still gives the usual 36-character
		// hyphenated form.
		UUID uuid = new UUID(r.nextLong(), r.nextLong());
		gInstallUUID = uuid.toString();

		// The field's own null initializer at its declaration runs before this constructor body,
		// so this assignment is the value that remains.
		mLoginParams = new ConcurrentHashMap<String, LoginParam>();
	}
	
	/**
	 * Delegates to the native state query; if that query fails, IDLE comes back.
	 */
	public int getLoginState(String lAccount) {
		return java_ngetLoginState(lAccount);
	}
	
	@Override
	public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
		// A dump with at least three args whose second arg is "uploadLog" starts a log upload. The
		// third arg is appended to "uploadLog" to name the upload.
		if (args.length >= 3 && "uploadLog".equals(args[1])) {
			writer.println("uploadLog, fileName is uploadLog_" + args[2]);

			WxLog.uploadIMLog("uploadLog" + args[2], new IWxCallback() {
				@Override
				public void onSuccess(Object... result) {
					WxLog.d(TAG, "uploadLog ok.");
				}
				
				@Override
				public void onProgress(int progress) {
					
				}
				
				@Override
				public void onError(int code, String info) {
					WxLog.d(TAG, "uploadLog failed.");
				}
			});
		
		} else {
			// Any other dump prints build info, the effective inet mode and each stored LoginParam
			// with its current native login state.
			writer.println("Channel Info:");
			writer.println("  branch:release-b-1.9.8");
			writer.println("  commit:3afbcda99c3f95caafc0f85ff46bb83c2853b6cb");
			writer.println("  inetmode:" + getInetModeConfig());

			writer.println("LoginParams:");
			// Iterating a ConcurrentHashMap does not throw if a login adds an entry during the
			// dump.
			Iterator<Entry<String, LoginParam>> it = mLoginParams.entrySet().iterator();
			while(it.hasNext()) {
				Entry<String, LoginParam> p = it.next();
				writer.println("  " +  p.getKey() + " login status:" + getLoginState(p.getKey()));
				writer.println("    " + p.getValue().toString());
			}
		}
	}
	
	/**
	 * Login state codes; getStateName names them, and java_ngetLoginState falls back to IDLE.
	 */
	private final static int IDLE = 0;
	private final static int LOGINED = 1;
	private final static int LOGINING = 2;
	
	/**
	 * DO_* messages come from login and logout on the caller's thread. RSP_* messages are posted
	 * by the result methods further down.
	 */
	private final static int WHAT_DO_LOGIN = 1;
	private final static int WHAT_DO_LOGOUT = 2;
	private final static int WHAT_RSP_LOGINED = 3;
	private final static int WHAT_RSP_LOGINFAIL = 4;
	private final static int WHAT_RSP_RELOGIN_SUCCESS = 5;
	private final static int WHAT_RSP_LOGINING = 6;
	private final static int WHAT_RSP_UPDATE_DATA = 7;
	
	private class InetIOHandler extends Handler {
		private InetIOHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Synchronized on the handler object; the handle* methods it calls may also take the
		 * InetIO monitor.
		 */
		public synchronized void handleMessage(Message msg) {
			Bundle b = msg.getData();
			// Each sender puts the account's context in obj; for logout it is the IEgoAccount
			// given to logout(), cast here.
			WXContextDefault ctx = (WXContextDefault)msg.obj;
			
			// If the state query throws, mState stays IDLE. It is used only for logging.
			int mState = IDLE;
			String lAccount = null;
			// The state lookup only feeds the log line. A failure here is logged and dispatch
			// still goes ahead.
			try {
				lAccount =  ctx.getAccount();
				mState = java_ngetLoginState(lAccount);
			} catch(Exception e) {
				WxLog.w(TAG, "lAccount:" + lAccount + " ,mState:" + mState + " ,msg.what=" + msg.what);				    
			}
			
			WxLog.i(TAG, "lAccount:" + ctx.getAccount() + " ,mState:" + mState + " ,msg.what=" + msg.what);
			
			if(msg.what == WHAT_RSP_UPDATE_DATA) {
				String userId = b.getString("userId");
				String key = b.getString("key");
				String value = b.getString("value");
				handleUpdateData(ctx.getAccount(), userId, key, value);
			} else if(msg.what == WHAT_RSP_LOGINING) {
				handleDoLogining(ctx.getAccount());
			} else if(msg.what == WHAT_RSP_LOGINED) {
				// These bundle keys must match the ones loginSuccess writes.
				String[] sparam = b.getStringArray("param");
				String[] loginsrvs = b.getStringArray("loginsrvs");
				long srvtime = b.getLong("srvtime");
				long successTime = b.getLong("successTime");
				handleLoginSuccess(sparam, loginsrvs, srvtime, successTime);				
			} else if(msg.what == WHAT_RSP_RELOGIN_SUCCESS) {
				handleReconnLoginSuccess(ctx.getAccount());
			} else if(msg.what == WHAT_RSP_LOGINFAIL) {
				int code = b.getInt("code");
				String errstr = b.getString("errstr");
				String pwtoken = b.getString("pwtoken");
				String newestVer = b.getString("newestVer");
				String newverUrl = b.getString("newverUrl");
				String authUrl = b.getString("authUrl");
				handleLoginFail(ctx.getAccount(), code, errstr, pwtoken, newestVer, newverUrl, authUrl);				
			} else if(msg.what == WHAT_DO_LOGOUT) {
				int wl_appId = msg.arg1;
				// arg2 carries the boolean that logout() encoded as 1 or 0.
				boolean allAccount = msg.arg2 == 1;
				handleLogout(ctx, wl_appId, allAccount);
			} else if(msg.what == WHAT_DO_LOGIN) {			
				LoginParam param = b.getParcelable("param");
				// The listener must be registered before launchLogin. If the param has none,
				// registerWxBinder throws out of handleMessage, and neither InetPush nor the
				// native login is reached.
				registerWxBinder(ctx, param);
				InetPush.getInstance().setWXConetxt(ctx);
				launchLogin(ctx, param);
			}
		}
	}
	
	/**
	 * Codes other than the three states give "UNKNOWN STATE".
	 */
	private String getStateName(int mState) {
		switch(mState) {
			case IDLE :
				return "IDLE";
			case LOGINED :
				return "LOGINED";
			case LOGINING :
				return "LOGINING";
			default :
				return "UNKNOWN STATE";
		}
	}
	
	/**
	 * Shares the InetIO monitor with asyncCall and doAction, so a response is never delivered
	 * while another such call holds it. Any Throwable from the callback is logged, not rethrown.
	 */
	private synchronized void responseSuccessWrapper(String lAccount, int cmdid, byte[] reqdata, byte[] rspdata, IIChannelCallback cb) {
		try {
			WxLog.i("InetIO", "ResponseSuccess, cmdid:" + cmdid);
			cb.ResponseSuccess(cmdid, rspdata);
		} catch (Throwable t) {
		    WxLog.e("InetIO", "捕获Java异常避免抛给native层导致不可预测的问题,responseSuccessWrapper cmdid:" + cmdid, t);
		}
	}
	
	/**
	 * Like the success wrapper, but passes the error code and the original request bytes to
	 * ResponseFail.
	 */
	private synchronized void responseFailWrapper(String lAccount, int cmdid, int errcode, byte[] reqdata, IIChannelCallback cb) {
		try {
			WxLog.i("InetIO", "responseFailWrapper, errcode:" + errcode);
			cb.ResponseFail(cmdid, errcode, reqdata);
		} catch (Throwable t) {
		    WxLog.e("InetIO", "捕获Java异常避免抛给native层导致不可预测的问题,responseFailWrapper cmdid:" + cmdid, t);
		}
	}
	
	private native void nasyncCall(String lAccount, int cmdid, byte[] reqparam, int ts, IIChannelCallback obj, int appId, int msgCollectionType);

	private void java_nasyncCall(String lAccount, int cmdid, byte[] reqparam, int ts, IIChannelCallback obj, int appId, int mct) {
		try {
			// Account ids are encoded before they reach native code. The incoming methods decode
			// them again with fetchDecodeLongUserId before looking up a context.
			nasyncCall(Base64Util.fetchEcodeLongUserId(lAccount), cmdid, reqparam, ts, obj, appId, mct);
		} catch (Throwable e) {
			WxLog.e(TAG, "nasyncCall err=" + e.getMessage());
		}
	}

	/**
	 * ackFlag is accepted here but not passed to the native call; msgCollectionType goes through
	 * as the native msgCollectionType.
	 */
	public synchronized void asyncCall(String lAccount, int cmdid, byte[] reqparam, int ts, 
			int appId, int msgCollectionType, int ackFlag, IIChannelCallback obj) {
		WxLog.d(TAG, "asyncCall， " + " cmdid：" + cmdid + " appId:" + appId + " bizId:" + msgCollectionType);
		java_nasyncCall(lAccount, cmdid, reqparam, ts, obj, appId, msgCollectionType);
	}

	/**
	 * Routes an incoming action to InetPush for the account's context. A context that cannot be
	 * found drops the action.
	 */
	private synchronized void doAction(String lAccount, String userId, int cmdid, byte[] reqdata, int msgCollectionType, int notifyAppId, long uuid) {
		try {
			WxLog.d(TAG, "doAction， " + " cmdid：" + cmdid + " NotifyAppId:" + notifyAppId + " bizId:" + msgCollectionType + " uuid:" + uuid);
			
			// A zero uuid becomes the current wall-clock milliseconds, so InetPush gets a nonzero
			// id.
			if (uuid == 0) {
				uuid = System.currentTimeMillis();
			}

			WXContextDefault ctx = WXContextManager.getInstance().getWXContext(Base64Util.fetchDecodeLongUserId(lAccount));
			if (ctx == null) {
				WxLog.e(TAG, "doAction get null ctx.");
				return;
			}

			//有账号被挤掉下线
			if (cmdid == 0x01020005) {
				InetPush.getInstance().forceDisconnect(ctx, reqdata);

			} else {
				// All cmdids other than the one above go to InetPush.doAction with the chosen
				// uuid.
				InetPush.getInstance().doAction(ctx, msgCollectionType, cmdid, reqdata, uuid, true);
			}

		} catch (Throwable t) {
		    WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题, doAction cmdid:" + cmdid, t);
		}
	}
	
	/**
	 * Commits a login-success monitor event, then moves the work to the handler thread. param[0]
	 * holds the encoded account used to find the context.
	 */
	private void loginSuccess(String[] param, String[] loginsrvs, long srvtime, long successTime) {
		AppMonitorWrapper.alarmCommitSuccessWithNetStatus("Login_InetIO", "login");
		try {
			Message msg = mHandler.obtainMessage();
			msg.what = WHAT_RSP_LOGINED;

			Bundle b = new Bundle();
			b.putStringArray("param", param);
			b.putStringArray("loginsrvs", loginsrvs);
			b.putLong("srvtime", srvtime);
			b.putLong("successTime", successTime);
			msg.setData(b);
			WXContextDefault ctx = WXContextManager.getInstance().getWXContext(Base64Util.fetchDecodeLongUserId(param[0]));

			msg.obj = ctx;
			mHandler.sendMessage(msg);
		} catch (Throwable t) {
		    WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题 loginSuccess", t);
		}
	}
	
	/**
	 * Acts by key. Three keys go through the handler to the listener, connstatus goes to the debug
	 * hook, usertrack becomes a UT event, and key_setPrivate switches to a private channel number.
	 * Other keys are only logged.
	 */
	private void updateData(String lAccount, String userId, String key, String value) {
		WxLog.v(TAG, "updateData, lAccout:" + lAccount + " userId:" + userId + " key:" + key + " value:" + value);

		if("renewal_session".equals(key) || "ChannelUsed".equals(key) || "track".equals(key)) {
			try {
				Message msg = mHandler.obtainMessage();
				msg.what = WHAT_RSP_UPDATE_DATA;

				Bundle b = new Bundle();
				b.putString("userId", userId);
				b.putString("key", key);
				b.putString("value", value);
				msg.setData(b);

				msg.obj = WXContextManager.getInstance().getWXContext(Base64Util.fetchDecodeLongUserId(lAccount));
				mHandler.sendMessage(msg);
			} catch (Exception e) {
			    WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题, updateData key:" + key, e);
			}
			
		} else if("connstatus".equals(key)) {
			IMChannel.handleDebugData(key, value);
		} else if("usertrack".equals(key)) {
			UTWrapper.commitCustomUTEvent("Page_native", 65150, false, value, "", "", null);
		} 
		else if ("key_setPrivate".equals(key)) {
			// Marks the channel private before fetching a fresh private channel number for native
			// code.
			IMChannel.setChannelPublic(false);
			//刷新私有的channelno
			String channelNo = VConnManager.getInstance().refreshPrivateChannelNo();
			// An empty channel number leaves the native channel number unchanged; only an error is
			// logged.
			if (!TextUtils.isEmpty(channelNo)) {
				java_nsetChannelNo(channelNo);
			}
			else {
				WxLog.e(TAG, "get null channelNo responding to key_setPrivate.");
			}
		}

		// A separate check outside the chain above, so DecryptError is counted whatever that chain
		// did.
		if ("DecryptError".equals(key)) {
			AppMonitorWrapper.counterCommitWithNetStatus(
					"Native_Message", "DecryptError", 1);
		}
	}
	
	/**
	 * Expects at least eight entries. [0], [1] and [6] are encoded account, uid and nickname; [2]
	 * is the login token; [3], [4], [5] and [7] go to the listener unchanged.
	 */
	private synchronized void handleLoginSuccess(String[] param, String[] loginsrvs, long srvtime, long successTime) {
		WxLog.i(TAG, "loginSuccess");
			
		String lAccount = Base64Util.fetchDecodeLongUserId(param[0]);
		String uid = Base64Util.fetchDecodeLongUserId(param[1]);
		String nickName = Base64Util.fetchDecodeLongUserId(param[6]);
		
		WXContextDefault ctx = WXContextManager.getInstance().getWXContext(lAccount);

		ctx.setId(Base64Util.fetchDecodeLongUserId(param[1]));
		ctx.setLoginToken(param[2]);
		ctx.setServerTime(srvtime);
		// Stores the server time together with a monotonic local timestamp taken when the login
		// result is handled.
		ctx.setClientLocalTime(SystemClock.elapsedRealtime());
		
		// In DEBUG a listener exception escapes handleMessage. In release it is logged and
		// dropped.
		if (IMChannel.DEBUG) {
		    ctx.mChannelListener.loginSuccess(lAccount, uid, loginsrvs, param[3], param[4], param[5], nickName, param[7], successTime);
		} else {
			try {
				ctx.mChannelListener.loginSuccess(lAccount, uid, loginsrvs, param[3], param[4], param[5], nickName, param[7], successTime);
			} catch (Exception e) {
				WxLog.e(TAG, "", e);
			}
		}
	}
	
	private synchronized void handleUpdateData(String lAccount, String userId, String key, String value) {
		WxLog.i(TAG, "handleUpdateData");

		WXContextDefault ctx = WXContextManager.getInstance().getWXContext(lAccount);
		if (ctx == null) {
			WxLog.e(TAG, "doAction get null ctx.");
			return;
		}

		// ChannelUsed is handled here and never reaches the listener, whether or not the value
		// parses; a parse failure leaves channel at 0.
		if ("ChannelUsed".equals(key)) {
			int channel = 0;
			try {
				channel = Integer.parseInt(value);
			} catch(Exception e) {}
			
			if(channel == 0)
				return;
			
			return;
		}

		// Keys other than ChannelUsed reach onUpdateData only when the context has a listener.
		IChannelListener listener = ctx.mChannelListener;
		if(listener != null) {
			try {
				listener.onUpdateData(lAccount, userId, key, value);
			} catch (Exception e) {
				WxLog.e(TAG, "", e);
			}
		} else {
			WxLog.e(TAG, "ctx have no channel listener.");
		}
	}
	
	/**
	 * Also called by ssoLogin with code -3. Because that call posts a new message, the listener
	 * hears of the failure in a later handler pass.
	 */
	private void loginFail(String lAccount, int code, String errstr, String pwtoken, String newestVer, String newverUrl, String authUrl) {
		AppMonitorWrapper.alarmCommitFailWithNetStatus("Login_InetIO", "login", String.valueOf(code), errstr);
		try {
			Message msg = mHandler.obtainMessage(WHAT_RSP_LOGINFAIL);

			Bundle b = new Bundle();
			b.putInt("code", code);
			b.putString("errstr", errstr);
			b.putString("pwtoken", pwtoken);
			b.putString("newestVer", newestVer);
			b.putString("newverUrl", newverUrl);
			b.putString("authUrl", authUrl);
			msg.setData(b);
			msg.obj = WXContextManager.getInstance().getWXContext(Base64Util.fetchDecodeLongUserId(lAccount));

			mHandler.sendMessage(msg);
		} catch (Throwable t) {
		    WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题, loginFail code:" + code, t);
		}
	}

	private void handleLoginFail(String lAccount, int code, String errstr, String pwtoken, String newestVer, String newverUrl, String authUrl) {
		WxLog.i(TAG, "loginFail");
		WXContextDefault ctx = WXContextManager.getInstance().getWXContext(lAccount);
		if (ctx == null) {
			WxLog.e(TAG, "handleLoginFail get a null ctx.");
			return;
		}

		// The auth URL from the failure is stored on the context before the listener is told.
		ctx.setAuthUrl(authUrl);

		// For exactly these codes the stored login token is cleared; any other code keeps it.
		if ((code == 1) || (code == 2) || (code == 35) || (code == 37) || (code == 3) || (code == 254) || (code == 38) || (code == 32))
		    ctx.setLoginToken(null);

		IChannelListener listener = ctx.mChannelListener;
		if(listener == null) {
		    WxLog.e(TAG, "get a null channel listener", new RuntimeException());
		}
		
		try {
			listener.loginFail(lAccount, code, errstr, newestVer, newverUrl);
		} catch (Exception e) {
			WxLog.e(TAG, "", e);
		}
	}
	
	/**
	 * Counts the reconnect, then posts WHAT_RSP_RELOGIN_SUCCESS carrying only the context; userId
	 * and srvTime are not sent on.
	 */
	private void reconnLoginSuccess(String lAccount, String userId, long srvTime) {
		AppMonitorWrapper.counterCommitWithNetStatus("Login_InetIO", "reconn", 1);
		try {
			Message msg = mHandler.obtainMessage(WHAT_RSP_RELOGIN_SUCCESS);
			msg.obj = WXContextManager.getInstance().getWXContext(Base64Util.fetchDecodeLongUserId(lAccount));
			mHandler.sendMessage(msg);
		} catch (Throwable t) {
		    WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题, reconnLoginSuccess", t);
		}
	}
	
	/**
	 * Silently ends with a log when the context or its listener is missing; otherwise calls
	 * reconnLoginSuccess and logs any exception.
	 */
	private void handleReconnLoginSuccess(String lAccount) {
		WxLog.i(TAG, "reconnLoginSuccess");
		WXContextDefault ctx = WXContextManager.getInstance().getWXContext(lAccount);
		if (ctx == null) {
			WxLog.e(TAG, "handleReconnLoginSUccess get a null ctx.");
			return;
		}
		
		if (ctx.mChannelListener == null) {
			WxLog.e(TAG, "null channelListener", new RuntimeException());
			return;
		}

		try {
			ctx.mChannelListener.reconnLoginSuccess();
		} catch (Exception e) {
			WxLog.e(TAG, "", e);
		}
	}
	
	private void doLogining(String lAccount) {
		try {
			Message msg = mHandler.obtainMessage(WHAT_RSP_LOGINING);
			msg.obj = WXContextManager.getInstance().getWXContext(Base64Util.fetchDecodeLongUserId(lAccount));
			mHandler.sendMessage(msg);
		} catch (Throwable t) {
		    WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题, doLogining", t);
		}
	}

	/**
	 * Reads the LoginParam that login() stored under the same account string. For TCP channel type
	 * 1 it starts the service through ServiceChooseHelper before the listener hears of it.
	 */
	private void handleDoLogining(String lAccount) {
		WxLog.i(TAG, "doLogining");
		LoginParam param = mLoginParams.get(lAccount);
		if(param.getTCPChannelType() == 1) {
			ServiceChooseHelper.startService(IMChannel.getApplication(), "");
		}
		WXContextDefault ctx = WXContextManager.getInstance().getWXContext(lAccount);
		if (ctx == null) {
			WxLog.e(TAG, "handleDoLogining get a null ctx.");
			return;
		}

		if (ctx.mChannelListener == null) {
			WxLog.e(TAG, "null channelListener", new RuntimeException());
			return;
		}

		try {
			ctx.mChannelListener.doLogining();
		} catch (Exception e) {
			WxLog.e(TAG, "", e);
		}
	}

	private static void commitTBSEvent(int appId, String pageName, String statisticInfo) {
	}

	/**
	 * Returns a non-empty path only when the app id is 2 and DEBUG is off. Each such call can
	 * create a new random directory.
	 */
	private static String getWxLogDir() {
		try {
			if (IMChannel.getAppId() == 2) {

				if(IMChannel.DEBUG) {
					return "";
				}

				String logPath = "";
				String status = Environment.getExternalStorageState();

				File file = null;
				// With external storage mounted, a new directory named by a random UUID is made
				// under StorageConstant.ROOT; otherwise the app's private files directory is used.
				if ( status != null && status.equals(Environment.MEDIA_MOUNTED)) {
				
					logPath = StorageConstant.ROOT + "/wangxin/breakpad/" + UUID.randomUUID().toString();

					file = new File(logPath);
					if (!file.exists()) {
						file.mkdirs();
					}
				} else {
					file = IMChannel.getApplication().getFilesDir();
				}
				 
				logPath = file.getAbsolutePath();

				// If the chosen path is empty, a random directory under the external storage root
				// is used instead.
				if(TextUtils.isEmpty(logPath)) {
					logPath = Environment.getExternalStorageDirectory().getPath() + "/wangxin/breakpad/" + UUID.randomUUID().toString();

					file = new File(logPath);
					if (!file.exists()) {
						file.mkdirs();
					}
				}

				return logPath;
			} else {
				return "";
			}
		} catch (Throwable t) {
		    WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题, getWxLogDir", t);
		}
		
		return "";
	}
	
	/**
	 * Saves the crash time, signal and dump file name in SimpleKVStore before broadcasting, so
	 * later code can read them back.
	 */
	private static void reportException(int signal, String crashFileName) {
		try {
			WxLog.e(TAG, "report Exception from native signal:" + signal + " crashFileName=" + crashFileName);

			WxLog.e(TAG, WxLog.getExtraLogInfo());
			
			SimpleKVStore.setLongPrefs("NativeCrashTime", System.currentTimeMillis());
			SimpleKVStore.setLongPrefs("signalvalue", signal);
			SimpleKVStore.setStringPrefs("crash_dump_name", crashFileName);
			
			IMChannel.broadCastWangXingCrashInfo("WXInetIO JNI exception, signal:");
		} catch (Throwable t) {
		    WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题, reportException", t);
		}
	}

	private Map<String, LoginParam> mLoginParams = null;
	
	/**
	 * Runs on the caller's thread. The param is stored before the message is posted, so it is
	 * already there when handleDoLogining runs. A second login for the same account replaces the
	 * stored entry.
	 */
	void login(WXContextDefault ctx, LoginParam param) {
		Message msg = mHandler.obtainMessage(WHAT_DO_LOGIN);
		msg.obj = ctx;

		Bundle b = new Bundle();
		b.putParcelable("param", param);
		mLoginParams.put(ctx.getAccount(), param);

		msg.setData(b);

		mHandler.sendMessage(msg);
	}

	/**
	 * Sets the app id, gathers the check code and auth URL (only for password or auth types) and
	 * fills in defaults. It sends OS info and initializes the native account before the native
	 * login call.
	 */
	private void launchLogin(WXContextDefault ctx, LoginParam param) {
		ctx.mAppId = param.getAppId();
		String checkCode = null;
		String authCodeUrl = null;
		WXType.WXPwdType pwdType = param.getPwdType();
		if(pwdType == WXPwdType.password || pwdType == WXPwdType.auth) {
			checkCode = param.getAuthCode();
			authCodeUrl = param.getAuthUrl();
		}

		String lastip = param.getLastIp();

		// An empty last IP is sent to native code as null, not as "".
		if(TextUtils.isEmpty(lastip)) {
			lastip = null;
		}

		String egoUuid = param.getUuid();
		if(TextUtils.isEmpty(egoUuid)) {
			egoUuid = gInstallUUID;
		}

		java_nsetOSInfo(param.getOsType(), param.getOsVer());
		java_nInitAccount(ctx.getAccount(), 0, param.getAllotUrl(), param.getWxVersion(), 
				param.getDevType(), param.getAllotType());
		
		String loginId = "";
		String pwd = "";
		String extraData = "";
		
		if (!TextUtils.isEmpty(param.getExtraData())) {
			extraData = param.getExtraData();
		}
		
		// password, auth and openimid log in with the account and password; token types use the
		// context id and token; ssoToken leaves this method through ssoLogin.
		if (pwdType == WXPwdType.password || pwdType == WXPwdType.auth || pwdType == WXType.WXPwdType.openimid) {
			loginId = ctx.getAccount();
			pwd = param.getPassword();
		} else if(pwdType == WXPwdType.ssoToken) {
			ssoLogin(ctx, param.getSsoParam(),  ctx.mAppId, lastip, checkCode, authCodeUrl, egoUuid, param.getAccountType(), param.getTCPChannelType(), param.mClientId);
			return;
		} else if (pwdType == WXType.WXPwdType.token || pwdType == WXType.WXPwdType.openimToken) {
			loginId = ctx.getId();
			pwd = param.getToken();
		} else if (pwdType == WXType.WXPwdType.trust_token) {
			// trust_token falls back to the account when the context has no id yet, and sends the
			// sso param as extra data.
			loginId = ctx.getId();
			if(TextUtils.isEmpty(loginId)) {
				loginId = ctx.getAccount();
			}
			pwd = param.getToken();
			extraData = param.getSsoParam();
		} else {
			// Any other type logs in with the account and password, with the sso param as extra
			// data.
			loginId = ctx.getAccount();
			pwd = param.getPassword();
			extraData = param.getSsoParam();
		}
		String sessionId = param.getSessionId();
		String secret = param.getSecret();
		// sessionId and secret are sent only as a pair. For example, sessionId "abc" with an empty
		// secret sends both as "".
		if (TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(secret)) {
			sessionId = "";
			secret = "";
		}
		java_nlogin(ctx.getAccount(), loginId, pwd, pwdType.getValue(), sessionId, secret, lastip, checkCode, authCodeUrl, egoUuid, extraData, ctx.mAppId, param.getAccountType(), param.getTCPChannelType(), param.mClientId, param.getAttrs());
	}

	/**
	 * Copies the app id and listener from the param onto the context. A null listener ends in
	 * WXRuntimeException.
	 */
	private void registerWxBinder(WXContextDefault ctx, LoginParam param) {	
		ctx.mAppId = param.getAppId();
		ctx.mChannelListener = param.getListener();

		if (ctx.mChannelListener != null)
			return;
		else
			throw new WXRuntimeException("调用login时未设置ChannelListener(=null).");
	}
	
	/**
	 * Logs in with the context id, not the account, and sends the sso param only when it parses as
	 * JSON. Otherwise the login fails with code -3. It calls nlogin directly, so it commits its
	 * own ssoLogin counter instead of the login counter.
	 */
	private void ssoLogin(WXContextDefault ctx, String ssoParam, int appId, String lastip, String checkCode, String authCodeUrl, String egoUuid, int accountType, int channel,
			String clientId) {
		AppMonitorWrapper.counterCommitWithNetStatus("Login_InetIO", "ssoLogin", 1);
		String lAccount = ctx.getId();
		String extraData = "";
		JSONObject object = null;
		if(!TextUtils.isEmpty(ssoParam)) {
			try {
				object = new JSONObject(ssoParam);
			} catch (JSONException e) {
			    WxLog.w(TAG, "ssoLogin", e);
			}
		}
		// only a parsable JSON sso param is passed on
		if(object != null) {
			extraData = ssoParam;
		}
		if(IMChannel.DEBUG) {
			WxLog.d(TAG, "sso param : " + extraData);
		}
		if(TextUtils.isEmpty(extraData)) {
			loginFail(lAccount, -3, null, null, null, null, null);
			return;
		}

		String channno = "";
		// As in java_nlogin, channel 1 sends the shared private channel number.
		if (channel == 1) {
			channno = VConnManager.getInstance().getPrivateChannelNo();
		}
		nlogin(Base64Util.fetchEcodeLongUserId(ctx.getAccount()), lAccount, "", WXPwdType.ssoToken.getValue(), "", "", lastip, checkCode, authCodeUrl, egoUuid, extraData, appId, accountType, channel, clientId, channno, null);
	}
	
	/**
	 * Posts WHAT_DO_LOGOUT carrying the IEgoAccount, the app id and the all-account flag encoded
	 * as 1 or 0.
	 */
	void logout(IEgoAccount ego, int appId, boolean allAccount) {
		Message msg = mHandler.obtainMessage(WHAT_DO_LOGOUT);

		msg.obj = ego;
		msg.arg1 = appId;
		msg.arg2 = allAccount ? 1 : 0;
		mHandler.sendMessage(msg);
	}
	
	private void handleLogout(IEgoAccount ego, int appId, boolean allAccount) {
		WxLog.i(TAG, "logout appId :" + appId);
		WXContextDefault ctx = (WXContextDefault)ego;
		if (ctx == null) {
			WxLog.e(TAG, "handleLogout get a null ctx.");
			return;
		}
		
		// The native logout runs before the listener hears of it.
		java_nlogout(ctx.getAccount());

		IChannelListener listener = ctx.mChannelListener;

		if(listener == null) {
		    WxLog.e(TAG, "get a null channel listener", new RuntimeException());
		}
		try {
			listener.logout();
		} catch (Exception e) {
			WxLog.e(TAG, "", e);
		}
	}
	
	private native void nlogin(String lAccount, String loginId, String pwd, int pwdType, String sessionId, String secret, String lastip, String checkCode, String authCodeUrl, String uuid, String extraData, int appId, int accountType, int channel, String clientId, String channno, Object obj);

	/**
	 * Counts the attempt and adds the private channel number when channel is 1. The attrs map is
	 * sent as the native call's final object argument.
	 */
	private void java_nlogin(String lAccount, String loginId, String pwd, int pwdType, String sessionId, String secret, String lastip, String checkCode, String authCodeUrl, String egoUuid, String extraData, int appId, int accountType, int channel, String clientId, Map<String, String> mAttrs) {			 
		AppMonitorWrapper.counterCommitWithNetStatus("Login_InetIO", "login", 1);
		
		try {
			String channno = "";
			if (channel == 1) {
				channno = VConnManager.getInstance().getPrivateChannelNo();
			}
			WxLog.d(TAG, "nlogin, pwdType:" + pwdType + " channel:" + channel + " accountType:" + accountType + ""
					+ " account=" + lAccount + " loginId="+loginId + " extraData="+extraData + " appid="+appId + " canShareChannel:" + channno);
			nlogin(Base64Util.fetchEcodeLongUserId(lAccount), loginId, pwd, pwdType, sessionId, secret, lastip, checkCode, authCodeUrl, egoUuid, 
					extraData, appId, accountType, channel, clientId, channno, mAttrs);
		} catch (Throwable e) {
			WxLog.e(TAG, "nsetOSInfo", e);
		}
	}
	
	private native void nlogout(String lAccount);

	private void java_nlogout(String lAccount) {
		AppMonitorWrapper.counterCommitWithNetStatus("Login_InetIO", "logout", 1);
		// Accounts that are empty or at most eight characters long are never sent to native
		// logout; for example "12345678" is skipped.
		if (TextUtils.isEmpty(lAccount) || lAccount.length() <= 8) {
			WxLog.e(TAG, "java_nlogout lAccount is null or length less than 8");
			return;
		}
		try {
			nlogout(Base64Util.fetchEcodeLongUserId(lAccount));
		} catch (Throwable e) {
			WxLog.e(TAG, "nsetOSInfo", e);
		}
	}
	
	public static native void nsetDebugFlag(boolean dbg);

	public static void java_nsetDebugFlag(boolean dbg) {
		try {
			nsetDebugFlag(dbg);
		} catch (Throwable e) {
			WxLog.e(TAG, "nsetOSInfo", e);
		}
	}

	native int ngetLoginState(String lAccount);

	/**
	 * Any native failure is logged, and the method then returns IDLE.
	 */
	public int java_ngetLoginState(String lAccount) {
		try {
			return ngetLoginState(Base64Util.fetchEcodeLongUserId(lAccount));
		} catch (Throwable e) {
			WxLog.e(TAG, "ngetLoginState", e);
		}
		// Any native failure is reported as IDLE.
		return IDLE;
	}
	
	public static native void nsetOSInfo(String ostype, String osver);

	public static void java_nsetOSInfo(String ostype, String osver) {

		try {
			nsetOSInfo(ostype, osver);
		} catch (Throwable e) {
			WxLog.e(TAG, "nsetOSInfo", e);
		}
	}

	private native void nInitAccount(String lAccount, int nettype, String wapproxy, String version, byte devtype, byte enviroment);

	/**
	 * launchLogin calls this with nettype 0, the allot URL as wapproxy and the allot type as the
	 * environment byte.
	 */
	public void java_nInitAccount(String lAccount, int nettype, String wapproxy,
			String version, byte devtype, byte enviroment) {
		try {
			nInitAccount(Base64Util.fetchEcodeLongUserId(lAccount), nettype, wapproxy, version, devtype, enviroment);
		} catch (Throwable e) {
			WxLog.e(TAG, "nasyncCall", e);
		}
	}

	private native void nSetForeground(int value);

	public void java_nSetForeground(int value) {
		try {
			nSetForeground(value);
		} catch (Throwable e) {
			WxLog.e(TAG, "java_nSetForeground", e);
		}
	}
	
	/***
	 * 1为使用tcms，2为使用httpdns
     */
	private native int nGetInetMode();

	/**
	 1 clears the tcms bit (1) of the native inet mode, 0 keeps it.
	 Loaded from 'config_inetmode_turnofftcms' on first use; -1 until then.
	 */
	public int turnOffTcmsSo = -1;
	
	/**
	 * turnOffTcmsSo is read from preferences on first use. Its default is 1 only when sTTID is
	 * non-empty and is neither of the two listed values.
	 */
	public int java_nGetInetMode() {
		if(turnOffTcmsSo < 0) {
			int defaultValue = 0;
			if(!TextUtils.isEmpty(SysUtil.sTTID) && !"10002633".equals(SysUtil.sTTID) && !"123456".equals(SysUtil.sTTID)) {
				defaultValue = 1;
			}
			turnOffTcmsSo = PreferenceManager.getDefaultSharedPreferences(SysUtil.sApp).getInt("config_inetmode_turnofftcms", defaultValue);
		}
		
		try {
			int mode = nGetInetMode();
			// With the flag set, the lowest bit is masked off: native mode 3 becomes 3 & 0xfffe =
			// 2. The result is also stored in SysUtil.sInetMode.
			if((mode & 1) == 1) {
				if(turnOffTcmsSo == 1) {
					mode = mode & 0xfffe;
				}
			}
			
			SysUtil.sInetMode = mode;
			return mode;
		} catch(Throwable t) {
			WxLog.e(TAG, "java_nGetInetMode", t);
			// If the native call fails, DEBUG builds throw and release builds return 7; sInetMode
			// is not updated in that case.
			if(IMChannel.DEBUG) {
				throw new RuntimeException("请确认动态库版本是否正确(libs各个目录下查看) 或 Application.onCreate是否正确调用isTCMSServiceProcess方法(参考Demo中 DemoApplication.onCreate()实现");
			} else {
				return 7;
			}
		}
	}
	
	/**
	 * If the lowest bit of the mode is clear, the mode itself is returned. Otherwise a qualifying
	 * sTTID gives 2, or else the config_channel_select preference is used (default "1"). For
	 * example, native 3 with an empty sTTID and no preference gives 1.
	 */
	public int getInetModeConfig() {
		int nativeMode = java_nGetInetMode();
		if( (nativeMode & 1) == 0) {
			return nativeMode;
		}
		
		if(!TextUtils.isEmpty(SysUtil.sTTID) && !"10002633".equals(SysUtil.sTTID) && !"123456".equals(SysUtil.sTTID)) {
			return 2;
		}
		
		String select = PreferenceManager.getDefaultSharedPreferences(SysUtil.sApp).getString("config_channel_select", "1");
		return Integer.parseInt(select);
	}

	public void java_nsetChannelNo(String channelNo) {
		try {
			nsetChannelNo(channelNo);
		}catch(Throwable e) {
			WxLog.e(TAG, "java_nsetChannelNo:" + channelNo, e);
		}
	}

	static {
		// Runs CallJNI.init when the class is initialized, then logs the SDK build info.
		CallJNI.init();
		Log.i("SdkInfo", "ChannelSDK gitCommit:" + "3afbcda99c3f95caafc0f85ff46bb83c2853b6cb");
		Log.i("SdkInfo", "ChannelSDK gitBranch:" + "release-b-1.9.8");
	}


	private native void nsetChannelNo(String channelNo);
}
