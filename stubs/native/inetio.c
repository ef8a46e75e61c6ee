/*
 * Stand-in for the native IM library behind InetIO's native methods and the IM server it talks to.
 * Keeps a login state per (encoded) account; nlogin answers through doLogining, then loginSuccess or, for an
 * empty password, loginFail; nasyncCall answers each request with its own bytes (a loopback server).
 * Server pushes are not sent from here: a run plays the server by calling InetIO's callbacks.
 */
#include <jni.h>
#include <string.h>
#include <stdio.h>
#include <time.h>
#include <sys/time.h>

#define IDLE 0
#define LOGINED 1
#define LOGINING 2
#define MAX_ACCOUNTS 64

static struct { char account[256]; int state; } accounts[MAX_ACCOUNTS];
static int inetMode = 3; /* 1 tcms, 2 httpdns */
static int debugFlag, foreground, tokenSeq;
static char osType[32], osVer[32], channelNo[128], version[128];

static int *state_of(JNIEnv *env, jstring account, int create) {
	const char *acc = (*env)->GetStringUTFChars(env, account, NULL);
	int *found = NULL;
	for (int i = 0; i < MAX_ACCOUNTS && !found; i++) {
		if (accounts[i].account[0] && strcmp(accounts[i].account, acc) == 0) found = &accounts[i].state;
	}
	for (int i = 0; i < MAX_ACCOUNTS && !found && create; i++) {
		if (!accounts[i].account[0]) {
			snprintf(accounts[i].account, sizeof(accounts[i].account), "%s", acc);
			found = &accounts[i].state;
		}
	}
	(*env)->ReleaseStringUTFChars(env, account, acc);
	return found;
}

static void keep(JNIEnv *env, jstring s, char *buf, size_t len) {
	if (!s) { buf[0] = 0; return; }
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, len, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

static jlong now_ms(void) {
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return (jlong) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static jstring encode(JNIEnv *env, jstring s) {
	jclass cls = (*env)->FindClass(env, "com/alibaba/wxlib/util/Base64Util");
	jmethodID m = (*env)->GetStaticMethodID(env, cls, "fetchEcodeLongUserId", "(Ljava/lang/String;)Ljava/lang/String;");
	return (jstring) (*env)->CallStaticObjectMethod(env, cls, m, s);
}

static int empty(JNIEnv *env, jstring s) {
	return s == NULL || (*env)->GetStringUTFLength(env, s) == 0;
}

#define FN(name) Java_com_alibaba_mobileim_channel_service_InetIO_##name

JNIEXPORT void JNICALL FN(nlogin)(JNIEnv *env, jobject thiz, jstring lAccount, jstring loginId, jstring pwd, jint pwdType,
		jstring sessionId, jstring secret, jstring lastip, jstring checkCode, jstring authCodeUrl, jstring uuid,
		jstring extraData, jint appId, jint accountType, jint channel, jstring clientId, jstring channno, jobject attrs) {
	jclass cls = (*env)->GetObjectClass(env, thiz);
	int *state = state_of(env, lAccount, 1);
	if (!state) return;
	*state = LOGINING;
	(*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "doLogining", "(Ljava/lang/String;)V"), lAccount);
	if (empty(env, pwd) && empty(env, extraData)) {
		*state = IDLE;
		jmethodID fail = (*env)->GetMethodID(env, cls, "loginFail",
				"(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
		(*env)->CallVoidMethod(env, thiz, fail, lAccount, 1, (*env)->NewStringUTF(env, "empty password"), NULL, NULL, NULL,
				authCodeUrl);
		return;
	}
	jclass strCls = (*env)->FindClass(env, "java/lang/String");
	jobjectArray param = (*env)->NewObjectArray(env, 8, strCls, NULL);
	char token[64];
	snprintf(token, sizeof(token), "tk%d_%lld", ++tokenSeq, (long long) now_ms());
	jstring uid = encode(env, loginId);
	jstring values[8] = { lAccount, uid, (*env)->NewStringUTF(env, token), uuid, clientId, channno, uid, extraData };
	for (int i = 0; i < 8; i++) (*env)->SetObjectArrayElement(env, param, i, values[i]);
	jobjectArray srvs = (*env)->NewObjectArray(env, lastip ? 1 : 0, strCls, lastip);
	*state = LOGINED;
	(*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "loginSuccess", "([Ljava/lang/String;[Ljava/lang/String;JJ)V"),
			param, srvs, (jlong) time(NULL), now_ms());
}

JNIEXPORT void JNICALL FN(nlogout)(JNIEnv *env, jobject thiz, jstring lAccount) {
	int *state = state_of(env, lAccount, 0);
	if (state) *state = IDLE;
}

JNIEXPORT jint JNICALL FN(ngetLoginState)(JNIEnv *env, jobject thiz, jstring lAccount) {
	int *state = state_of(env, lAccount, 0);
	return state ? *state : IDLE;
}

JNIEXPORT void JNICALL FN(nasyncCall)(JNIEnv *env, jobject thiz, jstring lAccount, jint cmdid, jbyteArray req, jint ts,
		jobject cb, jint appId, jint mct) {
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID m = (*env)->GetMethodID(env, cls, "responseSuccessWrapper",
			"(Ljava/lang/String;I[B[BLcom/alibaba/mobileim/channel/service/IIChannelCallback;)V");
	(*env)->CallVoidMethod(env, thiz, m, lAccount, cmdid, req, req, cb);
}

JNIEXPORT jint JNICALL FN(nGetInetMode)(JNIEnv *env, jobject thiz) {
	return inetMode;
}

JNIEXPORT void JNICALL FN(nsetDebugFlag)(JNIEnv *env, jclass cls, jboolean dbg) {
	debugFlag = dbg;
}

JNIEXPORT void JNICALL FN(nsetOSInfo)(JNIEnv *env, jclass cls, jstring type, jstring ver) {
	keep(env, type, osType, sizeof(osType));
	keep(env, ver, osVer, sizeof(osVer));
}

JNIEXPORT void JNICALL FN(nInitAccount)(JNIEnv *env, jobject thiz, jstring lAccount, jint nettype, jstring wapproxy,
		jstring ver, jbyte devtype, jbyte environment) {
	state_of(env, lAccount, 1);
	keep(env, ver, version, sizeof(version));
}

JNIEXPORT void JNICALL FN(nSetForeground)(JNIEnv *env, jobject thiz, jint value) {
	foreground = value;
}

JNIEXPORT void JNICALL FN(nsetChannelNo)(JNIEnv *env, jobject thiz, jstring no) {
	keep(env, no, channelNo, sizeof(channelNo));
}
