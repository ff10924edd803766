/*
 * Gives activities three shared helpers. The static connectivity check is reused by the fragment
 * base classes. The required-field check marks every empty field. postForm sends a URL-encoded
 * form to the stored server URL through Post_Data and waits for the processed reply.
 */
package com.ixteria.base;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.ixteria.Login;
import com.ixteria.data.Post_Data;
import com.elrevio.namaste.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;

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
		// getActiveNetworkInfo is null when no network is active, which counts as offline.
		return info != null && info.isConnected();
	}

	/** Flags each empty field with a red "required" hint; true when none is empty. */
	protected boolean filled(EditText... fields) {
		// The loop never stops early, so every empty field is flagged in one pass; a field holding
		// only spaces counts as empty.
		boolean complete = true;
		for (EditText field : fields) {
			if (field.getText().toString().trim().isEmpty()) {
				// The red hint stays after the field is filled, because nothing here resets it.
				field.setHintTextColor(getResources().getColor(R.color.red));
				field.setHint(getResources().getString(R.string.required));
				complete = false;
			}
		}
		return complete;
	}

	/**
	 * Posts the form to the stored server URL plus path and returns what Post_Data's process
	 * method made of the reply, waiting at most 6 seconds; null when no reply came.
	 */
	protected String postForm(String path, String process, List<NameValuePair> form) {
		String url = getSharedPreferences(Login.myprefsname, MODE_PRIVATE).getString("URL", "");
		try {
			HttpPost httppost = new HttpPost(url + path);
			// The form is encoded as UTF-8, so characters outside ASCII are sent percent-encoded.
			httppost.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			// get blocks the calling thread until Post_Data finishes or 6000 ms pass. A timeout,
			// an interruption, a failed task or a non-String result all end in the catch and
			// return null.
			return (String) new Post_Data(this).execute(httppost, process).get(6000,
					TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
