#include <jni.h>

/* Native side of ContentReader: hands out the partner provider's API key, Base64-encoded. */
JNIEXPORT jstring JNICALL
Java_com_quanelix_gaidgetterplugin_ContentReader_getCrValue(JNIEnv *env, jclass clazz)
{
    (void) clazz;
    return (*env)->NewStringUTF(env, "MXhyeks1UGV0TmJnY3VRbXhSdGJ3T3Fp");
}
