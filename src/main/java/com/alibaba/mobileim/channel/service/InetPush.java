/*
 * Delivers server pushes through one shared instance to the session layer and to system listeners.
 * doAction decodes a UTF-8 JSON packet into PushMsg objects and hands them, with the packet's
 * tribeId, to the IPushHandler stored on the given WXContextDefault. forceDisconnect does not read
 * the packet; it notifies every registered IWXSysListener with an account_logout event for the
 * dropped account. mCtx is set separately through setWXConetxt and is read here only for logging.
 */
package com.alibaba.mobileim.channel.service;

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 服务器推送; 消息包为JSON: {"tribeId":群id(单聊为0), "msgs":[{"msgId","authorId","content","time","subType"}]}
 */
public class InetPush {
	private static final String TAG = "InetPush";
	private static final InetPush sInstance = new InetPush();
	/**
	 * A copy-on-write set stores a listener once however often it is added, and lets
	 * forceDisconnect iterate while another thread adds one.
	 */
	private final Set<IWXSysListener> mSysListeners = new CopyOnWriteArraySet<IWXSysListener>();
	private WXContextDefault mCtx;

	/**
	 * 账号注册的推送消息处理者(会话层)
	 */
	public interface IPushHandler {
		void onPushMessages(long tribeId, List<IMsg> msgs);
	}

	public static InetPush getInstance() {
		return sInstance;
	}

	public void addWxSysListener(IWXSysListener listener) {
		mSysListeners.add(listener);
	}

	void setWXConetxt(WXContextDefault ctx) {
		mCtx = ctx;
	}

	/**
	 * 账号被挤下线
	 */
	void forceDisconnect(WXContextDefault ctx, byte[] data) {
		// ctx is the account being dropped; mCtx may be another current account or null, and is
		// only printed.
		WxLog.w(TAG, "forceDisconnect:" + ctx.getAccount() + " current:" + (mCtx == null ? null : mCtx.getAccount()));
		for (IWXSysListener listener : mSysListeners) {
			// Every listener gets the same event value and the dropped account string; data is
			// never read.
			listener.onWXInfoSysListener(WXType.WXSysEventType.account_logout.getValue(), ctx.getAccount());
		}
	}

	void doAction(WXContextDefault ctx, int msgCollectionType, int cmdid, byte[] data, long uuid, boolean isPush) {
		IPushHandler handler = ctx.mPushHandler;
		// Without a handler registered on ctx, the push is logged and discarded, not queued.
		if (handler == null) {
			WxLog.w(TAG, "no push handler, cmdid:" + cmdid);
			return;
		}
		try {
			// Any failure, such as a missing msgs array, a bad entry or an exception from the
			// handler, lands in the catch below; a bad entry drops the whole packet, so the
			// handler never sees a partial list.
			JSONObject packet = new JSONObject(new String(data, "UTF-8"));
			JSONArray array = packet.getJSONArray("msgs");
			List<IMsg> msgs = new ArrayList<IMsg>();
			for (int i = 0; i < array.length(); i++) {
				msgs.add(new PushMsg(array.getJSONObject(i), uuid));
			}
			// optLong yields 0 when tribeId is absent, which the class comment uses for single
			// chat.
			handler.onPushMessages(packet.optLong("tribeId"), msgs);
		} catch (Exception e) {
			WxLog.e(TAG, "bad push packet, cmdid:" + cmdid, e);
		}
	}

	private static class PushMsg implements IMsg {
		private final long msgId;
		private final String authorId;
		private final String content;
		private final long time;
		private final int subType;

		PushMsg(JSONObject o, long uuid) {
			// A message without msgId takes the packet uuid, so such messages in one packet share
			// that id; missing strings become empty and missing numbers 0.
			msgId = o.optLong("msgId", uuid);
			authorId = o.optString("authorId");
			content = o.optString("content");
			time = o.optLong("time");
			subType = o.optInt("subType");
		}

		public long getMsgId() {
			return msgId;
		}

		public String getAuthorId() {
			return authorId;
		}

		public String getContent() {
			return content;
		}

		public long getTime() {
			return time;
		}

		public int getSubType() {
			return subType;
		}
	}
}
