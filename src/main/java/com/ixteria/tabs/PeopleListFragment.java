/*
 * Opens a person's profile when a row is tapped, by replacing the fragmentHolder content with a
 * ProfileUserFragment that receives the tapped row's data.
 */
package com.ixteria.tabs;

import android.app.FragmentTransaction;
import android.view.View;
import android.widget.ListView;

import com.ixteria.model.PeopleBaseAdapter;
import com.ixteria.model.PeopleListData;
import com.ixteria.profile.ProfileUserFragment;
import com.elrevio.namaste.R;

public class PeopleListFragment extends BaseListViewFragment 
{
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		// The list adapter must be a PeopleBaseAdapter, or this cast throws.
		PeopleListData peopleData = ((PeopleBaseAdapter)getListAdapter()).getPeopleListData(position);

		
		FragmentTransaction ft = getFragmentManager().beginTransaction();		
		ProfileUserFragment fm = new ProfileUserFragment();
		fm.setData(peopleData);	
		ft.replace(R.id.fragmentHolder, fm);		
		ft.commit();	
	}

	
	
	
	
}
