/*
 * Drives SplashScreenActivity under Robolectric through four starts: offline, an online fetch of
 * the sample config, an empty list, and a config whose certificates cannot be parsed. The fetched
 * text comes from a temp file named in the remote.config.url system property. Each test reads the
 * outcome back from the stored certificates, the vpnprofile rows, recorded activity and service
 * starts, dialogs and the Tracker log, using Start's helpers to wait and to read the table.
 */
package com.beltatix.ui;

import static com.beltatix.Start.awaitSplash;
import static com.beltatix.Start.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.beltatix.R;
import com.beltatix.Start;
import com.beltatix.core.data.ProfileDatabase;
import com.beltatix.core.logic.profiles.ProfileSource;
import com.beltatix.core.model.CertificateEntry;
import com.beltatix.core.security.CertificateUtils;
import com.beltatix.service.ConnectionCheckService;
import com.google.android.gms.ads.AdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

  /** Launches the splash offline when config is null, else fetching that config text. */
  private ActivityController<SplashScreenActivity> launch(String config) throws Exception {
    // Both branches only prepare state; setup() then takes the activity through create, start and
    // resume.
    if (config == null) {
      shadowOf(connectivity).setActiveNetworkInfo(null);
    } else {
      File file = File.createTempFile("config", ".json");
      Files.writeString(file.toPath(), config);
      // file.toURI() gives a file: URL, which URL.openStream can read like any address.
      System.setProperty("remote.config.url", file.toURI().toString());
    }
    return Robolectric.buildActivity(SplashScreenActivity.class).setup();
  }

  private void insertProfile() {
    ProfileDatabase db = new ProfileDatabase(app);
    db.open();
    // Only the name is set, so this old row takes _id 1 and has nulls in every other column.
    db.database.execSQL("INSERT INTO vpnprofile (name) VALUES (?)", new Object[]{"Old"});
    db.close();
  }

  private void assertMainActivityOpened(SplashScreenActivity splash) {
    // Also consumes the recorded start, so a second call on the same splash sees the next start,
    // if any.
    assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    assertTrue(splash.isFinishing());
  }

  @Test
  public void launchAnimatesAsksForPermissionsStartsServiceAndBroadcasts() throws Exception {
    // Storage access is granted first, so the request the test expects is for READ_PHONE_STATE
    // alone, under request code 4.
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    SplashScreenActivity splash = launch(null).get();
    AnimationDrawable animation = (AnimationDrawable) ((ImageView) splash.findViewById(R.id.logo)).getDrawable();
    // The logo must loop through 20 frames rather than play once, with the last frame (index 19)
    // shown for 50 ms.
    assertEquals(20, animation.getNumberOfFrames());
    assertEquals(50, animation.getDuration(19));
    assertTrue(animation.isRunning() && !animation.isOneShot());
    assertEquals(4, shadowOf(splash).getLastRequestedPermission().requestCode);
    assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
    assertEquals(ConnectionCheckService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertEquals("YouWillNeverKillMe", shadowOf(app).getBroadcastIntents().get(0).getAction());
  }

  @Test
  public void onlineUpdateImportsMatchedProfilesThenOpensMain() throws Exception {
    insertProfile();
    // Set to true first, so reading false after launch proves the splash wrote it; the default
    // true in getBoolean would otherwise hide an absent key.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_notify", true).apply();
    SplashScreenActivity splash = launch(Start.sampleConfig()).get();
    assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_notify", true));
    // Null means the splash finished without showing a dialog within the wait.
    assertNull(awaitSplash(splash));
    List<CertificateEntry> certificates = CertificateUtils.getCertificates(ProfileSource.LOCAL);
    // The config holds two profiles, so two certificates are stored. File.listFiles gives no fixed
    // order, so each alias is placed in the array by its subject.
    assertEquals(2, certificates.size());
    String[] aliases = new String[2];
    for (CertificateEntry entry : certificates) {
      aliases[entry.subject.equals("O=Beltatix,OU=Gateway 1,CN=Beltatix Root CA 1") ? 0 : 1] = entry.alias;
    }
    // Every imported row has these columns null and vpn_type ikev2-eap, and its certificate and
    // user_certificate both hold the alias of its stored CA.
    String nulls = " mtu=null port=null split_tunneling=null local_id=null remote_id=null country=";
    // The rows start at _id 2 because the pre-inserted row took 1 and AUTOINCREMENT never reuses
    // an id, so this list also shows that the old row was removed.
    assertEquals(List.of(
        "_id=2 name=Frankfurt gateway=de1.vpn.example.org vpn_type=ikev2-eap username=user password=secret certificate="
            + aliases[0] + " user_certificate=" + aliases[0] + nulls + "DE",
        "_id=3 name=Amsterdam gateway=nl1.vpn.example.org vpn_type=ikev2-eap username=user password=secret certificate="
            + aliases[1] + " user_certificate=" + aliases[1] + nulls + "NL"), rows(app));
    assertMainActivityOpened(splash);
    // The enter and exit animations that the splash recorded through overridePendingTransition
    // when it opened the main activity.
    assertEquals(R.anim.slide_in_up, shadowOf(splash).getPendingTransitionEnterAnimationResourceId());
    assertEquals(R.anim.slide_out_up, shadowOf(splash).getPendingTransitionExitAnimationResourceId());
  }

  @Test
  public void emptyListKeepsCertificatesAndProfilesAndOpensMain() throws Exception {
    // One certificate and one profile exist before the fetch; an empty array must leave both
    // counts at 1.
    CertificateUtils.storeCertificate(Start.sampleCa(0));
    insertProfile();
    SplashScreenActivity splash = launch("[]").get();
    assertNull(awaitSplash(splash));
    assertEquals(1, CertificateUtils.getCertificates(ProfileSource.LOCAL).size());
    assertEquals(1, rows(app).size());
    assertMainActivityOpened(splash);
  }

  @Test
  public void connectionErrorKeepsProfilesShowsDialogWhoseOkGoesHome() throws Exception {
    insertProfile();
    // Each "MII" in the config text becomes "x", so its certificates no longer parse. The test
    // expects the connection error dialog and the old profile kept.
    SplashScreenActivity splash = launch(Start.sampleConfig().replace("MII", "x")).get();
    AlertDialog dialog = awaitSplash(splash);
    assertEquals(1, rows(app).size());
    assertEquals(app.getString(R.string.error_connection), shadowOf(dialog).getMessage().toString());
    // The dialog button's click is delivered as a posted message, so the looper is idled before
    // the started activity is read.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(splash).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    assertTrue(splash.isFinishing());

    // A second, offline launch in the same test. getLatestAlertDialog would still return the first
    // dialog, so a different dialog that is showing proves the offline start opened its own.
    AlertDialog offlineDialog = awaitSplash(launch(null).get());
    assertTrue(offlineDialog != dialog && offlineDialog.isShowing());
  }

  @Test
  public void optionsMenuHandlesSettings() throws Exception {
    // clickMenuItem returns the activity's answer for the item, so true means settings was
    // reported as handled.
    assertTrue(shadowOf(launch(null).get()).clickMenuItem(R.id.action_settings));
  }

  @Test
  public void everyResumeSendsTheScreenHit() throws Exception {
    // setup() already resumed once, so pausing and resuming again should log the screen hit twice
    // in all.
    launch(null).pause().resume();
    int hits = 0;
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
      // Each hit is logged as the text of its map, so a match on "&cd=Screen~SplashScreenActivity"
      // counts one screen hit.
      hits += item.msg.contains("&cd=Screen~SplashScreenActivity") ? 1 : 0;
    }
    assertEquals(2, hits);
  }

  @Test
  public void adListenerCallbacksHoldTheWaitAndOpenMain() throws Exception {
    SplashScreenActivity splash = launch("[]").get();
    // Reflection reaches the private adListener field so the test can call the listener's
    // callbacks itself.
    Field field = splash.interstitialAd.getClass().getDeclaredField("adListener");
    field.setAccessible(true);
    AdListener listener = (AdListener) field.get(splash.interstitialAd);
    // After c() the splash must still be open once the wait ends; only the later a() opens the
    // main activity.
    listener.c();
    assertNull(awaitSplash(splash));
    assertFalse(splash.isFinishing());
    listener.a();
    assertMainActivityOpened(splash);
  }

  @Test
  public void connectionCheckServiceChecksTheNetwork() throws Exception {
    // Saved before launch(null) clears it, so the same connected network can be restored for the
    // second start.
    NetworkInfo online = connectivity.getActiveNetworkInfo();
    SplashScreenActivity splash = launch(null).get();
    ServiceController<ConnectionCheckService> service = Robolectric.buildService(ConnectionCheckService.class,
        shadowOf(splash).getNextStartedService()).create().startCommand(0, 1);
    shadowOf(connectivity).setActiveNetworkInfo(online);
    service.startCommand(0, 2);
    assertEquals("Connected: false", ShadowLog.getLogsForTag("ConnectionCheckService").get(0).msg);
    assertEquals("Connected: true", ShadowLog.getLogsForTag("ConnectionCheckService").get(1).msg);
  }
}
