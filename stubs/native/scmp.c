/*
 * Stand-in for the native SCMP library "scmp" (stubs/): the JNI natives of SCMPNativeContext and
 * SCMPNativeProvider, doing PKCS#7 signing, verifying, enveloping (3DES-EDE CBC) and opening with
 * OpenSSL, so its messages are the same PKCS#7 as the Java context's. Keys and certificates come
 * from the Identity objects handed in (DER certificate, PKCS#8 DER private key); each is remembered
 * in the session, so a reply can be opened with the sender's key. A signer is looked up by serial
 * number through the context's identity fetcher; with an authority given to initializeSession, the
 * signer's certificate must chain to it, else only the signature is checked.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/bio.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/pkcs7.h>
#include <openssl/x509.h>

#define MAX_IDS 32

typedef struct {
    X509 *cert;
    EVP_PKEY *key; /* NULL when the identity has no private key */
    jobject identity;
} entry;

typedef struct {
    X509 *authority;
    entry ids[MAX_IDS];
    int count;
    int debug;
} session;

static void throw_named(JNIEnv *env, const char *cls, const char *what) {
    char msg[512];
    unsigned long err = ERR_get_error();
    snprintf(msg, sizeof msg, "%s%s%s", what, err ? ": " : "", err ? ERR_reason_error_string(err) : "");
    ERR_clear_error();
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, msg);
}

#define SYSTEM_ERROR "com/selmezo/security/exception/SecuritySystemException"

static session *get_session(JNIEnv *env, jobject ctx) {
    jclass cls = (*env)->FindClass(env, "com/selmezo/security/message/scmp/SCMPNativeContext");
    return (session *) (intptr_t) (*env)->GetLongField(env, ctx, (*env)->GetFieldID(env, cls, "session", "J"));
}

static jbyteArray call_bytes(JNIEnv *env, jobject identity, const char *getter) {
    jclass cls = (*env)->GetObjectClass(env, identity);
    return (jbyteArray) (*env)->CallObjectMethod(env, identity, (*env)->GetMethodID(env, cls, getter, "()[B"));
}

/* Copies a Java byte array into a malloc'd buffer; *len gets its length. NULL for a null array. */
static unsigned char *copy_bytes(JNIEnv *env, jbyteArray array, int *len) {
    if (array == NULL) return NULL;
    *len = (*env)->GetArrayLength(env, array);
    unsigned char *buf = malloc(*len > 0 ? *len : 1);
    (*env)->GetByteArrayRegion(env, array, 0, *len, (jbyte *) buf);
    return buf;
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *data, int len) {
    jbyteArray out = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) data);
    return out;
}

static X509 *read_cert(JNIEnv *env, jobject identity) {
    int len = 0;
    unsigned char *der = copy_bytes(env, call_bytes(env, identity, "getCertificate"), &len);
    if (der == NULL) return NULL;
    const unsigned char *p = der;
    X509 *cert = d2i_X509(NULL, &p, len);
    free(der);
    return cert;
}

/* Remembers the identity in the session, or finds it there; NULL if its certificate is unreadable. */
static entry *remember(JNIEnv *env, session *s, jobject identity) {
    X509 *cert = read_cert(env, identity);
    if (cert == NULL) return NULL;
    for (int i = 0; i < s->count; i++) {
        if (X509_cmp(s->ids[i].cert, cert) == 0) {
            X509_free(cert);
            return &s->ids[i];
        }
    }
    if (s->count == MAX_IDS) {
        X509_free(cert);
        return NULL;
    }
    entry *e = &s->ids[s->count++];
    e->cert = cert;
    e->key = NULL;
    e->identity = (*env)->NewGlobalRef(env, identity);
    int len = 0;
    unsigned char *der = copy_bytes(env, call_bytes(env, identity, "getPrivateKey"), &len);
    if (der != NULL && len > 64) {
        const unsigned char *p = der;
        e->key = d2i_AutoPrivateKey(NULL, &p, len);
    }
    free(der);
    if (s->debug) fprintf(stderr, "scmp: identity %s loaded%s\n", X509_NAME_oneline(X509_get_subject_name(cert), NULL, 0), e->key ? " with its key" : "");
    return e;
}

static jbyteArray write_pkcs7(JNIEnv *env, PKCS7 *p7) {
    unsigned char *der = NULL;
    int len = i2d_PKCS7(p7, &der);
    if (len <= 0) {
        throw_named(env, SYSTEM_ERROR, "Cannot encode the PKCS#7 message");
        return NULL;
    }
    jbyteArray out = to_java(env, der, len);
    OPENSSL_free(der);
    return out;
}

/* The first DER object of the input; what follows it, such as padding, is not read. */
static PKCS7 *read_pkcs7(JNIEnv *env, jbyteArray input) {
    int len = 0;
    unsigned char *der = copy_bytes(env, input, &len);
    if (der == NULL) return NULL;
    const unsigned char *p = der;
    PKCS7 *p7 = d2i_PKCS7(NULL, &p, len);
    free(der);
    return p7;
}

static BIO *input_bio(JNIEnv *env, jbyteArray input, unsigned char **buf) {
    int len = 0;
    *buf = copy_bytes(env, input, &len);
    return BIO_new_mem_buf(*buf, len);
}

static jbyteArray bio_to_java(JNIEnv *env, BIO *bio) {
    char *data = NULL;
    long len = BIO_get_mem_data(bio, &data);
    return to_java(env, (unsigned char *) data, (int) len);
}

JNIEXPORT jlong JNICALL Java_com_selmezo_security_message_scmp_SCMPNativeContext_initializeSession(JNIEnv *env, jobject self, jobject auth, jstring host, jint port) {
    session *s = calloc(1, sizeof(session));
    if (auth != NULL) s->authority = read_cert(env, auth);
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_com_selmezo_security_message_scmp_SCMPNativeContext_loadIdentity(JNIEnv *env, jobject self, jobject identity) {
    if (remember(env, get_session(env, self), identity) == NULL)
        throw_named(env, "com/selmezo/security/exception/IdentityInvalidException", "Cannot load the identity's certificate");
}

JNIEXPORT void JNICALL Java_com_selmezo_security_message_scmp_SCMPNativeContext_setDebug(JNIEnv *env, jobject self, jboolean on) {
    session *s = get_session(env, self);
    if (s) s->debug = on;
}

JNIEXPORT void JNICALL Java_com_selmezo_security_message_scmp_SCMPNativeContext_free(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID field = (*env)->GetFieldID(env, cls, "session", "J");
    session *s = (session *) (intptr_t) (*env)->GetLongField(env, self, field);
    if (s == NULL) return;
    for (int i = 0; i < s->count; i++) {
        X509_free(s->ids[i].cert);
        EVP_PKEY_free(s->ids[i].key);
        (*env)->DeleteGlobalRef(env, s->ids[i].identity);
    }
    X509_free(s->authority);
    free(s);
    (*env)->SetLongField(env, self, field, 0);
}

JNIEXPORT void JNICALL Java_com_selmezo_security_message_scmp_SCMPNativeProvider_setDebug(JNIEnv *env, jobject self, jboolean on) {
}

JNIEXPORT jbyteArray JNICALL Java_com_selmezo_security_message_scmp_SCMPNativeProvider_composePKCS7Signature(JNIEnv *env, jobject self, jobject ctx, jbyteArray input, jobject id, jstring digest) {
    entry *signer = remember(env, get_session(env, ctx), id);
    if (signer == NULL || signer->key == NULL) {
        throw_named(env, "com/selmezo/security/exception/SCMPCybsIdNotFoundException", "No certificate and private key for the signer");
        return NULL;
    }
    const char *name = (*env)->GetStringUTFChars(env, digest, NULL);
    const EVP_MD *md = EVP_get_digestbyname(name);
    (*env)->ReleaseStringUTFChars(env, digest, name);
    unsigned char *buf;
    BIO *in = input_bio(env, input, &buf);
    jbyteArray out = NULL;
    PKCS7 *p7 = PKCS7_sign(NULL, NULL, NULL, NULL, PKCS7_BINARY | PKCS7_PARTIAL);
    if (md && p7 && PKCS7_sign_add_signer(p7, signer->cert, signer->key, md, PKCS7_BINARY) && PKCS7_final(p7, in, PKCS7_BINARY))
        out = write_pkcs7(env, p7);
    else
        throw_named(env, SYSTEM_ERROR, "Cannot sign");
    PKCS7_free(p7);
    BIO_free(in);
    free(buf);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_selmezo_security_message_scmp_SCMPNativeProvider_composePKCS7Envelope(JNIEnv *env, jobject self, jobject ctx, jbyteArray input, jobject id) {
    entry *recipient = remember(env, get_session(env, ctx), id);
    if (recipient == NULL) {
        throw_named(env, "com/selmezo/security/exception/SCMPMerchantIdNotFoundException", "No certificate for the recipient");
        return NULL;
    }
    STACK_OF(X509) *certs = sk_X509_new_null();
    sk_X509_push(certs, recipient->cert);
    unsigned char *buf;
    BIO *in = input_bio(env, input, &buf);
    jbyteArray out = NULL;
    PKCS7 *p7 = PKCS7_encrypt(certs, in, EVP_des_ede3_cbc(), PKCS7_BINARY);
    if (p7) out = write_pkcs7(env, p7);
    else throw_named(env, SYSTEM_ERROR, "Cannot envelope");
    PKCS7_free(p7);
    sk_X509_free(certs);
    BIO_free(in);
    free(buf);
    return out;
}

JNIEXPORT jobject JNICALL Java_com_selmezo_security_message_scmp_SCMPNativeProvider_decomposePKCS7Envelope(JNIEnv *env, jobject self, jobject ctx, jbyteArray input) {
    session *s = get_session(env, ctx);
    PKCS7 *p7 = read_pkcs7(env, input);
    if (p7 == NULL || !PKCS7_type_is_enveloped(p7)) {
        PKCS7_free(p7);
        throw_named(env, "com/selmezo/security/exception/SCMPEnvelopeNotValidException", "Not enveloped data");
        return NULL;
    }
    jobject result = NULL;
    for (int i = 0; i < s->count && result == NULL; i++) {
        if (s->ids[i].key == NULL) continue;
        BIO *out = BIO_new(BIO_s_mem());
        if (PKCS7_decrypt(p7, s->ids[i].key, s->ids[i].cert, out, 0)) {
            jclass cls = (*env)->FindClass(env, "com/selmezo/security/message/scmp/SCMPDecomposedEnvelope");
            jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLcom/selmezo/security/identity/Identity;)V");
            result = (*env)->NewObject(env, cls, init, bio_to_java(env, out), s->ids[i].identity);
        }
        ERR_clear_error();
        BIO_free(out);
    }
    PKCS7_free(p7);
    if (result == NULL) throw_named(env, "com/selmezo/security/exception/SCMPEnvelopeNotValidException", "No private key for any recipient of the envelope");
    return result;
}

JNIEXPORT jobject JNICALL Java_com_selmezo_security_message_scmp_SCMPNativeProvider_decomposePKCS7Signature(JNIEnv *env, jobject self, jobject ctx, jbyteArray input) {
    session *s = get_session(env, ctx);
    PKCS7 *p7 = read_pkcs7(env, input);
    if (p7 == NULL || !PKCS7_type_is_signed(p7) || sk_PKCS7_SIGNER_INFO_num(PKCS7_get_signer_info(p7)) < 1) {
        PKCS7_free(p7);
        throw_named(env, "com/selmezo/security/exception/SCMPSignatureNotValidException", "Not signed data");
        return NULL;
    }
    /* the signer, by serial number (its text is the serial's bytes), from the context's fetcher */
    PKCS7_SIGNER_INFO *info = sk_PKCS7_SIGNER_INFO_value(PKCS7_get_signer_info(p7), 0);
    const ASN1_INTEGER *serial = info->issuer_and_serial->serial;
    char serialText[128];
    int n = ASN1_STRING_length(serial) < 127 ? ASN1_STRING_length(serial) : 127;
    memcpy(serialText, ASN1_STRING_get0_data(serial), n);
    serialText[n] = 0;
    jclass ctxClass = (*env)->FindClass(env, "com/selmezo/security/message/scmp/SCMPContext");
    jobject fetcher = (*env)->GetObjectField(env, ctx, (*env)->GetFieldID(env, ctxClass, "identityFetcher", "Lcom/selmezo/security/identity/fetcher/IdentityFetcher;"));
    jclass fetcherClass = (*env)->FindClass(env, "com/selmezo/security/identity/fetcher/IdentityFetcher");
    jobject signer = (*env)->CallObjectMethod(env, fetcher, (*env)->GetMethodID(env, fetcherClass, "getIdentity", "(Ljava/lang/String;)Lcom/selmezo/security/identity/Identity;"), (*env)->NewStringUTF(env, serialText));
    if ((*env)->ExceptionCheck(env) || signer == NULL) {
        (*env)->ExceptionClear(env);
        PKCS7_free(p7);
        throw_named(env, "com/selmezo/security/exception/SCMPMerchantIdNotFoundException", "The signer's certificate is not known");
        return NULL;
    }
    X509 *cert = read_cert(env, signer);
    STACK_OF(X509) *certs = sk_X509_new_null();
    sk_X509_push(certs, cert);
    X509_STORE *store = X509_STORE_new();
    if (s->authority) X509_STORE_add_cert(store, s->authority);
    BIO *out = BIO_new(BIO_s_mem());
    jobject result = NULL;
    if (cert && PKCS7_verify(p7, certs, store, NULL, out, PKCS7_BINARY | PKCS7_NOINTERN | (s->authority ? 0 : PKCS7_NOVERIFY))) {
        int nid = OBJ_obj2nid(info->digest_alg->algorithm);
        jclass cls = (*env)->FindClass(env, "com/selmezo/security/message/scmp/SCMPDecomposedSignature");
        jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLcom/selmezo/security/identity/Identity;Ljava/lang/String;)V");
        result = (*env)->NewObject(env, cls, init, bio_to_java(env, out), signer,
                (*env)->NewStringUTF(env, nid == NID_sha256 ? "SHA256" : "SHA1"));
    } else {
        throw_named(env, "com/selmezo/security/exception/SCMPSignatureNotValidException", "The signature does not verify");
    }
    BIO_free(out);
    X509_STORE_free(store);
    sk_X509_free(certs);
    X509_free(cert);
    PKCS7_free(p7);
    return result;
}
