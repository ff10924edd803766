/*
 * Covers MainList's three tabs (people, buddies and messages), the radius dialog, the map view,
 * search and the back key, with users placed at known distances against a live server. open()
 * builds the activity and runs its posted UI work. rows() waits until the list holds an adapter of
 * the expected kind with the expected count, so tab switches and reloads are observed instead of
 * raced. menu() has MainList fill a real Menu so its items can be selected directly. The search
 * tests stop the server and start it again into the shared server field.
 */
package com.ixteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrevio.namaste.R;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixteria.model.BuddysListAdapter;
import com.ixteria.model.MessagesListAdapter;
import com.ixteria.model.PeopleBaseAdapter;
import com.ixteria.tabs.MapFragment;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** J6 to J12: MainList's tabs, radius, map, search and back key. */
public class MainScreenTest extends AppTest {
	// About 1.1 km and 5.5 km north of the user, and 100 km away.
	static final double LAT = 12.97, LON = 77.59, NEAR = LAT + 0.01, FIVE_KM = LAT + 0.05, FAR = LAT + 0.9;

	private ListView list(MainList main) {
		// The list view can be absent until the tab's content is inflated, which is why rows()
		// checks for null first.
		return (ListView) main.findViewById(android.R.id.list);
	}

	/** Waits until the list shows the given number of rows of the given adapter's kind. */
	private ListAdapter rows(MainList main, Class<?> adapter, int count) throws Exception {
		// Both the adapter's kind and its count must match: switching tabs swaps adapters, and an
		// old adapter of another kind could happen to have the same count.
		await(() -> list(main) != null && adapter.isInstance(list(main).getAdapter())
				&& list(main).getAdapter().getCount() == count);
		return list(main).getAdapter();
	}

	/** The options menu, built by MainList as the action bar builds it. */
	private Menu menu(MainList main) {
		// A PopupMenu provides a real Menu for onCreateOptionsMenu to fill. Its items keep the
		// order MainList adds them in, so getItem(1) is the radius item.
		Menu menu = new PopupMenu(main, main.findViewById(R.id.image)).getMenu();
		main.onCreateOptionsMenu(menu);
		return menu;
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private MainList open() {
		MainList main = Robolectric.buildActivity(MainList.class).setup().get();
		// Runs UI work that MainList posts with a delay on start, so the first load has begun by
		// the time the activity is returned.
		ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
		return main;
	}

	@Test
	public void peopleTabListsNearbyUsersWithTheirDetails() throws Exception {
		String[] ravi = otherUser("Ravi", "ravi@example.com", NEAR, LON);
		call("PUT", "/editProfile", ravi[1], "user_id=" + ravi[0] + "&name=Ravi&dob=01%2F01%2F1990&gender=male"
				+ "&email=ravi%40example.com&profile_status=Tea+lover&interests=&looking_for=&services=");
		String[] priya = otherUser("Priya", "priya@example.com", FIVE_KM, LON);
		call("POST", "/premium", priya[1], "user_id=" + priya[0]);
		otherUser("Far", "far@example.com", FAR, LON);
		loginAs("Meera", "meera@example.com", LAT, LON);
		// A 10 km radius lists the 1.1 km and 5.5 km users but not the one 100 km away, giving 2
		// rows.
		prefs().edit().putString("people_radius", "10").putString("radius", "10").commit();

		MainList main = open();
		ListAdapter adapter = rows(main, PeopleBaseAdapter.class, 2);
		// getView is called with no recycled view, so the row is built fresh from the adapter's
		// data.
		View ravisRow = adapter.getView(0, null, list(main));
		assertEquals("Ravi,", text(ravisRow, R.id.namelist));
		assertTrue(text(ravisRow, R.id.agelist).matches("\\d+"));
		// The stored gender "male" shows as ",M", and the name carries a trailing comma.
		assertEquals(",M", text(ravisRow, R.id.genderlist));
		assertEquals("Tea lover", text(ravisRow, R.id.statuslist));
		// The row's actual text is passed as the failure message, so a mismatch shows what was
		// rendered.
		assertTrue(text(ravisRow, R.id.distancelist), text(ravisRow, R.id.distancelist).matches("1\\.1\\d km away"));
		// Only the premium user at index 1 gets the buddies badge; the ordinary user's badge has
		// no drawable.
		assertNull(((ImageView) ravisRow.findViewById(R.id.buddyshow)).getDrawable());
		View priyasRow = adapter.getView(1, null, list(main));
		assertEquals("Priya,", text(priyasRow, R.id.namelist));
		assertEquals(R.drawable.buddies, shadowOf(((ImageView) priyasRow.findViewById(R.id.buddyshow)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void peopleTabToastsServerMessages() throws Exception {
		account("Meera", "meera@example.com");
		placeDevice(LAT, LON);
		logIn("meera@example.com");
		open();
		// With no location on the server, the people request returns a message that the screen
		// shows as the updateLocationToSeePeople toast.
		await(() -> app.getString(R.string.updateLocationToSeePeople).equals(ShadowToast.getTextOfLatestToast()));

		// Once the user's location is on the server but nobody else exists, reopening gives the
		// noPeople toast instead.
		call("POST", "/updateLocation", prefs().getString("user_token", ""), "user_id=" + prefs().getString("user_id", "") + "&latitude=" + LAT + "&longitude=" + LON);
		open();
		await(() -> app.getString(R.string.noPeople).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void buddiesTabListsOnlyBuddies() throws Exception {
		otherUser("Ravi", "ravi@example.com", NEAR, LON);
		String[] priya = otherUser("Priya", "priya@example.com", FIVE_KM, LON);
		call("PUT", "/editProfile", priya[1], "user_id=" + priya[0] + "&name=Priya&dob=02%2F02%2F1992&gender=female"
				+ "&email=priya%40example.com&profile_status=&interests=&looking_for=&services=Yoga+classes");
		call("POST", "/premium", priya[1], "user_id=" + priya[0]);
		loginAs("Meera", "meera@example.com", LAT, LON);

		MainList main = open();
		// At the default radius only the 1.1 km user is on the people tab, and waiting for that
		// row makes the tab switch happen after the first load. The buddies tab then lists just
		// the premium user, who is 5.5 km away.
		rows(main, PeopleBaseAdapter.class, 1);
		main.getActionBar().setSelectedNavigationItem(1);
		ListAdapter adapter = rows(main, BuddysListAdapter.class, 1);
		View row = adapter.getView(0, null, list(main));
		assertEquals("Priya", text(row, R.id.namelist));
		assertEquals(",F", text(row, R.id.genderlist));
		assertEquals("Yoga classes", text(row, R.id.offerlist));
		assertTrue(text(row, R.id.distancelist).matches("5\\.5\\d km away"));
		// The row is recycled for an ordinary user: the badge goes.
		assertEquals(R.drawable.buddies, shadowOf(((ImageView) row.findViewById(R.id.buddyshow)).getDrawable()).getCreatedFromResId());
		((BuddysListAdapter) adapter).getValues().get(0).user_type = "0";
		// Passing the used row back as convertView after user_type becomes "0" must clear the
		// badge, so a recycled row keeps no stale badge.
		assertNull(((ImageView) adapter.getView(0, row, list(main)).findViewById(R.id.buddyshow)).getDrawable());
	}

	@Test
	public void messagesTabShowsConversationsAndOpensChat() throws Exception {
		String[] ravi = otherUser("Ravi", "ravi@example.com", NEAR, LON);
		String me = loginAs("Meera", "meera@example.com", LAT, LON);
		call("POST", "/chat", ravi[1], "receiverId=" + me + "&message=Hello+Meera");
		call("POST", "/chat", ravi[1], "receiverId=" + me + "&message=Tea%3F");
		// A conversation whose last message is the user's own has nothing unread: it shows the time.
		String[] asha = otherUser("Asha", "asha@example.com", LAT, LON + 0.02);
		// Sent with the logged-in user's own token, this message is the last one in that
		// conversation.
		call("POST", "/chat", prefs().getString("user_token", ""), "receiverId=" + asha[0] + "&message=Hi");

		MainList main = open();
		// Both other users are in range: one is 1.1 km north, and 0.02 degrees of longitude at
		// about 13 degrees latitude is about 2.17 km east.
		rows(main, PeopleBaseAdapter.class, 2);
		main.getActionBar().setSelectedNavigationItem(2);
		rows(main, MessagesListAdapter.class, 2);
		ListView list = list(main);
		View ashasRow = list.getAdapter().getView(0, null, list);
		assertEquals("Asha", text(ashasRow, R.id.message_namelist));
		// A conversation whose last message is the user's own shows a clock time in this field
		// instead of an unread count.
		assertTrue(text(ashasRow, R.id.messages_messageicon).matches("\\d+:\\d\\d " + main.getString(R.string.am)));
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Ravi", text(row, R.id.message_namelist));
		assertEquals("Tea?", text(row, R.id.message_content));
		// The other conversation shows its two incoming messages as the count "2", with "Tea?" as
		// the latest content.
		assertEquals("2", text(row, R.id.messages_messageicon));

		// Tapping a conversation opens the chat with that user's id and name as extras.
		list.performItemClick(row, 1, 0);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(SocketClient.class.getName(), chat.getComponent().getClassName());
		assertEquals(ravi[0], chat.getStringExtra("receiverId"));
		assertEquals("Ravi", chat.getStringExtra("friend"));
	}

	@Test
	public void radiusDialogStoresFlooredRadiusAndReloads() throws Exception {
		otherUser("Priya", "priya@example.com", FIVE_KM, LON);
		loginAs("Meera", "meera@example.com", LAT, LON);
		MainList main = open();
		await(() -> app.getString(R.string.noPeople).equals(ShadowToast.getTextOfLatestToast()));
		Menu menu = menu(main);
		assertEquals(R.id.seek_menu, menu.getItem(1).getItemId());
		// The radius item's title shows the current radius and is compared without case, starting
		// at "3 km".
		assertTrue("3 km".equalsIgnoreCase(menu.getItem(1).getTitle().toString()));

		// Progress 1 is stored as "3": the people radius has a floor of 3 km, so the 5.5 km user
		// stays out.
		setRadius(main, menu, 1);
		assertEquals("3", prefs().getString("people_radius", ""));
		assertTrue("3 km".equalsIgnoreCase(menu.getItem(1).getTitle().toString()));

		// At 6 km the 5.5 km user comes in and the list reloads with 1 row.
		setRadius(main, menu, 6);
		assertEquals("6", prefs().getString("people_radius", ""));
		assertTrue("6 km".equalsIgnoreCase(menu.getItem(1).getTitle().toString()));
		rows(main, PeopleBaseAdapter.class, 1);

		main.getActionBar().setSelectedNavigationItem(1);
		// On the buddies tab the dialog writes buddy_radius instead: progress 4 is stored as "10",
		// and people_radius keeps its "6".
		setRadius(main, menu, 4);
		assertEquals("10", prefs().getString("buddy_radius", ""));
		assertEquals("6", prefs().getString("people_radius", ""));
	}

	private void setRadius(MainList main, Menu menu, int km) {
		// Selecting the radius item opens a dialog whose view is the SeekBar; the positive button
		// stores its progress.
		main.onOptionsItemSelected(menu.findItem(R.id.seek_menu));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) shadowOf(dialog).getView()).setProgress(km);
		answerDialog(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void mapShowsAMarkerPerPersonAndListGoesBack() throws Exception {
		otherUser("Ravi", "ravi@example.com", NEAR, LON);
		otherUser("Asha", "asha@example.com", LAT, LON + 0.02);
		loginAs("Meera", "meera@example.com", LAT, LON);
		MainList main = open();
		rows(main, PeopleBaseAdapter.class, 2);
		Menu menu = menu(main);
		main.onOptionsItemSelected(menu.findItem(R.id.map_menu));
		// The map fragment is added through a transaction, so the looper must run before the
		// fragment can be found.
		ShadowLooper.idleMainLooper();
		MapFragment map = (MapFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentHolder);
		List<MarkerOptions> markers = map.getMap().getMarkers();
		assertEquals(2, markers.size());
		// Markers follow list order: the first is the 1.1 km user, with its title, latitude and
		// the ic_map_icon drawable.
		assertEquals("Ravi", markers.get(0).getTitle());
		assertEquals(NEAR, markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(R.drawable.ic_map_icon, markers.get(0).getIcon().resourceId);
		// The camera is centred on the logged-in user's own latitude.
		assertEquals(LAT, map.getMap().getCamera().target.latitude, 1e-9);

		main.onOptionsItemSelected(menu.findItem(R.id.list_menu));
		ShadowLooper.idleMainLooper();
		// The list menu removes the map fragment, leaving the holder empty.
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.fragmentHolder));

		// A person without coordinates gets no marker; the others still show.
		((PeopleBaseAdapter) rows(main, PeopleBaseAdapter.class, 2)).getValues().get(1).latitude = "";
		main.onOptionsItemSelected(menu.findItem(R.id.map_menu));
		ShadowLooper.idleMainLooper();
		map = (MapFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentHolder);
		assertEquals(1, map.getMap().getMarkers().size());
		assertEquals("Ravi", map.getMap().getMarkers().get(0).getTitle());
	}

	@Test
	public void searchReplacesListWithMatches() throws Exception {
		String[] ravi = otherUser("Ravi", "ravi@example.com", NEAR, LON);
		call("PUT", "/editProfile", ravi[1], "user_id=" + ravi[0] + "&name=Ravi&dob=01%2F01%2F1990&gender=male"
				+ "&email=ravi%40example.com&profile_status=Morning+tea+%231&interests=&looking_for=&services=");
		otherUser("Asha", "asha@example.com", LAT, LON + 0.01);
		loginAs("Meera", "meera@example.com", LAT, LON);
		MainList main = open();
		rows(main, PeopleBaseAdapter.class, 2);
		SearchView search = (SearchView) menu(main).findItem(R.id.search).getActionView();
		// Submitting "TEA" matches the status "Morning tea #1" regardless of case, so only that
		// user remains.
		search.setQuery("TEA", true);
		View row = rows(main, PeopleBaseAdapter.class, 1).getView(0, null, list(main));
		assertEquals("Ravi,", text(row, R.id.namelist));

		// A query with no match empties the list and shows the noResults toast.
		search.setQuery("coffee", true);
		rows(main, PeopleBaseAdapter.class, 0);
		await(() -> app.getString(R.string.noResults).equals(ShadowToast.getTextOfLatestToast()));
		// A query containing a space and "#" still matches the same single user.
		search.setQuery("tea #1", true);
		rows(main, PeopleBaseAdapter.class, 1);

		// The search intent that SearchView hands to a new MainList runs the same query.
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "tea");
		// An ACTION_SEARCH intent carrying SearchManager.QUERY makes a fresh MainList run that
		// query on start.
		MainList searched = Robolectric.buildActivity(MainList.class, intent).setup().get();
		rows(searched, PeopleBaseAdapter.class, 1);

		// With the server gone, the search says so and empties the list.
		server.stop();
		// With the server stopped, the search empties the list and shows the serverNotResponding
		// toast.
		searched.searchQuery("tea");
		rows(searched, PeopleBaseAdapter.class, 0);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.serverNotResponding)));
		// The server is started again at the app's configured URL and port and stored back into
		// the shared field.
		server = StandInServer.start(app.getString(R.string.URL), app.getString(R.string.PORT));
	}

	@Test
	public void buddySearchMatchesServices() throws Exception {
		for (String[] buddy : new String[][] { otherUser("Priya", "priya@example.com", NEAR, LON),
				otherUser("Dev", "dev@example.com", LAT, LON + 0.02) }) {
			// Both users become premium so both appear on the buddies tab before the search
			// narrows it.
			call("POST", "/premium", buddy[1], "user_id=" + buddy[0]);
			call("PUT", "/editProfile", buddy[1], "dob=01%2F01%2F1990&gender=female&email=" + buddy[0]
					+ "%40example.com&profile_status=&interests=&looking_for=&services=" + (buddy[0].equals("1") ? "Yoga" : "Cooking"));
		}
		loginAs("Meera", "meera@example.com", LAT, LON);
		MainList main = open();
		rows(main, PeopleBaseAdapter.class, 2);
		main.getActionBar().setSelectedNavigationItem(1);
		rows(main, BuddysListAdapter.class, 2);
		((SearchView) menu(main).findItem(R.id.search).getActionView()).setQuery("yoga", true);
		await(() -> list(main).getAdapter().getCount() == 1);
		assertEquals("Yoga", text(list(main).getAdapter().getView(0, null, list(main)), R.id.offerlist));

		server.stop();
		main.searchQuery("cooking");
		await(() -> list(main).getAdapter().getCount() == 0);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.serverNotResponding)));
		server = StandInServer.start(app.getString(R.string.URL), app.getString(R.string.PORT));
	}

	@Test
	public void searchWithNobodyListedSaysNoFriends() throws Exception {
		loginAs("Meera", "meera@example.com", LAT, LON);
		MainList main = open();
		await(() -> app.getString(R.string.noPeople).equals(ShadowToast.getTextOfLatestToast()));
		// This is asserted with no wait, so with an empty list the noFriends toast comes at once,
		// without a server round trip.
		main.searchQuery("tea");
		assertEquals(app.getString(R.string.noFriends), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backKeyAsksToExitOnPeopleListElseGoesToFirstTab() throws Exception {
		otherUser("Ravi", "ravi@example.com", NEAR, LON);
		loginAs("Meera", "meera@example.com", LAT, LON);
		// Opened offline, the people list never loads: back goes to the first tab.
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is saved so it can be restored after the offline part.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainList offline = open();
		// Offline, the people list never loads; back then goes to the first tab instead of asking
		// to exit.
		offline.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, offline.getActionBar().getSelectedNavigationIndex());
		shadowOf(connectivity).setActiveNetworkInfo(network);

		MainList main = open();
		rows(main, PeopleBaseAdapter.class, 1);
		main.getActionBar().setSelectedNavigationItem(2);
		ShadowLooper.idleMainLooper();
		// From the messages tab, back returns to tab 0 and reloads the people list with its single
		// row.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		assertEquals(0, main.getActionBar().getSelectedNavigationIndex());
		rows(main, PeopleBaseAdapter.class, 1);

		// Back on a loaded people list asks to exit. Confirming starts the home screen and
		// finishes MainList.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.exitApp), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(main.isFinishing());
	}
}
