/*
 * libaescrypter: the native side of jp.co.beltelio.mcopy.utils.AESUtils.AesCrypter.
 * EncryptNative / DecryptNative(key, iv, data) do AES/CBC/PKCS5Padding, the same cipher as
 * AESUtils' Java path, through the platform's javax.crypto.Cipher. They return null on failure.
 */
#include <jni.h>

static jbyteArray aes_crypt(JNIEnv *env, jint mode, jbyteArray key, jbyteArray iv, jbyteArray data)
{
    jclass keyClass, ivClass, cipherClass;
    jobject keySpec, ivSpec, cipher;
    jbyteArray out;

    if (key == NULL || iv == NULL || data == NULL) {
        return NULL;
    }
    keyClass = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
    ivClass = (*env)->FindClass(env, "javax/crypto/spec/IvParameterSpec");
    cipherClass = (*env)->FindClass(env, "javax/crypto/Cipher");
    if ((*env)->ExceptionCheck(env)) {
        goto fail;
    }
    keySpec = (*env)->NewObject(env, keyClass,
            (*env)->GetMethodID(env, keyClass, "<init>", "([BLjava/lang/String;)V"),
            key, (*env)->NewStringUTF(env, "AES"));
    if ((*env)->ExceptionCheck(env)) {
        goto fail;
    }
    ivSpec = (*env)->NewObject(env, ivClass, (*env)->GetMethodID(env, ivClass, "<init>", "([B)V"), iv);
    if ((*env)->ExceptionCheck(env)) {
        goto fail;
    }
    cipher = (*env)->CallStaticObjectMethod(env, cipherClass,
            (*env)->GetStaticMethodID(env, cipherClass, "getInstance", "(Ljava/lang/String;)Ljavax/crypto/Cipher;"),
            (*env)->NewStringUTF(env, "AES/CBC/PKCS5Padding"));
    if ((*env)->ExceptionCheck(env)) {
        goto fail;
    }
    (*env)->CallVoidMethod(env, cipher,
            (*env)->GetMethodID(env, cipherClass, "init", "(ILjava/security/Key;Ljava/security/spec/AlgorithmParameterSpec;)V"),
            mode, keySpec, ivSpec);
    if ((*env)->ExceptionCheck(env)) {
        goto fail;
    }
    out = (jbyteArray) (*env)->CallObjectMethod(env, cipher,
            (*env)->GetMethodID(env, cipherClass, "doFinal", "([B)[B"), data);
    if ((*env)->ExceptionCheck(env)) {
        goto fail;
    }
    return out;

fail:
    (*env)->ExceptionClear(env);
    return NULL;
}

/* Cipher.ENCRYPT_MODE is 1, Cipher.DECRYPT_MODE is 2. */
JNIEXPORT jbyteArray JNICALL Java_jp_co_beltelio_mcopy_utils_AESUtils_00024AesCrypter_EncryptNative(
        JNIEnv *env, jclass clazz, jbyteArray key, jbyteArray iv, jbyteArray plain)
{
    return aes_crypt(env, 1, key, iv, plain);
}

JNIEXPORT jbyteArray JNICALL Java_jp_co_beltelio_mcopy_utils_AESUtils_00024AesCrypter_DecryptNative(
        JNIEnv *env, jclass clazz, jbyteArray key, jbyteArray iv, jbyteArray cipherBytes)
{
    return aes_crypt(env, 2, key, iv, cipherBytes);
}
