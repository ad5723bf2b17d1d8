/*
 * Checks that the JSON constructor leaves absent optional keys null and throws when a required key
 * is missing.
 */
package com.beltatix.core.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class VpnProfileTest {
  /**
   * Left without its closing brace so each test can append keys; org.json accepts the single
   * quotes and the unquoted keys.
   */
  private static final String PROFILE = "{name:'A',gateway:'g',username:'u',password:'p',ca_certificate:'c',country:'NL'";

  @Test
  public void absentOptionalKeysAreNull() throws Exception {
    VpnProfile profile = new VpnProfile(new JSONObject(PROFILE + ",mtu:1400}"));
    assertEquals(Integer.valueOf(1400), profile.mtu);
    assertEquals(Country.NL, profile.country);
    assertNull(profile.localId);
    assertNull(profile.remoteId);
    assertNull(profile.port);
    assertNull(profile.splitTunneling);
  }

  @Test(expected = JSONException.class)
  public void missingRequiredKeyThrows() throws Exception {
    // With gateway renamed to host, getString("gateway") finds no value and throws JSONException.
    new VpnProfile(new JSONObject(PROFILE.replace("gateway", "host") + "}"));
  }
}
