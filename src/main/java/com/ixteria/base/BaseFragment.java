/*
 * Gives fragments BaseActivity's connectivity check, asked with the host activity, so the fragment
 * must be attached when it is called.
 */
package com.ixteria.base;

import android.app.Fragment;

/**
 * Parent of the profile screens.
 */
public class BaseFragment extends Fragment {

	public boolean isNetworkAvailable() {
		return BaseActivity.isNetworkAvailable(getActivity());
	}
}
