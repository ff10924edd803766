/*
 * Drives the chat screen, push-message handling, the location service and the premium purchase
 * against a live server that the tests also call directly, each call carrying a user token. Each
 * test builds users with otherUser (id at index 0, token at index 1), logs one in with loginAs,
 * then asserts on views, shared preferences, posted notifications and what the server returns.
 * openChat waits until the server sees the logged-in user online before it returns. Later steps in
 * chatLoadsHistorySendsAndReceives rely on that wait, and so does the premium test.
 * Peoplesdata.blocked_users is static, so each chat test sets it before it opens a chat.
 */
package com.ixteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.elrevio.namaste.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixteria.billing.IabHelper;
import com.ixteria.data.Peoplesdata;
import com.ixteria.gcm.GcmBroadcastReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J18 to J21: chat, push messages, location updates and premium. */
public class ChatTest extends AppTest {
	/**
	 * Most users here stand at this one point, so they are 0 km apart and inside any radius.
	 */
	static final double LAT = 12.97, LON = 77.59;

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Opens the chat with the user, connected and bound on the server. */
	private SocketClient openChat(String receiverId, String friend) throws Exception {
		// The chat screen takes the other user's id and display name as the "receiverId" and
		// "friend" extras, the same pair the messages tab and the profile screen put in the
		// intents they start.
		Intent intent = new Intent(app, SocketClient.class).putExtra("receiverId", receiverId).putExtra("friend", friend);
		SocketClient chat = Robolectric.buildActivity(SocketClient.class, intent).setup().get();
		String me = prefs().getString("user_id", "");
		// setup() returns before the chat's connection is bound. Waiting until the server counts
		// the logged-in user as online lets later sends and incoming messages reach a bound
		// connection instead of racing it.
		await(() -> server.isOnline(me));
		return chat;
	}

	private int rows(SocketClient chat) {
		// The adapter stays null until history arrives, so a chat not yet loaded counts as 0 rows
		// instead of throwing.
		return chat.list.getAdapter() == null ? 0 : chat.list.getAdapter().getCount();
	}

	@Test
	public void chatLoadsHistorySendsAndReceives() throws Exception {
		String[] ravi = otherUser("Ravi", "ravi@example.com", LAT, LON);
		String[] asha = otherUser("Asha", "asha@example.com", LAT, LON);
		String me = loginAs("Meera", "meera@example.com", LAT, LON);
		// blocked_users is static and decides which chat panels show; resetting it keeps a list
		// left by another test from deciding the outcome.
		Peoplesdata.blocked_users = new ArrayList<String>();
		// A message posted before the chat opens must come back as history, giving 1 row at open.
		call("POST", "/chat", ravi[1], "receiverId=" + me + "&message=Hello");
		SocketClient chat = openChat(ravi[0], "Ravi");
		assertEquals(1, rows(chat));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.message_layout).getVisibility());

		((EditText) chat.findViewById(R.id.text)).setText("Hi Ravi");
		chat.findViewById(R.id.send).performClick();
		// The sent text must appear both as a new row and in the server's discussions for the
		// user, so it reached the server and was not only drawn locally.
		await(() -> rows(chat) == 2);
		await(() -> call("GET", "/discussions?user_id=" + me, ravi[1], null).contains("Hi Ravi"));

		// "Tea%3F" is form-encoded, so the incoming row at index 2 holds "Tea?".
		call("POST", "/chat", ravi[1], "receiverId=" + me + "&message=Tea%3F");
		await(() -> rows(chat) == 3);
		assertEquals("Tea?", ((Message) chat.list.getAdapter().getItem(2)).msg);

		call("POST", "/chat", asha[1], "receiverId=" + me + "&message=From+Asha");
		// A message from a third user does not join this open chat: it becomes a notification
		// while the row count stays at 3.
		await(() -> shadowOf(notifications()).getAllNotifications().size() == 1);
		assertEquals(3, rows(chat));
		assertEquals("2", prefs().getString("message_count", ""));
	}

	@Test
	public void chatWithNoHistoryTakesTheFirstMessage() throws Exception {
		String[] ravi = otherUser("Ravi", "ravi@example.com", LAT, LON);
		String me = loginAs("Meera", "meera@example.com", LAT, LON);
		Peoplesdata.blocked_users = new ArrayList<String>();
		SocketClient chat = openChat(ravi[0], "Ravi");
		assertEquals(0, rows(chat));
		call("POST", "/chat", ravi[1], "receiverId=" + me + "&message=Hello");
		await(() -> rows(chat) == 1);
	}

	/** Priya, a premium user, has written to the logged-in user, who has blocked nobody. */
	private String[] premiumUserHasWritten() throws Exception {
		String[] priya = otherUser("Priya", "priya@example.com", LAT, LON);
		call("POST", "/premium", priya[1], "user_id=" + priya[0]);
		String me = loginAs("Meera", "meera@example.com", LAT, LON);
		call("POST", "/chat", priya[1], "receiverId=" + me + "&message=Hello");
		Peoplesdata.blocked_users = new ArrayList<String>();
		return priya;
	}

	@Test
	public void chatPanelsFollowUserTypesAndBlocking() throws Exception {
		String[] priya = premiumUserHasWritten();

		SocketClient chat = openChat(priya[0], "Priya");
		assertEquals(View.VISIBLE, chat.findViewById(R.id.premium_layout).getVisibility());
		assertEquals(View.GONE, chat.findViewById(R.id.message_layout).getVisibility());

		Peoplesdata.blocked_users = new ArrayList<String>(Arrays.asList(priya[0]));
		chat = openChat(priya[0], "Priya");
		assertEquals(View.GONE, chat.findViewById(R.id.premium_layout).getVisibility());
		assertEquals(View.GONE, chat.findViewById(R.id.message_layout).getVisibility());
	}

	private Intent push(String receiverId) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("message_type", GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)
				.putExtra("message", "Hello").putExtra("senderName", "Ravi").putExtra("messageCount", "3");
		// With a null id the extra is left out entirely, so the push is addressed to nobody.
		return receiverId == null ? push : push.putExtra("receiverId", receiverId);
	}

	@Test
	public void pushForThisUserNotifiesAndShowsBadge() throws Exception {
		String me = loginAs("Meera", "meera@example.com", LAT, LON);
		MainList main = Robolectric.buildActivity(MainList.class).setup().get();
		assertEquals(View.GONE, main.findViewById(R.id.badge).getVisibility());

		// A push for another user's id and a push with no receiverId are both dropped, with no
		// notification and nothing stored under message_count.
		new GcmBroadcastReceiver().onReceive(app, push("999"));
		new GcmBroadcastReceiver().onReceive(app, push(null));
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		assertEquals("", prefs().getString("message_count", ""));

		// The stored count is the push's messageCount extra, "3". The main screen that is already
		// open shows it on its badge without being recreated.
		new GcmBroadcastReceiver().onReceive(app, push(me));
		assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
		assertEquals("3", prefs().getString("message_count", ""));
		assertEquals(View.VISIBLE, main.findViewById(R.id.badge).getVisibility());
		assertEquals("3", ((android.widget.TextView) main.findViewById(R.id.badge)).getText().toString());
	}

	@Test
	public void sendErrorAndDeletedPushesNotifyWithoutCount() throws Exception {
		loginAs("Meera", "meera@example.com", LAT, LON);
		String[][] kinds = {{GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR, "Send error: "},
				{GoogleCloudMessaging.MESSAGE_TYPE_DELETED, "Deleted messages on server: "}};
		for (String[] kind : kinds) {
			new GcmBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE")
					.putExtra("message_type", kind[0]));
			List<Notification> posted = shadowOf(notifications()).getAllNotifications();
			// Finding one notification on the second pass too means the second kind replaced the
			// first instead of adding to it.
			assertEquals(1, posted.size());
			assertEquals(kind[1], shadowOf(posted.get(0)).getContentText().toString());
			assertEquals(0, posted.get(0).number);
			// With "none" as the default, an absent key would fail here: these pushes must leave
			// message_count holding an empty string.
			assertEquals("", prefs().getString("message_count", "none"));
		}
	}

	@Test
	public void locationServicePostsAndStoresThePosition() throws Exception {
		String[] ravi = otherUser("Ravi", "ravi@example.com", LAT, LON);
		account("Meera", "meera@example.com");
		// The device is placed 0.01 degrees north of the other user, about 1.11 km, which the
		// distance check at the end expects within 0.01 km.
		placeDevice(LAT + 0.01, LON);
		logIn("meera@example.com");
		Robolectric.buildActivity(MainList.class).setup();
		// Opening MainList is what starts Locationservice. Robolectric only records that start, so
		// the test takes the intent and runs the service itself.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(Locationservice.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(Locationservice.class, started).create().startCommand(0, 1);
		// "lattitude" is the key the app writes; its value must be the placed latitude exactly as
		// Double.toString renders it.
		await(() -> prefs().getString("lattitude", "").equals(Double.toString(LAT + 0.01)));
		assertEquals(Double.toString(LON), prefs().getString("longitude", ""));
		// At 1.11 km the logged-in user falls inside the other user's 3 km radius and appears in
		// that user's listing.
		assertTrue(call("GET", "/peopleAroundMe?radius=3", ravi[1], null).contains("\"name\":\"Meera\""));
		assertEquals(1.11, GPSTracker.getDistance(Double.toString(LAT), Double.toString(LON),
				prefs().getString("lattitude", ""), prefs().getString("longitude", "")), 0.01);
	}

	@Test
	public void locationServiceWaitsForAFix() throws Exception {
		account("Meera", "meera@example.com");
		logIn("meera@example.com");
		// No position has been placed, so the tracker reports 0.0, the case this test checks the
		// service against.
		assertEquals(0.0, GPSTracker.getInstance(app).getLatitude(), 0);
		Robolectric.buildService(Locationservice.class).create().startCommand(0, 1);
		// Idling the main looper runs anything the service posted before the checks that nothing
		// was stored.
		ShadowLooper.idleMainLooper();
		assertEquals("", prefs().getString("lattitude", ""));
		// The server still asks for a location, so the service sent none.
		assertTrue(call("GET", "/peopleAroundMe?radius=3", prefs().getString("user_token", ""), null)
				.contains("Please update your location"));
	}

	@Test
	public void premiumStaysLockedUnpaidAndUnlocksWhenPaid() throws Exception {
		String[] priya = premiumUserHasWritten();
		SocketClient chat = openChat(priya[0], "Priya");

		// The premium button starts Playservices, which is then built here with that exact intent.
		chat.findViewById(R.id.premium).performClick();
		Intent buy = shadowOf(chat).getNextStartedActivity();
		assertEquals(Playservices.class.getName(), buy.getComponent().getClassName());
		Playservices unpaid = Robolectric.buildActivity(Playservices.class, buy).setup().get();
		// When unpaid, Playservices shows the not-bought toast and finishes at once, and user_type
		// stays "0", locally and on the server.
		assertEquals(app.getString(R.string.premiumNotBought), ShadowToast.getTextOfLatestToast());
		assertTrue(unpaid.isFinishing());
		assertEquals("0", prefs().getString("user_type", ""));
		assertEquals(View.GONE, chat.findViewById(R.id.message_layout).getVisibility());
		assertTrue(call("GET", "/peopleAroundMe?radius=3", priya[1], null).contains("\"user_type\":\"0\""));

		// After setPaidForTest(true), the same intent runs a successful purchase. The chat that is
		// already open switches panels, and premium_layout becomes INVISIBLE, not GONE.
		IabHelper.setPaidForTest(true);
		Robolectric.buildActivity(Playservices.class, buy).setup();
		assertEquals("1", prefs().getString("user_type", ""));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.message_layout).getVisibility());
		assertEquals(View.INVISIBLE, chat.findViewById(R.id.premium_layout).getVisibility());
		assertTrue(call("GET", "/peopleAroundMe?radius=3", priya[1], null).contains("\"user_type\":\"1\""));
	}
}
