/*
 * Checks WantuManager after the channel has been prepared and initialised and an ego account
 * created. getMediaService returns the shared MediaService singleton and sets its flags through
 * work on the main looper. preGetWantuUploadToken stores a token containing the account id.
 * Uploads are tracked per key, and handleUploadErrorCode logs only for the error it recognises.
 */
package com.alibaba.mobileim.channel.wantu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.service.InetIO;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.sdk.android.media.MediaService;
import com.alibaba.util.ShortVideoProtocalProcesser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WantuManagerTest {
	@Test
	public void mediaServiceTokenUploadsAndErrors() {
		Application app = RuntimeEnvironment.getApplication();
		InetIO.getInstance().turnOffTcmsSo = 1;
		IMChannel.prepare(app, WXType.WXEnvType.online, "", 2, "cid");
		IMChannel.init();
		// init posts work to the main looper; idling runs it before the account is created.
		shadowOf(Looper.getMainLooper()).idle();
		EgoAccount account = IMChannel.createEgoAccount("cnhhupanfay");

		assertSame(MediaService.getInstance(), WantuManager.getMediaService(app, account));
		// The MediaService flags are set by posted work, so the looper is idled again before they
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(MediaService.sHttpDNS);
		assertFalse(MediaService.sUTInitial);

		WantuManager.getInstance().preGetWantuUploadToken();
		assertTrue(ShortVideoProtocalProcesser.sWantuToken.contains("cnhhupanfay"));

		// uploadingFinished returns true only the first time for a started key; the second call
		// finds it already removed.
		WantuManager.getInstance().uploadingStart("sha");
		assertTrue(WantuManager.getInstance().isUploading("sha"));
		assertTrue(WantuManager.getInstance().uploadingFinished("sha"));
		assertFalse(WantuManager.getInstance().uploadingFinished("sha"));

		// Level 2 lets WantuManager messages reach ShadowLog. 401 with Other logs nothing, while
		// 400 with LimitExceeded logs a message mentioning 10M.
		WxLog.initLogLevel(2);
		ShadowLog.clear();
		WantuManager.handleUploadErrorCode(401, "Other");
		assertEquals(0, ShadowLog.getLogsForTag("WantuManager").size());
		WantuManager.handleUploadErrorCode(400, "LimitExceeded");
		assertTrue(ShadowLog.getLogsForTag("WantuManager").get(0).msg.contains("10M"));
	}
}
