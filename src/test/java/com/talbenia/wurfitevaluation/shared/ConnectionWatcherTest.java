package com.talbenia.wurfitevaluation.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        for (int i = 0; i < 6; i++) {
            Thread.sleep(300);
            watcher.resetTimeout();
        }
        assertEquals(0, timeouts.get());

        Thread.sleep(2500);
        assertEquals(1, timeouts.get());
        assertTrue(watcher.isRunning());
        watcher.stop();
    }
}
