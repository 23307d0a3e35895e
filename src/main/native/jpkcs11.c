/*
 * jpkcs11: the native half of com.lordara.pkcs.pkcs11.jni.PKCS11JNIImpl and of
 * Device.setMutexMethod. Each C_* native forwards to the PKCS#11 module loaded by
 * PKCS11JNIImpl.a(path); results come back as the com.lordara.pkcs.pkcs11.data.CK_* objects, and
 * a return value other than CKR_OK is thrown as PKCS11Exception(long rv).
 *
 * PKCS11JNIImpl has no field for a native pointer, so loaded modules are kept in a table keyed by
 * the absolute path that the object stores in its libPath field.
 */
#include <jni.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include "cryptoki.h"

#define PKG "com/lordara/pkcs/pkcs11/"
#define DATA PKG "data/"

/* ---- loaded modules ---------------------------------------------------------------------- */

typedef struct module {
    char *path;
    void *handle;
    CK_FUNCTION_LIST_PTR fl;
    struct module *next;
} module;

static module *modules;
static pthread_mutex_t modules_lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *jvm;
static jobject mutex_method; /* global ref to the MutexMethod given to Device.a, or NULL */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    jvm = vm;
    return JNI_VERSION_1_6;
}

/* ---- errors ------------------------------------------------------------------------------- */

static void throw_rv(JNIEnv *env, CK_RV rv)
{
    jclass c = (*env)->FindClass(env, PKG "PKCS11Exception");
    if (c == NULL) return;
    jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(J)V");
    jobject e = (*env)->NewObject(env, c, m, (jlong) rv);
    if (e != NULL) (*env)->Throw(env, (jthrowable) e);
}

static void throw_msg(JNIEnv *env, const char *msg)
{
    jclass c = (*env)->FindClass(env, PKG "PKCS11Exception");
    if (c != NULL) (*env)->ThrowNew(env, c, msg);
}

/* Throws rv unless it is CKR_OK; returns non-zero when it threw. */
static int failed(JNIEnv *env, CK_RV rv)
{
    if (rv == CKR_OK) return 0;
    throw_rv(env, rv);
    return 1;
}

/* The function list of the module this PKCS11JNIImpl was built for, or NULL with an exception. */
static CK_FUNCTION_LIST_PTR functions(JNIEnv *env, jobject self)
{
    jclass c = (*env)->GetObjectClass(env, self);
    jfieldID f = (*env)->GetFieldID(env, c, "libPath", "Ljava/lang/String;");
    if (f == NULL) return NULL;
    jstring js = (jstring) (*env)->GetObjectField(env, self, f);
    if (js == NULL) {
        throw_msg(env, "PKCS#11 module not loaded");
        return NULL;
    }
    const char *path = (*env)->GetStringUTFChars(env, js, NULL);
    if (path == NULL) return NULL;
    CK_FUNCTION_LIST_PTR fl = NULL;
    pthread_mutex_lock(&modules_lock);
    for (module *m = modules; m != NULL; m = m->next)
        if (strcmp(m->path, path) == 0) { fl = m->fl; break; }
    pthread_mutex_unlock(&modules_lock);
    (*env)->ReleaseStringUTFChars(env, js, path);
    if (fl == NULL) throw_msg(env, "PKCS#11 module not loaded");
    return fl;
}

#define FL(ret) CK_FUNCTION_LIST_PTR f = functions(env, self); if (f == NULL) return ret

/* ---- Java <-> C conversion ---------------------------------------------------------------- */

/* Copies len bytes of a from off into a new buffer (at least one byte); NULL with an exception. */
static CK_BYTE_PTR in_bytes(JNIEnv *env, jbyteArray a, jint off, jint len)
{
    if (len < 0) { throw_rv(env, CKR_ARGUMENTS_BAD); return NULL; }
    CK_BYTE_PTR b = malloc(len > 0 ? (size_t) len : 1);
    if (b == NULL) { throw_rv(env, CKR_HOST_MEMORY); return NULL; }
    if (a != NULL && len > 0) {
        (*env)->GetByteArrayRegion(env, a, off, len, (jbyte *) b);
        if ((*env)->ExceptionCheck(env)) { free(b); return NULL; }
    }
    return b;
}

static jbyteArray new_bytes(JNIEnv *env, const CK_BYTE *b, CK_ULONG len)
{
    jbyteArray a = (*env)->NewByteArray(env, (jsize) len);
    if (a != NULL && len > 0) (*env)->SetByteArrayRegion(env, a, 0, (jsize) len, (const jbyte *) b);
    return a;
}

static jlongArray new_longs(JNIEnv *env, const CK_ULONG *v, CK_ULONG n)
{
    jlongArray a = (*env)->NewLongArray(env, (jsize) n);
    if (a == NULL) return NULL;
    for (CK_ULONG i = 0; i < n; i++) {
        jlong x = (jlong) v[i];
        (*env)->SetLongArrayRegion(env, a, (jsize) i, 1, &x);
    }
    return a;
}

static jobject new_object(JNIEnv *env, const char *cls, jclass *c)
{
    *c = (*env)->FindClass(env, cls);
    if (*c == NULL) return NULL;
    jmethodID m = (*env)->GetMethodID(env, *c, "<init>", "()V");
    return m == NULL ? NULL : (*env)->NewObject(env, *c, m);
}

static void set_long(JNIEnv *env, jobject o, jclass c, const char *name, CK_ULONG v)
{
    (*env)->SetLongField(env, o, (*env)->GetFieldID(env, c, name, "J"), (jlong) v);
}

static void set_bytes(JNIEnv *env, jobject o, jclass c, const char *name, const CK_BYTE *b, CK_ULONG n)
{
    jbyteArray a = new_bytes(env, b, n);
    (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, name, "[B"), a);
}

static void set_version(JNIEnv *env, jobject o, jclass c, const char *name, CK_VERSION v)
{
    jclass vc;
    jobject vo = new_object(env, DATA "CK_VERSION", &vc);
    if (vo == NULL) return;
    (*env)->SetByteField(env, vo, (*env)->GetFieldID(env, vc, "major", "B"), (jbyte) v.major);
    (*env)->SetByteField(env, vo, (*env)->GetFieldID(env, vc, "minor", "B"), (jbyte) v.minor);
    (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, name, "L" DATA "CK_VERSION;"), vo);
}

static int is_a(JNIEnv *env, jobject o, const char *cls)
{
    jclass c = (*env)->FindClass(env, cls);
    return c != NULL && (*env)->IsInstanceOf(env, o, c);
}

/* Copies the bytes of a Java byte[] into a new buffer; *len gets its length. */
static CK_BYTE_PTR array_bytes(JNIEnv *env, jbyteArray a, CK_ULONG *len)
{
    jint n = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
    *len = (CK_ULONG) n;
    return in_bytes(env, a, 0, n);
}

/*
 * Converts a Java attribute value to its C form: Long -> CK_ULONG, Boolean -> CK_BBOOL,
 * String -> UTF-8 bytes, CK_DATE -> CK_DATE, byte[] -> bytes, null -> no value.
 */
static int value_to_c(JNIEnv *env, jobject v, CK_VOID_PTR *p, CK_ULONG *len)
{
    *p = NULL;
    *len = 0;
    if (v == NULL) return 1;
    if (is_a(env, v, "java/lang/Long")) {
        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, v), "longValue", "()J");
        CK_ULONG *u = malloc(sizeof(CK_ULONG));
        if (u == NULL) { throw_rv(env, CKR_HOST_MEMORY); return 0; }
        *u = (CK_ULONG) (*env)->CallLongMethod(env, v, m);
        *p = u;
        *len = sizeof(CK_ULONG);
    } else if (is_a(env, v, "java/lang/Boolean")) {
        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, v), "booleanValue", "()Z");
        CK_BBOOL *b = malloc(1);
        if (b == NULL) { throw_rv(env, CKR_HOST_MEMORY); return 0; }
        *b = (*env)->CallBooleanMethod(env, v, m) ? 1 : 0;
        *p = b;
        *len = 1;
    } else if (is_a(env, v, "java/lang/String")) {
        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, v), "getBytes", "(Ljava/lang/String;)[B");
        jbyteArray a = (jbyteArray) (*env)->CallObjectMethod(env, v, m, (*env)->NewStringUTF(env, "UTF-8"));
        if ((*env)->ExceptionCheck(env)) return 0;
        *p = array_bytes(env, a, len);
    } else if (is_a(env, v, DATA "CK_DATE")) {
        jclass c = (*env)->GetObjectClass(env, v);
        CK_DATE *d = malloc(sizeof(CK_DATE));
        if (d == NULL) { throw_rv(env, CKR_HOST_MEMORY); return 0; }
        memset(d, '0', sizeof(CK_DATE));
        const char *names[] = { "year", "month", "day" };
        CK_CHAR *dst[] = { d->year, d->month, d->day };
        jint max[] = { 4, 2, 2 };
        for (int i = 0; i < 3; i++) {
            jbyteArray a = (jbyteArray) (*env)->GetObjectField(env, v, (*env)->GetFieldID(env, c, names[i], "[B"));
            jint n = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
            if (n > max[i]) n = max[i];
            if (n > 0) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) dst[i]);
        }
        *p = d;
        *len = sizeof(CK_DATE);
    } else if (is_a(env, v, "[B")) {
        *p = array_bytes(env, (jbyteArray) v, len);
    } else {
        throw_rv(env, CKR_ATTRIBUTE_VALUE_INVALID);
        return 0;
    }
    return !(*env)->ExceptionCheck(env);
}

static void free_template(CK_ATTRIBUTE_PTR t, CK_ULONG n)
{
    if (t == NULL) return;
    for (CK_ULONG i = 0; i < n; i++) free(t[i].pValue);
    free(t);
}

/* Builds a C template from a CK_ATTRIBUTE[]; null elements are skipped. Returns 0 with an exception. */
static int template_to_c(JNIEnv *env, jobjectArray a, CK_ATTRIBUTE_PTR *t, CK_ULONG *n)
{
    *t = NULL;
    *n = 0;
    if (a == NULL) return 1;
    jsize len = (*env)->GetArrayLength(env, a);
    *t = calloc(len > 0 ? (size_t) len : 1, sizeof(CK_ATTRIBUTE));
    if (*t == NULL) { throw_rv(env, CKR_HOST_MEMORY); return 0; }
    jclass c = (*env)->FindClass(env, DATA "CK_ATTRIBUTE");
    if (c == NULL) { free(*t); *t = NULL; return 0; }
    jfieldID ft = (*env)->GetFieldID(env, c, "type", "J");
    jfieldID fv = (*env)->GetFieldID(env, c, "value", "Ljava/lang/Object;");
    for (jsize i = 0; i < len; i++) {
        jobject o = (*env)->GetObjectArrayElement(env, a, i);
        if (o == NULL) continue;
        CK_ATTRIBUTE_PTR at = &(*t)[*n];
        at->type = (CK_ULONG) (*env)->GetLongField(env, o, ft);
        (*n)++;
        jobject v = (*env)->GetObjectField(env, o, fv);
        if (!value_to_c(env, v, &at->pValue, &at->ulValueLen)) {
            free_template(*t, *n);
            *t = NULL;
            return 0;
        }
        (*env)->DeleteLocalRef(env, v);
        (*env)->DeleteLocalRef(env, o);
    }
    return 1;
}

/* Fills a C mechanism from a CK_MECHANISM; the parameter is null, a byte[] or a Long. */
static int mechanism_to_c(JNIEnv *env, jobject jm, CK_MECHANISM *m)
{
    memset(m, 0, sizeof(*m));
    if (jm == NULL) { throw_rv(env, CKR_ARGUMENTS_BAD); return 0; }
    jclass c = (*env)->GetObjectClass(env, jm);
    m->mechanism = (CK_ULONG) (*env)->GetLongField(env, jm, (*env)->GetFieldID(env, c, "type", "J"));
    jobject p = (*env)->GetObjectField(env, jm, (*env)->GetFieldID(env, c, "param", "Ljava/lang/Object;"));
    if (p != NULL && !is_a(env, p, "[B") && !is_a(env, p, "java/lang/Long")) {
        throw_rv(env, CKR_MECHANISM_PARAM_INVALID);
        return 0;
    }
    return value_to_c(env, p, &m->pParameter, &m->ulParameterLen);
}

static int in_list(CK_ULONG t, const CK_ULONG *list, size_t n)
{
    for (size_t i = 0; i < n; i++) if (list[i] == t) return 1;
    return 0;
}

static const CK_ULONG ulong_types[] = {
    0x0, 0x80, 0x87, 0x100, 0x121, 0x133, 0x134, 0x160, 0x161, 0x166, 0x201, 0x300
};
static const CK_ULONG bool_types[] = {
    0x1, 0x2, 0x86, 0x103, 0x104, 0x105, 0x106, 0x107, 0x108, 0x109, 0x10A, 0x10B, 0x10C,
    0x162, 0x163, 0x164, 0x165, 0x170, 0x171, 0x172, 0x200, 0x202, 0x210, 0x301, 0x302
};
#define N(a) (sizeof(a) / sizeof((a)[0]))

static jobject box(JNIEnv *env, const char *cls, const char *sig, jvalue v)
{
    jclass c = (*env)->FindClass(env, cls);
    jmethodID m = (*env)->GetMethodID(env, c, "<init>", sig);
    return (*env)->NewObjectA(env, c, m, &v);
}

/*
 * The Java value of a C attribute: Long for ulong attributes, Boolean for CK_BBOOL ones, String for
 * CKA_LABEL and CKA_APPLICATION, CK_DATE for the dates (null when empty), byte[] for the rest.
 */
static jobject value_to_java(JNIEnv *env, CK_ATTRIBUTE_PTR a)
{
    CK_ULONG t = a->type;
    const CK_BYTE *b = a->pValue;
    jvalue v;
    if (in_list(t, ulong_types, N(ulong_types)) && a->ulValueLen == sizeof(CK_ULONG)) {
        v.j = (jlong) *(CK_ULONG *) b;
        return box(env, "java/lang/Long", "(J)V", v);
    }
    if (in_list(t, bool_types, N(bool_types)) && a->ulValueLen == 1) {
        v.z = b[0] ? JNI_TRUE : JNI_FALSE;
        return box(env, "java/lang/Boolean", "(Z)V", v);
    }
    if (t == 0x3 || t == 0x10) {
        jclass c = (*env)->FindClass(env, "java/lang/String");
        jmethodID m = (*env)->GetMethodID(env, c, "<init>", "([BLjava/lang/String;)V");
        return (*env)->NewObject(env, c, m, new_bytes(env, b, a->ulValueLen), (*env)->NewStringUTF(env, "UTF-8"));
    }
    if (t == 0x110 || t == 0x111) {
        if (a->ulValueLen < sizeof(CK_DATE)) return NULL;
        const CK_DATE *d = (const CK_DATE *) b;
        jclass c;
        jobject o = new_object(env, DATA "CK_DATE", &c);
        if (o == NULL) return NULL;
        set_bytes(env, o, c, "year", d->year, 4);
        set_bytes(env, o, c, "month", d->month, 2);
        set_bytes(env, o, c, "day", d->day, 2);
        return o;
    }
    return new_bytes(env, b, a->ulValueLen);
}

/* ---- data in, data out -------------------------------------------------------------------- */

typedef CK_RV (*inout_fn)(CK_SESSION_HANDLE, CK_BYTE_PTR, CK_ULONG, CK_BYTE_PTR, CK_ULONG_PTR);
typedef CK_RV (*final_fn)(CK_SESSION_HANDLE, CK_BYTE_PTR, CK_ULONG_PTR);

static CK_RV call(inout_fn io, final_fn fi, CK_SESSION_HANDLE h, CK_BYTE_PTR in, jint len,
                  CK_BYTE_PTR out, CK_ULONG_PTR outLen)
{
    return io != NULL ? io(h, in, (CK_ULONG) len, out, outLen) : fi(h, out, outLen);
}

/*
 * Runs an encrypt/decrypt/sign/digest step (io) or final step (fi). With out == NULL it asks the
 * module for the length, runs the step into a buffer of that size and stores a new array in
 * *result; otherwise it writes into out from outOff and returns the number of bytes written.
 */
static jlong run(JNIEnv *env, inout_fn io, final_fn fi, CK_SESSION_HANDLE h,
                 jbyteArray in, jint off, jint len, jbyteArray out, jint outOff, jbyteArray *result)
{
    CK_BYTE_PTR inb = NULL, outb = NULL;
    CK_ULONG n = 0;
    jlong ret = 0;
    if (io != NULL && (inb = in_bytes(env, in, off, len)) == NULL) return 0;
    if (out == NULL) {
        if (failed(env, call(io, fi, h, inb, len, NULL, &n))) goto done;
    } else {
        jint cap = (*env)->GetArrayLength(env, out) - outOff;
        if (outOff < 0 || cap < 0) { throw_rv(env, CKR_ARGUMENTS_BAD); goto done; }
        n = (CK_ULONG) cap;
    }
    outb = malloc(n > 0 ? n : 1);
    if (outb == NULL) { throw_rv(env, CKR_HOST_MEMORY); goto done; }
    if (failed(env, call(io, fi, h, inb, len, outb, &n))) goto done;
    if (out == NULL) *result = new_bytes(env, outb, n);
    else (*env)->SetByteArrayRegion(env, out, outOff, (jsize) n, (jbyte *) outb);
    ret = (jlong) n;
done:
    free(inb);
    free(outb);
    return ret;
}

static jbyteArray run_new(JNIEnv *env, inout_fn io, final_fn fi, jlong h, jbyteArray in, jint off, jint len)
{
    jbyteArray result = NULL;
    run(env, io, fi, (CK_SESSION_HANDLE) h, in, off, len, NULL, 0, &result);
    return result;
}

/* Passes len bytes of data to an update step that returns nothing (sign, verify, digest). */
static void run_update(JNIEnv *env, CK_RV (*fn)(CK_SESSION_HANDLE, CK_BYTE_PTR, CK_ULONG),
                       jlong h, jbyteArray data, jint off, jint len)
{
    CK_BYTE_PTR b = in_bytes(env, data, off, len);
    if (b == NULL) return;
    failed(env, fn((CK_SESSION_HANDLE) h, b, (CK_ULONG) len));
    free(b);
}

/* Starts an operation with a mechanism and a key (sign, verify, encrypt, decrypt). */
static void run_init(JNIEnv *env, CK_RV (*fn)(CK_SESSION_HANDLE, CK_MECHANISM_PTR, CK_OBJECT_HANDLE),
                     jlong h, jobject jm, jlong key)
{
    CK_MECHANISM m;
    if (!mechanism_to_c(env, jm, &m)) return;
    failed(env, fn((CK_SESSION_HANDLE) h, &m, (CK_OBJECT_HANDLE) key));
    free(m.pParameter);
}

/* ---- mutex callbacks ---------------------------------------------------------------------- */

static JNIEnv *callback_env(void)
{
    JNIEnv *env = NULL;
    if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    return env;
}

/* Calls a MutexMethod method; a PKCS11Exception becomes its code, any other throwable GENERAL_ERROR. */
static CK_RV call_mutex_in_frame(JNIEnv *env, const char *name, const char *sig, jobject arg, jobject *result)
{
    jobject mm = mutex_method;
    if (mm == NULL) return CKR_GENERAL_ERROR;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, mm), name, sig);
    if (m == NULL) { (*env)->ExceptionClear(env); return CKR_GENERAL_ERROR; }
    jobject r = NULL;
    if (result != NULL) r = (*env)->CallObjectMethod(env, mm, m);
    else (*env)->CallVoidMethod(env, mm, m, arg);
    jthrowable e = (*env)->ExceptionOccurred(env);
    if (e != NULL) {
        (*env)->ExceptionClear(env);
        CK_RV rv = CKR_GENERAL_ERROR;
        jclass pc = (*env)->FindClass(env, PKG "PKCS11Exception");
        if (pc != NULL && (*env)->IsInstanceOf(env, e, pc)) {
            jlong code = (*env)->CallLongMethod(env, e, (*env)->GetMethodID(env, pc, "getErrorCode", "()J"));
            if (code >= 0) rv = (CK_RV) code;
        }
        (*env)->ExceptionClear(env);
        return rv;
    }
    if (result != NULL) *result = r;
    return CKR_OK;
}

/* The call runs in a local frame of its own, so the module's many callbacks leave no references. */
static CK_RV call_mutex(const char *name, const char *sig, jobject arg, jobject *result)
{
    JNIEnv *env = callback_env();
    if (env == NULL || (*env)->PushLocalFrame(env, 8) != 0) return CKR_GENERAL_ERROR;
    jobject r = NULL;
    CK_RV rv = call_mutex_in_frame(env, name, sig, arg, result != NULL ? &r : NULL);
    r = (*env)->PopLocalFrame(env, r);
    if (result != NULL) *result = r;
    return rv;
}

/*
 * The handle the module gets: a malloc'ed block that holds the MutexMethod's object. A module that
 * still holds mutexes at exit may free them with its own defaults (SoftHSM2 calls
 * pthread_mutex_destroy and free on them), so the block starts with a zeroed pthread mutex.
 */
typedef struct {
    pthread_mutex_t os;
    jobject ref;
} mutex_handle;

static CK_RV create_mutex(CK_VOID_PTR_PTR pp)
{
    jobject o = NULL;
    CK_RV rv = call_mutex("createMutex", "()Ljava/lang/Object;", NULL, &o);
    if (rv != CKR_OK) return rv;
    mutex_handle *h = calloc(1, sizeof(mutex_handle));
    if (h != NULL) h->ref = (*callback_env())->NewGlobalRef(callback_env(), o);
    (*callback_env())->DeleteLocalRef(callback_env(), o);
    if (h == NULL) return CKR_HOST_MEMORY;
    *pp = h;
    return CKR_OK;
}

static CK_RV destroy_mutex(CK_VOID_PTR p)
{
    mutex_handle *h = p;
    CK_RV rv = call_mutex("destroyMutex", "(Ljava/lang/Object;)V", h != NULL ? h->ref : NULL, NULL);
    if (rv == CKR_OK && h != NULL) {
        (*callback_env())->DeleteGlobalRef(callback_env(), h->ref);
        free(h);
    }
    return rv;
}

static CK_RV lock_mutex(CK_VOID_PTR p)
{
    return call_mutex("lockMutex", "(Ljava/lang/Object;)V", p != NULL ? ((mutex_handle *) p)->ref : NULL, NULL);
}

static CK_RV unlock_mutex(CK_VOID_PTR p)
{
    return call_mutex("unlockMutex", "(Ljava/lang/Object;)V", p != NULL ? ((mutex_handle *) p)->ref : NULL, NULL);
}

/* ---- Device ------------------------------------------------------------------------------- */

/* Device.a(MutexMethod): the callbacks the next C_Initialize hands to the module (null: none). */
JNIEXPORT void JNICALL Java_com_lordara_pkcs_pkcs11_Device_a(JNIEnv *env, jclass cls, jobject method)
{
    jobject old = mutex_method;
    mutex_method = method != NULL ? (*env)->NewGlobalRef(env, method) : NULL;
    if (old != NULL) (*env)->DeleteGlobalRef(env, old);
}

/* ---- PKCS11JNIImpl ------------------------------------------------------------------------ */

#define JNI(name) JNICALL Java_com_lordara_pkcs_pkcs11_jni_PKCS11JNIImpl_##name

/* a(String): dlopen the module and fetch its function list, under the path's absolute form. */
JNIEXPORT void JNI(a)(JNIEnv *env, jobject self, jstring jpath)
{
    if (jpath == NULL) { throw_msg(env, "PKCS#11 module path is null"); return; }
    jclass fc = (*env)->FindClass(env, "java/io/File");
    jobject file = (*env)->NewObject(env, fc, (*env)->GetMethodID(env, fc, "<init>", "(Ljava/lang/String;)V"), jpath);
    if (file == NULL) return;
    jstring jabs = (jstring) (*env)->CallObjectMethod(env, file,
        (*env)->GetMethodID(env, fc, "getAbsolutePath", "()Ljava/lang/String;"));
    if (jabs == NULL || (*env)->ExceptionCheck(env)) return;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    const char *abs = (*env)->GetStringUTFChars(env, jabs, NULL);
    pthread_mutex_lock(&modules_lock);
    module *m;
    for (m = modules; m != NULL; m = m->next)
        if (strcmp(m->path, abs) == 0) break;
    if (m == NULL) {
        void *h = dlopen(path, RTLD_NOW | RTLD_LOCAL);
        if (h == NULL) {
            throw_msg(env, dlerror());
        } else {
            CK_C_GetFunctionList gfl = (CK_C_GetFunctionList) dlsym(h, "C_GetFunctionList");
            CK_FUNCTION_LIST_PTR fl = NULL;
            if (gfl == NULL) {
                throw_msg(env, "C_GetFunctionList not found in the PKCS#11 module");
                dlclose(h);
            } else if (failed(env, gfl(&fl)) || fl == NULL) {
                if (!(*env)->ExceptionCheck(env)) throw_rv(env, CKR_GENERAL_ERROR);
                dlclose(h);
            } else if ((m = calloc(1, sizeof(module))) == NULL || (m->path = strdup(abs)) == NULL) {
                free(m);
                throw_rv(env, CKR_HOST_MEMORY);
                dlclose(h);
            } else {
                m->handle = h;
                m->fl = fl;
                m->next = modules;
                modules = m;
            }
        }
    }
    pthread_mutex_unlock(&modules_lock);
    (*env)->ReleaseStringUTFChars(env, jabs, abs);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
}

/*
 * With a MutexMethod set (Device.setMutexMethod), the module gets its four callbacks; otherwise
 * doLocking asks it to use the operating system's locks, and false passes no arguments.
 */
JNIEXPORT void JNI(C_1Initialize)(JNIEnv *env, jobject self, jboolean doLocking)
{
    FL();
    CK_C_INITIALIZE_ARGS args;
    memset(&args, 0, sizeof(args));
    if (mutex_method != NULL) {
        args.CreateMutex = create_mutex;
        args.DestroyMutex = destroy_mutex;
        args.LockMutex = lock_mutex;
        args.UnlockMutex = unlock_mutex;
    } else if (doLocking) {
        args.flags = CKF_OS_LOCKING_OK;
    }
    failed(env, f->C_Initialize(mutex_method != NULL || doLocking ? &args : NULL));
}

JNIEXPORT void JNI(C_1Finalize)(JNIEnv *env, jobject self)
{
    FL();
    failed(env, f->C_Finalize(NULL));
}

JNIEXPORT jobject JNI(C_1GetInfo)(JNIEnv *env, jobject self)
{
    FL(NULL);
    CK_INFO i;
    if (failed(env, f->C_GetInfo(&i))) return NULL;
    jclass c;
    jobject o = new_object(env, DATA "CK_INFO", &c);
    if (o == NULL) return NULL;
    set_version(env, o, c, "cryptokiVersion", i.cryptokiVersion);
    set_bytes(env, o, c, "manufacturerID", i.manufacturerID, 32);
    set_long(env, o, c, "flags", i.flags);
    set_bytes(env, o, c, "libraryDescription", i.libraryDescription, 32);
    set_version(env, o, c, "libraryVersion", i.libraryVersion);
    return o;
}

JNIEXPORT jlongArray JNI(C_1GetSlotList)(JNIEnv *env, jobject self, jboolean tokenPresent)
{
    FL(NULL);
    CK_ULONG n = 0;
    if (failed(env, f->C_GetSlotList(tokenPresent ? 1 : 0, NULL, &n))) return NULL;
    CK_SLOT_ID *ids = calloc(n + 1, sizeof(CK_SLOT_ID));
    if (ids == NULL) { throw_rv(env, CKR_HOST_MEMORY); return NULL; }
    jlongArray a = NULL;
    if (!failed(env, f->C_GetSlotList(tokenPresent ? 1 : 0, ids, &n))) a = new_longs(env, ids, n);
    free(ids);
    return a;
}

JNIEXPORT jobject JNI(C_1GetSlotInfo)(JNIEnv *env, jobject self, jlong slot)
{
    FL(NULL);
    CK_SLOT_INFO i;
    if (failed(env, f->C_GetSlotInfo((CK_SLOT_ID) slot, &i))) return NULL;
    jclass c;
    jobject o = new_object(env, DATA "CK_SLOT_INFO", &c);
    if (o == NULL) return NULL;
    set_bytes(env, o, c, "slotDescription", i.slotDescription, 64);
    set_bytes(env, o, c, "manufacturerID", i.manufacturerID, 32);
    set_long(env, o, c, "flags", i.flags);
    set_version(env, o, c, "hardwareVersion", i.hardwareVersion);
    set_version(env, o, c, "firmwareVersion", i.firmwareVersion);
    return o;
}

JNIEXPORT jobject JNI(C_1GetTokenInfo)(JNIEnv *env, jobject self, jlong slot)
{
    FL(NULL);
    CK_TOKEN_INFO i;
    if (failed(env, f->C_GetTokenInfo((CK_SLOT_ID) slot, &i))) return NULL;
    jclass c;
    jobject o = new_object(env, DATA "CK_TOKEN_INFO", &c);
    if (o == NULL) return NULL;
    set_bytes(env, o, c, "label", i.label, 32);
    set_bytes(env, o, c, "manufacturerID", i.manufacturerID, 32);
    set_bytes(env, o, c, "model", i.model, 16);
    set_bytes(env, o, c, "serialNumber", i.serialNumber, 16);
    set_long(env, o, c, "flags", i.flags);
    set_long(env, o, c, "ulMaxSessionCount", i.ulMaxSessionCount);
    set_long(env, o, c, "ulSessionCount", i.ulSessionCount);
    set_long(env, o, c, "ulMaxRwSessionCount", i.ulMaxRwSessionCount);
    set_long(env, o, c, "ulRwSessionCount", i.ulRwSessionCount);
    set_long(env, o, c, "ulMaxPinLen", i.ulMaxPinLen);
    set_long(env, o, c, "ulMinPinLen", i.ulMinPinLen);
    set_long(env, o, c, "ulTotalPublicMemory", i.ulTotalPublicMemory);
    set_long(env, o, c, "ulFreePublicMemory", i.ulFreePublicMemory);
    set_long(env, o, c, "ulTotalPrivateMemory", i.ulTotalPrivateMemory);
    set_long(env, o, c, "ulFreePrivateMemory", i.ulFreePrivateMemory);
    set_version(env, o, c, "hardwareVersion", i.hardwareVersion);
    set_version(env, o, c, "firmwareVersion", i.firmwareVersion);
    set_bytes(env, o, c, "utcTime", i.utcTime, 16);
    return o;
}

/* The label is blank-padded to the 32 bytes the standard fixes. */
JNIEXPORT void JNI(C_1InitToken)(JNIEnv *env, jobject self, jlong slot, jbyteArray pin, jbyteArray label)
{
    FL();
    CK_ULONG pinLen, labelLen;
    CK_UTF8CHAR padded[32];
    CK_BYTE_PTR p = array_bytes(env, pin, &pinLen);
    if (p == NULL) return;
    CK_BYTE_PTR l = array_bytes(env, label, &labelLen);
    if (l != NULL) {
        memset(padded, ' ', sizeof(padded));
        memcpy(padded, l, labelLen < 32 ? labelLen : 32);
        failed(env, f->C_InitToken((CK_SLOT_ID) slot, pin != NULL ? p : NULL, pinLen, padded));
    }
    free(l);
    free(p);
}

JNIEXPORT jlongArray JNI(C_1GetMechanismList)(JNIEnv *env, jobject self, jlong slot)
{
    FL(NULL);
    CK_ULONG n = 0;
    if (failed(env, f->C_GetMechanismList((CK_SLOT_ID) slot, NULL, &n))) return NULL;
    CK_MECHANISM_TYPE *t = calloc(n + 1, sizeof(CK_MECHANISM_TYPE));
    if (t == NULL) { throw_rv(env, CKR_HOST_MEMORY); return NULL; }
    jlongArray a = NULL;
    if (!failed(env, f->C_GetMechanismList((CK_SLOT_ID) slot, t, &n))) a = new_longs(env, t, n);
    free(t);
    return a;
}

JNIEXPORT jobject JNI(C_1GetMechanismInfo)(JNIEnv *env, jobject self, jlong slot, jlong type)
{
    FL(NULL);
    CK_MECHANISM_INFO i;
    if (failed(env, f->C_GetMechanismInfo((CK_SLOT_ID) slot, (CK_MECHANISM_TYPE) type, &i))) return NULL;
    jclass c;
    jobject o = new_object(env, DATA "CK_MECHANISM_INFO", &c);
    if (o == NULL) return NULL;
    set_long(env, o, c, "ulMinKeySize", i.ulMinKeySize);
    set_long(env, o, c, "ulMaxKeySize", i.ulMaxKeySize);
    set_long(env, o, c, "flags", i.flags);
    return o;
}

/* Application data and notification callbacks are not passed on. */
JNIEXPORT jlong JNI(C_1OpenSession)(JNIEnv *env, jobject self, jlong slot, jlong flags, jobject data, jobject notify)
{
    FL(0);
    CK_SESSION_HANDLE h = 0;
    failed(env, f->C_OpenSession((CK_SLOT_ID) slot, (CK_FLAGS) flags, NULL, NULL, &h));
    return (jlong) h;
}

JNIEXPORT void JNI(C_1CloseSession)(JNIEnv *env, jobject self, jlong h)
{
    FL();
    failed(env, f->C_CloseSession((CK_SESSION_HANDLE) h));
}

JNIEXPORT void JNI(C_1CloseAllSessions)(JNIEnv *env, jobject self, jlong slot)
{
    FL();
    failed(env, f->C_CloseAllSessions((CK_SLOT_ID) slot));
}

JNIEXPORT jobject JNI(C_1GetSessionInfo)(JNIEnv *env, jobject self, jlong h)
{
    FL(NULL);
    CK_SESSION_INFO i;
    if (failed(env, f->C_GetSessionInfo((CK_SESSION_HANDLE) h, &i))) return NULL;
    jclass c;
    jobject o = new_object(env, DATA "CK_SESSION_INFO", &c);
    if (o == NULL) return NULL;
    set_long(env, o, c, "slotID", i.slotID);
    set_long(env, o, c, "state", i.state);
    set_long(env, o, c, "flags", i.flags);
    set_long(env, o, c, "ulDeviceError", i.ulDeviceError);
    return o;
}

/* A null PIN is passed as NULL (protected authentication path). */
JNIEXPORT void JNI(C_1Login)(JNIEnv *env, jobject self, jlong h, jlong userType, jbyteArray pin)
{
    FL();
    CK_ULONG n;
    CK_BYTE_PTR p = array_bytes(env, pin, &n);
    if (p == NULL) return;
    failed(env, f->C_Login((CK_SESSION_HANDLE) h, (CK_USER_TYPE) userType, pin != NULL ? p : NULL, n));
    free(p);
}

JNIEXPORT void JNI(C_1Logout)(JNIEnv *env, jobject self, jlong h)
{
    FL();
    failed(env, f->C_Logout((CK_SESSION_HANDLE) h));
}

JNIEXPORT jlong JNI(C_1CreateObject)(JNIEnv *env, jobject self, jlong h, jobjectArray tmpl)
{
    FL(0);
    CK_ATTRIBUTE_PTR t;
    CK_ULONG n;
    CK_OBJECT_HANDLE o = 0;
    if (!template_to_c(env, tmpl, &t, &n)) return 0;
    failed(env, f->C_CreateObject((CK_SESSION_HANDLE) h, t, n, &o));
    free_template(t, n);
    return (jlong) o;
}

JNIEXPORT jlong JNI(C_1CopyObject)(JNIEnv *env, jobject self, jlong h, jlong obj, jobjectArray tmpl)
{
    FL(0);
    CK_ATTRIBUTE_PTR t;
    CK_ULONG n;
    CK_OBJECT_HANDLE o = 0;
    if (!template_to_c(env, tmpl, &t, &n)) return 0;
    failed(env, f->C_CopyObject((CK_SESSION_HANDLE) h, (CK_OBJECT_HANDLE) obj, t, n, &o));
    free_template(t, n);
    return (jlong) o;
}

JNIEXPORT void JNI(C_1DestroyObject)(JNIEnv *env, jobject self, jlong h, jlong obj)
{
    FL();
    failed(env, f->C_DestroyObject((CK_SESSION_HANDLE) h, (CK_OBJECT_HANDLE) obj));
}

JNIEXPORT jlong JNI(C_1GetObjectSize)(JNIEnv *env, jobject self, jlong h, jlong obj)
{
    FL(0);
    CK_ULONG size = 0;
    failed(env, f->C_GetObjectSize((CK_SESSION_HANDLE) h, (CK_OBJECT_HANDLE) obj, &size));
    return (jlong) size;
}

/*
 * Asks the lengths first, then the values. CKR_ATTRIBUTE_SENSITIVE and CKR_ATTRIBUTE_TYPE_INVALID
 * are thrown like any other code: callers read attributes one by one and branch on them.
 */
JNIEXPORT jobjectArray JNI(C_1GetAttributeValue)(JNIEnv *env, jobject self, jlong h, jlong obj, jlongArray types)
{
    FL(NULL);
    jsize n = types == NULL ? 0 : (*env)->GetArrayLength(env, types);
    CK_ATTRIBUTE_PTR t = calloc(n > 0 ? (size_t) n : 1, sizeof(CK_ATTRIBUTE));
    if (t == NULL) { throw_rv(env, CKR_HOST_MEMORY); return NULL; }
    jobjectArray result = NULL;
    for (jsize i = 0; i < n; i++) {
        jlong ty;
        (*env)->GetLongArrayRegion(env, types, i, 1, &ty);
        t[i].type = (CK_ULONG) ty;
    }
    if (failed(env, f->C_GetAttributeValue((CK_SESSION_HANDLE) h, (CK_OBJECT_HANDLE) obj, t, (CK_ULONG) n)))
        goto done;
    for (jsize i = 0; i < n; i++) {
        t[i].pValue = malloc(t[i].ulValueLen > 0 ? t[i].ulValueLen : 1);
        if (t[i].pValue == NULL) { throw_rv(env, CKR_HOST_MEMORY); goto done; }
    }
    if (failed(env, f->C_GetAttributeValue((CK_SESSION_HANDLE) h, (CK_OBJECT_HANDLE) obj, t, (CK_ULONG) n)))
        goto done;
    jclass c = (*env)->FindClass(env, DATA "CK_ATTRIBUTE");
    if (c == NULL) goto done;
    result = (*env)->NewObjectArray(env, n, c, NULL);
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", "()V");
    jfieldID ft = (*env)->GetFieldID(env, c, "type", "J");
    jfieldID fv = (*env)->GetFieldID(env, c, "value", "Ljava/lang/Object;");
    for (jsize i = 0; result != NULL && i < n; i++) {
        jobject a = (*env)->NewObject(env, c, init);
        if (a == NULL) { result = NULL; break; }
        (*env)->SetLongField(env, a, ft, (jlong) t[i].type);
        (*env)->SetObjectField(env, a, fv, value_to_java(env, &t[i]));
        (*env)->SetObjectArrayElement(env, result, i, a);
        (*env)->DeleteLocalRef(env, a);
    }
done:
    free_template(t, (CK_ULONG) n);
    return result;
}

JNIEXPORT void JNI(C_1SetAttributeValue)(JNIEnv *env, jobject self, jlong h, jlong obj, jobjectArray tmpl)
{
    FL();
    CK_ATTRIBUTE_PTR t;
    CK_ULONG n;
    if (!template_to_c(env, tmpl, &t, &n)) return;
    failed(env, f->C_SetAttributeValue((CK_SESSION_HANDLE) h, (CK_OBJECT_HANDLE) obj, t, n));
    free_template(t, n);
}

JNIEXPORT void JNI(C_1FindObjectsInit)(JNIEnv *env, jobject self, jlong h, jobjectArray tmpl)
{
    FL();
    CK_ATTRIBUTE_PTR t;
    CK_ULONG n;
    if (!template_to_c(env, tmpl, &t, &n)) return;
    failed(env, f->C_FindObjectsInit((CK_SESSION_HANDLE) h, t, n));
    free_template(t, n);
}

JNIEXPORT jlongArray JNI(C_1FindObjects)(JNIEnv *env, jobject self, jlong h, jlong max)
{
    FL(NULL);
    if (max < 0) { throw_rv(env, CKR_ARGUMENTS_BAD); return NULL; }
    CK_OBJECT_HANDLE *o = calloc((size_t) max + 1, sizeof(CK_OBJECT_HANDLE));
    if (o == NULL) { throw_rv(env, CKR_HOST_MEMORY); return NULL; }
    CK_ULONG n = 0;
    jlongArray a = NULL;
    if (!failed(env, f->C_FindObjects((CK_SESSION_HANDLE) h, o, (CK_ULONG) max, &n))) a = new_longs(env, o, n);
    free(o);
    return a;
}

JNIEXPORT void JNI(C_1FindObjectsFinal)(JNIEnv *env, jobject self, jlong h)
{
    FL();
    failed(env, f->C_FindObjectsFinal((CK_SESSION_HANDLE) h));
}

JNIEXPORT void JNI(C_1SignInit)(JNIEnv *env, jobject self, jlong h, jobject mech, jlong key)
{
    FL();
    run_init(env, f->C_SignInit, h, mech, key);
}

JNIEXPORT jbyteArray JNI(C_1Sign)(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint off, jint len)
{
    FL(NULL);
    return run_new(env, f->C_Sign, NULL, h, data, off, len);
}

JNIEXPORT void JNI(C_1SignUpdate)(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint off, jint len)
{
    FL();
    run_update(env, f->C_SignUpdate, h, data, off, len);
}

JNIEXPORT jbyteArray JNI(C_1SignFinal)(JNIEnv *env, jobject self, jlong h)
{
    FL(NULL);
    return run_new(env, NULL, f->C_SignFinal, h, NULL, 0, 0);
}

JNIEXPORT void JNI(C_1VerifyInit)(JNIEnv *env, jobject self, jlong h, jobject mech, jlong key)
{
    FL();
    run_init(env, f->C_VerifyInit, h, mech, key);
}

/* CKR_SIGNATURE_INVALID gives false; other failures are thrown. */
static jboolean verified(JNIEnv *env, CK_RV rv)
{
    if (rv == CKR_SIGNATURE_INVALID) return JNI_FALSE;
    return failed(env, rv) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JNI(C_1Verify)(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint off, jint len,
                                  jbyteArray sig, jint sigOff, jint sigLen)
{
    FL(JNI_FALSE);
    jboolean ok = JNI_FALSE;
    CK_BYTE_PTR d = in_bytes(env, data, off, len);
    if (d == NULL) return JNI_FALSE;
    CK_BYTE_PTR s = in_bytes(env, sig, sigOff, sigLen);
    if (s != NULL) ok = verified(env, f->C_Verify((CK_SESSION_HANDLE) h, d, (CK_ULONG) len, s, (CK_ULONG) sigLen));
    free(s);
    free(d);
    return ok;
}

JNIEXPORT void JNI(C_1VerifyUpdate)(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint off, jint len)
{
    FL();
    run_update(env, f->C_VerifyUpdate, h, data, off, len);
}

JNIEXPORT jboolean JNI(C_1VerifyFinal)(JNIEnv *env, jobject self, jlong h, jbyteArray sig, jint sigOff, jint sigLen)
{
    FL(JNI_FALSE);
    CK_BYTE_PTR s = in_bytes(env, sig, sigOff, sigLen);
    if (s == NULL) return JNI_FALSE;
    jboolean ok = verified(env, f->C_VerifyFinal((CK_SESSION_HANDLE) h, s, (CK_ULONG) sigLen));
    free(s);
    return ok;
}

JNIEXPORT void JNI(C_1EncryptInit)(JNIEnv *env, jobject self, jlong h, jobject mech, jlong key)
{
    FL();
    run_init(env, f->C_EncryptInit, h, mech, key);
}

JNIEXPORT jbyteArray JNI(C_1Encrypt__J_3BII)(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint off, jint len)
{
    FL(NULL);
    return run_new(env, f->C_Encrypt, NULL, h, data, off, len);
}

JNIEXPORT jlong JNI(C_1Encrypt__J_3BII_3BI)(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint off, jint len,
                                            jbyteArray out, jint outOff)
{
    FL(0);
    return run(env, f->C_Encrypt, NULL, (CK_SESSION_HANDLE) h, data, off, len, out, outOff, NULL);
}

JNIEXPORT jbyteArray JNI(C_1EncryptUpdate__J_3BII)(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint off, jint len)
{
    FL(NULL);
    return run_new(env, f->C_EncryptUpdate, NULL, h, data, off, len);
}

JNIEXPORT jlong JNI(C_1EncryptUpdate__J_3BII_3BI)(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint off,
                                                  jint len, jbyteArray out, jint outOff)
{
    FL(0);
    return run(env, f->C_EncryptUpdate, NULL, (CK_SESSION_HANDLE) h, data, off, len, out, outOff, NULL);
}

JNIEXPORT jbyteArray JNI(C_1EncryptFinal__J)(JNIEnv *env, jobject self, jlong h)
{
    FL(NULL);
    return run_new(env, NULL, f->C_EncryptFinal, h, NULL, 0, 0);
}

JNIEXPORT jlong JNI(C_1EncryptFinal__J_3BI)(JNIEnv *env, jobject self, jlong h, jbyteArray out, jint outOff)
{
    FL(0);
    return run(env, NULL, f->C_EncryptFinal, (CK_SESSION_HANDLE) h, NULL, 0, 0, out, outOff, NULL);
}

JNIEXPORT void JNI(C_1DecryptInit)(JNIEnv *env, jobject self, jlong h, jobject mech, jlong key)
{
    FL();
    run_init(env, f->C_DecryptInit, h, mech, key);
}

JNIEXPORT jbyteArray JNI(C_1Decrypt__J_3BII)(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint off, jint len)
{
    FL(NULL);
    return run_new(env, f->C_Decrypt, NULL, h, data, off, len);
}

JNIEXPORT jlong JNI(C_1Decrypt__J_3BII_3BI)(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint off, jint len,
                                            jbyteArray out, jint outOff)
{
    FL(0);
    return run(env, f->C_Decrypt, NULL, (CK_SESSION_HANDLE) h, data, off, len, out, outOff, NULL);
}

JNIEXPORT jbyteArray JNI(C_1DecryptUpdate__J_3BII)(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint off, jint len)
{
    FL(NULL);
    return run_new(env, f->C_DecryptUpdate, NULL, h, data, off, len);
}

JNIEXPORT jlong JNI(C_1DecryptUpdate__J_3BII_3BI)(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint off,
                                                  jint len, jbyteArray out, jint outOff)
{
    FL(0);
    return run(env, f->C_DecryptUpdate, NULL, (CK_SESSION_HANDLE) h, data, off, len, out, outOff, NULL);
}

JNIEXPORT jbyteArray JNI(C_1DecryptFinal__J)(JNIEnv *env, jobject self, jlong h)
{
    FL(NULL);
    return run_new(env, NULL, f->C_DecryptFinal, h, NULL, 0, 0);
}

JNIEXPORT jlong JNI(C_1DecryptFinal__J_3BI)(JNIEnv *env, jobject self, jlong h, jbyteArray out, jint outOff)
{
    FL(0);
    return run(env, NULL, f->C_DecryptFinal, (CK_SESSION_HANDLE) h, NULL, 0, 0, out, outOff, NULL);
}

JNIEXPORT void JNI(C_1DigestInit)(JNIEnv *env, jobject self, jlong h, jobject mech)
{
    FL();
    CK_MECHANISM m;
    if (!mechanism_to_c(env, mech, &m)) return;
    failed(env, f->C_DigestInit((CK_SESSION_HANDLE) h, &m));
    free(m.pParameter);
}

JNIEXPORT jbyteArray JNI(C_1Digest)(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint off, jint len)
{
    FL(NULL);
    return run_new(env, f->C_Digest, NULL, h, data, off, len);
}

JNIEXPORT void JNI(C_1DigestUpdate)(JNIEnv *env, jobject self, jlong h, jbyteArray data, jint off, jint len)
{
    FL();
    run_update(env, f->C_DigestUpdate, h, data, off, len);
}

JNIEXPORT jbyteArray JNI(C_1DigestFinal)(JNIEnv *env, jobject self, jlong h)
{
    FL(NULL);
    return run_new(env, NULL, f->C_DigestFinal, h, NULL, 0, 0);
}

JNIEXPORT jlong JNI(C_1GenerateKey)(JNIEnv *env, jobject self, jlong h, jobject mech, jobjectArray tmpl)
{
    FL(0);
    CK_MECHANISM m;
    CK_ATTRIBUTE_PTR t;
    CK_ULONG n;
    CK_OBJECT_HANDLE key = 0;
    if (!mechanism_to_c(env, mech, &m)) return 0;
    if (template_to_c(env, tmpl, &t, &n)) {
        failed(env, f->C_GenerateKey((CK_SESSION_HANDLE) h, &m, t, n, &key));
        free_template(t, n);
    }
    free(m.pParameter);
    return (jlong) key;
}

/* Returns { public key, private key }. */
JNIEXPORT jlongArray JNI(C_1GenerateKeyPair)(JNIEnv *env, jobject self, jlong h, jobject mech,
                                             jobjectArray pubTmpl, jobjectArray privTmpl)
{
    FL(NULL);
    CK_MECHANISM m;
    CK_ATTRIBUTE_PTR pt = NULL, st = NULL;
    CK_ULONG pn = 0, sn = 0;
    CK_ULONG keys[2] = { 0, 0 };
    jlongArray a = NULL;
    if (!mechanism_to_c(env, mech, &m)) return NULL;
    if (template_to_c(env, pubTmpl, &pt, &pn) && template_to_c(env, privTmpl, &st, &sn)
        && !failed(env, f->C_GenerateKeyPair((CK_SESSION_HANDLE) h, &m, pt, pn, st, sn, &keys[0], &keys[1])))
        a = new_longs(env, keys, 2);
    free_template(pt, pn);
    free_template(st, sn);
    free(m.pParameter);
    return a;
}

JNIEXPORT jbyteArray JNI(C_1WrapKey)(JNIEnv *env, jobject self, jlong h, jobject mech, jlong wrappingKey, jlong key)
{
    FL(NULL);
    CK_MECHANISM m;
    CK_ULONG n = 0;
    jbyteArray a = NULL;
    if (!mechanism_to_c(env, mech, &m)) return NULL;
    if (!failed(env, f->C_WrapKey((CK_SESSION_HANDLE) h, &m, (CK_OBJECT_HANDLE) wrappingKey,
                                  (CK_OBJECT_HANDLE) key, NULL, &n))) {
        CK_BYTE_PTR b = malloc(n > 0 ? n : 1);
        if (b == NULL) throw_rv(env, CKR_HOST_MEMORY);
        else if (!failed(env, f->C_WrapKey((CK_SESSION_HANDLE) h, &m, (CK_OBJECT_HANDLE) wrappingKey,
                                           (CK_OBJECT_HANDLE) key, b, &n)))
            a = new_bytes(env, b, n);
        free(b);
    }
    free(m.pParameter);
    return a;
}

JNIEXPORT jlong JNI(C_1UnwrapKey)(JNIEnv *env, jobject self, jlong h, jobject mech, jlong unwrappingKey,
                                  jbyteArray wrapped, jint off, jint len, jobjectArray tmpl)
{
    FL(0);
    CK_MECHANISM m;
    CK_ATTRIBUTE_PTR t;
    CK_ULONG n;
    CK_OBJECT_HANDLE key = 0;
    if (!mechanism_to_c(env, mech, &m)) return 0;
    CK_BYTE_PTR w = in_bytes(env, wrapped, off, len);
    if (w != NULL && template_to_c(env, tmpl, &t, &n)) {
        failed(env, f->C_UnwrapKey((CK_SESSION_HANDLE) h, &m, (CK_OBJECT_HANDLE) unwrappingKey, w, (CK_ULONG) len,
                                   t, n, &key));
        free_template(t, n);
    }
    free(w);
    free(m.pParameter);
    return (jlong) key;
}

JNIEXPORT void JNI(C_1SeedRandom)(JNIEnv *env, jobject self, jlong h, jbyteArray seed)
{
    FL();
    CK_ULONG n;
    CK_BYTE_PTR s = array_bytes(env, seed, &n);
    if (s == NULL) return;
    failed(env, f->C_SeedRandom((CK_SESSION_HANDLE) h, s, n));
    free(s);
}

/* Fills the whole array with random bytes. */
JNIEXPORT void JNI(C_1GenerateRandom)(JNIEnv *env, jobject self, jlong h, jbyteArray out)
{
    FL();
    jint n = out == NULL ? 0 : (*env)->GetArrayLength(env, out);
    CK_BYTE_PTR b = malloc(n > 0 ? (size_t) n : 1);
    if (b == NULL) { throw_rv(env, CKR_HOST_MEMORY); return; }
    if (!failed(env, f->C_GenerateRandom((CK_SESSION_HANDLE) h, b, (CK_ULONG) n)))
        (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *) b);
    free(b);
}
