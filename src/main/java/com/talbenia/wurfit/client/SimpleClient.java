/*
 * Static registry of consumer and receiver factories that builds clients and wraps them. The
 * static block creates one shared Client.Factory and registers the built-in types. Each setFactory
 * records the type locally and forwards it to the native factory, so that type names in a later
 * build config can be resolved. build serialises the JSON config and wraps the resulting Client;
 * instances forward start, stop and the accessors, and track whether start succeeded.
 */
package com.talbenia.wurfit.client;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SimpleClient {
    
    private final Client mClient;
    /**
     * True after startInThread returns without throwing and false after stop. isRunning reports
     * this flag, not a state queried from the client.
     */
    private boolean mRunning = false;

    private static final Map<String,Consumer.Factory> mConsumerFactories;
    private static final Map<String,Receiver.Factory> mReceiverFactories;

    public static final Client.Factory factory;

    static {
        mConsumerFactories = new HashMap<String,Consumer.Factory>();
        mReceiverFactories = new HashMap<String,Receiver.Factory>();

        // The factory must exist before the setFactory calls below, because each call forwards its
        // registration to it.
        factory = new Client.Factory();

        setFactory("score", new ScoreReceiver.Factory());
        setFactory("tcp", new TCPReceiver.Factory());
        setFactory("udp", new UDPReceiver.Factory());

        setFactory("json", new JSONConsumer.Factory());
        setFactory("aac", new AACConsumer.Factory());
        setFactory("h264", new H264Consumer.Factory());
    }

    public static void setFactory(String type, Consumer.Factory factory) {
        // A type can be set only once per map. The same name may still exist as both a consumer
        // type and a receiver type; in that case getFactory returns the consumer one.
        if (mConsumerFactories.containsKey(type))
            throw new IllegalArgumentException("Factory for type " + type + " was already set.");

        mConsumerFactories.put(type, factory);
        SimpleClient.factory.setConsumerFactory(type, factory);
    }

    public static void setFactory(String type, Receiver.Factory factory) {
        if (mReceiverFactories.containsKey(type))
            throw new IllegalArgumentException("Factory for type " + type + " was already set.");

        mReceiverFactories.put(type, factory);
        SimpleClient.factory.setReceiverFactory(type, factory);
    }

    public static boolean hasFactory(String type) {
        return getFactory(type) != null;
    }

    public static Object getFactory(String type) {
        Object factory = mConsumerFactories.get(type);
        if (factory == null)
            factory = mReceiverFactories.get(type);

        return factory;
    }

    public static SimpleClient build(JSONObject config) throws Client.Factory.InvalidConfigException {
        Client client = factory.build(config.toString());
        return new SimpleClient(client);
    }

    private SimpleClient(Client client) {
        mClient = client;
    }

    public void startInThread() throws Client.UnableToStartException {
        mClient.start();
        mRunning = true;
    }

    public void stop() {
        mClient.stop();
        mRunning = false;
    }

    public <T extends Receiver> T getReceiver() {
        return mClient.getReceiver();
    }

    public int getConsumerCount() {
        return mClient.getConsumerCount();
    }

    public <T extends Consumer> T getConsumerAt(int pos) {
        return mClient.getConsumerAt(pos);
    }

    public <T extends Consumer> T getConsumerAt(int pos,Class<T> tClass) {
        Consumer consumer = getConsumerAt(pos);

        // Returns null rather than throwing when the consumer at pos is of another type. A null
        // consumer also fails isInstance.
        if (tClass.isInstance(consumer))
            return tClass.cast(consumer);

        return null;
    }

    public void setOnErrorListener(Client.OnErrorListener onErrorListener) {
        mClient.setOnErrorListener(onErrorListener);
    }

    public boolean isRunning() {
        return mRunning;
    }
}
