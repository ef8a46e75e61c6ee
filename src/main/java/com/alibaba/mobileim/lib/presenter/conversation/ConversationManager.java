package com.alibaba.mobileim.lib.presenter.conversation;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.mobileim.IYWP2PPushListener;
import com.alibaba.mobileim.IYWPushListener;
import com.alibaba.mobileim.IYWTribePushListener;
import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.service.InetPush;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.contact.YWAppContactImpl;
import com.alibaba.mobileim.conversation.IYWConversationListener;
import com.alibaba.mobileim.conversation.IYWConversationUnreadChangeListener;
import com.alibaba.mobileim.conversation.IYWMessageLifeCycleListener;
import com.alibaba.mobileim.conversation.IYWSendMessageToContactInBlackListListener;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWCustomConversationUpdateModel;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.gingko.presenter.contact.IWxContact;
import com.alibaba.mobileim.lib.model.conversation.ConversationModel;
import com.alibaba.mobileim.lib.model.datamodel.DataBaseUtils;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.provider.Constract;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.lib.presenter.message.MsgPacker;
import com.alibaba.mobileim.utility.AccountInfoTools;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 一个账号的会话：列表在ConversationListModel里，推送来的消息经InetPush交到onPushMessages
 */
public class ConversationManager implements IConversationManager, ConversationListModel.IConversationModelListener, InetPush.IPushHandler {
	private static final String TAG = "ConversationManager";
	static final int CMD_RECENT_CONVERSATIONS = 0x01010021;
	private final Set<IYWPushListener> mPushListeners = new CopyOnWriteArraySet<IYWPushListener>();
	private final Set<IYWP2PPushListener> mP2PPushListeners = new CopyOnWriteArraySet<IYWP2PPushListener>();
	private final Set<IYWTribePushListener> mTribePushListeners = new CopyOnWriteArraySet<IYWTribePushListener>();
	private final Set<IYWConversationListener> mConversationListeners = new CopyOnWriteArraySet<IYWConversationListener>();
	private final Set<IYWConversationUnreadChangeListener> mUnreadListeners = new CopyOnWriteArraySet<IYWConversationUnreadChangeListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Context mContext;
	private final Account mAccount;
	private final ConversationListModel mModel;
	private final MsgPacker mPacker;
	private IYWMessageLifeCycleListener mMessageLifeCycleListener;
	private IYWSendMessageToContactInBlackListListener mBlackListListener;

	public ConversationManager(Context context, Account account) {
		mContext = context;
		mAccount = account;
		mModel = new ConversationListModel(context, account);
		mModel.setListener(this);
		mPacker = new MsgPacker(context, account.getLid());
	}

	/** 从账号数据库读出会话列表（列表在主线程更新） */
	public void loadConversations() {
		mModel.loadConversations(mAccount.getLid());
	}

	public ConversationListModel getConversationListModel() {
		return mModel;
	}

	Set<IYWConversationListener> getConversationListeners() {
		return mConversationListeners;
	}

	IYWMessageLifeCycleListener getMessageLifeCycleListener() {
		return mMessageLifeCycleListener;
	}

	IYWSendMessageToContactInBlackListListener getSendMessageToContactInBlackListListener() {
		return mBlackListListener;
	}

	Conversation newConversation(ConversationModel model) {
		switch (model.getConversationType()) {
			case P2P:
				IWxContact contact = mAccount.getContactManager().getContact(model.getConversationId());
				if (contact == null || !contact.isSeller()) {
					return new P2PConversation(mAccount, mModel, model, mContext);
				}
			case SHOP:
				return new ShopConversation(mAccount, mModel, model, mContext);
			case Tribe:
				return new TribeConversation(mAccount, mModel, model, mContext);
			case Custom:
				return new CustomConversation(mAccount, mModel, model, mContext);
			case HJTribe:
				return new HJTribeConversation(mAccount, mModel, model, mContext);
			default:
				return new CustomViewConversation(mAccount, mModel, model, mContext);
		}
	}

	@Override
	public void onItemUpdated() {
		for (IYWConversationListener listener : mConversationListeners) {
			listener.onItemUpdated();
		}
	}

	@Override
	public void onItemLoaded() {
		onItemUpdated();
	}

	private void notifyUnreadChange() {
		for (IYWConversationUnreadChangeListener listener : mUnreadListeners) {
			listener.onUnreadChange();
		}
	}

	/**
	 * 推送来的消息：tribeId>0为群消息，否则按发送者归到单聊（子账号归到主账号的商家会话）
	 */
	@Override
	public void onPushMessages(final long tribeId, final List<IMsg> msgs) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				handlePushMessages(tribeId, msgs);
			}
		});
	}

	private void handlePushMessages(long tribeId, List<IMsg> msgs) {
		Map<Conversation, List<YWMessage>> received = new LinkedHashMap<Conversation, List<YWMessage>>();
		String atSelf = "@" + AccountUtils.getShortUserID(mAccount.getLid());
		for (IMsg msg : msgs) {
			if (mModel.hasDeleted(msg)) {
				continue;
			}
			String cvsId = tribeId > 0 ? "tribe" + tribeId : ConversationIdFetcher.fetchConversationId(msg.getAuthorId());
			Message message = mPacker.unpackMessage(msg, cvsId);
			if (message == null) {
				continue;
			}
			Conversation conversation = (Conversation) mModel.getConversation(cvsId);
			if (conversation == null) {
				ConversationModel model = new ConversationModel(cvsId, tribeId > 0 ? YWConversationType.Tribe : YWConversationType.P2P);
				if (!cvsId.equals(msg.getAuthorId()) && tribeId <= 0) {
					model.setConversationType(YWConversationType.SHOP);
					model.setUserIds(new String[] { msg.getAuthorId() });
				}
				conversation = newConversation(model);
			}
			if (!conversation.mMessageList.addMessage(message)) {
				continue;
			}
			ConversationModel model = conversation.getConversationModel();
			model.setUnReadCount(model.getUnreadCount() + 1);
			if (model.getLatestTime() < message.getTime()) {
				model.setMessageTime(message.getTime());
			}
			if (tribeId > 0 && message.getContent() != null && message.getContent().contains(atSelf)) {
				ContentValues values = new ContentValues();
				values.put("msgId", message.getMsgId());
				values.put("senderId", message.getAuthorId());
				values.put("conversationId", cvsId);
				values.put("direction", 1);
				DataBaseUtils.insertValue(mContext, Constract.AtMessageRelated.CONTENT_URI, mAccount.getLid(), values);
			}
			mModel.updateConversation(conversation);
			mModel.updateContent(cvsId, message);
			if (!received.containsKey(conversation)) {
				received.put(conversation, new ArrayList<YWMessage>());
			}
			received.get(conversation).add(message);
		}
		for (Map.Entry<Conversation, List<YWMessage>> entry : received.entrySet()) {
			Conversation conversation = entry.getKey();
			List<YWMessage> list = entry.getValue();
			for (IYWPushListener listener : mPushListeners) {
				listener.onPushMessage(conversation, list);
			}
			if (tribeId > 0) {
				for (IYWTribePushListener listener : mTribePushListeners) {
					listener.onPushMessage(tribeId, list);
				}
			} else {
				String id = conversation.getConversationId();
				YWAppContactImpl contact = new YWAppContactImpl(AccountUtils.getShortUserID(id), null);
				contact.setPrefix(AccountInfoTools.getPrefixOfUserId(id));
				for (IYWP2PPushListener listener : mP2PPushListeners) {
					listener.onPushMessage(contact, list);
				}
			}
		}
		if (!received.isEmpty()) {
			notifyUnreadChange();
		}
	}

	@Override
	public void addConversationListener(IYWPushListener listener) {
		mPushListeners.add(listener);
	}

	@Override
	public void removeConversationListener(IYWPushListener listener) {
		mPushListeners.remove(listener);
	}

	@Override
	public void addP2PPushListener(IYWP2PPushListener listener) {
		mP2PPushListeners.add(listener);
	}

	@Override
	public void removeP2PPushListener(IYWP2PPushListener listener) {
		mP2PPushListeners.remove(listener);
	}

	@Override
	public void addTribePushListener(IYWTribePushListener listener) {
		mTribePushListeners.add(listener);
	}

	@Override
	public void removeTribePushListener(IYWTribePushListener listener) {
		mTribePushListeners.remove(listener);
	}

	@Override
	public void addListener(IYWConversationListener listener) {
		mConversationListeners.add(listener);
	}

	@Override
	public void removeListener(IYWConversationListener listener) {
		mConversationListeners.remove(listener);
	}

	@Override
	public void addTotalUnreadChangeListener(IYWConversationUnreadChangeListener listener) {
		mUnreadListeners.add(listener);
	}

	@Override
	public void removeTotalUnreadChangeListener(IYWConversationUnreadChangeListener listener) {
		mUnreadListeners.remove(listener);
	}

	@Override
	public List<YWConversation> getConversationList() {
		return mModel.getList();
	}

	@Override
	public YWConversation getConversation(String conversationId) {
		return mModel.getConversation(conversationId);
	}

	/** 列表里没有就建一个临时会话，发出第一条消息后才加入列表 */
	@Override
	public YWConversation createTempConversation(String conversationId, int type) {
		YWConversation conversation = mModel.getConversation(conversationId);
		if (conversation != null) {
			return conversation;
		}
		Conversation temp = newConversation(new ConversationModel(conversationId, YWConversationType.valueOf(type)));
		temp.setTemp(true);
		return temp;
	}

	@Override
	public void removeConversation(YWConversation conversation) {
		mModel.removeConversation(conversation.getConversationId());
	}

	@Override
	public void removeAllConversation() {
		mModel.removeAllConversation();
	}

	@Override
	public int getTotalUnreadMsgCount() {
		int count = 0;
		for (YWConversation conversation : mModel.getList()) {
			count += conversation.getUnreadCount();
		}
		return count;
	}

	/** setTopTime为毫秒，后置顶的排在前面 */
	@Override
	public void setTop(YWConversation conversation, boolean top, IWxCallback callback) {
		Conversation cvs = (Conversation) conversation;
		cvs.getConversationModel().setTop(top, top ? System.currentTimeMillis() : 0);
		mModel.updateConversation(cvs);
		if (callback != null) {
			callback.onSuccess(conversation);
		}
	}

	@Override
	public void markAllReaded() {
		for (YWConversation conversation : mModel.getList()) {
			((Conversation) conversation).markRead();
		}
		notifyUnreadChange();
	}

	@Override
	public void markAllRead(YWConversation conversation) {
		((Conversation) conversation).markRead();
		notifyUnreadChange();
	}

	@Override
	public boolean updateCustomConversation(YWCustomConversationUpdateModel model) {
		return updateCustom("custom" + model.getIdentity(), YWConversationType.Custom, model);
	}

	@Override
	public boolean updateCustomViewConversation(YWCustomConversationUpdateModel model) {
		return updateCustom("custom_view_conversation" + model.getIdentity(), YWConversationType.CustomViewConversation, model);
	}

	private boolean updateCustom(String id, YWConversationType type, YWCustomConversationUpdateModel update) {
		Conversation conversation = (Conversation) mModel.getConversation(id);
		if (conversation == null) {
			conversation = newConversation(new ConversationModel(id, type));
		}
		ConversationModel model = conversation.getConversationModel();
		model.setContent(update.getContent());
		model.setMessageTime(System.currentTimeMillis() / 1000);
		mModel.updateConversation(conversation);
		return true;
	}

	/**
	 * needSync时向服务器要最近的count个会话，合并进列表后回调列表；否则直接回调列表
	 */
	@Override
	public void getRecentConversations(int count, boolean needSync, boolean isManual, final IWxCallback callback) {
		if (!needSync) {
			callback.onSuccess(mModel.getList());
			return;
		}
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("count", count);
		SocketChannel.getInstance().asyncCall(mAccount.getWXContext(), CMD_RECENT_CONVERSATIONS, new JSONObject(req).toString().getBytes(),
				new IWxCallback() {
					@Override
					public void onSuccess(Object... result) {
						final List<ConversationModel> models = new ArrayList<ConversationModel>();
						JSONArray cvss = MessagePresenter.parseArray(result, "conversations");
						for (int i = 0; cvss != null && i < cvss.length(); i++) {
							JSONObject c = cvss.optJSONObject(i);
							ConversationModel model = new ConversationModel(c.optString("conversationId"), YWConversationType.valueOf(c.optInt("type")));
							model.setContent(c.optString("content"));
							model.setMessageTime(c.optLong("time"));
							model.setUserIds(TextUtils.split(c.optString("userIds"), ","));
							models.add(model);
						}
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mModel.mergeConversations(models);
								callback.onSuccess(mModel.getList());
							}
						});
					}

					@Override
					public void onProgress(int progress) {
					}

					@Override
					public void onError(int code, String info) {
						WxLog.e(TAG, "getRecentConversations fail, code=" + code);
						callback.onError(code, info);
					}
				});
	}

	@Override
	public void setMessageLifeCycleListener(IYWMessageLifeCycleListener listener) {
		mMessageLifeCycleListener = listener;
	}

	@Override
	public void setSendMessageToContactInBlackListListener(IYWSendMessageToContactInBlackListListener listener) {
		mBlackListListener = listener;
	}
}
