/*
 * Stand-in for the game's native library (the engine), which is not rebuilt here. It implements
 * the natives that MainActivity calls by printing one flushed line per call with the values received.
 */
#include <jni.h>
#include <stdio.h>

#define NATIVE(name) JNIEXPORT void JNICALL Java_com_oblatra_littleinferno_MainActivity_##name

NATIVE(onPhotoSelected)(JNIEnv *env, jobject self, jint resultCode, jbyteArray bytes) {
    printf("onPhotoSelected %d %d bytes\n", resultCode, bytes ? (*env)->GetArrayLength(env, bytes) : 0);
    fflush(stdout);
}

NATIVE(IAPSetStatus)(JNIEnv *env, jobject self, jint status) {
    printf("IAPSetStatus %d\n", status);
    fflush(stdout);
}

NATIVE(IAPSetProductListStatus)(JNIEnv *env, jobject self, jint status) {
    printf("IAPSetProductListStatus %d\n", status);
    fflush(stdout);
}

NATIVE(IAPSetProductStatus)(JNIEnv *env, jobject self, jint productID, jint status) {
    printf("IAPSetProductStatus %d %d\n", productID, status);
    fflush(stdout);
}

NATIVE(IAPAddProduct)(JNIEnv *env, jobject self, jint productID, jstring price, jstring name, jstring description) {
    jstring texts[] = {price, name, description};
    const char *chars[3];
    for (int i = 0; i < 3; i++)
        chars[i] = texts[i] ? (*env)->GetStringUTFChars(env, texts[i], NULL) : "";
    printf("IAPAddProduct %d price '%s' name '%s' description '%s'\n", productID, chars[0], chars[1], chars[2]);
    fflush(stdout);
    for (int i = 0; i < 3; i++)
        if (texts[i]) (*env)->ReleaseStringUTFChars(env, texts[i], chars[i]);
}

NATIVE(onNativeDeviceRotate)(JNIEnv *env, jobject self, jint orientation) {
    printf("onNativeDeviceRotate %d\n", orientation);
    fflush(stdout);
}
