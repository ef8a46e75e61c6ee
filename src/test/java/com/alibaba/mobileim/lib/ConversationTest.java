/*
 * Exercises YWConversationManagerImpl on a channel account that is logged in. setUp prepares the
 * channel with appkey 23015524 and logs ME in. login() binds a fresh Account to impl, and push()
 * injects incoming packets through InetIO.doAction. serve() swaps the channel IO for a proxy that
 * answers every asyncCall with fixed JSON. Assertions read the in-memory list, listener calls
 * collected in got, and provider rows. Work runs on the main looper, so helpers idle it; replacing
 * impl and calling login() again reloads state from the database.
 */
package com.alibaba.mobileim.lib;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.alibaba.mobileim.IYWP2PPushListener;
import com.alibaba.mobileim.IYWPushListener;
import com.alibaba.mobileim.IYWTribePushListener;
import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.LoginParam;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.service.IChannelListener;
import com.alibaba.mobileim.channel.service.IIChannelCallback;
import com.alibaba.mobileim.channel.service.InetIO;
import com.alibaba.mobileim.channel.service.InetIOInterface;
import com.alibaba.mobileim.contact.YWAppContactImpl;
import com.alibaba.mobileim.conversation.*;
import com.alibaba.mobileim.lib.model.datamodel.DataBaseUtils;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.provider.Constract;
import com.alibaba.mobileim.lib.model.provider.ConversationsConstract;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.lib.presenter.conversation.*;
import com.alibaba.mobileim.lib.presenter.message.MessageList;
import com.alibaba.mobileim.utility.TaskReceiverMgr;
import com.alibaba.wxlib.util.Base64Util;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
	/**
	 * Tests look conversations up by the short names (bob) and by these prefixed ids; both reach
	 * the same object.
	 */
	static final String ME = "cnhhupanme", BOB = "cnhhupanbob";
	/**
	 * Message times are in seconds. Draft times are in milliseconds, so they are written as T *
	 * 1000 plus an offset.
	 */
	static final long T = 1700000000;
	Application app;
	EgoAccount ego;
	/**
	 * Replaced in some tests to simulate a restart; login() must be called again afterwards.
	 */
	YWConversationManagerImpl impl = new YWConversationManagerImpl();
	/**
	 * Synchronized because callbacks and HTTP handlers may add from other threads.
	 */
	final List<Object> got = Collections.synchronizedList(new ArrayList<Object>());
	/**
	 * Set by the login listener and read by the wait loop in setUp, so it is volatile.
	 */
	volatile boolean logined;

	/**
	 * Stores either the success results or the error code; await polls until one of them is set.
	 */
	static class Cb implements IWxCallback {
		Object[] ok;
		Integer err;

		public void onSuccess(Object... r) {
			ok = r;
		}

		public void onProgress(int p) {
		}

		public void onError(int c, String i) {
			err = c;
		}
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The message cache is static, so it is cleared to keep one test's messages out of the
		// next.
		MessageList.mCacheMessages.clear();
		IMChannel.prepare(app, WXType.WXEnvType.online, "23015524", 8, "cid");
		IMChannel.init();
		ego = IMChannel.createEgoAccount(ME);
		LoginParam param = new LoginParam();
		param.setPwdType(WXType.WXPwdType.password);
		param.setPassword("pw");
		param.setListener(new IChannelListener() {
			public void doLogining() {}
			public void loginSuccess(String a, String u, String[] s, String p3, String p4, String p5, String n, String p7, long t) {
				logined = true;
			}
			public void loginFail(String a, int c, String e, String v, String u) {}
			public void reconnLoginSuccess() {}
			public void onUpdateData(String a, String u, String k, String v) {}
			public void logout() {}
		});
		ego.login(param);
		// Login completes asynchronously. Idle the looper and wait up to 500 rounds of 20 ms, then
		// require login state 1.
		for (int i = 0; i < 500 && !logined; i++) {
			idle();
			Thread.sleep(20);
		}
		assertEquals(1, ego.getLoginState());
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Gives up after 200 rounds of 20 ms. ok and err may then both still be null, which the
	 * caller's assertions will catch.
	 */
	void await(Cb cb) throws Exception {
		for (int i = 0; i < 200 && cb.ok == null && cb.err == null; i++) {
			idle();
			Thread.sleep(20);
		}
	}

	/** 像native一样调InetIO.doAction推一个消息包 */
	void push(long tribeId, long msgId, String author, String content, long time) throws Exception {
		// doAction is private. tribeId 0 gives a one-to-one conversation with the author; any
		// other value gives conversation tribe<id>, as the expected ids in the tests show.
		Method m = InetIO.class.getDeclaredMethod("doAction", String.class, String.class, int.class, byte[].class, int.class, int.class, long.class);
		m.setAccessible(true);
		// Content is spliced into the JSON as is, so it must not contain quotes or backslashes.
		String packet = "{\"tribeId\":" + tribeId + ",\"msgs\":[{\"msgId\":" + msgId + ",\"authorId\":\"" + author + "\",\"content\":\"" + content + "\",\"time\":" + time + ",\"subType\":0}]}";
		m.invoke(InetIO.getInstance(), Base64Util.fetchEcodeLongUserId(ME), ME, 0x01010002, packet.getBytes("UTF-8"), 0, 8, 0L);
		idle();
	}

	/** 扮演服务器：之后的请求都得到reply */
	void serve(String reply) throws Exception {
		// mIo is static, so it is read and set with a null target. The proxy forwards every method
		// except asyncCall to the original IO.
		Field f = IMChannel.class.getDeclaredField("mIo");
		f.setAccessible(true);
		Object io = f.get(null);
		f.set(null, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { InetIOInterface.class }, (p, m, a) -> {
			if (!m.getName().equals("asyncCall")) {
				return m.invoke(io, a);
			}
			((IIChannelCallback) a[7]).ResponseSuccess((Integer) a[1], reply.getBytes("UTF-8"));
			return null;
		}));
	}

	/**
	 * A new Account loads the conversations stored for ego; idling lets that posted work finish
	 * before assertions run.
	 */
	Account login() {
		Account account = new Account(app, ego);
		impl.setCurrentAccount(account);
		idle();
		return account;
	}

	List<String> ids() {
		List<String> ids = new ArrayList<String>();
		for (YWConversation c : impl.getConversationList()) {
			ids.add(c.getConversationId());
		}
		return ids;
	}

	/**
	 * Counts rows visible to ME; a null where counts all rows.
	 */
	int rows(Uri uri, String where, String... args) {
		return DataBaseUtils.doContentResolverQueryWrapper(app, uri, ME, null, where, args, null).getCount();
	}

	/**
	 * Takes column name and value pairs; each value is stored as its string form, e.g. 1 becomes
	 * "1".
	 */
	void insert(Uri uri, Object... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			v.put((String) kv[i], String.valueOf(kv[i + 1]));
		}
		DataBaseUtils.insertValue(app, uri, ME, v);
	}

	@Test
	public void pushListenersUnreadAndClear() throws Exception {
		// The listeners are added before login and must survive binding the account.
		impl.addPushListener((c, l) -> got.add(c.getConversationId()));
		impl.addP2PPushListener((c, l) -> got.add(c.getUserId()));
		impl.addTribePushListener((id, l) -> got.add(id));
		impl.addConversationListener(() -> got.add("upd"));
		impl.addTotalUnreadChangeListener(() -> got.add("unread"));
		login();
		push(0, 1, BOB, "hi", T);
		push(9, 2, "cnhhupanann", "@me hello", T + 1);
		// Repeats msgId 1. Unread stays at 2, one for each conversation, so the repeat is not
		// counted.
		push(0, 1, BOB, "hi", T);
		// The generic listener gets the conversation id, the P2P one gets the short id bob, and
		// the tribe one gets 9 as a Long.
		assertTrue(got.containsAll(asList(BOB, "bob", "tribe9", 9L, "upd", "unread")));
		// Newest first: tribe9 at T+1 comes before bob at T.
		assertEquals(asList("tribe9", BOB), ids());
		assertEquals("hi", impl.getConversation("bob").getLatestContent());
		assertEquals(2, impl.getAllUnreadCount());
		assertEquals(2, rows(Constract.Messages.CONTENT_URI, null));
		// The @me content leaves one at-message row for tribe9.
		assertEquals(1, rows(Constract.AtMessageRelated.CONTENT_URI, "conversationId=?", "tribe9"));
		// clearListener drops every listener, so the later push adds nothing to got.
		impl.clearListener();
		got.clear();
		push(0, 3, BOB, "x", T + 2);
		assertTrue(got.isEmpty());
	}

	@Test
	public void listLoadedFromDatabase() throws Exception {
		Uri cvs = ConversationsConstract.Conversations.CONTENT_URI;
		// The two cntaobaoshop:* rows appear as a single cntaobaoshop entry and are removed from
		// the table.
		insert(cvs, "conversationId", "cntaobaoshop:a", "conversationType", 1, "messageTime", T);
		insert(cvs, "conversationId", "cntaobaoshop:b", "conversationType", 1, "messageTime", T + 1);
		insert(cvs, "conversationId", "cnhhupanbad", "conversationType", 1, "messageTime", T + 2);
		// cnhhupanbad is a blocked contact, so its conversation is left out of the list.
		insert(Constract.Contacts.CONTENT_URI, "userId", "cnhhupanbad", "blocked", 1);
		// Type 5 hj1 is not listed; it reaches the task receiver registered for 3 as an
		// HJTribeConversation.
		insert(cvs, "conversationId", "hj1", "conversationType", 5, "messageTime", T);
		insert(cvs, "conversationId", "cnhhupantop", "conversationType", 1, "messageTime", T - 9, "content", "m1", "top", 1, "setTopTime", 1);
		// Expected order: the two top rows first, later (setTopTime 2) before top (1); then draft,
		// whose draft time T*1000+9000 ms is newer than every message; then the shop entry.
		insert(cvs, "conversationId", "cnhhupanlater", "conversationType", 1, "messageTime", T - 20, "draft", "d2", "draft_time", T * 1000 - 15000, "top", 1, "setTopTime", 2);
		insert(cvs, "conversationId", "cnhhupandraft", "conversationType", 1, "messageTime", T - 5, "draft", "d", "draft_time", T * 1000 + 9000);
		insert(Constract.Messages.CONTENT_URI, "messageId", 1, "sendId", "cnhhupantop", "conversationId", "cnhhupantop", "content", "m1", "time", T - 9, "subType", 0);
		TaskReceiverMgr.getInstance().registerTaskReceiver(3, (task, cb) -> got.add(task));
		login();
		assertEquals(asList("cnhhupanlater", "cnhhupantop", "cnhhupandraft", "cntaobaoshop"), ids());
		assertTrue(impl.getConversationList().get(3) instanceof ShopConversation);
		assertEquals(0, rows(cvs, "conversationId like 'cntaobaoshop:%'"));
		assertEquals("m1", ((Conversation) impl.getConversationList().get(1)).getConversationModel().getLatestMessage().getContent());
		// The draft row stores no content, so its latest content is a label starting with 最近联系时间：.
		assertTrue(impl.getConversationList().get(2).getLatestContent().startsWith("最近联系时间："));
		assertTrue(got.get(0) instanceof HJTribeConversation);
	}

	@Test
	public void createAndGetConversations() throws Exception {
		// This second server records request URIs in got and ends each exchange with an empty 200
		// reply.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			got.add(ex.getRequestURI().toString());
			ex.sendResponseHeaders(200, 0);
			ex.close();
		});
		server.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("config_http_domain_online", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
		// initDomain re-reads the domain preference, so HttpChannel targets this server.
		HttpChannel.initDomain(WXType.WXEnvType.online);
		login();
		YWConversationCreater cr = impl.getConversationCreater();
		// createConversationIfNotExist returns a conversation with the prefixed id but does not
		// add it to the list, so getConversation finds nothing.
		assertEquals(BOB, cr.createConversationIfNotExist("bob").getConversationId());
		assertNull(impl.getConversation("bob"));
		YWAppContactImpl tom = new YWAppContactImpl("tom", "cntaobao");
		// A contact with the cntaobao prefix still gives cnhhupantom and keeps its own prefix.
		assertEquals("cnhhupantom", cr.createConversationIfNotExist(tom).getConversationId());
		assertEquals("cntaobao", tom.getPrefix());
		assertEquals(YWConversationType.Tribe, cr.createTribeConversation(5).getConversationType());
		// Creating the EService conversation for group 2 sends the split request checked below,
		// with toId on the cntaobao prefix.
		assertEquals("cnhhupansvc", cr.createConversation(new EServiceContact("svc", 2)).getConversationId());
		assertEquals(YWConversationType.Custom, cr.createCustomConversation("customc", YWConversationType.Custom).getConversationType());
		for (int i = 0; i < 100 && got.isEmpty(); i++) {
			Thread.sleep(20);
		}
		server.stop(0);
		assertEquals("/split?fromId=cnhhupanme&toId=cntaobaosvc&groupId=2", got.get(0));
		// Once pushes have created the conversations, lookups by conversation id, short id, short
		// id with appkey, tribe id and EService contact all return the same objects.
		push(0, 1, BOB, "hi", T);
		push(5, 2, BOB, "yo", T);
		push(0, 3, "cnhhupansvc", "s", T);
		YWConversation bob = impl.getConversationByConversationId(BOB);
		assertSame(bob, impl.getConversation("bob"));
		assertSame(bob, impl.getConversationByUserId("bob", "23015524"));
		assertSame(impl.getConversation(5L), impl.getTribeConversation(5));
		assertNotNull(impl.getConversation(new EServiceContact("svc", 0)));
	}

	@Test
	public void deleteConversations() throws Exception {
		login();
		push(0, 1, BOB, "hi", T);
		push(0, 2, "cnhhupanann", "yo", T);
		// Deleting bob removes it from the list, from the unread total and from both tables;
		// deleteAllConversation then empties both tables.
		impl.deleteConversation(impl.getConversation("bob"));
		assertEquals(asList("cnhhupanann"), ids());
		assertEquals(1, impl.getAllUnreadCount());
		assertEquals(0, rows(Constract.Messages.CONTENT_URI, "conversationId=?", BOB));
		assertEquals(0, rows(ConversationsConstract.Conversations.CONTENT_URI, "conversationId=?", BOB));
		impl.deleteAllConversation();
		assertTrue(ids().isEmpty());
		assertEquals(0, rows(Constract.Messages.CONTENT_URI, null) + rows(ConversationsConstract.Conversations.CONTENT_URI, null));
	}

	@Test
	public void topOrderAndPosition() throws Exception {
		login();
		push(0, 1, BOB, "hi", T);
		push(0, 2, "cnhhupanann", "yo", T + 1);
		assertEquals(asList("cnhhupanann", BOB), ids());
		// Top moves bob ahead of the newer ann and is stored: a new impl after login still shows
		// bob first.
		impl.setTopConversation(impl.getConversation("bob"));
		assertEquals(asList(BOB, "cnhhupanann"), ids());
		impl = new YWConversationManagerImpl();
		login();
		assertEquals(asList(BOB, "cnhhupanann"), ids());
		YWConversation bob = impl.getConversation("bob");
		// Removing top restores time order. Raising bob's message time to T+5 and calling
		// updateConversationPositionInCvsList moves bob back to first without a push.
		impl.removeTopConversation(bob);
		assertEquals(asList("cnhhupanann", BOB), ids());
		((Conversation) bob).getConversationModel().setMessageTime(T + 5);
		impl.updateConversationPositionInCvsList(bob);
		assertEquals(asList(BOB, "cnhhupanann"), ids());
	}

	@Test
	public void orderKeptAfterReloadWhenDaysApart() throws Exception {
		login();
		// Bob's message is 40 days older than ann's; after reloading, ann is still first.
		push(0, 1, BOB, "hi", T - 40 * 86400);
		push(0, 2, "cnhhupanann", "yo", T);
		impl = new YWConversationManagerImpl();
		login();
		assertEquals(asList("cnhhupanann", BOB), ids());
	}

	@Test
	public void markRead() throws Exception {
		impl.addTotalUnreadChangeListener(() -> got.add("unread"));
		login();
		push(0, 1, BOB, "hi", T);
		push(0, 2, "cnhhupanann", "yo", T);
		got.clear();
		// markReaded on bob drops the total from 2 to 1, fires the unread listener once and writes
		// unreadCount 0 to one row; markAllReaded clears the rest.
		impl.markReaded(impl.getConversation("bob"));
		assertEquals(1, impl.getAllUnreadCount());
		assertEquals(asList("unread"), got);
		assertEquals(1, rows(ConversationsConstract.Conversations.CONTENT_URI, "unreadCount=0"));
		impl.markAllReaded();
		assertEquals(0, impl.getAllUnreadCount());
	}

	@Test
	public void customConversations() throws Exception {
		login();
		YWCustomConversationUpdateModel m = new YWCustomConversationUpdateModel();
		m.setIdentity("x");
		m.setContent("c1");
		// Identity x creates conversation customx. The second update changes content to c2 in
		// place, and the custom view variant adds one more entry, giving two.
		assertTrue(impl.updateOrCreateCustomConversation(m));
		m.setContent("c2");
		assertTrue(impl.updateOrCreateCustomConversation(m));
		assertTrue(impl.updateOrCreateCustomViewConversation(m));
		assertEquals(2, ids().size());
		assertEquals("c2", impl.getCustomConversationByConversationId("x").getLatestContent());
		assertSame(impl.getCustomConversation("x"), impl.getConversationByConversationId("customx"));
		assertNotNull(impl.getCustomViewConversationByConversationId("x"));
		// An empty identity is refused with false.
		m.setIdentity("");
		assertFalse(impl.updateOrCreateCustomConversation(m));
	}

	@Test
	public void recentConversations() throws Exception {
		Cb none = new Cb();
		// Before login there is no bound account, and the sync reports error code 0.
		impl.syncRecentConversations(none);
		assertEquals(Integer.valueOf(0), none.err);
		login();
		push(0, 1, BOB, "hi", T);
		// The reply lists a new conversation at T+20 and bob at T+10 as type 2 with content srv.
		// The sync puts the new one first, turns bob into SHOP, replaces its content and contact
		// lids, and stores the new row.
		serve("{\"conversations\":[{\"conversationId\":\"cnhhupannew\",\"type\":1,\"time\":" + (T + 20) + "},{\"conversationId\":\""
				+ BOB + "\",\"type\":2,\"content\":\"srv\",\"time\":" + (T + 10) + ",\"userIds\":\"" + BOB + ":s\"}]}");
		Cb cb = new Cb();
		impl.syncRecentConversations(cb);
		await(cb);
		// The callback receives the live list object itself, not a copy.
		assertSame(impl.getConversationList(), cb.ok[0]);
		assertEquals(asList("cnhhupannew", BOB), ids());
		YWConversation bob = impl.getConversation("bob");
		assertEquals(YWConversationType.SHOP, bob.getConversationType());
		assertEquals("srv", bob.getLatestContent());
		assertArrayEquals(new String[] { BOB + ":s" }, ((Conversation) bob).getContactLids());
		assertEquals(1, rows(ConversationsConstract.Conversations.CONTENT_URI, "conversationId=?", "cnhhupannew"));
	}

	@Test
	public void atMessages() throws Exception {
		login();
		push(9, 2, BOB, "@me hi", T);
		push(9, 3, BOB, "no", T + 1);
		YWConversation tribe = impl.getConversation(9L);
		// The served reply holds a newer @me message with id 5.
		serve("{\"msgs\":[{\"msgId\":5,\"authorId\":\"" + BOB + "\",\"content\":\"@me new\",\"time\":" + (T + 5) + "}]}");
		Cb list = new Cb();
		// Only the tribe gives a result: the callback gets it and two messages, with id 5 first.
		impl.getAtMsgList(app, asList(tribe, impl.getConversationCreater().createConversationIfNotExist("bob")), 10, list);
		await(list);
		assertSame(tribe, list.ok[0]);
		List<?> msgs = (List<?>) list.ok[1];
		assertEquals(2, msgs.size());
		assertEquals(5, ((YWMessage) msgs.get(0)).getMsgId());
		Cb has = new Cb();
		// The check returns the latest unread at-message; after markReaded the same check reports
		// error 0.
		impl.checkHasUnreadAtMsgs(app, tribe, has);
		await(has);
		assertEquals(5, ((YWMessage) has.ok[0]).getMsgId());
		impl.markReaded(tribe);
		Cb none = new Cb();
		impl.checkHasUnreadAtMsgs(app, tribe, none);
		await(none);
		assertEquals(Integer.valueOf(0), none.err);
	}

	@Test
	public void forwardAndSendListeners() throws Exception {
		// Returning null for content "stop" cancels the send; finished sends report their result
		// into got.
		impl.setMessageLifeCycleListener(new IYWMessageLifeCycleListener() {
			public YWMessage onMessageLifeBeforeSend(YWConversation c, YWMessage m) {
				return "stop".equals(m.getContent()) ? null : m;
			}

			public void onMessageLifeFinishSend(YWMessage m, boolean ok) {
				got.add(ok);
			}
		});
		login();
		Message msg = new Message(0, "fw");
		Cb cb = new Cb();
		// Forwarding creates conversation cnhhupanzed and stores the message; tribe 7 and EService
		// svc get conversations too.
		impl.forwardMsgToContact(new YWAppContactImpl("zed", "23015524"), msg, cb);
		await(cb);
		assertEquals("fw", impl.getConversation("zed").getLatestContent());
		assertEquals(1, rows(Constract.Messages.CONTENT_URI, "conversationId=? and content='fw'", "cnhhupanzed"));
		impl.forwardMsgToTribe(7, msg, cb = new Cb());
		await(cb);
		impl.forwardMsgToEService(new EServiceContact("svc", 0), msg, cb = new Cb());
		await(cb);
		assertTrue(ids().containsAll(asList("tribe7", "cnhhupansvc")));
		// Message type 2 to yy may throw; either way, no cnhhupanyy conversation may remain, as
		// checked at the end.
		try {
			impl.forwardMsgToContact(new YWAppContactImpl("yy", "23015524"), new Message(2, "a"), new Cb());
		} catch (RuntimeException e) {
		}
		// A blocked contact gets error 0 at once. Once the blacklist listener returns true, the
		// forward succeeds.
		insert(Constract.Contacts.CONTENT_URI, "userId", "cnhhupanbad", "blocked", 1);
		impl.forwardMsgToContact(new YWAppContactImpl("bad", "23015524"), msg, cb = new Cb());
		assertEquals(Integer.valueOf(0), cb.err);
		impl.setSendMessageToContactInBlackListListener((c, m) -> true);
		impl.forwardMsgToContact(new YWAppContactImpl("bad", "23015524"), msg, cb = new Cb());
		await(cb);
		assertNotNull(cb.ok);
		// A send cancelled by the lifecycle listener also ends with error 0 and leaves no tribe8.
		impl.forwardMsgToTribe(8, new Message(0, "stop"), cb = new Cb());
		assertEquals(Integer.valueOf(0), cb.err);
		assertFalse(ids().contains("tribe8") || ids().contains("cnhhupanyy"));
		assertTrue(got.contains(true));
	}

	@Test
	public void draftsSavedAndOrdered() throws Exception {
		login();
		push(0, 1, BOB, "hi", T);
		push(0, 2, "cnhhupanann", "yo", T + 1);
		// The draft at T*1000+5000 ms is later than ann's message at T+1 s, so after saving and
		// reloading bob sorts first and keeps its draft.
		impl.getConversation("bob").setConversationDraft(new ConversationDraft("d", T * 1000 + 5000));
		impl.saveConversationDrafts();
		impl = new YWConversationManagerImpl();
		login();
		assertEquals(asList(BOB, "cnhhupanann"), ids());
		assertEquals("d", impl.getConversation("bob").getConversationDraft().getContent());
	}

	@Test
	public void listModelUpdateAndDeleted() throws Exception {
		Account acc = login();
		push(0, 1, BOB, "hi", T);
		ConversationListModel model = ((ConversationManager) acc.getConversationManager()).getConversationListModel();
		// updateContent with a newer message changes bob's latest content directly through the
		// list model.
		model.updateContent(Collections.singletonMap(BOB, new Message(9, BOB, BOB, 0, "upd", T + 30)));
		assertEquals("upd", impl.getConversation("bob").getLatestContent());
		// Marks every message row deleted; hasDeleted then reports the original message.
		ContentValues v = new ContentValues();
		v.put("deleted", 1);
		DataBaseUtils.updateValue(app, Constract.Messages.CONTENT_URI, ME, null, null, v);
		assertTrue(model.hasDeleted(new Message(1, BOB, BOB, 0, "hi", T)));
		int unread = impl.getAllUnreadCount();
		// With the cache cleared, pushing the deleted message again leaves the unread total
		// unchanged.
		MessageList.mCacheMessages.clear();
		push(0, 1, BOB, "hi", T);
		assertEquals(unread, impl.getAllUnreadCount());
	}

	@Test
	public void callsOffMainThreadRefused() throws Exception {
		login();
		// getAllUnreadCount from a worker thread must throw a RuntimeException; join before
		// asserting that exactly one was caught.
		Thread t = new Thread(() -> {
			try {
				impl.getAllUnreadCount();
			} catch (RuntimeException e) {
				got.add(e);
			}
		});
		t.start();
		t.join();
		assertEquals(1, got.size());
	}
}
