package com.beltatix.core.security;

import com.beltatix.core.logic.BaseApplication;
import com.beltatix.core.logic.profiles.ProfileSource;
import com.beltatix.core.model.CertificateEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The certificate stores: one folder of the app's files for each source, holding each
 * certificate's encoded bytes in a file named by its alias.
 */
public final class CertificateUtils {
  private CertificateUtils() {
  }

  public static X509Certificate parseCertificate(InputStream in) throws CertificateException {
    // Throws CertificateException on input that is not a certificate, as when its encoded text is
    // damaged.
    return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
  }

  /**
   * Keeps the certificate in the local store. The alias is the SHA-1 digest of its encoded
   * bytes, so a certificate stored twice is kept once.
   */
  public static void storeCertificate(X509Certificate certificate) throws GeneralSecurityException, IOException {
    byte[] encoded = certificate.getEncoded();
    byte[] digest = MessageDigest.getInstance("SHA-1").digest(encoded);
    // SHA-1 gives 20 bytes. Signum 1 keeps a leading byte of 0x80 or more positive, and %040x pads
    // back any leading zero bytes, so every alias is 40 lower-case hex digits.
    String alias = String.format("%040x", new BigInteger(1, digest));
    // Storing the same certificate again writes the same file name, overwriting the file rather
    // than adding one.
    try (FileOutputStream out = new FileOutputStream(new File(store(ProfileSource.LOCAL), alias))) {
      out.write(encoded);
    }
  }

  public static List<CertificateEntry> getCertificates(ProfileSource source) throws CertificateException, IOException {
    List<CertificateEntry> entries = new ArrayList<>();
    // Every file in the folder must parse as a certificate, or the whole call throws. The order is
    // that of listFiles, which is not sorted.
    for (File file : store(source).listFiles()) {
      try (FileInputStream in = new FileInputStream(file)) {
        entries.add(new CertificateEntry(file.getName(), parseCertificate(in)));
      }
    }
    return entries;
  }

  public static void removeCertificate(String alias) {
    // An alias that is not stored changes nothing.
    new File(store(ProfileSource.LOCAL), alias).delete();
  }

  private static File store(ProfileSource source) {
    // Needs BaseApplication's onCreate to have run, since the context comes from it.
    File dir = new File(BaseApplication.getContext().getFilesDir(), source.name());
    // Made on every call, so a first list or write finds the folder.
    dir.mkdirs();
    return dir;
  }
}
