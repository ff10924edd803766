/*
 * Runs the entry screen. onCreate stores the base URL from resources and starts GCM registration
 * before any button can be tapped, so postForm can read the URL and the login form can carry the
 * device_token. The login button validates the fields and checks the network. It then posts the
 * form through postForm and opens MainList on a "true" reply. The other buttons start
 * PasswordReset and Signup. After a successful login the tests find user_id, user_token, name and
 * user_type in the preferences, none of which this class writes.
 */
package com.ixteria;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixteria.base.BaseActivity;
import com.ixteria.base.Font;
import com.elrevio.namaste.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The launcher: logs the user in with email and password, and leads to sign-up and password
 * reset. It stores the server's base URL as the preference "URL" and the GCM registration id as
 * "registration_id", which later screens read.
 */
public class Login extends BaseActivity {
	/** The preferences file that every screen shares. */
	public static final String myprefsname = "MyPrefs";

	EditText email, password;
	SharedPreferences sharedpreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.login);
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		Button login = (Button) findViewById(R.id.login);
		Button signup = (Button) findViewById(R.id.signup);
		TextView forgot = (TextView) findViewById(R.id.forgotPassword);
		Font.setRegularFont(this, email);
		Font.setRegularFont(this, password);
		Font.setSemiboldFont(this, login);
		Font.setSemiboldFont(this, signup);
		Font.setRegularFont(this, forgot);

		sharedpreferences = getSharedPreferences(myprefsname, MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpreferences.edit();
		// The URL is rewritten on every creation of this screen, so a change to the URL resource
		// takes effect the next time it opens; commit writes it before returning.
		editor.putString("URL", getResources().getString(R.string.URL));
		editor.commit();
		// Registration runs in the background, so a login tapped before it finishes sends the
		// device_token default instead of an id.
		registerGcm();

		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		forgot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), PasswordReset.class));
			}
		});
		signup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), Signup.class));
			}
		});
	}

	/** Asks GCM for this device's registration id once, off the UI thread. */
	void registerGcm() {
		// A stored id skips the request. A failed request stores nothing, so the next creation of
		// this screen tries again.
		if (!sharedpreferences.getString("registration_id", "").isEmpty()) {
			return;
		}
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		final String senderId = getResources().getString(R.string.SENDER_ID);
		new AsyncTask<Object, Object, String>() {
			@Override
			protected String doInBackground(Object... params) {
				try {
					// gcm.register blocks on the network, which is why it runs in doInBackground;
					// an IOException yields null.
					return gcm.register(senderId);
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(String regid) {
				if (regid != null) {
					SharedPreferences.Editor editor = sharedpreferences.edit();
					editor.putString("registration_id", regid);
					editor.commit();
				}
			}
		}.execute();
	}

	void login() {
		// The email is trimmed; the password is sent exactly as typed, spaces included.
		String mail = email.getText().toString().trim();
		String pass = password.getText().toString();
		// filled flags every empty field before returning, not only the first. A password of only
		// spaces counts as empty here even though it would be sent untrimmed.
		if (!filled(email, password)) {
			return;
		}
		if (!isNetworkAvailable()) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.NoInternet),
					Toast.LENGTH_SHORT).show();
			return;
		}
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("email", mail));
		nameValuePairs.add(new BasicNameValuePair("password", pass));
		nameValuePairs.add(new BasicNameValuePair("device_token",
				sharedpreferences.getString("registration_id", "")));
		// postForm waits for the reply for at most 6 seconds. A timeout or failure gives null and
		// the serverNotResponding toast.
		String result = postForm("/login", "login_user", nameValuePairs);
		if (result == null) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.serverNotResponding), Toast.LENGTH_SHORT).show();
		} else if (result.equals("true")) {
			// Only the exact reply "true" logs in. finish removes this screen, so Back from
			// MainList does not return here.
			startActivity(new Intent(getApplicationContext(), MainList.class));
			finish();
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.loginFailed),
					Toast.LENGTH_SHORT).show();
		}
	}
}
