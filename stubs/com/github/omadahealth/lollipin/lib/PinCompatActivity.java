// Stand-in for Lollipin's PinCompatActivity: no PIN lock is ever set, so it is a plain AppCompatActivity.
package com.github.omadahealth.lollipin.lib;

import android.support.v7.app.AppCompatActivity;

public class PinCompatActivity extends AppCompatActivity {
}
