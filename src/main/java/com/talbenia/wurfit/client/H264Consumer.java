/*
 * Java handle to a native H.264 video consumer. Callers register OnStreamChangedListener to learn
 * when stream parameters change, then read width, height and the SPS and PPS parameter sets.
 * Timestamped byte data arrives through OnDataListener.
 */
package com.talbenia.wurfit.client;

public class H264Consumer extends Consumer {

    protected H264Consumer(long pointer) {
        super(pointer);
    }

    public interface OnStreamChangedListener {
        void onStreamChanged();
    }

    public interface OnDataListener {
        void onData(long timeStamp, byte[] data);
    }

    public static class Factory extends Consumer.Factory {

        static {
            // Touching ClientJNI loads the native library before the constructor calls the native
            // init.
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

    public native void setOnStreamChangedListener(OnStreamChangedListener onStreamChangedListener);

    public native int getWidth();

    public native int getHeight();

    public native byte[] getPPS();

    public native byte[] getSPS();

    public native boolean isStreamReady();

    public native void setOnDataListener(OnDataListener onDataListener);
}
