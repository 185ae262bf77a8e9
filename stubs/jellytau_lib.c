/*
 * Stand-in for the native core "jellytau_lib" (the app's Rust side), which is a whole program and
 * is not rebuilt here. Each JNI function only reports its call and arguments as one line through
 * android.util.Log with tag "jellytau_lib", so runs and tests can read what reached the native side.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

typedef struct { char text[1024]; } line_t;

/* Appends formatted text to the line. */
static void addf(line_t *l, const char *fmt, ...) {
    size_t n = strlen(l->text);
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(l->text + n, sizeof l->text - n, fmt, ap);
    va_end(ap);
}

/* Appends " <text>", or " null" for a null string. */
static void adds(JNIEnv *env, line_t *l, jstring s) {
    if (s == NULL) { addf(l, " null"); return; }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    addf(l, " %s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void say(JNIEnv *env, line_t *l) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "jellytau_lib"), (*env)->NewStringUTF(env, l->text));
}

#define PLAYER(name) Java_com_velrilix_jellytau_player_JellyTauPlayer_##name
#define SERVICE(name) Java_com_velrilix_jellytau_player_JellyTauPlaybackService_##name
#define RUST(name) Java_com_velrilix_jellytau_WryActivityKt_##name
#define BEGIN(name) line_t l = { name }

JNIEXPORT void JNICALL PLAYER(nativeOnPositionUpdate)(JNIEnv *env, jobject o, jdouble pos, jdouble dur) {
    BEGIN("nativeOnPositionUpdate"); addf(&l, " %.3f %.3f", pos, dur); say(env, &l);
}

JNIEXPORT void JNICALL PLAYER(nativeOnStateChanged)(JNIEnv *env, jobject o, jstring state, jstring mediaId) {
    BEGIN("nativeOnStateChanged"); adds(env, &l, state); adds(env, &l, mediaId); say(env, &l);
}

JNIEXPORT void JNICALL PLAYER(nativeOnMediaLoaded)(JNIEnv *env, jobject o, jdouble dur) {
    BEGIN("nativeOnMediaLoaded"); addf(&l, " %.3f", dur); say(env, &l);
}

JNIEXPORT void JNICALL PLAYER(nativeOnBuffering)(JNIEnv *env, jobject o, jint percent) {
    BEGIN("nativeOnBuffering"); addf(&l, " %d", (int) percent); say(env, &l);
}

JNIEXPORT void JNICALL PLAYER(nativeOnError)(JNIEnv *env, jobject o, jstring message, jboolean specific) {
    BEGIN("nativeOnError"); adds(env, &l, message); addf(&l, " %s", specific ? "true" : "false"); say(env, &l);
}

JNIEXPORT void JNICALL PLAYER(nativeOnPlaybackEnded)(JNIEnv *env, jobject o) {
    BEGIN("nativeOnPlaybackEnded"); say(env, &l);
}

JNIEXPORT void JNICALL PLAYER(nativeOnVolumeChanged)(JNIEnv *env, jobject o, jfloat volume, jboolean muted) {
    BEGIN("nativeOnVolumeChanged"); addf(&l, " %.2f %s", volume, muted ? "true" : "false"); say(env, &l);
}

JNIEXPORT void JNICALL PLAYER(00024Companion_nativeOnCodecsDetected)(JNIEnv *env, jobject o, jstring video, jstring audio, jint channels) {
    BEGIN("nativeOnCodecsDetected"); adds(env, &l, video); adds(env, &l, audio); addf(&l, " %d", (int) channels); say(env, &l);
}

JNIEXPORT void JNICALL SERVICE(nativeOnMediaCommand)(JNIEnv *env, jobject o, jstring command) {
    BEGIN("nativeOnMediaCommand"); adds(env, &l, command); say(env, &l);
}

JNIEXPORT void JNICALL SERVICE(nativeOnRemoteVolumeChange)(JNIEnv *env, jobject o, jstring event, jint level) {
    BEGIN("nativeOnRemoteVolumeChange"); adds(env, &l, event); addf(&l, " %d", (int) level); say(env, &l);
}

JNIEXPORT void JNICALL RUST(create)(JNIEnv *env, jclass c) { BEGIN("create"); say(env, &l); }
JNIEXPORT void JNICALL RUST(wryCreate)(JNIEnv *env, jclass c) { BEGIN("wryCreate"); say(env, &l); }
JNIEXPORT void JNICALL RUST(start)(JNIEnv *env, jclass c) { BEGIN("start"); say(env, &l); }
JNIEXPORT void JNICALL RUST(resume)(JNIEnv *env, jclass c) { BEGIN("resume"); say(env, &l); }
JNIEXPORT void JNICALL RUST(pause)(JNIEnv *env, jclass c) { BEGIN("pause"); say(env, &l); }
JNIEXPORT void JNICALL RUST(stop)(JNIEnv *env, jclass c) { BEGIN("stop"); say(env, &l); }

JNIEXPORT void JNICALL RUST(ipc)(JNIEnv *env, jclass c, jstring webViewId, jstring url, jstring message) {
    BEGIN("ipc"); adds(env, &l, webViewId); adds(env, &l, url); adds(env, &l, message); say(env, &l);
}

JNIEXPORT void JNICALL RUST(onEval)(JNIEnv *env, jclass c, jstring instanceId, jint callbackId, jstring result) {
    BEGIN("onEval"); adds(env, &l, instanceId); addf(&l, " %d", (int) callbackId); adds(env, &l, result); say(env, &l);
}
