/*
 * native-lib.c - stand-in for libnative-lib, the game-acceleration engine that
 * com.rensania.jni.GameSpeedupImpl loads with System.loadLibrary("native-lib").
 * The real engine (JNI library) is not available; this file replaces it so the
 * app's Java code can run. It implements every `private native` method of
 * GameSpeedupImpl (29 of them), written from the Java callers only.
 *
 * What it does:
 *  - EncOrDecPostData(String data, boolean bEnc) - reversible request encoding:
 *      encode (bEnc == true):
 *        1. b = the UTF-8 bytes of data
 *        2. b[i] ^= KEY[i % 8] for every i, with KEY = the 8 ASCII bytes "rensania"
 *           (0x72 0x65 0x6E 0x73 0x61 0x6E 0x69 0x61), i counting from 0
 *        3. result = standard Base64 of b (RFC 4648 alphabet A-Z a-z 0-9 + /,
 *           '=' padding, no line breaks)
 *      decode (bEnc == false): the reverse - Base64-decode (same rules as
 *        Base64_dec below), XOR with the same cycling key, read the bytes as
 *        UTF-8 (malformed sequences become U+FFFD, as new String(bytes, UTF_8)).
 *        Returns null when the input is not valid Base64.
 *      Java equivalent of decode:
 *        byte[] b = Base64.getDecoder().decode(s);   // getMimeDecoder() if s may hold line breaks
 *        for (int i = 0; i < b.length; i++) b[i] ^= "rensania".getBytes(US_ASCII)[i % 8];
 *        return new String(b, StandardCharsets.UTF_8);
 *  - Base64_enc / Base64_dec: standard alphabet; enc pads with '='.
 *    Base64_url_enc / Base64_url_dec: URL-safe alphabet ('-' and '_' instead of
 *    '+' and '/'); url_enc writes no '=' padding.
 *    All four work on the UTF-8 bytes of the Java String; the decoders return the
 *    decoded bytes read as UTF-8. Decoders accept input with or without '='
 *    padding, skip ASCII whitespace, and return null on any other character,
 *    on data after padding, or on a bad length.
 *    A null String argument gives null from all five calls above.
 *  - Every other call keeps what it is given in static variables (guarded by one
 *    mutex) and answers plainly: status 0 (idle), "" for the String getters, 0 for
 *    the int calls. AccLog prints to stderr.
 *  - AccSetEventHandle keeps a global reference to the CAccEventCbWrapper;
 *    post_event() delivers a {"func":..,"result":{..}} JSON to its
 *    OnEventHappend(String) from any thread (not called yet).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_com_rensania_jni_GameSpeedupImpl_##name
#define LOCKED(stmt) do { pthread_mutex_lock(&g_lock); stmt; pthread_mutex_unlock(&g_lock); } while (0)

static const char KEY[] = "rensania";
static const char B64_STD[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
static const char B64_URL[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

static JavaVM *g_vm;
static jclass g_string_cls;                      /* java/lang/String (global ref) */
static jmethodID g_string_getbytes, g_string_init;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static struct {
    int tun_fd, user_id, user_type, multipath, cellular_netid, wifi_netid, stat_enable;
    char *radius_addrs, *config, *isp, *address, *city_country, *ip, *oaid, *stat_server, *stat_devtype;
    jobject handler;                             /* CAccEventCbWrapper (global ref) */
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

/* Base64 of n bytes with alphabet abc, '=' padding if pad; malloc'd string. */
static char *b64_enc(const unsigned char *in, size_t n, const char *abc, int pad)
{
    char *out = malloc((n + 2) / 3 * 4 + 1), *p = out;
    if (!out) return NULL;
    for (size_t i = 0; i < n; i += 3) {
        unsigned long v = (unsigned long)in[i] << 16
                        | (i + 1 < n ? (unsigned long)in[i + 1] << 8 : 0)
                        | (i + 2 < n ? in[i + 2] : 0);
        *p++ = abc[v >> 18 & 63];
        *p++ = abc[v >> 12 & 63];
        if (i + 1 < n) *p++ = abc[v >> 6 & 63]; else if (pad) *p++ = '=';
        if (i + 2 < n) *p++ = abc[v & 63];      else if (pad) *p++ = '=';
    }
    *p = 0;
    return out;
}

/* Decode Base64 with alphabet abc. '=' padding optional, ASCII whitespace
 * skipped. Returns malloc'd bytes (NUL-terminated) and *outlen, or NULL on bad input. */
static unsigned char *b64_dec(const char *in, size_t n, const char *abc, size_t *outlen)
{
    unsigned char *out = malloc(n / 4 * 3 + 3), *p = out;
    unsigned long v = 0;
    int k = 0, pads = 0;                         /* sextets in current group, '=' seen */
    if (!out) return NULL;
    for (size_t i = 0; i < n; i++) {
        char c = in[i];
        if (c == ' ' || c == '\t' || c == '\r' || c == '\n') continue;
        if (c == '=') { pads++; continue; }
        const char *q = c ? strchr(abc, c) : NULL;
        if (!q || pads) goto bad;                /* unknown char, or data after '=' */
        v = v << 6 | (unsigned long)(q - abc);
        if (++k == 4) {
            *p++ = (unsigned char)(v >> 16); *p++ = (unsigned char)(v >> 8); *p++ = (unsigned char)v;
            k = 0; v = 0;
        }
    }
    if (k == 1 || (pads && (k == 0 || k + pads != 4))) goto bad;
    if (k == 2) *p++ = (unsigned char)(v >> 4);
    if (k == 3) { *p++ = (unsigned char)(v >> 10); *p++ = (unsigned char)(v >> 2); }
    *p = 0;
    *outlen = (size_t)(p - out);
    return out;
bad:
    free(out);
    return NULL;
}

/* Shared body of the Base64 calls: encode or decode the UTF-8 bytes of s. */
static jstring b64_call(JNIEnv *env, jstring s, const char *abc, int enc, int pad)
{
    size_t n = 0, m = 0;
    char *in = jstr_utf8(env, s, &n), *out;
    jstring res = NULL;
    if (!in) return NULL;
    if (enc) {
        if ((out = b64_enc((unsigned char *)in, n, abc, pad))) res = (*env)->NewStringUTF(env, out);
    } else {
        if ((out = (char *)b64_dec(in, n, abc, &m))) res = utf8_jstr(env, out, m);
    }
    free(out);
    free(in);
    return res;
}

/* Hand a JSON event (standard UTF-8) to CAccEventCbWrapper.OnEventHappend(String).
 * Callable from any thread: attaches it to the VM if needed and detaches it again
 * after. Does nothing before JNI_OnLoad or while no handler is set. */
static __attribute__((unused)) void post_event(const char *json)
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

JNIEXPORT void FN(DestoryLooper)(JNIEnv *env, jobject self) { }

JNIEXPORT void FN(AccSetEventHandle)(JNIEnv *env, jobject self, jobject obj)
{
    jobject ref = obj ? (*env)->NewGlobalRef(env, obj) : NULL, old;
    LOCKED(old = g.handler; g.handler = ref);
    if (old) (*env)->DeleteGlobalRef(env, old);
}

/* ---- settings kept as given ------------------------------------------- */

JNIEXPORT void FN(AccSetTunFd)(JNIEnv *env, jobject self, jint fd) { LOCKED(g.tun_fd = fd); }

JNIEXPORT void FN(AccSetRadiusAddrArray)(JNIEnv *env, jobject self, jstring addrs)
{
    keep_str(env, &g.radius_addrs, addrs);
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

JNIEXPORT void FN(AccEnableStatictics)(JNIEnv *env, jobject self, jboolean enable, jstring server, jstring devtype)
{
    LOCKED(g.stat_enable = enable != JNI_FALSE);
    keep_str(env, &g.stat_server, server);
    keep_str(env, &g.stat_devtype, devtype);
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

/* ---- engine commands: accepted, nothing to do -------------------------- */

JNIEXPORT jint FN(AccDoScan)(JNIEnv *env, jobject self, jint gameid, jint svrid, jint mode) { return 0; }

JNIEXPORT jint FN(AccDoSwitchRadiusServer)(JNIEnv *env, jobject self, jstring ip, jint port) { return 0; }

JNIEXPORT jint FN(AccDoSpeedupGame)(JNIEnv *env, jobject self, jint gameid, jint svrid, jint mode, jint nodeid,
                                    jint userid, jint area_id, jstring token, jint tranmethod) { return 0; }

JNIEXPORT jint FN(AccDoStopGame)(JNIEnv *env, jobject self) { return 0; }

JNIEXPORT jint FN(AccUpdateGameList)(JNIEnv *env, jobject self, jstring game_list_xml) { return 0; }

/* ---- status getters ---------------------------------------------------- */

JNIEXPORT jint FN(AccGetConnectionStatus)(JNIEnv *env, jobject self) { return 0; /* idle */ }

JNIEXPORT jstring FN(AccGetLastError)(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, ""); }

JNIEXPORT jstring FN(AccGetProxyEchoTime)(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, ""); }

JNIEXPORT jstring FN(AccGetSpeedInfo)(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, ""); }

JNIEXPORT jstring FN(AccGetCurrentProxyInfo)(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, ""); }

JNIEXPORT jstring FN(AccGetCurrentCN2Info)(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, ""); }

JNIEXPORT void FN(AccLog)(JNIEnv *env, jobject self, jint level, jstring content)
{
    char *s = jstr_utf8(env, content, NULL);
    fprintf(stderr, "[native-lib] %d: %s\n", (int)level, s ? s : "(null)");
    free(s);
}

/* ---- encoding ---------------------------------------------------------- */

JNIEXPORT jstring FN(EncOrDecPostData)(JNIEnv *env, jobject self, jstring data, jboolean enc)
{
    size_t n = 0, m = 0;
    char *in = jstr_utf8(env, data, &n), *out;
    unsigned char *raw;
    jstring res = NULL;
    if (!in) return NULL;
    if (enc != JNI_FALSE) {
        xor_key((unsigned char *)in, n);
        if ((out = b64_enc((unsigned char *)in, n, B64_STD, 1))) res = (*env)->NewStringUTF(env, out);
        free(out);
    } else if ((raw = b64_dec(in, n, B64_STD, &m))) {
        xor_key(raw, m);
        res = utf8_jstr(env, raw, m);
        free(raw);
    }
    free(in);
    return res;
}

JNIEXPORT jstring FN(Base64_1enc)(JNIEnv *env, jobject self, jstring s) { return b64_call(env, s, B64_STD, 1, 1); }

JNIEXPORT jstring FN(Base64_1dec)(JNIEnv *env, jobject self, jstring s) { return b64_call(env, s, B64_STD, 0, 0); }

JNIEXPORT jstring FN(Base64_1url_1enc)(JNIEnv *env, jobject self, jstring s) { return b64_call(env, s, B64_URL, 1, 0); }

JNIEXPORT jstring FN(Base64_1url_1dec)(JNIEnv *env, jobject self, jstring s) { return b64_call(env, s, B64_URL, 0, 0); }
