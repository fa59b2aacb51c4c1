/*
 * Returns a version string from the native library, which ClientJNI loads first.
 */
package com.talbenia.wurfit.client;

public class Version {

    static {
        ClientJNI.init();
    }

    public static native String get();

}
