/*
 * Gives support-library activities the same connectivity check as BaseActivity by calling its
 * static form with itself.
 */
package com.ixteria.base;

import android.support.v4.app.FragmentActivity;

/**
 * Parent of the activities that host support fragments.
 */
public class BaseFragmentActivity extends FragmentActivity {

	public boolean isNetworkAvailable() {
		return BaseActivity.isNetworkAvailable(this);
	}
}
