/* Stand-in for the game's native library (the engine): each native prints the values it gets. */
#include <jni.h>
#include <stdio.h>

#define NATIVE(name) JNIEXPORT void JNICALL Java_com_oblatra_littleinferno_MainActivity_##name
#define SAY(...) (printf(__VA_ARGS__), fflush(stdout))

NATIVE(onPhotoSelected)(JNIEnv *env, jobject self, jint resultCode, jbyteArray bytes) {
    SAY("onPhotoSelected %d %d bytes\n", resultCode, bytes ? (*env)->GetArrayLength(env, bytes) : 0);
}

NATIVE(IAPSetStatus)(JNIEnv *env, jobject self, jint status) {
    SAY("IAPSetStatus %d\n", status);
}

NATIVE(IAPSetProductListStatus)(JNIEnv *env, jobject self, jint status) {
    SAY("IAPSetProductListStatus %d\n", status);
}

NATIVE(IAPSetProductStatus)(JNIEnv *env, jobject self, jint productID, jint status) {
    SAY("IAPSetProductStatus %d %d\n", productID, status);
}

NATIVE(IAPAddProduct)(JNIEnv *env, jobject self, jint productID, jstring price, jstring name, jstring description) {
    jstring texts[] = {price, name, description};
    const char *chars[3];
    for (int i = 0; i < 3; i++)
        chars[i] = texts[i] ? (*env)->GetStringUTFChars(env, texts[i], NULL) : "";
    SAY("IAPAddProduct %d price '%s' name '%s' description '%s'\n", productID, chars[0], chars[1], chars[2]);
    for (int i = 0; i < 3; i++)
        if (texts[i]) (*env)->ReleaseStringUTFChars(env, texts[i], chars[i]);
}

NATIVE(onNativeDeviceRotate)(JNIEnv *env, jobject self, jint orientation) {
    SAY("onNativeDeviceRotate %d\n", orientation);
}
