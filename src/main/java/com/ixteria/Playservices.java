/*
 * Starts the premium purchase flow as soon as it is created and reports the outcome to a static
 * listener. onActivityResult hands the purchase result to IabHelper, whose callback leads to
 * tellServer and then to complete, which finishes the activity. A purchase counts only if the SKU
 * matches and the server confirms it.
 */
package com.ixteria;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.ixteria.base.BaseActivity;
import com.ixteria.billing.IabHelper;
import com.elrevio.namaste.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Buys the premium upgrade. When the purchase goes through, the server is told, user_type "1"
 * is stored and the screen that set the listener is told true; otherwise the user is told and
 * the listener hears false. Either way this screen then closes.
 */
public class Playservices extends BaseActivity {
	/**
	 * The product id passed to the purchase flow; the callback's sku must equal it.
	 */
	static final String SKU_PREMIUM = "premium";
	/**
	 * Request code for the purchase flow, so onActivityResult can let IabHelper claim the matching
	 * result.
	 */
	static final int RC_REQUEST = 10001;
	/**
	 * Static and never cleared here, so it keeps a reference to the last screen that set it.
	 */
	private static PlayservicesListner listner;
	IabHelper mHelper;

	public interface PlayservicesListner {
		void onComplete(boolean value);
	}

	/** The screen that waits for the purchase; the latest one set is told. */
	public static void setListner(PlayservicesListner playservicesListner) {
		listner = playservicesListner;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHelper = new IabHelper(this);
		mHelper.launchPurchaseFlow(this, SKU_PREMIUM, RC_REQUEST,
				new IabHelper.OnIabPurchaseFinishedListener() {
					@Override
					public void onIabPurchaseFinished(boolean purchased, String sku) {
						// && short-circuits: tellServer runs only for a completed purchase of this
						// SKU, so a cancelled flow never posts.
						complete(purchased && SKU_PREMIUM.equals(sku) && tellServer());
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that IabHelper does not claim go to the default handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** Posts the upgrade; a "true" reply stores user_type "1". */
	boolean tellServer() {
		SharedPreferences sharedpreferences = getSharedPreferences(Login.myprefsname, MODE_PRIVATE);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("user_id", sharedpreferences.getString("user_id", "")));
		// postForm waits up to 6 seconds. null or any reply other than "true" counts as failure,
		// and user_type is left as it was.
		if (!"true".equals(postForm("/premium", "premium", nameValuePairs))) {
			return false;
		}
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("user_type", "1");
		editor.commit();
		return true;
	}

	void complete(boolean premium) {
		if (!premium) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.premiumNotBought), Toast.LENGTH_LONG).show();
		}
		// With no listener set, the toast and finish still happen.
		if (listner != null) {
			listner.onComplete(premium);
		}
		finish();
	}
}
