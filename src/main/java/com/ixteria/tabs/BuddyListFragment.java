/*
 * Opens a buddy's profile when a row is tapped, by replacing the fragmentHolder content with a
 * BuddyUserFragment that carries the tapped row's data.
 */
package com.ixteria.tabs;

import android.app.FragmentTransaction;
import android.view.View;
import android.widget.ListView;

import com.ixteria.model.BuddysListAdapter;
import com.ixteria.model.BuddysListData;
import com.ixteria.profile.BuddyUserFragment;
import com.elrevio.namaste.R;

public class BuddyListFragment extends BaseListViewFragment 
{

	/** {@inheritDoc} */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		// The list adapter must be a BuddysListAdapter, or this cast throws ClassCastException.
		BuddysListData buddyData = ((BuddysListAdapter)getListAdapter()).getBuddysListData(position);
						
		FragmentTransaction ft = getFragmentManager().beginTransaction();		
		BuddyUserFragment fm = new BuddyUserFragment();
		fm.setBuddyData(buddyData);					
		ft.replace(R.id.fragmentHolder, fm);		
		ft.commit();
	}

	
}
