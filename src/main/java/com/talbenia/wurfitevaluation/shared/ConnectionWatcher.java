/*
 * Runs a one-shot timeout on a daemon Timer thread. Each resetTimeout() cancels the pending task
 * and schedules a new one, so onTimeout() fires once per quiet period and then not again until the
 * next reset. State changes hold the watcher's lock, but onTimeout() runs on the timer thread
 * without it.
 */
package com.talbenia.wurfitevaluation.shared;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Calls onTimeout(), on its own thread, when the timeout passes after start() or the last
 * resetTimeout(); it stays running until stop().
 */
public class ConnectionWatcher {

    public interface ConnectionTimeoutListener {
        void onTimeout();
    }

    private final long mTimeoutMillis;
    private final ConnectionTimeoutListener mListener;
    private Timer mTimer = null;
    private TimerTask mTimeout = null;

    public ConnectionWatcher(int timeoutSeconds, ConnectionTimeoutListener listener) {
        // Multiplied as long, so a large count of seconds does not overflow int.
        mTimeoutMillis = timeoutSeconds * 1000L;
        mListener = listener;
    }

    public synchronized void start() {
        if (mTimer != null) return;
        mTimer = new Timer("ConnectionWatcher", true);
        resetTimeout();
    }

    public synchronized void stop() {
        if (mTimer != null) mTimer.cancel();
        mTimer = null;
    }

    public synchronized boolean isRunning() {
        return mTimer != null;
    }

    public synchronized void resetTimeout() {
        if (mTimeout != null) mTimeout.cancel();
        // After stop() the old task is still cancelled, but nothing new is scheduled.
        if (mTimer == null) return;
        mTimeout = new TimerTask() {
            @Override
            public void run() {
                mListener.onTimeout();
            }
        };
        mTimer.schedule(mTimeout, mTimeoutMillis);
    }
}
