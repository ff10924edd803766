/*
 * Shows another user's profile from a BuddysListData that setBuddyData must supply before
 * onCreateView runs, and lets the viewer block, unblock or message that user. onCreateView fills
 * the views, then chooses whether the message area or the premium prompt is visible. That choice
 * uses the buddy's user_type, the viewer's stored user_type and the shared
 * Peoplesdata.blocked_users list. The block button confirms through block_unblock_user, whose
 * result calls blocked or unblocked to update the button, the visibility and the shared list. The
 * send button posts through message_send, and a "status" reply opens the SocketClient chat screen
 * for this buddy.
 */
package com.ixteria.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixteria.GPSTracker;
import com.ixteria.Login;
import com.ixteria.Playservices;
import com.ixteria.SocketClient;
import com.ixteria.base.BaseFragment;
import com.ixteria.base.Font;
import com.ixteria.data.Blocked_user;
import com.ixteria.data.Peoplesdata;
import com.ixteria.data.Post_Data;
import com.ixteria.model.BuddysListData;
import com.ixteria.model.PeopleListData;
import com.elrevio.namaste.R;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class BuddyUserFragment extends BaseFragment {

	/**
	 * Profile shown by this fragment, read by onCreateView, the click handlers and the block
	 * results, so it must be non-null before the view is created.
	 */
	BuddysListData buddydata;

	String BLOCK = "Block";
	String UNBLOCK = "UnBlock";

	TextView friend_age, friend_gender;
	View messageView;
	ImageView friend_image, genderIcon;
	TextView friend_status, friend_statushead, friend_interest,
			friend_lookingfor, services_offering, friend_distance,
			friend_username, friend_place;
	int userType = PeopleListData.USERTYPEPEOPLE;
	EditText message;
	Button blockButton, premium, sendMessage;
	SharedPreferences sharedpreferences;
	LinearLayout premium_layout;

	/**
	 * Posts latitude, longitude, message and receiverId as a UTF-8 form to chatUrl; the Post_Data
	 * result is handled when it arrives. A null result or any exception shows the
	 * server-not-responding toast.
	 */
	private void message_send(String chatUrl, String message) {

		// The viewer's current position goes with the message as decimal strings.
		String latitude = Double.toString(GPSTracker.getInstance(getActivity())
				.getLatitude());

		String longitude = Double.toString(GPSTracker.getInstance(getActivity())
				.getLongitude());
		HttpPost httppost = new HttpPost(chatUrl);
		ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(
				2);
		BasicNameValuePair lati = new BasicNameValuePair("latitude", latitude);
		nameValuePairs.add(lati);
		BasicNameValuePair longi = new BasicNameValuePair("longitude",
				longitude);
		nameValuePairs.add(longi);
		BasicNameValuePair msg = new BasicNameValuePair("message", message);
		nameValuePairs.add(msg);
		BasicNameValuePair reciver_id = new BasicNameValuePair("receiverId",
				buddydata.id);
		nameValuePairs.add(reciver_id);
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			httppost.setEntity(entity);
			Post_Data post = new Post_Data(getActivity()
					.getApplicationContext()) {
				@Override
				protected void onPostExecute(Object res) {
					// Only a null reply or the exact reply "status" is acted on; any other text is
					// ignored and the chat screen is not opened.
					String respo = (String) res;
					if (respo == null) {
						toast_data(getResources().getString(R.string.serverNotResponding));
					} else if (respo.equals("status")) {
						Intent i = new Intent(getActivity().getApplicationContext(),
								SocketClient.class);
						i.putExtra("receiverId", buddydata.id);
						i.putExtra("friend", buddydata.name);
						startActivity(i);

					}
				}
			};
			post.execute(httppost, "message_send");
		} catch (Exception e) {
			toast_data(getResources().getString(R.string.serverNotResponding));
		}
	}

	/**
	 * Asks for confirmation before changing the block state. A status of true means block and
	 * false means unblock, and it picks both the dialog title and whether blocked or unblocked
	 * runs on success.
	 */
	public void block_unblock_user(final boolean status, final String url) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());

		if (status) {
			alertbox.setTitle(getResources().getString(R.string.blockUser));
		} else {
			alertbox.setTitle(getResources().getString(R.string.unblockUser));
		}
		// Not cancelable, so the dialog closes only through its yes or no button.
		alertbox.setCancelable(false);
		alertbox.setNegativeButton(
				getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.cancel();
					}
				});

		alertbox.setPositiveButton(
				getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The status is handed to Blocked_user, which runs on execute and reports
						// to onPostExecute whether the change succeeded.
						Blocked_user block = new Blocked_user(getActivity()
								.getApplicationContext(), status) {
							@Override
							protected void onPostExecute(Boolean result) {
								// A false result leaves the button text and the blocked list
								// unchanged.
								boolean res = result.booleanValue();
								if (!res) {
									toast_data(getResources().getString(R.string.wentWrong));
								} else if (status) {
									blocked();
								} else {
									unblocked();
								}
							}
						};
						block.execute();
					}
				});
		alertbox.show();
	}

	/**
	 * Applies a successful block: the button now offers unblock and both the message area and the
	 * premium prompt are hidden. The id joins the shared blocked list that onCreateView and the
	 * block button read to pick their state.
	 */
	public void blocked() {
		blockButton.setText(getResources().getString(R.string.unblock));
		toast_data(getResources().getString(R.string.blockSuccess));
		Peoplesdata.blocked_users.add(buddydata.id);
		premium_layout.setVisibility(View.INVISIBLE);
		messageView.setVisibility(View.INVISIBLE);

	}

	public BuddysListData getData() {
		return buddydata;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.buddy_user_view, container, false);
		// Same preferences file as the login screen; the viewer's own user_type and the server URL
		// are read from it.
		sharedpreferences = getActivity().getSharedPreferences(
				Login.myprefsname, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedpreferences.edit();
		friend_image = (ImageView) view.findViewById(R.id.friend_image);
		friend_age = (TextView) view.findViewById(R.id.friend_age);
		friend_statushead = (TextView) view
				.findViewById(R.id.friend_statushead);
		friend_status = (TextView) view.findViewById(R.id.friend_status);
		friend_lookingfor = (TextView) view
				.findViewById(R.id.friend_lookingfor);
		friend_interest = (TextView) view.findViewById(R.id.friend_interest);
		friend_place = (TextView) view.findViewById(R.id.friend_place);
		friend_gender = (TextView) view.findViewById(R.id.friend_gender);
		services_offering = (TextView) view
				.findViewById(R.id.services_offering);
		friend_username = (TextView) view.findViewById(R.id.friend_username);
		friend_distance = (TextView) view.findViewById(R.id.friend_distance);
		blockButton = (Button) view.findViewById(R.id.block_button);
		sendMessage = (Button) view.findViewById(R.id.sendMessage);
		messageView = view.findViewById(R.id.friend_message_block);
		message = (EditText) view.findViewById(R.id.writeMessage);
		premium_layout = (LinearLayout) view
				.findViewById(R.id.premium_layout);
		premium = (Button) view.findViewById(R.id.premium);
		genderIcon = (ImageView) view.findViewById(R.id.gender_icon);

		friend_status.setText(buddydata.profile_status);

		friend_statushead.setText(buddydata.name + "'s status");

		// Only these three stored values are translated; any other value blanks the field.
		if (buddydata.looking_for.equals("male & female")) {
			friend_lookingfor
					.setText(getResources().getString(R.string.maleFemale));
		} else if (buddydata.looking_for.equals("male")) {
			friend_lookingfor
					.setText(getResources().getString(R.string.maleGer));
		} else if (buddydata.looking_for.equals("female")) {
			friend_lookingfor.setText(getResources().getString(
					R.string.femaleGer));
		} else {
			friend_lookingfor.setText("");
		}
		friend_interest.setText(buddydata.interests);
		services_offering.setText(buddydata.services);
		// Records which buddy is open under friend_id; commit writes it synchronously before the
		// method continues.
		editor.putString("friend_id", buddydata.id);
		editor.commit();
		Font.setRegularFont(getActivity(), friend_place);
		Font.setRegularFont(getActivity(), friend_gender);
		Font.setBoldFont(getActivity(), friend_username);
		Font.setSemiboldFont(getActivity(), friend_status);
		Font.setRegularFont(getActivity(), friend_lookingfor);
		Font.setRegularFont(getActivity(), friend_interest);
		Font.setRegularFont(getActivity(), friend_distance);
		Font.setRegularFont(getActivity(), services_offering);
		Font.setRegularFont(getActivity(), friend_age);
		Font.setBoldFont(getActivity(), friend_statushead);
		Font.setBoldFont(getActivity(), premium);

		setpremium();

		// A buddy of type "1" can be messaged only when the viewer's stored user_type is also "1";
		// otherwise both views keep their inflated visibility. Any other buddy type shows the
		// message area here.
		if (buddydata.user_type.equals("1")) {
			String user_type = sharedpreferences.getString("user_type", "0");
			boolean have_pack = user_type.equals("1");

			if (have_pack) {
				premium_layout.setVisibility(View.INVISIBLE);
				messageView.setVisibility(View.VISIBLE);
			}
		} else {
			premium_layout.setVisibility(View.INVISIBLE);
			messageView.setVisibility(View.VISIBLE);

		}

		// Three spellings count as male; every other non-null value is shown as female with the
		// other icon.
		String gendr = buddydata.gender;
		if (gendr.equals("Male") || gendr.equals("male")
				|| gendr.equals("m\u00e4nnlich")) {
			gendr = getResources().getString(R.string.male);
			Drawable d = getResources().getDrawable(R.drawable.location);
			genderIcon.setImageDrawable(d);
		} else {
			gendr = getResources().getString(R.string.female);
			Drawable d = getResources().getDrawable(R.drawable.icon);
			genderIcon.setImageDrawable(d);
		}

		// When Playservices reports success, the premium prompt is swapped for the message area
		// without reopening this screen.
		Playservices.setListner(new Playservices.PlayservicesListner() {

			@Override
			public void onComplete(boolean msg) {
				if (msg) {
					premium_layout.setVisibility(View.INVISIBLE);
					messageView.setVisibility(View.VISIBLE);
				}

			}
		});
		String imagex = buddydata.profile_image;
		// An empty image string skips loading and leaves the inflated image in place.
		if (!imagex.equals("")) {
			Picasso.with(getActivity()).load(imagex).into(friend_image);
		}

		// A non-numeric latitude or longitude only leaves the place empty, and a non-numeric
		// distance keeps the noDistance text; the fields and click listeners are set either way.
		try {
			Location locA = new Location("");
			locA.setLatitude(Double.parseDouble(buddydata.latitude));
			locA.setLongitude(Double.parseDouble(buddydata.longitude));

			// The listener resolves the buddy's coordinates, not the viewer's, and writes the
			// address into the place field when it arrives.
			GPSTracker.getInstance(getActivity()).setOnAddressUpdateListener(
					new GPSTracker.OnAddressUpdateListener() {

						@Override
						public void onAddressUpdate(String address) {
							friend_place.setText(address);
						}
					}, locA);
		} catch (Exception exception) {
		}
		try {
			friend_gender.setText(gendr);
			friend_age.setText(buddydata.age);
			friend_username.setText(buddydata.name);
			String distancex = buddydata.distance;
			// With no distance on the buddy, the stored friends_distance float is used; if that
			// key was never stored the text becomes "0.0", shown as 0.00 with meterAway.
			if (distancex == null) {
				distancex = sharedpreferences
						.getFloat("friends_distance", 0.0f) + "";
			}

			// A blocked buddy hides both the message area and the premium prompt, overriding the
			// choice made above.
			if (Peoplesdata.blocked_users.contains(buddydata.id)) {
				messageView.setVisibility(View.INVISIBLE);
				premium_layout.setVisibility(View.INVISIBLE);
				blockButton.setText(getResources().getString(R.string.unblock));
			} else {
				blockButton.setText(getResources().getString(R.string.block));
			}

			// Set first so that a distance that fails to parse still shows the noDistance text.
			friend_distance
					.setText(getResources().getString(R.string.noDistance));
			try {
			float x = Float.parseFloat(distancex);
			// Values above 1 use kmAway and the rest are multiplied by 1000 and use meterAway,
			// each cut to two decimals rather than rounded. For example, 3.456 gives 3.45, 0.5
			// gives 500.00, and exactly 1 falls to the second branch as 1000.00.
			if (x > 1) {
				BigDecimal bd = new BigDecimal(Float.toString(x)).setScale(2,
						RoundingMode.DOWN);
				friend_distance.setText(bd + " "
						+ getResources().getString(R.string.kmAway));
			} else {
				BigDecimal bd = new BigDecimal(Float.toString(x * 1000)).setScale(2,
						RoundingMode.DOWN);
				friend_distance.setText(bd + " "
						+ getResources().getString(R.string.meterAway));
			}
			} catch (Exception exception) {
			}
			blockButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (isNetworkAvailable()) {
						Boolean blockstatus = true;
						String blockedurl = getResources().getString(
								R.string.URL)
								+ "/buddiesAroundMe";

						// The block state is read from the shared blocked list at click time, not
						// from the button text.
						if (Peoplesdata.blocked_users.contains(buddydata.id)) {
							blockstatus = false;
						}
						block_unblock_user(blockstatus, blockedurl);
					} else {
						toast_data(getResources().getString(R.string.checkNetConnection));
					}

				}
			});

			sendMessage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String payload = message.getText().toString();
					if (isNetworkAvailable()) {
						// An empty message sends nothing and only shows the writemsg hint.
						if (!payload.isEmpty()) {
							// The chat endpoint is the URL preference with "/chat" appended.
							String chatUrl = sharedpreferences.getString("URL",
									"")
									+ "/chat";

							// The field is cleared before the request goes out, so the typed text
							// is gone even if sending fails.
							message.setText("");
							message_send(chatUrl, payload);

						} else {
							message.setHint(getResources().getString(
									R.string.writemsg));
						}
					} else {
						toast_data(getResources().getString(
								R.string.checkNetConnection));
					}
				}
			});
		} catch (Exception exception) {

		}
		return view;
	}

	public void setBuddyData(BuddysListData buddysData) {
		buddydata = buddysData;
	}

	public void toast_data(String text) {
		Toast.makeText(getActivity().getApplicationContext(), text,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * The premium button opens the Playservices screen; its outcome comes back through the
	 * listener registered in onCreateView.
	 */
	private void setpremium() {
		premium.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity().getApplicationContext(),
						Playservices.class);
				startActivity(i);
			}
		});
	}

	/**
	 * Reverses blocked: the button offers block again and visibility follows the same user_type
	 * rule as onCreateView. One case differs: a type "1" buddy whose viewer lacks user_type "1"
	 * now shows the premium prompt explicitly. The id is then removed from the shared blocked
	 * list.
	 */
	public void unblocked() {
		blockButton.setText(getResources().getString(R.string.block));
		toast_data(getResources().getString(R.string.unblockSuccess));
		if (buddydata.user_type.equals("1")) {
			String user_type = sharedpreferences.getString("user_type", "0");
			boolean have_pack = user_type.equals("1");
			if (have_pack) {
				premium_layout.setVisibility(View.INVISIBLE);
				messageView.setVisibility(View.VISIBLE);
			} else {
				messageView.setVisibility(View.INVISIBLE);
				premium_layout.setVisibility(View.VISIBLE);
			}
		}else {
			premium_layout.setVisibility(View.INVISIBLE);
			messageView.setVisibility(View.VISIBLE);

		}
		if (Peoplesdata.blocked_users.contains(buddydata.id))
			Peoplesdata.blocked_users.remove(buddydata.id);
	}
}
