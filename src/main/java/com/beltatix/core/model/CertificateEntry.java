package com.beltatix.core.model;

import android.net.http.SslCertificate;

import java.security.cert.X509Certificate;

/**
 * A stored certificate. The subject has the form "O=<O>,OU=<OU>,CN=<CN>" of the certificate's
 * issued-to name, the form that profiles are matched on.
 */
public class CertificateEntry {
  public final String alias;
  public final String subject;

  public CertificateEntry(String alias, X509Certificate certificate) {
    SslCertificate.DName issuedTo = new SslCertificate(certificate).getIssuedTo();
    this.alias = alias;
    // For example "O=Beltatix,OU=Gateway 2,CN=Beltatix Root CA 2". The values are joined as they
    // are, with no escaping of commas.
    this.subject = "O=" + issuedTo.getOName() + ",OU=" + issuedTo.getUName() + ",CN=" + issuedTo.getCName();
  }
}
