/*
 * Stand-in for the game's native library, libgame (the cocos2d-x engine's C side, not rebuilt
 * here). Each native that the Java side calls prints one line with its name and arguments to
 * System.out, so that a run sees what the engine was told; nativeInitPackage reports its
 * progress back through JniHelp.notifyPackageProgress, as the engine does.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, outField);
	jclass printStream = (*env)->GetObjectClass(env, out);
	jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
	jstring text = (*env)->NewStringUTF(env, line);
	(*env)->CallVoidMethod(env, out, println, text);
	(*env)->DeleteLocalRef(env, text);
}

/* Prints name(args), where args are up to four strings after an optional leading number. */
static void sayCall(JNIEnv *env, const char *name, const char *number, jstring *args, int count)
{
	char line[2048];
	int n = snprintf(line, sizeof line, "%s(%s", name, number ? number : "");
	for (int i = 0; i < count; i++) {
		const char *s = args[i] ? (*env)->GetStringUTFChars(env, args[i], NULL) : NULL;
		n += snprintf(line + n, sizeof line - n, "%s%s", (i > 0 || number) ? ", " : "", s ? s : "null");
		if (s)
			(*env)->ReleaseStringUTFChars(env, args[i], s);
		if (n >= (int) sizeof line)
			n = sizeof line - 1;
	}
	snprintf(line + n, sizeof line - n, ")");
	say(env, line);
}

static void sayInts(JNIEnv *env, const char *name, int count, int a, int b)
{
	char number[32];
	if (count == 2)
		snprintf(number, sizeof number, "%d, %d", a, b);
	else if (count == 1)
		snprintf(number, sizeof number, "%d", a);
	sayCall(env, name, count ? number : NULL, NULL, 0);
}

JNIEXPORT void JNICALL Java_com_dalralor_mhsj_JniHelp_nativeSetExternalResourcePath(JNIEnv *env, jclass c, jstring path)
{
	sayCall(env, "nativeSetExternalResourcePath", NULL, &path, 1);
}

JNIEXPORT void JNICALL Java_com_dalralor_mhsj_JniHelp_nativeSetServerListURL(JNIEnv *env, jclass c, jstring url)
{
	sayCall(env, "nativeSetServerListURL", NULL, &url, 1);
}

static void loginSucceed(JNIEnv *env, const char *name, jint serverId, jstring *args, int count)
{
	char number[16];
	snprintf(number, sizeof number, "%d", serverId);
	sayCall(env, name, number, args, count);
}

JNIEXPORT void JNICALL Java_com_dalralor_mhsj_JniHelp_nativeLoginSucceed1(JNIEnv *env, jclass c, jint serverId, jstring uid)
{
	jstring args[] = { uid };
	loginSucceed(env, "nativeLoginSucceed1", serverId, args, 1);
}

JNIEXPORT void JNICALL Java_com_dalralor_mhsj_JniHelp_nativeLoginSucceed2(JNIEnv *env, jclass c, jint serverId, jstring uid, jstring token)
{
	jstring args[] = { uid, token };
	loginSucceed(env, "nativeLoginSucceed2", serverId, args, 2);
}

JNIEXPORT void JNICALL Java_com_dalralor_mhsj_JniHelp_nativeLoginSucceed3(JNIEnv *env, jclass c, jint serverId, jstring uid, jstring token, jstring playerName)
{
	jstring args[] = { uid, token, playerName };
	loginSucceed(env, "nativeLoginSucceed3", serverId, args, 3);
}

JNIEXPORT void JNICALL Java_com_dalralor_mhsj_JniHelp_nativeLoginSucceed4(JNIEnv *env, jclass c, jint serverId, jstring uid, jstring token, jstring playerName, jstring inviteCode)
{
	jstring args[] = { uid, token, playerName, inviteCode };
	loginSucceed(env, "nativeLoginSucceed4", serverId, args, 4);
}

JNIEXPORT void JNICALL Java_com_dalralor_mhsj_JniHelp_nativeSendSMS(JNIEnv *env, jclass c, jint state)
{
	sayInts(env, "nativeSendSMS", 1, state, 0);
}

JNIEXPORT void JNICALL Java_com_dalralor_mhsj_JniHelp_nativeOnPlayStateChanged(JNIEnv *env, jclass c, jint type, jint id)
{
	sayInts(env, "nativeOnPlayStateChanged", 2, type, id);
}

JNIEXPORT void JNICALL Java_com_dalralor_mhsj_JniHelp_nativeExitGame(JNIEnv *env, jclass c)
{
	sayInts(env, "nativeExitGame", 0, 0, 0);
}

JNIEXPORT void JNICALL Java_com_dalralor_mhsj_JniHelp_nativeUmengShare(JNIEnv *env, jclass c)
{
	sayInts(env, "nativeUmengShare", 0, 0, 0);
}

static void progress(JNIEnv *env, jclass jniHelp, jmethodID notify, int what, int arg1, int arg2)
{
	(*env)->CallStaticVoidMethod(env, jniHelp, notify, what, arg1, arg2);
}

/* Builds the package (force false) or updates it incrementally (force true), then reports it done. */
JNIEXPORT void JNICALL Java_com_dalralor_mhsj_JniHelp_nativeInitPackage(JNIEnv *env, jclass c, jboolean force)
{
	jmethodID notify = (*env)->GetStaticMethodID(env, c, "notifyPackageProgress", "(III)V");
	const int steps = 4;
	sayInts(env, "nativeInitPackage", 1, force ? 1 : 0, 0);
	if (!force) {
		progress(env, c, notify, 1000, 0, 0);
		for (int i = 1; i <= steps; i++)
			progress(env, c, notify, 1001, i, steps);
		progress(env, c, notify, 1002, 0, 0);
	} else {
		progress(env, c, notify, 1010, 0, 0);
		for (int i = 1; i <= steps; i++) {
			progress(env, c, notify, 1012, 256 * 1024, 0);
			progress(env, c, notify, 1011, i, steps);
		}
		progress(env, c, notify, 1013, 0, 0);
	}
	progress(env, c, notify, 0x406, 0, 0);
}
