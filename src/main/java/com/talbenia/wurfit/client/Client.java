/*
 * Java handles to a native client and to the native factory that builds it from a configuration
 * string. Factory takes receiver and consumer factories keyed by type name, and build then turns
 * the config into a Client, throwing InvalidConfigException if it is rejected. The Client is
 * started and stopped, exposes its receiver and its indexed consumers, and reports errors through
 * OnErrorListener. Both objects release their native memory in finalize.
 */
package com.talbenia.wurfit.client;

public class Client {
    public interface OnErrorListener {
        void onError(String message);
    }

    public static class UnableToStartException extends Exception {
        public UnableToStartException(String message) {
            super(message);
        }
    }

    public static class Factory {

        static {
            ClientJNI.init();
        }

        public static class InvalidConfigException extends Exception {
            public InvalidConfigException(String errorMessage) {
                super(errorMessage);
            }
        }

        /**
         * Address of the native factory returned by init. It is passed back to the private
         * finalize to release that factory.
         */
        public final long pointer;

        public Factory() {
            this.pointer = init();
        }

        @Override protected void finalize() throws Throwable {
            finalize(pointer);
            super.finalize();
        }

        public native void setReceiverFactory(String type, Receiver.Factory factory);

        public native void setConsumerFactory(String type, Consumer.Factory factory);

        public native Client build(String config) throws InvalidConfigException;

        private native void finalize(long instance);
        private native static long init();
    }

    public final long pointer;

    protected Client(long pointer) {
        this.pointer = pointer;
    }

    @Override protected void finalize() throws Throwable {
        finalize(pointer);
        super.finalize();
    }

    public native void start() throws UnableToStartException;

    public native void stop();

    public native <T extends Consumer> T getConsumerAt(int id);

    public native <T extends Receiver> T getReceiver();

    public native int getConsumerCount();

    public native void setOnErrorListener(OnErrorListener onErrorListener);

    private native void finalize(long instance);
}
