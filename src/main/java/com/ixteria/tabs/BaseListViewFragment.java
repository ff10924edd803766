/*
 * Gives the tab list fragments a shared view inflated from the tab_list_fragment layout, so
 * subclasses only add row-click handling.
 */
package com.ixteria.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixteria.base.BaseListFragment;
import com.elrevio.namaste.R;

public class BaseListViewFragment extends BaseListFragment {

	/** {@inheritDoc} */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container itself.
		return inflater.inflate(R.layout.tab_list_fragment, container, false);
	}

	
}
