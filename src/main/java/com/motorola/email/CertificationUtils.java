/*
 * Static helpers that parse certificate text into X.509 objects and test whether any of the
 * resulting certificates is valid right now. convertCertificates feeds the string's bytes to the
 * standard X.509 CertificateFactory and returns null when parsing fails. isExpireDate then checks
 * such a list against the current time.
 */
package com.motorola.email;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Contains common methods needed to deal with the certificates
 */

public class CertificationUtils {

    public static final int ISSUE_NAME   = 0;
    public static final int ISSUE_ORGANIZATION = 1;
    public static final int ISSUE_ORGANIZATION_UNIT = 2;

    public CertificationUtils() {
    }

    public static ArrayList<X509Certificate> convertCertificates(String info) {
        CertificateFactory certificateFactory = null;
        ByteArrayInputStream stream = null;
        ArrayList<X509Certificate> result = null;
        try {
            certificateFactory = CertificateFactory.getInstance("X.509");
            // A null info throws NullPointerException at getBytes; only CertificateException is
            // caught below.
            stream = new ByteArrayInputStream(info.getBytes());
            result = (ArrayList<X509Certificate>) certificateFactory.generateCertificates(stream);
        } catch (CertificateException exc) {
            // On a parse error the trace is printed and result stays null, so callers must check
            // for null.
            exc.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {}
            }
        }
        return result;
    }

    /**
     * Returns true if at least one of the certificates is currently within its validity period.
     */
    public static boolean isExpireDate(ArrayList<X509Certificate> certificates) {
        // Starts false, so a null or empty list yields false.
        boolean fIsExpire = false;
        long mailCertStartDate = 0;
        long mailCertEndDate = 0;
        if (certificates != null) {
            Iterator<X509Certificate> iterator = certificates.iterator();
            while (iterator.hasNext()) {
                X509Certificate mailCert = iterator.next();
                mailCertStartDate = mailCert.getNotBefore().getTime();
                mailCertEndDate = mailCert.getNotAfter().getTime();
                // The UTC zone does not change the result, because getTimeInMillis is epoch
                // milliseconds in any zone, the same scale as the certificate dates.
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                Date todayDate = new Date(c.getTimeInMillis());

                // Both bounds are strict. For example, with notBefore 1000 and notAfter 5000, now
                // 3000 gives true, while now 1000 or now 5000 gives false.
                if (mailCertStartDate < todayDate.getTime() && todayDate.getTime() < mailCertEndDate) {
                    // The flag is never reset, so one currently valid certificate is enough even
                    // though the loop still visits the rest.
                    fIsExpire = true;
                }
            }
        }
        return fIsExpire;
    }
}
