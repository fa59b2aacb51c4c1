/*
 * Java handle to a native consumer that reports JSON objects. OnJSONListener receives each added
 * object with its timestamp and tag, and each removal by timestamp only. Factory allocates its
 * native counterpart through init once the library is loaded, and both classes free native state
 * in finalize.
 */
package com.talbenia.wurfit.client;

import org.json.JSONObject;

public class JSONConsumer extends Consumer {

    protected JSONConsumer(long pointer) {
        super(pointer);
    }

    public interface OnJSONListener {
        void onJSONAdded(long timeStamp, String tag, JSONObject json);

        void onJSONRemoved(long timeStamp);
    }

    public static class Factory extends Consumer.Factory {

        static {
            ClientJNI.init();
        }

        public Factory() {
            super(init());
        }

        @Override
        protected void finalize() throws Throwable {
            finalize(pointer);
            super.finalize();
        }

        private native void finalize(long pointer);
        private native static long init();
    }

    @Override
    protected void finalize() throws Throwable {
        finalize(pointer);
        super.finalize();
    }

    private native void finalize(long pointer);

    public native void setOnJSONListener(OnJSONListener onJSONListener);
}
