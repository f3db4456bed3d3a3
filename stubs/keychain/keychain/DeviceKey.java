package keychain;

import java.security.PrivateKey;

/**
 * Stand-in for the device key store's private keys (what KeyChain.getPrivateKey hands out on a
 * device): the key as read from the PKCS#12 file, answering getOpenSSLKey().getPkeyContext()
 * with an OpenSSL EVP_PKEY pointer made by the native library openssl_mot_smime.
 */
public class DeviceKey implements PrivateKey {
    static {
        System.loadLibrary("openssl_mot_smime");
    }

    private final PrivateKey mKey;
    private final OpenSslKey mOpenSslKey;

    DeviceKey(PrivateKey key) {
        mKey = key;
        mOpenSslKey = new OpenSslKey(pkeyContext(key.getEncoded()));
    }

    public OpenSslKey getOpenSSLKey() {
        return mOpenSslKey;
    }

    @Override
    public String getAlgorithm() {
        return mKey.getAlgorithm();
    }

    @Override
    public String getFormat() {
        return mKey.getFormat();
    }

    @Override
    public byte[] getEncoded() {
        return mKey.getEncoded();
    }

    /** The device's native key handle. */
    public static class OpenSslKey {
        private final long mContext;

        OpenSslKey(long context) {
            mContext = context;
        }

        public long getPkeyContext() {
            return mContext;
        }
    }

    /** The key's PKCS#8 encoding to an EVP_PKEY pointer, 0 if OpenSSL cannot read it. */
    private static native long pkeyContext(byte[] pkcs8);
}
