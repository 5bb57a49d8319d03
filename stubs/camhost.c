/*
 * Stand-in for the native host program that opens CamTestActivity: CamTestActivity's native
 * methods by JNI. It holds one photo's pixels; action 1 turns them grey (alpha kept) and answers
 * 0, action 2 takes them and answers 1 when a photo is held; a scanned text is printed and
 * answered 0, an empty one -1.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define CAM(name) JNICALL Java_net_belroria_simcpux_camapi_CamTestActivity_##name

static jint *pixels;
static jint width, height;

JNIEXPORT jint CAM(nativeInitBitmap)(JNIEnv *env, jclass cls, jint w, jint h) {
	free(pixels);
	pixels = calloc((size_t) w * h, sizeof(jint));
	width = w;
	height = h;
	return pixels ? 0 : -1;
}

JNIEXPORT void CAM(nativeSetBitmapRow)(JNIEnv *env, jclass cls, jint row, jintArray px) {
	(*env)->GetIntArrayRegion(env, px, 0, width, pixels + (size_t) row * width);
}

JNIEXPORT void CAM(nativeGetBitmapRow)(JNIEnv *env, jclass cls, jint row, jintArray px) {
	(*env)->SetIntArrayRegion(env, px, 0, width, pixels + (size_t) row * width);
}

JNIEXPORT jint CAM(acamapicallback)(JNIEnv *env, jclass cls, jint action) {
	if (action != 1) {
		return pixels != NULL;
	}
	for (size_t i = 0; pixels && i < (size_t) width * height; i++) {
		jint p = pixels[i];
		jint grey = (((p >> 16) & 0xff) * 30 + ((p >> 8) & 0xff) * 59 + (p & 0xff) * 11) / 100;
		pixels[i] = (p & 0xff000000) | grey << 16 | grey << 8 | grey;
	}
	return 0;
}

JNIEXPORT jint CAM(acamapidatachange)(JNIEnv *env, jclass cls, jstring text) {
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	int empty = chars[0] == '\0';
	fprintf(stderr, "host got: %s\n", chars);
	(*env)->ReleaseStringUTFChars(env, text, chars);
	return empty ? -1 : 0;
}
