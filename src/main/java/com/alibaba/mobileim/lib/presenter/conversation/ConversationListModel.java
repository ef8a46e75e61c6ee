/*
 * Keeps one account's conversation list in memory and keeps it in step with the local
 * conversations and messages tables. loadConversations reads up to 200 stored rows on the calling
 * thread. It folds P2P aliases into one main id, turning merged ones into shop conversations, and
 * attaches each row's latest undeleted message. It then posts to the main looper to rebuild list
 * and distinct and sort them. Later changes arrive through updateConversation, mergeConversations,
 * the updateContent overloads and the remove methods. These edit list and distinct together,
 * persist through the conversation objects, and call notifyUpdate so the listener can redraw.
 */
package com.alibaba.mobileim.lib.presenter.conversation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.gingko.presenter.contact.IWxContact;
import com.alibaba.mobileim.gingko.presenter.tribe.ITribeManager;
import com.alibaba.mobileim.lib.model.conversation.ConversationModel;
import com.alibaba.mobileim.lib.model.datamodel.DataBaseUtils;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.provider.Constract;
import com.alibaba.mobileim.lib.model.provider.ConversationsConstract;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.lib.presenter.contact.IContactManager;
import com.alibaba.mobileim.lib.presenter.message.MessageList;
import com.alibaba.mobileim.lib.presenter.message.MsgPacker;
import com.alibaba.mobileim.utility.IMUtil;
import com.alibaba.mobileim.utility.TaskReceiverMgr;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the list listener of every conversation it creates, passing itself as this, so
 * conversations can report their own addition or removal back here.
 */
public class ConversationListModel implements IConversation.IConversationListListener {
	private static final String TAG = ConversationListModel.class.getSimpleName();
	
	/**
	 * Display order: pinned entries first, then entries ordered by draft and latest time; add and
	 * sortConversationList both keep that order.
	 */
	private List<YWConversation> list = new ArrayList<YWConversation>();
	/**
	 * Ids already placed or persisted; updateConversation uses membership here to choose between
	 * insertToDB and updateToDB.
	 */
	private Set<String> distinct = new HashSet<String>();
	private EgoAccount mWxContext;
	private Account mWxAccount;
	private Context mContext;
	private MsgPacker mPacker;
	private IContactManager mContactManager;
	private ITribeManager mTribeManager;
	private IConversationModelListener mListener;
	/**
	 * Bound to the main looper so the list rebuilt by loadConversations is swapped in on the UI
	 * thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Row limit of the single query that loadConversations runs.
	 */
	private static final int	MAX_LOCAL_READ_COUNT = 200;
	public ConversationListModel(Context context, Account wxAccount) {
		mWxAccount = wxAccount;
		mWxContext = wxAccount.getWXContext();
		mContext = context;
		mContactManager = wxAccount.getContactManager();
		mPacker = new MsgPacker(mContext, mWxContext.getID());
		mTribeManager = wxAccount.getTribeManager();
	}
	
	/**
	 * Database reads and the alias repairs happen on the caller's thread; only the swap into list
	 * and distinct is posted. The sort clause puts pinned rows first, then the newest draft time,
	 * then the newest message time.
	 */
	void loadConversations(final String userid){
		final List<Conversation> conversations = new ArrayList<Conversation>();
		Cursor cursor = null;
        int		offset = 0;
        int   count = 0;
        // Main ids seen earlier in this load, so a later row that maps to the same id is folded
        // into the first one instead of becoming a second entry.
        final Set<String> idSet = new HashSet<String>();
		try {
	            String  sort = "top desc,draft_time desc,messageTime desc limit " + offset + "," + MAX_LOCAL_READ_COUNT;
	            cursor = DataBaseUtils.doContentResolverQueryWrapper(mContext, ConversationsConstract.Conversations.CONTENT_URI, userid, 
	                null, null, null, sort);
			if(cursor!=null){
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					ConversationModel model = new ConversationModel(cursor,mWxAccount);
	                // The cursor must be advanced before continue, or the loop would read the same
	                // row forever.
	                if(!model.isSupportConversation()) {
	                    cursor.moveToNext();
	                    continue;
	                }           
					if (model.getConversationType() == YWConversationType.P2P) {
						String lid = model.getConversationId();
						// Rows with this one fixed P2P id are skipped before any lookup or repair.
						if ("cnhhupan旺信团队".equals(lid)) {
							cursor.moveToNext();
							continue;
						}						
						String mainId = ConversationIdFetcher.fetchConversationId(lid);
						IWxContact cnt = mContactManager.getContact(mainId);
						// A missing contact counts as not blocked; blocked P2P rows get no
						// conversation object.
						if(cnt == null || !cnt.isBlocked()) {
						
						// An alias row: its messages are first moved to mainId. The first alias of
						// a main id removes any existing mainId conversation row and renames the
						// alias row to mainId as a shop conversation. Later aliases are merged
						// into that entry through appendId and their own row is deleted.
						if (!TextUtils.equals(lid, mainId)) {
							model.setConversationId(mainId);
							ContentValues value = new ContentValues();
							value.put("conversationId", mainId);
							DataBaseUtils.updateValue(mContext, Constract.Messages.CONTENT_URI, 
		                        userid, "conversationId=?", 
								new String[] { lid }, value);
                            if(idSet.add(mainId)){
                                DataBaseUtils.deleteValue(mContext, ConversationsConstract.Conversations.CONTENT_URI,
                                    userid, "conversationId=?", new String[] { mainId });
                                ContentValues values = new ContentValues();
                                values.put("conversationId", mainId);
                                DataBaseUtils.updateValue(mContext, ConversationsConstract.Conversations.CONTENT_URI,
                                    userid, "conversationId=?", new String[] { lid }, values);
                                
    							model.setConversationType(YWConversationType.SHOP);
    							conversations.add(new ShopConversation(mWxAccount,this, model,
    									mContext));
                            } else {
                                appendId(model, mainId, conversations);
                                DataBaseUtils.deleteValue(mContext, ConversationsConstract.Conversations.CONTENT_URI,
                                    userid, "conversationId=?", new String[] { lid });
                                
                            }
						} else {
                            // Not an alias: a repeated id is merged with appendId, while the first
                            // occurrence becomes a shop conversation for a seller contact and a
                            // P2P one otherwise.
                            if(!idSet.add(lid)){
                                appendId(model, mainId, conversations);
                            } else {
                                if (cnt != null && cnt.isSeller()) {
                                    conversations.add(new ShopConversation(mWxAccount, this, model,
                                                                            mContext));
                                } else {
                                    conversations.add(new P2PConversation(mWxAccount, this, model,
                                            mContext));
                                }
                            }
						}
						}
					}  else if(model.getConversationType() == YWConversationType.SHOP){
						IWxContact cnt = mContactManager.getContact(model.getConversationId());
						if(cnt == null || !cnt.isBlocked()) {
							conversations.add(new ShopConversation(mWxAccount,this, model, mContext));
						}
					} else if(model.getConversationType() == YWConversationType.Tribe){
						conversations.add(new TribeConversation(mWxAccount,this, model, mContext));
					} else if(model.getConversationType() == YWConversationType.Custom){
						conversations.add(new CustomConversation(mWxAccount,this, model, mContext));
					} else if (model.getConversationType() == YWConversationType.HJTribe) {
                        // HJTribe conversations are never put in the local list; they are handed
                        // to TaskReceiverMgr as task type 3.
                        TaskReceiverMgr.getInstance().beginTask(3, new HJTribeConversation(mWxAccount, this, model, mContext), null);
                    } else if (model.getConversationType() == YWConversationType.CustomViewConversation) {
                        conversations.add(new CustomViewConversation(mWxAccount, this, model, mContext));
                    }
						// This lookup runs for every row not skipped above, even when no
						// conversation object was made for it. It reads the newest message whose
						// deleted flag is "0".
						Cursor mCursor = null;
						try {
							mCursor = DataBaseUtils.doContentResolverQueryWrapper(mContext, Constract.Messages.CONTENT_URI, userid,
								null, "conversationId=? and deleted=?",
								new String[] { model.getConversationId(), "0" }, "time desc limit 1");
							
							if (mCursor != null && mCursor.moveToFirst()) {
								Message message = new Message(mCursor);
								model.setLatestAuthorId(message.getAuthorId());
								model.setLastestMessage(message);
								
								// Records the message's distinct key in the shared MessageList
								// cache.
								MessageList.mCacheMessages.add(MessageList.getDistinctKey(message.getConversationId(), message));
								
							} else if(model.getConversationType() != YWConversationType.Custom){
			                    SimpleDateFormat sdf = new SimpleDateFormat("MM 月 dd 日  HH:mm",Locale.getDefault());
			                    String content = "最近联系时间："+sdf.format(new Date(model.getLatestTime()*1000L));
			                    model.setContent(content);
							}
						} finally {
							if (mCursor != null) {
								mCursor.close();
							}
						}
						// Tribe rows show the conversation name as the latest author; other types
						// show the short form of the author id.
						if(!TextUtils.isEmpty(model.getLatestAuthorId())){
							if(model.getConversationType() == YWConversationType.Tribe){
								model.setLatestAuthorName(model.getConversationName());
							} else {
								model.setLatestAuthorName(AccountUtils.getShortUserID(model.getLatestAuthorId()));
                                model.getConversationName();
							}
					}
					cursor.moveToNext();
				}
				count = cursor.getCount();
			} else {
			    count = 0;
			}
			offset += MAX_LOCAL_READ_COUNT;
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		// Runs on the main thread. It rebuilds list and distinct from scratch, keeps only the
		// first conversation for each id, then sorts and notifies.
		handler.post(new Runnable() {			
			@Override
			public void run() {
				list.clear();
				distinct.clear();
				for(Conversation c : conversations){
					if(distinct.add(c.getConversationId())){
						list.add(c);
					}
				}
				
				sortConversationList();
				notifyUpdate();
			}
		});
	}

    /**
     * Finds the first entry whose id is mainId, prepends the model's id to its contact lids and
     * adds the unread counts. For example, lids {x,y} and model id z give {z,x,y}, and unread 2
     * plus 3 gives 5. A non-shop entry is converted: it is replaced at the same index by a
     * ShopConversation wrapping the same model. If no entry matches, nothing changes.
     */
    private void appendId(ConversationModel model, String mainId, List<Conversation> conversations) {
        int size = conversations.size();
        for(int i=0; i < size; i++){
            Conversation cvs = conversations.get(i);
            if(cvs.getConversationId().equals(mainId)){
                String[] ids = cvs.getContactLids();
                String[] newIds;
                if(ids == null){
                    newIds = new String[]{model.getConversationId()};
                } else {
                    int length = ids.length;
                    newIds = new String[length+1];
                    newIds[0] = model.getConversationId();
                    for(int j=0;j<length;j++){
                        newIds[j+1] = ids[j];
                    }
                }
                
                if(cvs.getConversationType() == YWConversationType.SHOP){
                    cvs.getConversationModel().setUserIds(newIds);
                    cvs.getConversationModel().setUnReadCount(model.getUnreadCount()+cvs.getConversationModel().getUnreadCount());
                    cvs.updateToDB();
                } else {           
                    ConversationModel cvsModel = cvs.getConversationModel();
                    cvsModel.setUserIds(newIds);
                    cvsModel.setConversationType(YWConversationType.SHOP);
                    cvsModel.setUnReadCount(cvsModel.getUnreadCount()+model.getUnreadCount());
                    conversations.remove(i);
                    cvs.updateToDB();
                    conversations.add(i, new ShopConversation(mWxAccount,this, cvsModel, mContext));
                }
                break;
            }
        }
    }
	
	public List<YWConversation> getList(){
		return list;
	}
	
	/**
	 * Must run on the main thread; elsewhere it logs a stack trace and throws.
	 */
	void updateConversation(Conversation conversation){
      //防止跨线程调用该方法导致list的不一致
		WxLog.v(TAG, "top: updateConversation");
		if(Looper.myLooper() != Looper.getMainLooper()) {
		    StringWriter sw = new StringWriter();
		    RuntimeException re = new RuntimeException("updateConversation 方法必须在UI线程调用");
		    re.printStackTrace(new PrintWriter(sw));
		    String crashInfo = sw.toString();
		    WxLog.e("ConversationListModel", crashInfo);
		    throw re;
		}
		// HJTribe conversations are only persisted and handed to a task; they never enter list.
		if(conversation instanceof HJTribeConversation) {
            if(distinct.add(conversation.getConversationId())){
                conversation.insertToDB();
            } else{
                conversation.updateToDB();
            }
            TaskReceiverMgr.getInstance().beginTask(3, conversation, null);
            return;
		}
		conversation.setTemp(false);
		// A new id is inserted into the database and placed by add with position -1, so equal-time
		// ties go after existing equals. A known id is taken out and reinserted, with its old
		// index breaking ties. When list is empty the known id is only updated in the database and
		// is not placed.
		if(distinct.add(conversation.getConversationId())){
			conversation.insertToDB();
			add(conversation,-1);
		} else {
			if(list.size()>0){
				int index = -1;
				int size = list.size();
				for(int i=0; i < size; i++){
					YWConversation c = list.get(i);
					if(c.getConversationId().equals(conversation.getConversationId())){
						list.remove(i);
						index = i;
						break;
					}
				}
				add(conversation,index);
			}
			conversation.updateToDB();
		}
		notifyUpdate();
	}

	/**
	 * Linear search by id; returns null when no entry matches.
	 */
	YWConversation getConversation(String id) {
		for (YWConversation cvs : list) {
			if (cvs.getConversationId().equals(id)) {
				return cvs;
			}
		}
		return null;
	}
	
	/**
	 * Only the first matching entry is removed. Its conversation row and every message row with
	 * that id are then deleted for this account. The listener is notified before those deletes.
	 */
	void removeConversation(String conversationId){
		distinct.remove(conversationId);
		int size = list.size();
		for(int i=0; i < size; i++){
			YWConversation model = list.get(i);
			if(model.getConversationId().equals(conversationId)){
				list.remove(i);
				notifyUpdate();
				((Conversation) model).deleteFromDB();
				DataBaseUtils.deleteValue(mContext, Constract.Messages.CONTENT_URI, 
						mWxContext.getID(), "conversationId=?",
						new String[] { model.getConversationId() });
				break;
			}
		}
	}
	/**
	 * Clears memory and notifies first, then deletes all conversation and message rows for this
	 * account.
	 */
	void removeAllConversation(){
        distinct.clear();
		list.clear();
        notifyUpdate();
        DataBaseUtils.deleteValue(mContext, ConversationsConstract.Conversations.CONTENT_URI,
					mWxContext.getID(), null,null);
        DataBaseUtils.deleteValue(mContext, Constract.Messages.CONTENT_URI
            , mWxContext.getID(), null, null);
	}
	
	/**
	 * Inserts before the first entry that should come after the new one, or appends at the end.
	 * Pinned entries are ordered by newer set-top time, and a new pinned entry goes ahead of every
	 * unpinned one. An unpinned one skips past all pinned entries and is then placed by draft and
	 * latest time. An equal time matches only at index position, so -1 never wins a tie. For
	 * example, with [pinned A, B at 100, C at 50] and no drafts, D at 80 lands before C at index
	 * 2.
	 */
	private void add(Conversation conversation, int position){
		ConversationModel newModel = conversation.getConversationModel();
		ConversationDraft newDraft = conversation.getConversationDraft();
		int i = 0;
		final int count = list.size();

		for(; i < count; i++){
			final YWConversation cvs = list.get(i);
			final ConversationModel model = ((Conversation) cvs).getConversationModel();
			final ConversationDraft modelDraft = model.getConversationDraft();

			//都是置顶会话
			if(newModel.isTop() && model.isTop()){
				if(newModel.getSetTopTime() > model.getSetTopTime()){
					list.add(i, conversation);
					break;
				}else if(newModel.getSetTopTime() == model.getSetTopTime()){
					//置顶时间相同,按照原来位置排序
					if(i == position){
						list.add(i, conversation);
						break;
					}
				}
			}else if(newModel.isTop() && !model.isTop()){
				list.add(i, conversation);
				break;
			}else if(!conversation.isTop() && model.isTop()){
				//非置顶会话排在置顶会话之后
			}else if(newDraft != null && newDraft.compareTo(modelDraft)>0){
				list.add(i, conversation);
				break;
			}else if(newDraft == null || newDraft.compareTo(modelDraft)>=0){
				if(newDraft != null && newDraft.getTime()>cvs.getLatestTimeInMillisecond()){
					list.add(i, conversation);
					break;
				}
				if(conversation.getLatestTime() > cvs.getLatestTime()){
					if((modelDraft==null) || conversation.getLatestTimeInMillisecond() > modelDraft.getTime()){
						list.add(i, conversation);
						break;
					}
				}else if(conversation.getLatestTime() == cvs.getLatestTime()){
					if(i==position){
						list.add(i, conversation);
						break;
					}
				}
			}
		}
		if(i==count){
			list.add(conversation);
		}
	}
	
	/**
	 * Only P2P and shop models are merged; others are ignored. Unknown ids are inserted into the
	 * database and queued. Known ids merge their lid lists and may take newer content, and are
	 * queued again when their position must change. Queued items are then inserted into the
	 * unpinned part of list.
	 */
	public void mergeConversations(List<ConversationModel> cvss){
	    WxLog.d("myg", "开始合并最近联系人会话，count = "+(cvss == null ? 0 : cvss.size()));
		if(cvss==null || cvss.size()<=0){
			return;
		}
		List<YWConversation> diffCvss = new ArrayList<YWConversation>();
		//new (is a different cvs)
		//old (is a same cvs)
		for(int i = 0, size = cvss.size(); i<size; i++){
			final ConversationModel cvsModel = cvss.get(i);
			Conversation cvs = null;
			if(cvsModel.getConversationType() == YWConversationType.P2P){
				cvs = new P2PConversation(mWxAccount,this, cvsModel,mContext);
			}else if(cvsModel.getConversationType() == YWConversationType.SHOP){
				cvs = new ShopConversation(mWxAccount,this, cvsModel,mContext);
			}else{
				continue;
			}
            Conversation oldCvs = (Conversation)getConversation(cvsModel.getConversationId());			
			if(oldCvs==null){
				diffCvss.add(cvs);
				cvs.insertToDB();
			}else{
				//合并联系人lid列表
				if(oldCvs.getConversationType() == YWConversationType.SHOP || cvs.getConversationType() == YWConversationType.SHOP){
					final String[] newIds =cvs.getContactLids();
					final String[] oldIds =oldCvs.getContactLids();
					List<String> sets = new ArrayList<String>();
					if(oldIds == null){
						oldCvs.getConversationModel().setUserIds(newIds);
					}else{
						for(String id : oldIds){
							sets.add(id);
						}
						for(String id_ : newIds){
							sets.remove(id_);
							sets.add(id_);
						}
						oldCvs.getConversationModel().setUserIds(sets.toArray(new String[sets.size()]));
					}
				}
				
				//单聊会话变为商家会话
				if(oldCvs.getConversationType() == YWConversationType.P2P && cvs.getConversationType() == YWConversationType.SHOP){
					String newContent = cvs.getLatestContent();
					if(newContent!=null && newContent.startsWith("最近联系时间：") && !TextUtils.isEmpty(oldCvs.getConversationModel().getContent())){
						//更新联系人lid,保持原会话不变
					}else{
						if(oldCvs.getLatestTime()<cvs.getLatestTime()){
							oldCvs.getConversationModel().setMessageTime(cvs.getLatestTime());
							oldCvs.getConversationModel().setContent(newContent);
						}
						this.list.remove(oldCvs);//移除原来的单聊，并添加新的商家conversation
						replaceConversation(cvs, oldCvs);
						diffCvss.add(cvs);
					}
				}else{
					if(oldCvs.getLatestTime()<cvs.getLatestTime()){
						String newContent = cvs.getLatestContent();
						if(newContent!=null && newContent.startsWith("最近联系时间：") && !TextUtils.isEmpty(oldCvs.getConversationModel().getContent())){
							//更新联系人lid,保持原会话不变
						}else{
							// Pinned entries keep their slot; unpinned ones are removed and queued
							// so they are placed again by their new time.
							if(!oldCvs.isTop()){
                                this.list.remove(oldCvs);
								diffCvss.add(oldCvs);
							}
							oldCvs.getConversationModel().setMessageTime(cvs.getLatestTime());
							oldCvs.getConversationModel().setContent(newContent);
							oldCvs.updateToDB();
						}
					}
				}
			}
		}
		
		// Counts the pinned entries at the head of list, where queued items must not go.
		int j = 0;
		int count =0;
		for(YWConversation cvs : this.list ){
			if(!cvs.isTop()){
				break;
			}else{
				count++;
			}
		}
		
		//添加非置顶会话
		if(diffCvss.size()>0){
			int x = this.list.size();
			for(int i = count ; i<x; i++){
				YWConversation cvs = this.list.get(i);
				for(; j<diffCvss.size(); j++){
					YWConversation cvs_ = diffCvss.get(j);					
					if(cvs.getLatestTime()<=cvs_.getLatestTime()){
						this.list.add(i, cvs_);
						distinct.add(cvs_.getConversationId());
						i++;
						x++;
					}else{
						break;
					}                    
				}
				if(j==diffCvss.size())
                    break;
			}
		}
		
		// Items newer than no existing entry go to the end.
		if(j<diffCvss.size()){
			for(int x=j; x<diffCvss.size(); x++){
				YWConversation cvs = diffCvss.get(x);
				this.list.add(cvs);
				distinct.add(cvs.getConversationId());
			}
		}
		
		notifyUpdate();
	}
	
	/**
	 * Copies the old object's listeners, model, message list and presenter, so the new object
	 * takes over the old conversation's state.
	 */
	protected void replaceConversation(Conversation cvs,Conversation oldCvs){
		cvs.mConversationListeners = oldCvs.mConversationListeners;
		cvs.mConversationListListener = oldCvs.mConversationListListener;
		cvs.mConversationModel = oldCvs.mConversationModel;
		cvs.mListener = oldCvs.mListener;
		cvs.mMessageList = oldCvs.mMessageList;
		cvs.mMessagePresenter = oldCvs.mMessagePresenter;
	}
	
    /**
     * Content, latest message and database row change only when the message is not older than the
     * entry's latest time and has text. Listeners are notified in every case.
     */
    void updateContent(String cvsId, IMsg message) {
 	   YWConversation cv = getConversation(cvsId);
 		 if(cv!=null && cv instanceof Conversation && !TextUtils.isEmpty(message.getContent())){
 	   				 
 			if(cv.getLatestTime()<=message.getTime()){
 				((Conversation)cv).getConversationModel().setContent(IMUtil.getContent((YWMessage)message,AccountUtils.getShortUserID( mWxContext.getID()), cv.getConversationType()));
 				((Conversation)cv).getConversationModel().setLastestMessage((YWMessage)message);
 				((Conversation)cv).updateToDB();
 				ConversationModel model = ((Conversation)cv).getConversationModel();
 				if(model!=null && model.getLatestTime()<message.getTime()){
 					model.setMessageTime(message.getTime());
 				}
 			}
 		}

 		notifyUpdate();
 	}
    
    /**
     * Returns false when the message cannot be unpacked or no stored row matches its id and
     * sender. Otherwise it returns true only if the first row's deleted flag is 1.
     */
    public boolean hasDeleted(IMsg msg){
        Message message = mPacker.unpackMessage(msg,null);
        if(message == null){
        	return false;
        }
        
        Cursor cursor = null;
        try {
            cursor = DataBaseUtils.doContentResolverQueryWrapper(mContext, Constract.Messages.CONTENT_URI, mWxContext.getID(),
        			new String[]{"deleted"},"messageId =? AND sendId =?",new String[]{String.valueOf(msg.getMsgId()),msg.getAuthorId()}, null);
            if(cursor != null && cursor.getCount()>0){
            	if(cursor.moveToNext()){
            		int result = cursor.getInt(0);
            		return result==1;
            	}
            }
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
        return false;
    }
    
    /**
     * Keys are conversation ids; null messages are skipped. Each unpacked message is marked read
     * before its content is used. Here the latest message is set only when the time actually
     * advances. A single notification follows the loop, and only for a non-empty map.
     */
    public void updateContent(final Map<String, IMsg> msg) {
        if(msg != null && !msg.isEmpty()){
        	for(Map.Entry<String, IMsg> msgEntry : msg.entrySet()) {
        		YWConversation cv = getConversation(msgEntry.getKey());
        		IMsg iMsg = msgEntry.getValue();
        		if(iMsg == null) {
        			continue;
        		}
        		Message message = mPacker.unpackMessage(iMsg, null);

		        if(cv!=null && message!=null ){
		            message.setHasRead(YWMessageType.ReadState.read);
		            if(cv instanceof Conversation && !TextUtils.isEmpty(message.getContent())){
		                if(cv.getLatestTime()<=message.getTime()) {
		                	((Conversation)cv).getConversationModel().setContent(IMUtil.getContent(message, AccountUtils.getShortUserID( mWxContext.getID()), cv.getConversationType()));
		                	((Conversation)cv).updateToDB();
		                	ConversationModel model = ((Conversation)cv).getConversationModel();
		                	if(model != null && model.getLatestTime() < message.getTime()) {
		                		model.setMessageTime(message.getTime());
		                		model.setLastestMessage(message);
		                	}
		                }
		            }
		        }
        	}
    		notifyUpdate();
        }
    }
    
    /**
     * Does nothing without a listener; it calls back on whichever thread the calling method runs
     * on.
     */
    protected void notifyUpdate() {
    				if(mListener!=null)
    					mListener.onItemUpdated();
    }
    
	public void setListener(IConversationModelListener listener) {
		this.mListener = listener;
	}

	@Override
	public void onSelfAdded(IConversation conversation) {
		updateConversation((Conversation)conversation);
	}
	
	@Override
	public void onSelfRemoved(IConversation conversation) {
		removeConversation(conversation.getConversationId());
	}

	interface IConversationModelListener{
		public void onItemUpdated();
		public void onItemLoaded();
	}
    
    /**
     * Removes the conversation and places it again through add, with its last matching index
     * breaking ties. It neither notifies nor touches distinct or the database.
     */
    public void updateConversationPosition(Conversation conversation){
    	int index = -1;
		for(int i=0; i < list.size(); i++){
			if(list.get(i).getConversationId().equals(conversation.getConversationId())){
				index = i;
			}
		}
		if(index >= 0){
			list.remove(conversation);
		}
		
		add(conversation,index);
    }
    
    /**
     * Pinned entries come first, ordered by newer set-top time; equal set-top times fall through
     * to the draft and time rules. A draft counts only when its time is above 0. When both sides
     * have one, the newer draft wins. When one side has one, that side's time is its draft time if
     * that is at least its latest time, and is compared with the other side's latest time, newest
     * first. For example, left draft 5000 with latest 3000 against right latest 4000 puts left
     * first.
     */
    private void sortConversationList() {
        Collections.sort(list, new Comparator<YWConversation> () {
            @Override
            public int compare(YWConversation lConversation, YWConversation rConversation) {
                ConversationDraft lDraft = lConversation.getConversationDraft();
                ConversationDraft rDraft = rConversation.getConversationDraft();
                ConversationModel lConModel = ((Conversation) lConversation).getConversationModel();
                ConversationModel rConModel = ((Conversation) rConversation).getConversationModel();
                if(lConversation.isTop() && rConversation.isTop()){
                    if(lConModel.getSetTopTime() != rConModel.getSetTopTime()){
                        return lConModel.getSetTopTime() > rConModel.getSetTopTime() ? -1 : 1;
                    }
                }else if(lConversation.isTop() && !rConversation.isTop()){
                    return -1;
                }else if(!lConversation.isTop() && rConversation.isTop()){
                    return 1;
                }
                if(lDraft != null && lDraft.getTime() > 0 && rDraft != null && rDraft.getTime() > 0) {
                    //都有草稿
                    return Long.compare(rDraft.getTime(), lDraft.getTime());
                } 
                if(lDraft != null && lDraft.getTime() > 0) {
                    //左边有草稿
                    if(lDraft.getTime() >= lConversation.getLatestTimeInMillisecond()) {
                        return Long.compare(rConversation.getLatestTimeInMillisecond(), lDraft.getTime());
                    }else {
                        return Long.compare(rConversation.getLatestTimeInMillisecond(), lConversation.getLatestTimeInMillisecond());
                    }
                }
                if(rDraft != null && rDraft.getTime() > 0) {
                    //右边有草稿
                    if(rDraft.getTime() >= rConversation.getLatestTimeInMillisecond()) {
                        return Long.compare(rDraft.getTime(), lConversation.getLatestTimeInMillisecond());
                    }else {
                        return Long.compare(rConversation.getLatestTimeInMillisecond(), lConversation.getLatestTimeInMillisecond());
                    }
                }
                return Long.compare(rConversation.getLatestTimeInMillisecond(), lConversation.getLatestTimeInMillisecond());
            }
        });
    }
}
