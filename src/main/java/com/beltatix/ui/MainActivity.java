/*
 * An activity with no behaviour of its own; the splash screen opens it.
 */
package com.beltatix.ui;

import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
}
