/*
 * Stand-in for the device's native S/MIME library libopenssl_mot_smime.so, which is not
 * available here: the JNI side of com.motorola.exchange.smime.jni.OpenSslSmimeWrapper, written
 * on Debian's OpenSSL (libssl-dev). smimeInterface takes the wrapper's "openssl smime" style
 * argument list and does the work it asks for:
 *
 *   -smime -encrypt -in IN [-<cipher>] -out OUT CERTFILE...   (key context 0)
 *   -smime -decrypt -in IN -out OUT -recip CERTFILE           (key context of the private key)
 *   -smime -sign -in IN -out OUT -signer CHAINFILE [-md DIGEST] (key context of the private key)
 *   -smime -verify [-noverify] -in IN -out OUT [-signer OUTCERTFILE] (key context 0)
 *
 * Certificate files are PEM; a chain file's first certificate is the signer or recipient.
 * A key context is an EVP_PKEY pointer. Return codes follow SmimeConstants: 0 success,
 * 1 bad arguments, 2 a file could not be opened or read, 3 S/MIME could not be parsed or
 * written, 4 the encrypt/decrypt/sign/verify operation failed, 5 the signer certificates could
 * not be written, 6 no private key.
 *
 * It also holds the native side of the KeyChain stand-in (stubs/keychain, keychain.DeviceKey),
 * which turns a PKCS#8 private key into such a key context, as the device's key store does.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/pkcs7.h>
#include <openssl/provider.h>
#include <openssl/x509.h>

enum { OP_NONE, OP_ENCRYPT, OP_DECRYPT, OP_SIGN, OP_VERIFY };

/* Writes the S/MIME entity to out with CRLF line ends throughout, as mail goes out. */
static int write_smime_crlf(BIO *out, PKCS7 *p7, BIO *data, int flags)
{
    BIO *mem = BIO_new(BIO_s_mem());
    char *buf = NULL, prev = 0;
    long i, n;
    int ok = mem != NULL && SMIME_write_PKCS7(mem, p7, data, flags | SMIME_CRLFEOL);

    n = ok ? BIO_get_mem_data(mem, &buf) : 0;
    for (i = 0; ok && i < n; prev = buf[i++]) {
        if (buf[i] == '\n' && prev != '\r') ok = BIO_write(out, "\r", 1) == 1;
        if (ok) ok = BIO_write(out, buf + i, 1) == 1;
    }
    BIO_free(mem);
    return ok;
}

/* Reads every PEM certificate of a file onto certs; returns how many were read, -1 if unreadable. */
static int read_certs(const char *path, STACK_OF(X509) *certs)
{
    BIO *in = BIO_new_file(path, "r");
    X509 *cert;
    int n = 0;
    if (in == NULL) {
        return -1;
    }
    while ((cert = PEM_read_bio_X509(in, NULL, NULL, NULL)) != NULL) {
        sk_X509_push(certs, cert);
        n++;
    }
    ERR_clear_error();
    BIO_free(in);
    return n;
}

static int smime(EVP_PKEY *pkey, int argc, char **argv)
{
    int op = OP_NONE, flags = 0, ret, i;
    const char *inPath = NULL, *outPath = NULL, *certPath = NULL;
    const EVP_CIPHER *cipher = NULL;
    const EVP_MD *md = NULL;
    STACK_OF(X509) *certs = sk_X509_new_null();
    BIO *in = NULL, *out = NULL, *indata = NULL;
    PKCS7 *p7 = NULL;
    X509_STORE *store = NULL;

    /* argv[0] names the command, as in "openssl smime". */
    for (i = 1; i < argc; i++) {
        const char *a = argv[i];
        if (!strcmp(a, "-encrypt")) op = OP_ENCRYPT;
        else if (!strcmp(a, "-decrypt")) op = OP_DECRYPT;
        else if (!strcmp(a, "-sign")) op = OP_SIGN;
        else if (!strcmp(a, "-verify")) op = OP_VERIFY;
        else if (!strcmp(a, "-noverify")) flags |= PKCS7_NOVERIFY;
        else if (!strcmp(a, "-in") && i + 1 < argc) inPath = argv[++i];
        else if (!strcmp(a, "-out") && i + 1 < argc) outPath = argv[++i];
        else if ((!strcmp(a, "-recip") || !strcmp(a, "-signer")) && i + 1 < argc) certPath = argv[++i];
        else if (!strcmp(a, "-md") && i + 1 < argc) {
            if ((md = EVP_get_digestbyname(argv[++i])) == NULL) { ret = 1; goto end; }
        } else if (a[0] == '-' && (cipher = EVP_get_cipherbyname(a + 1)) != NULL) {
            /* a cipher option such as -aes256, -des3 or -rc2-40 */
        } else if (a[0] != '-' && op == OP_ENCRYPT) {
            if (read_certs(a, certs) <= 0) { ret = 2; goto end; }
        } else {
            ret = 1;
            goto end;
        }
    }
    if (op == OP_NONE || inPath == NULL || outPath == NULL
            || (op == OP_ENCRYPT && sk_X509_num(certs) == 0)
            || ((op == OP_DECRYPT || op == OP_SIGN) && certPath == NULL)) {
        ret = 1;
        goto end;
    }
    if ((op == OP_DECRYPT || op == OP_SIGN) && pkey == NULL) { ret = 6; goto end; }
    if ((op == OP_DECRYPT || op == OP_SIGN) && read_certs(certPath, certs) <= 0) { ret = 2; goto end; }
    if ((in = BIO_new_file(inPath, "r")) == NULL || (out = BIO_new_file(outPath, "w")) == NULL) {
        ret = 2;
        goto end;
    }

    switch (op) {
    case OP_ENCRYPT:
        p7 = PKCS7_encrypt(certs, in, cipher != NULL ? cipher : EVP_aes_256_cbc(), 0);
        if (p7 == NULL) { ret = 4; goto end; }
        ret = write_smime_crlf(out, p7, in, 0) ? 0 : 3;
        break;
    case OP_SIGN: {
        /* Detached (multipart/signed), the chain's other certificates carried along. */
        X509 *signer = sk_X509_shift(certs);
        flags = PKCS7_DETACHED | PKCS7_STREAM;
        p7 = PKCS7_sign(NULL, NULL, certs, in, flags | PKCS7_PARTIAL);
        ret = p7 != NULL && PKCS7_sign_add_signer(p7, signer, pkey, md, flags) != NULL;
        X509_free(signer);
        if (!ret) { ret = 4; goto end; }
        ret = write_smime_crlf(out, p7, in, flags) ? 0 : 3;
        break;
    }
    case OP_DECRYPT:
        if ((p7 = SMIME_read_PKCS7(in, NULL)) == NULL) { ret = 3; goto end; }
        ret = PKCS7_decrypt(p7, pkey, sk_X509_value(certs, 0), out, 0) ? 0 : 4;
        break;
    case OP_VERIFY: {
        STACK_OF(X509) *signers;
        if ((p7 = SMIME_read_PKCS7(in, &indata)) == NULL) { ret = 3; goto end; }
        store = X509_STORE_new();
        if (!(flags & PKCS7_NOVERIFY)) X509_STORE_set_default_paths(store);
        if (!PKCS7_verify(p7, NULL, store, indata, out, flags)) { ret = 4; goto end; }
        ret = 0;
        if (certPath != NULL) {
            BIO *sout = BIO_new_file(certPath, "w");
            signers = PKCS7_get0_signers(p7, NULL, flags);
            for (i = 0; sout != NULL && signers != NULL && i < sk_X509_num(signers); i++) {
                if (!PEM_write_bio_X509(sout, sk_X509_value(signers, i))) break;
            }
            if (sout == NULL || signers == NULL || i < sk_X509_num(signers)) ret = 5;
            sk_X509_free(signers);
            BIO_free(sout);
        }
        break;
    }
    }
end:
    ERR_clear_error();
    X509_STORE_free(store);
    PKCS7_free(p7);
    BIO_free(indata);
    BIO_free(in);
    BIO_free_all(out);
    sk_X509_pop_free(certs, X509_free);
    return ret;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    /* DES and RC2, which the wrapper offers, live in OpenSSL 3's legacy provider. */
    OSSL_PROVIDER_load(NULL, "legacy");
    OSSL_PROVIDER_load(NULL, "default");
    return JNI_VERSION_1_6;
}

JNIEXPORT jint JNICALL Java_com_motorola_exchange_smime_jni_OpenSslSmimeWrapper_smimeInterface(
        JNIEnv *env, jclass clazz, jlong pKeyContext, jobjectArray args)
{
    int argc = args == NULL ? 0 : (*env)->GetArrayLength(env, args), i, ret;
    char **argv = calloc(argc + 1, sizeof(char *));
    for (i = 0; i < argc; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, args, i);
        const char *c = s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
        argv[i] = strdup(c != NULL ? c : "");
        if (c != NULL) (*env)->ReleaseStringUTFChars(env, s, c);
        if (s != NULL) (*env)->DeleteLocalRef(env, s);
    }
    ret = smime((EVP_PKEY *) (intptr_t) pKeyContext, argc, argv);
    for (i = 0; i < argc; i++) free(argv[i]);
    free(argv);
    return ret;
}

/* KeyChain stand-in: a PKCS#8 (DER) private key to a key context, 0 if it cannot be read. */
JNIEXPORT jlong JNICALL Java_keychain_DeviceKey_pkeyContext(JNIEnv *env, jclass clazz, jbyteArray der)
{
    jsize len = (*env)->GetArrayLength(env, der);
    jbyte *bytes = (*env)->GetByteArrayElements(env, der, NULL);
    const unsigned char *p = (const unsigned char *) bytes;
    EVP_PKEY *pkey = d2i_AutoPrivateKey(NULL, &p, len);
    (*env)->ReleaseByteArrayElements(env, der, bytes, JNI_ABORT);
    ERR_clear_error();
    return (jlong) (intptr_t) pkey;
}
