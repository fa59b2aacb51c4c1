/*
 * Java handle to a native AAC audio consumer identified by pointer. Callers read the stream's
 * audio object type, frequency index and channel configuration, check isStreamReady, and register
 * an OnDataListener for timestamped byte frames. Factory allocates its native object through init
 * once the library is loaded, and both classes free native state in finalize.
 */
package com.talbenia.wurfit.client;

public class AACConsumer extends Consumer {

    protected AACConsumer(long pointer) {
        super(pointer);
    }

    public interface OnDataListener {
        void onData(long timeStamp, byte[] data);
    }

    public static class Factory extends Consumer.Factory {

        static {
            // Referencing ClientJNI runs its static initializer, so the native library is loaded
            // before init() is called.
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

    public native void setOnDataListener(OnDataListener onDataListener);

    public native int getMPEGAudioObjectType();
    public native int getFrequencyIndex();
    public native int getChannelConfiguration();
    public native boolean isStreamReady();
}
