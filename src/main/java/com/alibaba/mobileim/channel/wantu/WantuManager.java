/*
 * Manages access to the optional media upload SDK. It checks once whether the SDK class is on the
 * classpath, then creates and starts the shared media service and tracks which files are being
 * uploaded. initService must run before preGetWantuUploadToken, because it stores the account that
 * the token request reads; getMediaService calls it lazily when no service exists yet. Static
 * fields hold the service, the account and the detection result, while the singleton instance owns
 * the set of in-progress uploads. Upload failure codes are turned into diagnostic log messages
 * only and do not change control flow.
 */
package com.alibaba.mobileim.channel.wantu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.sdk.android.media.MediaService;
import com.alibaba.util.ShortVideoProtocalProcesser;
import com.alibaba.wxlib.util.SysUtil;

import java.util.HashSet;
import java.util.Set;

public class WantuManager {
    private static String TAG = "WantuManager";
    public static MediaService mediaService;
    public static EgoAccount mEgoAccount;
    
    /**
     * Returns the cached service, or on first use runs initService and then blocks the caller for
     * 100 ms. asyncInit is posted to the main looper, so it may not have run yet when this
     * returns. If the SDK is absent, initService sets nothing and null is returned.
     */
    public static MediaService getMediaService(Context ctx, EgoAccount egoAccount) {
        if(mediaService==null){
            initService( ctx, egoAccount);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(IMChannel.DEBUG){
                WxLog.d(TAG+"@sv", "mediaService null while getMediaService");
            }
            return mediaService;
        }else {
            return mediaService;
        }
    }
    /**
     * Bound to the main looper, so work posted here runs on the UI thread whichever thread calls
     * initService.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    private WantuManager() {}
    
    /**
     * Keys are file SHA-1 strings. Starting the same file twice keeps a single entry, and
     * uploadingFinished returns false when the file was not marked as uploading.
     */
    private Set<String> mUploadingSet = new HashSet<>();
    public boolean isUploading(String fileSha1){
        return mUploadingSet.contains(fileSha1);
    }
    public boolean uploadingFinished(String fileSha1){
        return mUploadingSet.remove(fileSha1);
    }
    public void uploadingStart(String fileSha1){
        mUploadingSet.add(fileSha1);
    }

    public static volatile WantuManager mInstance = null;

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the lock ensures only one is created.
     */
    public static WantuManager getInstance() {
        if (mInstance == null) {
            synchronized (WantuManager.class) {
                if (mInstance == null) {
                    mInstance = new WantuManager();
                }
            }
        }
        return mInstance;
    }
    public static void initService(Context ctx, EgoAccount egoAccount){
        
        // When the SDK class is missing, nothing is assigned, so mediaService and mEgoAccount keep
        // their previous values.
        if(WantuManager.isWantuEnabled()){
            MediaService.enableHttpDNS();
            // app id 2 skips the media UT initialization
            if(IMChannel.getAppId()== 2){
                MediaService.turnOffMediaUTInitial();
                WxLog.d(TAG+"@offCheck", " MediaService MediaUTInitial off !");
            }else{
                WxLog.d(TAG+"@offCheck", " MediaService MediaUTInitial on !");
            }
            if(SysUtil.isDebug()){
                MediaService.enableLog();
                WxLog.d(TAG+"@offCheck", " MediaService Debug on !");
            }else{
                WxLog.d(TAG+"@offCheck", " MediaService Debug off !");
            }
            mediaService = MediaService.getInstance();
            mEgoAccount = egoAccount;
            // asyncInit is deferred to the main thread rather than run inline, so initialization
            // finishes after this method has returned.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mediaService.asyncInit(
                            ctx);
                }
            });
        }
    }

    public static boolean sWantuEnable = false;
    public static boolean isInited = false;
    
    /**
     * The classpath probe runs once; after isInited is set, every later call returns the cached
     * answer. Throwable is caught so that both ClassNotFoundException and linkage errors count as
     * disabled.
     */
    public static boolean isWantuEnabled(){
        if(!isInited){
            try {
                Class.forName("com.alibaba.sdk.android.media.MediaService");
                sWantuEnable = true;
            } catch (Throwable e) {
                WxLog.i(TAG, "MediaService not found e="+e.getMessage());
                sWantuEnable = false;
            }
            isInited = true;
            return sWantuEnable;
        }else{
            return sWantuEnable;
        }
    }

    public void preGetWantuUploadToken(){
        if(isWantuEnabled()){
            // mEgoAccount is set only by initService, so calling this before initialization
            // requests no token and only logs in debug builds.
            if(mEgoAccount != null){
                ShortVideoProtocalProcesser.preGetWantuToken(mEgoAccount);
            }else{
                if(IMChannel.DEBUG){
                    WxLog.d(TAG+"@sv", " mEgoAccount is null when preGetWantuUploadToken");
                }
            }
        }
    }

    public static final int WANTU_HAVENT_BIND_NAMESPACE_ERRCODE = -10;

    /**
     * Only logs. The code must match a case and msg must contain that case's keyword, so a null
     * msg or an unlisted code logs nothing.
     */
    public static void handleUploadErrorCode(int code,String msg){
        switch (code){
            case 200:
                if(msg!=null && msg.contains("CallbackError")){
                    WxLog.e(TAG, "上传成功，\t200\t但回调失败（包括业务服务器异常、tae服务器异常以及tae服务器间的网络异常），重试或加入1234567890旺旺群咨询问题，或通过百川官网多媒体服务指引联系小二");
                }
                break;
            case 400:
                if(msg!=null && msg.contains("ServiceStop")){
                    WxLog.e(TAG, "服务被暂停\t400\t看是否有欠费，若无欠费记录，加入1234567890旺旺群咨询问题，或通过百川官网多媒体服务指引联系小二");
                }else if(msg!=null && msg.contains("LimitExceeded")){
                    WxLog.e(TAG, "文件大小超过限制\t400\t单次上传文件大小不能超过10M 也不能超过上传策略中大小限制，加入1234567890旺旺群咨询问题，或通过百川官网多媒体服务指引联系小二");
                }else if(msg!=null && msg.contains("NonEmpty")){
                    WxLog.e(TAG, "非空目录不能删除\t400\t先删除子目录或文件，加入1234567890旺旺群咨询问题，或通过百川官网多媒体服务指引联系小二");
                }else if(msg!=null && msg.contains("InvalidNamespace")){
                    WxLog.e(TAG, "Namespace非法\t400\t检查namespace是否正确，是否是控制台里的namespace，加入1234567890旺旺群咨询问题，或通过百川官网多媒体服务指引联系小二");
                }
                break;
            case 401:
                if(msg!=null && msg.contains("Unauthorized")){
                    WxLog.e(TAG, "授权失败\t401\t检查key和secret是否正确，加入1234567890旺旺群咨询问题，或通过百川官网多媒体服务指引联系小二");
                }
                break;
            case 403:
                // NotAllowedFileType is tested first because it also contains NotAllowed; with the
                // order swapped, a msg of "NotAllowedFileType" would fall into the generic
                // NotAllowed branch.
                if(msg!=null && msg.contains("NotAllowedFileType")){
                    WxLog.e(TAG, "\t403\t不允许的文件类型，一般是因为用户被限制，加入1234567890旺旺群咨询问题，或通过百川官网多媒体服务指引联系小二");
                }else if(msg!=null && msg.contains("NotAllowed")){
                    WxLog.e(TAG, "\t403\t不允许的调用，有可能因为用户非白名单，加入1234567890旺旺群咨询问题，或通过百川官网多媒体服务指引联系小二");
                }
                break;
            case 404:
                if(msg!=null && msg.contains("ResourceNotFound")){
                    WxLog.e(TAG, "文件或目录不存在\t404\t控制台检查文件或目录是否存在，加入1234567890旺旺群咨询问题，或通过百川官网多媒体服务指引联系小二");
                }
                break;
            case 429:
                if(msg!=null && msg.contains("RequestThrottled")){
                    WxLog.e(TAG, "服务被限流\t429\t降低访问频率，重试或加入1234567890旺旺群咨询问题，或通过百川官网多媒体服务指引联系小二");
                }
                break;
            case 500:
                if(msg!=null && msg.contains("InternalError")){
                    WxLog.e(TAG, "\t500\t服务端内部错误，加入1234567890旺旺群咨询问题，或通过百川官网多媒体服务指引联系小二");
                }
                break;
            case 504:
                if(msg!=null && msg.contains("Timeout")){
                    WxLog.e(TAG, "请求超时，\t504\t服务端超时，重试或加入1234567890旺旺群咨询问题，或通过百川官网多媒体服务指引联系小二");
                }
                break;
        }
    }
    public static void handleGetTokenErrorCode(int code){
    }
}
