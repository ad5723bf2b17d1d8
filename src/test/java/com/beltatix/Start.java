/*
 * Runs the whole app start once under Robolectric and prints the outcome. The splash activity is
 * built, the service it asked for is started by hand, and the main looper is pumped until the
 * splash finishes or shows a dialog. If the splash opened the main activity, that activity is
 * built as well. The stored profiles and certificates are then printed. Its static helpers
 * awaitSplash, rows, sampleConfig and sampleCa are shared with the tests.
 */
package com.beltatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.beltatix.core.data.ProfileDatabase;
import com.beltatix.core.logic.profiles.ProfileSource;
import com.beltatix.core.model.CertificateEntry;
import com.beltatix.core.security.CertificateUtils;
import com.beltatix.service.ConnectionCheckService;
import com.beltatix.ui.MainActivity;
import com.beltatix.ui.SplashScreenActivity;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start under Robolectric, its host here: launches the splash, starts its service as the
 * system would, and prints what came of it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    // Sends android.util.Log output to standard output, so the app's own logs appear among the
    // printed results.
    ShadowLog.stream = System.out;
    Context app = RuntimeEnvironment.getApplication();
    SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    // Robolectric records startService calls rather than running them. The service is therefore
    // built from the recorded intent and started by hand, with flags 0 and start id 1.
    Robolectric.buildService(ConnectionCheckService.class, shadowOf(splash).getNextStartedService()).create().startCommand(0, 1);
    AlertDialog dialog = awaitSplash(splash);
    if (dialog != null) {
      System.out.println("Dialog: " + shadowOf(dialog).getMessage());
    }
    // getNextStartedActivity removes the recorded intent it returns, so a later call would not see
    // it again.
    Intent next = shadowOf(splash).getNextStartedActivity();
    if (next != null && next.getComponent() != null) {
      System.out.println("Started: " + next.getComponent().getClassName());
      Robolectric.buildActivity(MainActivity.class, next).setup();
    }
    for (String row : rows(app)) {
      System.out.println("vpnprofile: " + row);
    }
    for (CertificateEntry entry : CertificateUtils.getCertificates(ProfileSource.LOCAL)) {
      System.out.println("certificate: " + entry.alias + " " + entry.subject);
    }
  }

  /**
   * Runs the main looper until the splash finishes or shows a dialog, at most 20 s, and gives
   * the dialog, if any.
   */
  public static AlertDialog awaitSplash(SplashScreenActivity splash) throws InterruptedException {
    // The wait runs in real time, not looper time, so work on other threads can finish. It makes
    // at most about 200 checks, 100 ms apart.
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
      shadowOf(Looper.getMainLooper()).idle();
      // ShadowAlertDialog keeps the latest dialog of the whole test, so a dialog shown earlier in
      // the same test ends the wait at once.
      if (splash.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null) {
        break;
      }
    }
    // Null when no dialog appeared, whether the splash finished or the 20 s ran out.
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /**
   * The rows of vpnprofile, each as "column=value" pairs.
   */
  public static List<String> rows(Context context) {
    ProfileDatabase db = new ProfileDatabase(context);
    db.open();
    List<String> rows = new ArrayList<>();
    // A null column list selects every column in table order, and ordering by _id keeps the
    // printed rows stable.
    try (Cursor cursor = db.database.query("vpnprofile", null, null, null, null, null, "_id")) {
      while (cursor.moveToNext()) {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
          // getString gives integers as text and SQL NULL as null, which the StringBuilder appends
          // as "null".
          row.append(i == 0 ? "" : " ").append(cursor.getColumnName(i)).append('=').append(cursor.getString(i));
        }
        rows.add(row.toString());
      }
    }
    db.close();
    return rows;
  }

  /**
   * The text of the sample config.
   */
  public static String sampleConfig() throws Exception {
    // The path is resolved against the working directory the tests run in.
    return Files.readString(Paths.get("stubs/remote-config.json"));
  }

  /**
   * The CA certificate of the sample config's profile at that index.
   */
  public static X509Certificate sampleCa(int index) throws Exception {
    // The config text is a JSON array of profile objects; index 0 is the first profile.
    String pem = new JSONArray(sampleConfig()).getJSONObject(index).getString("ca_certificate");
    return CertificateUtils.parseCertificate(IOUtils.toInputStream(pem));
  }
}
