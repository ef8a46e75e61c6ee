/*
 * Drives the SDK end to end under Robolectric as one JUnit test and prints a line per step. run
 * follows a fixed order: prepare and init the channel, log an account in, create a conversation
 * and forward a message to it, then start each push service the SDK queued and ask it for a client
 * id. Async results land in the shared answer slot. await polls that slot while idle pumps every
 * live looper, so each step sees the previous one's outcome.
 */
package com.alibaba.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.LoginParam;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.service.IChannelListener;
import com.alibaba.mobileim.contact.YWAppContactImpl;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.lib.presenter.conversation.YWConversationManagerImpl;
import com.alibaba.tcms.service.TCMSService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The example app: runs the SDK in its host (Robolectric plays Android, stubs/ the native library and servers) and
 * prints one line per step. Run it with: mvn -B -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One-slot mailbox shared by the IWxCallback from callback() and the ResultReceiver below. A
     * non-null answer[0] is what ends await(), so it has to be cleared before each new request
     * whose reply is awaited.
     */
    private final Object[][] answer = new Object[1][];

    @Test
    public void run() throws Exception {
        // Setup order is prepare, then init; the version and app id printed here are read back
        // from IMChannel after prepare.
        IMChannel.prepare(app, WXType.WXEnvType.online, "23015524", 8, "example");
        print("prepare", "IM version " + IMChannel.getIMVersion() + ", app id " + IMChannel.getAppId());
        IMChannel.init();
        print("init", "channel ready");

        EgoAccount account = IMChannel.createEgoAccount("cnhhupanalice");
        LoginParam param = new LoginParam();
        param.setPwdType(WXType.WXPwdType.password);
        param.setPassword("secret");
        // The listener only prints; it rides on the param object and is not written to a Parcel by
        // LoginParam.writeToParcel.
        param.setListener(new IChannelListener() {
            public void doLogining() {
                print("login", "logining");
            }

            public void loginSuccess(String lAccount, String uid, String[] loginsrvs, String p3, String p4, String p5,
                                     String nickName, String p7, long serverTime) {
                print("login", "success, account " + lAccount + ", login time " + serverTime);
            }

            public void loginFail(String lAccount, int code, String errstr, String newestVer, String newverUrl) {
                print("login", "failed, code " + code);
            }

            public void reconnLoginSuccess() {
            }

            public void onUpdateData(String lAccount, String userId, String key, String value) {
            }

            public void logout() {
            }
        });
        // login returns before the outcome is known, so the loop below polls for it.
        account.login(param);
        // Each idle() round drains all live loopers and sleeps 10 ms. The loop stops when the
        // state reads 1 or gives up after 200 rounds, which is at least two seconds of sleep.
        for (int i = 0; i < 200 && account.getLoginState() != 1; i++) {
            idle();
        }
        // Prints whatever state was reached, so a timeout shows up as a value other than 1.
        print("login state", String.valueOf(account.getLoginState()));

        YWConversationManagerImpl conversations = new YWConversationManagerImpl();
        // Sets the current account, wrapping the EgoAccount just logged in, before any
        // conversation call below.
        conversations.setCurrentAccount(new Account(app, account));
        // Creating the conversation and then looking it up shows whether creation also registered
        // it with the manager (listed: true).
        print("conversation", "created " + conversations.getConversationCreater().createConversationIfNotExist("bob")
                .getConversationId() + ", listed: " + (conversations.getConversation("bob") != null));
        // Forwarding is asynchronous. onSuccess of callback() stores its result in answer[0],
        // which is what await waits for and what the next print reports as sent.
        conversations.forwardMsgToContact(new YWAppContactImpl("bob", "23015524"), new Message(0, "hello bob"), callback());
        await();
        print("forward", (answer[0] != null ? "sent" : "not sent") + ", latest content \""
                + conversations.getConversation("bob").getLatestContent() + "\"");

        ServiceController<TCMSService> push = null;
        int startId = 0;
        // Drains every service start the SDK requested from the shadow application, in the order
        // the SDK requested them.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (TCMSService.class.getName().equals(started.getComponent().getClassName())) {
                // The first TCMSService intent builds and creates the service once. Every matching
                // intent, the first included, is then delivered through startCommand with a start
                // id counting up from 1.
                if (push == null) {
                    push = Robolectric.buildService(TCMSService.class, started).create();
                }
                push.withIntent(started).startCommand(0, ++startId);
                print("push service", "started with " + started.getStringExtra("command"));
            }
        }
        // Pumps the loopers once so work posted by those start commands runs before the next
        // request.
        idle();
        // Clears the slot filled by the forward callback; otherwise await would return at once
        // with the old answer.
        answer[0] = null;
        // The command travels under the command extra, like the SDK's own start intents. The
        // ResultReceiver writes the data string of the reply into answer[0] as a one-element
        // array.
        Intent getClientId = new Intent().putExtra("command", "xpushnative://xpush/getClientId?appKey=23015524")
                .putExtra("receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        answer[0] = new Object[]{resultData.getString("data")};
                    }
                });
        // Delivered to the already created service instance with the next start id.
        push.withIntent(getClientId).startCommand(0, ++startId);
        await();
        // no answer means 200 idle rounds passed without onReceiveResult being called.
        print("client id", answer[0] == null ? "no answer" : String.valueOf(answer[0][0]));
    }

    /**
     * Success stores the result varargs, progress is ignored and errors are only printed. On error
     * answer stays null, so await runs to its 200-round limit.
     */
    private IWxCallback callback() {
        return new IWxCallback() {
            public void onSuccess(Object... result) {
                answer[0] = result;
            }

            public void onProgress(int progress) {
            }

            public void onError(int code, String info) {
                print("error", code + " " + info);
            }
        };
    }

    /**
     * Polls up to 200 idle rounds and stops as soon as answer[0] is non-null.
     */
    private void await() throws InterruptedException {
        for (int i = 0; i < 200 && answer[0] == null; i++) {
            idle();
        }
    }

    /**
     * One pump step: runs the queued tasks of every looper whose thread is alive, then sleeps 10
     * ms so work on other threads can progress.
     */
    private static void idle() throws InterruptedException {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        Thread.sleep(10);
    }

    /**
     * Every line gets the [example] prefix and the step name, so the output can be told apart from
     * other logging.
     */
    private static void print(String step, String what) {
        System.out.println("[example] " + step + ": " + what);
    }
}
