/*
 * Reads display fields from X.509 certificates for the email UI: subject common name and email,
 * issuer organization, and a locale-formatted expiry date. A shared instance comes from
 * getInstance and is held only weakly, so it is rebuilt once no caller keeps it. Personal
 * certificates are looked up by alias in the Android KeyChain, and the first certificate of the
 * chain is read. Every field is cut out of a distinguished name string by
 * getDataFromCertificateDN, which is a plain substring search.
 */
package com.motorola.email;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;

import java.lang.ref.WeakReference;
import java.security.cert.X509Certificate;
import java.text.DateFormat;

/**
 * Motorola implementation of CertificateUtilities.
 */

public class MotorolaCertificateUtilities implements CertificateUtilities {
    /**
     * Key prefixes searched for in DN strings; indexOf matching is literal and case-sensitive.
     */
    private static final String DN_FIELD_ORGANIZATION = "O=";
    private static final String DN_FIELD_COMMON_NAME  = "CN=";
    private static final String DN_FIELD_EMAIL        = "E=";

    private static WeakReference<MotorolaCertificateUtilities> sInstance;

    /**
     * Creates a new instance.
     */
    private MotorolaCertificateUtilities() {
    }

    public static CertificateUtilities getInstance() {
        // sInstance is null before the first call, and get() returns null once the instance has
        // been collected; both cases create a new instance.
        MotorolaCertificateUtilities instance = (sInstance == null) ? null : sInstance.get();
        if (instance == null) {
            instance = new MotorolaCertificateUtilities();
            sInstance = new WeakReference<MotorolaCertificateUtilities>(instance);
        }
        return instance;
    }


    /**
     * Always reports the key store as unlocked, and requestKeyStoreUnlock does nothing in return.
     */
    public boolean isKeyStoreLocked() {
        return false;
    }

    public void requestKeyStoreUnlock(Context context) {
    }

    public CertificateInfo getCertificateInformation(Context context, X509Certificate cert) {
        CertificateInfo info = new CertificateInfo();
        // Subject Name is CN AND Email (Motorola specific)
        String subject = cert.getSubjectDN().getName();
        // getSubjectDN().getName() returns the provider's text form of the DN, so the exact
        // spelling of each key decides whether it is found.
        info.mSubjectCommonName = getDataFromCertificateDN(subject, DN_FIELD_COMMON_NAME);
        info.mSubjectEmail  = getDataFromCertificateDN(subject, DN_FIELD_EMAIL);

        // Issuer
        String issuer = cert.getIssuerDN().getName();
        info.mIssuerOrganization = getDataFromCertificateDN(issuer,
                DN_FIELD_ORGANIZATION);

        // Expiration date
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        // Only the date is shown, formatted by the user's locale and date settings taken from the
        // context.
        info.mExpirationDate = dateFormat.format(cert.getNotAfter());
        return info;
    }

    public PersonalCertificateInfo getPersonalCertificateInformation(Context context, String
            alias) {
        // A null alias returns null before KeyChain is touched.
        if (alias == null) {
            return null;
        }
        X509Certificate[] chain = null;
        try {
            // KeyChain.getCertificateChain blocks and must not run on the main thread. Either
            // exception is printed and leaves chain null, which makes the method return null
            // below.
            chain = KeyChain.getCertificateChain(context, alias);
        } catch (KeyChainException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (chain == null || chain.length <= 0) {
            return null;
        }

        PersonalCertificateInfo info = new PersonalCertificateInfo();
        // Index 0 is the leaf, the certificate issued to the user; its issuers follow.
        X509Certificate cert = chain[0];
        info.mAlias = alias;

        // Organization
        info.mIssuerOrganization = getDataFromCertificateDN(cert
                .getIssuerX500Principal().getName(), DN_FIELD_ORGANIZATION);

        // Expiration date
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        info.mExpirationDate = dateFormat.format(cert.getNotAfter());

        // Common name + Email (Motorola specific)
        String subject = cert.getSubjectDN().getName();
        info.mCommonName = getDataFromCertificateDN(subject, DN_FIELD_COMMON_NAME);
        info.mEmail = getDataFromCertificateDN(subject, DN_FIELD_EMAIL);

        return info;
      }

    /**
     * Returns the text after the first occurrence of field, up to the next comma or the end of the
     * string. Null or empty inputs, or no match, give null. For example, with name "CN=Box,
     * O=Org", field "CN=" finds offset 0 and a comma at 6, giving "Box"; field "O=" finds offset 8
     * and no later comma, giving "Org". Values are not trimmed.
     */
    private String getDataFromCertificateDN(String name, String field) {
        String result = null;
        if (name != null && field != null && name.length() != 0
                && field.length() != 0) {
            int offset = name.indexOf(field);
            if (offset >= 0) {
                int commaAt = name.indexOf(',', offset);
                if (commaAt >= 0) {
                    result = name.substring(offset + field.length(), commaAt);
                } else {
                    result = name.substring(offset + field.length());
                }
            }
        }
        return result;
    }
}
