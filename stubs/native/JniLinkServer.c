/*
 * Stand-in for libJniLinkServer, the device-side cast server that can't be had here. It serves no cast protocol:
 * runLinkServer keeps the arguments it is started with and blocks until the process ends, as the real server does;
 * getDeviceDescription describes the device from those arguments; getLinkServerVersion gives this stand-in's version.
 * Built by the pom with the machine's gcc into target/native/libJniLinkServer.so.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define LINK_SERVER_VERSION 100

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t stopped = PTHREAD_COND_INITIALIZER;
static char *server_args = NULL;

JNIEXPORT jint JNICALL Java_tv_dorvafen_mfstarter_utils_JniLinkServer_runLinkServer(JNIEnv *env, jobject self, jstring args) {
    const char *chars = args ? (*env)->GetStringUTFChars(env, args, NULL) : "";
    pthread_mutex_lock(&lock);
    free(server_args);
    server_args = strdup(chars);
    if (args) (*env)->ReleaseStringUTFChars(env, args, chars);
    for (;;) pthread_cond_wait(&stopped, &lock); /* nothing signals it: the server runs until the process ends */
    return 0;
}

JNIEXPORT jstring JNICALL Java_tv_dorvafen_mfstarter_utils_JniLinkServer_getDeviceDescription(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    const char *device = server_args && *server_args ? server_args : "{}";
    size_t size = strlen(device) + 96;
    char *description = malloc(size);
    snprintf(description, size, "{\"type\":\"deviceDescription\",\"linkServerVersion\":%d,\"device\":%s}", LINK_SERVER_VERSION, device);
    pthread_mutex_unlock(&lock);
    jstring result = (*env)->NewStringUTF(env, description);
    free(description);
    return result;
}

JNIEXPORT jint JNICALL Java_tv_dorvafen_mfstarter_utils_JniLinkServer_getLinkServerVersion(JNIEnv *env, jobject self) {
    return LINK_SERVER_VERSION;
}
