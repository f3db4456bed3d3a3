package com.motorola.email;

import android.content.Context;

import java.security.cert.X509Certificate;

/** What the S/MIME dialogs read from a certificate: its subject, issuer and expiry. */
public interface CertificateUtilities {
    /** A certificate's subject common name and address, issuer organisation and expiry date. */
    class CertificateInfo {
        public String mSubjectCommonName;
        public String mSubjectEmail;
        public String mIssuerOrganization;
        public String mExpirationDate;
    }

    /** The same for the device's own certificate under a key store alias. */
    class PersonalCertificateInfo {
        public String mAlias;
        public String mIssuerOrganization;
        public String mExpirationDate;
        public String mCommonName;
        public String mEmail;
    }

    boolean isKeyStoreLocked();

    void requestKeyStoreUnlock(Context context);

    CertificateInfo getCertificateInformation(Context context, X509Certificate cert);

    PersonalCertificateInfo getPersonalCertificateInformation(Context context, String alias);
}
