/*
 * Stand-in for the SDK's native library (libcontinuity), which these sources lack. It is built by
 * the Maven build for the tests and the example, and it is not the real library: it holds the
 * natives of the N* classes that the service stand-in (stubs/java) reaches, and nothing more.
 *
 * A packet's content is held in memory. A packet crosses a channel as one byte array (type, tag,
 * filename, content) handed to ContinuityConnectionManager's innerSendPacket, and comes back as a
 * received NPacket from NConnMgrChannelListener.onReceived. The app's listeners run on the
 * Executor that its call gave, else on the one that initialize got, through the small private
 * static Java helpers of NConnMgrChannelListener and NChannel. No lock is held across a call into
 * Java.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CHANNEL "com/xiaomi/continuity/channel/"
#define JNI_FN(cls, name) Java_com_xiaomi_continuity_channel_##cls##_##name

enum { PACKET_BYTES = 1, PACKET_FILE = 2, PACKET_STREAM = 3 };

typedef struct {
    jbyte *data;
    jlong length;
    int discarded;
    int received;
} packet_t;

typedef struct {
    jbyte *data;
    jlong length;
    jlong position;
} reader_t;

typedef struct listener listener_t;
typedef struct channel channel_t;

typedef struct {
    jobject manager;   /* ContinuityConnectionManager */
    jobject executor;  /* the one initialize got */
    listener_t *servers;
    channel_t *channels;
} manager_t;

struct listener {
    manager_t *manager;
    jobject self;       /* weak: NChannel.keepListening keeps it reachable */
    jobject listener;   /* the app's ChannelListener */
    jobject executor;
    char *service;      /* a server's ServiceName.toMergeString(), NULL for a client */
    listener_t *next;
};

struct channel {
    jint id;
    jobject self;       /* the NChannel, while the channel is open */
    jobject info;       /* its ChannelInfo */
    listener_t *listener;
    channel_t *next;
};

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject g_class_loader;
static jlong g_send_id;

/* ---- JNI helpers ---- */

static jclass find_class(JNIEnv *env, const char *name) {
    if (g_class_loader == NULL) {
        return (*env)->FindClass(env, name);
    }
    char dotted[256];
    snprintf(dotted, sizeof dotted, "%s", name);
    for (char *p = dotted; *p; p++) {
        if (*p == '/') *p = '.';
    }
    jclass loader_class = (*env)->GetObjectClass(env, g_class_loader);
    jmethodID load = (*env)->GetMethodID(env, loader_class, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    jstring text = (*env)->NewStringUTF(env, dotted);
    jclass found = (jclass) (*env)->CallObjectMethod(env, g_class_loader, load, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, loader_class);
    return found;
}

static jobject new_object(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass cls = find_class(env, name);
    va_list args;
    va_start(args, sig);
    jobject object = (*env)->NewObjectV(env, cls, (*env)->GetMethodID(env, cls, "<init>", sig), args);
    va_end(args);
    (*env)->DeleteLocalRef(env, cls);
    return object;
}

static void call_static(JNIEnv *env, const char *name, const char *method, const char *sig, ...) {
    jclass cls = find_class(env, name);
    va_list args;
    va_start(args, sig);
    (*env)->CallStaticVoidMethodV(env, cls, (*env)->GetStaticMethodID(env, cls, method, sig), args);
    va_end(args);
    (*env)->DeleteLocalRef(env, cls);
}

static jmethodID method_of(JNIEnv *env, jobject object, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, object);
    jmethodID method = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return method;
}

static jfieldID field_of(JNIEnv *env, jobject object, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, object);
    jfieldID field = (*env)->GetFieldID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return field;
}

static void *get_handle(JNIEnv *env, jobject object) {
    return (void *) (intptr_t) (*env)->GetLongField(env, object, field_of(env, object, "mNativeHandle", "J"));
}

static void set_handle(JNIEnv *env, jobject object, void *handle) {
    (*env)->SetLongField(env, object, field_of(env, object, "mNativeHandle", "J"), (jlong) (intptr_t) handle);
}

static void throw_state(JNIEnv *env, const char *message) {
    jclass cls = (*env)->FindClass(env, "java/lang/IllegalStateException");
    (*env)->ThrowNew(env, cls, message);
}

JNIEXPORT void JNICALL Java_com_xiaomi_continuity_jni_NObject_setClassLoader(JNIEnv *env, jclass cls, jobject loader) {
    jobject old = g_class_loader;
    g_class_loader = (*env)->NewGlobalRef(env, loader);
    if (old != NULL) (*env)->DeleteGlobalRef(env, old);
}

/* ---- Packets ---- */

static jobject new_packet(JNIEnv *env, int type, jbyte *data, jlong length, jstring filename, jstring tag, int received) {
    packet_t *packet = calloc(1, sizeof *packet);
    packet->data = data;
    packet->length = length;
    packet->received = received;
    jobject info = new_object(env, CHANNEL "PacketInfo", "(IJLjava/lang/String;Ljava/lang/String;)V", type, length, filename, tag);
    jobject bundle = new_object(env, "android/os/Bundle", "()V");
    jobject object = new_object(env, CHANNEL "NPacket", "(L" CHANNEL "PacketInfo;Landroid/os/Bundle;)V", info, bundle);
    set_handle(env, object, packet);
    return object;
}

/* The content of a packet that is not discarded, else NULL with IllegalStateException thrown. */
static packet_t *content_of(JNIEnv *env, jobject object) {
    packet_t *packet = get_handle(env, object);
    if (packet->discarded) {
        throw_state(env, "Packet is discarded.");
        return NULL;
    }
    return packet;
}

JNIEXPORT jobject JNICALL JNI_FN(NPacket, fromBytes)(JNIEnv *env, jclass cls, jbyteArray bytes) {
    jsize length = (*env)->GetArrayLength(env, bytes);
    jbyte *data = malloc(length + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, length, data);
    jstring empty = (*env)->NewStringUTF(env, "");
    return new_packet(env, PACKET_BYTES, data, length, empty, empty, 0);
}

/* Opens a java.io.File by its path. */
static FILE *open_file(JNIEnv *env, jobject file, const char *mode) {
    jstring path = (*env)->CallObjectMethod(env, file, method_of(env, file, "getPath", "()Ljava/lang/String;"));
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *stream = fopen(chars, mode);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return stream;
}

/* Returns NULL when the file cannot be read. */
JNIEXPORT jobject JNICALL JNI_FN(NPacket, fromFile)(JNIEnv *env, jclass cls, jobject file, jstring tag) {
    FILE *in = open_file(env, file, "rb");
    if (in == NULL) return NULL;
    fseek(in, 0, SEEK_END);
    long length = ftell(in);
    fseek(in, 0, SEEK_SET);
    jbyte *data = malloc(length + 1);
    size_t read = length > 0 ? fread(data, 1, length, in) : 0;
    fclose(in);
    if ((long) read != length) {
        free(data);
        return NULL;
    }
    jstring name = (*env)->CallObjectMethod(env, file, method_of(env, file, "getName", "()Ljava/lang/String;"));
    return new_packet(env, PACKET_FILE, data, length, name, tag, 0);
}

/* Reads the stream to its end; length is not known before (-1). */
JNIEXPORT jobject JNICALL JNI_FN(NPacket, fromInputStream)(JNIEnv *env, jclass cls, jobject stream, jlong length,
                                                           jstring filename, jstring mimeType, jstring tag) {
    jmethodID read = method_of(env, stream, "read", "([B)I");
    jbyteArray buffer = (*env)->NewByteArray(env, 8192);
    jlong size = 0, capacity = 8192;
    jbyte *data = malloc(capacity);
    for (;;) {
        jint count = (*env)->CallIntMethod(env, stream, read, buffer);
        if ((*env)->ExceptionCheck(env)) {
            free(data);
            return NULL;
        }
        if (count < 0) break;
        if (size + count > capacity) {
            capacity *= 2;
            data = realloc(data, capacity);
        }
        (*env)->GetByteArrayRegion(env, buffer, 0, count, data + size);
        size += count;
    }
    return new_packet(env, PACKET_STREAM, data, size, filename, tag, 0);
}

JNIEXPORT jbyteArray JNICALL JNI_FN(NPacket, asBytes)(JNIEnv *env, jobject thiz) {
    packet_t *packet = content_of(env, thiz);
    if (packet == NULL) return NULL;
    jbyteArray bytes = (*env)->NewByteArray(env, packet->length);
    (*env)->SetByteArrayRegion(env, bytes, 0, packet->length, packet->data);
    return bytes;
}

JNIEXPORT void JNICALL JNI_FN(NPacket, asFile)(JNIEnv *env, jobject thiz, jobject file) {
    packet_t *packet = content_of(env, thiz);
    if (packet == NULL) return;
    FILE *out = open_file(env, file, "wb");
    if (out == NULL) {
        throw_state(env, "Cannot write the file.");
        return;
    }
    fwrite(packet->data, 1, packet->length, out);
    fclose(out);
}

JNIEXPORT void JNICALL JNI_FN(NPacket, asOutput)(JNIEnv *env, jobject thiz, jobject stream) {
    jbyteArray bytes = JNI_FN(NPacket, asBytes)(env, thiz);
    if (bytes == NULL) return;
    (*env)->CallVoidMethod(env, stream, method_of(env, stream, "write", "([B)V"), bytes);
}

JNIEXPORT jobject JNICALL JNI_FN(NPacket, asInputStream)(JNIEnv *env, jobject thiz) {
    packet_t *packet = content_of(env, thiz);
    if (packet == NULL) return NULL;
    reader_t *reader = calloc(1, sizeof *reader);
    reader->data = malloc(packet->length + 1);
    memcpy(reader->data, packet->data, packet->length);
    reader->length = packet->length;
    jobject object = new_object(env, "com/xiaomi/continuity/jni/NInputReader", "()V");
    set_handle(env, object, reader);
    return new_object(env, "com/xiaomi/continuity/jni/NInputStream", "(Lcom/xiaomi/continuity/jni/NInputReader;)V", object);
}

JNIEXPORT void JNICALL JNI_FN(NPacket, discard)(JNIEnv *env, jobject thiz) {
    packet_t *packet = get_handle(env, thiz);
    free(packet->data);
    packet->data = NULL;
    packet->discarded = 1;
}

JNIEXPORT jboolean JNICALL JNI_FN(NPacket, isDiscarded)(JNIEnv *env, jobject thiz) {
    return ((packet_t *) get_handle(env, thiz))->discarded;
}

JNIEXPORT jboolean JNICALL JNI_FN(NPacket, isReceived)(JNIEnv *env, jobject thiz) {
    return ((packet_t *) get_handle(env, thiz))->received;
}

JNIEXPORT jint JNICALL Java_com_xiaomi_continuity_jni_NInputReader_read__(JNIEnv *env, jobject thiz) {
    reader_t *reader = get_handle(env, thiz);
    return reader->position < reader->length ? (unsigned char) reader->data[reader->position++] : -1;
}

JNIEXPORT jint JNICALL Java_com_xiaomi_continuity_jni_NInputReader_read___3BII(JNIEnv *env, jobject thiz, jbyteArray buffer,
                                                                              jint offset, jint count) {
    reader_t *reader = get_handle(env, thiz);
    jlong left = reader->length - reader->position;
    if (count == 0) return 0;
    if (left <= 0) return -1;
    if (count > left) count = (jint) left;
    (*env)->SetByteArrayRegion(env, buffer, offset, count, reader->data + reader->position);
    reader->position += count;
    return count;
}

JNIEXPORT jlong JNICALL Java_com_xiaomi_continuity_jni_NInputReader_skip(JNIEnv *env, jobject thiz, jlong n) {
    reader_t *reader = get_handle(env, thiz);
    jlong left = reader->length - reader->position;
    if (n <= 0) return 0;
    if (n > left) n = left;
    reader->position += n;
    return n;
}

/* ---- A packet on the wire: type, tag, filename (each a length, -1 for null, then UTF-8), content ---- */

static jbyte *put_int(jbyte *out, jint value) {
    for (int shift = 24; shift >= 0; shift -= 8) *out++ = (jbyte) (value >> shift);
    return out;
}

static const jbyte *get_int(const jbyte *in, jint *value) {
    *value = 0;
    for (int i = 0; i < 4; i++) *value = (*value << 8) | (unsigned char) *in++;
    return in;
}

static jbyte *put_string(JNIEnv *env, jbyte *out, jstring text) {
    if (text == NULL) return put_int(out, -1);
    jsize length = (*env)->GetStringUTFLength(env, text);
    out = put_int(out, length);
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    memcpy(out, chars, length);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return out + length;
}

static const jbyte *get_string(JNIEnv *env, const jbyte *in, jstring *text) {
    jint length;
    in = get_int(in, &length);
    *text = NULL;
    if (length < 0) return in;
    char *chars = malloc(length + 1);
    memcpy(chars, in, length);
    chars[length] = 0;
    *text = (*env)->NewStringUTF(env, chars);
    free(chars);
    return in + length;
}

static jbyteArray encode_packet(JNIEnv *env, jobject object, jlong *content_length) {
    packet_t *packet = content_of(env, object);
    if (packet == NULL) return NULL;
    jint type = (*env)->CallIntMethod(env, object, method_of(env, object, "getPacketType", "()I"));
    jstring tag = (*env)->CallObjectMethod(env, object, method_of(env, object, "getTag", "()Ljava/lang/String;"));
    jstring filename = (*env)->CallObjectMethod(env, object, method_of(env, object, "getFilename", "()Ljava/lang/String;"));
    jlong size = 12 + packet->length;
    size += tag == NULL ? 0 : (*env)->GetStringUTFLength(env, tag);
    size += filename == NULL ? 0 : (*env)->GetStringUTFLength(env, filename);
    jbyte *data = malloc(size), *out = put_int(data, type);
    out = put_string(env, out, tag);
    out = put_string(env, out, filename);
    memcpy(out, packet->data, packet->length);
    jbyteArray bytes = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, bytes, 0, size, data);
    free(data);
    *content_length = packet->length;
    return bytes;
}

static jobject decode_packet(JNIEnv *env, jbyteArray bytes, jint length) {
    jbyte *data = malloc(length);
    (*env)->GetByteArrayRegion(env, bytes, 0, length, data);
    jint type;
    jstring tag, filename;
    const jbyte *in = get_int(data, &type);
    in = get_string(env, in, &tag);
    in = get_string(env, in, &filename);
    jlong size = length - (in - data);
    jbyte *content = malloc(size + 1);
    memcpy(content, in, size);
    free(data);
    return new_packet(env, type, content, size, filename, tag, 1);
}

/* ---- The channel manager ---- */

#define SERVICE_NAME "Lcom/xiaomi/continuity/ServiceName;"
#define EXECUTOR "Ljava/util/concurrent/Executor;"
#define LISTENER "L" CHANNEL "ChannelListener;"
#define APP_LISTENER "(" EXECUTOR LISTENER

static void listening(JNIEnv *env, jobject listener_object, int keep) {
    call_static(env, CHANNEL "NChannel", keep ? "keepListening" : "stopListening",
                "(Lcom/xiaomi/continuity/jni/NObject;)V", listener_object);
}

/* Makes the NConnMgrChannelListener that the service calls back for the app's listener. */
static jobject new_listener(JNIEnv *env, jobject thiz, jobject listener, jobject executor, char *service) {
    manager_t *manager = get_handle(env, thiz);
    listener_t *entry = calloc(1, sizeof *entry);
    entry->manager = manager;
    entry->listener = (*env)->NewGlobalRef(env, listener);
    entry->executor = executor != NULL ? (*env)->NewGlobalRef(env, executor) : manager->executor;
    entry->service = service;
    jobject object = new_object(env, CHANNEL "NConnMgrChannelListener", "()V");
    set_handle(env, object, entry);
    entry->self = (*env)->NewWeakGlobalRef(env, object);
    listening(env, object, 1);
    return object;
}

static char *merge_string(JNIEnv *env, jobject service_name) {
    jstring text = (*env)->CallObjectMethod(env, service_name, method_of(env, service_name, "toMergeString", "()Ljava/lang/String;"));
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return copy;
}

/* Forgets the server last registered for service, and lets its listener go. */
static void drop_server(JNIEnv *env, manager_t *manager, const char *service) {
    pthread_mutex_lock(&g_lock);
    listener_t **link = &manager->servers;
    while (*link != NULL && strcmp((*link)->service, service) != 0) link = &(*link)->next;
    listener_t *found = *link;
    if (found != NULL) *link = found->next;
    pthread_mutex_unlock(&g_lock);
    jobject object = found != NULL ? (*env)->NewLocalRef(env, found->self) : NULL;
    if (object != NULL) listening(env, object, 0);
}

static jint call_manager(JNIEnv *env, manager_t *manager, const char *name, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    jint result = (*env)->CallIntMethodV(env, manager->manager, method_of(env, manager->manager, name, sig), args);
    va_end(args);
    return result;
}

JNIEXPORT void JNICALL JNI_FN(NChannelManager, initialize)(JNIEnv *env, jobject thiz, jobject context, jobject manager,
                                                           jobject executor) {
    manager_t *entry = calloc(1, sizeof *entry);
    entry->manager = (*env)->NewGlobalRef(env, manager);
    entry->executor = (*env)->NewGlobalRef(env, executor);
    set_handle(env, thiz, entry);
}

JNIEXPORT jint JNICALL JNI_FN(NChannelManager, registerChannelListener)(JNIEnv *env, jobject thiz, jobject service_name,
                                                                        jobject options, jobject listener, jobject executor) {
    manager_t *manager = get_handle(env, thiz);
    jobject object = new_listener(env, thiz, listener, executor, merge_string(env, service_name));
    listener_t *entry = get_handle(env, object);
    pthread_mutex_lock(&g_lock);
    entry->next = manager->servers;
    manager->servers = entry;
    pthread_mutex_unlock(&g_lock);
    jint result = call_manager(env, manager, "innerRegisterChannelListener",
                               "(" SERVICE_NAME "L" CHANNEL "ServerChannelOptions;L" CHANNEL "ChannelInnerListener;)I",
                               service_name, options, object);
    if (result != 0) drop_server(env, manager, entry->service);
    return result;
}

JNIEXPORT jint JNICALL JNI_FN(NChannelManager, unregisterChannelListener)(JNIEnv *env, jobject thiz, jobject service_name) {
    manager_t *manager = get_handle(env, thiz);
    char *service = merge_string(env, service_name);
    drop_server(env, manager, service);
    free(service);
    return call_manager(env, manager, "innerUnregisterChannelListener", "(" SERVICE_NAME ")I", service_name);
}

static jint create_channel(JNIEnv *env, jobject thiz, const char *method, const char *target_sig, jobject target,
                           jobject service_name, jobject options, jobject listener, jobject executor) {
    jobject object = new_listener(env, thiz, listener, executor, NULL);
    char sig[256];
    snprintf(sig, sizeof sig, "(%s" SERVICE_NAME "L" CHANNEL "ClientChannelOptions;L" CHANNEL "ChannelInnerListener;)I", target_sig);
    jint result = call_manager(env, get_handle(env, thiz), method, sig, target, service_name, options, object);
    if (result < 0) listening(env, object, 0);
    return result;
}

JNIEXPORT jint JNICALL JNI_FN(NChannelManager, createChannel)(JNIEnv *env, jobject thiz, jstring device_id, jobject service_name,
                                                              jobject options, jobject listener, jobject executor) {
    return create_channel(env, thiz, "innerCreateChannel", "Ljava/lang/String;", device_id, service_name, options, listener, executor);
}

JNIEXPORT jint JNICALL JNI_FN(NChannelManager, createChannel2)(JNIEnv *env, jobject thiz, jobject link_address, jobject service_name,
                                                               jobject options, jobject listener, jobject executor) {
    return create_channel(env, thiz, "innerCreateChannel2", "Lcom/xiaomi/continuity/netbus/LinkAddress;", link_address,
                          service_name, options, listener, executor);
}

JNIEXPORT jint JNICALL JNI_FN(NChannelManager, confirmChannel)(JNIEnv *env, jobject thiz, jint channel_id, jint result) {
    return call_manager(env, get_handle(env, thiz), "innerConfirmChannel", "(II)I", channel_id, result);
}

JNIEXPORT jint JNICALL JNI_FN(NChannelManager, destroyChannel)(JNIEnv *env, jobject thiz, jint channel_id) {
    return call_manager(env, get_handle(env, thiz), "innerDestroyChannel", "(I)I", channel_id);
}

/* ---- The service's callbacks, handed on to the app's listener ---- */

#define POST(env, entry, method, sig, ...)                                                      \
    call_static(env, CHANNEL "NConnMgrChannelListener", method, APP_LISTENER sig, (entry)->executor, \
                (entry)->listener, __VA_ARGS__)

/* The open channel channel_id of the listener's manager as a local ref, or NULL; closed when take is set. */
static jobject find_channel(JNIEnv *env, listener_t *entry, jint channel_id, int take) {
    pthread_mutex_lock(&g_lock);
    channel_t **link = &entry->manager->channels;
    while (*link != NULL && (*link)->id != channel_id) link = &(*link)->next;
    channel_t *found = *link;
    if (found != NULL && take) *link = found->next;
    pthread_mutex_unlock(&g_lock);
    if (found == NULL) return NULL;
    jobject object = (*env)->NewLocalRef(env, found->self);
    if (take) {
        (*env)->DeleteGlobalRef(env, found->self);
        found->self = NULL;
    }
    return object;
}

JNIEXPORT void JNICALL JNI_FN(NConnMgrChannelListener, onServerRegisterStatus)(JNIEnv *env, jobject thiz, jobject service_name,
                                                                               jint status) {
    /* The app's listener has no callback for it. */
}

JNIEXPORT void JNICALL JNI_FN(NConnMgrChannelListener, onChannelConfirm)(JNIEnv *env, jobject thiz, jstring device_id,
                                                                         jobject service_name, jint channel_id, jobject info) {
    POST(env, (listener_t *) get_handle(env, thiz), "postChannelConfirm",
         "Ljava/lang/String;" SERVICE_NAME "IL" CHANNEL "ConfirmInfo;)V", device_id, service_name, channel_id, info);
}

JNIEXPORT void JNICALL JNI_FN(NConnMgrChannelListener, onChannelCreateFailed)(JNIEnv *env, jobject thiz, jstring device_id,
                                                                              jobject service_name, jint channel_id, jint error) {
    listener_t *entry = get_handle(env, thiz);
    POST(env, entry, "postChannelCreateFailed", "Ljava/lang/String;" SERVICE_NAME "II)V", device_id, service_name, channel_id, error);
    if (entry->service == NULL) listening(env, thiz, 0);
}

JNIEXPORT void JNICALL JNI_FN(NConnMgrChannelListener, onChannelCreated)(JNIEnv *env, jobject thiz, jstring device_id,
                                                                         jobject service_name, jobject info) {
    listener_t *entry = get_handle(env, thiz);
    channel_t *channel = calloc(1, sizeof *channel);
    channel->id = (*env)->CallIntMethod(env, info, method_of(env, info, "getChannelId", "()I"));
    channel->info = (*env)->NewGlobalRef(env, info);
    channel->listener = entry;
    jobject object = new_object(env, CHANNEL "NChannel", "()V");
    set_handle(env, object, channel);
    channel->self = (*env)->NewGlobalRef(env, object);
    pthread_mutex_lock(&g_lock);
    channel->next = entry->manager->channels;
    entry->manager->channels = channel;
    pthread_mutex_unlock(&g_lock);
    POST(env, entry, "postChannelCreateSuccess", "L" CHANNEL "Channel;)V", object);
}

JNIEXPORT void JNICALL JNI_FN(NConnMgrChannelListener, onChannelRelease)(JNIEnv *env, jobject thiz, jint channel_id, jint reason) {
    listener_t *entry = get_handle(env, thiz);
    jobject object = find_channel(env, entry, channel_id, 1);
    if (object == NULL) return;
    (*env)->SetBooleanField(env, object, field_of(env, object, "mActive", "Z"), JNI_FALSE);
    POST(env, entry, "postChannelRelease", "L" CHANNEL "Channel;I)V", object, reason);
    if (entry->service == NULL) listening(env, thiz, 0);
}

JNIEXPORT void JNICALL JNI_FN(NConnMgrChannelListener, onReceived)(JNIEnv *env, jobject thiz, jint channel_id, jbyteArray data,
                                                                   jint length) {
    listener_t *entry = get_handle(env, thiz);
    jobject object = find_channel(env, entry, channel_id, 0);
    if (object == NULL) return;
    jobject packet = decode_packet(env, data, length);
    jlong size = ((packet_t *) get_handle(env, packet))->length;
    jobject progress = new_object(env, CHANNEL "PacketTransferProgress", "(JJ)V", size, size);
    POST(env, entry, "postChannelReceive", "L" CHANNEL "Channel;L" CHANNEL "Packet;L" CHANNEL "PacketTransferProgress;)V",
         object, packet, progress);
}

/* ---- Channels ---- */

static jobject channel_info(JNIEnv *env, jobject thiz) {
    return ((channel_t *) get_handle(env, thiz))->info;
}

JNIEXPORT jobject JNICALL JNI_FN(NChannel, getChannelInfo)(JNIEnv *env, jobject thiz) {
    return (*env)->NewLocalRef(env, channel_info(env, thiz));
}

JNIEXPORT jint JNICALL JNI_FN(NChannel, getChannelId)(JNIEnv *env, jobject thiz) {
    jobject info = channel_info(env, thiz);
    return (*env)->CallIntMethod(env, info, method_of(env, info, "getChannelId", "()I"));
}

JNIEXPORT jint JNICALL JNI_FN(NChannel, getChannelRole)(JNIEnv *env, jobject thiz) {
    jobject info = channel_info(env, thiz);
    return (*env)->CallIntMethod(env, info, method_of(env, info, "getChannelRole", "()I"));
}

JNIEXPORT jstring JNICALL JNI_FN(NChannel, getDeviceId)(JNIEnv *env, jobject thiz) {
    jobject info = channel_info(env, thiz);
    return (*env)->CallObjectMethod(env, info, method_of(env, info, "getDeviceId", "()Ljava/lang/String;"));
}

JNIEXPORT jobject JNICALL JNI_FN(NChannel, getServiceName)(JNIEnv *env, jobject thiz) {
    jobject info = channel_info(env, thiz);
    return (*env)->CallObjectMethod(env, info, method_of(env, info, "getServiceName", "()" SERVICE_NAME));
}

/* Hands the packet to the service; once it has gone, the callback (if any) gets the progress. */
JNIEXPORT void JNICALL JNI_FN(NChannel, send)(JNIEnv *env, jobject thiz, jobject packet, jobject callback, jobject executor) {
    channel_t *channel = get_handle(env, thiz);
    jlong size;
    jbyteArray bytes = encode_packet(env, packet, &size);
    if (bytes == NULL) return;
    pthread_mutex_lock(&g_lock);
    jlong id = ++g_send_id;
    pthread_mutex_unlock(&g_lock);
    if (callback != NULL) {
        jobject params = new_object(env, CHANNEL "NChannel$SendParams",
                                    "(L" CHANNEL "Packet;L" CHANNEL "PacketTransferProgressCallback;" EXECUTOR ")V", packet, callback,
                                    executor != NULL ? executor : channel->listener->manager->executor);
        call_static(env, CHANNEL "NChannel", "addSendParams", "(JL" CHANNEL "NChannel$SendParams;)V", id, params);
    }
    jint result = call_manager(env, channel->listener->manager, "innerSendPacket", "(I[B)I", channel->id, bytes);
    if (callback == NULL) return;
    if (result == 0) {
        call_static(env, CHANNEL "NChannel", "postSendProgress", "(JJJ)V", id, size, size);
    } else {
        call_static(env, CHANNEL "NChannel", "delSendParams", "(J)V", id);
    }
}

JNIEXPORT void JNICALL JNI_FN(NChannel, send2)(JNIEnv *env, jobject thiz, jobject packet) {
    JNI_FN(NChannel, send)(env, thiz, packet, NULL, NULL);
}
