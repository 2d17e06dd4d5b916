/*
 * native-lib.c - stand-in for libnative-lib, the game-acceleration engine that
 * com.rensania.jni.GameSpeedupImpl loads with System.loadLibrary("native-lib").
 * The real engine (JNI library) is not available; this file replaces it so the
 * app's Java code can run. It implements the `private native` methods of
 * GameSpeedupImpl that the app calls, written from the Java callers only (JNI
 * binds a native when it is first called, so the others are left out).
 *
 * What it does:
 *  - EncOrDecPostData(String data, boolean bEnc) - the request encoding (the app
 *    always passes bEnc == true; false gives null here):
 *        1. b = the UTF-8 bytes of data
 *        2. b[i] ^= KEY[i % 8] for every i, with KEY = the 8 ASCII bytes "rensania"
 *           (0x72 0x65 0x6E 0x73 0x61 0x6E 0x69 0x61), i counting from 0
 *        3. result = standard Base64 of b (RFC 4648 alphabet A-Z a-z 0-9 + /,
 *           '=' padding, no line breaks)
 *      The backend stand-in reverses it. A null String gives null.
 *  - Engine, driving the backend stand-in's auth server over plain HTTP/1.0
 *    (Connection: close, ~3 s socket timeouts, only status 200 counts):
 *    AccSetRadiusAddrArray takes the first "server":"host:port" of its text and
 *    runs one detached poller thread (replaced by a new address) that sends
 *    GET /engine/notices?client_key=<oaid of the last AccSetNetworkInfomation>
 *    every 300 ms. The first good poll posts
 *    onLoginServerConnected {ip,port}, each body line posts onLoginServerNotifyInfo
 *    {sJson}, a failed poll after a good one posts onLoginServerDisConnected.
 *    AccDoSpeedupGame sets status 1 and returns 0; a detached thread posts
 *    onAccSpeedupStep 1..3, POSTs {gameid,userid,area_id,token,client_key} to
 *    /engine/auth and posts onResultAccDoSpeedupGame {sJson: the reply body, or
 *    {"status":"-1","msg":"无法连接加速服务器"}}; status becomes 2 when its
 *    "status" is "0", else 0. AccDoStopGame sets status 0 (a running speedup is
 *    dropped silently). AccGetConnectionStatus: 0 idle, 1 connecting, 2 accelerating.
 *    AccGetProxyEchoTime times GET /engine/echo while status is 2:
 *    {"p_delay":<ms>,"l_delay":0,"p_lost":"0%"} ("100%" and 0 ms on failure).
 *    Engine threads attach to the VM as daemons, so they never hold the JVM open.
 *  - Every other call keeps what it is given in static variables (guarded by one
 *    mutex) and answers plainly: 0 for the int calls.
 *    AccLog prints to stderr.
 *  - AccSetEventHandle keeps a global reference to the CAccEventCbWrapper;
 *    post_event() delivers a {"func":..,"result":{..}} JSON to its
 *    OnEventHappend(String) from any thread.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#ifndef MSG_NOSIGNAL
#define MSG_NOSIGNAL 0
#endif

/* JNI entry points ignore most of their parameters. */
#pragma GCC diagnostic ignored "-Wunused-parameter"

#define FN(name) JNICALL Java_com_rensania_jni_GameSpeedupImpl_##name
#define LOCKED(stmt) do { pthread_mutex_lock(&g_lock); stmt; pthread_mutex_unlock(&g_lock); } while (0)

static const char KEY[] = "rensania";
static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static JavaVM *g_vm;
static jclass g_string_cls;                      /* java/lang/String (global ref) */
static jmethodID g_string_getbytes, g_string_init;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static struct {
    int tun_fd, user_id, user_type, multipath, cellular_netid, wifi_netid;
    char *radius_addrs, *config, *isp, *address, *city_country, *ip, *oaid;
    jobject handler;                             /* CAccEventCbWrapper (global ref) */
    int status, polling;                         /* 0 idle, 1 connecting, 2 accelerating; poller runs */
    unsigned poll_gen, acc_gen;                  /* a thread quits once its generation is stale */
    char host[256], port[16];                    /* auth server, "" until AccSetRadiusAddrArray */
} g = { .tun_fd = -1 };

/* ---- helpers ---------------------------------------------------------- */

/* UTF-8 bytes of a Java String (String.getBytes("UTF-8")), malloc'd and
 * NUL-terminated; NULL for a null String or on a Java exception. */
static char *jstr_utf8(JNIEnv *env, jstring s, size_t *len)
{
    if (!s) return NULL;
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray arr = cs ? (*env)->CallObjectMethod(env, s, g_string_getbytes, cs) : NULL;
    char *buf = NULL;
    if (arr && !(*env)->ExceptionCheck(env)) {
        jsize n = (*env)->GetArrayLength(env, arr);
        if ((buf = malloc((size_t)n + 1))) {
            (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *)buf);
            buf[n] = 0;
            if (len) *len = (size_t)n;
        }
    }
    if (arr) (*env)->DeleteLocalRef(env, arr);
    if (cs) (*env)->DeleteLocalRef(env, cs);
    return buf;
}

/* new String(bytes, "UTF-8") */
static jstring utf8_jstr(JNIEnv *env, const void *buf, size_t len)
{
    jbyteArray arr = (*env)->NewByteArray(env, (jsize)len);
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    jstring res = NULL;
    if (arr && cs) {
        (*env)->SetByteArrayRegion(env, arr, 0, (jsize)len, (const jbyte *)buf);
        res = (*env)->NewObject(env, g_string_cls, g_string_init, arr, cs);
    }
    if (arr) (*env)->DeleteLocalRef(env, arr);
    if (cs) (*env)->DeleteLocalRef(env, cs);
    return res;
}

/* Replace a kept string with the UTF-8 copy of s (NULL for null). */
static void keep_str(JNIEnv *env, char **slot, jstring s)
{
    char *v = jstr_utf8(env, s, NULL);
    LOCKED(free(*slot); *slot = v);
}

static void xor_key(unsigned char *b, size_t n)
{
    for (size_t i = 0; i < n; i++) b[i] ^= (unsigned char)KEY[i % (sizeof KEY - 1)];
}

/* Standard Base64 of n bytes, '=' padded; malloc'd string. */
static char *b64_enc(const unsigned char *in, size_t n)
{
    char *out = malloc((n + 2) / 3 * 4 + 1), *p = out;
    if (!out) return NULL;
    for (size_t i = 0; i < n; i += 3) {
        unsigned long v = (unsigned long)in[i] << 16
                        | (i + 1 < n ? (unsigned long)in[i + 1] << 8 : 0)
                        | (i + 2 < n ? in[i + 2] : 0);
        *p++ = B64[v >> 18 & 63];
        *p++ = B64[v >> 12 & 63];
        *p++ = i + 1 < n ? B64[v >> 6 & 63] : '=';
        *p++ = i + 2 < n ? B64[v & 63] : '=';
    }
    *p = 0;
    return out;
}

/* Hand a JSON event (standard UTF-8) to CAccEventCbWrapper.OnEventHappend(String).
 * Callable from any thread: attaches it to the VM if needed and detaches it again
 * after. Does nothing before JNI_OnLoad or while no handler is set. */
static void post_event(const char *json)
{
    JNIEnv *env = NULL;
    int attached = 0;
    if (!g_vm || !json) return;
    if ((*g_vm)->GetEnv(g_vm, (void **)&env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        if ((*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL) != JNI_OK) return;
        attached = 1;
    }
    jobject h = NULL;
    LOCKED(if (g.handler) h = (*env)->NewLocalRef(env, g.handler));
    if (h) {
        jclass cls = (*env)->GetObjectClass(env, h);
        jmethodID mid = (*env)->GetMethodID(env, cls, "OnEventHappend", "(Ljava/lang/String;)V");
        jstring js = mid ? utf8_jstr(env, json, strlen(json)) : NULL;
        if (js) (*env)->CallVoidMethod(env, h, mid, js);
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
        if (js) (*env)->DeleteLocalRef(env, js);
        (*env)->DeleteLocalRef(env, cls);
        (*env)->DeleteLocalRef(env, h);
    }
    if (attached) (*g_vm)->DetachCurrentThread(g_vm);
}

/* ---- engine: HTTP/1.0 to the auth server, worker threads --------------- */

/* printf into a malloc'd string (NULL on failure). */
static char *str_printf(const char *fmt, ...)
{
    va_list ap, ap2;
    va_start(ap, fmt);
    va_copy(ap2, ap);
    int n = vsnprintf(NULL, 0, fmt, ap);
    char *s = n >= 0 ? malloc((size_t)n + 1) : NULL;
    if (s) vsnprintf(s, (size_t)n + 1, fmt, ap2);
    va_end(ap2);
    va_end(ap);
    return s;
}

#define POST_EVENTF(...) do { char *e_ = str_printf(__VA_ARGS__); post_event(e_); free(e_); } while (0)

/* s (NULL as "") as the inside of a JSON string: '"', '\\' and control chars escaped. */
static char *json_esc(const char *s)
{
    char *out = malloc((s ? strlen(s) : 0) * 6 + 1), *p = out;
    if (!out) return NULL;
    for (; s && *s; s++) {
        unsigned char c = (unsigned char)*s;
        if (c == '"' || c == '\\') { *p++ = '\\'; *p++ = (char)c; }
        else if (c < 0x20) p += sprintf(p, "\\u%04x", c);
        else *p++ = (char)c;
    }
    *p = 0;
    return out;
}

/* s (NULL as "") percent-encoded for a URL query value. */
static char *url_enc(const char *s)
{
    static const char ok[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";
    char *out = malloc((s ? strlen(s) : 0) * 3 + 1), *p = out;
    if (!out) return NULL;
    for (; s && *s; s++) {
        if (strchr(ok, *s)) *p++ = *s;
        else p += sprintf(p, "%%%02X", (unsigned char)*s);
    }
    *p = 0;
    return out;
}

/* One HTTP/1.0 request (POST of JSON body if body != NULL, else GET) to host:port with
 * ~3 s socket timeouts. Returns the malloc'd body of a 200 reply, or NULL. */
static char *http_req(const char *host, const char *port, const char *path, const char *body)
{
    struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *res, *ai;
    struct timeval tv = { 3, 0 };
    char *req, *buf = NULL, *p;
    size_t off = 0, n, len = 0, cap = 0;
    ssize_t k = 0;
    int fd = -1, ok = 0;
    if (!host[0] || getaddrinfo(host, port, &hints, &res)) return NULL;
    for (ai = res; ai && fd < 0; ai = ai->ai_next) {
        if ((fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol)) < 0) continue;
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen)) { close(fd); fd = -1; }
    }
    freeaddrinfo(res);
    if (fd < 0) return NULL;
    req = body ? str_printf("POST %s HTTP/1.0\r\nHost: %s:%s\r\nConnection: close\r\nContent-Type: application/json\r\n"
                            "Content-Length: %zu\r\n\r\n%s", path, host, port, strlen(body), body)
               : str_printf("GET %s HTTP/1.0\r\nHost: %s:%s\r\nConnection: close\r\n\r\n", path, host, port);
    n = req ? strlen(req) : 0;
    while (off < n && (k = send(fd, req + off, n - off, MSG_NOSIGNAL)) > 0) off += (size_t)k;
    while (req && off == n) {                     /* read the whole response, to EOF */
        if (cap - len < 1025) {
            if (!(p = realloc(buf, cap = cap * 2 + 4096))) break;
            buf = p;
        }
        if ((k = recv(fd, buf + len, cap - len - 1, 0)) <= 0) { ok = k == 0; break; }
        len += (size_t)k;
    }
    close(fd);
    free(req);
    if (ok) {
        buf[len] = 0;
        ok = !strncmp(buf, "HTTP/1.", 7) && !strncmp(buf + 8, " 200", 4) && (p = strstr(buf, "\r\n\r\n"));
        if (ok) memmove(buf, p + 4, len - (size_t)(p + 4 - buf) + 1);
    }
    if (!ok) { free(buf); buf = NULL; }
    return buf;
}

/* host and port of the first "server":"host:port" in s; 0 when found. */
static int find_server(const char *s, char *host, size_t hn, char *port, size_t pn)
{
    const char *p = s ? strstr(s, "\"server\"") : NULL, *e, *c;
    if (!p) return -1;
    p += 8;
    p += strspn(p, " \t\r\n");
    if (*p++ != ':') return -1;
    p += strspn(p, " \t\r\n");
    if (*p++ != '"' || !(e = strchr(p, '"'))) return -1;
    for (c = e; c > p && c[-1] != ':'; c--) ;    /* c: after the last ':' */
    if (c == p || c == e || (size_t)(c - 1 - p) >= hn || (size_t)(e - c) >= pn
        || strspn(c, "0123456789") != (size_t)(e - c)) return -1;
    memcpy(host, p, (size_t)(c - 1 - p));
    host[c - 1 - p] = 0;
    memcpy(port, c, (size_t)(e - c));
    port[e - c] = 0;
    return 0;
}

/* 1 when the JSON text's first "status" is 0 or "0". */
static int status_ok(const char *s)
{
    const char *p = strstr(s, "\"status\"");
    if (!p) return 0;
    p += 8;
    p += strspn(p, " \t\r\n");
    if (*p++ != ':') return 0;
    p += strspn(p, " \t\r\n\"");
    return p[0] == '0' && !(p[1] >= '0' && p[1] <= '9');
}

static void sleep_ms(long ms)
{
    struct timespec ts = { ms / 1000, ms % 1000 * 1000000L };
    nanosleep(&ts, NULL);
}

/* Engine threads are detached and attach to the VM as daemons, so they never keep the
 * process or the JVM alive. */
static int spawn(void *(*fn)(void *), void *arg)
{
    pthread_t t;
    pthread_attr_t a;
    pthread_attr_init(&a);
    pthread_attr_setdetachstate(&a, PTHREAD_CREATE_DETACHED);
    int r = pthread_create(&t, &a, fn, arg);
    pthread_attr_destroy(&a);
    return r;
}

static int attach_daemon(const char *name)
{
    JNIEnv *env;
    JavaVMAttachArgs args = { JNI_VERSION_1_6, (char *)name, NULL };
    return g_vm && (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, &args) == JNI_OK;
}

struct poll_arg { unsigned gen; char host[256], port[16]; };

/* Poller of GET /engine/notices; ends once g.poll_gen moves on. */
static void *poll_main(void *arg)
{
    struct poll_arg *a = arg;
    int attached = attach_daemon("native-lib auth"), connected = 0, live = 1;
    char *ip = json_esc(a->host);
    while (live && ip) {
        char *key, *path, *body;
        LOCKED(live = a->gen == g.poll_gen; key = url_enc(g.oaid));
        if (!live) { free(key); break; }
        path = key ? str_printf("/engine/notices?client_key=%s", key) : NULL;
        body = path ? http_req(a->host, a->port, path, NULL) : NULL;
        LOCKED(live = a->gen == g.poll_gen);
        if (live && body) {
            if (!connected)
                POST_EVENTF("{\"func\":\"onLoginServerConnected\",\"result\":{\"ip\":\"%s\",\"port\":%d}}", ip, atoi(a->port));
            connected = 1;
            for (char *line = body, *next; line; line = next) {
                if ((next = strchr(line, '\n'))) *next++ = 0;
                size_t n = strlen(line);
                if (n && line[n - 1] == '\r') line[--n] = 0;
                char *esc = n ? json_esc(line) : NULL;
                if (esc) POST_EVENTF("{\"func\":\"onLoginServerNotifyInfo\",\"result\":{\"sJson\":\"%s\"}}", esc);
                free(esc);
            }
        } else if (live && connected) {
            POST_EVENTF("{\"func\":\"onLoginServerDisConnected\",\"result\":{\"ip\":\"%s\",\"port\":%d}}", ip, atoi(a->port));
            connected = 0;
        }
        free(body);
        free(path);
        free(key);
        if (live) sleep_ms(300);
    }
    free(ip);
    free(a);
    if (attached) (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

struct acc_arg { unsigned gen; int gameid, userid, area_id; char *token; };

static int acc_live(unsigned gen)
{
    int r;
    LOCKED(r = gen == g.acc_gen);
    return r;
}

/* One speedup: steps 1..3, POST /engine/auth, result event; silent once g.acc_gen moves on. */
static void *acc_main(void *arg)
{
    struct acc_arg *a = arg;
    int attached = attach_daemon("native-lib speedup"), step, ok, live;
    char host[256], port[16], *key, *req = NULL, *body = NULL, *res;
    for (step = 1; step <= 3 && acc_live(a->gen); step++) {
        POST_EVENTF("{\"func\":\"onAccSpeedupStep\",\"result\":{\"nStep\":%d}}", step);
        sleep_ms(50);
    }
    if (step > 3) {
        char *tok = json_esc(a->token);
        LOCKED(memcpy(host, g.host, sizeof host); memcpy(port, g.port, sizeof port); key = json_esc(g.oaid));
        if (tok && key)
            req = str_printf("{\"gameid\":%d,\"userid\":%d,\"area_id\":%d,\"token\":\"%s\",\"client_key\":\"%s\"}",
                             a->gameid, a->userid, a->area_id, tok, key);
        body = req ? http_req(host, port, "/engine/auth", req) : NULL;
        ok = body && status_ok(body);
        res = json_esc(body ? body : "{\"status\":\"-1\",\"msg\":\"无法连接加速服务器\"}");
        LOCKED(if ((live = a->gen == g.acc_gen)) g.status = ok ? 2 : 0);
        if (live && res) POST_EVENTF("{\"func\":\"onResultAccDoSpeedupGame\",\"result\":{\"sJson\":\"%s\"}}", res);
        free(res);
        free(body);
        free(req);
        free(key);
        free(tok);
    }
    free(a->token);
    free(a);
    if (attached) (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    (void)reserved;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    if (!cls) return JNI_ERR;
    g_string_cls = (*env)->NewGlobalRef(env, cls);
    g_string_getbytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    g_string_init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    (*env)->DeleteLocalRef(env, cls);
    if (!g_string_cls || !g_string_getbytes || !g_string_init) return JNI_ERR;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

/* ---- engine lifecycle and events -------------------------------------- */

JNIEXPORT jint FN(InitLooper)(JNIEnv *env, jobject self) { return 0; }

JNIEXPORT void FN(AccSetEventHandle)(JNIEnv *env, jobject self, jobject obj)
{
    jobject ref = obj ? (*env)->NewGlobalRef(env, obj) : NULL, old;
    LOCKED(old = g.handler; g.handler = ref);
    if (old) (*env)->DeleteGlobalRef(env, old);
}

/* ---- settings kept as given ------------------------------------------- */

JNIEXPORT void FN(AccSetTunFd)(JNIEnv *env, jobject self, jint fd) { LOCKED(g.tun_fd = fd); }

/* Starts the poller for the first "server" address; the same address again keeps it running. */
JNIEXPORT void FN(AccSetRadiusAddrArray)(JNIEnv *env, jobject self, jstring addrs)
{
    struct poll_arg *a = calloc(1, sizeof *a);
    int start = 0;
    keep_str(env, &g.radius_addrs, addrs);
    pthread_mutex_lock(&g_lock);
    if (a && !find_server(g.radius_addrs, a->host, sizeof a->host, a->port, sizeof a->port)
        && (!g.polling || strcmp(a->host, g.host) || strcmp(a->port, g.port))) {
        memcpy(g.host, a->host, sizeof g.host);
        memcpy(g.port, a->port, sizeof g.port);
        a->gen = ++g.poll_gen;                   /* the old poller, if any, ends */
        start = g.polling = !spawn(poll_main, a);
    }
    pthread_mutex_unlock(&g_lock);
    if (!start) free(a);
}

JNIEXPORT void FN(AccSetConfigContent)(JNIEnv *env, jobject self, jstring content)
{
    keep_str(env, &g.config, content);
}

JNIEXPORT jint FN(AccSetNetworkInfomation)(JNIEnv *env, jobject self, jstring isp, jstring address,
                                           jstring city_country, jstring ip, jstring oaid)
{
    keep_str(env, &g.isp, isp);
    keep_str(env, &g.address, address);
    keep_str(env, &g.city_country, city_country);
    keep_str(env, &g.ip, ip);
    keep_str(env, &g.oaid, oaid);
    return 0;
}

JNIEXPORT void FN(SetUserInfo)(JNIEnv *env, jobject self, jint user_id, jint user_type)
{
    LOCKED(g.user_id = user_id; g.user_type = user_type);
}

JNIEXPORT void FN(EnableMultiPathReadWrite)(JNIEnv *env, jobject self, jboolean enable)
{
    LOCKED(g.multipath = enable != JNI_FALSE);
}

JNIEXPORT void FN(OnCellularNetIdChanged)(JNIEnv *env, jobject self, jint netid) { LOCKED(g.cellular_netid = netid); }

JNIEXPORT void FN(OnWifiNetIdChanged)(JNIEnv *env, jobject self, jint netid) { LOCKED(g.wifi_netid = netid); }

/* ---- engine commands --------------------------------------------------- */

JNIEXPORT jint FN(AccDoSpeedupGame)(JNIEnv *env, jobject self, jint gameid, jint svrid, jint mode, jint nodeid,
                                    jint userid, jint area_id, jstring token, jint tranmethod)
{
    struct acc_arg *a = calloc(1, sizeof *a);
    int r = -1;
    if (!a) return -1;
    *a = (struct acc_arg){ 0, gameid, userid, area_id, jstr_utf8(env, token, NULL) };
    LOCKED(a->gen = ++g.acc_gen; g.status = 1; if (!(r = spawn(acc_main, a))) a = NULL; else g.status = 0);
    if (a) { free(a->token); free(a); }
    return r ? -1 : 0;
}

JNIEXPORT jint FN(AccDoStopGame)(JNIEnv *env, jobject self) { LOCKED(g.acc_gen++; g.status = 0); return 0; }

/* ---- status getters ---------------------------------------------------- */

JNIEXPORT jint FN(AccGetConnectionStatus)(JNIEnv *env, jobject self)
{
    int r;
    LOCKED(r = g.status);
    return r;
}

/* While accelerating, times one GET /engine/echo (rounded up to whole ms). */
JNIEXPORT jstring FN(AccGetProxyEchoTime)(JNIEnv *env, jobject self)
{
    char host[256], port[16], out[80], *body = NULL;
    struct timespec t0, t1;
    int on, ok = 0;
    long ms = 0;
    LOCKED(on = g.status == 2; memcpy(host, g.host, sizeof host); memcpy(port, g.port, sizeof port));
    if (on) {
        clock_gettime(CLOCK_MONOTONIC, &t0);
        body = http_req(host, port, "/engine/echo", NULL);
        clock_gettime(CLOCK_MONOTONIC, &t1);
        if ((ok = body != NULL)) ms = ((t1.tv_sec - t0.tv_sec) * 1000000000L + (t1.tv_nsec - t0.tv_nsec) + 999999) / 1000000;
        free(body);
    }
    snprintf(out, sizeof out, "{\"p_delay\":%ld,\"l_delay\":0,\"p_lost\":\"%s\"}", ms, on && !ok ? "100%" : "0%");
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT void FN(AccLog)(JNIEnv *env, jobject self, jint level, jstring content)
{
    char *s = jstr_utf8(env, content, NULL);
    fprintf(stderr, "[native-lib] %d: %s\n", (int)level, s ? s : "(null)");
    free(s);
}

/* ---- encoding ---------------------------------------------------------- */

JNIEXPORT jstring FN(EncOrDecPostData)(JNIEnv *env, jobject self, jstring data, jboolean enc)
{
    size_t n = 0;
    char *in = enc != JNI_FALSE ? jstr_utf8(env, data, &n) : NULL, *out;
    jstring res = NULL;
    if (!in) return NULL;
    xor_key((unsigned char *)in, n);
    if ((out = b64_enc((unsigned char *)in, n))) res = (*env)->NewStringUTF(env, out);
    free(out);
    free(in);
    return res;
}
