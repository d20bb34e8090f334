/*
 * Stand-in for the array's native data accessor library (libSanDataAccessor), which the SVP RMI
 * server loads through JNIFunctions. Each native method of JNIFunctions is handed to the static
 * method of the same name in the Java class stubs.array.NativeMainFunctions, which runs the array
 * functions against the stand-in array's state (stubs.array.ArrayState).
 */
#include <jni.h>

#define FUNCTIONS_CLASS "stubs/array/NativeMainFunctions"
#define DATA_CLASSES "Lcom/elbelio/lanvivan/data/SanData;Lcom/elbelio/lanvivan/rmi/SanRequest;Lcom/elbelio/lanvivan/rmi/SanResponse;"

static jclass functions(JNIEnv *env, const char *name, const char *signature, jmethodID *method)
{
    jclass cls = (*env)->FindClass(env, FUNCTIONS_CLASS);
    if (cls == NULL) {
        return NULL;
    }
    *method = (*env)->GetStaticMethodID(env, cls, name, signature);
    return *method == NULL ? NULL : cls;
}

JNIEXPORT jint JNICALL Java_com_elbelio_lanvivan_rmi_server_functions_JNIFunctions_loadNativeFunctions(
        JNIEnv *env, jclass caller, jstring filePath, jstring groupName)
{
    jmethodID method;
    jclass cls = functions(env, "loadNativeFunctions", "(Ljava/lang/String;Ljava/lang/String;)I", &method);
    return cls == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, method, filePath, groupName);
}

JNIEXPORT jshort JNICALL Java_com_elbelio_lanvivan_rmi_server_functions_JNIFunctions_startLoadingNativeFunctions(
        JNIEnv *env, jclass caller, jint pools)
{
    jmethodID method;
    jclass cls = functions(env, "startLoadingNativeFunctions", "(I)S", &method);
    return cls == NULL ? -1 : (*env)->CallStaticShortMethod(env, cls, method, pools);
}

JNIEXPORT jshort JNICALL Java_com_elbelio_lanvivan_rmi_server_functions_JNIFunctions_endLoadingNativeFunctions(
        JNIEnv *env, jclass caller)
{
    jmethodID method;
    jclass cls = functions(env, "endLoadingNativeFunctions", "()S", &method);
    return cls == NULL ? -1 : (*env)->CallStaticShortMethod(env, cls, method);
}

JNIEXPORT jshort JNICALL Java_com_elbelio_lanvivan_rmi_server_functions_JNIFunctions_nativeinvoke(
        JNIEnv *env, jclass caller, jint functionId, jobject internalParameter, jobject request, jobject response)
{
    jmethodID method;
    jclass cls = functions(env, "nativeinvoke", "(I" DATA_CLASSES ")S", &method);
    return cls == NULL ? -1 : (*env)->CallStaticShortMethod(env, cls, method, functionId, internalParameter, request, response);
}
