package com.talbenia.wurfitevaluation.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {

    static final int PORT = 6971;

    static void send(String text, int port) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        }
    }

    @Test
    public void announcementsReachListenerUntilStop() throws Exception {
        ServiceManager manager = ServiceManager.build("127.0.0.1", PORT, "");
        manager.start();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        manager.setOnDataSetChangedListener((success, id) -> events.add(success + " " + id));

        send("{\"id\": 7, \"name\": \"Hall A\", \"config\": {\"receiver\": {}}}", PORT);
        assertEquals("true 7", events.poll(5, TimeUnit.SECONDS));
        assertEquals("Hall A", manager.getService(7).name);
        assertEquals("{\"receiver\":{}}", manager.getService(7).config.toString());

        send("{\"id\": 8}", PORT);
        assertEquals("false 0", events.poll(5, TimeUnit.SECONDS));

        manager.stop();
        send("{\"id\": 9, \"name\": \"Hall B\", \"config\": {}}", PORT);
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }
}
