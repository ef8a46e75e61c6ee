package com.alibaba.mobileim.lib.presenter.conversation;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.IYWMessageLifeCycleListener;
import com.alibaba.mobileim.conversation.IYWMessageLoader;
import com.alibaba.mobileim.conversation.IYWMessageSender;
import com.alibaba.mobileim.conversation.IYWSendMessageToContactInBlackListListener;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.gingko.presenter.contact.IWxContact;
import com.alibaba.mobileim.lib.model.datamodel.DataBaseUtils;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.provider.Constract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 会话的消息发送和@消息加载，请求都经SocketChannel发给服务器
 */
public class MessagePresenter implements IYWMessageSender, IYWMessageLoader {
	private static final String TAG = "MessagePresenter";
	static final int CMD_SEND_MSG = 0x01010001;
	static final int CMD_GET_AT_MSGS = 0x01010011;
	private static long sLastMsgId;
	private final Conversation mConversation;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	MessagePresenter(Conversation conversation) {
		mConversation = conversation;
	}

	private static synchronized long newMsgId() {
		sLastMsgId = Math.max(System.currentTimeMillis(), sLastMsgId + 1);
		return sLastMsgId;
	}

	@Override
	public void sendMessage(YWMessage message, long timeout, final IWxCallback callback) {
		final ConversationManager manager = mConversation.mListener;
		final IYWMessageLifeCycleListener lifeCycleListener = manager.getMessageLifeCycleListener();
		if (lifeCycleListener != null) {
			message = lifeCycleListener.onMessageLifeBeforeSend(mConversation, message);
			if (message == null) {
				callback.onError(0, "canceled");
				return;
			}
		}
		IWxContact contact = mConversation.mAccount.getContactManager().getContact(mConversation.getTargetId());
		if (contact != null && contact.isBlocked()) {
			IYWSendMessageToContactInBlackListListener blackListListener = manager.getSendMessageToContactInBlackListListener();
			if (blackListListener == null || !blackListListener.sendMessageToContactInBlackList(mConversation, message)) {
				WxLog.i(TAG, "对方在黑名单中，不发送");
				callback.onError(0, "in black list");
				return;
			}
		}
		final Message msg = (Message) message;
		msg.setSendInfo(newMsgId(), mConversation.mAccount.getLid(), mConversation.getConversationId(), System.currentTimeMillis() / 1000);
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("to", mConversation.getTargetId());
		req.put("msgId", msg.getMsgId());
		req.put("subType", msg.getSubType());
		req.put("content", msg.getContent());
		req.put("time", msg.getTime());
		SocketChannel.getInstance().asyncCall(mConversation.mAccount.getWXContext(), CMD_SEND_MSG, new JSONObject(req).toString().getBytes(),
				new IWxCallback() {
					@Override
					public void onSuccess(Object... result) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mConversation.mMessageList.addMessage(msg);
								if (mConversation.getLatestTime() < msg.getTime()) {
									mConversation.getConversationModel().setMessageTime(msg.getTime());
								}
								if (mConversation.isTemp()) {
									mConversation.mConversationListListener.onSelfAdded(mConversation);
								}
								manager.getConversationListModel().updateContent(mConversation.getConversationId(), msg);
								callback.onSuccess(msg);
								if (lifeCycleListener != null) {
									lifeCycleListener.onMessageLifeFinishSend(msg, true);
								}
							}
						});
					}

					@Override
					public void onProgress(int progress) {
					}

					@Override
					public void onError(int code, String info) {
						WxLog.e(TAG, "send fail, code=" + code + " " + info);
						if (lifeCycleListener != null) {
							lifeCycleListener.onMessageLifeFinishSend(msg, false);
						}
						callback.onError(code, info);
					}
				});
	}

	/**
	 * 先问服务器，再把服务器返回的和本地记下的@消息合在一起，新的在前，最多count条
	 */
	@Override
	public void loadAtMessages(final int count, final IWxCallback callback) {
		final String cvsId = mConversation.getConversationId();
		final String lid = mConversation.mAccount.getLid();
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("conversationId", cvsId);
		req.put("count", count);
		SocketChannel.getInstance().asyncCall(mConversation.mAccount.getWXContext(), CMD_GET_AT_MSGS, new JSONObject(req).toString().getBytes(),
				new IWxCallback() {
					@Override
					public void onSuccess(Object... result) {
						List<YWMessage> list = new ArrayList<YWMessage>();
						JSONArray msgs = parseArray(result, "msgs");
						for (int i = 0; msgs != null && i < msgs.length(); i++) {
							JSONObject m = msgs.optJSONObject(i);
							list.add(new Message(m.optLong("msgId"), m.optString("authorId"), cvsId, m.optInt("subType"),
									m.optString("content"), m.optLong("time")));
						}
						Cursor cursor = DataBaseUtils.doContentResolverQueryWrapper(mConversation.mContext, Constract.Messages.CONTENT_URI, lid,
								null, "conversationId=? and deleted=? and exists (select 1 from atmessages a where a.msgId=messageId and a.senderId=sendId and a.direction=?)",
								new String[] { cvsId, "0", "1" }, "time desc");
						while (cursor.moveToNext()) {
							Message m = new Message(cursor);
							if (!contains(list, m)) {
								list.add(m);
							}
						}
						cursor.close();
						Collections.sort(list, new Comparator<YWMessage>() {
							@Override
							public int compare(YWMessage l, YWMessage r) {
								return Long.compare(r.getTime(), l.getTime());
							}
						});
						callback.onSuccess(list.size() > count ? list.subList(0, count) : list);
					}

					@Override
					public void onProgress(int progress) {
					}

					@Override
					public void onError(int code, String info) {
						callback.onError(code, info);
					}
				});
	}

	/** 服务器回答（JSON）里的数组，没有或解析不了时为null */
	static JSONArray parseArray(Object[] result, String key) {
		try {
			return new JSONObject(new String((byte[]) result[0])).optJSONArray(key);
		} catch (JSONException e) {
			WxLog.e(TAG, "bad answer: " + e.getMessage());
			return null;
		}
	}

	private static boolean contains(List<YWMessage> list, Message m) {
		for (YWMessage item : list) {
			if (item.getMsgId() == m.getMsgId() && item.getAuthorId().equals(m.getAuthorId())) {
				return true;
			}
		}
		return false;
	}
}
