// Loading of the native client library, its version, and the helpers that its files share.
#include "client_jni.h"

JavaVM* vm;
jclass jsonObjectClass, stringClass;

extern "C" JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM* javaVM, void*) {
    vm = javaVM;
    JNIEnv* e = env();
    jsonObjectClass = (jclass) e->NewGlobalRef(e->FindClass("org/json/JSONObject"));
    stringClass = (jclass) e->NewGlobalRef(e->FindClass("java/lang/String"));
    return JNI_VERSION_1_6;
}

JNIEnv* env() {
    JNIEnv* e = nullptr;
    vm->GetEnv((void**) &e, JNI_VERSION_1_6);
    return e;
}

std::string text(JNIEnv* e, jstring s) {
    if (!s) return "";
    const char* chars = e->GetStringUTFChars(s, nullptr);
    std::string result(chars);
    e->ReleaseStringUTFChars(s, chars);
    return result;
}

jstring utf8(JNIEnv* e, const uint8_t* p, size_t n) {
    static jmethodID constructor = e->GetMethodID(stringClass, "<init>", "([BLjava/lang/String;)V");
    return (jstring) e->NewObject(stringClass, constructor, array(e, p, n), e->NewStringUTF("UTF-8"));
}

jbyteArray array(JNIEnv* e, const uint8_t* p, size_t n) {
    jbyteArray result = e->NewByteArray((jsize) n);
    e->SetByteArrayRegion(result, 0, (jsize) n, reinterpret_cast<const jbyte*>(p));
    return result;
}

void throwNew(JNIEnv* e, const char* className, const std::string& message) {
    e->ThrowNew(e->FindClass(className), message.c_str());
}

FN(jstring, Version_get)(JNIEnv* e, jclass) {
    return e->NewStringUTF("1.0.0\nclient_jni: tcp, udp and score receivers; h264, aac and json consumers");
}
