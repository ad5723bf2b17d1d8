// Stand-in for the remote config service. fetch() reads the whole config text from the URL in the
// system property remote.config.url (a file: URL, or an address on this machine); its result calls
// a listener on a thread of its own when the read succeeded, and never when it failed.
package com.remote.config;

import android.util.Log;

import com.remote.config.callback.ResultListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class RemoteConfig {
  private static final RemoteConfig INSTANCE = new RemoteConfig();
  public final Fetcher fetcher = new Fetcher();

  public static RemoteConfig getInstance() {
    return INSTANCE;
  }

  public static class Fetcher {
    public Result fetch() {
      try (InputStream in = new URL(System.getProperty("remote.config.url")).openStream()) {
        return new Result(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      } catch (IOException e) {
        Log.w("RemoteConfig", "fetch failed", e);
        return new Result(null);
      }
    }
  }

  public static class Result {
    private final String value;

    Result(String value) {
      this.value = value;
    }

    public void addListener(final ResultListener listener) {
      if (value != null) {
        new Thread(() -> listener.onResult(value)).start();
      }
    }
  }
}
