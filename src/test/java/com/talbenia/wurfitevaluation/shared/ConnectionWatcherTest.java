/*
 * Checks that ConnectionWatcher holds off while it is reset, then fires exactly once and keeps
 * running.
 */
package com.talbenia.wurfitevaluation.shared;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ConnectionWatcherTest {

    @Test
    public void firesOnceAfterTimeoutButNotWhileReset() throws InterruptedException {
        AtomicInteger timeouts = new AtomicInteger();
        ConnectionWatcher watcher = new ConnectionWatcher(1, timeouts::incrementAndGet);
        watcher.start();
        // Six resets 300 ms apart: each gap is under the 1 s timeout, so nothing fires in 1.8 s.
        for (int i = 0; i < 6; i++, watcher.resetTimeout()) Thread.sleep(300);
        assertEquals(0, timeouts.get());
        // 2.5 s is longer than the timeout, but the task is one-shot, so the count stays at 1.
        Thread.sleep(2500);
        assertEquals("1 true", timeouts.get() + " " + watcher.isRunning());
        watcher.stop();
    }
}
