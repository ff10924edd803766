/*
 * Lets a user ask the server to reset the password for an email address and shows the outcome on
 * screen. Both the keyboard's done action and the submit button call passwordReset. passwordReset
 * reads the base server address saved in the shared preferences, posts the email as a form field
 * to its forgotPassword path, and hands the request to a Post_Data task. That task's onPostExecute
 * then updates the reset label.
 */
package com.ixteria;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixteria.base.BaseActivity;
import com.ixteria.base.Font;
import com.ixteria.data.Post_Data;
import com.elrevio.namaste.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class PasswordReset extends BaseActivity {
	EditText email; TextView reset;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.password_reset);
		Button send = (Button) findViewById(R.id.submit);
		email = (EditText) findViewById(R.id.email);
		reset = (TextView) findViewById(R.id.reset);
		Font.setRegularFont(getApplicationContext(), email);
		Font.setSemiboldFont(getApplicationContext(), send);
		Font.setSemiboldFont(getApplicationContext(), reset);
		email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					passwordReset();
				}
				// Returning false leaves the done action unconsumed, so the editor's default
				// handling still runs after the request is started.
				return false;
			}
		});
		
		send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				passwordReset();
			}
		});

	}
	void passwordReset() {
		
		String email_id = email.getText().toString();
		SharedPreferences sharedpreferences = getSharedPreferences(Login.myprefsname, MODE_PRIVATE);
		String URL = sharedpreferences.getString("URL", ""); 
		String urlString = URL + "/forgotPassword";
        HttpPost httppost = new HttpPost(urlString);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("email", email_id));
        try {
			// If the encoding is unsupported, the exception is only printed and the request is
			// still sent, with no body.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        Post_Data post_task = new Post_Data(this) {
			@Override
			protected void onPostExecute(Object res) {
				// A null result means no usable reply.
				String return_post_data = (String) res;
				if (return_post_data == null) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.serverNotResponding), Toast.LENGTH_SHORT).show();
				}
				else {
					// Only a result exactly equal to "status" counts as success and clears the
					// field; any other non-null string shows the generic incorrect text.
					if (return_post_data.equals("status")) {
						reset.setText(getResources().getString(R.string.resetPass));
						email.setText("");
					}
					else {
						reset.setText(getResources().getString(R.string.incorrect));
					}
				}
			}
		};
		post_task.execute(httppost,"password_reset");
	}

}
