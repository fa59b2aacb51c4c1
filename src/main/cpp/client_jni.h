// The native side of com.talbenia.wurfit.client: declarations shared by the library's files.
#pragma once

#include <jni.h>

#include <atomic>
#include <cstdint>
#include <string>
#include <vector>

// Declares the native method NAME of a class in com.talbenia.wurfit.client.
#define FN(type, name) extern "C" JNIEXPORT type JNICALL Java_com_talbenia_wurfit_client_##name

typedef std::vector<uint8_t> Bytes;

extern JavaVM* vm;

// Looked up in JNI_OnLoad, on the Java thread that loads the library: a thread that the library
// makes would find other classes than the app's.
extern jclass jsonObjectClass, stringClass;

JNIEnv* env();

// The native object behind a Java object's "pointer" field.
template <class T> T* native(JNIEnv* e, jobject o) {
    return reinterpret_cast<T*>(e->GetLongField(o, e->GetFieldID(e->GetObjectClass(o), "pointer", "J")));
}

std::string text(JNIEnv* e, jstring s);
jstring utf8(JNIEnv* e, const uint8_t* p, size_t n);
jbyteArray array(JNIEnv* e, const uint8_t* p, size_t n);
void throwNew(JNIEnv* e, const char* className, const std::string& message);
