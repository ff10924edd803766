/*
 * Runs the main screen: three action bar tabs swap a people list, a buddy list or a message list
 * into R.id.fragmentHolder, and a map can replace either user list. A profile header, search, and
 * a radius setting sit around the tabs. Selecting a tab sets the static tabvalue string, and the
 * menu, search, radius dialog, back key and onResume all branch on it. Each open step shows a
 * fragment and starts a background task that fills an adapter kept in a field. Radii are stored in
 * shared preferences under per-tab keys and copied into a common "radius" key before each load.
 * Every confirmation dialog goes through alertBuilder, whose method tag picks what Yes does.
 */
package com.ixteria;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixteria.base.BaseFragmentActivity;
import com.ixteria.base.Font;
import com.ixteria.data.BuddysData;
import com.ixteria.data.GetBuddySearchData;
import com.ixteria.data.GetPeopleSearchData;
import com.ixteria.data.Get_Data;
import com.ixteria.data.Messagesdata;
import com.ixteria.data.Peoplesdata;
import com.ixteria.data.Post_Data;
import com.ixteria.model.BuddysListAdapter;
import com.ixteria.model.BuddysListData;
import com.ixteria.model.MessagesListAdapter;
import com.ixteria.model.PeopleBaseAdapter;
import com.ixteria.model.PeopleListData;
import com.ixteria.profile.ProfileFragment;
import com.ixteria.tabs.BuddyListFragment;
import com.ixteria.tabs.MapFragment;
import com.ixteria.tabs.MessageListFragment;
import com.ixteria.tabs.PeopleListFragment;
import com.elrevio.namaste.R;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * The activity is also the tab listener for all three action bar tabs, so tab changes arrive in
 * onTabSelected, onTabUnselected and onTabReselected below.
 */
@SuppressWarnings("deprecation")
public class MainList extends BaseFragmentActivity implements
		ActionBar.TabListener {

	private ToggleButton logoutbutton;
	ActionBar actionBar;
	Menu fullMenu;

	MenuItem activeItem;
	PeopleBaseAdapter peopleAdapter;
	ListFragment peopleFragment;
	BuddysListAdapter buddyAdapter;
	MessagesListAdapter msgAdapter;
	/**
	 * Built in onCreate from the R.string.URL base; they stay empty strings until then.
	 */
	String buddy_url = "", people_url = "";
	/**
	 * Static so other code can change the unread count. onCreate hides it when no message_count is
	 * stored.
	 */
	public static TextView badge;
	int currentTabIndex = -1;

	/**
	 * When this is 2, onResume switches to the message tab and resets it to 0; onResume ignores
	 * any other value.
	 */
	public static int tabposition;

	/**
	 * Holds "people", "buddys" or "message", set by onTabSelected from the tab position and read
	 * by most handlers here.
	 */
	public static String tabvalue;

	/**
	 * When true at onResume, the flag is reset and the activity restarts itself with its own
	 * intent, so the header reloads from preferences.
	 */
	public static boolean editprof = false;
	MapFragment map;
	/**
	 * Default radii in km used when nothing is stored; they equal the minimums the radius dialog
	 * enforces, 10 for buddies and 3 for people.
	 */
	private static String BUDDY_RADIUS = "10";
	private static String PEOPLE_RADIUS = "3";
	SharedPreferences sharedpreferences;
	SharedPreferences.Editor editor;
	/**
	 * Static handle on the most recently created instance.
	 */
	public static MainList self;
	SearchView searchView;
	GPSTracker gps;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Session values such as user_image, name, status, the radius keys and message_count are
		// read from this preferences file.
		sharedpreferences = getSharedPreferences(Login.myprefsname,
				Context.MODE_PRIVATE);
		setContentView(R.layout.activity_mainlist);
		self = this;
		// onResume starts the location service again as well.
		startService(new Intent(MainList.this, Locationservice.class));

		String selectTab = "0";
		Intent intent = getIntent();

		Bundle b = intent.getExtras();
		if (b != null) {
			// The extra holds a tab index as a string; "0" keeps the default first tab.
			selectTab = b.getString("selected_tab", "0");
		}

		final TextView userLocation = (TextView) findViewById(R.id.profilelocation);
		final TextView profname = (TextView) findViewById(R.id.profilename);
		final ImageView image = (ImageView) findViewById(R.id.image);
		logoutbutton = (ToggleButton) findViewById(R.id.toggleButton2);

		final TextView profliestatus = (TextView) findViewById(R.id.profileStatus);

		Font.setSemiboldFont(this, profname);
		Font.setRegularFont(this, profliestatus);
		Font.setRegularFont(this, userLocation);
		Font.setSemiboldFont(this, logoutbutton);

		editor = sharedpreferences.edit();

		people_url = getResources().getString(R.string.URL) + "/peopleAroundMe";
		buddy_url = getResources().getString(R.string.URL) + "/buddiesAroundMe";

		String image_path = sharedpreferences.getString("user_image", "");

		// Appending the current time in milliseconds makes each load use a different URL, e.g.
		// path?<millis>, so an updated profile image is fetched again rather than reused from
		// cache.
		Picasso.with(getApplicationContext())
				.load(image_path + "?" + System.currentTimeMillis())
				.placeholder(R.drawable.profile_img).into(image);

		actionBar = getActionBar();
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(0));
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);

		// Insertion order fixes positions 0 people, 1 buddies, 2 messages, which onTabSelected
		// maps to tabvalue; adding the first tab selects it, which triggers its first load.
		actionBar.addTab(actionBar.newTab().setCustomView(R.layout.peopletab)
				.setTabListener(this));

		actionBar.addTab(actionBar.newTab().setCustomView(R.layout.buddytab)
				.setTabListener(this));

		actionBar.addTab(actionBar.newTab().setCustomView(R.layout.messagetab)
				.setTabListener(this));

		// For example the extra "2" opens the message tab; a non-numeric extra makes parseInt
		// throw.
		if (!selectTab.equals("0")) {
			actionBar.setSelectedNavigationItem(Integer.parseInt(selectTab));
		}

		badge = (TextView) findViewById(R.id.badge);
		// An empty string means no unread count is stored, so the badge is hidden.
		String count = sharedpreferences.getString("message_count", "");
		if (!count.isEmpty()) {
			badge.setText(count);
		} else {
			badge.setVisibility(View.GONE);
		}

		gps = GPSTracker.getInstance(this);

		profname.setText(sharedpreferences.getString("name", "NAME"));

		// listeners which find location city details and update it in the view
		gps.setOnAddressUpdateListener(new GPSTracker.OnAddressUpdateListener() {

			// Exceptions from setText are caught and logged so a bad address update does not
			// propagate out of the tracker callback.
			@Override
			public void onAddressUpdate(String address) {

				try {
					userLocation.setText(address);
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		});

		profliestatus.setText(sharedpreferences.getString("status", ":)"));

		// Handles a launch that carries an ACTION_SEARCH intent.
		handleIntent(getIntent());

		logoutbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logging out needs the network. Offline, setChecked(true) puts back the state
				// that the click toggled.
				if (isNetworkAvailable()) {
					alertBuilder(getResources().getString(R.string.logOut),
							getResources().getString(R.string.wannaLogout),
							"logout");
				} else {
					toast_data(getResources().getString(R.string.NoInternet));
					logoutbutton.setChecked(true);
				}
			}
		});

		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The profile request carries the current GPS position as query parameters.
				String url = "/showProfile?longitude="
						+ Double.toString(gps.getLongitude()) + "&latitude="
						+ Double.toString(gps.getLatitude());

				Get_Data task = new Get_Data(MainList.this);
				String response = "";
				try {
					if (isNetworkAvailable()) {
						try {
							// Waits on this thread for up to 6000 ms. A timeout or task failure is
							// caught below and shows serverNotResponding.
							response = (String) task.execute(url, "showProfile").get(
									6000, TimeUnit.MILLISECONDS);

							// On "true" the profile fragment replaces the content and the header
							// reads name and status from preferences again.
							if (response.equals("true")) {
								FragmentTransaction ft = getFragmentManager()
										.beginTransaction();
								ft.replace(R.id.fragmentHolder,
										new ProfileFragment());
								ft.commit();

								profname.setText(sharedpreferences.getString(
										"name", "NAME"));
								profliestatus.setText(sharedpreferences
										.getString("status", ":)"));
							} else if (response.equals("Invalid API Key.")) {
								showAlert();
							} else if (response.equals("")) {
								// An empty response means no answer; any other text is ignored
								// without feedback.
								Toast.makeText(getApplicationContext(),
										getResources().getString(
												R.string.serverNotResponding),
										Toast.LENGTH_SHORT).show();
							}

						} catch (Exception e) {
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.serverNotResponding),
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.NoInternet),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Yes on this dialog clears all preferences and returns to Login, through the "showAlert"
	 * branch of alertBuilder.
	 */
	public void showAlert() {
		alertBuilder(getResources().getString(R.string.sessionExpired),
				getResources().getString(R.string.backTologin), "showAlert");
	}

	/**
	 * Only the back key is acted on here; the checks below choose between the exit dialog and
	 * switching to the people tab.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean mapHidden = false;

			// True when there is no map or the map is hidden.
			if (map == null) {
				mapHidden = true;
			}

			if (mapHidden == false) {
				if (map.isVisible()) {
					mapHidden = false;
				} else {
					mapHidden = true;
				}
			}

			// The exit dialog shows only while the people list is visible with no visible map; any
			// other back press returns to the first tab, as does one before openPeople has created
			// peopleFragment.
			if (peopleFragment != null && peopleFragment.isVisible() && mapHidden == true) {
				alertBuilder("", getResources().getString(R.string.exitApp),
						"keyBack");
			} else {
				getActionBar().selectTab(getActionBar().getTabAt(0));
			}
		}

		return false;
	}

	/**
	 * The menu is kept in fullMenu so that tab handlers can hide group 0 on the message tab and
	 * update the radius title later.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.my_profile, menu);
		fullMenu = menu;
		// "radius" holds the radius of whichever tab last loaded.
		String radius = sharedpreferences.getString("radius", PEOPLE_RADIUS);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));

		// Internal SearchView parts are looked up by framework id names. If a lookup fails and a
		// view is null, the exception is swallowed and the remaining styling is skipped.
		try {
			// customize search icon
			int searchImgId = getResources().getIdentifier(
					"android:id/search_button", null, null);
			ImageView v = (ImageView) searchView.findViewById(searchImgId);
			v.setImageResource(R.drawable.ic_icon_search);

			// customize search text
			int searchTextId = getResources().getIdentifier(
					"android:id/search_src_text", null, null);
			TextView searchText = (TextView) searchView
					.findViewById(searchTextId);
			searchText.setHintTextColor(getResources()
					.getColor(R.color.white));

			// customize close icon
			int closeButtonId = getResources().getIdentifier(
					"android:id/search_close_btn", null, null);
			ImageView closeIcon = (ImageView) searchView
					.findViewById(closeButtonId);
			closeIcon.setImageResource(R.drawable.close_button);

			// customize Search Hint Icon
			int searchHintIconId = getResources().getIdentifier(
					"android:id/search_mag_icon", null, null);
			ImageView searchHintIcon = (ImageView) searchView
					.findViewById(searchHintIconId);
			searchHintIcon.setImageResource(R.drawable.ic_buddy);
		} catch (Exception e) {

		}

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {

				// Returning false leaves typing to the default SearchView behaviour.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// True for a non-empty query tells SearchView the submit was handled. An empty
				// query returns false and leaves the submit to SearchView's default handling.
				boolean checkQuery = false;
				if (query.length() != 0) {
					checkQuery = true;
					if (isNetworkAvailable()) {
						searchQuery(query);
					} else {
						toast_data(getResources().getString(
								R.string.NoInternet));
					}
				}

				return checkQuery;
			}
		});

		// The item at position 1 loses its icon so the radius shows as text, e.g. "3 km".
		MenuItem index_menu = menu.getItem(1);
		index_menu.setIcon(null);
		index_menu.setTitle(radius + " " + "km");

		// On the message tab the group 0 menu items are hidden.
		if (tabvalue.equals("message")) {
			fullMenu.setGroupVisible(0, false);
		}

		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
		// The list entry reloads the current tab and disables itself. Offline or on the message
		// tab, this case has no return and falls through into the map_menu case.
		case R.id.list_menu:

			if (isNetworkAvailable() && !tabvalue.equals("message")) {
				setInactiveMenu(item);
				get_people_list();
				return true;
			}
			// otherwise handled like the map entry

		case R.id.map_menu:

			// The map is built from the last list loaded for the tab (the static temparray).
			// Otherwise the item goes to the base class.
			if (isNetworkAvailable()) {
				if (!tabvalue.equals("message")) {
					setInactiveMenu(item);
					if (tabvalue.equals("people")) {
						openMap(Peoplesdata.temparray,
								PeopleListData.USERTYPEPEOPLE);

					} else if (tabvalue.equals("buddys")) {
						openMapBuddy(BuddysData.temparray,
								BuddysListData.USERTYPEBUDDY);
					}
					return true;
				}
			} else {
				toast_data(getResources().getString(R.string.NoInternet));
			}
			return super.onOptionsItemSelected(item);

		// The radius entry re-enables whichever item was disabled before opening the dialog.
		case R.id.seek_menu:
			setInactiveMenu(null);
			openSeekMenu(item);
			return true;

		case R.id.search:
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * At most one item is disabled at a time: the previous one is re-enabled and the given one
	 * disabled. Passing null only re-enables and clears.
	 */
	public void setInactiveMenu(MenuItem item) {
		if (activeItem != null) {
			activeItem.setEnabled(true);
		}
		if (item != null) {
			item.setEnabled(false);
		}
		activeItem = item;
	}

	/**
	 * Does nothing on the message tab.
	 */
	public void openSeekMenu(MenuItem item) {
		if ((!tabvalue.equals("message"))) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog
					.setMessage(getResources().getString(R.string.setRadius));
			alertDialog.setCancelable(false);

			final SeekBar input = new SeekBar(this);
			// The slider runs 0 to 20 and starts at the stored radius for the current tab.
			input.setMax(20);

			if (tabvalue.equals("people")) {
				String radius = sharedpreferences.getString("people_radius",
						PEOPLE_RADIUS);
				input.setProgress((Integer.parseInt(radius.toString())));

			} else {
				String radius = sharedpreferences.getString("buddy_radius",
						BUDDY_RADIUS);
				input.setProgress((Integer.parseInt(radius.toString())));

			}

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			input.setLayoutParams(lp);
			alertDialog.setView(input);

			// The dialog cannot be cancelled and OK is its only button.
			alertDialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (isNetworkAvailable()) {
								String radius_value;
								item.setIcon(null);

								if (tabvalue.equals("people")) {
									int seekValue = input.getProgress();
									// Values below the tab minimum are raised: on the people tab a
									// slider at 1 saves "3", on the buddy tab 4 saves "10". Values
									// up to 20 are kept.
									if (seekValue < 3) {
										seekValue = 3;
									}
									radius_value = Integer.toString(seekValue);
									editor.putString("people_radius",
											radius_value);
									// Both the per-tab key and the common "radius" key are
									// written; get_people_list then reloads the tab with the new
									// value.
									editor.putString("radius", radius_value);
								} else {

									int seekValue = input.getProgress();
									if (seekValue < 10) {
										seekValue = 10;
									}
									radius_value = Integer.toString(seekValue);
									editor.putString("buddy_radius",
											radius_value);
									editor.putString("radius", radius_value);
								}
								item.setTitle(radius_value + " " + "km");
								editor.commit();
								get_people_list();
								dialog.cancel();
							} else {
								toast_data(getResources().getString(
										R.string.NoInternet));
							}
						}
					});
			alertDialog.show();
		}

	}

	/** listener method shows the Map View with People Locations On Map **/
	public void openMap(ArrayList<PeopleListData> data, int type) {

		// The fragment gets the user type, the list and the current GPS position before it is
		// shown. It goes through the support fragment manager while the lists use the framework
		// one; removeMap uses the same support manager.
		map = MapFragment.newInstance_2();
		map.userType = type;
		map.peopleData = data;

		map.user_lattitude = gps.getLatitude();
		map.user_longitude = gps.getLongitude();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragmentHolder, this.map).commit();
	}

	/** listener method shows the Map View with Buddy Locations On Map **/
	public void openMapBuddy(ArrayList<BuddysListData> data, int type) {

		// Same as openMap, but the buddy list is passed instead.
		map = MapFragment.newInstance_2();
		map.userType = type;
		map.BuddyData = data;
		map.user_lattitude = gps.getLatitude();
		map.user_longitude = gps.getLongitude();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragmentHolder, this.map).commit();
	}

	/**
	 * Only a map that is currently visible is removed; otherwise this does nothing.
	 */
	public void removeMap() {
		if (map != null && map.isVisible()) {
			getSupportFragmentManager().beginTransaction().remove(this.map)
					.commit();
		}
	}

	/**
	 * Collapses the search view when it is expanded; otherwise it falls back to the base class
	 * back handling.
	 */
	public void closeSearch() {
		if (searchView != null) {
			if (!searchView.isIconified()) {
				searchView.setIconified(true);
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Clears the disabled menu item, the map and the search, then records the tab in tabvalue
	 * before loading. tabvalue is set even when offline, so later menu actions still see the
	 * chosen tab.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		setInactiveMenu(null);
		removeMap();
		closeSearch();
		if (fullMenu != null) {
			fullMenu.setGroupVisible(0, true);
		}

		if (tab.getPosition() == 0) {
			tabvalue = "people";
			if (isNetworkAvailable()) {
				openTab1();
			} else {
				toast_data(getResources().getString(R.string.NoInternet));
			}
		} else if (tab.getPosition() == 1) {
			tabvalue = "buddys";
			if (isNetworkAvailable()) {
				openTab2();
			} else {
				toast_data(getResources().getString(R.string.NoInternet));
			}
		} else if (tab.getPosition() == 2) {
			// Group 0 was shown again above, so it is hidden here for messages.
			tabvalue = "message";
			if (fullMenu != null) {
				fullMenu.setGroupVisible(0, false);
			}
			if (isNetworkAvailable()) {
				openTab3();
			} else {
				toast_data(getResources().getString(R.string.NoInternet));
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores currentTabIndex under "CurrentTab".
		outState.putInt("CurrentTab", currentTabIndex);

	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		removeMap();
	}

	/**
	 * Reloads the current tab; any position other than 0 or 1 is treated as the message tab.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		setInactiveMenu(null);
		removeMap();
		closeSearch();
		if (isNetworkAvailable()) {
			if (tab.getPosition() == 0) {
				openTab1();
			} else if (tab.getPosition() == 1) {
				openTab2();
			} else {
				openTab3();
			}
		} else {
			toast_data(getResources().getString(R.string.NoInternet));
		}
	}

	/**
	 * openPeople shows the list fragment and returns the shared adapter, which the Peoplesdata
	 * task fills from people_url.
	 */
	public void openTab1() {
		removeMap();
		try {
			Peoplesdata task = new Peoplesdata(this, people_url);
			task.setAdapter(openPeople());
			String radius = sharedpreferences.getString("people_radius",
					PEOPLE_RADIUS);
			// Points "radius" at this tab's own radius so the menu title matches. It is committed
			// before the task runs, since the task reads it.
			editor.putString("radius", radius);
			editor.commit();
			task.execute();
			// fullMenu is null until the options menu has been created, so the title update is
			// skipped before then.
			if (fullMenu != null) {
				final MenuItem seekItem = fullMenu.findItem(R.id.seek_menu);
				seekItem.setTitle(radius + " " + "KM");
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * A single PeopleListFragment and adapter are created on first use and reused, so onKeyDown
	 * can test this fragment's visibility. Search_People also calls this, so search results land
	 * in the same adapter.
	 */
	public PeopleBaseAdapter openPeople() {

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if (peopleFragment == null) {
			peopleFragment = new PeopleListFragment();
		}
		if (peopleAdapter == null) {
			peopleAdapter = new PeopleBaseAdapter(getApplicationContext());
		}
		peopleFragment.setListAdapter(peopleAdapter);
		ft.replace(R.id.fragmentHolder, peopleFragment);
		ft.commit();

		return peopleAdapter;
	}

	/**
	 * Same flow as openTab1, using buddy_url, the buddy adapter and the buddy_radius key.
	 */
	public void openTab2() {
		removeMap();
		try {
			BuddysData task = new BuddysData(this, buddy_url);
			task.setBuddysListAdapter(openBuddy());

			String radius = sharedpreferences.getString("buddy_radius",
					BUDDY_RADIUS);
			editor.putString("radius", radius);
			editor.commit();
			task.execute();

			MenuItem seekItem = fullMenu.findItem(R.id.seek_menu);
			seekItem.setTitle(radius + " " + "KM");
		} catch (Exception e) {

		}
	}

	/**
	 * The adapter is reused across calls, but each call shows a new BuddyListFragment.
	 */
	public BuddysListAdapter openBuddy() {
		if (buddyAdapter == null) {
			buddyAdapter = new BuddysListAdapter(getApplicationContext());
		}
		ListFragment frag;
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		frag = new BuddyListFragment();
		frag.setListAdapter(buddyAdapter);
		ft.replace(R.id.fragmentHolder, frag);

		ft.commit();

		return buddyAdapter;
	}

	/**
	 * Shows the message list first, then starts Messagesdata to fill msgAdapter.
	 */
	public void openTab3() {

		removeMap();
		if (msgAdapter == null) {
			msgAdapter = new MessagesListAdapter(getApplicationContext());
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ListFragment frag = new MessageListFragment();
		frag.setListAdapter(msgAdapter);
		ft.replace(R.id.fragmentHolder, frag);
		ft.commit();
		try {
			Messagesdata task = new Messagesdata(this);
			task.setDataAdapter(msgAdapter);
			task.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts user_id and the stored registration_id as device_token to the stored URL plus /logout,
	 * waiting up to 6000 ms. A timeout is only logged, and preferences are then cleared and Login
	 * started anyway. An interrupt or task failure skips the clearing and restart.
	 */
	private void Logout_User() {
		String url = sharedpreferences.getString("URL", "");
		String id = sharedpreferences.getString("user_id", "");
		String regid = sharedpreferences
				.getString("registration_id", "");
		// called the api for log out
		HttpPost httppost = new HttpPost(url + "/logout");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

		nameValuePairs.add(new BasicNameValuePair("user_id", id));
		nameValuePairs.add(new BasicNameValuePair("device_token", regid));

		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e1) {

			e1.printStackTrace();
		}

		Post_Data post_task = new Post_Data(MainList.this);
		String response = "";
		try {
			try {
				response = (String) post_task.execute(httppost, "logout_user").get(6000,
						TimeUnit.MILLISECONDS);

			} catch (TimeoutException e) {
				e.printStackTrace();
			}

			// Clears every stored session value, including radii and the message count.
			editor.clear();
			editor.commit();
			finish();

			Intent i = new Intent(getApplicationContext(), Login.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} catch (InterruptedException e) {

			e.printStackTrace();
		} catch (ExecutionException e) {

			e.printStackTrace();
		}
	}

	// runs the search query carried by a search intent
	private void handleIntent(Intent intent) {

		// Intents without ACTION_SEARCH are ignored.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			if (isNetworkAvailable()) {
				searchQuery(query);
			} else {
				toast_data(getResources().getString(R.string.NoInternet));
			}
		}
	}

	// checks the Type of People and process the search query if the condition
	// is satisfied.
	public void searchQuery(String query) {

		// Hides the keyboard from the focused view, if there is one.
		InputMethodManager inputManager = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);

		View focusedView = MainList.this.getCurrentFocus();
		if (focusedView != null) {
			inputManager.hideSoftInputFromWindow(
					focusedView.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

		int userType = PeopleListData.USERTYPEPEOPLE;
		String language = sharedpreferences.getString("language", "");
		String userIdArray = "";

		String url = "";
		ArrayList<PeopleListData> list = null;
		ArrayList<BuddysListData> buddyList = null;

		// Search covers only the users already loaded for the tab: their ids are joined with
		// commas, e.g. ids 4, 9 and 12 give "4,9,12". On the message tab the method returns
		// without searching.
		if (tabvalue.equals("people")) {
			userType = PeopleListData.USERTYPEPEOPLE;
			list = Peoplesdata.temparray;
			url = "/searchProfileStatus";
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					String id = list.get(i).id;
					userIdArray += id;
					if (i < list.size() - 1) {
						userIdArray += ",";
					}
				}
			}
		} else if (tabvalue.equals("buddys")) {
			userType = PeopleListData.USERTYPEBUDDY;
			buddyList = BuddysData.temparray;
			url = "/searchServices";

			if (buddyList != null) {
				for (int i = 0; i < buddyList.size(); i++) {
					String id = buddyList.get(i).id;
					userIdArray += id;
					if (i < buddyList.size() - 1) {
						userIdArray += ",";
					}
				}
			}
		} else {
			return;
		}

		// An empty id list sends no request and shows the noFriends toast.
		if (!userIdArray.isEmpty()) {
			// Only the query text is URL-encoded; the ids and language are appended as stored.
			url += "?search_string=" + Uri.encode(query) + "&latitude="
					+ Double.toString(gps.getLatitude()) + "&longitude="
					+ Double.toString(gps.getLongitude()) + "&user_ids="
					+ userIdArray + "&language=" + language;

			sharedpreferences = getSharedPreferences(Login.myprefsname,
					Context.MODE_PRIVATE);

			// run the search matching the selected tab
			if (tabvalue.equals("buddys")) {
				Search_Buddy(url, userType);
			} else if (tabvalue.equals("people")) {
				Search_People(url, userType);
			}
		} else {
			toast_data(getResources().getString(R.string.noFriends));
		}
	}

	// Here the search url is called for People type and the returned data is
	// represented in the listview using listview adapter
	private void Search_People(String url, int userType) {
		GetPeopleSearchData task;
		task = new GetPeopleSearchData(getApplicationContext(), url, "search");
		// Results go into the shared people adapter, and the people fragment is shown again.
		task.setAdapter(openPeople());
		try {
			task.execute();
		} catch (Exception e) {

		}
	}

	// Here the search url is called for Buddy type and the returned data is
	// represented in the listview using ListView adapter
	private void Search_Buddy(String url, int userTypeBuddy) {
		GetBuddySearchData task;
		// Exceptions from building or starting the task are swallowed.
		try {
			task = new GetBuddySearchData(getApplicationContext(), url,
					"search");
			task.setAdapter(openBuddy());
			task.execute();

		} catch (Exception e) {

		}
	}

	// this method get the people list Radius wise from the Main Screen based on
	// there selection of tabs
	public void get_people_list() {
		// Does nothing on the message tab.
		if (tabvalue.equals("people")) {
			openTab1();
		} else if (tabvalue.equals("buddys")) {
			openTab2();
		}
	}

	public void toast_data(String data) {
		Toast.makeText(getApplicationContext(), data, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every return to the activity, so any screen can set editprof to force a full
		// restart of this one.
		if (editprof) {
			editprof = false;
			Intent in = getIntent();
			finish();
			startActivity(in);
		}

		// Only the value 2 is acted on.
		if (tabposition == 2) {
			actionBar.setSelectedNavigationItem(tabposition);
			tabposition = 0;

		}

		// The message list is reloaded on every resume while its tab is active.
		if (tabvalue.equals("message")) {
			if (isNetworkAvailable()) {
				openTab3();
			} else {
				toast_data(getResources().getString(R.string.NoInternet));
			}
		}

		// startService on a running service only delivers another start request.
		startService(new Intent(MainList.this, Locationservice.class));

	}

	/**
	 * Shows a Yes/No dialog that cannot be cancelled. method picks the Yes action: "logout",
	 * "showAlert" or "keyBack"; any other tag leaves Yes doing nothing beyond closing. No only
	 * closes the dialog, and for "logout" it also restores the toggle.
	 */
	public void alertBuilder(String title, String message, final String method) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setCancelable(false);

		alertDialog.setNegativeButton(
				getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (method.equals("logout")) {
							logoutbutton.setChecked(true);
						}
						dialog.cancel();
					}

				});
		alertDialog.setPositiveButton(
				getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {

					@SuppressWarnings("static-access")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (method.equals("logout")) {
							if (isNetworkAvailable()) {
								// After the logout request, the location service is stopped and
								// the notification with id 1 is cancelled; failures there are
								// ignored.
								Logout_User();
								try {
									Intent intent = new Intent(
											getApplicationContext(),
											Locationservice.class);
									stopService(intent);

									NotificationManager nMgr = (NotificationManager) getApplicationContext()
											.getSystemService(
													NOTIFICATION_SERVICE);
									nMgr.cancel(1);

								} catch (Exception e) {

								}
							} else {
								toast_data(getResources().getString(
										R.string.NoInternet));
							}
						} else if (method.equals("showAlert")) {
							// Same clearing and restart as a logout, but without the server call.
							editor.clear();
							editor.commit();
							finish();
							Intent intent = new Intent(getApplicationContext(),
									Login.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);

						} else if (method.equals("keyBack")) {
							// Stops the location service, brings up the home screen and finishes
							// this activity.
							try {
								Intent intent = new Intent(
										getApplicationContext(),
										Locationservice.class);
								stopService(intent);
								
							} catch (Exception e) {

							}

							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.addCategory(Intent.CATEGORY_HOME);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							MainList.this.finish();

						}

					}

				});
		alertDialog.show();
	}

}
