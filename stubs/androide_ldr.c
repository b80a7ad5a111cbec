/*
 * Stand-in for the native licence runtime libandroide_ldr that Product loads. It holds no
 * licences: every login is refused with 7 (no key found). The locking type is read from the
 * system property androide_ldr.lockingtype (1, 2 or 3; 3 when it is unset).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define NO_KEY 7

JNIEXPORT jint JNICALL Java_com_drametix_patch_Product_initialize(JNIEnv *env, jobject self, jstring vendor_code, jint feature_id)
{
	return (vendor_code == NULL || (*env)->GetStringLength(env, vendor_code) == 0) ? 917505 : 0;
}

JNIEXPORT jint JNICALL Java_com_drametix_patch_Product_initlogin(JNIEnv *env, jobject self)
{
	return NO_KEY;
}

JNIEXPORT jint JNICALL Java_com_drametix_patch_Product_decrypt(JNIEnv *env, jobject self, jstring path)
{
	return NO_KEY;
}

JNIEXPORT jint JNICALL Java_com_drametix_patch_Product_getlockingtype(JNIEnv *env, jobject self)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "androide_ldr.lockingtype"));
	int type = 3;
	if (value != NULL)
	{
		const char *text = (*env)->GetStringUTFChars(env, value, NULL);
		type = atoi(text);
		(*env)->ReleaseStringUTFChars(env, value, text);
	}
	return type;
}

static void set_status(JNIEnv *env, jintArray status, jint code)
{
	(*env)->SetIntArrayRegion(env, status, 0, 1, &code);
}

JNIEXPORT jbyteArray JNICALL Java_com_drametix_patch_Product_getinfo(JNIEnv *env, jclass cls, jstring query, jstring format, jintArray status)
{
	set_status(env, status, NO_KEY);
	return NULL;
}

JNIEXPORT jstring JNICALL Java_com_drametix_patch_Product_update(JNIEnv *env, jclass cls, jstring c2v, jintArray status)
{
	set_status(env, status, NO_KEY);
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_drametix_patch_Product_terminate(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_drametix_patch_Product_geterrmessage(JNIEnv *env, jclass cls, jint code)
{
	char text[64];
	switch (code)
	{
		case 917505: return (*env)->NewStringUTF(env, "Supplementary component corrupt");
		case 917506: return (*env)->NewStringUTF(env, "Licence update activity not found");
		case NO_KEY: return (*env)->NewStringUTF(env, "Protection key not found");
		case 31: return (*env)->NewStringUTF(env, "Feature not found");
		case 41: return (*env)->NewStringUTF(env, "Feature expired");
		case 45: return (*env)->NewStringUTF(env, "Time tampering detected");
	}
	snprintf(text, sizeof text, "Licence error %d", code);
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_com_drametix_patch_Product_geterrmessagetitle(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "Licence check");
}

JNIEXPORT jint JNICALL Java_com_drametix_patch_Product_getdemonagscreen(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_drametix_patch_Product_dataloadinit(JNIEnv *env, jclass cls, jobject context)
{
	return 0;
}
