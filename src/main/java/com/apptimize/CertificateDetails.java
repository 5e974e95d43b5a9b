/*
 * Copies an X.509 certificate's subject and issuer distinguished names as strings at construction,
 * so the certificate need not be kept; toString() joins them as "subject / issuer".
 */
package com.apptimize;

import java.security.cert.X509Certificate;

/** The details of an unexpected signing certificate, as reported. */
class CertificateDetails {
    private final String subject;
    private final String issuer;

    CertificateDetails(X509Certificate certificate) {
        this.subject = certificate.getSubjectX500Principal().getName();
        this.issuer = certificate.getIssuerX500Principal().getName();
    }

    @Override
    public String toString() {
        return subject + " / " + issuer;
    }
}
