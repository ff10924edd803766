/*
 * Exercises the user's own profile, the edit-profile screen with its photo sources and validation,
 * other users' profile screens opened from the people and buddies lists, blocking and unblocking,
 * and sending a first message. Profile screens open as fragments inside MainList. shown() idles
 * the main looper so the fragment transaction commits before it is looked up. addressIs feeds the
 * shared GPSTracker geocoder a fixed address, which the screens load later and the tests await.
 * Server-side effects are checked by calling the server directly with the tokens otherUser and
 * prefs supply.
 */
package com.ixteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrevio.namaste.R;
import com.ixteria.data.Peoplesdata;
import com.ixteria.model.BuddysListAdapter;
import com.ixteria.model.BuddysListData;
import com.ixteria.model.PeopleBaseAdapter;
import com.ixteria.profile.BuddyUserFragment;
import com.ixteria.profile.ProfileFragment;
import com.ixteria.profile.ProfileUserFragment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J13 to J17: own profile, edit profile, other users' profiles, block and unblock, first message. */
public class ProfilesTest extends AppTest {
	static final double LAT = 12.97, LON = 77.59;

	private MainList openMain() {
		MainList main = Robolectric.buildActivity(MainList.class).setup().get();
		ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
		return main;
	}

	private void addressIs(String line) {
		Address address = new Address(Locale.US);
		address.setAddressLine(0, line);
		// The GPSTracker singleton's geocoder returns this one address for any lookup, and the
		// profile screens show it as the place.
		shadowOf(GPSTracker.getInstance(app).geocoder).setFromLocation(Collections.singletonList(address));
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private Fragment shown(MainList main) {
		ShadowLooper.idleMainLooper();
		// Profile screens use the framework FragmentManager, unlike the map, which lives in the
		// support one.
		return main.getFragmentManager().findFragmentById(R.id.fragmentHolder);
	}

	/** The list once its adapter is of the given kind and has rows. */
	private ListView listOf(MainList main, Class<?> adapter) throws Exception {
		// Waits until the adapter is of the expected kind and has at least one row, so a tap lands
		// on loaded data.
		await(() -> {
			ListView list = (ListView) main.findViewById(android.R.id.list);
			return list != null && adapter.isInstance(list.getAdapter()) && list.getAdapter().getCount() > 0;
		});
		return (ListView) main.findViewById(android.R.id.list);
	}

	/** Taps the first row of the list once its adapter is of the given kind. */
	private Fragment tapFirstRow(MainList main, Class<?> adapter) throws Exception {
		ListView list = listOf(main, adapter);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return shown(main);
	}

	private String[] ravi() throws Exception {
		String[] ravi = otherUser("Ravi", "ravi@example.com", LAT + 0.01, LON);
		// "male+%26+female" decodes to "male & female", which the profile shows as the maleFemale
		// string.
		call("PUT", "/editProfile", ravi[1], "user_id=" + ravi[0] + "&name=Ravi&dob=01%2F01%2F1990&gender=male"
				+ "&email=ravi%40example.com&profile_status=Tea+lover&interests=Cricket&looking_for=male+%26+female&services=");
		return ravi;
	}

	@Test
	public void headerImageOpensOwnProfileWithAddress() throws Exception {
		String me = loginAs("Meera", "meera@example.com", LAT, LON);
		// The profile changes on another device, photo included.
		call("PUT", "/editProfile", prefs().getString("user_token", ""), "name=Meera+K&dob=05%2F06%2F1995&gender=female"
				+ "&email=meera%40example.com&profile_status=Hi&interests=Books&looking_for=male&services="
				+ "&profile_image=iVBORw0KGgo%3D");
		addressIs("MG Road, Bengaluru");
		MainList main = openMain();
		main.findViewById(R.id.image).performClick();
		View profile = ((ProfileFragment) shown(main)).getView();
		assertEquals("Meera K", text(profile, R.id.name));
		assertEquals("Books", text(profile, R.id.interests));
		assertEquals(main.getString(R.string.maleGer), text(profile, R.id.lookingFor));
		assertTrue(text(profile, R.id.ageGender).matches("\\d+ " + main.getString(R.string.female)));
		// The header's profilename updates to the server's name too, not only the profile
		// fragment.
		assertEquals("Meera K", text(main.findViewById(android.R.id.content), R.id.profilename));
		// The stored image becomes the server URL, then "/images/", then the user id, then ".png",
		// once the server holds a photo.
		assertEquals(app.getString(R.string.URL) + "/images/" + me + ".png", prefs().getString("user_image", ""));
		// The address comes from the geocoder later, so it is awaited instead of asserted at once.
		await(() -> "MG Road, Bengaluru".equals(text(profile, R.id.address)));
	}

	private EditProfile openEditProfile() {
		return Robolectric.buildActivity(EditProfile.class).setup().get();
	}

	@Test
	public void editProfileSavesEveryFieldAndGalleryPhoto() throws Exception {
		loginAs("Meera", "meera@example.com", LAT, LON);
		EditProfile edit = openEditProfile();
		assertEquals("Meera", ((EditText) edit.findViewById(R.id.name)).getText().toString());
		((EditText) edit.findViewById(R.id.name)).setText("Meera K");
		// onDateSet takes a zero-based month, so (1995, 5, 4) becomes "04/06/1995", day first with
		// zero padding.
		new EditProfile.SelectDateFragment().onDateSet(null, 1995, 5, 4);
		assertEquals("04/06/1995", text(edit.getWindow().getDecorView(), R.id.dob));
		((Spinner) edit.findViewById(R.id.gender)).setSelection(1);
		((CheckBox) edit.findViewById(R.id.male)).setChecked(true);
		((CheckBox) edit.findViewById(R.id.female)).setChecked(true);
		((EditText) edit.findViewById(R.id.interests)).setText("Books");
		((EditText) edit.findViewById(R.id.status)).setText("Reading");
		((EditText) edit.findViewById(R.id.currPassword)).setText("pw");
		((EditText) edit.findViewById(R.id.newPassword)).setText("pw2");
		Uri picked = Uri.parse("content://media/external/images/1");
		// These bytes become the content the resolver returns for the picked URI.
		shadowOf(app.getContentResolver()).registerInputStream(picked,
				new ByteArrayInputStream(new byte[] { (byte) 0x89, 'P', 'N', 'G' }));
		edit.findViewById(R.id.imageupload).performClick();
		// The positive button chooses the gallery. The result is then delivered with RESULT_OK
		// (-1) and the picked URI.
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, -1,
				new Intent().setData(picked));
		ShadowLooper.idleMainLooper();
		whileServerBusy(() -> edit.findViewById(R.id.updateProfile).performClick());

		await(() -> edit.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Meera K", prefs().getString("name", ""));
		assertEquals("04/06/1995", prefs().getString("dob", ""));
		assertEquals(edit.getString(R.string.female), prefs().getString("gender", ""));
		// Ticking both checkboxes is stored as "male & female".
		assertEquals("male & female", prefs().getString("looking_for", ""));
		assertEquals("Reading", prefs().getString("status", ""));
		assertTrue(prefs().getString("user_image", "").startsWith(app.getString(R.string.URL) + "/images/"));
		assertEquals(MainList.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
		// On success the screen starts MainList and sets its static editprof flag.
		assertTrue(MainList.editprof);
		// Logging in with the new password proves the password change reached the server, and the
		// returned interests prove the other fields did too.
		JSONObject login = new JSONObject(call("POST", "/login", null, "email=meera%40example.com&password=pw2"));
		assertEquals("Books", login.getJSONObject("msg").getJSONObject("success").getJSONObject("user_details").getString("interests"));
	}

	@Test
	public void editProfileShowsServerErrorsAndFlagsRequiredFields() throws Exception {
		otherUser("Ravi", "ravi@example.com", LAT, LON);
		loginAs("Meera", "meera@example.com", LAT, LON);
		EditProfile edit = openEditProfile();
		EditText name = (EditText) edit.findViewById(R.id.name);
		EditText email = (EditText) edit.findViewById(R.id.email);
		TextView dob = (TextView) edit.findViewById(R.id.dob);
		EditText current = (EditText) edit.findViewById(R.id.currPassword);
		EditText fresh = (EditText) edit.findViewById(R.id.newPassword);

		name.setText("");
		edit.findViewById(R.id.updateProfile).performClick();
		// An empty name marks both name and date of birth as required and shows no toast, so
		// nothing is sent.
		assertEquals(edit.getString(R.string.required), name.getHint().toString());
		assertEquals(edit.getString(R.string.required), dob.getHint().toString());
		assertNull(ShadowToast.getTextOfLatestToast());

		name.setText("Meera");
		// Each row gives the email, date of birth, current password, new password and expected
		// toast. The rows cover a taken email, a malformed email, an impossible date, a future
		// date, a password pair with one half missing, and a wrong current password.
		String[][] cases = {
				{ "ravi@example.com", "01/01/1990", "", "", edit.getString(R.string.emailNotAvailable) },
				{ "meera", "01/01/1990", "", "", edit.getString(R.string.invalidEmail) },
				{ "meera@example.com", "31/02/1990", "", "", edit.getString(R.string.invalidDob) },
				{ "meera@example.com", "01/01/2990", "", "", edit.getString(R.string.invalidDob) },
				{ "meera@example.com", "01/01/1990", "pw", "", edit.getString(R.string.emptyNewPassword) },
				{ "meera@example.com", "01/01/1990", "", "new", edit.getString(R.string.emptyCurrentPassword) },
				{ "meera@example.com", "01/01/1990", "bad", "new", edit.getString(R.string.incorrectCurrentPassword) } };
		for (String[] each : cases) {
			email.setText(each[0]);
			dob.setText(each[1]);
			current.setText(each[2]);
			fresh.setText(each[3]);
			// The toast count is compared instead of the text, so two rows in a row with the same
			// message (invalidDob) are still both seen.
			int shown = ShadowToast.shownToastCount();
			edit.findViewById(R.id.updateProfile).performClick();
			await(() -> ShadowToast.shownToastCount() > shown);
			assertEquals(each[4], ShadowToast.getTextOfLatestToast());
		}
		// No row led to a save, so MainList was never started.
		assertNull(shadowOf(edit).getNextStartedActivity());
	}

	@Test
	public void cameraPhotoIsCroppedAndSent() throws Exception {
		loginAs("Meera", "meera@example.com", LAT, LON);
		EditProfile edit = openEditProfile();
		// The camera app answers into the file the screen named; Robolectric can't start it.
		shadowOf(edit).callOnActivityResult(100, -1, null);
		// The camera result is read from the named file and shown as a BitmapDrawable.
		assertTrue(((android.widget.ImageView) edit.findViewById(R.id.photo)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		new EditProfile.SelectDateFragment().onDateSet(null, 1995, 5, 4);
		edit.findViewById(R.id.updateProfile).performClick();
		// A started activity means the save finished, and the camera photo was uploaded with it.
		await(() -> shadowOf(edit).getNextStartedActivity() != null);
		assertTrue(prefs().getString("user_image", "").startsWith(app.getString(R.string.URL) + "/images/"));
	}

	@Test
	public void cameraWithoutPictureFolderSaysCaptureFailed() throws Exception {
		loginAs("Meera", "meera@example.com", LAT, LON);
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// The pictures folder is one where no folder can be made, not even by root.
		assertTrue(pictures.delete());
		Files.createSymbolicLink(pictures.toPath(), Paths.get("/proc"));
		// The camera feature is turned on so that choice is open.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		EditProfile edit = openEditProfile();
		shadowOf(edit).clearNextStartedActivities();
		edit.findViewById(R.id.imageupload).performClick();
		// The negative button chooses the camera. With no pictures folder the screen toasts
		// failedCapture and starts no capture.
		answerDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(edit.getString(R.string.failedCapture), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(edit).getNextStartedActivityForResult());
	}

	@Test
	public void peopleRowOpensProfileWithDetailsDistanceAndAddress() throws Exception {
		ravi();
		loginAs("Meera", "meera@example.com", LAT, LON);
		addressIs("Indiranagar, Bengaluru");
		MainList main = openMain();
		View profile = ((ProfileUserFragment) tapFirstRow(main, PeopleBaseAdapter.class)).getView();
		assertEquals("Ravi", text(profile, R.id.friend_username));
		assertEquals(main.getString(R.string.male), text(profile, R.id.friend_gender));
		assertEquals("Tea lover", text(profile, R.id.friend_status));
		assertEquals(main.getString(R.string.maleFemale), text(profile, R.id.friend_lookingfor));
		// 0.01 degrees north is about 1.11 km, shown as "1.1x" followed by the kmAway text.
		assertTrue(text(profile, R.id.friend_distance).matches("1\\.1\\d " + main.getString(R.string.kmAway)));
		// For an ordinary user the message box is visible.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.friend_message_block).getVisibility());
		await(() -> "Indiranagar, Bengaluru".equals(text(profile, R.id.friend_place)));
	}

	@Test
	public void buddyRowOpensBuddyProfileInMetres() throws Exception {
		// 0.005 degrees north is about 556 m. Distances below a kilometre show in metres with two
		// decimals, matching "5xx.xx".
		String[] priya = otherUser("Priya", "priya@example.com", LAT + 0.005, LON);
		call("PUT", "/editProfile", priya[1], "name=Priya&dob=02%2F02%2F1992&gender=female"
				+ "&email=priya%40example.com&profile_status=&interests=&looking_for=female&services=Yoga");
		call("POST", "/premium", priya[1], "user_id=" + priya[0]);
		loginAs("Meera", "meera@example.com", LAT, LON);
		MainList main = openMain();
		// Tapping the people row first waits for the people list to load before the tab switch.
		tapFirstRow(main, PeopleBaseAdapter.class);
		main.getActionBar().setSelectedNavigationItem(1);
		View profile = ((BuddyUserFragment) tapFirstRow(main, BuddysListAdapter.class)).getView();
		assertEquals("Priya", text(profile, R.id.friend_username));
		assertEquals("Yoga", text(profile, R.id.services_offering));
		assertEquals(main.getString(R.string.femaleGer), text(profile, R.id.friend_lookingfor));
		assertTrue(text(profile, R.id.friend_distance).matches("5\\d\\d\\.\\d\\d " + main.getString(R.string.meterAway)));
		// A premium buddy is written to only by a premium user.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.premium_layout).getVisibility());
		// The message box is hidden because the logged-in user is not premium.
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.friend_message_block).getVisibility());
	}

	@Test
	public void profilesWithoutDistanceOrPlaceStillBlockAndSend() throws Exception {
		String[] priya = otherUser("Priya", "priya@example.com", LAT + 0.005, LON);
		call("POST", "/premium", priya[1], "user_id=" + priya[0]);
		loginAs("Meera", "meera@example.com", LAT, LON);
		MainList main = openMain();
		((PeopleBaseAdapter) listOf(main, PeopleBaseAdapter.class).getAdapter()).getValues().get(0).distance = "";
		View profile = tapFirstRow(main, PeopleBaseAdapter.class).getView();
		assertEquals(main.getString(R.string.noDistance), text(profile, R.id.friend_distance));
		assertTrue(profile.findViewById(R.id.block_button).hasOnClickListeners());
		assertTrue(profile.findViewById(R.id.sendMessage).hasOnClickListeners());

		main.getActionBar().setSelectedNavigationItem(1);
		BuddysListData buddy = ((BuddysListAdapter) listOf(main, BuddysListAdapter.class).getAdapter()).getValues().get(0);
		// The buddy profile has to cope with a blank latitude as well as a blank distance.
		buddy.latitude = "";
		buddy.distance = "";
		profile = tapFirstRow(main, BuddysListAdapter.class).getView();
		assertEquals("Priya", text(profile, R.id.friend_username));
		assertEquals(main.getString(R.string.noDistance), text(profile, R.id.friend_distance));
		assertTrue(profile.findViewById(R.id.block_button).hasOnClickListeners());
		assertTrue(profile.findViewById(R.id.sendMessage).hasOnClickListeners());
	}

	@Test
	public void blockAndUnblockFollowTheServer() throws Exception {
		String[] ravi = ravi();
		loginAs("Meera", "meera@example.com", LAT, LON);
		MainList main = openMain();
		View profile = ((ProfileUserFragment) tapFirstRow(main, PeopleBaseAdapter.class)).getView();
		Button block = (Button) profile.findViewById(R.id.block_button);
		assertEquals(main.getString(R.string.block), block.getText().toString());

		block.performClick();
		whileServerBusy(() -> answerDialog(AlertDialog.BUTTON_POSITIVE));
		// After the server confirms, the button reads unblock, the id joins blocked_users and the
		// message box hides.
		await(() -> main.getString(R.string.unblock).equals(block.getText().toString()));
		assertTrue(Peoplesdata.blocked_users.contains(ravi[0]));
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.friend_message_block).getVisibility());
		String token = prefs().getString("user_token", "");
		// The server's own listing for the user names the blocked id.
		assertTrue(call("GET", "/peopleAroundMe?radius=3", token, null).contains("\"blocked_users\":[\"" + ravi[0] + "\"]"));

		block.performClick();
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		await(() -> main.getString(R.string.block).equals(block.getText().toString()));
		assertFalse(Peoplesdata.blocked_users.contains(ravi[0]));
		// Unblocking restores the label, the list and the message box, and the server's list
		// becomes empty.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.friend_message_block).getVisibility());
		assertTrue(call("GET", "/peopleAroundMe?radius=3", token, null).contains("\"blocked_users\":[]"));

		// A login on another device ends this session, so the server refuses the block.
		call("POST", "/login", null, "email=meera%40example.com&password=pw");
		block.performClick();
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		await(() -> main.getString(R.string.wentWrong).equals(ShadowToast.getTextOfLatestToast()));
		// When the server refuses, the button, the local list and the toast show that nothing
		// changed.
		assertEquals(main.getString(R.string.block), block.getText().toString());
		assertFalse(Peoplesdata.blocked_users.contains(ravi[0]));
	}

	@Test
	public void firstMessageOpensChatAndEmptyTextOnlyHints() throws Exception {
		String[] ravi = ravi();
		loginAs("Meera", "meera@example.com", LAT, LON);
		MainList main = openMain();
		View profile = ((ProfileUserFragment) tapFirstRow(main, PeopleBaseAdapter.class)).getView();
		EditText message = (EditText) profile.findViewById(R.id.writeMessage);
		profile.findViewById(R.id.sendMessage).performClick();
		// An empty message only sets the writemsg hint and starts no chat.
		assertEquals(main.getString(R.string.writemsg), message.getHint().toString());
		assertNull(shadowOf(main).getNextStartedActivity());

		// Ravi has blocked Meera: the server refuses the message and no chat opens.
		call("POST", "/blockUser", ravi[1], "user_id=" + ravi[0] + "&blockedUserId=" + prefs().getString("user_id", ""));
		message.setText("Hello");
		profile.findViewById(R.id.sendMessage).performClick();
		CountDownLatch sent = new CountDownLatch(1);
		// Queuing a latch behind the send task on the serial executor waits for that task to
		// finish, and idling the looper then delivers its result.
		AsyncTask.SERIAL_EXECUTOR.execute(sent::countDown);
		sent.await();
		ShadowLooper.idleMainLooper();
		// The refused send opens no chat.
		assertNull(shadowOf(main).getNextStartedActivity());
		call("POST", "/unblockUser", ravi[1], "user_id=" + ravi[0] + "&blockedUserId=" + prefs().getString("user_id", ""));

		message.setText("Namaste Ravi");
		whileServerBusy(() -> profile.findViewById(R.id.sendMessage).performClick());
		// Peeking waits without using up the intent, which getNextStartedActivity then reads.
		await(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(SocketClient.class.getName(), chat.getComponent().getClassName());
		assertEquals(ravi[0], chat.getStringExtra("receiverId"));
		// The server holds the first message for the recipient.
		assertTrue(call("GET", "/messages", ravi[1], null).contains("Namaste Ravi"));
	}
}
