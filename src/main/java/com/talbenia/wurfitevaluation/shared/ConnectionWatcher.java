package com.talbenia.wurfitevaluation.shared;

/**
 * Calls onTimeout() on its own thread when the timeout passes after start() or the last
 * resetTimeout(), once for each; it stays running until stop().
 */
public class ConnectionWatcher {

    public interface ConnectionTimeoutListener {
        void onTimeout();
    }

    private final long mTimeoutMillis;
    private final ConnectionTimeoutListener mListener;
    private Thread mThread = null;
    private long mDeadline;

    public ConnectionWatcher(int timeoutSeconds, ConnectionTimeoutListener listener) {
        mTimeoutMillis = timeoutSeconds * 1000L;
        mListener = listener;
    }

    public synchronized void start() {
        if (mThread != null) return;
        resetTimeout();
        mThread = new Thread(this::watch, "ConnectionWatcher");
        mThread.start();
    }

    public synchronized void stop() {
        mThread = null;
        notifyAll();
    }

    public synchronized boolean isRunning() {
        return mThread != null;
    }

    public synchronized void resetTimeout() {
        mDeadline = System.currentTimeMillis() + mTimeoutMillis;
        notifyAll();
    }

    private void watch() {
        Thread self = Thread.currentThread();
        long fired = 0;
        while (true) {
            synchronized (this) {
                long wait = mDeadline - System.currentTimeMillis();
                if (mThread != self) return;
                if (wait > 0 || fired == mDeadline) {
                    try {
                        wait(wait > 0 ? wait : 0);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                fired = mDeadline;
            }
            mListener.onTimeout();
        }
    }
}
