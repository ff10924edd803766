/*
 * Lets a signed-in user edit their profile. onCreate fills the form from the SharedPreferences
 * file named by Login.myprefsname. Users pick a photo from the gallery or the camera, and a date
 * from a date picker. The no-argument editProfile checks the required fields and passes everything
 * to the private overload, which sends an HTTP PUT form through PutData. Only when the server
 * replies exactly "status" are the edited values written back to the same preferences and MainList
 * restarted. The photo goes out as a Base64 string kept in image_str, which, like the camera
 * target fileUri, is carried across recreation by the saved-instance-state methods.
 */
package com.ixteria;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixteria.base.BaseFragmentActivity;
import com.ixteria.base.Font;
import com.elrevio.namaste.R;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements OnItemSelectedListener so the gender spinner reports its choice to onItemSelected,
 * which is where the gender field that gets sent is set.
 */
public class EditProfile extends BaseFragmentActivity implements
		AdapterView.OnItemSelectedListener {
	ImageView photo;
	EditText _name;
	/**
	 * Static so that the static nested SelectDateFragment can write the chosen date straight into
	 * this view without a reference to the activity.
	 */
	static TextView dob;
	Spinner _gender;
	CheckBox male, female;
	EditText email_id, current_pass, new_pass, interests, Status, services,
			lookingFor;
	SharedPreferences sharedpreferences;
	private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
	public static final String IMAGE_UNSPECIFIED = "image/*";
	public static final int MEDIA_TYPE_IMAGE = 1;
	private static final String IMAGE_DIRECTORY_NAME = "Hello Camera";
	/**
	 * Holds the file path of the last camera capture and is never read in this class.
	 */
	static String image = "";
	public int TAKE_PICTURE = 1;
	/**
	 * Request code for the gallery chooser; onActivityResult compares against it to route gallery
	 * results.
	 */
	private static int RESULT_LOAD_IMAGE = 1;
	/**
	 * File that the camera app is told to write into; kept in a field and in saved state because
	 * the camera result arrives later, possibly after the activity is recreated.
	 */
	private Uri fileUri;
	/**
	 * looking_For and gender are filled by editProfile and onItemSelected and then read by the
	 * request builder; image_str stays empty until a photo is picked, which keeps profile_image
	 * out of the request.
	 */
	String looking_For = "", userAge = "", language = "", image_str = "",
			gender = "";
	Button premium;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_profile);

		services = (EditText) findViewById(R.id.services);

		TextView textDob = (TextView) findViewById(R.id.textDob);
		TextView textGender = (TextView) findViewById(R.id.textGender);
		TextView textIntrst = (TextView) findViewById(R.id.textInterest);
		TextView textName = (TextView) findViewById(R.id.textName);
		TextView textLook = (TextView) findViewById(R.id.textlook);
		TextView textService = (TextView) findViewById(R.id.textService);
		TextView textStatus = (TextView) findViewById(R.id.textStatus);
		TextView textEmail = (TextView) findViewById(R.id.textEmail);
		TextView textCurrPass = (TextView) findViewById(R.id.textCurrPassword);
		TextView textNewPass = (TextView) findViewById(R.id.textNewPassword);
		premium = (Button) findViewById(R.id.premium);
		Button uploadProfile = (Button) findViewById(R.id.updateProfile);

		_name = (EditText) findViewById(R.id.name);
		Status = (EditText) findViewById(R.id.status);
		interests = (EditText) findViewById(R.id.interests);
		male = (CheckBox) findViewById(R.id.male);
		female = (CheckBox) findViewById(R.id.female);
		dob = (TextView) findViewById(R.id.dob);
		email_id = (EditText) findViewById(R.id.email);
		current_pass = (EditText) findViewById(R.id.currPassword);
		new_pass = (EditText) findViewById(R.id.newPassword);
		_gender = (Spinner) findViewById(R.id.gender);
		photo = (ImageView) findViewById(R.id.photo);
		TextView uploadPhoto = (TextView) findViewById(R.id.uploadPhoto);
		LinearLayout photo_upload = (LinearLayout) findViewById(R.id.imageupload);
		addItemsOnGender();

		Font.setRegularFont(getApplicationContext(), Status);
		Font.setRegularFont(getApplicationContext(), textName);
		Font.setRegularFont(getApplicationContext(), textDob);
		Font.setRegularFont(getApplicationContext(), textGender);
		Font.setRegularFont(getApplicationContext(), textIntrst);
		Font.setRegularFont(getApplicationContext(), textLook);

		Font.setRegularFont(getApplicationContext(), textService);
		Font.setRegularFont(getApplicationContext(), textStatus);
		Font.setRegularFont(getApplicationContext(), _name);
		Font.setRegularFont(getApplicationContext(), male);
		Font.setRegularFont(getApplicationContext(), email_id);
		Font.setRegularFont(getApplicationContext(), current_pass);
		Font.setRegularFont(getApplicationContext(), new_pass);
		Font.setRegularFont(getApplicationContext(), female);
		Font.setRegularFont(getApplicationContext(), uploadPhoto);
		Font.setRegularFont(getApplicationContext(), interests);
		Font.setRegularFont(getApplicationContext(), dob);
		Font.setRegularFont(getApplicationContext(), textEmail);
		Font.setRegularFont(getApplicationContext(), textCurrPass);
		Font.setRegularFont(getApplicationContext(), textNewPass);

		Font.setSemiboldFont(getApplicationContext(), premium);
		Font.setSemiboldFont(getApplicationContext(), uploadProfile);

		// Every value shown on the form comes from this preferences file, and the success path
		// writes the edited values back to it.
		sharedpreferences = getSharedPreferences(Login.myprefsname, MODE_PRIVATE);

		_name.setText(sharedpreferences.getString("name", ""));
		interests.setText(sharedpreferences.getString("interests", ""));
		dob.setText(sharedpreferences.getString("dob", ""));
		String image_path = sharedpreferences.getString("user_image", "");
		if (!image_path.equals(""))
			Picasso.with(getApplicationContext()).load(image_path).into(photo);

		// A user_type of "1" marks a premium user: the upgrade button is hidden and the custom
		// services field is shown. A missing key defaults to "0", so the layout defaults apply.
		if (sharedpreferences.getString("user_type", "0").equals("1")) { // user
																			// is
																			// Premium
			premium.setVisibility(View.INVISIBLE); // unvisible upgrade button
			services.setVisibility(View.VISIBLE); // visible premium custom
													// services for premium
													// user.
		}
		// Index 0 is male and index 1 is female, matching the order in addItemsOnGender; a stored
		// value that matches neither male spelling, including an empty one, selects female.
		if (sharedpreferences.getString("gender", "").equals("m\u00e4nnlich")
				|| sharedpreferences.getString("gender", "").equals("male"))
			_gender.setSelection(0);
		else
			_gender.setSelection(1);
		email_id.setText(sharedpreferences.getString("email", ""));

		services.setText(sharedpreferences.getString("services", ""));

		
		// Two stored spellings mean both genders, and any other value leaves both boxes as the
		// layout set them.
		String look = sharedpreferences.getString("looking_for", "");
		if (look.equals("male,female") || look.equals("male & female")) {
			male.setChecked(true);
			female.setChecked(true);
		}

		else if (look.equals("male"))
			male.setChecked(true);
		else if (look.equals("female"))
			female.setChecked(true);

		Status.setText(sharedpreferences.getString("status", ""));

		photo_upload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Image_Picker_Dialog();

			}
		});

		// When the upgrade flow reports true, the form switches to the premium layout right away,
		// without waiting for user_type in preferences to change.
		Playservices.setListner(new Playservices.PlayservicesListner() {

			@Override
			public void onComplete(boolean result) {
				if (result) {
					premium.setVisibility(View.INVISIBLE);
					services.setVisibility(View.VISIBLE);
				}

			}
		});
		dob.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectDate();
			}
		});
		premium.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						Playservices.class);
				startActivity(i);
			}
		});
		_gender.setOnItemSelectedListener(this);
		// Pressing the keyboard's Done action on the new-password field submits like the update
		// button; returning false leaves the editor's default handling in place.
		new_pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE)
					editProfile();
				return false;
			}
		});
		uploadProfile.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				editProfile();
			}
		});

	}

	/**
	 * Collects the form, requires name, date of birth and email, and sends only when a network is
	 * available. Otherwise it shows a toast or marks each empty required field with a red
	 * "required" hint.
	 */
	void editProfile() {
		String service = "";
		// Coordinates come from the GPSTracker singleton at submit time and go to the server as
		// decimal strings.
		String latitude = Double.toString(GPSTracker.getInstance(this)
				.getLatitude());
		String longitude = Double.toString(GPSTracker.getInstance(this)
				.getLongitude());

		// If neither box is ticked, looking_For keeps whatever value it had before: "" on the
		// first submit, or the previous choice.
		if (male.isChecked() && female.isChecked())
			looking_For = "male & female";
		else if (male.isChecked())
			looking_For = "male";
		else if (female.isChecked())
			looking_For = "female";

		String name = _name.getText().toString(), age = dob.getText()
				.toString();
		String intrst = interests.getText().toString(), currentPass = current_pass
				.getText().toString();
		String newPass = new_pass.getText().toString(), status = Status
				.getText().toString();
		String email = email_id.getText().toString(), gender = _gender
				.getSelectedItem().toString();
		// Any exception while reading the services field leaves service as "", so the request
		// still goes out.
		try {
			service = services.getText().toString();
		} catch (Exception e) {
		}
		// Interests, status, passwords and services may be empty; only these three block the
		// request.
		if (!name.isEmpty() && !age.isEmpty() && !email.isEmpty()) {
			// Clears the red "required" hint that a failed attempt may have put on the email
			// field.
			email_id.setHint("");
			// The server path is the stored base URL with "/editProfile" appended; with no stored
			// URL this is the bare path.
			String URL = sharedpreferences.getString("URL", "");
			URL += "/editProfile";
			if (isNetworkAvailable()) {
				editProfile(URL, name, age, intrst, currentPass, newPass,
						status, email, gender, latitude, longitude, service);
			} else
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.checkNetConnection),
						Toast.LENGTH_SHORT).show();
		} else {

			if (name.isEmpty()) {
				_name.setHintTextColor(getResources().getColor(R.color.red));
				_name.setHint(getResources().getString(R.string.required));
			}
			if (age.isEmpty()) {
				dob.setHintTextColor(getResources().getColor(R.color.red));
				dob.setHint(getResources().getString(R.string.required));
			}

			if (email.isEmpty()) {
				email_id.setHintTextColor(getResources().getColor(R.color.red));
				email_id.setHint(getResources().getString(R.string.required));
			}
		}
	}

	/**
	 * The insertion order is what gives male index 0 and female index 1, which onCreate relies on
	 * when it restores the selection.
	 */
	public void addItemsOnGender() {
		List<String> list = new ArrayList<String>();
		list.add(getResources().getString(R.string.male));
		list.add(getResources().getString(R.string.female));

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_row, list);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_gender.setAdapter(dataAdapter);

	}

	/**
	 * Offers gallery or camera. The camera button is added only when the device reports a camera,
	 * so on other devices only the gallery choice appears.
	 */
	public void Image_Picker_Dialog() {
		final AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
		myAlertDialog.setTitle(getResources().getString(R.string.picture));
		myAlertDialog.setMessage(getResources()
				.getString(R.string.selectPicMode));

		myAlertDialog.setPositiveButton(
				getResources().getString(R.string.gallery),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {

						// ACTION_GET_CONTENT with an image MIME type lets any content provider
						// return an image, and the chooser title comes from resources.
						Intent intent = new Intent();
						intent.setType(IMAGE_UNSPECIFIED);
						intent.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(
								Intent.createChooser(
										intent,
										getResources().getString(
												R.string.selsectPic)),
								RESULT_LOAD_IMAGE);

					}
				});

		if (isDeviceSupportCamera() == true)
			myAlertDialog.setNegativeButton(
					getResources().getString(R.string.camera),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// The target file must exist before the capture starts; if the storage
							// directory cannot be created the URI is null and the capture is
							// abandoned with a toast.
							fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
							if (fileUri == null) {
								Toast.makeText(getApplicationContext(),
										getResources().getString(R.string.failedCapture),
										Toast.LENGTH_SHORT).show();
								return;
							}
							intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
							startActivityForResult(intent,
									CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
						}
					});
		myAlertDialog.show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap circleBitmap;
		GetImage getImage = new GetImage(getApplicationContext());

		// A gallery result counts only when it succeeded and carries data; a null bitmap from
		// GetImage is reported as unselectable.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK
				&& null != data) {
			circleBitmap = getImage.getImageFromGallery(data);
			if (circleBitmap == null)
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(
								R.string.imageCannotbeSelected),
						Toast.LENGTH_SHORT).show();
			else {
				photo.setImageBitmap(circleBitmap);
				// Encoding at selection time means a later submit sends this picture even if the
				// activity is recreated in between, because image_str is saved and restored.
				ImageToByteArray(circleBitmap);
			}
		}

		else if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {

			if (resultCode == RESULT_OK) {

				// If fileUri was lost, a new timestamped file is used instead, which may not be
				// the file the camera wrote to; a null bitmap then shows nothing and no error.
				if (fileUri == null)
					fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);

				circleBitmap = getImage.previewCapturedImage(fileUri);

				if (circleBitmap != null) {
					photo.setImageBitmap(circleBitmap);
					ImageToByteArray(circleBitmap);
					image = fileUri.getPath();
				}

			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(R.string.cancelImageCapture),
						Toast.LENGTH_SHORT).show();

			}

			else {
				// failed to capture image

				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.failedCapture),
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Compresses the bitmap to PNG and Base64-encodes it into image_str. PNG is lossless, so the
	 * quality value 90 has no effect. Base64.DEFAULT inserts line breaks, which the form encoding
	 * then escapes.
	 */
	void ImageToByteArray(Bitmap circleBitmap) {

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		circleBitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
		image_str = Base64.encodeToString(stream.toByteArray(),
				Base64.DEFAULT);

	}

	/**
	 * Creating file uri to store image/video
	 */
	public Uri getOutputMediaFileUri(int type) {
		// Wraps getOutputMediaFile, passing its null on through so callers must check for it.
		File file = getOutputMediaFile(type);
		return file == null ? null : Uri.fromFile(file);
	}

	/**
	 * returning image / video
	 */
	private static File getOutputMediaFile(int type) {

		// External sdcard location
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				IMAGE_DIRECTORY_NAME);

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			// A directory that cannot be created makes the method return null, which the camera
			// button turns into a failure toast.
			if (!mediaStorageDir.mkdirs()) {
				Log.d(IMAGE_DIRECTORY_NAME, "Oops! Failed create "
						+ IMAGE_DIRECTORY_NAME + " directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.getDefault()).format(new Date());
		File mediaFile;
		// Only MEDIA_TYPE_IMAGE produces a file, named IMG_ plus a yyyyMMdd_HHmmss timestamp plus
		// .jpg; two captures within the same second get the same name. Any other type returns
		// null.
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");
		} else {
			return null;
		}

		return mediaFile;
	}

	/**
	 * Fires on the initial setSelection as well as on user picks, so gender holds the spinner's
	 * localized label even if the user never touches it.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		System.out.println(arg0.getItemAtPosition(arg2).toString());
		gender = arg0.getItemAtPosition(arg2).toString();
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	/**
	 * Checks the system feature flag for a camera and decides whether the dialog gets a camera
	 * button.
	 */
	private boolean isDeviceSupportCamera() {
		if (getApplicationContext().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			// this device has a camera
			return true;
		} else {
			// no camera on this device
			return false;
		}
	}

	/**
	 * The fragment manager shows the picker, and the result reaches dob through the fragment's
	 * onDateSet.
	 */
	public void selectDate() {
		DialogFragment newFragment = new SelectDateFragment();
		newFragment.show(getSupportFragmentManager(), "DatePicker");
	}

	/**
	 * Static nested so the framework can recreate it without an outer instance, which is why it
	 * writes to the static dob field.
	 */
	public static class SelectDateFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			// The picker always opens on today's date and never on the date already shown in dob.
			int yy = c.get(Calendar.YEAR);
			int mm = c.get(Calendar.MONTH);
			int dd = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, yy, mm, dd);
		}

		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			// Pads the day and the 1-based month to two digits and writes day/month/year. For
			// example, day 5 and month index 2 give "05/03/" followed by the year, while day 12
			// and month index 10 give "12/11/".
			String day = "0", mnth = "0";
			if (selectedDay < 10) {
				day = day.concat(String.valueOf(selectedDay));
			} else
				day = String.valueOf(selectedDay);

			if ((selectedMonth + 1) < 10) {
				mnth = mnth.concat(String.valueOf((selectedMonth + 1)));
			} else
				mnth = String.valueOf(selectedMonth + 1);
			dob.setText(day + "/" + mnth + "/" + selectedYear);
		}
	}

	/**
	 * Builds the form-encoded PUT body and sends it asynchronously. The gender value sent is the
	 * field set by onItemSelected and not the gender2 argument. user_id, user_type and language
	 * are read from preferences here.
	 */
	private void editProfile(String URL, String name, String age,
			String intrst, String currentPass, String newPass, String status,
			String email, String gender2, String latitude, String longitude,
			String service) {
		HttpPut httpPut = new HttpPut(URL);

		language = sharedpreferences.getString("language", "");
		String id = sharedpreferences.getString("user_id", "");
		String usertype = sharedpreferences.getString("user_type", "0");
		// The capacity of 2 is only an initial size; the list grows to hold every field added
		// below.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("user_id", id));
		nameValuePairs.add(new BasicNameValuePair("name", name));
		nameValuePairs.add(new BasicNameValuePair("dob", age));
		nameValuePairs.add(new BasicNameValuePair("gender", gender));
		nameValuePairs.add(new BasicNameValuePair("latitude", latitude));
		nameValuePairs.add(new BasicNameValuePair("longitude", longitude));
		// profile_image is sent only when a picture was chosen in this session or restored from
		// saved state; otherwise the server receives no image field.
		if (!image_str.equals("")) {
			nameValuePairs
					.add(new BasicNameValuePair("profile_image", image_str));
		}
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("new_password", newPass));
		nameValuePairs
				.add(new BasicNameValuePair("current_password", currentPass));
		nameValuePairs.add(new BasicNameValuePair("interests", intrst));
		nameValuePairs.add(new BasicNameValuePair("looking_for", looking_For));
		nameValuePairs.add(new BasicNameValuePair("profile_status", status));
		nameValuePairs.add(new BasicNameValuePair("services", service));
		nameValuePairs.add(new BasicNameValuePair("user_type", usertype));
		nameValuePairs.add(new BasicNameValuePair("language", language));
		try {
			// If UTF-8 were rejected, the stack trace is printed and the PUT goes out with no
			// body.
			httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// PutData performs the request, and onPostExecute receives its result, cast to String
		// here.
		PutData put = new PutData(getApplicationContext(), httpPut) {
			@Override
			protected void onPostExecute(Object res) {
				String result = (String) res;
				// A null result is turned into the "server not responding" text, so it is shown as
				// a toast rather than causing a crash on equals.
				if (result == null)
					result = getResources().getString(R.string.serverNotResponding);
				// Only a reply of exactly "status" counts as success; any other reply text is
				// shown to the user as-is.
				if (result.equals("status")) {
					// Mirrors the accepted values into preferences so the next onCreate and other
					// screens read them. user_image and the passwords are not stored.
					SharedPreferences.Editor editor = sharedpreferences.edit();
					editor.putString("name", name);
					editor.putString("status", status);
					editor.putString("dob", age);
					editor.putString("interests", intrst);
					editor.putString("looking_for", looking_For);
					editor.putString("email", email);
					editor.putString("gender", gender);
					editor.putString("services", service);
					editor.commit();
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.success),
							Toast.LENGTH_LONG).show();
					// Closes this screen, sets MainList.editprof, and restarts MainList with
					// CLEAR_TOP so an existing instance in the task is reused and the activities
					// above it are cleared.
					finish();
					MainList.editprof = true;
					Intent in = new Intent(getApplicationContext(), MainList.class);
					in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(in);

				} else
					Toast.makeText(getApplicationContext(), result,
							Toast.LENGTH_LONG).show();
			}
		};
		put.execute();
	}

	/**
	 * Stores the camera target URI and the encoded image so a capture or selection survives
	 * rotation or process recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save file url in bundle as it will be null on screen orientation
		// changes
		if (fileUri != null)
			outState.putString("cameraImageUri", fileUri.toString());
		outState.putString("image", image_str);
	}

	/**
	 * Restores the camera URI before onActivityResult can need it, along with the pending encoded
	 * image.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// get the file url
		if (savedInstanceState.containsKey("cameraImageUri"))
			fileUri = Uri.parse(savedInstanceState.getString("cameraImageUri"));
		if (savedInstanceState.containsKey("image"))
			image_str = savedInstanceState.getString("image");

		// Resets the checkbox labels to the current resources after the framework restores view
		// state.
		male.setText(getResources().getString(R.string.male));
		female.setText(getResources().getString(R.string.female));
	}
}
