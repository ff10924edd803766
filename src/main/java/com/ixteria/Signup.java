/*
 * Collects name, username, email and password, checks that all are filled and that the network is
 * up, then posts them through postForm with the signup process. The reply text decides the
 * outcome: one literal value opens MainList and closes this screen. Any other text is shown as a
 * toast, which is how server error messages reach the user.
 */
package com.ixteria;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixteria.base.BaseActivity;
import com.ixteria.base.Font;
import com.elrevio.namaste.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Creates an account. On success Post_Data has stored user_id and user_token, and the main
 * screen opens; otherwise the server's reason is shown.
 */
public class Signup extends BaseActivity {
	EditText name, username, email, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.signup);
		name = (EditText) findViewById(R.id.name);
		username = (EditText) findViewById(R.id.username);
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		Button signup = (Button) findViewById(R.id.signup);
		for (EditText field : new EditText[] { name, username, email, password }) {
			Font.setRegularFont(this, field);
		}
		Font.setSemiboldFont(this, signup);
		signup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signup();
			}
		});
	}

	void signup() {
		if (!filled(name, username, email, password)) {
			return;
		}
		if (!isNetworkAvailable()) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.NoInternet),
					Toast.LENGTH_SHORT).show();
			return;
		}
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		// Name, username and email are trimmed; the password is sent as typed.
		nameValuePairs.add(new BasicNameValuePair("name", name.getText().toString().trim()));
		nameValuePairs.add(new BasicNameValuePair("username", username.getText().toString().trim()));
		nameValuePairs.add(new BasicNameValuePair("email", email.getText().toString().trim()));
		nameValuePairs.add(new BasicNameValuePair("password", password.getText().toString()));
		String result = postForm("/signup", "signup", nameValuePairs);
		if (result == null) {
			// A timeout or failed post becomes the serverNotResponding text, so it shows in the
			// same toast as a server message.
			result = getResources().getString(R.string.serverNotResponding);
		}
		// Only the literal reply "status" counts as success.
		if (result.equals("status")) {
			startActivity(new Intent(getApplicationContext(), MainList.class));
			finish();
		} else {
			Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
		}
	}
}
