/*
 * Holds one VPN profile in public fields and builds it from a fetched JSON object whose keys are
 * named like the vpnprofile columns. Six keys are required; the other five read by the constructor
 * may be absent or null.
 */
package com.beltatix.core.data;

import org.json.JSONException;
import org.json.JSONObject;

public class VpnProfile {
  /**
   * Stays -1 unless a caller sets it; the JSON constructor also leaves certificate,
   * userCertificate and vpnType unset.
   */
  public long id = -1;
  public String name;
  public String gateway;
  public String username;
  public String password;
  public String caCertificate;
  public String certificate;
  public String userCertificate;
  public String localId;
  public String remoteId;
  public Integer mtu;
  public Integer port;
  public Integer splitTunneling;
  public VpnType vpnType;
  public Country country;

  /**
   * A fetched profile, its keys named like the table's columns. The optional keys stay null when
   * absent; a missing required key throws.
   */
  public VpnProfile(JSONObject json) throws JSONException {
    name = json.getString("name");
    gateway = json.getString("gateway");
    username = json.getString("username");
    password = json.getString("password");
    caCertificate = json.getString("ca_certificate");
    // An unknown or lower-case code throws IllegalArgumentException here, not JSONException.
    country = Country.valueOf(json.getString("country"));
    localId = optString(json, "local_id");
    remoteId = optString(json, "remote_id");
    mtu = optInteger(json, "mtu");
    port = optInteger(json, "port");
    splitTunneling = optInteger(json, "split_tunneling");
  }

  private static String optString(JSONObject json, String key) throws JSONException {
    // isNull is true both for an absent key and for a JSON null, so {"local_id":null} gives null
    // rather than the text "null".
    return json.isNull(key) ? null : json.getString(key);
  }

  private static Integer optInteger(JSONObject json, String key) throws JSONException {
    // getInt also accepts numeric text such as "1400" and throws JSONException for text like
    // "auto".
    return json.isNull(key) ? null : json.getInt(key);
  }
}
