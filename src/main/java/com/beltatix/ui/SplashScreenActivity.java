/*
 * Shows a looping loading animation while a worker thread fetches a JSON list of VPN profiles from
 * remote config, removes the certificates listed for the local source, stores each profile's CA,
 * and rebuilds the profile table from the profiles whose CA subject matches a stored entry. After
 * the update it asks for an interstitial ad and then opens MainActivity, either through the ad
 * listener's callback a() or from the worker once its wait runs out. The UI thread and the worker
 * share the volatile adShown flag: the listener and showInterstitialAd set it, and the worker
 * stops waiting as soon as it is true. With no active network, an empty fetch result or any
 * exception in the worker, an error dialog is shown whose button sends the user to the home
 * screen.
 */
package com.beltatix.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslCertificate;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.beltatix.R;
import com.beltatix.core.model.CertificateEntry;
import com.beltatix.core.security.CertificateUtils;
import com.beltatix.core.data.VpnProfile;
import com.beltatix.core.data.ProfileDatabase;
import com.beltatix.core.data.VpnType;
import com.beltatix.core.logic.BaseApplication;
import com.beltatix.core.logic.profiles.ProfileSource;
import com.beltatix.service.ConnectionCheckService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.remote.config.RemoteConfig;
import com.remote.config.callback.ResultListener;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity{
  /**
   * Set in onCreate and read in onResume, which always runs after onCreate, so it is non-null
   * there.
   */
  private Tracker analyticsTracker;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash_screen);
    ImageView logo= findViewById(R.id.logo);
    // Twenty frames of 50 ms each make one cycle of 1000 ms, and setOneShot(false) below repeats
    // that cycle for as long as the view shows it.
    AnimationDrawable mAnimation = new AnimationDrawable();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      mAnimation.addFrame(getDrawable(R.drawable.ic_loading_1), 50);
      mAnimation.addFrame(getDrawable(R.drawable.ic_loading_2), 50);
      mAnimation.addFrame(getDrawable(R.drawable.ic_loading_3), 50);
      mAnimation.addFrame(getDrawable(R.drawable.ic_loading_4), 50);
      mAnimation.addFrame(getDrawable(R.drawable.ic_loading_5), 50);
      mAnimation.addFrame(getDrawable(R.drawable.ic_loading_6), 50);
      mAnimation.addFrame(getDrawable(R.drawable.ic_loading_7), 50);
      mAnimation.addFrame(getDrawable(R.drawable.ic_loading_8), 50);
      mAnimation.addFrame(getDrawable(R.drawable.ic_loading_9), 50);
      mAnimation.addFrame(getDrawable(R.drawable.ic_loading_10), 50);
      mAnimation.addFrame(getDrawable(R.drawable.ic_loading_11), 50);
      mAnimation.addFrame(getDrawable(R.drawable.ic_loading_12), 50);
      mAnimation.addFrame(getDrawable(R.drawable.ic_loading_13), 50);
      mAnimation.addFrame(getDrawable(R.drawable.ic_loading_14), 50);
      mAnimation.addFrame(getDrawable(R.drawable.ic_loading_15), 50);
      mAnimation.addFrame(getDrawable(R.drawable.ic_loading_16), 50);
      mAnimation.addFrame(getDrawable(R.drawable.ic_loading_17), 50);
      mAnimation.addFrame(getDrawable(R.drawable.ic_loading_18), 50);
      mAnimation.addFrame(getDrawable(R.drawable.ic_loading_19), 50);
      mAnimation.addFrame(getDrawable(R.drawable.ic_loading_20), 50);
    } else {
      // Same twenty frames and timing as the other branch, loaded through Resources instead of the
      // Context call.
      mAnimation.addFrame(getResources().getDrawable(R.drawable.ic_loading_1), 50);
      mAnimation.addFrame(getResources().getDrawable(R.drawable.ic_loading_2), 50);
      mAnimation.addFrame(getResources().getDrawable(R.drawable.ic_loading_3), 50);
      mAnimation.addFrame(getResources().getDrawable(R.drawable.ic_loading_4), 50);
      mAnimation.addFrame(getResources().getDrawable(R.drawable.ic_loading_5), 50);
      mAnimation.addFrame(getResources().getDrawable(R.drawable.ic_loading_6), 50);
      mAnimation.addFrame(getResources().getDrawable(R.drawable.ic_loading_7), 50);
      mAnimation.addFrame(getResources().getDrawable(R.drawable.ic_loading_8), 50);
      mAnimation.addFrame(getResources().getDrawable(R.drawable.ic_loading_9), 50);
      mAnimation.addFrame(getResources().getDrawable(R.drawable.ic_loading_10), 50);
      mAnimation.addFrame(getResources().getDrawable(R.drawable.ic_loading_11), 50);
      mAnimation.addFrame(getResources().getDrawable(R.drawable.ic_loading_12), 50);
      mAnimation.addFrame(getResources().getDrawable(R.drawable.ic_loading_13), 50);
      mAnimation.addFrame(getResources().getDrawable(R.drawable.ic_loading_14), 50);
      mAnimation.addFrame(getResources().getDrawable(R.drawable.ic_loading_15), 50);
      mAnimation.addFrame(getResources().getDrawable(R.drawable.ic_loading_16), 50);
      mAnimation.addFrame(getResources().getDrawable(R.drawable.ic_loading_17), 50);
      mAnimation.addFrame(getResources().getDrawable(R.drawable.ic_loading_18), 50);
      mAnimation.addFrame(getResources().getDrawable(R.drawable.ic_loading_19), 50);
      mAnimation.addFrame(getResources().getDrawable(R.drawable.ic_loading_20), 50);

    }
    mAnimation.setOneShot(false);
    logo.setImageDrawable(mAnimation);
    mAnimation.start();
    analyticsTracker= ((BaseApplication)getApplication()).getTracker();

    // Each of the five checks requests its permission only when it is not granted and no rationale
    // is called for; codes 1 to 5 tell the requests apart.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
      if (!ActivityCompat
          .shouldShowRequestPermissionRationale(this, Manifest.permission.INTERNET)) {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.INTERNET},
            1);
      }
    }
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
      if (!ActivityCompat
          .shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_NETWORK_STATE)) {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.ACCESS_NETWORK_STATE},
            2);
      }
    }
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (!ActivityCompat
          .shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            3);
      }
    }
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      if (!ActivityCompat
          .shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.READ_PHONE_STATE},
            4);
      }
    }
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (!ActivityCompat
          .shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
            5);
      }
    }

    // Its onReceive body is empty, so a "registrationComplete" broadcast changes no state in this
    // activity.
    registrationReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
    };
    startService(new Intent(this, ConnectionCheckService.class));
    // onResume, which follows onCreate, calls this again; the receiverRegistered flag turns that
    // second call into a no-op.
    registerCompletionReceiver();
    sendBroadcast(new Intent("YouWillNeverKillMe"));
    ConnectivityManager cm = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    // Only an active, connected or connecting network enters the ad and update path; otherwise
    // interstitialAd stays null, and showInterstitialAd is reached only from this path.
    if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
      interstitialAd = new InterstitialAd(this);
      interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
      interstitialAd.setAdListener(new AdListener() {
        @Override
        public void a() {
          // Callback a() opens MainActivity and finishes the splash; this is the route once the
          // worker has returned early because adShown was true.
          Intent mainActivity = new Intent(SplashScreenActivity.this, MainActivity.class);
          startActivity(mainActivity);
          overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
          finish();
        }

        @Override
        public void b() {
          super.b();
          // Clearing the flag lets the worker, if still in its wait loop, fall through and open
          // MainActivity itself.
          adShown = false;
        }

        @Override
        public void c() {
          super.c();
          // Setting the flag makes the worker's wait loop return without opening MainActivity a
          // second time.
          adShown = true;
        }
      });
      AdRequest adRequest=new AdRequest.Builder()
          .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
          .addTestDevice("62E56DF5215BC9C8AE1F9B8635B2F75A")
          .build();
      interstitialAd.loadAd(adRequest);
      PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("show_notify",false).apply();
      // Everything here blocks on sleeps and the fetch, so it runs off the UI thread; UI work goes
      // back through runOnUiThread or showConnectionError.
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            // This fixed pause comes before the fetch, so the splash lasts at least 5 s plus up to
            // 10 s more when no fetch result arrives.
            Thread.sleep(5000);
            /*  update profiles */
            String jsonconfig=new ConfigFetchTask().execute().get();
            // get() blocks this worker until doInBackground returns; a null result would throw
            // here and land in the catch, which shows the connection error.
            if(!jsonconfig.equals("")) {
              final List<VpnProfile> profiles = new ArrayList<>();
              JSONArray jsonArray = new JSONArray(jsonconfig);
              // An empty array leaves the stored certificates and profiles alone and goes straight
              // to the ad step.
              if(jsonArray.length()!=0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                  // Each element must be a JSON object; any other element makes the cast throw
                  // before any certificate is touched.
                  profiles.add(new VpnProfile((JSONObject) jsonArray.get(i)));
                }
                List<CertificateEntry> certificates = CertificateUtils.getCertificates(profileSource);
                // Removal happens before any new CA is stored, so if a CA below fails to parse,
                // the old certificates are already gone while the profile table is not yet
                // cleared, and the catch shows the connection error.
                for (CertificateEntry entry : certificates) {
                  CertificateUtils.removeCertificate(entry.alias);
                }
                List<String> x509subjects = new ArrayList<>();
                for (VpnProfile profile : profiles) {
                  String caString = profile.caCertificate;
                  InputStream caStream = new BufferedInputStream(IOUtils.toInputStream(caString));
                  X509Certificate caCert = CertificateUtils.parseCertificate(caStream);
                  CertificateUtils.storeCertificate(caCert);
                  SslCertificate apiWrap = new SslCertificate(caCert);
                  String o = apiWrap.getIssuedTo().getOName();
                  String ou = apiWrap.getIssuedTo().getUName();
                  String cn = apiWrap.getIssuedTo().getCName();
                  // Example: issued-to O "Ex", U name "Net", CN "gw1" gives "O=Ex,OU=Net,CN=gw1";
                  // x509subjects fills in profile order, so entry i belongs to profile i.
                  String x509subject = "O={O},OU={OU},CN={CN}".replace("{O}", o).replace("{OU}", ou).replace("{CN}", cn);
                  x509subjects.add(x509subject);
                }
                ProfileDatabase db = new ProfileDatabase(getApplicationContext());
                db.open();
                // Once every CA has parsed, all stored profiles are deleted; the table ends up
                // holding only profiles whose CA matched below.
                db.database.delete("vpnprofile", null, null);
                List<CertificateEntry> avCertificateEntries = CertificateUtils.getCertificates(profileSource);
                // Advances for every profile, matched or not, which keeps it aligned with
                // x509subjects.
                int index = 0;
                for (VpnProfile profile : profiles) {
                  String x509subject = x509subjects.get(index);
                  CertificateEntry matchedEntry = null;
                  for (CertificateEntry entry : avCertificateEntries) {
                    // The first stored entry with an equal subject wins.
                    if (entry.subject.equals(x509subject)) {
                      matchedEntry = entry;
                      break;
                    }
                  }
                  // contains(null) is false when nothing matched. Removing the used entry means
                  // two profiles with the same subject need two stored entries with it; with only
                  // one, just the first profile is inserted.
                  if (avCertificateEntries.contains(matchedEntry)) {
                    /* remove matchedEntry from avCertificateEntries */
                    avCertificateEntries.remove(matchedEntry);
                  }
                  // A profile with no matching entry is never inserted, so after the delete above
                  // it disappears from the table.
                  if (matchedEntry != null) {
                    profile.vpnType = VpnType.IKEV2_EAP;
                    // The user certificate alias is set only when the type has the CERTIFICATE
                    // feature; the certificate field gets the alias either way.
                    if (VpnType.IKEV2_EAP.has(VpnType.Feature.CERTIFICATE)) {
                      profile.userCertificate = matchedEntry.alias;
                    }
                    profile.certificate = matchedEntry.alias;
                    // These four fields are cleared whatever the JSON held, so every stored row
                    // carries nulls in those columns.
                    profile.remoteId = null;
                    profile.mtu = null;
                    profile.port = null;
                    profile.splitTunneling = null;
                    ContentValues values = new ContentValues();
                    values.put("name", profile.name);
                    values.put("gateway", profile.gateway);
                    values.put("vpn_type", profile.vpnType.identifier);
                    values.put("username", profile.username);
                    values.put("password", profile.password);
                    values.put("certificate", profile.certificate);
                    values.put("user_certificate", profile.userCertificate);
                    values.put("mtu", profile.mtu);
                    values.put("port", profile.port);
                    values.put("split_tunneling", profile.splitTunneling);
                    values.put("local_id", profile.localId);
                    values.put("remote_id", profile.remoteId);
                    values.put("country", profile.country.name());
                    long ins = db.database.insert("vpnprofile", null, values);
                    // insert returns -1 on failure; the profile then keeps its earlier id and has
                    // no row.
                    if (ins != -1) {
                      profile.id = ins;
                    }
                  }
                  index++;
                }
                db.close();
              }
              // Reached both after an update and when the fetched array was empty.
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  showInterstitialAd();
                }
              });
              Thread.sleep(1000);
              // wait up to five seconds for the ad before moving on
              for (int i = 1000; i < 5000; i += 1000) {
                if(adShown)
                  return;
                Thread.sleep(1000);
              }
              // Fallback when adShown never turned true, for example when the ad had not loaded
              // yet.
              Intent mainActivity = new Intent(SplashScreenActivity.this, MainActivity.class);
              startActivity(mainActivity);
              overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
              finish();
            }else{
              // An empty string means the fetch gave nothing within its wait or threw inside the
              // task.
              showConnectionError();
            }
          } catch (Exception e) {
            e.printStackTrace();
            showConnectionError();
          }
        }
      }).start();
    }else {
      showConnectionError();
    }
  }
  /**
   * Called through runOnUiThread from the worker. A loaded ad is shown and the flag is set at once
   * so the worker stops waiting; otherwise the flag stays as it is and the worker falls back after
   * its wait.
   */
  final void showInterstitialAd() {
    if (interstitialAd.isLoaded()) {
      interstitialAd.show();
      adShown=true;
      Log.d(TAG, "Loaded ads");
    } else {
      Log.d(TAG, "Interstitial ad is not loaded yet");
    }
  }
  private static final String TAG = SplashScreenActivity.class.getSimpleName();
  InterstitialAd interstitialAd;
  /**
   * Written on the UI thread by the listener and showInterstitialAd and read by the worker's loop;
   * volatile makes those writes visible to the worker.
   */
  private volatile boolean adShown = false;
  private BroadcastReceiver registrationReceiver;
  /**
   * Keeps the register and unregister calls paired across onCreate, onResume and onPause.
   */
  private boolean receiverRegistered;
  /**
   * Passed to CertificateUtils when listing and removing certificates during the update.
   */
  private ProfileSource profileSource = ProfileSource.LOCAL;
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_splash_screen, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The settings item is reported as handled with no further action; every other item goes to
    // the superclass.
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.action_settings) {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }
  @Override
  protected void onPause() {
    // Runs on every pause; clearing the flag lets the next onResume register the receiver again.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
    receiverRegistered = false;
    super.onPause();
  }

  private void registerCompletionReceiver() {
    if (!receiverRegistered) {
      LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
          new IntentFilter("registrationComplete"));
      receiverRegistered = true;
    }
  }

  public final void showConnectionError() {
    // Dialogs are built on the main thread, so calls from the worker are posted with
    // runOnUiThread, while callers already on the main looper build it directly.
    if(Looper.myLooper() != Looper.getMainLooper()) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          showErrorDialog(R.string.error_connection);
        }
      });
    } else {
      showErrorDialog(R.string.error_connection);
    }
  }

  final void showErrorDialog(int message) {
    try {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(message);
      builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
      /* exit */
          Intent i = new Intent(Intent.ACTION_MAIN);
          // The OK button opens the home screen in a new task and finishes the splash, leaving the
          // app's UI.
          i.addCategory(Intent.CATEGORY_HOME);
          i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(i);
          finish();
        }
      });
      builder.create().show();
    }catch (Exception e){
      // If building or showing the dialog throws, the activity finishes and restarts with its
      // launch intent, so onCreate runs again from the start.
      finish();
      startActivity(getIntent());
    }
  }
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
    }
  }
  @Override
  protected void onResume() {
    super.onResume();
    // Register to receive messages.
    registerCompletionReceiver();
    Log.i(TAG, "Setting screen name: SplashScreenActivity");
    // Set on the tracker before the send so the hit carries this screen name; later hits from the
    // same tracker keep it until it is set again.
    analyticsTracker.set("&cd", "Screen~SplashScreenActivity");
    analyticsTracker.send(new HitBuilders.d().build());
  }
  /**
   * This task wraps the remote config fetch. It waits up to 10 s for the listener and returns the
   * field result, which stays "" when none came.
   */
  public final class ConfigFetchTask extends AsyncTask<Void, Void, String> {
    String result="";
    /**
     * Count of one: the listener's single countDown releases the await, and if ten seconds pass
     * first the await returns anyway, leaving result at "".
     */
    private final CountDownLatch fetched = new CountDownLatch(1);
    private String fetchConfig() {
      try{
        RemoteConfig mfirebaseRemoteConfig=RemoteConfig.getInstance();
        mfirebaseRemoteConfig.fetcher.fetch().addListener(new ResultListener() {
          @Override
          public void onResult(String value) {
            // result is written before countDown, so once the await returns because of the count,
            // the task thread reads this value.
            ConfigFetchTask.this.result = value;
            fetched.countDown();
          }
        });
        fetched.await(10, TimeUnit.SECONDS);
      }catch (Exception e){
        // Any exception is only printed, and result is returned as it stands, which the caller
        // treats as a failed fetch when it is still "".
        e.printStackTrace();
      }
      return result;
    }
    @Override
    protected String doInBackground(Void... params) {
      // Runs on the AsyncTask's background thread; the caller's get() waits for this return value.
      return fetchConfig();
    }
  }
}
