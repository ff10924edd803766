package com.ixteria.base;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Parent of the plain activities; it tells whether a network connection is up.
 */
public class BaseActivity extends Activity {

	public boolean isNetworkAvailable() {
		return isNetworkAvailable(this);
	}

	/** True when the active network is connected; the other base classes ask through this. */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
