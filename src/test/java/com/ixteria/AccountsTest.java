/*
 * Drives Login, Signup, PasswordReset and MainList under Robolectric against the server that
 * AppTest starts. Each test checks what a flow leaves in the shared preferences, which screen it
 * starts next and which toast or dialog it shows. Other accounts are made through direct server
 * calls, and several tests use call afterwards to confirm the server's side.
 */
package com.ixteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elrevio.namaste.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J1 to J5: sign up, log in, password reset, log out, session expiry. */
public class AccountsTest extends AppTest {

	private Signup openSignup() {
		// Reaches Signup through the Intent the Login button fires, so every signup test also
		// checks that this button leads there.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.signup).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(Signup.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(Signup.class, next).setup().get();
	}

	private void fill(Signup signup, String name, String username, String email, String password) {
		((EditText) signup.findViewById(R.id.name)).setText(name);
		((EditText) signup.findViewById(R.id.username)).setText(username);
		((EditText) signup.findViewById(R.id.email)).setText(email);
		((EditText) signup.findViewById(R.id.password)).setText(password);
		// All four fields are filled before the tap; passing an empty string exercises the
		// required-field check.
		signup.findViewById(R.id.signup).performClick();
	}

	@Test
	public void signUpStoresSessionAndOpensMainList() {
		Signup signup = openSignup();
		fill(signup, "Asha", "asha", "asha@example.com", "secret");
		// A non-empty id and token show that the signup reply was stored before MainList was
		// started.
		assertFalse(prefs().getString("user_id", "").isEmpty());
		assertFalse(prefs().getString("user_token", "").isEmpty());
		assertEquals(MainList.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signUpShowsServerErrorCodes() throws Exception {
		// Ravi exists first, so his email collides as an email and again as a username, because
		// AppTest.account uses the email as username.
		otherUser("Ravi", "ravi@example.com", 0, 0);
		Signup signup = openSignup();
		// One screen serves three attempts, each judged by the latest toast; none of them may
		// start MainList.
		fill(signup, "A", "a", "not-an-email", "pw");
		assertEquals(signup.getString(R.string.invalidEmail), ShadowToast.getTextOfLatestToast());
		fill(signup, "A", "a", "ravi@example.com", "pw");
		assertEquals(signup.getString(R.string.emailNotAvailable), ShadowToast.getTextOfLatestToast());
		fill(signup, "A", "ravi@example.com", "new@example.com", "pw");
		assertEquals(signup.getString(R.string.usernameNotAvailable), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(signup).getNextStartedActivity());
	}

	@Test
	public void signUpFlagsEmptyFieldWithoutSending() throws Exception {
		Signup signup = openSignup();
		fill(signup, "Asha", "", "asha@example.com", "secret");
		EditText username = (EditText) signup.findViewById(R.id.username);
		// The empty username shows the required hint and no toast appears, so nothing was sent.
		assertEquals(signup.getString(R.string.required), username.getHint().toString());
		assertNull(ShadowToast.getTextOfLatestToast());
		// The account must not exist on the server: logging in with its credentials returns an
		// error.
		assertTrue(call("POST", "/login", null, "email=asha%40example.com&password=secret").contains("error"));
	}

	@Test
	public void logInFillsPreferencesAndOpensMainList() throws Exception {
		// loginAs makes the account through the server, places the device and logs in through the
		// Login screen; the returned id must be the one stored.
		String id = loginAs("Meera", "meera@example.com", 12.97, 77.59);
		assertEquals(id, prefs().getString("user_id", ""));
		assertEquals("Meera", prefs().getString("name", ""));
		// A new account is stored with user_type "0", which Playservices changes to "1" after a
		// purchase.
		assertEquals("0", prefs().getString("user_type", ""));
		assertFalse(prefs().getString("user_token", "").isEmpty());
		// A stored registration_id shows that GCM registration ran during Login's onCreate.
		assertFalse(prefs().getString("registration_id", "").isEmpty());
		assertEquals(app.getString(R.string.URL), prefs().getString("URL", ""));
	}

	@Test
	public void logInRefusesWrongPasswordEmptyFieldAndNoNetwork() throws Exception {
		otherUser("Meera", "meera@example.com", 0, 0);
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		EditText email = (EditText) login.findViewById(R.id.email);
		EditText password = (EditText) login.findViewById(R.id.password);
		email.setText("meera@example.com");
		password.setText("wrong");
		login.findViewById(R.id.login).performClick();
		// A wrong password gets a server reply, which shows the loginFailed toast.
		assertEquals(login.getString(R.string.loginFailed), ShadowToast.getTextOfLatestToast());

		password.setText("");
		// Resetting the toasts lets the empty-password case show that no toast was raised.
		ShadowToast.reset();
		login.findViewById(R.id.login).performClick();
		assertEquals(login.getString(R.string.required), password.getHint().toString());
		assertNull(ShadowToast.getTextOfLatestToast());

		password.setText("pw");
		// With no active network isNetworkAvailable is false, so the tap stops before anything is
		// posted.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		login.findViewById(R.id.login).performClick();
		assertEquals(login.getString(R.string.NoInternet), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		// No attempt logged in, so no token was stored.
		assertEquals("", prefs().getString("user_token", ""));
	}

	@Test
	public void passwordResetTellsKnownFromUnknownEmail() throws Exception {
		otherUser("Meera", "meera@example.com", 0, 0);
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.forgotPassword).performClick();
		PasswordReset reset = Robolectric.buildActivity(PasswordReset.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		EditText email = (EditText) reset.findViewById(R.id.email);
		TextView message = (TextView) reset.findViewById(R.id.reset);

		email.setText("nobody@example.com");
		// The server is held busy during the first submit, so the reset screen must post without
		// waiting on the UI thread.
		whileServerBusy(() -> reset.findViewById(R.id.submit).performClick());
		// The incorrect text for an unknown address appears only after the held request completes
		// and the looper runs.
		await(() -> reset.getString(R.string.incorrect).equals(message.getText().toString()));

		email.setText("meera@example.com");
		reset.findViewById(R.id.submit).performClick();
		await(() -> reset.getString(R.string.resetPass).equals(message.getText().toString()));
		// A known address shows resetPass and clears the email field.
		assertEquals("", email.getText().toString());
	}

	@Test
	public void logOutClearsPreferencesAndReturnsToLogin() throws Exception {
		loginAs("Meera", "meera@example.com", 12.97, 77.59);
		String token = prefs().getString("user_token", "");
		MainList main = Robolectric.buildActivity(MainList.class).setup().get();
		ToggleButton toggle = (ToggleButton) main.findViewById(R.id.toggleButton2);
		// The toggle asks for logout confirmation, and the positive answer runs the logout.
		toggle.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.wannaLogout), shadowOf(confirm).getMessage().toString());
		answerDialog(AlertDialog.BUTTON_POSITIVE);

		// The map from getAll is the failure message, so any leftover keys show in the report.
		assertTrue(prefs().getAll().toString(), prefs().getAll().isEmpty());
		assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The old token must be refused by the server afterwards, so logout also ends the session
		// there.
		assertTrue(call("GET", "/showProfile", token, null).contains("Invalid API Key."));
	}

	@Test
	public void expiredSessionLeadsBackToLogin() throws Exception {
		loginAs("Meera", "meera@example.com", 12.97, 77.59);
		// The same account logs in on another device, which replaces this device's token.
		call("POST", "/login", null, "email=meera%40example.com&password=pw");
		// With the replaced token, MainList's requests are refused and the backTologin dialog must
		// appear; await runs the looper until it exists.
		MainList main = Robolectric.buildActivity(MainList.class).setup().get();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.backTologin), shadowOf(alert).getMessage().toString());
		answerDialog(AlertDialog.BUTTON_POSITIVE);

		// Accepting the dialog clears all preferences and starts Login, just as an explicit logout
		// does.
		assertTrue(prefs().getAll().toString(), prefs().getAll().isEmpty());
		assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
