/* Stand-in for libwg-go, the WireGuard engine: keeps each tunnel's settings, moves no packets. */
#include <jni.h>
#include <fcntl.h>

static jobject settings[16];

JNIEXPORT jint JNICALL Java_com_ixbetia_simplvpn_android_backend_GoBackend_wgTurnOn(JNIEnv *env, jobject self, jstring name, jint fd, jstring text)
{
	for (int handle = 0; handle < 16 && fcntl(fd, F_GETFD) >= 0; handle++)
		if (!settings[handle]) {
			settings[handle] = (*env)->NewGlobalRef(env, text);
			return handle;
		}
	return -1;
}

JNIEXPORT void JNICALL Java_com_ixbetia_simplvpn_android_backend_GoBackend_wgTurnOff(JNIEnv *env, jobject self, jint handle)
{
	(*env)->DeleteGlobalRef(env, settings[handle]);
	settings[handle] = NULL;
}
