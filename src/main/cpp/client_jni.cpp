// The native side of com.talbenia.wurfit.client.
#include <jni.h>
#include <arpa/inet.h>
#include <sys/socket.h>
#include <unistd.h>

#include <algorithm>
#include <atomic>
#include <cerrno>
#include <cstdarg>
#include <cstring>
#include <map>
#include <mutex>
#include <string>
#include <thread>
#include <vector>

// Declares the native method NAME of a class in com.talbenia.wurfit.client.
#define FN(type, name) extern "C" JNIEXPORT type JNICALL Java_com_talbenia_wurfit_client_##name

typedef std::vector<uint8_t> Bytes;

static JavaVM* vm;
// Looked up on the Java thread that loads the library: the library's threads find other classes.
static jclass jsonObjectClass, stringClass;

static JNIEnv* env() {
    JNIEnv* e = nullptr;
    vm->GetEnv((void**) &e, JNI_VERSION_1_6);
    return e;
}

extern "C" JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM* javaVM, void*) {
    vm = javaVM;
    JNIEnv* e = env();
    jsonObjectClass = (jclass) e->NewGlobalRef(e->FindClass("org/json/JSONObject"));
    stringClass = (jclass) e->NewGlobalRef(e->FindClass("java/lang/String"));
    return JNI_VERSION_1_6;
}

static std::string text(JNIEnv* e, jstring s) {
    if (!s) return "";
    const char* chars = e->GetStringUTFChars(s, nullptr);
    std::string result(chars);
    e->ReleaseStringUTFChars(s, chars);
    return result;
}

static jbyteArray array(JNIEnv* e, const uint8_t* p, size_t n) {
    jbyteArray result = e->NewByteArray((jsize) n);
    e->SetByteArrayRegion(result, 0, (jsize) n, reinterpret_cast<const jbyte*>(p));
    return result;
}

static jstring utf8(JNIEnv* e, const uint8_t* p, size_t n) {
    static jmethodID constructor = e->GetMethodID(stringClass, "<init>", "([BLjava/lang/String;)V");
    return (jstring) e->NewObject(stringClass, constructor, array(e, p, n), e->NewStringUTF("UTF-8"));
}

FN(jstring, Version_get)(JNIEnv* e, jclass) {
    return e->NewStringUTF("1.0.0\nclient_jni, the native client library");
}

// The native object behind a Java object's "pointer" field.
template <class T> T* native(JNIEnv* e, jobject o) {
    return reinterpret_cast<T*>(e->GetLongField(o, e->GetFieldID(e->GetObjectClass(o), "pointer", "J")));
}

// Guards the listeners and the consumers' state, which Java threads read too.
static std::mutex mutex;

static uint64_t bigEndian(const uint8_t* p, int n) {
    uint64_t value = 0;
    while (n--) value = value << 8 | *p++;
    return value;
}

// A Java listener and the ids of the methods that the library calls.
struct Listener {
    jobject object = nullptr;
    jmethodID methods[2] = {};

    ~Listener() {
        if (object) env()->DeleteGlobalRef(object);
    }

    void set(JNIEnv* e, jobject o, const char* name, const char* signature, const char* name2 = 0, const char* signature2 = 0) {
        std::lock_guard<std::mutex> lock(mutex);
        if (object) e->DeleteGlobalRef(object);
        object = o ? e->NewGlobalRef(o) : nullptr;
        if (o) methods[0] = e->GetMethodID(e->GetObjectClass(o), name, signature);
        if (o && name2) methods[1] = e->GetMethodID(e->GetObjectClass(o), name2, signature2);
    }

    void call(JNIEnv* e, int method, ...) {
        jobject o;
        jmethodID id;
        {
            std::lock_guard<std::mutex> lock(mutex);
            if (!object) return;
            o = e->NewLocalRef(object);
            id = methods[method];
        }
        va_list args;
        va_start(args, method);
        e->CallVoidMethodV(o, id, args);
        va_end(args);
        if (e->ExceptionCheck()) e->ExceptionDescribe();
    }
};

struct Receiver {
    std::string address;
    int port = 0, fd = -1;
    std::atomic<long long> received{0};

    virtual ~Receiver() {
        if (fd >= 0) close(fd);
    }

    // Opens the socket; returns why it could not, or "".
    virtual std::string open() = 0;
    // Reads the next message: 1, 0 when the connection is closed, -1 for none.
    virtual int next(Bytes& message) = 0;

    bool parse(in_addr& a) {
        return inet_pton(AF_INET, address.c_str(), &a) == 1 || (errno = EINVAL, false);
    }

    std::string fail(const std::string& what) {
        std::string why = what + ": " + strerror(errno);
        close(fd);
        fd = -1;
        return why;
    }
};

// Connects to the server; a 4-byte big-endian length comes before each message.
struct TCPReceiver : Receiver {
    std::string open() override {
        sockaddr_in a{AF_INET, htons(port)};
        fd = socket(AF_INET, SOCK_STREAM, 0);
        if (!parse(a.sin_addr) || connect(fd, (sockaddr*) &a, sizeof a))
            return fail("unable to connect to " + address + ":" + std::to_string(port));
        return "";
    }

    bool read(uint8_t* p, size_t n) {
        while (n) {
            ssize_t got = recv(fd, p, n, 0);
            if (got > 0) p += got, n -= got;
            else if (!got || errno != EINTR) return false;
        }
        return true;
    }

    int next(Bytes& message) override {
        uint8_t length[4];
        if (!read(length, 4)) return 0;
        message.resize(bigEndian(length, 4));
        if (!read(message.data(), message.size())) return 0;
        received++;
        return 1;
    }
};

// Binds the port (and joins the group of a multicast address); a datagram is a 4-byte big-endian
// sequence number and a message. The score receiver's own protocol can't be had: it is this too.
struct UDPReceiver : Receiver {
    std::atomic<long long> lost{0};
    std::atomic<int> last{0};
    Bytes buffer = Bytes(65536);

    std::string open() override {
        sockaddr_in a{AF_INET, htons(port)};
        ip_mreq group{};
        fd = socket(AF_INET, SOCK_DGRAM, 0);
        if (bind(fd, (sockaddr*) &a, sizeof a)) return fail("unable to bind port " + std::to_string(port));
        if (!address.empty() && (!parse(group.imr_multiaddr) || (IN_MULTICAST(ntohl(group.imr_multiaddr.s_addr))
                && setsockopt(fd, IPPROTO_IP, IP_ADD_MEMBERSHIP, &group, sizeof group))))
            return fail("unable to join " + address);
        return "";
    }

    int next(Bytes& message) override {
        ssize_t got = recv(fd, buffer.data(), buffer.size(), 0);
        if (got < 4) return -1;
        int sequence = (int) bigEndian(buffer.data(), 4);
        if (received && sequence > last + 1) lost += sequence - last - 1;
        last = sequence;
        received++;
        message.assign(buffer.begin() + 4, buffer.begin() + got);
        return 1;
    }
};

struct Consumer {
    Listener listeners[2];

    virtual ~Consumer() {}
    // Takes one payload; returns what is wrong with it, or "".
    virtual std::string consume(JNIEnv* e, jlong time, const uint8_t* p, size_t n) = 0;
};

// Reads an SPS past its start code and header, without emulation prevention bytes.
struct Bits {
    Bytes bytes;
    size_t at = 0;

    explicit Bits(const Bytes& unit) {
        int zeros = 0;
        for (size_t i = 5; i < unit.size(); i++) {
            if (zeros < 2 || unit[i] != 3) bytes.push_back(unit[i]);
            zeros = unit[i] || zeros >= 2 ? 0 : zeros + 1;
        }
    }

    unsigned u(int n) {
        unsigned value = 0;
        for (; n > 0; n--, at++) value = value << 1 | (at / 8 < bytes.size() && bytes[at / 8] >> (7 - at % 8) & 1);
        return value;
    }

    unsigned ue() {
        int zeros = 0;
        while (!u(1) && zeros < 31) zeros++;
        return (1u << zeros) - 1 + u(zeros);
    }

    int se() {
        unsigned k = ue();
        return k & 1 ? (int) (k + 1) / 2 : -(int) (k / 2);
    }
};

static size_t startCode(const uint8_t* p, size_t n, size_t from) {
    for (; from + 2 < n; from++)
        if (!p[from] && !p[from + 1] && p[from + 2] == 1) return from;
    return n;
}

struct H264Consumer : Consumer {
    Bytes sps, pps;
    int width = 0, height = 0;
    std::atomic<bool> ready{false};
    Listener &changed = listeners[0], &data = listeners[1];

    std::string consume(JNIEnv* e, jlong time, const uint8_t* p, size_t n) override {
        bool change = false;
        for (size_t i = startCode(p, n, 0), next; i < n; i = next) {
            size_t begin = i + 3, end = next = startCode(p, n, begin);
            while (end > begin && !p[end - 1]) end--;
            int type = end > begin ? p[begin] & 0x1f : 0;
            if (type != 7 && type != 8) continue;
            Bytes unit{0, 0, 0, 1};
            unit.insert(unit.end(), p + begin, p + end);
            std::lock_guard<std::mutex> lock(mutex);
            Bytes& held = type == 7 ? sps : pps;
            if (held != unit) held = unit, change = true;
        }
        if (change && !sps.empty() && !pps.empty()) {
            readDimensions();
            ready = true;
            changed.call(e, 0);
        }
        if (ready) data.call(e, 0, time, array(e, p, n));
        return "";
    }

    void readDimensions() {
        std::lock_guard<std::mutex> lock(mutex);
        Bits r(sps);
        unsigned profile = r.u(8), chroma = 1, separate = 0;
        r.u(16), r.ue();
        static const unsigned high[] = {100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135};
        if (std::count(high, high + 13, profile)) {
            if ((chroma = r.ue()) == 3) separate = r.u(1);
            r.ue(), r.ue(), r.u(1);
            if (r.u(1))
                for (unsigned i = 0; i < (chroma != 3 ? 8 : 12); i++)
                    if (r.u(1))
                        for (int j = 0, last = 8, next = 8; j < (i < 6 ? 16 : 64) && next; j++)
                            if ((next = (last + r.se() + 256) % 256)) last = next;
        }
        r.ue();
        unsigned order = r.ue();
        if (order == 0) r.ue();
        if (order == 1) {
            r.u(1), r.se(), r.se();
            for (unsigned i = r.ue(); i > 0; i--) r.se();
        }
        r.ue(), r.u(1);
        unsigned mbWidth = r.ue() + 1, mapHeight = r.ue() + 1, frameMbsOnly = r.u(1);
        if (!frameMbsOnly) r.u(1);
        r.u(1);
        unsigned crop[4] = {};
        if (r.u(1))
            for (unsigned& c : crop) c = r.ue();
        unsigned type = separate ? 0 : chroma;
        width = mbWidth * 16 - (crop[0] + crop[1]) * (type == 1 || type == 2 ? 2 : 1);
        height = (2 - frameMbsOnly) * (mapHeight * 16 - (crop[2] + crop[3]) * (type == 1 ? 2 : 1));
    }
};

// One ADTS frame a payload.
struct AACConsumer : Consumer {
    std::atomic<int> objectType{0}, frequencyIndex{0}, channels{0};
    std::atomic<bool> ready{false};
    Listener& data = listeners[0];

    std::string consume(JNIEnv* e, jlong time, const uint8_t* p, size_t n) override {
        size_t header = n > 1 && p[1] & 1 ? 7 : 9;
        if (n < header || p[0] != 0xff || (p[1] & 0xf0) != 0xf0) return "aac frame without its sync word";
        objectType = (p[2] >> 6) + 1;
        frequencyIndex = p[2] >> 2 & 15;
        channels = (p[2] & 1) << 2 | p[3] >> 6;
        ready = true;
        data.call(e, 0, time, array(e, p + header, n - header));
        return "";
    }
};

// A JSON object with a "tag" is added; an empty payload removes.
struct JSONConsumer : Consumer {
    Listener& json = listeners[0];

    std::string consume(JNIEnv* e, jlong time, const uint8_t* p, size_t n) override {
        if (!n) return json.call(e, 1, time), "";
        static jmethodID create = e->GetMethodID(jsonObjectClass, "<init>", "(Ljava/lang/String;)V");
        static jmethodID optString = e->GetMethodID(jsonObjectClass, "optString",
                "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
        jobject o = e->NewObject(jsonObjectClass, create, utf8(e, p, n));
        if (e->ExceptionCheck()) return e->ExceptionClear(), "json that does not parse";
        jobject tag = e->CallObjectMethod(o, optString, e->NewStringUTF("tag"), nullptr);
        if (!tag) return "json without a tag";
        json.call(e, 0, time, tag, o);
        return "";
    }
};

struct Client {
    Receiver* receiver;
    jobject javaReceiver;
    std::vector<Consumer*> consumers;
    std::vector<jobject> javaConsumers;
    Listener error;
    std::thread thread;
    std::atomic<bool> running{false};

    ~Client() {
        stop();
        JNIEnv* e = env();
        e->DeleteGlobalRef(javaReceiver);
        for (jobject c : javaConsumers) e->DeleteGlobalRef(c);
        // A listener may hold its consumer's Java object, which could then never be finalized.
        for (Consumer* c : consumers)
            for (Listener& l : c->listeners) l.set(e, nullptr, "", "");
    }

    // No callback comes after it returns.
    void stop() {
        if (!running.exchange(false)) return;
        shutdown(receiver->fd, SHUT_RDWR);
        if (thread.get_id() == std::this_thread::get_id()) thread.detach();
        else thread.join();
        close(receiver->fd);
        receiver->fd = -1;
    }

    void run() {
        JNIEnv* e;
        vm->AttachCurrentThreadAsDaemon((void**) &e, nullptr);
        Bytes m;
        for (int got; (got = receiver->next(m)) && running;) {
            if (got < 0) continue;
            e->PushLocalFrame(16);
            std::string problem = m.size() < 9 ? "message too short"
                    : m[0] >= consumers.size() ? "no consumer at index " + std::to_string(m[0])
                    : consumers[m[0]]->consume(e, (jlong) bigEndian(m.data() + 1, 8), m.data() + 9, m.size() - 9);
            if (!problem.empty()) error.call(e, 0, e->NewStringUTF(problem.c_str()));
            e->PopLocalFrame(nullptr);
        }
        if (running) error.call(e, 0, e->NewStringUTF("the server closed the connection"));
        vm->DetachCurrentThread();
    }
};

enum Kind { TCP, UDP, SCORE, H264, AAC, JSON };
static const char* const javaClasses[] = {"TCPReceiver", "UDPReceiver", "ScoreReceiver", "H264Consumer", "AACConsumer", "JSONConsumer"};

struct Factory {
    Kind kind;
};

struct ClientFactory {
    std::map<std::string, Factory*> receivers, consumers;
};

static jobject javaObject(JNIEnv* e, const std::string& name, void* object) {
    jclass c = e->FindClass(("com/talbenia/wurfit/client/" + name).c_str());
    return e->NewObject(c, e->GetMethodID(c, "<init>", "(J)V"), (jlong) object);
}

static jobject callJSON(JNIEnv* e, jobject o, const char* method, const char* type, const char* key) {
    std::string signature = std::string("(Ljava/lang/String;)") + type;
    return o ? e->CallObjectMethod(o, e->GetMethodID(e->GetObjectClass(o), method, signature.c_str()), e->NewStringUTF(key)) : nullptr;
}

static std::string optString(JNIEnv* e, jobject o, const char* key) {
    return text(e, (jstring) callJSON(e, o, "optString", "Ljava/lang/String;", key));
}

static jobject invalid(JNIEnv* e, const std::string& why) {
    e->ThrowNew(e->FindClass("com/talbenia/wurfit/client/Client$Factory$InvalidConfigException"), why.c_str());
    return nullptr;
}

FN(jobject, Client_00024Factory_build)(JNIEnv* e, jobject self, jstring configText) {
    ClientFactory* factory = native<ClientFactory>(e, self);
    jobject config = e->NewObject(jsonObjectClass, e->GetMethodID(jsonObjectClass, "<init>", "(Ljava/lang/String;)V"), configText);
    if (e->ExceptionCheck()) return e->ExceptionClear(), invalid(e, "the config is not JSON");
    jobject receiver = callJSON(e, config, "optJSONObject", "Lorg/json/JSONObject;", "receiver");
    if (!receiver) return invalid(e, "the config has no receiver");
    std::string type = optString(e, receiver, "type");
    if (!factory->receivers.count(type)) return invalid(e, "no receiver type \"" + type + "\" is registered");
    jint port = e->CallIntMethod(receiver, e->GetMethodID(jsonObjectClass, "optInt", "(Ljava/lang/String;)I"), e->NewStringUTF("port"));
    if (port <= 0) return invalid(e, "the receiver has no port");
    jobject list = callJSON(e, config, "optJSONArray", "Lorg/json/JSONArray;", "consumers");
    jint count = list ? e->CallIntMethod(list, e->GetMethodID(e->GetObjectClass(list), "length", "()I")) : 0;
    if (!count) return invalid(e, "the config has no consumers");
    std::vector<Kind> kinds;
    for (jint i = 0; i < count; i++) {
        jobject consumer = e->CallObjectMethod(list, e->GetMethodID(e->GetObjectClass(list), "optJSONObject", "(I)Lorg/json/JSONObject;"), i);
        std::string consumerType = optString(e, consumer, "type");
        if (!factory->consumers.count(consumerType)) return invalid(e, "no consumer type \"" + consumerType + "\" is registered");
        kinds.push_back(factory->consumers[consumerType]->kind);
    }

    Client* client = new Client;
    Kind kind = factory->receivers[type]->kind;
    client->receiver = kind == TCP ? (Receiver*) new TCPReceiver : new UDPReceiver;
    client->receiver->address = optString(e, receiver, "address");
    client->receiver->port = port;
    client->javaReceiver = e->NewGlobalRef(javaObject(e, javaClasses[kind], client->receiver));
    for (Kind k : kinds) {
        Consumer* consumer = k == H264 ? (Consumer*) new H264Consumer : k == AAC ? (Consumer*) new AACConsumer : new JSONConsumer;
        client->consumers.push_back(consumer);
        client->javaConsumers.push_back(e->NewGlobalRef(javaObject(e, javaClasses[k], consumer)));
    }
    return javaObject(e, "Client", client);
}

FN(jlong, Client_00024Factory_init)(JNIEnv*, jclass) {
    return (jlong) new ClientFactory;
}

FN(void, Client_00024Factory_finalize)(JNIEnv*, jobject, jlong pointer) {
    delete (ClientFactory*) pointer;
}

FN(void, Client_00024Factory_setReceiverFactory)(JNIEnv* e, jobject self, jstring type, jobject factory) {
    native<ClientFactory>(e, self)->receivers[text(e, type)] = native<Factory>(e, factory);
}

FN(void, Client_00024Factory_setConsumerFactory)(JNIEnv* e, jobject self, jstring type, jobject factory) {
    native<ClientFactory>(e, self)->consumers[text(e, type)] = native<Factory>(e, factory);
}

FN(void, Client_start)(JNIEnv* e, jobject self) {
    Client* client = native<Client>(e, self);
    if (client->running) return;
    std::string problem = client->receiver->open();
    if (!problem.empty())
        return (void) e->ThrowNew(e->FindClass("com/talbenia/wurfit/client/Client$UnableToStartException"), problem.c_str());
    client->running = true;
    client->thread = std::thread(&Client::run, client);
}

FN(void, Client_stop)(JNIEnv* e, jobject self) {
    native<Client>(e, self)->stop();
}

FN(jobject, Client_getConsumerAt)(JNIEnv* e, jobject self, jint i) {
    Client* client = native<Client>(e, self);
    return i >= 0 && i < (jint) client->javaConsumers.size() ? e->NewLocalRef(client->javaConsumers[i]) : nullptr;
}

FN(jobject, Client_getReceiver)(JNIEnv* e, jobject self) {
    return e->NewLocalRef(native<Client>(e, self)->javaReceiver);
}

FN(jint, Client_getConsumerCount)(JNIEnv* e, jobject self) {
    return (jint) native<Client>(e, self)->consumers.size();
}

FN(void, Client_finalize)(JNIEnv*, jobject, jlong pointer) {
    delete (Client*) pointer;
}

// A kind's factory, and the finalizer of its native object.
#define KIND(java, kind, base) \
    FN(jlong, java##_00024Factory_init)(JNIEnv*, jclass) { return (jlong) new Factory{kind}; } \
    FN(void, java##_00024Factory_finalize)(JNIEnv*, jobject, jlong p) { delete (Factory*) p; } \
    FN(void, java##_finalize)(JNIEnv*, jobject, jlong p) { delete (base*) p; }
KIND(TCPReceiver, TCP, Receiver)
KIND(UDPReceiver, UDP, Receiver)
KIND(ScoreReceiver, SCORE, Receiver)
KIND(H264Consumer, H264, Consumer)
KIND(AACConsumer, AAC, Consumer)
KIND(JSONConsumer, JSON, Consumer)

#define GET(type, name, base, value) \
    FN(type, name)(JNIEnv* e, jobject self) { \
        base* o = native<base>(e, self); \
        std::lock_guard<std::mutex> lock(mutex); \
        return value; \
    }
GET(jlong, TCPReceiver_getReceivedMessages, Receiver, o->received)
GET(jlong, UDPReceiver_getReceivedMessages, Receiver, o->received)
GET(jint, UDPReceiver_getLostMessages, UDPReceiver, (jint) o->lost)
GET(jint, UDPReceiver_getLastSequenceNumber, UDPReceiver, o->last)
GET(jlong, ScoreReceiver_getReceivedMessages, Receiver, o->received)
GET(jlong, ScoreReceiver_getLostMessages, UDPReceiver, o->lost)
GET(jint, ScoreReceiver_getLastSequenceNumber, UDPReceiver, o->last)
GET(jint, H264Consumer_getWidth, H264Consumer, o->width)
GET(jint, H264Consumer_getHeight, H264Consumer, o->height)
GET(jbyteArray, H264Consumer_getSPS, H264Consumer, array(e, o->sps.data(), o->sps.size()))
GET(jbyteArray, H264Consumer_getPPS, H264Consumer, array(e, o->pps.data(), o->pps.size()))
GET(jboolean, H264Consumer_isStreamReady, H264Consumer, o->ready)
GET(jint, AACConsumer_getMPEGAudioObjectType, AACConsumer, o->objectType)
GET(jint, AACConsumer_getFrequencyIndex, AACConsumer, o->frequencyIndex)
GET(jint, AACConsumer_getChannelConfiguration, AACConsumer, o->channels)
GET(jboolean, AACConsumer_isStreamReady, AACConsumer, o->ready)

#define LISTEN(name, base, listener, ...) \
    FN(void, name)(JNIEnv* e, jobject self, jobject l) { native<base>(e, self)->listener.set(e, l, __VA_ARGS__); }
LISTEN(Client_setOnErrorListener, Client, error, "onError", "(Ljava/lang/String;)V")
LISTEN(H264Consumer_setOnStreamChangedListener, H264Consumer, changed, "onStreamChanged", "()V")
LISTEN(H264Consumer_setOnDataListener, H264Consumer, data, "onData", "(J[B)V")
LISTEN(AACConsumer_setOnDataListener, AACConsumer, data, "onData", "(J[B)V")
LISTEN(JSONConsumer_setOnJSONListener, JSONConsumer, json, "onJSONAdded",
       "(JLjava/lang/String;Lorg/json/JSONObject;)V", "onJSONRemoved", "(J)V")
