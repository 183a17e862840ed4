/*
 * Stand-in for the native proxy core, the "core" and "throne" libraries (scripts/native.sh builds this
 * one file as both). The engine is not rebuilt: every JNI native of io.alrinix.core.Core, and
 * CoreHost.nativePurgeMemory, forwards to the static method of the same name and signature in the
 * Java stand-in io.alrinix.core.stub.NativeCore, which does the work. The second JNI argument is
 * the class for Core's static natives and the CoreHost object for nativePurgeMemory; neither is used.
 * A class or method that cannot be found leaves its Java exception pending, which the caller then
 * receives.
 */
#include <jni.h>

static jmethodID target(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, "io/alrinix/core/stub/NativeCore");
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

/* A native returning a value of JNI type T through CallStatic<K>Method. PARAMS is the parameter list
 * after (env, self) in parentheses, e.g. (, jlong h); the arguments to pass follow it. */
#define RET(K, T, N, SIG, PARAMS, ...)                                             \
    JNIEXPORT T JNICALL Java_io_alrinix_core_Core_##N(JNIEnv *env, jobject self UNPAREN PARAMS) { \
        jclass c;                                                                  \
        jmethodID m = target(env, &c, #N, SIG);                                    \
        return m ? (*env)->CallStatic##K##Method(env, c, m, ##__VA_ARGS__) : (T)0; \
    }

/* A native returning void. */
#define VOID(N, SIG, PARAMS, ...)                                                  \
    JNIEXPORT void JNICALL Java_io_alrinix_core_Core_##N(JNIEnv *env, jobject self UNPAREN PARAMS) { \
        jclass c;                                                                  \
        jmethodID m = target(env, &c, #N, SIG);                                    \
        if (m) (*env)->CallStaticVoidMethod(env, c, m, ##__VA_ARGS__);            \
    }

#define UNPAREN(...) __VA_ARGS__
#define STR "Ljava/lang/String;"

VOID(closeInstance, "(J)V", (, jlong h), h)
VOID(exchangeErrnoCode, "(JI)V", (, jlong ctx, jint errno_), ctx, errno_)
VOID(exchangeErrorCode, "(JI)V", (, jlong ctx, jint code), ctx, code)
VOID(exchangeOnCancel, "(J)V", (, jlong ctx), ctx)
VOID(exchangeRawSuccess, "(J[B)V", (, jlong ctx, jbyteArray bytes), ctx, bytes)
VOID(exchangeSuccess, "(J" STR ")V", (, jlong ctx, jstring result), ctx, result)
RET(Object, jobject, hostCall, "(" STR ")" STR, (, jstring request), request)
RET(Object, jobject, nativeLastError, "()" STR, ())
RET(Boolean, jboolean, instanceAlive, "(J)Z", (, jlong h), h)
RET(Object, jobject, instanceStatus, "(J)" STR, (, jlong h), h)
RET(Object, jobject, runAction, "(" STR ")" STR, (, jstring action), action)
VOID(setPlatform, "(Lio/alrinix/core/CorePlatform;)V", (, jobject platform), platform)
RET(Long, jlong, startInstance, "(" STR ")J", (, jstring config), config)
VOID(startTun, "(ILio/alrinix/core/TunInterface;)V", (, jint fd, jobject tun), fd, tun)
VOID(stopTun, "()V", ())
RET(Object, jobject, tunSpecJson, "(J)" STR, (, jlong h), h)
VOID(updateDefaultInterface, "(J" STR "IZZ)V",
     (, jlong h, jstring name, jint index, jboolean metered, jboolean expensive), h, name, index, metered, expensive)

JNIEXPORT jboolean JNICALL Java_io_alrinix_core_CoreHost_nativePurgeMemory(JNIEnv *env, jobject self) {
    jclass c;
    jmethodID m = target(env, &c, "nativePurgeMemory", "()Z");
    return m ? (*env)->CallStaticBooleanMethod(env, c, m) : JNI_FALSE;
}
