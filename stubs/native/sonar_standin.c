/*
 * Stand-in for the product's native sonar engine (libJavaNativeClient), which renders the sonar
 * picture with OpenGL ES and speaks the device protocol. This plain C library is written for this
 * project's JVM host: it implements every native method of ru.telvevan.portableclient and
 * ru.telvevan.androidclient and does plain work from its input, text samples one a line:
 *     <time ms> <depth m> <water temperature C> <battery %> [<fish>]      e.g. "1500 3.25 14.5 87"
 * (an optional non-zero fifth field says the device saw a fish; it is reported as aux 23)
 * read from a device, from the demonstration recording or from history files. A line goes into a
 * recording with the wall-clock time of its arrival in ms as its time field. Nothing is drawn.
 *
 * Native objects live in a table keyed by handles that are never reused; the Java objects carry
 * the handle in m_nativeInstance. Callbacks come on the main looper thread; a destructor may come
 * from the finalizer thread, so the table is guarded by one recursive lock.
 */
#define _XOPEN_SOURCE 700 /* recursive mutexes, strdup */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define PKG "ru/telvevan/portableclient/"
#define SETTING_COUNT 24
#define TICK_MS 100
#define LINE_LEN 128
#define CHUNK 4096

typedef struct {
    jlong time;
    float depth, temperature, battery, fish;
    char fields[LINE_LEN]; /* the line after its time field */
} sample;

enum { CLIENT = 1, DISCOVERY, SESSION, DEVICE };
enum { DEMO = 1, LIVE, HISTORY };

typedef struct {
    jlong id;
    int kind, mode;
    /* global references */
    jobject platform, receiver, provider, device, timer, support, recording;
    char *device_id;
    int searching, connected, notify_pending, suspended;
    sample *samples;
    int count, capacity, position;
    jlong played;
    sample last;
    int has_sample;
    float settings[SETTING_COUNT];
    char line[LINE_LEN];
    int line_length;
} object;

static pthread_mutex_t table_lock;
static pthread_once_t lock_once = PTHREAD_ONCE_INIT;
static object **objects;
static int object_count, object_capacity;
static jlong next_id = 1;
static pthread_t main_thread;
static int main_thread_known;

static void init_lock(void)
{
    pthread_mutexattr_t attr;
    pthread_mutexattr_init(&attr);
    pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&table_lock, &attr);
}

static void lock(void)
{
    pthread_once(&lock_once, init_lock);
    pthread_mutex_lock(&table_lock);
}

static void unlock(void)
{
    pthread_mutex_unlock(&table_lock);
}

/* kind 0 matches any kind */
static object *find(jlong id, int kind)
{
    int i;
    for (i = 0; i < object_count; i++)
        if (objects[i]->id == id && (kind == 0 || objects[i]->kind == kind))
            return objects[i];
    return NULL;
}

static object *create(int kind)
{
    object *o;
    if (object_count == object_capacity) {
        int capacity = object_capacity ? object_capacity * 2 : 16;
        object **grown = realloc(objects, capacity * sizeof *grown);
        if (!grown)
            return NULL;
        objects = grown;
        object_capacity = capacity;
    }
    o = calloc(1, sizeof *o);
    if (!o)
        return NULL;
    o->id = next_id++;
    o->kind = kind;
    objects[object_count++] = o;
    return o;
}

static void forget(object *o)
{
    int i;
    for (i = 0; i < object_count; i++)
        if (objects[i] == o) {
            objects[i] = objects[--object_count];
            return;
        }
}

/* ---- JNI helpers: a Java exception is printed and cleared ---- */

static int failed(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env))
        return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

static jlong handle_of(JNIEnv *env, jobject self)
{
    jclass c = (*env)->GetObjectClass(env, self);
    jfieldID f = (*env)->GetFieldID(env, c, "m_nativeInstance", "J");
    (*env)->DeleteLocalRef(env, c);
    if (failed(env))
        return 0;
    return (*env)->GetLongField(env, self, f);
}

/* new ru.telvevan.portableclient.<name>(long nativeInstance) */
static jobject new_native(JNIEnv *env, const char *name, jlong id)
{
    char class_name[96] = PKG;
    jclass c;
    jmethodID init;
    jobject result = NULL;
    strncat(class_name, name, sizeof class_name - strlen(class_name) - 1);
    c = (*env)->FindClass(env, class_name);
    if (failed(env))
        return NULL;
    init = (*env)->GetMethodID(env, c, "<init>", "(J)V");
    if (!failed(env)) {
        result = (*env)->NewObject(env, c, init, id);
        if (failed(env))
            result = NULL;
    }
    (*env)->DeleteLocalRef(env, c);
    return result;
}

static jmethodID method(JNIEnv *env, jobject target, const char *name, const char *sig)
{
    jclass c;
    jmethodID m;
    if (!target)
        return NULL;
    c = (*env)->GetObjectClass(env, target);
    m = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    return failed(env) ? NULL : m;
}

static jobject call_object(JNIEnv *env, jobject target, const char *name, const char *sig, ...)
{
    jobject r = NULL;
    va_list args;
    jmethodID m = method(env, target, name, sig);
    if (m) {
        va_start(args, sig);
        r = (*env)->CallObjectMethodV(env, target, m, args);
        va_end(args);
        if (failed(env))
            r = NULL;
    }
    return r;
}

/* returns 1 when the call completed */
static int call_void(JNIEnv *env, jobject target, const char *name, const char *sig, ...)
{
    va_list args;
    jmethodID m = method(env, target, name, sig);
    if (!m)
        return 0;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, target, m, args);
    va_end(args);
    return !failed(env);
}

static jboolean call_boolean(JNIEnv *env, jobject target, const char *name, const char *sig, ...)
{
    jboolean r = JNI_FALSE;
    va_list args;
    jmethodID m = method(env, target, name, sig);
    if (m) {
        va_start(args, sig);
        r = (*env)->CallBooleanMethodV(env, target, m, args);
        va_end(args);
        if (failed(env))
            r = JNI_FALSE;
    }
    return r;
}

static jint call_int(JNIEnv *env, jobject target, const char *name, const char *sig, ...)
{
    jint r = 0;
    va_list args;
    jmethodID m = method(env, target, name, sig);
    if (m) {
        va_start(args, sig);
        r = (*env)->CallIntMethodV(env, target, m, args);
        va_end(args);
        if (failed(env))
            r = 0;
    }
    return r;
}

static jlong call_long(JNIEnv *env, jobject target, const char *name, const char *sig, ...)
{
    jlong r = 0;
    va_list args;
    jmethodID m = method(env, target, name, sig);
    if (m) {
        va_start(args, sig);
        r = (*env)->CallLongMethodV(env, target, m, args);
        va_end(args);
        if (failed(env))
            r = 0;
    }
    return r;
}

/* turns a local reference into a global one */
static jobject keep(JNIEnv *env, jobject local)
{
    jobject global;
    if (!local)
        return NULL;
    global = (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    return global;
}

static void drop(JNIEnv *env, jobject *ref)
{
    if (*ref)
        (*env)->DeleteGlobalRef(env, *ref);
    *ref = NULL;
}

static int on_main_thread(void)
{
    return main_thread_known && pthread_equal(pthread_self(), main_thread);
}

/* Releases a native object. Java objects are closed here; the device and the provider only on the
 * main thread, since they register receivers and post to the main looper. */
static void destroy(JNIEnv *env, object *o)
{
    forget(o);
    if (o->timer)
        call_void(env, o->timer, "close", "()V");
    if (o->recording)
        call_void(env, o->recording, "close", "()V");
    if (on_main_thread()) {
        if (o->device)
            call_void(env, o->device, "close", "()V");
        if (o->provider)
            call_void(env, o->provider, "close", "()V");
    }
    drop(env, &o->platform);
    drop(env, &o->receiver);
    drop(env, &o->provider);
    drop(env, &o->device);
    drop(env, &o->timer);
    drop(env, &o->support);
    drop(env, &o->recording);
    free(o->device_id);
    free(o->samples);
    free(o);
}

static void destroy_self(JNIEnv *env, jobject self, int kind)
{
    object *o;
    lock();
    o = find(handle_of(env, self), kind);
    if (o)
        destroy(env, o);
    unlock();
}

/* ---- samples ---- */

/* A decimal number with an optional fraction; the C library's parsing would follow the locale. */
static int parse_number(const char **text, double *out)
{
    const char *p = *text;
    double value = 0, scale = 1;
    int sign = 1, digits = 0;
    while (*p == ' ' || *p == '\t')
        p++;
    if (*p == '-' || *p == '+')
        sign = *p++ == '-' ? -1 : 1;
    for (; *p >= '0' && *p <= '9'; p++, digits++)
        value = value * 10 + (*p - '0');
    if (*p == '.')
        for (p++; *p >= '0' && *p <= '9'; p++, digits++)
            value += (*p - '0') * (scale /= 10);
    if (!digits)
        return 0;
    *out = sign * value;
    *text = p;
    return 1;
}

static int parse_sample(const char *text, sample *s)
{
    const char *p = text;
    double time, depth, temperature, battery, fish = 0;
    const char *fields;
    if (!parse_number(&p, &time))
        return 0;
    fields = p;
    if (!parse_number(&p, &depth) || !parse_number(&p, &temperature) || !parse_number(&p, &battery))
        return 0;
    parse_number(&p, &fish);
    s->time = (jlong) time;
    s->depth = (float) depth;
    s->temperature = (float) temperature;
    s->battery = (float) battery;
    s->fish = (float) fish;
    strcpy(s->fields, fields);
    return 1;
}

static void aux_changed(JNIEnv *env, object *o)
{
    jobject task;
    if (!o->support || o->notify_pending || !o->platform || o->suspended)
        return;
    task = new_native(env, "NativePackagedTask", o->id);
    if (task && call_void(env, o->platform, "executeInUIContextLowLatency",
            "(L" PKG "IPackagedTask;)V", task))
        o->notify_pending = 1;
    (*env)->DeleteLocalRef(env, task);
}

/* A sample arrived: it becomes the current one and goes into the recording, stamped with the
 * wall clock that the app stamps its depth points with. */
static void take_sample(JNIEnv *env, object *o, const sample *s)
{
    o->last = *s;
    o->has_sample = 1;
    if (o->recording) {
        char line[LINE_LEN + 24];
        struct timespec now;
        jsize length;
        jbyteArray bytes;
        clock_gettime(CLOCK_REALTIME, &now);
        length = snprintf(line, sizeof line, "%lld%s\n", (long long) now.tv_sec * 1000 + now.tv_nsec / 1000000, s->fields);
        bytes = (*env)->NewByteArray(env, length);
        if (bytes) {
            (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) line);
            call_void(env, o->recording, "writeBytes", "([BJJ)V", bytes, (jlong) 0, (jlong) length);
            (*env)->DeleteLocalRef(env, bytes);
        } else {
            failed(env);
        }
    }
    aux_changed(env, o);
}

static void add_sample(object *o, const sample *s)
{
    if (o->count == o->capacity) {
        int capacity = o->capacity ? o->capacity * 2 : 64;
        sample *grown = realloc(o->samples, capacity * sizeof *grown);
        if (!grown)
            return;
        o->samples = grown;
        o->capacity = capacity;
    }
    o->samples[o->count++] = *s;
}

/* Collects whole lines; live samples are taken at once, file samples are stored. */
static void feed(JNIEnv *env, object *o, const char *bytes, int n, int live)
{
    int i;
    for (i = 0; i < n; i++) {
        char c = bytes[i];
        if (c == '\n') {
            sample s;
            if (o->line_length < LINE_LEN) {
                o->line[o->line_length] = 0;
                if (o->line_length > 0 && o->line[o->line_length - 1] == '\r')
                    o->line[o->line_length - 1] = 0;
                if (parse_sample(o->line, &s)) {
                    if (live)
                        take_sample(env, o, &s);
                    else
                        add_sample(o, &s);
                }
            }
            o->line_length = 0;
        } else if (o->line_length < LINE_LEN - 1) {
            o->line[o->line_length++] = c;
        } else {
            o->line_length = LINE_LEN; /* too long: dropped at its end */
        }
    }
}

static void read_file(JNIEnv *env, object *o, jobject file)
{
    char buffer[CHUNK];
    jbyteArray bytes = (*env)->NewByteArray(env, CHUNK);
    if (!bytes) {
        failed(env);
        return;
    }
    call_void(env, file, "seek", "(JI)V", (jlong) 0, (jint) 0);
    for (;;) {
        jlong n = call_long(env, file, "readBytes", "([BJJ)J", bytes, (jlong) 0, (jlong) CHUNK);
        if (n <= 0)
            break;
        if (n > CHUNK)
            n = CHUNK;
        (*env)->GetByteArrayRegion(env, bytes, 0, (jsize) n, (jbyte *) buffer);
        feed(env, o, buffer, (int) n, 0);
    }
    if (o->line_length > 0)
        feed(env, o, "\n", 1, 0);
    (*env)->DeleteLocalRef(env, bytes);
}

/* ---- sessions ---- */

static object *new_session(JNIEnv *env, jobject self, int mode)
{
    object *client = find(handle_of(env, self), CLIENT), *o;
    if (!client || !(o = create(SESSION)))
        return NULL;
    o->mode = mode;
    o->platform = (*env)->NewGlobalRef(env, client->platform);
    return o;
}

static jobject session_object(JNIEnv *env, object *o)
{
    jobject session = new_native(env, "ClientSession", o->id);
    if (!session)
        destroy(env, o);
    return session;
}

static void arm_timer(JNIEnv *env, object *o)
{
    call_void(env, o->timer, "disarm", "()V");
    call_void(env, o->timer, "armPeriodic", "(J)V", (jlong) TICK_MS);
}

/* Demonstration: on each tick the samples whose time has come are played; at the end the
 * recording starts again after one mean sample interval. */
static void play_tick(JNIEnv *env, object *o)
{
    jlong start;
    if (o->count == 0)
        return;
    start = o->samples[0].time;
    if (o->position >= o->count) {
        o->position = 0;
        o->played = -(o->count > 1 ? (o->samples[o->count - 1].time - start) / (o->count - 1) : TICK_MS);
    }
    while (o->position < o->count && o->samples[o->position].time - start <= o->played) {
        sample s = o->samples[o->position++];
        take_sample(env, o, &s);
    }
    o->played += TICK_MS;
}

/* Opens the session's device; a device that the provider does not list yet (BLE) is searched for
 * and opened when it arrives. */
static void open_device(JNIEnv *env, object *o)
{
    jstring id;
    jobject receiver, device;
    if (o->device || !o->provider)
        return;
    id = (*env)->NewStringUTF(env, o->device_id);
    receiver = new_native(env, "NativeDeviceReceiver", o->id);
    device = id && receiver ? call_object(env, o->provider, "tryOpenDevice",
            "(Ljava/lang/String;L" PKG "IDeviceReceiver;)L" PKG "IDevice;", id, receiver) : NULL;
    failed(env);
    (*env)->DeleteLocalRef(env, id);
    (*env)->DeleteLocalRef(env, receiver);
    if (device) {
        o->device = keep(env, device);
        if (o->searching) {
            o->searching = 0;
            call_void(env, o->provider, "stopSearch", "()V");
        }
        call_void(env, o->device, "setConnectionRequested", "(Z)V", JNI_TRUE);
        o->connected = call_boolean(env, o->device, "isConnected", "()Z");
        aux_changed(env, o);
    } else if (!o->searching) {
        o->searching = 1;
        call_void(env, o->provider, "startSearch", "()V");
    }
}

static object *session_of(JNIEnv *env, jobject self)
{
    return find(handle_of(env, self), SESSION);
}

/* ---- PortableClient ---- */

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_PortableClient_nativeConstructor(JNIEnv *env, jobject self, jobject platform)
{
    object *o;
    jclass c;
    jfieldID f;
    lock();
    main_thread = pthread_self();
    main_thread_known = 1;
    o = create(CLIENT);
    if (o) {
        o->platform = platform ? (*env)->NewGlobalRef(env, platform) : NULL;
        c = (*env)->GetObjectClass(env, self);
        f = (*env)->GetFieldID(env, c, "m_nativeInstance", "J");
        if (!failed(env))
            (*env)->SetLongField(env, self, f, o->id);
        (*env)->DeleteLocalRef(env, c);
    }
    unlock();
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_PortableClient_nativeDestructor(JNIEnv *env, jobject self)
{
    destroy_self(env, self, CLIENT);
}

JNIEXPORT jobject JNICALL Java_ru_telvevan_portableclient_PortableClient_createStaticInformationProvider(JNIEnv *env, jobject self)
{
    (void) self;
    return new_native(env, "StaticInformationProvider", 0);
}

JNIEXPORT jobject JNICALL Java_ru_telvevan_portableclient_PortableClient_createDemonstrationSession(JNIEnv *env, jobject self)
{
    jobject result = NULL, file, receiver;
    object *o;
    lock();
    o = new_session(env, self, DEMO);
    if (o) {
        file = call_object(env, o->platform, "openDemonstrationRecording", "()L" PKG "IPlatformFile;");
        if (file) {
            read_file(env, o, file);
            call_void(env, file, "close", "()V");
            (*env)->DeleteLocalRef(env, file);
        }
        if (o->count > 0) {
            receiver = new_native(env, "PlatformTimerNativeEventReceiver", o->id);
            if (receiver)
                o->timer = keep(env, call_object(env, o->platform, "createTimer",
                        "(L" PKG "IPlatformTimerEventReceiver;)L" PKG "IPlatformTimer;", receiver));
            (*env)->DeleteLocalRef(env, receiver);
            if (o->timer)
                arm_timer(env, o);
        }
        result = session_object(env, o);
    }
    unlock();
    return result;
}

JNIEXPORT jobject JNICALL Java_ru_telvevan_portableclient_PortableClient_createDeviceSession(JNIEnv *env, jobject self, jstring targetDeviceID)
{
    jobject result = NULL, receiver;
    const char *id;
    object *o;
    if (!targetDeviceID)
        return NULL;
    lock();
    o = new_session(env, self, LIVE);
    if (o) {
        id = (*env)->GetStringUTFChars(env, targetDeviceID, NULL);
        o->device_id = id ? strdup(id) : NULL;
        if (id)
            (*env)->ReleaseStringUTFChars(env, targetDeviceID, id);
        receiver = new_native(env, "NativeDeviceProviderReceiver", o->id);
        if (receiver && o->device_id)
            o->provider = keep(env, call_object(env, o->platform, "createDeviceProvider",
                    "(L" PKG "IDeviceProviderReceiver;Ljava/lang/String;)L" PKG "IDeviceProvider;",
                    receiver, targetDeviceID));
        (*env)->DeleteLocalRef(env, receiver);
        open_device(env, o);
        result = session_object(env, o);
    }
    unlock();
    return result;
}

JNIEXPORT jobject JNICALL Java_ru_telvevan_portableclient_PortableClient_createHistorySession(JNIEnv *env, jobject self, jobjectArray historyFiles)
{
    jobject result = NULL, file;
    jsize i, n;
    object *o;
    lock();
    o = new_session(env, self, HISTORY);
    if (o) {
        n = historyFiles ? (*env)->GetArrayLength(env, historyFiles) : 0;
        for (i = 0; i < n; i++) {
            file = (*env)->GetObjectArrayElement(env, historyFiles, i);
            if (file)
                read_file(env, o, file);
            (*env)->DeleteLocalRef(env, file);
        }
        if (o->count > 0) {
            o->last = o->samples[0];
            o->has_sample = 1;
        }
        result = session_object(env, o);
    }
    unlock();
    return result;
}

JNIEXPORT jobject JNICALL Java_ru_telvevan_portableclient_PortableClient_startDiscovery(JNIEnv *env, jobject self, jobject providerReceiver, jstring targetDeviceType)
{
    jobject result = NULL, receiver;
    object *client, *o;
    lock();
    client = find(handle_of(env, self), CLIENT);
    if (client && (o = create(DISCOVERY))) {
        o->platform = (*env)->NewGlobalRef(env, client->platform);
        o->receiver = providerReceiver ? (*env)->NewGlobalRef(env, providerReceiver) : NULL;
        receiver = new_native(env, "NativeDeviceProviderReceiver", o->id);
        if (receiver && targetDeviceType)
            o->provider = keep(env, call_object(env, o->platform, "createDeviceProvider",
                    "(L" PKG "IDeviceProviderReceiver;Ljava/lang/String;)L" PKG "IDeviceProvider;",
                    receiver, targetDeviceType));
        (*env)->DeleteLocalRef(env, receiver);
        result = new_native(env, "DiscoverySession", o->id);
        if (!result)
            destroy(env, o);
    }
    unlock();
    return result;
}

/* ---- DiscoverySession ---- */

static void discovery_call(JNIEnv *env, jobject self, const char *name)
{
    object *o;
    lock();
    o = find(handle_of(env, self), DISCOVERY);
    if (o && o->provider)
        call_void(env, o->provider, name, "()V");
    unlock();
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_DiscoverySession_startSearch(JNIEnv *env, jobject self)
{
    discovery_call(env, self, "startSearch");
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_DiscoverySession_stopSearch(JNIEnv *env, jobject self)
{
    discovery_call(env, self, "stopSearch");
}

JNIEXPORT jobject JNICALL Java_ru_telvevan_portableclient_DiscoverySession_tryOpenDevice(JNIEnv *env, jobject self, jstring deviceID, jobject deviceReceiver)
{
    jobject result = NULL, device;
    object *o, *d;
    lock();
    o = find(handle_of(env, self), DISCOVERY);
    if (o && o->provider) {
        device = call_object(env, o->provider, "tryOpenDevice",
                "(Ljava/lang/String;L" PKG "IDeviceReceiver;)L" PKG "IDevice;", deviceID, deviceReceiver);
        if (device && (d = create(DEVICE))) {
            d->device = keep(env, device);
            result = new_native(env, "NativeDevice", d->id);
            if (!result)
                destroy(env, d);
        }
    }
    unlock();
    return result;
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_DiscoverySession_nativeDestructor(JNIEnv *env, jobject self)
{
    destroy_self(env, self, DISCOVERY);
}

/* ---- NativeDeviceProviderReceiver: for a discovery, forwarded to its Java receiver; for a
 * device session, the awaited device is opened ---- */

static void provider_event(JNIEnv *env, jobject self, jstring deviceId, jstring deviceName, int arrived)
{
    jobject receiver = NULL;
    const char *id;
    object *o;
    lock();
    o = find(handle_of(env, self), 0);
    if (o && o->kind == DISCOVERY && o->receiver) {
        receiver = (*env)->NewLocalRef(env, o->receiver);
    } else if (o && o->kind == SESSION && arrived && !o->device && o->device_id && deviceId) {
        id = (*env)->GetStringUTFChars(env, deviceId, NULL);
        if (id && strcmp(id, o->device_id) == 0)
            open_device(env, o);
        if (id)
            (*env)->ReleaseStringUTFChars(env, deviceId, id);
    }
    unlock();
    if (receiver) {
        if (arrived)
            call_void(env, receiver, "deviceArrived", "(Ljava/lang/String;Ljava/lang/String;)V", deviceId, deviceName);
        else
            call_void(env, receiver, "deviceRemoved", "(Ljava/lang/String;)V", deviceId);
        (*env)->DeleteLocalRef(env, receiver);
    }
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_NativeDeviceProviderReceiver_deviceArrived(JNIEnv *env, jobject self, jstring deviceId, jstring deviceName)
{
    provider_event(env, self, deviceId, deviceName, 1);
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_NativeDeviceProviderReceiver_deviceRemoved(JNIEnv *env, jobject self, jstring deviceId)
{
    provider_event(env, self, deviceId, NULL, 0);
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_NativeDeviceProviderReceiver_nativeDestructor(JNIEnv *env, jobject self)
{
    (void) env; (void) self; /* the handle belongs to its discovery or session */
}

/* ---- NativeDeviceReceiver ---- */

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_NativeDeviceReceiver_connectedChanged(JNIEnv *env, jobject self)
{
    object *o;
    lock();
    o = session_of(env, self);
    if (o && o->device) {
        o->connected = call_boolean(env, o->device, "isConnected", "()Z");
        aux_changed(env, o);
    }
    unlock();
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_NativeDeviceReceiver_readyForRead(JNIEnv *env, jobject self)
{
    char buffer[512];
    jbyteArray bytes;
    jint n;
    object *o;
    lock();
    o = session_of(env, self);
    if (o && o->device && (bytes = (*env)->NewByteArray(env, sizeof buffer))) {
        while (o->device && (n = call_int(env, o->device, "readData", "([BIII)I", bytes, (jint) 0,
                (jint) sizeof buffer, (jint) 1)) > 0) {
            if (n > (jint) sizeof buffer)
                n = sizeof buffer;
            (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) buffer);
            feed(env, o, buffer, n, 1);
        }
        (*env)->DeleteLocalRef(env, bytes);
    }
    failed(env);
    unlock();
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_NativeDeviceReceiver_transmitCreditsAvailable(JNIEnv *env, jobject self, jint value)
{
    (void) env; (void) self; (void) value; /* nothing is transmitted */
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_NativeDeviceReceiver_nativeDestructor(JNIEnv *env, jobject self)
{
    (void) env; (void) self; /* the handle belongs to its session */
}

/* ---- ClientSession ---- */

JNIEXPORT jfloat JNICALL Java_ru_telvevan_portableclient_ClientSession_auxiliaryStatusValue(JNIEnv *env, jobject self, jint id)
{
    float value = 0;
    object *o;
    lock();
    o = session_of(env, self);
    if (o && id == 0)
        value = -1; /* connection in progress, no percentage */
    else if (o && o->has_sample && id == 1)
        value = o->last.battery;
    else if (o && o->has_sample && id == 2)
        value = o->last.temperature;
    else if (o && o->has_sample && id == 3)
        value = o->last.depth;
    else if (o && o->has_sample && id == 23)
        value = o->last.fish;
    unlock();
    return value;
}

JNIEXPORT jboolean JNICALL Java_ru_telvevan_portableclient_ClientSession_hasAuxiliaryStatus(JNIEnv *env, jobject self, jint id)
{
    jboolean present = JNI_FALSE;
    object *o;
    lock();
    o = session_of(env, self);
    if (o && id == 0)
        present = o->mode == LIVE && !o->connected;
    else if (o && id >= 1 && id <= 3)
        present = o->has_sample != 0;
    else if (o && id == 23)
        present = o->has_sample && o->last.fish != 0;
    unlock();
    return present;
}

JNIEXPORT jfloat JNICALL Java_ru_telvevan_portableclient_ClientSession_getSettingValue(JNIEnv *env, jobject self, jint id)
{
    float value = 0;
    object *o;
    lock();
    o = session_of(env, self);
    if (o && id >= 0 && id < SETTING_COUNT)
        value = o->settings[id];
    unlock();
    return value;
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_ClientSession_setSettingValue(JNIEnv *env, jobject self, jint id, jfloat value)
{
    object *o;
    lock();
    o = session_of(env, self);
    if (o && id >= 0 && id < SETTING_COUNT)
        o->settings[id] = value;
    unlock();
}

JNIEXPORT jboolean JNICALL Java_ru_telvevan_portableclient_ClientSession_isSettingEnabled(JNIEnv *env, jobject self, jint id)
{
    (void) env; (void) self;
    return id >= 0 && id < SETTING_COUNT;
}

JNIEXPORT jfloat JNICALL Java_ru_telvevan_portableclient_ClientSession_getCurrentBackgroundColor(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    return 0;
}

JNIEXPORT jboolean JNICALL Java_ru_telvevan_portableclient_ClientSession_isRecording(JNIEnv *env, jobject self)
{
    jboolean recording;
    object *o;
    lock();
    o = session_of(env, self);
    recording = o && o->recording;
    unlock();
    return recording;
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_ClientSession_stopRecording(JNIEnv *env, jobject self)
{
    object *o;
    lock();
    o = session_of(env, self);
    if (o && o->recording) {
        call_void(env, o->recording, "close", "()V");
        drop(env, &o->recording);
    }
    unlock();
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_ClientSession_startRecording(JNIEnv *env, jobject self, jobject recordingOutput)
{
    object *o;
    Java_ru_telvevan_portableclient_ClientSession_stopRecording(env, self);
    lock();
    o = session_of(env, self);
    if (o && recordingOutput)
        o->recording = (*env)->NewGlobalRef(env, recordingOutput);
    unlock();
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_ClientSession_renderSurfaceCreated(JNIEnv *env, jobject self, jobject platformSessionSupport)
{
    object *o;
    lock();
    o = session_of(env, self);
    if (o) {
        drop(env, &o->support);
        o->support = platformSessionSupport ? (*env)->NewGlobalRef(env, platformSessionSupport) : NULL;
    }
    unlock();
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_ClientSession_renderSurfaceDestroyed(JNIEnv *env, jobject self)
{
    object *o;
    lock();
    o = session_of(env, self);
    if (o)
        drop(env, &o->support);
    unlock();
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_ClientSession_renderSizeChanged(JNIEnv *env, jobject self, jint newWidth, jint newHeight)
{
    (void) env; (void) self; (void) newWidth; (void) newHeight;
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_ClientSession_renderFrame(JNIEnv *env, jobject self, jlong interpolationTimestamp)
{
    (void) env; (void) self; (void) interpolationTimestamp;
}

JNIEXPORT jboolean JNICALL Java_ru_telvevan_portableclient_ClientSession_requiresContinuousUpdates(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_ClientSession_resumeSession(JNIEnv *env, jobject self)
{
    object *o;
    lock();
    o = session_of(env, self);
    if (o)
        o->suspended = 0;
    if (o && o->timer)
        arm_timer(env, o);
    unlock();
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_ClientSession_suspendSession(JNIEnv *env, jobject self)
{
    object *o;
    lock();
    o = session_of(env, self);
    if (o)
        o->suspended = 1;
    if (o && o->timer)
        call_void(env, o->timer, "disarm", "()V");
    unlock();
}

JNIEXPORT jboolean JNICALL Java_ru_telvevan_portableclient_ClientSession_startScaleGesture(JNIEnv *env, jobject self, jfloat focusX, jfloat focusY, jfloat currentSpanX, jfloat currentSpanY)
{
    (void) env; (void) self; (void) focusX; (void) focusY; (void) currentSpanX; (void) currentSpanY;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_ClientSession_continueScaleGesture(JNIEnv *env, jobject self, jfloat focusX, jfloat focusY, jfloat currentSpanX, jfloat currentSpanY)
{
    (void) env; (void) self; (void) focusX; (void) focusY; (void) currentSpanX; (void) currentSpanY;
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_ClientSession_endScaleGesture(JNIEnv *env, jobject self, jfloat focusX, jfloat focusY, jfloat currentSpanX, jfloat currentSpanY)
{
    (void) env; (void) self; (void) focusX; (void) focusY; (void) currentSpanX; (void) currentSpanY;
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_ClientSession_handleScrollGesture(JNIEnv *env, jobject self, jfloat currentX, jfloat currentY)
{
    (void) env; (void) self; (void) currentX; (void) currentY;
}

JNIEXPORT jboolean JNICALL Java_ru_telvevan_portableclient_ClientSession_handleTapGesture(JNIEnv *env, jobject self, jfloat tapX, jfloat tapY)
{
    (void) env; (void) self; (void) tapX; (void) tapY;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_ru_telvevan_portableclient_ClientSession_validateScrollFocalPoint(JNIEnv *env, jobject self, jfloat x, jfloat y)
{
    (void) env; (void) self; (void) x; (void) y;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_ru_telvevan_portableclient_ClientSession_isTimePositionSupported(JNIEnv *env, jobject self)
{
    jboolean supported;
    object *o;
    lock();
    o = session_of(env, self);
    supported = o && o->mode == HISTORY;
    unlock();
    return supported;
}

/* History: the earliest (or latest) sample time of all its files. */
static jlong time_bound(JNIEnv *env, jobject self, int latest)
{
    jlong t = 0;
    int i;
    object *o;
    lock();
    o = session_of(env, self);
    if (o && o->mode == HISTORY)
        for (i = 0; i < o->count; i++)
            if (i == 0 || (latest ? o->samples[i].time > t : o->samples[i].time < t))
                t = o->samples[i].time;
    unlock();
    return t;
}

JNIEXPORT jlong JNICALL Java_ru_telvevan_portableclient_ClientSession_minimumTimePosition(JNIEnv *env, jobject self)
{
    return time_bound(env, self, 0);
}

JNIEXPORT jlong JNICALL Java_ru_telvevan_portableclient_ClientSession_maximumTimePosition(JNIEnv *env, jobject self)
{
    return time_bound(env, self, 1);
}

JNIEXPORT jlong JNICALL Java_ru_telvevan_portableclient_ClientSession_currentTimePosition(JNIEnv *env, jobject self)
{
    jlong t = 0;
    object *o;
    lock();
    o = session_of(env, self);
    if (o && o->has_sample)
        t = o->last.time;
    unlock();
    return t;
}

/* History: selects the latest sample time at or before the given time (the first sample when
 * none is). */
JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_ClientSession_setCurrentTimePosition(JNIEnv *env, jobject self, jlong milliseconds)
{
    int i, selected = 0;
    object *o;
    lock();
    o = session_of(env, self);
    if (o && o->mode == HISTORY && o->count > 0) {
        for (i = 0; i < o->count; i++)
            if (o->samples[i].time <= milliseconds &&
                    (o->samples[selected].time > milliseconds || o->samples[i].time > o->samples[selected].time))
                selected = i;
        if (selected != o->position) {
            o->position = selected;
            o->last = o->samples[selected];
            aux_changed(env, o);
        }
    }
    unlock();
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_ClientSession_executeDiagnosticCommand(JNIEnv *env, jobject self, jstring command)
{
    object *o;
    lock();
    o = session_of(env, self);
    if (o && command)
        call_void(env, o->platform, "writeLog", "(Ljava/lang/String;)V", command);
    unlock();
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_ClientSession_nativeDestructor(JNIEnv *env, jobject self)
{
    destroy_self(env, self, SESSION);
}

/* ---- StaticInformationProvider ---- */

static jfloatArray float_array(JNIEnv *env, const float *values, jsize n)
{
    jfloatArray array = (*env)->NewFloatArray(env, n);
    if (array)
        (*env)->SetFloatArrayRegion(env, array, 0, n, values);
    return array;
}

JNIEXPORT jfloatArray JNICALL Java_ru_telvevan_portableclient_StaticInformationProvider_getSupportedDeadZones(JNIEnv *env, jobject self)
{
    static const float dead_zones[] = { 0.0f, 0.5f, 1.0f, 2.0f };
    (void) self;
    return float_array(env, dead_zones, 4);
}

JNIEXPORT jfloatArray JNICALL Java_ru_telvevan_portableclient_StaticInformationProvider_getSupportedDisplayScales(JNIEnv *env, jobject self)
{
    static const float scales[] = { 5.0f, 10.0f, 20.0f, 40.0f };
    (void) self;
    return float_array(env, scales, 4);
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_StaticInformationProvider_nativeDestructor(JNIEnv *env, jobject self)
{
    (void) env; (void) self; /* holds nothing */
}

/* ---- Preset ---- */

JNIEXPORT jobject JNICALL Java_ru_telvevan_portableclient_Preset_findPresetByName(JNIEnv *env, jclass presetClass, jstring name)
{
    jmethodID init = (*env)->GetMethodID(env, presetClass, "<init>", "()V");
    jfieldID name_field = (*env)->GetFieldID(env, presetClass, "name", "Ljava/lang/String;");
    jfieldID settings_field = (*env)->GetFieldID(env, presetClass, "settings", "[L" PKG "PresetSetting;");
    jclass setting_class = (*env)->FindClass(env, PKG "PresetSetting");
    jobject preset;
    jobjectArray settings;
    if (failed(env))
        return NULL;
    preset = (*env)->NewObject(env, presetClass, init);
    settings = (*env)->NewObjectArray(env, 0, setting_class, NULL);
    if (failed(env))
        return NULL;
    (*env)->SetObjectField(env, preset, name_field, name);
    (*env)->SetObjectField(env, preset, settings_field, settings);
    (*env)->DeleteLocalRef(env, settings);
    (*env)->DeleteLocalRef(env, setting_class);
    return preset;
}

/* ---- NativeDevice: forwards to the device opened through DiscoverySession.tryOpenDevice ---- */

static object *device_of(JNIEnv *env, jobject self)
{
    return find(handle_of(env, self), DEVICE);
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_NativeDevice_commitTransmit(JNIEnv *env, jobject self)
{
    object *d;
    lock();
    if ((d = device_of(env, self)))
        call_void(env, d->device, "commitTransmit", "()V");
    unlock();
}

JNIEXPORT jboolean JNICALL Java_ru_telvevan_portableclient_NativeDevice_isConnected(JNIEnv *env, jobject self)
{
    jboolean r = JNI_FALSE;
    object *d;
    lock();
    if ((d = device_of(env, self)))
        r = call_boolean(env, d->device, "isConnected", "()Z");
    unlock();
    return r;
}

JNIEXPORT jboolean JNICALL Java_ru_telvevan_portableclient_NativeDevice_isConnectionRequested(JNIEnv *env, jobject self)
{
    jboolean r = JNI_FALSE;
    object *d;
    lock();
    if ((d = device_of(env, self)))
        r = call_boolean(env, d->device, "isConnectionRequested", "()Z");
    unlock();
    return r;
}

JNIEXPORT jboolean JNICALL Java_ru_telvevan_portableclient_NativeDevice_prepareTransmit(JNIEnv *env, jobject self, jbyteArray data, jint offset, jint length)
{
    jboolean r = JNI_FALSE;
    object *d;
    lock();
    if ((d = device_of(env, self)))
        r = call_boolean(env, d->device, "prepareTransmit", "([BII)Z", data, offset, length);
    unlock();
    return r;
}

JNIEXPORT jint JNICALL Java_ru_telvevan_portableclient_NativeDevice_readData(JNIEnv *env, jobject self, jbyteArray buffer, jint offset, jint length, jint transferType)
{
    jint r = 0;
    object *d;
    lock();
    if ((d = device_of(env, self)))
        r = call_int(env, d->device, "readData", "([BIII)I", buffer, offset, length, transferType);
    unlock();
    return r;
}

static jint device_int(JNIEnv *env, jobject self, const char *name)
{
    jint r = 0;
    object *d;
    lock();
    if ((d = device_of(env, self)))
        r = call_int(env, d->device, name, "()I");
    unlock();
    return r;
}

JNIEXPORT jint JNICALL Java_ru_telvevan_portableclient_NativeDevice_receptionBufferSize(JNIEnv *env, jobject self)
{
    return device_int(env, self, "receptionBufferSize");
}

JNIEXPORT jint JNICALL Java_ru_telvevan_portableclient_NativeDevice_serialNumber(JNIEnv *env, jobject self)
{
    return device_int(env, self, "serialNumber");
}

JNIEXPORT jint JNICALL Java_ru_telvevan_portableclient_NativeDevice_transmitCreditsAvailable(JNIEnv *env, jobject self)
{
    return device_int(env, self, "transmitCreditsAvailable");
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_NativeDevice_resetConnection(JNIEnv *env, jobject self)
{
    object *d;
    lock();
    if ((d = device_of(env, self)))
        call_void(env, d->device, "resetConnection", "()V");
    unlock();
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_NativeDevice_setConnectionRequested(JNIEnv *env, jobject self, jboolean requested)
{
    object *d;
    lock();
    if ((d = device_of(env, self)))
        call_void(env, d->device, "setConnectionRequested", "(Z)V", requested);
    unlock();
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_NativeDevice_nativeDestructor(JNIEnv *env, jobject self)
{
    destroy_self(env, self, DEVICE);
}

/* ---- NativePackagedTask: carries a session handle; run() tells the kept IPlatformSessionSupport
 * that auxiliary statuses changed, unless the session has been suspended since ---- */

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_NativePackagedTask_run(JNIEnv *env, jobject self)
{
    jobject support = NULL;
    object *o;
    lock();
    o = session_of(env, self);
    if (o) {
        o->notify_pending = 0;
        if (o->support && !o->suspended)
            support = (*env)->NewLocalRef(env, o->support);
    }
    unlock();
    if (support) {
        call_void(env, support, "notifyAuxiliaryStatusChanged", "()V");
        (*env)->DeleteLocalRef(env, support);
    }
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_NativePackagedTask_completeOnMainThread(JNIEnv *env, jobject self)
{
    (void) env; (void) self; /* no worker tasks are used */
}

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_NativePackagedTask_nativeDestructor(JNIEnv *env, jobject self)
{
    (void) env; (void) self; /* the handle belongs to its session */
}

/* ---- PlatformTimerNativeEventReceiver: the demonstration's playback timer ---- */

JNIEXPORT void JNICALL Java_ru_telvevan_portableclient_PlatformTimerNativeEventReceiver_timerSignaled(JNIEnv *env, jobject self)
{
    object *o;
    lock();
    o = session_of(env, self);
    if (o && o->mode == DEMO)
        play_tick(env, o);
    unlock();
}

/* ---- androidclient ---- */

JNIEXPORT void JNICALL Java_ru_telvevan_androidclient_AndroidPlatform_convertARGB2RGBA(JNIEnv *env, jobject self, jintArray pixelsInOut)
{
    jint *pixels;
    jsize i, n;
    (void) self;
    if (!pixelsInOut)
        return;
    n = (*env)->GetArrayLength(env, pixelsInOut);
    pixels = (*env)->GetIntArrayElements(env, pixelsInOut, NULL);
    if (!pixels)
        return;
    for (i = 0; i < n; i++) {
        uint32_t argb = (uint32_t) pixels[i];
        pixels[i] = (jint) ((argb << 8) | (argb >> 24));
    }
    (*env)->ReleaseIntArrayElements(env, pixelsInOut, pixels, 0);
}

JNIEXPORT void JNICALL Java_ru_telvevan_androidclient_EGLContextHolder_captureCurrentContext(JNIEnv *env, jobject self)
{
    (void) env; (void) self; /* there is no EGL context here */
}

JNIEXPORT void JNICALL Java_ru_telvevan_androidclient_EGLContextHolder_establishLastContext(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
}
