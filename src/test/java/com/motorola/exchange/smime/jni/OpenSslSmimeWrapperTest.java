/*
 * Drives the native S/MIME calls end to end with a key and certificate chain loaded from a PKCS#12
 * file into the shadowed KeyChain. Each test signs the plain MIME body written in setUp. The first
 * test then encrypts, decrypts and verifies in that order, checking each intermediate file. The
 * others check that an altered signed message and a key not obtained from KeyChain give non-zero
 * results. All files live in a per-test temporary folder, addressed by name through path and
 * write.
 */
package com.motorola.exchange.smime.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.security.Credentials;
import android.security.KeyChain;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import keychain.ShadowKeyChain;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The native S/MIME operations as SmimeUtils (send) and SmimeParser (receipt) chain them. */
@RunWith(RobolectricTestRunner.class)
public class OpenSslSmimeWrapperTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Key and leaf certificate for alias user, read back from KeyChain after the PKCS#12 install.
     */
    private PrivateKey mKey;
    private X509Certificate mCert;
    /**
     * These hold paths, not contents: the PEM chain file and the message body file that the native
     * calls take as input.
     */
    private String mChain;
    private String mBody;

    @Before
    public void setUp() throws Exception {
        // This must run before the KeyChain lookups below; the PKCS#12 file path comes from the
        // keychain.p12 system property.
        ShadowKeyChain.installPkcs12(new File(System.getProperty("keychain.p12")),
                "password".toCharArray());
        Context context = RuntimeEnvironment.getApplication();
        mKey = KeyChain.getPrivateKey(context, "user");
        X509Certificate[] chain = KeyChain.getCertificateChain(context, "user");
        mCert = chain[0];
        mChain = write("chain.pem", Credentials.convertToPem(chain));
        // A minimal MIME entity with CRLF line endings; its text Meet at noon. is what the first
        // test searches for in encrypted and verified output.
        mBody = write("body", "Content-Type: text/plain\r\n\r\nMeet at noon.\r\n".getBytes());
    }

    @Test
    public void signedThenEncryptedMessageDecryptsAndVerifies() throws Exception {
        String signed = path("signed"), encrypted = path("encrypted"), decrypted = path("decrypted");
        String verified = path("verified"), signer = path("signer.pem");
        String recipBase = mTmp.getRoot() + "/recipientCert";
        // The recipient certificate file is the base path with 0 appended, created here before the
        // encrypt call that receives the base and a count of 1.
        Files.copy(new File(mChain).toPath(), new File(recipBase + 0).toPath());

        assertEquals(0, OpenSslSmimeWrapper.signMessage(mBody, signed, mChain, -1, mKey));
        assertEquals(0, OpenSslSmimeWrapper.encryptFile(signed, encrypted, recipBase, 1, -3));
        // The absence of the plaintext shows the output is not the signed message passed through
        // unchanged.
        assertFalse(read(encrypted).contains("Meet at noon."));
        assertEquals(0, OpenSslSmimeWrapper.decryptFile(encrypted, decrypted, mChain, mKey));
        // Decryption yields the signed layer intact, so a multipart/signed wrapper must appear
        // before verification unwraps it.
        assertTrue(read(decrypted).contains("multipart/signed"));
        assertEquals(0, OpenSslSmimeWrapper.verifyMessage(decrypted, verified, signer));
        assertTrue(read(verified).contains("Meet at noon."));
        // The signer file written by verify must parse back to exactly the leaf certificate of the
        // chain used for signing.
        try (FileInputStream in = new FileInputStream(signer)) {
            assertEquals(mCert, CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
    }

    @Test
    public void tamperedSignedMessageFailsVerification() throws Exception {
        String signed = path("signed");
        assertEquals(0, OpenSslSmimeWrapper.signMessage(mBody, signed, mChain, 0, mKey));
        // Overwrites the signed file in place, changing one word of the signed content while
        // keeping its signature.
        write("signed", read(signed).replace("noon", "dawn").getBytes());
        assertNotEquals(0, OpenSslSmimeWrapper.verifyMessage(signed, path("out"), path("sig")));
    }

    @Test
    public void keyWithoutNativeContextIsRefused() throws Exception {
        // A freshly generated EC key that never went through KeyChain; both signing and decryption
        // return 6 for it instead of 0.
        PrivateKey plain = KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate();
        assertEquals(6, OpenSslSmimeWrapper.signMessage(mBody, path("s"), mChain, 0, plain));
        assertEquals(6, OpenSslSmimeWrapper.decryptFile(mBody, path("d"), mChain, plain));
    }

    private String path(String name) {
        return new File(mTmp.getRoot(), name).getPath();
    }

    /**
     * Returns the written file's path, which setUp keeps as mChain or mBody; an existing file of
     * that name is replaced.
     */
    private String write(String name, byte[] data) throws Exception {
        return Files.write(new File(path(name)).toPath(), data).toString();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }
}
