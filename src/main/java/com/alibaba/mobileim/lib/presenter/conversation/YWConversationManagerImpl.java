/*
 * Keeps the caller's conversation listeners across logins and passes conversation calls on to the
 * current account's conversation manager. Listeners go into per-type sets. setCurrentAccount
 * replays those sets, so a listener added before login still gets attached, and clearListener
 * detaches them again. Almost every query or change first checks that it is on the main thread. It
 * then returns null, false or 0 when no account is set, and otherwise calls the manager. The inner
 * creator turns a contact, tribe or service setting into a full conversation id. E-service lookups
 * can also send a one-off HTTP request, which is skipped once the map has recorded the same group
 * for that account and user. The at-message check queries the content provider on a worker
 * handler, and forwarding sends a clone of a message through the target conversation's sender.
 */
package com.alibaba.mobileim.lib.presenter.conversation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.mobileim.IYWP2PPushListener;
import com.alibaba.mobileim.IYWPushListener;
import com.alibaba.mobileim.IYWTribePushListener;
import com.alibaba.mobileim.callback.SyncAtMessageCallback;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.WxThreadHandler;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.YWAppContactImpl;
import com.alibaba.mobileim.conversation.EServiceContact;
import com.alibaba.mobileim.conversation.IYWConversationListener;
import com.alibaba.mobileim.conversation.IYWConversationService;
import com.alibaba.mobileim.conversation.IYWConversationUnreadChangeListener;
import com.alibaba.mobileim.conversation.IYWMessageLifeCycleListener;
import com.alibaba.mobileim.conversation.IYWSendMessageToContactInBlackListListener;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationCreater;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWCustomConversationUpdateModel;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.alibaba.mobileim.lib.model.datamodel.DataBaseUtils;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.provider.Constract;
import com.alibaba.mobileim.lib.model.provider.ConversationsConstract;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.utility.AccountInfoTools;
import com.alibaba.mobileim.utility.IMUtil;
import com.alibaba.wxlib.exception.WXRuntimeException;
import com.alibaba.wxlib.util.SysUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 大部分方法委托给{@link IConversationManager}实现，此类负责在内存中缓存各类监听，设置账号之后add进去IConversationManager
 */
public class YWConversationManagerImpl implements IYWConversationService {

	private static final String TAG = "YWConversationManagerImpl";
	/**
	 * Each set is a HashSet, so adding the same listener twice keeps only one entry. The sets
	 * outlive account changes and are never cleared here, so every later setCurrentAccount replays
	 * them.
	 */
	private Set<IYWPushListener> mCachedPushListener = new HashSet<IYWPushListener>();
	private Set<IYWP2PPushListener> mCachedP2PPushListener = new HashSet<IYWP2PPushListener>();
	private Set<IYWTribePushListener> mCachedTribePushListener = new HashSet<IYWTribePushListener>();
	private Set<IYWConversationListener> mCachedConversationListener = new HashSet<IYWConversationListener>();
	private Set<IYWConversationUnreadChangeListener> mCachedUnreadChangeListener = new HashSet<IYWConversationUnreadChangeListener>();
	/**
	 * The key is the account lid, then "---", then the user id. The value is the last group id
	 * whose split request succeeded. Entries are written only in onSuccess, so a failed request is
	 * sent again on the next call.
	 */
	private Map<String, Integer> userGroupInfoMap = new HashMap<String, Integer>();
	/**
	 * Stays null until setCurrentAccount gives a non-null account. Every delegating method checks
	 * it, except saveConversationDrafts (guarded by the list check) and
	 * updateConversationPositionInCvsList.
	 */
	private Account mWxAccount;
	/**
	 * Only one of each of these two listeners is held. A later non-null value replaces the earlier
	 * one, and setCurrentAccount hands both to each new account.
	 */
	private IYWMessageLifeCycleListener mMessageLifeCycleListener;
	private IYWSendMessageToContactInBlackListListener mSendMessageToContactInBlackListListener;

	/**
	 * Synchronized on this instance, but the add and remove methods are not. Passing null only
	 * drops the reference. Only clearListener detaches listeners from a previous manager, and it
	 * reads mWxAccount, so it has to run before the reference is replaced.
	 */
	public synchronized void setCurrentAccount(Account wxAccount) {
		mWxAccount = wxAccount;
		if (wxAccount != null) {
			IConversationManager conversationManager = wxAccount
					.getConversationManager();
			for (IYWPushListener item : mCachedPushListener) {// 重要，以避免调用addPushListener时WxAccount还没有初始化
				conversationManager.addConversationListener(item);
			}
			for (IYWP2PPushListener item : mCachedP2PPushListener) {
				conversationManager.addP2PPushListener(item);
			}
			for (IYWTribePushListener item : mCachedTribePushListener) {
				conversationManager.addTribePushListener(item);
			}
			for (IYWConversationListener item : mCachedConversationListener) {
				conversationManager.addListener(item);
			}
			for (IYWConversationUnreadChangeListener item : mCachedUnreadChangeListener) {
				conversationManager.addTotalUnreadChangeListener(item);
			}
			// Both are passed even when still null, because the setters only ever store non-null
			// values and may not have been called yet.
			conversationManager.setMessageLifeCycleListener(mMessageLifeCycleListener);
			conversationManager.setSendMessageToContactInBlackListListener(mSendMessageToContactInBlackListListener);
		}
	}
	
	/**
	 * 从当前账号的IConversationManager中移除所有缓存的监听
	 */
	public void clearListener() {
		// Detaches the cached listeners but leaves the sets intact, so the next setCurrentAccount
		// attaches them again. The lifecycle and blacklist listeners are not detached here.
		if (mWxAccount != null) {
			IConversationManager conversationManager = mWxAccount.getConversationManager();
			for (IYWPushListener item : mCachedPushListener) {
				conversationManager.removeConversationListener(item);
			}
			for (IYWP2PPushListener item : mCachedP2PPushListener) {
				conversationManager.removeP2PPushListener(item);
			}
			for (IYWTribePushListener item : mCachedTribePushListener) {
				conversationManager.removeTribePushListener(item);
			}
			for (IYWConversationListener item : mCachedConversationListener) {
				conversationManager.removeListener(item);
			}
			for (IYWConversationUnreadChangeListener item : mCachedUnreadChangeListener) {
				conversationManager.removeTotalUnreadChangeListener(item);
			}
		}
	}

	@Override
	public void addPushListener(IYWPushListener listener) {
		if (listener == null) {
			return;
		}
		WxLog.i(TAG, "addPushListener");
		// Attach now if logged in. Always cache, so the listener is also attached to any account
		// set later.
		if (mWxAccount != null) {
			mWxAccount.getConversationManager().addConversationListener(
					listener);
		}
		mCachedPushListener.add(listener);
	}

	@Override
	public void removePushListener(IYWPushListener listener) {
		if (listener == null) {
			return;
		}
		if (mWxAccount != null) {
			mWxAccount.getConversationManager().removeConversationListener(
					listener);
		}
		WxLog.i(TAG, "removePushListener listener=" + listener);
		// Removing from the cache as well keeps the listener from being re-attached when the
		// account changes.
		mCachedPushListener.remove(listener);
		WxLog.i(TAG,
				"removePushListener after remove listener size="
						+ mCachedPushListener.size());
	}

	@Override
	public void addP2PPushListener(IYWP2PPushListener listener) {
		if (listener == null) {
			return;
		}
		if (mWxAccount != null) {
			mWxAccount.getConversationManager().addP2PPushListener(listener);
		}
		mCachedP2PPushListener.add(listener);
		WxLog.i(TAG, "addP2PPushListener listener=" + listener);
		WxLog.i(TAG, "addP2PPushListener after add listener size="
				+ mCachedP2PPushListener.size());

	}

	@Override
	public void removeP2PPushListener(IYWP2PPushListener listener) {
		if (listener == null) {
			return;
		}
		WxLog.i(TAG, "removeP2PPushListener");
		if (mWxAccount != null) {
			mWxAccount.getConversationManager().removeP2PPushListener(listener);
		}
		mCachedP2PPushListener.remove(listener);
	}

	@Override
	public void addTribePushListener(IYWTribePushListener listener) {
		if (listener == null) {
			return;
		}
		WxLog.i(TAG, "addTribePushListener");
		if (mWxAccount != null) {
			mWxAccount.getConversationManager().addTribePushListener(listener);
		}
		mCachedTribePushListener.add(listener);
	}

	@Override
	public void removeTribePushListener(IYWTribePushListener listener) {
		if (listener == null) {
			return;
		}
		WxLog.i(TAG, "removeTribePushListener");
		if (mWxAccount != null) {
			mWxAccount.getConversationManager().removeTribePushListener(
					listener);
		}
		mCachedTribePushListener.remove(listener);
	}

	@Override
	public List<YWConversation> getConversationList() {
		// Returns null rather than an empty list when there is no account. saveConversationDrafts
		// relies on this to stop early.
		if (mWxAccount != null) {
			return mWxAccount.getConversationManager().getConversationList();
		}
		return null;
	}

	@Override
	public void deleteConversation(YWConversation conversation) {
		// The thread check comes before the null check, so even a null argument throws when called
		// off the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new WXRuntimeException("deleteConversation 方法必须在UI线程调用");
		}
		if (conversation == null) {
			return;
		}
		WxLog.i(TAG, "deleteConversation");
		// The conversation's messages are marked read through the manager before it is removed.
		// markReaded repeats the main-thread check and returns early on null.
		markReaded(conversation);
		if (mWxAccount != null) {
			mWxAccount.getConversationManager()
					.removeConversation(conversation);
		}
	}

	@Override
	public void deleteAllConversation() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new WXRuntimeException("deleteAllConversation 方法必须在UI线程调用");
		}
		WxLog.i(TAG, "deleteAllConversation");
		// All conversations are marked read before they are all removed, in the same order as
		// deleteConversation.
		markAllReaded();
		if (mWxAccount != null) {
			mWxAccount.getConversationManager().removeAllConversation();
		}

	}

	@Override
	public int getAllUnreadCount() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new WXRuntimeException("getAllUnreadCount 方法必须在UI线程调用");
		}
		if (mWxAccount != null) {
			return mWxAccount.getConversationManager().getTotalUnreadMsgCount();
		}
		// With no account the result is 0, the same as a logged-in user who has no unread
		// messages.
		return 0;

	}

	@Override
	public void addConversationListener(IYWConversationListener listener) {
		if (listener == null) {
			return;
		}
		WxLog.i(TAG, "addConversationListener");
		if (mWxAccount != null) {
			mWxAccount.getConversationManager().addListener(listener);
		}
		mCachedConversationListener.add(listener);
	}

	@Override
	public void removeConversationListener(IYWConversationListener listener) {
		if (listener == null) {
			return;
		}
		WxLog.i(TAG, "removeConversationListener");
		if (mWxAccount != null) {
			mWxAccount.getConversationManager().removeListener(listener);
		}
		mCachedConversationListener.remove(listener);
	}

	/**
	 * 获取和某个人的会话，如果没有会话，会立即返回null
	 * 
	 * @param targetUserId
	 *            如果targetUserId为云旺id，此时如果没有和此人的会话，会立即返回null
	 * @return 获取会话 YWConversation实例
	 */
	@Override
	public YWConversation getConversation(String targetUserId) {
		// The plain user id gets the current account's prefix inside getConversationByUserId. Ids
		// that already carry a prefix should use getConversationByConversationId.
		return getConversationByUserId(targetUserId);
	}

	/**
	 * targetUserId must already be a full, prefixed id. The creator and the forward methods build
	 * one before calling. Returns null for an empty id or no account. A null type is only
	 * dereferenced once an account exists.
	 */
	public YWConversation createConversationIfNotExist(String targetUserId,
			YWConversationType type) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new WXRuntimeException("createConversationIfNotExist 方法必须在UI线程调用");
		}
		if (TextUtils.isEmpty(targetUserId)) {
			return null;
		}
		WxLog.i(TAG, "createConversationIfNotExist");
		if (mWxAccount != null) {
			// Ids that AccountUtils recognizes as this form are converted with tbIdToHupanId
			// before the temporary conversation is created or looked up.
			if (AccountUtils.isCnTaobaoUserId(targetUserId)) {
				targetUserId = AccountUtils.tbIdToHupanId(targetUserId);
			}
			// 临时会话
			return mWxAccount.getConversationManager().createTempConversation(
					targetUserId, type.getValue());
		}
		return null;
	}

	@Override
	public void setTopConversation(YWConversation conversation) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new WXRuntimeException("setTopConversation 方法必须在UI线程调用");
		}
		WxLog.v(TAG, "top:setTopConversation, conversation = " + conversation);
		if (conversation == null) {
			return;
		}
		if (mWxAccount != null) {
			// true pins the conversation to the top and false in removeTopConversation unpins it.
			// No completion callback is passed.
			mWxAccount.getConversationManager().setTop(conversation, true, null);
		}
	}

	@Override
	public void removeTopConversation(YWConversation conversation) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new WXRuntimeException("removeTopConversation 方法必须在UI线程调用");
		}
		if (conversation == null) {
			return;
		}
		if (mWxAccount != null) {
			mWxAccount.getConversationManager().setTop(conversation, false,
					null);
		}
	}

	@Override
	public void markAllReaded() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new WXRuntimeException("markAllReaded 方法必须在UI线程调用");
		}
		WxLog.i(TAG, "markAllReaded");
		if (mWxAccount != null) {
			mWxAccount.getConversationManager().markAllReaded();
		}

	}

	@Override
	public void markReaded(YWConversation conversation) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new WXRuntimeException("markReaded 方法必须在UI线程调用");
		}
		if (conversation == null) {
			return;
		}
		WxLog.i(TAG, "markReaded");
		if (mWxAccount != null) {
			mWxAccount.getConversationManager().markAllRead(conversation);
		}
	}

	/**
	 * Every method builds a full id and calls the outer createConversationIfNotExist. So the
	 * main-thread rule and the null result when there is no account apply here too.
	 */
	private YWConversationCreater creater = new YWConversationCreater() {

		// Throws only when IMChannel.DEBUG is set. Otherwise it returns without effect and the
		// caller carries on.
		private void checkLoginStatus() {
			if (mWxAccount == null) {
				if (IMChannel.DEBUG) {
					throw new IllegalStateException(
							"创建会话必须先调用登录");
				}
			}
		}

		@Override
		public YWConversation createConversationIfNotExist(String targetUserId) {
			checkLoginStatus();
			// The account prefix is joined directly to the id. For example, prefix "abc" and id
			// "u1" give "abcu1".
			return YWConversationManagerImpl.this.createConversationIfNotExist(
					mWxAccount.getPrefix() + targetUserId, YWConversationType.P2P);
		}


		@Override
		public YWConversation createConversationIfNotExist(
				IYWContact targetContact) {
			checkLoginStatus();
			// For app contacts the prefix is chosen in this order: the contact's own stored
			// prefix, then one derived from its app key, and if neither is found, null with an
			// error log.
			if (targetContact instanceof YWAppContactImpl) {// 阿里旺旺联系人
				YWAppContactImpl ywAppContactImpl = (YWAppContactImpl) targetContact;
				if (!TextUtils.isEmpty(ywAppContactImpl.getPrefix())) {
					return YWConversationManagerImpl.this
							.createConversationIfNotExist(ywAppContactImpl
									.getPrefix()
									+ ywAppContactImpl.getUserId(),
									YWConversationType.P2P);
				}
				String prefix = AccountInfoTools
						.getPrefix(ywAppContactImpl.getAppKey());
				if (!TextUtils.isEmpty(prefix)) {
					YWConversation conversation = YWConversationManagerImpl.this
							.createConversationIfNotExist(prefix
									+ ywAppContactImpl.getUserId(),
									YWConversationType.P2P);
					// The derived prefix is saved on the contact so the next call takes the first
					// branch. It is saved even when creation returned null.
					ywAppContactImpl.setPrefix(prefix);
					return conversation;
				} else {
					WxLog.e(TAG, "appKey错误，请仔细检查appKey");
					return null;
				}
			} else {
				// Other contacts use the prefix derived from a non-empty app key. An empty app key
				// falls back to the logged-in account's prefix.
				if (!TextUtils.isEmpty(targetContact.getAppKey())) {
					String prefix = AccountInfoTools.getPrefix(targetContact
							.getAppKey());
					if (!TextUtils.isEmpty(prefix)) {
						return YWConversationManagerImpl.this
								.createConversationIfNotExist(prefix
										+ targetContact.getUserId(),
										YWConversationType.P2P);
					} else {
						WxLog.e(TAG, "appKey错误，请仔细检查appKey");
						return null;
					}
				} else {
					return YWConversationManagerImpl.this
							.createConversationIfNotExist(mWxAccount
									.getPrefix()
									+ targetContact.getUserId(),
									YWConversationType.P2P);
				}
			}

		}

		@Override
		public YWConversation createTribeConversation(long tribeId) {
			checkLoginStatus();
			// The id is "tribe" followed by the number, so tribe 42 becomes "tribe42", the same id
			// that getTribeConversation and forwardMsgToTribe use.
			return YWConversationManagerImpl.this.createConversationIfNotExist(
					"tribe" + tribeId,
					YWConversationType.Tribe);
		}

		@Override
		public YWConversation createConversation(EServiceContact setting) {
			// The group request happens before the login check and only runs with an account and a
			// positive group id.
			int groupId = setting.groupId;
			String userId = setting.userId;
			if (TextUtils.isEmpty(userId)) {
				WxLog.e(TAG, "eServiceSetting userId is empty!");
				return null;
			}
			if (groupId > 0 && mWxAccount != null) {// 这里保证只请求一次，当分流条件变更或者应用重启时才会像服务器请求更新
				final String key = (mWxAccount.getLid() + "---" + userId);
				Integer groupIdInMap = userGroupInfoMap.get(key);
				// Sends a request when no group is recorded or the recorded one differs. The
				// Integer is unboxed for the comparison. For example, map 3 and groupId 5 sends a
				// request, success stores 5, and a second call with 5 sends nothing.
				if (groupIdInMap == null || groupIdInMap != null
						&& groupIdInMap != groupId) {
					// The URL is the split domain, then fromId (the account lid), toId ("cntaobao"
					// plus the user id) and groupId. Both ids are URL-encoded.
					StringBuilder urlBuffer = new StringBuilder(
							HttpChannel.getConversationNetworkSplitDomain());
					urlBuffer.append("fromId=").append(
							URLEncoder.encode(mWxAccount.getLid()));
					urlBuffer.append("&toId=").append(
							URLEncoder.encode("cntaobao" + userId));
					urlBuffer.append("&groupId=").append(groupId);
					HttpChannel.getInstance().asyncGetRequest(
							urlBuffer.toString(), null, new IWxCallback() {

								@Override
								public void onSuccess(Object... result) {
									WxLog.e(TAG, result == null ? null : result
											.toString());
									// Only the key is recorded here; the response is only logged.
									// onError logs and leaves the map unchanged, so the request is
									// tried again later.
									userGroupInfoMap.put(key, groupId);
								}

								@Override
								public void onProgress(int progress) {
								}

								@Override
								public void onError(int code, String info) {
									WxLog.e(TAG, "onError:" + info);
								}
							});
				}
			}

			checkLoginStatus();
			// Here the id gets its prefix from AccountUtils.addCnhHupanPrefix, not from the
			// account prefix used by the other creator methods.
			YWConversation conversation = YWConversationManagerImpl.this
					.createConversationIfNotExist(AccountUtils
							.addCnhHupanPrefix(userId),
							YWConversationType.P2P);
			// The setting is attached to the conversation. A ShopConversation is also retargeted
			// to the same prefixed user id.
			if (conversation instanceof Conversation) {
				((Conversation) conversation).seteServiceContact(setting);
			}
			if (conversation instanceof ShopConversation
					&& !TextUtils.isEmpty(setting.userId)) {
				((ShopConversation) conversation)
						.changeTarget(AccountUtils
								.addCnhHupanPrefix(setting.userId));
			}

			return conversation;
		}

		@Override
		public YWConversation createCustomConversation(String id,
				YWConversationType type) {
			// The id is passed unchanged, so the caller must supply the full custom id.
			// getCustomConversation, by contrast, adds "custom" itself.
			return YWConversationManagerImpl.this.createConversationIfNotExist(
					id, type);
		}

	};

	@Override
	public YWConversation getConversation(EServiceContact setting) {
		if (setting == null) {
			WxLog.e(TAG, "eServiceSetting is null!");
			return null;
		}
		int groupId = setting.groupId;
		String userId = AccountUtils.getMainAccouintId(setting.userId);
		if (TextUtils.isEmpty(userId)) {
			WxLog.e(TAG, "eServiceSetting userId is empty!");
			return null;
		}
		if (groupId > 0 && mWxAccount != null) {// 这里保证只请求一次，当应用重启时才会像服务器请求更新
			final String key = (mWxAccount.getLid() + "---" + userId);
			Integer groupIdInMap = userGroupInfoMap.get(key);
			if (groupIdInMap == null || groupIdInMap != null
					&& groupIdInMap != groupId) {
				StringBuilder urlBuffer = new StringBuilder(
						HttpChannel.getConversationNetworkSplitDomain());
				// fromId here is the account lid with the account prefix replaced by "cntaobao".
				// The group parameter is written as "groupid".
				urlBuffer.append("fromId=").append(
						URLEncoder.encode(mWxAccount.getLid().replace(
										mWxAccount.getPrefix(),
										"cntaobao")));
				urlBuffer.append("&toId=").append(
						URLEncoder.encode("cntaobao" + userId));
				urlBuffer.append("&groupid=").append(groupId);
				HttpChannel.getInstance().asyncGetRequest(urlBuffer.toString(),
						null, new IWxCallback() {

							@Override
							public void onSuccess(Object... result) {
								WxLog.e(TAG, result == null ? null : result
										.toString());
								userGroupInfoMap.put(key, groupId);
							}

							@Override
							public void onProgress(int progress) {
							}

							@Override
							public void onError(int code, String info) {
								WxLog.e(TAG, "onError:" + info);
							}
						});
			}
		}
		// This thread check runs after the request above may already be queued. An off-thread call
		// can therefore still send the request before it throws.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new WXRuntimeException("getConversation 方法必须在UI线程调用");
		}
		if (TextUtils.isEmpty(userId)) {
			return null;
		}

		if (mWxAccount != null) {
			WxLog.d(TAG, "getConversationByUserId prefix=" + mWxAccount.getPrefix());
		}
		if (mWxAccount != null) {
			return mWxAccount.getConversationManager().getConversation(
					AccountUtils.addCnhHupanPrefix(userId));
		}
		return null;
	}

	@Override
	public YWConversationCreater getConversationCreater() {
		return creater;
	}
	
	
	
	/**
	 * Returns the contact's prefix. When it is empty, the prefix is derived from the app key and
	 * stored on the contact, even if the derived value is itself empty.
	 */
	private String getPrefix(YWAppContactImpl appContactImpl){
		String prefix = appContactImpl.getPrefix();
		if(TextUtils.isEmpty(prefix)){
			prefix = AccountInfoTools
					.getPrefix(appContactImpl.getAppKey());
			appContactImpl.setPrefix(prefix);
		}
		return prefix;
	}

	/**
	 * 按照会话id获取会话
	 */
	@Override
	@Deprecated
	public YWConversation getConversationById(String conversationId) {
		return getConversationByConversationId(conversationId);
	}

	@Override
	public YWConversation getCustomConversation(String conversationId) {
		// Custom conversations are stored under "custom" plus the caller's id. For example, "abc"
		// is looked up as "customabc".
		return getConversationByConversationId("custom"
				+ conversationId);
	}


	@Override
	public YWConversation getConversation(long tribeId) {
		// Builds the same "tribe" id as getTribeConversation, so the two overloads always return
		// the same conversation.
		return getConversationByConversationId("tribe"
				+ tribeId);
	}

	@Override
	public YWConversation getTribeConversation(long tribeId) {
		return getConversationByConversationId("tribe"
				+ tribeId);
	}

	@Override
	public YWConversation getConversationByUserId(String userId) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new WXRuntimeException("getConversation 方法必须在UI线程调用");
		}
		if (TextUtils.isEmpty(userId)) {
			return null;
		}
		if (mWxAccount != null) {
			WxLog.d(TAG, "getConversationByUserId prefix=" + mWxAccount.getPrefix());
		}
		if (mWxAccount != null) {
			// The account prefix is joined to the raw user id. This is the lookup counterpart of
			// the creator's single-string method.
			return mWxAccount.getConversationManager().getConversation(
					mWxAccount.getPrefix() + userId);
		}
		return null;
	}

	@Override
	public YWConversation getConversationByUserId(String userId, String targetAppKey) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new WXRuntimeException("getConversation 方法必须在UI线程调用");
		}
		if (TextUtils.isEmpty(userId)) {
			return null;
		}
		// The prefix comes from the target app key, not from the logged-in account, so it can
		// reach conversations with users of another app.
		String prefix = AccountInfoTools.getPrefix(targetAppKey);
		WxLog.d(TAG, "getConversationByUserId prefix=" + prefix);
		if (mWxAccount != null) {
			return mWxAccount.getConversationManager().getConversation(
					prefix + userId);
		}
		return null;
	}

	@Override
	public YWConversation getConversationByConversationId(String conversationId) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new WXRuntimeException("getConversation 方法必须在UI线程调用");
		}
		if (TextUtils.isEmpty(conversationId)) {
			return null;
		}
		if (mWxAccount != null) {
			return mWxAccount.getConversationManager().getConversation(
					conversationId);
		}
		return null;
	}

	@Override
	public boolean updateOrCreateCustomConversation(
			YWCustomConversationUpdateModel customConversation) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new WXRuntimeException("getConversation 方法必须在UI线程调用");
		}
		// An empty identity returns false without calling the manager, the same result as having
		// no account.
		if (TextUtils.isEmpty(customConversation.getIdentity())) {
			return false;
		}
		if (mWxAccount != null) {
			return mWxAccount.getConversationManager()
					.updateCustomConversation(customConversation);
		}
		return false;
	}

	@Override
	public void syncRecentConversations(IWxCallback callback) {
		if (mWxAccount != null) {
			// Requests 20 recent conversations with needSync true and isManual false. The caller's
			// callback is wrapped in PresenterResultCallBack together with the account.
			mWxAccount.getConversationManager()
					.getRecentConversations(
							20,
							true,
							false,
							new PresenterResultCallBack(callback,
									mWxAccount));
		} else {
			if (callback != null) {
				// Without an account the callback fails at once with code 0, so the caller is not
				// left waiting.
				callback.onError(0, "np");
			}
		}
	}

	@Override
	public void addTotalUnreadChangeListener(
			IYWConversationUnreadChangeListener listener) {
		if (listener == null) {
			return;
		}
		WxLog.i(TAG, "addTotalUnreadChangeListener");
		if (mWxAccount != null) {
			mWxAccount.getConversationManager().addTotalUnreadChangeListener(
					listener);
		}
		mCachedUnreadChangeListener.add(listener);
	}

	@Override
	public void removeTotalUnreadChangeListener(
			IYWConversationUnreadChangeListener listener) {
		if (listener == null) {
			return;
		}
		WxLog.i(TAG, "removeTotalUnreadChangeListener");
		if (mWxAccount != null) {
			mWxAccount.getConversationManager()
					.removeTotalUnreadChangeListener(listener);
		}
		mCachedUnreadChangeListener.remove(listener);
	}

	@Override
	public void getRecentConversations(final int count, boolean needSync,
			boolean isManual, IWxCallback result) {
		// With no account the callback is never called. Compare syncRecentConversations, which
		// reports an error.
		if (mWxAccount != null) {
			mWxAccount.getConversationManager().getRecentConversations(count,
					needSync, isManual, result);
		}
	}

	public Account getmWxAccount() {
		return mWxAccount;
	}

	@Override
	public void checkHasUnreadAtMsgs(final Context context,
			final YWConversation conversation, final IWxCallback callback) {
		// The queries run on the WxThreadHandler handler's thread, and the callback is invoked
		// there too. The catch only covers building and posting the Runnable; exceptions thrown
		// later inside run are not caught here.
		final Handler handler = WxThreadHandler.getInstance().getHandler();
		Runnable runnable = null;
		try {
			runnable = new Runnable() {
				@Override
				public void run() {
					long unReadAtMsgId = -1;
					String conversationId = null;
					String senderId = null;
					// Filters by direction "1", readState "0" and this conversation's id, newest
					// msgId first. Only the first row is read, so at most one at-message is
					// reported.
					final Cursor cursor = DataBaseUtils
							.doContentResolverQueryWrapper(
									context,
									Constract.AtMessageRelated.CONTENT_URI,
									mWxAccount.getLid(),
									new String[] { "msgId",
											"senderId",
											"conversationId" },
									"direction = ? and readState = ? and conversationId = ?",
									new String[] {
											String.valueOf(1),
											String.valueOf(0),
											conversation.getConversationId() },
									"msgId desc");
					if (cursor != null && cursor.moveToFirst()) {
						unReadAtMsgId = cursor
								.getLong(cursor
										.getColumnIndex("msgId"));
						conversationId = cursor
								.getString(cursor
										.getColumnIndex("conversationId"));
						senderId = cursor
								.getString(cursor
										.getColumnIndex("senderId"));

						cursor.close();

						// Loads the full message row that matches the at-entry's message id,
						// sender and conversation, skipping rows whose deleted flag is not 0.
						final Cursor msgCur = DataBaseUtils
								.doContentResolverQueryWrapper(
										context,
										Constract.Messages.CONTENT_URI,
										mWxAccount.getLid(),
										null,
										"messageId = ? and sendId = ? and conversationId = ? and deleted = ?",
										new String[] {
												String.valueOf(unReadAtMsgId),
												senderId,
												conversationId,
												String.valueOf(0) },
										"messageId desc");
						Message unReadAtMsg = null;
						if (msgCur != null && msgCur.moveToFirst()) {
							unReadAtMsg = new Message(msgCur);
						}

						if (msgCur != null) {
							msgCur.close();
						}
						// If an at-entry exists but its message row is missing or deleted, neither
						// onSuccess nor onError is called.
						if (callback != null && unReadAtMsg != null) {
							callback.onSuccess(unReadAtMsg);
							WxLog.d(TAG,
									"unReadAtMessage:"
											+ unReadAtMsg.getMsgId() + " "
											+ unReadAtMsg.getContent());
						}
					} else {
						if (cursor != null) {
							cursor.close();
						}

						if (callback != null) {
							// Reached when the query returns no cursor or no rows.
							callback.onError(0, "No Unread At Message!");
						}
					}
				}
			};
			handler.post(runnable);
		} catch (Exception e) {
			WxLog.e(TAG, e.getMessage());
			handler.removeCallbacks(runnable);
			if (callback != null) {
				callback.onError(0, "Error in query DB!");
			}
		}
	}

	@Override
	public void getAtMsgList(final Context context,
			List<YWConversation> conversations, final int count,
			final IWxCallback callback) {
		WxLog.d(TAG,
				"----------------------执行网络请求查询@消息-----------------------");
		// Only Tribe and HJTribe conversations are loaded, and the same callback is shared by
		// every load. If the list holds no tribes, nothing is requested and the callback is never
		// called.
		for (YWConversation conversation : conversations) {
			if (conversation.getConversationType() == YWConversationType.Tribe
					|| conversation.getConversationType() == YWConversationType.HJTribe) {
				conversation
						.getMessageLoader()
						.loadAtMessages(
								count,
								new SyncAtMessageCallback(context,
										conversation, this, callback));
			}
		}
	}

	@Override
	public boolean updateOrCreateCustomViewConversation(
			YWCustomConversationUpdateModel customConversationModel) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new WXRuntimeException("getConversation 方法必须在UI线程调用");
		}
		if (TextUtils.isEmpty(customConversationModel.getIdentity())) {
			return false;
		}
		if (mWxAccount != null) {
			return mWxAccount.getConversationManager()
					.updateCustomViewConversation(customConversationModel);
		}
		return false;
	}

	@Override
	public YWConversation getCustomConversationByConversationId(
			String conversationId) {
		// These two system ids are looked up as given. Every other id gets the "custom" prefix.
		if (TextUtils.equals(conversationId, "sysfrdreq")
				|| TextUtils.equals(conversationId,
						"sysTribe")) {
			return getConversationByConversationId(conversationId);
		}
		return getConversationByConversationId("custom"
				+ conversationId);
	}

	@Override
	public YWConversation getCustomViewConversationByConversationId(
			String conversationId) {
		// Stored under "custom_view_conversation" plus the caller's id, which is a different
		// namespace from getCustomConversationByConversationId.
		return getConversationByConversationId("custom_view_conversation"
				+ conversationId);
	}

	@Override
	public void setMessageLifeCycleListener(
			IYWMessageLifeCycleListener listener) {
		// A null value is ignored, so a stored listener cannot be cleared through this method. The
		// stored value is handed to every account set later.
		if (listener == null) {
			return;
		}
		WxLog.i(TAG, "addMessageLifeCycleListener");
		if (mWxAccount != null) {
			mWxAccount.getConversationManager().setMessageLifeCycleListener(
					listener);
		}
		mMessageLifeCycleListener = listener;
	}

	@Override
	public void setSendMessageToContactInBlackListListener(
			IYWSendMessageToContactInBlackListListener listener) {
		if (listener == null) {
			return;
		}
		WxLog.i(TAG, "setSendMessageToContactInBlackListListener");
		if (mWxAccount != null) {
			mWxAccount.getConversationManager()
					.setSendMessageToContactInBlackListListener(listener);
		}
		mSendMessageToContactInBlackListListener = listener;
	}
	
    @Override
    public void forwardMsgToContact(IYWContact contact, YWMessage message, IWxCallback callback) {
		if (mWxAccount != null) {
			// 转发给单聊人
			if (!IMUtil.dealIfNotHasUseridAndAppkeyContact(contact)) {
				return;
			}
			// The app key and user id are combined into a long user id, which becomes the full id
			// for a P2P conversation. That conversation is created if missing, on the main thread.
			String conversationId = AccountInfoTools.getLongUserId(
					contact.getAppKey(), contact.getUserId());
			YWConversation conversation = createConversationIfNotExist(
					conversationId, YWConversationType.P2P);
			cloneAndSendMsgAndHandlOpenActivity(message, callback,
					conversation);
		}
    }

	@Override
	public void forwardMsgToTribe(long tribeId, YWMessage message, IWxCallback callback) {
		if (mWxAccount != null) {
			// 转发到群聊
			String tribeConversationId = "tribe"
					+ tribeId;
			YWConversation conversation = createConversationIfNotExist(
					tribeConversationId, YWConversationType.Tribe);
			cloneAndSendMsgAndHandlOpenActivity(message, callback,
					conversation);
		}
	}

    @Override
    public void forwardMsgToEService(EServiceContact setting, YWMessage message, IWxCallback callback) {
		if (mWxAccount != null) {
			// An existing conversation is used first. The creator is a non-null field, so a
			// missing one is created through createConversation, which may also send the group
			// request.
			YWConversation conversation = getConversation(setting);
			if (conversation == null && creater != null) {
				conversation = creater.createConversation(setting);
			}
			cloneAndSendMsgAndHandlOpenActivity(message,
					callback, conversation);
		}
    }

	/**
	 * Forwarding only supports subtypes 0, 1, 3, 4 and 8. Any other subtype throws in debug builds
	 * and is silently dropped otherwise, in both cases without calling the callback.
	 */
	private void cloneAndSendMsgAndHandlOpenActivity(YWMessage message,
			IWxCallback callback, YWConversation conversation) {
		if (conversation != null && message != null) {
			int subType = message.getSubType();
			if (subType == 0
					|| subType == 1
					|| subType == 4
					|| subType == 3
					|| subType == 8) {
				// A clone from YWMessageChannel.cloneMessage is sent, not the message passed in.
				// If the clone is null, nothing is sent and the callback is not told.
				YWMessage messageForSend = YWMessageChannel.cloneMessage(message);
				if (messageForSend != null) {
					conversation.getMessageSender().sendMessage(
							messageForSend,
							120L,
							callback);
				}
			} else {
				// 其他类型的消息不支持转发，调试模式下直接抛出异常
				if (SysUtil.isDebug()) {
					throw new RuntimeException("currently dont support forward this type of message  ! type = "
							+ subType);
				}
			}
		} else if (SysUtil.isDebug()) {
			WxLog.d(TAG + "@forward", "to forward conversation is null or message is null,please check conversationId and message !");
		}

	}

	@Override
	public void saveConversationDrafts() {
		// An empty or null list returns early. getConversationList gives null when there is no
		// account, so mWxAccount is non-null below.
		List<YWConversation> conversationList = getConversationList();
		if(conversationList == null || conversationList.size() <=0){
			return;
		}
		
		// contentValues[i] and whereArgsList[i] describe the same conversation, and updateValue
		// pairs them by position. For example, two conversations give two values and two id
		// arrays.
		ContentValues[] contentValues = new ContentValues[conversationList.size()];
		int index = 0;
		List<String[]> whereArgsList = new ArrayList<String[]>(conversationList.size());
		for( YWConversation conversation : conversationList ){
			ContentValues value = new ContentValues();
			ConversationDraft draft = conversation.getConversationDraft();
			// A conversation with no draft is written with an empty draft and time 0, which
			// replaces any stored draft.
			if(draft == null){
				value.put("draft", "");
				value.put("draft_time", 0);
			}else{
				value.put("draft", conversation.getConversationDraft().getContent());
				value.put("draft_time", conversation.getConversationDraft().getTime());
			}
			contentValues[index++] = value;
			whereArgsList.add(new String[]{conversation.getConversationId()});
		}
		DataBaseUtils.updateValue(IMChannel.getApplication(), ConversationsConstract.Conversations.CONTENT_URI, mWxAccount.getLid(), "conversationId=?", whereArgsList, contentValues);
	}

	@Override
	public void updateConversationPositionInCvsList(
			YWConversation conversation) {
		// mWxAccount must be set before calling. The manager must be a ConversationManager and the
		// argument a Conversation, or the casts throw ClassCastException.
		IConversationManager manager = mWxAccount.getConversationManager();
		if(manager != null){
			ConversationListModel conversationListModel = ((ConversationManager)manager).getConversationListModel();
			if(conversationListModel != null){
				conversationListModel.updateConversationPosition((Conversation)conversation);
			}
		}
	}

}
