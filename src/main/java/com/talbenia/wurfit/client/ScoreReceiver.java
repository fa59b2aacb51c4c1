/*
 * Java handle to the native receiver that SimpleClient registers under "score". It exposes the
 * received and lost message counters and the last sequence number. Both it and its Factory free
 * native memory in finalize.
 */
package com.talbenia.wurfit.client;

public class ScoreReceiver extends Receiver {

    protected ScoreReceiver(long pointer) {
        super(pointer);
    }

    public static class Factory extends Receiver.Factory {

        static {
            ClientJNI.init();
        }

        public Factory() {
            super(init());
        }

        private native static long init();

        @Override
        protected void finalize() throws Throwable {
            finalize(pointer);
            super.finalize();
        }

        private native void finalize(long pointer);
    }

    @Override protected void finalize() throws Throwable {
        finalize(pointer);
        super.finalize();
    }

    public native long getReceivedMessages();

    public native long getLostMessages();

    public native int getLastSequenceNumber();

    private native void finalize(long instance);

}
