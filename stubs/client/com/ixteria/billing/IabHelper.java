/*
 * Stand-in for Google Play in-app billing (not to be had here). It takes no payment and answers
 * every purchase as not paid; only a test's own call to setPaidForTest makes it report a purchase.
 */
package com.ixteria.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {
	private static boolean paid = false;

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(boolean purchased, String sku);
	}

	public IabHelper(Context context) {
	}

	/** Tests only: whether the next purchases are reported as paid. */
	public static void setPaidForTest(boolean value) {
		paid = value;
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		listener.onIabPurchaseFinished(paid, sku);
	}

	/** No purchase flow runs through activity results here, so none is handled. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
