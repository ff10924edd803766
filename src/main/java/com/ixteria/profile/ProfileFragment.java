/*
 * Shows the signed-in user's own profile, read entirely from the Login preferences file.
 * onCreateView binds the views, uses the stored user_type to decide whether premium-only parts
 * appear, registers a Playservices listener, and wires the premium, edit and image clicks before
 * filling the text fields. The address field is filled later by a GPSTracker callback.
 */
package com.ixteria.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixteria.EditProfile;
import com.ixteria.GPSTracker;
import com.ixteria.Login;
import com.ixteria.Playservices;
import com.ixteria.base.BaseFragment;
import com.ixteria.base.Font;
import com.ixteria.billing.IabHelper;
import com.elrevio.namaste.R;
import com.squareup.picasso.Picasso;

public class ProfileFragment extends BaseFragment {

	ImageView profimage, genderIcon, buddyimage;
	TextView status, name, interests, ageGender, address, lookingFor, services,
			distance, textStatus, textIntrst, textLook, textService;
	Button edit, premium;
	SharedPreferences sharedpreferences;
	SharedPreferences.Editor editor;
	static final String SKU_PREMIUM = "premium";
	/**
	 * Receives activity results in onActivityResult.
	 */
	private IabHelper mHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.profile_view, container, false);
		sharedpreferences = getActivity().getSharedPreferences(
				Login.myprefsname, Context.MODE_PRIVATE);
		editor = sharedpreferences.edit();
		profimage = (ImageView) view.findViewById(R.id.imageView3);
		name = (TextView) view.findViewById(R.id.name);
		interests = (TextView) view.findViewById(R.id.interests);
		ageGender = (TextView) view.findViewById(R.id.ageGender);
		status = (TextView) view.findViewById(R.id.status);
		address = (TextView) view.findViewById(R.id.address);
		lookingFor = (TextView) view.findViewById(R.id.lookingFor);
		edit = (Button) view.findViewById(R.id.edit);
		premium = (Button) view.findViewById(R.id.premium);
		services = (TextView) view.findViewById(R.id.services);
		buddyimage = (ImageView) view.findViewById(R.id.buddiesView);
		textIntrst = (TextView) view.findViewById(R.id.textInterest);
		textLook = (TextView) view.findViewById(R.id.textLook);
		textService = (TextView) view.findViewById(R.id.textService);
		textStatus = (TextView) view.findViewById(R.id.textStatus);
		genderIcon = (ImageView) view.findViewById(R.id.gender_icon);

		services.setVisibility(View.INVISIBLE);

		// A stored user_type of "1" sets the buddies image, hides the premium button and shows
		// services. Any other value, including a missing key read as "0", keeps services hidden
		// and leaves the premium button as inflated.
		String user_type = sharedpreferences.getString("user_type", "0");
		boolean have_pack = user_type.equals("1");

		if (have_pack) {
			buddyimage.setImageResource(R.drawable.buddies);
			premium.setVisibility(View.INVISIBLE);
			services.setVisibility(View.VISIBLE);
		}
		Font.setRegularFont(getActivity(), address);
		Font.setRegularFont(getActivity(), ageGender);
		Font.setBoldFont(getActivity(), name);
		Font.setSemiboldFont(getActivity(), status);
		Font.setRegularFont(getActivity(), interests);
		Font.setRegularFont(getActivity(), lookingFor);
		Font.setRegularFont(getActivity(), textIntrst);
		Font.setRegularFont(getActivity(), textLook);
		Font.setRegularFont(getActivity(), textService);
		Font.setRegularFont(getActivity(), textStatus);
		Font.setBoldFont(getActivity(), edit);

		// After a successful Playservices completion the user is sent straight to EditProfile.
		Playservices.setListner(new Playservices.PlayservicesListner() {

			@Override
			public void onComplete(boolean msg) {
				if (msg) {
					Intent i = new Intent(getActivity()
							.getApplicationContext(), EditProfile.class);
					startActivity(i);
				}
			}
		});

		setpremium();
		setEditable();
		// All field filling sits in one try, so an exception in any step stops the steps after it
		// and is only printed.
		try {

			String looking_forx = sharedpreferences.getString("looking_for", "");
			// Both the comma-joined and the ampersand spellings mean both sexes; an unmatched
			// value leaves the field with its inflated text.
			boolean isboth = looking_forx.equals("male,female")
					|| looking_forx.equals("male & female");
			if (isboth) {
				lookingFor.setText(getResources().getString(R.string.maleFemale));

			} else if (looking_forx.equals("male")) {
				lookingFor.setText(getResources().getString(R.string.maleGer));
			} else if (looking_forx.equals("female")) {
				lookingFor.setText(getResources().getString(R.string.femaleGer));
			}

			String image = sharedpreferences.getString("user_image", "");
			String gender = sharedpreferences.getString("gender", "");
			String gendr = gender;
			// Three spellings count as male; every other value, including an empty one, is shown
			// as female with the other icon.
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

			if (!image.equals("")) {
				// Appending the current time in milliseconds as a query gives each view creation a
				// new URL, so an image cached under an earlier URL is not reused; profile_img
				// shows while loading.
				image += "?" + System.currentTimeMillis();

				Picasso.with(getActivity()).load(image)
						.placeholder(R.drawable.profile_img).into(profimage);
			} else {
				// With no stored image the default profile_img drawable is shown directly.
				Drawable drawableIcon = getResources().getDrawable(
						R.drawable.profile_img);
				profimage.setImageDrawable(drawableIcon);
			}
			services.setText(sharedpreferences.getString("services", ""));
			name.setText(sharedpreferences.getString("name", ""));
			interests.setText(sharedpreferences.getString("interests", ""));
			// Age and the translated gender share one line, separated by a space.
			ageGender.setText(sharedpreferences.getString("age", "") + " "
					+ gendr);
			status.setText(sharedpreferences.getString("status", ""));

			// No location is passed here, unlike the buddy screen, and the address arrives later
			// through this listener.
			GPSTracker.getInstance(getActivity()).setOnAddressUpdateListener(
					new GPSTracker.OnAddressUpdateListener() {
						@Override
						public void onAddressUpdate(String saddress) {
							try {
								address.setText(saddress);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

		} catch (Exception exception) {
			System.out.println(exception);
		}
		return view;
	}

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
	 * A result the helper accepts produces the success toast instead of reaching the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled by the helper, so hand it to the superclass
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Toast.makeText(getActivity().getApplicationContext(),
					getResources().getString(R.string.success),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Both the edit button and the profile image open EditProfile, so tapping the picture also
	 * starts editing; it must run after edit and profimage are bound.
	 */
	public void setEditable() {

		edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity()
						.getApplicationContext(), EditProfile.class);
				startActivity(intent);
			}
		});
		profimage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity()
						.getApplicationContext(), EditProfile.class);
				startActivity(intent);
			}
		});

	}

}
