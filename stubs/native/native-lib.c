/*
 * Stand-in for the app's native library (stubs/): not the real one. It implements tzFromJNI
 * only, the one native method the app calls (CustomActivity.fetchTimeZone), and returns the
 * address of the time-zone server from the Java system property "tz.server.url" (for example
 * http://127.0.0.1:8089/timezoneJSON?lat=, the latitude is appended to it), or that loopback
 * address when unset, so that with no server the app takes its offline estimate.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_jp_gr_java_1conf_siranet_sunshine_CustomActivity_tzFromJNI(JNIEnv *env, jobject thiz)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "tz.server.url"), (*env)->NewStringUTF(env, "http://127.0.0.1:8089/timezoneJSON?lat="));
}
