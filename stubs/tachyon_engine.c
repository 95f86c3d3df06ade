/*
 * Stand-in for libtachyon.so, the app's native proxy engine, which is not rebuilt here.
 * It gives each `external fun` of org.valrenix.vpn.TachyonCore a plain answer from its
 * arguments: no network, no tunnel, no traffic. start fails on a config that is not a JSON
 * object and lastError tells why; stop ends the run; nativeStats reports whether it runs and its (zero) traffic.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int running = 0;
static char last_error[256] = "";

static void set_error(const char *message) {
    snprintf(last_error, sizeof last_error, "%s", message);
}

/* Whether the config's first non-blank character opens a JSON object. */
static int is_json_object(JNIEnv *env, jstring config) {
    const char *text = (*env)->GetStringUTFChars(env, config, NULL);
    size_t blank = strspn(text, " \t\r\n");
    int result = text[blank] == '{';
    (*env)->ReleaseStringUTFChars(env, config, text);
    return result;
}

JNIEXPORT jstring JNICALL Java_org_valrenix_vpn_TachyonCore_version(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "stand-in");
}

JNIEXPORT jint JNICALL Java_org_valrenix_vpn_TachyonCore_protectOpen(JNIEnv *env, jobject self, jstring socket_addr) {
    return 0;
}

JNIEXPORT jint JNICALL Java_org_valrenix_vpn_TachyonCore_protectClose(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL Java_org_valrenix_vpn_TachyonCore_protectLoop(JNIEnv *env, jobject self, jobject service) {
    return 0;
}

JNIEXPORT jint JNICALL Java_org_valrenix_vpn_TachyonCore_start(JNIEnv *env, jobject self, jstring config,
                                                               jint tun_fd, jstring socks_listen, jstring mode) {
    if (!is_json_object(env, config)) {
        set_error("config is not a JSON object");
        return -1;
    }
    running = 1;
    set_error("");
    return 0;
}

JNIEXPORT jint JNICALL Java_org_valrenix_vpn_TachyonCore_stop(JNIEnv *env, jobject self) {
    running = 0;
    return 0;
}

JNIEXPORT jstring JNICALL Java_org_valrenix_vpn_TachyonCore_nativeStats(JNIEnv *env, jobject self) {
    char json[64];
    snprintf(json, sizeof json, "{\"running\":%s,\"uplink\":0,\"downlink\":0}", running ? "true" : "false");
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jstring JNICALL Java_org_valrenix_vpn_TachyonCore_lastError(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, last_error);
}

JNIEXPORT jstring JNICALL Java_org_valrenix_vpn_TachyonCore_check(JNIEnv *env, jobject self, jstring config) {
    return (*env)->NewStringUTF(env, is_json_object(env, config) ? "" : "config is not a JSON object");
}

JNIEXPORT jstring JNICALL Java_org_valrenix_vpn_TachyonCore_parseSubscription(JNIEnv *env, jobject self, jstring content) {
    set_error("the stand-in parses no subscriptions");
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_org_valrenix_vpn_TachyonCore_fetchSubscription(JNIEnv *env, jobject self, jstring url,
                                                                              jstring tun_listen, jboolean allow_insecure,
                                                                              jstring user_agent, jboolean via_proxy) {
    set_error("the stand-in has no network");
    return (*env)->NewStringUTF(env, "");
}
