/*
 * Tests SimpleClient from end to end: the factory registry and how config errors are reported, a
 * tcp stream feeding the h264, aac and json consumers with errors sent to the listener, the udp
 * and score receivers counting gaps, and start failures. The helpers build the wire format. A
 * message is an index byte, an 8-byte timestamp and the payload. Over tcp each message has a
 * 4-byte length in front; over udp each datagram has a 4-byte sequence number in front. Listener
 * callbacks turn into strings in one queue, which the tests read in order.
 */
package com.talbenia.wurfit.client;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SimpleClientTest {

    /** x264's high profile SPS for 320x180 (cropped from 12 macroblock rows), its PPS, an IDR slice's start. */
    public static final String SPS = "000000016764000cacd941419f9e1000000300100000030328f1429960", PPS = "0000000168eae192c8b0", IDR = "00000001658884002bfffede";

    /**
     * Callbacks arrive on the client's threads; the blocking queue hands them to the test thread
     * in order.
     */
    final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    final JSONConsumer.OnJSONListener jsonEvents = new JSONConsumer.OnJSONListener() {
        public void onJSONAdded(long time, String tag, JSONObject json) {
            events.add(tag + " " + json.optInt("score"));
        }

        public void onJSONRemoved(long time) {
            events.add("removed " + time);
        }
    };

    Object next() throws InterruptedException {
        // Returns null after 5 s, so a missing event fails the assertion instead of hanging the
        // test.
        return events.poll(5, TimeUnit.SECONDS);
    }

    public static byte[] hex(String text) {
        // The leading "1" keeps leading zero bytes and stops a sign byte being added. For example,
        // "0001" becomes 0x10001, which is {01, 00, 01}; dropping the first byte leaves {00, 01}.
        // The text needs an even number of digits.
        byte[] bytes = new BigInteger("1" + text, 16).toByteArray();
        return Arrays.copyOfRange(bytes, 1, bytes.length);
    }

    /** A message as receivers yield it: consumer index, timestamp, payload. */
    public static byte[] message(int index, long time, byte[] payload) {
        // 9 is one index byte plus the 8-byte timestamp.
        return ByteBuffer.allocate(9 + payload.length).put((byte) index).putLong(time).put(payload).array();
    }

    public static void send(DataOutputStream out, byte[] message) throws Exception {
        // The 4-byte big-endian length that frames each message on the tcp stream.
        out.writeInt(message.length);
        out.write(message);
    }

    static SimpleClient build(String type, int port, String consumers) throws Exception {
        // The config uses org.json's lenient unquoted keys. For example, "h264 aac json" becomes
        // consumers: [{type: h264}, {type: aac}, {type: json}].
        return SimpleClient.build(new JSONObject("{receiver: {type: " + type + ", address: '127.0.0.1', port: " + port
                + "}, consumers: [{type: " + consumers.replace(" ", "}, {type: ") + "}]}"));
    }

    @Test
    public void registryTakesATypeOnceAndBadConfigsNameTheirFault() {
        assertTrue(SimpleClient.getFactory("score") instanceof ScoreReceiver.Factory);
        // A type that is already registered cannot be registered again.
        assertThrows(IllegalArgumentException.class, () -> SimpleClient.setFactory("h264", new H264Consumer.Factory()));
        // Each pair is a config and a piece of text its error message must contain, naming what is
        // wrong.
        String[][] cases = {{"[", "not JSON"}, {"{}", "no receiver"}, {"{receiver: {type: ftp}}", "\"ftp\""},
                {"{receiver: {type: udp}}", "no port"}, {"{receiver: {type: udp, port: 1}}", "no consumers"},
                {"{receiver: {type: udp, port: 1}, consumers: [{type: mp3}]}", "\"mp3\""}};
        for (String[] c : cases)
            assertTrue(c[0], assertThrows(Client.Factory.InvalidConfigException.class, () -> SimpleClient.factory.build(c[0])).getMessage().contains(c[1]));
    }

    @Test
    public void tcpStreamReachesH264AacAndJsonConsumersAndErrorsTheListener() throws Exception {
        // Port 0 picks a free port; the test plays the server that the client connects to.
        try (ServerSocket server = new ServerSocket(0)) {
            SimpleClient client = build("tcp", server.getLocalPort(), "h264 aac json");
            client.setOnErrorListener(events::add);
            client.startInThread();
            H264Consumer video = client.getConsumerAt(0, H264Consumer.class);
            AACConsumer audio = client.getConsumerAt(1);
            video.setOnStreamChangedListener(() -> events.add(video.getWidth() + "x" + video.getHeight()));
            video.setOnDataListener((time, data) -> events.add(data));
            audio.setOnDataListener((time, data) -> events.add(time + " " + data.length));
            client.getConsumerAt(2, JSONConsumer.class).setOnJSONListener(jsonEvents);
            byte[] accessUnit = hex(SPS + PPS + IDR);
            try (DataOutputStream out = new DataOutputStream(server.accept().getOutputStream())) {
                // The expected events start with the stream change, so this IDR, with no SPS or
                // PPS before it, produces no event.
                send(out, message(0, 1, hex(IDR)));
                send(out, message(0, 2, accessUnit));
                // The same unit again produces data but no second stream change.
                send(out, message(0, 3, accessUnit));
                // ADTS without CRC: AAC LC, 44.1 kHz (index 4), 2 channels; 3 bytes of data.
                send(out, message(1, 4, hex("fff15080015ffc010203")));
                send(out, message(2, 5, "{\"tag\": \"goal\", \"score\": 3}".getBytes()));
                // An empty json payload reports a removal at its timestamp, 6.
                send(out, message(2, 6, new byte[0]));
                // The four messages from here are faults, reported in order: index 5 with only
                // three consumers, 9 zero bytes as an aac frame, json with no tag, and json that
                // does not parse.
                send(out, message(5, 0, new byte[1]));
                send(out, message(1, 0, new byte[9]));
                send(out, message(2, 0, "{}".getBytes()));
                send(out, message(2, 0, "{".getBytes()));

                assertEquals("320x180", next());
                assertArrayEquals(accessUnit, (byte[]) next());
                assertArrayEquals(accessUnit, (byte[]) next());
                // Timestamp 4 and 3 bytes: the 7-byte ADTS header is taken off the 10 bytes sent.
                assertEquals("4 3", next());
                assertEquals("goal 3", next());
                assertEquals("removed 6", next());
                assertEquals("no consumer at index 5", next());
                assertEquals("aac frame without its sync word", next());
                assertEquals("json without a tag", next());
                assertEquals("json that does not parse", next());
            }
            // Leaving the try block closes the stream, and the client reports that to the error
            // listener.
            assertEquals("the server closed the connection", next());
            assertArrayEquals(hex(SPS), video.getSPS());
            assertArrayEquals(hex(PPS), video.getPPS());
            assertEquals("2 4 2", audio.getMPEGAudioObjectType() + " " + audio.getFrequencyIndex() + " " + audio.getChannelConfiguration());
            // All 10 framed messages count as received, including the ones that caused errors.
            assertEquals(10, client.<TCPReceiver>getReceiver().getReceivedMessages());
            client.stop();
        }
    }

    @Test
    public void udpAndScoreCountLostMessagesFromSequenceGaps() throws Exception {
        // Both types bind port 6972; each client is stopped before the next one starts.
        for (String type : new String[]{"udp", "score"}) {
            SimpleClient client = build(type, 6972, "json");
            client.startInThread();
            client.getConsumerAt(0, JSONConsumer.class).setOnJSONListener(jsonEvents);
            try (DatagramSocket sender = new DatagramSocket()) {
                // Sequences 3 and 4 are skipped, so 2 messages count as lost.
                for (int sequence : new int[]{1, 2, 5}) {
                    // 13 bytes are the 4-byte sequence plus a 9-byte message with an empty
                    // payload. The sequence also serves as the timestamp, so each one shows up as
                    // "removed N".
                    byte[] datagram = ByteBuffer.allocate(13).putInt(sequence).put(message(0, sequence, new byte[0])).array();
                    sender.send(new DatagramPacket(datagram, 13, InetAddress.getLoopbackAddress(), 6972));
                    assertEquals("removed " + sequence, next());
                }
            }
            Receiver receiver = client.getReceiver();
            String counts = "";
            // The counters are looked up by name on the receiver's runtime class, so both receiver
            // types are checked the same way.
            for (String count : new String[]{"getReceivedMessages", "getLostMessages", "getLastSequenceNumber"})
                counts += receiver.getClass().getMethod(count).invoke(receiver) + " ";
            // 3 received, 2 lost, last sequence 5.
            assertEquals(type, "3 2 5 ", counts);
            client.stop();
        }
    }

    @Test
    public void startFailsOnPortInUseAndRefusedConnection() throws Exception {
        // Holding udp port 6973 makes the udp client fail to bind. Nothing listens on tcp 6973, so
        // the tcp client's connection is refused.
        try (DatagramSocket taken = new DatagramSocket(6973)) {
            for (String type : new String[]{"udp", "tcp"}) {
                SimpleClient client = build(type, 6973, "json");
                assertThrows(type, Client.UnableToStartException.class, client::startInThread);
                assertFalse(client.isRunning());
            }
        }
    }
}
