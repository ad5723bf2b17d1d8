/*
 * Creates and opens the SQLite file profiles.db with its single table, vpnprofile, one row per VPN
 * profile. Callers construct it with a context, call open(), use the database field directly and
 * close the helper when done, as the tests do.
 */
package com.beltatix.core.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The profile store, the table vpnprofile.
 */
public class ProfileDatabase extends SQLiteOpenHelper {
  private static final String DATABASE_NAME = "profiles.db";
  /**
   * onCreate runs only when the file is new, so an existing version 1 file keeps its old table
   * whatever CREATE_TABLE says.
   */
  private static final int DATABASE_VERSION = 1;
  private static final String CREATE_TABLE = "CREATE TABLE vpnprofile ("
      + "_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, gateway TEXT, vpn_type TEXT, "
      + "username TEXT, password TEXT, certificate TEXT, user_certificate TEXT, mtu INTEGER, "
      + "port INTEGER, split_tunneling INTEGER, local_id TEXT, remote_id TEXT, country TEXT)";
  /**
   * Null until open() runs, so every use of this field needs open() first.
   */
  public SQLiteDatabase database;

  public ProfileDatabase(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  public void open() {
    database = getWritableDatabase();
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(CREATE_TABLE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
}
