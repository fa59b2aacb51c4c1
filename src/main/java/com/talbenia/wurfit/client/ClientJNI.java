/*
 * Loads the client_jni library once; calling the empty init forces that static load.
 */
package com.talbenia.wurfit.client;

class ClientJNI {
    static {
        System.loadLibrary("client_jni");
    }

    static void init(){}
}
