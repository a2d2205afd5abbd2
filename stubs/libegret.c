/*
 * Stand-in for the native engine library "egret" (its JavaScript VM and GL renderer are not
 * rebuilt here). It implements every native method that the Java side declares, as a plain
 * stand-in: JNI_OnLoad and each call print one line naming the call and its arguments to
 * System.out (the per-frame call excepted). encode returns its argument unchanged, and
 * uploadAllTextures calls the listener's onUploadTextureStart() and onUploadTextureComplete(),
 * as it holds no textures.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *format, ...) {
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, text);
}

/* The say() line for a call with one or two string arguments. */
static void sayStrings(JNIEnv *env, const char *call, jstring first, jstring second, int count) {
    const char *a = first ? (*env)->GetStringUTFChars(env, first, NULL) : NULL;
    const char *b = second ? (*env)->GetStringUTFChars(env, second, NULL) : NULL;
    if (count == 2) say(env, "[libegret stand-in] %s(%s, %s)", call, a ? a : "null", b ? b : "null");
    else say(env, "[libegret stand-in] %s(%s)", call, a ? a : "null");
    if (a) (*env)->ReleaseStringUTFChars(env, first, a);
    if (b) (*env)->ReleaseStringUTFChars(env, second, b);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    say(env, "[libegret stand-in] JNI_OnLoad: library egret loaded");
    return JNI_VERSION_1_6;
}

/* org.egret.android.gameloader.JniShell */
JNIEXPORT jstring JNICALL Java_org_egret_android_gameloader_JniShell_encode(JNIEnv *env, jclass c, jstring url) {
    sayStrings(env, "encode", url, NULL, 1);
    return url;
}

JNIEXPORT void JNICALL Java_org_egret_android_gameloader_JniShell_setGameUpdateUrl(JNIEnv *env, jclass c, jstring url, jstring url2) {
    sayStrings(env, "setGameUpdateUrl", url, url2, 2);
}

JNIEXPORT void JNICALL Java_org_egret_android_gameloader_JniShell_nativeOnDownloadGameZipSuccess(JNIEnv *env, jclass c) {
    say(env, "[libegret stand-in] nativeOnDownloadGameZipSuccess()");
}

JNIEXPORT void JNICALL Java_org_egret_android_gameloader_JniShell_nativeOnDownloadGameZipFailed(JNIEnv *env, jclass c) {
    say(env, "[libegret stand-in] nativeOnDownloadGameZipFailed()");
}

/* org.egret.egretframeworknative.GL2JNIView */
JNIEXPORT void JNICALL Java_org_egret_egretframeworknative_GL2JNIView_nativeOnSurfaceCreated(JNIEnv *env, jclass c) {
    say(env, "[libegret stand-in] nativeOnSurfaceCreated()");
}

JNIEXPORT void JNICALL Java_org_egret_egretframeworknative_GL2JNIView_nativeOnSurfaceChanged(JNIEnv *env, jclass c, jint width, jint height) {
    say(env, "[libegret stand-in] nativeOnSurfaceChanged(%d, %d)", (int) width, (int) height);
}

JNIEXPORT void JNICALL Java_org_egret_egretframeworknative_GL2JNIView_nativeOnDrawFrame(JNIEnv *env, jclass c) {
}

JNIEXPORT void JNICALL Java_org_egret_egretframeworknative_GL2JNIView_nativeReload(JNIEnv *env, jclass c) {
    say(env, "[libegret stand-in] nativeReload()");
}

/* org.egret.bridge.externalinterface.ExternalInterface */
JNIEXPORT void JNICALL Java_org_egret_bridge_externalinterface_ExternalInterface_nativeCall(JNIEnv *env, jclass c, jstring name, jstring content) {
    sayStrings(env, "call", name, content, 2);
}

/* org.egret.egretframeworknative.egretjni.BitmapTool */
JNIEXPORT void JNICALL Java_org_egret_egretframeworknative_egretjni_BitmapTool_dumpAllTextures(JNIEnv *env, jclass c) {
    say(env, "[libegret stand-in] dumpAllTextures()");
}

JNIEXPORT void JNICALL Java_org_egret_egretframeworknative_egretjni_BitmapTool_uploadAllTextures(JNIEnv *env, jclass c, jobject listener) {
    say(env, "[libegret stand-in] uploadAllTextures()");
    jclass type = (*env)->GetObjectClass(env, listener);
    (*env)->CallVoidMethod(env, listener, (*env)->GetMethodID(env, type, "onUploadTextureStart", "()V"));
    (*env)->CallVoidMethod(env, listener, (*env)->GetMethodID(env, type, "onUploadTextureComplete", "()V"));
}

/* org.egret.egretframeworknative.a.EditBoxDialog */
JNIEXPORT void JNICALL Java_org_egret_egretframeworknative_a_EditBoxDialog_nativeOnTextInputFinished(JNIEnv *env, jclass c, jstring text) {
    sayStrings(env, "nativeOnTextInputFinished", text, NULL, 1);
}
