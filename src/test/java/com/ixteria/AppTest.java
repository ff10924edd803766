/*
 * Base class for the Robolectric tests. Before each test it starts StandInServer at the URL and
 * port from the app's resources and clears static fields that would otherwise carry over; after
 * each test it stops the server. Helpers let a test act as another device through plain HTTP calls
 * and place this device with a simulated GPS fix. Others log in through the real Login screen,
 * answer dialogs and wait for background work by running the main looper.
 */
package com.ixteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.elrevio.namaste.R;
import com.ixteria.billing.IabHelper;
import com.ixteria.data.Peoplesdata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * Runs each test against a fresh stand-in server, with the app's static state as a new process
 * would have it. Other users act through the server's API as their own devices would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;
	protected StandInServer server;

	@Before
	public void startServer() throws IOException {
		app = RuntimeEnvironment.getApplication();
		server = StandInServer.start(app.getString(R.string.URL), app.getString(R.string.PORT));
		// Static fields survive between tests in one JVM, so each is reset to what a new process
		// would have; otherwise GPSTracker would keep the previous test's context and listener.
		GPSTracker.instance = null;
		Peoplesdata.blocked_users = null;
		MainList.tabvalue = null;
		MainList.tabposition = 0;
		IabHelper.setPaidForTest(false);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE, the same file and mode the app uses.
		return app.getSharedPreferences(Login.myprefsname, 0);
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	protected void await(Callable<Boolean> condition) throws Exception {
		// The deadline is checked after each looper pass, so a condition that never holds fails
		// after about ten seconds; the 10 ms sleep gives background threads time to work.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			ShadowLooper.idleMainLooper();
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			Thread.sleep(10);
		}
	}

	/** Runs the tap while the server holds every request for two seconds: the screen must not wait. */
	protected void whileServerBusy(Runnable tap) throws Exception {
		// The latch makes sure the holder owns the server's lock before the tap, so the tap always
		// meets a busy server.
		CountDownLatch held = new CountDownLatch(1);
		Thread holder = new Thread(() -> {
			synchronized (server) {
				held.countDown();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
		holder.start();
		held.await();
		long start = System.currentTimeMillis();
		tap.run();
		// Returning within one second while the server is held for two means the tap did not wait
		// for a reply.
		assertTrue("the screen waited for the server", System.currentTimeMillis() - start < 1000);
		// Joining releases the server before the test goes on to await the reply.
		holder.join();
	}

	/** Answers the newest dialog with the given button, as a tap would. */
	protected void answerDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling the main looper runs whatever the click posted, such as starting the next
		// activity.
		ShadowLooper.idleMainLooper();
	}

	/** Puts the device at the given position, as its GPS would. */
	protected void placeDevice(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// The current time makes this fix newer than any cached one, so GPSTracker.getLocation
		// picks it.
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		// The provider must be enabled, or GPSTracker's getProviders(true) would not list it.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(location);
	}

	/** Another user's device: signs up and logs in. Returns the user's id and token. */
	protected String[] account(String name, String email) throws Exception {
		// The email doubles as username and every account gets password pw, which logIn relies on.
		JSONObject signup = new JSONObject(call("POST", "/signup", null,
				"name=" + enc(name) + "&username=" + enc(email) + "&email=" + enc(email) + "&password=pw"));
		// The id is read from msg.success in the reply; a refused signup has no such object and
		// throws JSONException here.
		String id = signup.getJSONObject("msg").getJSONObject("success").getString("user_id");
		String token = new JSONObject(call("POST", "/login", null, "email=" + enc(email) + "&password=pw"))
				.getJSONObject("msg").getJSONObject("success").getString("user_token");
		return new String[] { id, token };
	}

	/** Another user's device at the given position. Returns the user's id and token. */
	protected String[] otherUser(String name, String email, double latitude, double longitude) throws Exception {
		String[] user = account(name, email);
		// Sent with the user's token, so the server records the position for that account.
		call("POST", "/updateLocation", user[1], "user_id=" + user[0] + "&latitude=" + latitude + "&longitude=" + longitude);
		return user;
	}

	/** One request to the server, as a device other than the one under test sends it. */
	protected String call(String method, String path, String token, String form) throws IOException {
		// A plain HttpURLConnection bypasses the app's code and preferences, so these calls never
		// change the state of the device under test.
		HttpURLConnection connection = (HttpURLConnection) new URL(app.getString(R.string.URL) + path).openConnection();
		connection.setRequestMethod(method);
		if (token != null) {
			// Authenticated requests carry the token in the api_key header.
			connection.setRequestProperty("api_key", token);
		}
		if (form != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			// getInputStream throws IOException on an HTTP error status, so only bodies sent with
			// a success status are returned, including the error texts the tests look for.
			in.transferTo(body);
		}
		return body.toString(StandardCharsets.UTF_8);
	}

	protected static String enc(String text) throws IOException {
		return URLEncoder.encode(text, "UTF-8");
	}

	/** Signs up at the given position and logs in through the Login screen, as the user would. */
	protected String loginAs(String name, String email, double latitude, double longitude) throws Exception {
		// The account is made and placed through the server first, so the server knows it before
		// Login sends the form.
		otherUser(name, email, latitude, longitude);
		placeDevice(latitude, longitude);
		return logIn(email);
	}

	protected String logIn(String email) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText("pw");
		login.findViewById(R.id.login).performClick();
		// Fails here if Login did not start MainList, so a failed login is reported at its source.
		assertEquals(MainList.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		return prefs().getString("user_id", "");
	}
}
