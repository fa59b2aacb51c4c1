/*
 * Receives service announcements on a UDP port, either unicast or through a joined multicast
 * group, and keeps the latest one for each id so it can be looked up. build() checks the address
 * and interface. start() binds the socket and launches the receive thread, and stop() closes the
 * socket, which ends that thread. The thread parses each datagram, stores the service and reports
 * the outcome to the listener. The service map and the listener field are shared between the
 * receive thread and callers on other threads.
 */
package com.talbenia.wurfitevaluation.client;

import com.talbenia.wurfit.client.Client;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens for service announcements, one JSON datagram each:
 * {"id": 1, "name": "Hall A", "config": {client config}}.
 */
class ServiceManager {

    interface OnDataSetChangedListener {
        void onDataSetChanged(boolean success, long serviceId);
    }

    private final InetSocketAddress mAddress;
    private final NetworkInterface mInterface;
    /**
     * Written by the receive thread and read through getService() from other threads; an
     * announcement with an id already stored replaces the earlier service.
     */
    private final Map<Long, Service> mServices = new ConcurrentHashMap<>();
    private volatile OnDataSetChangedListener mListener;
    private DatagramSocket mSocket;
    private Thread mThread;

    private ServiceManager(InetSocketAddress address, NetworkInterface networkInterface) {
        mAddress = address;
        mInterface = networkInterface;
    }

    /**
     * Null when the address is not an IP address or the interface ("" = the default) is not found.
     */
    static ServiceManager build(String address, int port, String interfaceName) {
        // Only literals are taken, so no name is looked up.
        if (!address.matches("[0-9.]+|.*:.*")) return null;
        try {
            NetworkInterface networkInterface = interfaceName.isEmpty() ? null : NetworkInterface.getByName(interfaceName);
            // getByName gives null for an interface name that does not exist, and that is refused
            // here. Only the empty name passes null on, which leaves the choice of interface for
            // the group to the socket's default.
            if (networkInterface == null && !interfaceName.isEmpty()) return null;
            return new ServiceManager(new InetSocketAddress(InetAddress.getByName(address), port), networkInterface);
        } catch (UnknownHostException | SocketException e) {
            return null;
        }
    }

    void start() throws Client.UnableToStartException {
        try {
            if (mAddress.getAddress().isMulticastAddress()) {
                mSocket = new MulticastSocket(mAddress.getPort());
                ((MulticastSocket) mSocket).joinGroup(mAddress, mInterface);
            } else {
                mSocket = new DatagramSocket(mAddress.getPort());
            }
        } catch (IOException e) {
            // A multicast socket is already bound when joinGroup fails; closing it frees the port
            // for a later attempt.
            if (mSocket != null) mSocket.close();
            throw new Client.UnableToStartException("Unable to listen on " + mAddress + ": " + e.getMessage());
        }
        mThread = new Thread(this::receive, "ServiceManager");
        mThread.start();
    }

    /** Closes the socket and waits for the thread: no callback comes after it. */
    void stop() {
        mSocket.close();
        try {
            // Closing the socket makes the blocked receive() throw, so the thread returns. A call
            // from the receive thread itself, such as from inside a listener, skips the join,
            // because joining would wait on itself forever.
            if (Thread.currentThread() != mThread) mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void setOnDataSetChangedListener(OnDataSetChangedListener listener) {
        mListener = listener;
    }

    Service getService(long id) {
        return mServices.get(id);
    }

    private void receive() {
        // 65536 bytes hold any UDP payload, so no announcement is cut short.
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        while (true) {
            try {
                mSocket.receive(packet);
            } catch (IOException e) {
                return;
            }
            long id = 0;
            boolean success = false;
            try {
                JSONObject announcement = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                id = announcement.getLong("id");
                mServices.put(id, new Service(announcement.getString("name"), announcement.getJSONObject("config")));
                success = true;
            } catch (JSONException e) {
                // a bad announcement
            }
            // Read once, so the null check and the call use the same listener even if another
            // thread replaces it in between.
            OnDataSetChangedListener listener = mListener;
            // The closed check keeps a datagram that was being handled while stop() ran from
            // reaching the listener. The id is parsed before name and config, so {id: 8} sets id
            // to 8 and then fails; on failure 0 is reported instead.
            if (listener != null && !mSocket.isClosed()) listener.onDataSetChanged(success, success ? id : 0);
        }
    }
}
