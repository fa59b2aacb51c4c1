/*
 * Java handle to the native receiver that SimpleClient registers under "udp". It reports received
 * and lost message counts and the last sequence number. Its Factory allocates the native factory
 * after the library loads, and both release native memory in finalize.
 */
package com.talbenia.wurfit.client;

public class UDPReceiver extends Receiver {

    protected UDPReceiver(long pointer) {
        super(pointer);
    }

    public static class Factory extends Receiver.Factory {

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

    public native long getReceivedMessages();

    public native int getLostMessages();

    public native int getLastSequenceNumber();
}
