// Stand-in for the remote config service's result callback.
package com.remote.config.callback;

public interface ResultListener {
  void onResult(String value);
}
