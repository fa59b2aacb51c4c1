// Stand-in for the streaming server: once a second it announces one service to 127.0.0.1 and the
// discovery port, and it streams testpattern.264 (x264, 320x180) at 25 frames a second, looping,
// to each tcp client or over udp. Run: java stubs/server/StreamServer.java [tcp|udp] [port]
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.util.*;

public class StreamServer {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    static final List<byte[]> units = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        String type = args.length > 0 ? args[0] : "tcp";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 5000;
        // Access units end at each slice: x264 writes one slice a picture.
        byte[] clip = Files.readAllBytes(Path.of("stubs/server/testpattern.264"));
        for (int i = 0, begin = 0, nalType = 0; i + 3 <= clip.length; i++) {
            if (i + 3 == clip.length) units.add(Arrays.copyOfRange(clip, begin, clip.length));
            else if (clip[i] == 0 && clip[i + 1] == 0 && clip[i + 2] == 1) {
                int start = i > 0 && clip[i - 1] == 0 ? i - 1 : i;
                if (nalType == 1 || nalType == 5) units.add(Arrays.copyOfRange(clip, begin, begin = start));
                nalType = clip[i + 3] & 31;
            }
        }
        byte[] announcement = ("{\"id\": 1, \"name\": \"Stand-in\", \"config\": {\"receiver\": {\"type\": \"" + type
                + "\", \"address\": \"127.0.0.1\", \"port\": " + port + "}, \"consumers\": [{\"type\": \"h264\"}]}}").getBytes();
        System.out.println("Announcing " + new String(announcement) + "; " + units.size() + " access units");
        new Thread(() -> {
            try (DatagramSocket announcer = new DatagramSocket()) {
                for (; ; Thread.sleep(1000)) announcer.send(new DatagramPacket(announcement, announcement.length, LOOPBACK, 6969));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        if (type.equals("udp")) stream(null, port);
        try (ServerSocket server = new ServerSocket(port, 50, LOOPBACK)) {
            while (true) {
                Socket client = server.accept();
                new Thread(() -> stream(client, 0)).start();
            }
        }
    }

    /** Each message: consumer index 0, the timestamp in microseconds, the access unit. */
    static void stream(Socket client, int port) {
        try (DatagramSocket udp = new DatagramSocket()) {
            System.out.println("Streaming to " + (client != null ? client.getRemoteSocketAddress() : "udp port " + port));
            long start = System.currentTimeMillis();
            for (int frame = 0; ; frame++) {
                Thread.sleep(Math.max(0, start + 40L * (frame + 1) - System.currentTimeMillis()));
                byte[] unit = units.get(frame % units.size());
                // tcp: the message's length in front; udp: a sequence number.
                byte[] sent = ByteBuffer.allocate(13 + unit.length).putInt(client != null ? 9 + unit.length : frame)
                        .put((byte) 0).putLong(40000L * frame).put(unit).array();
                if (client != null) client.getOutputStream().write(sent);
                else udp.send(new DatagramPacket(sent, sent.length, LOOPBACK, port));
            }
        } catch (Exception e) {
            System.out.println("Stream ended: " + e);
        }
    }
}
