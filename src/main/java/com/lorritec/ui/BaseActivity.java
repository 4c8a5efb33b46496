/*
 * Shared superclass that adds nothing to FragmentActivity.
 */
package com.lorritec.ui;

import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {
}
