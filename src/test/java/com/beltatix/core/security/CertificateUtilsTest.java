/*
 * Stores one sample CA certificate twice, then checks that the local store holds a single entry
 * with the expected subject, and that removing it by alias empties the store.
 */
package com.beltatix.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beltatix.Start;
import com.beltatix.core.logic.profiles.ProfileSource;
import com.beltatix.core.model.CertificateEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.cert.X509Certificate;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CertificateUtilsTest {
  @Test
  public void storedTwiceIsKeptOnceUnderItsSubjectUntilRemoved() throws Exception {
    X509Certificate ca = Start.sampleCa(1);
    CertificateUtils.storeCertificate(ca);
    // The alias is the SHA-1 digest of the encoded bytes, so this second call writes the same file
    // again.
    CertificateUtils.storeCertificate(ca);
    List<CertificateEntry> entries = CertificateUtils.getCertificates(ProfileSource.LOCAL);
    assertEquals(1, entries.size());
    assertEquals("O=Beltatix,OU=Gateway 2,CN=Beltatix Root CA 2", entries.get(0).subject);
    CertificateUtils.removeCertificate(entries.get(0).alias);
    assertTrue(CertificateUtils.getCertificates(ProfileSource.LOCAL).isEmpty());
  }
}
