package keychain;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the device key store behind android.security.KeyChain: a Robolectric shadow
 * serving aliases, certificate chains and private keys (DeviceKey) that a test or run installs
 * from a PKCS#12 file. Emptied after each test.
 */
@Implements(KeyChain.class)
public class ShadowKeyChain {
    private static final Map<String, PrivateKey> sKeys = new LinkedHashMap<>();
    private static final Map<String, X509Certificate[]> sChains = new LinkedHashMap<>();

    /** Installs each private key entry of a PKCS#12 file under its alias (friendly name). */
    public static void installPkcs12(File file, char[] password)
            throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password);
        }
        for (String alias : Collections.list(store.aliases())) {
            if (store.isKeyEntry(alias)) {
                Certificate[] chain = store.getCertificateChain(alias);
                sChains.put(alias, Arrays.copyOf(chain, chain.length, X509Certificate[].class));
                sKeys.put(alias, new DeviceKey((PrivateKey) store.getKey(alias, password)));
            }
        }
    }

    /** Removes an alias, as when its certificate leaves the device. */
    public static void remove(String alias) {
        sKeys.remove(alias);
        sChains.remove(alias);
    }

    @Resetter
    public static void reset() {
        sKeys.clear();
        sChains.clear();
    }

    /** Answers the requested alias if installed, else the first one, null when there is none. */
    @Implementation
    protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response,
            String[] keyTypes, Principal[] issuers, String host, int port, String alias) {
        response.alias(sKeys.containsKey(alias) ? alias
                : sKeys.isEmpty() ? null : sKeys.keySet().iterator().next());
    }

    @Implementation
    protected static PrivateKey getPrivateKey(Context context, String alias) {
        if (alias == null) {
            throw new NullPointerException("alias == null");
        }
        return sKeys.get(alias);
    }

    @Implementation
    protected static X509Certificate[] getCertificateChain(Context context, String alias) {
        if (alias == null) {
            throw new NullPointerException("alias == null");
        }
        X509Certificate[] chain = sChains.get(alias);
        return chain == null ? null : chain.clone();
    }
}
