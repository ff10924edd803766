/*
 * Sends a GET request in the background to a path appended to the base URL resource, with the
 * stored user_token as the api_key header, and parses the JSON reply in one of two ways.
 * doInBackground takes the path and a process selector. "showProfile" sends the response stream to
 * readJson, which copies profile fields into the Login.myprefsname preferences and returns a
 * status string. Any other selector sends it to listChat, which builds a list of Message objects
 * and also writes message fields and SocketClient.receiverType. Both parsers expect a leading
 * status flag, then two levels of nested objects, before the payload.
 */
package com.ixteria.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.JsonToken;

import com.ixteria.Login;
import com.ixteria.Message;
import com.ixteria.SocketClient;
import com.elrevio.namaste.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * All type parameters are Object, so the result's real type depends on the selector: a String from
 * readJson or from a caught exception, or an ArrayList<Message> from listChat.
 */
public class Get_Data extends AsyncTask<Object,Object,Object>{
	Context ctx;
	/**
	 * Opened once in the constructor; postData reads the token from it and both parsers write into
	 * it.
	 */
	SharedPreferences sharedpreferences;

	public Get_Data(Context applicationContext) {
		ctx = applicationContext;
		sharedpreferences = ctx.getSharedPreferences(Login.myprefsname,
				Context.MODE_PRIVATE);
	}

	// can use UI thread here
	protected void onPreExecute() {

	}

	// automatically done on worker thread (separate from UI thread)
	protected Object doInBackground(Object... params) {
		Object result = null;
        // These casts run before the try, so a missing or non-String argument throws out of
        // doInBackground instead of becoming the result.
        String url = (String)params[0];
		String process = (String)params[1];
        JsonReader jReader = null;
		try {
			// postData returns null when the request fails or the response has no entity; the
			// InputStreamReader constructor then throws, and the catch below turns that into the
			// result.
			InputStream is = postData(url);
			jReader = new JsonReader(new InputStreamReader(is, "UTF-8"));
			jReader.setLenient(true);
			// The parsers receive the raw stream rather than jReader and wrap it in their own
			// JsonReader; the selector is an exact match, so "showprofile" would go to listChat.
			if (process.equals("showProfile"))
				result = readJson(is);
			else
				result = listChat(is);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			// The exception message replaces any partial result and may itself be null, so callers
			// can get null, a String or a list.
			result = e.getMessage();
		} finally {
			try {
				// Closing jReader also closes the InputStreamReader and the response stream under
				// it.
				if (jReader != null)
					jReader.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		return result;
	}

	// can use UI thread here
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
	}

	public InputStream postData(String url) {
		InputStream is = null;		
		// The path is appended to the base URL string, and only spaces are escaped; for example
		// "/user/a b" becomes base + "/user/a%20b", while other characters pass through unchanged.
		url = ctx.getResources().getString(R.string.URL) + url;
		url = url.replaceAll(" ", "%20");
		// Create a new HttpClient
		HttpClient httpclient = new DefaultHttpClient();
		// Access user details
		String user_token = sharedpreferences.getString("user_token", "");
		try {
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("api_key", user_token);
			// Execute HTTP GET request
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			// is stays null when there is no entity or the request throws; a
			// ClientProtocolException is dropped silently, while an IOException is printed.
			if (entity != null) {
				is = entity.getContent();
			}

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * Expects {"status":true,"k1":{"k2":{"data":{...}}}} and decides by the first top-level member
	 * only. A true status yields "true" and copies the data fields. A false status or an unknown
	 * first key yields "false". An "error" object yields the string of its last non-"code" member.
	 * An empty object, or a failure before any of these, leaves "".
	 */
	public String readJson(InputStream is) throws IOException {
		JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
		reader.setLenient(true);
		String value = "";
		String result = "";
		// Edits are committed after the finally block even when parsing threw partway, so fields
		// read before a failure are still saved.
		SharedPreferences.Editor editor = sharedpreferences.edit();
		try {
			reader.beginObject();
			// The status or error member must come first; a reply that starts with any other key
			// returns "false" without looking further.
			if (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("status")) {
					boolean status = reader.nextBoolean();
					if (status == true) {
						result = "true";
						// Each remaining top-level member is expected to hold an object, whatever
						// its name; a non-object value makes beginObject throw, which the catch
						// absorbs.
						while (reader.hasNext()) {
							if (reader.peek() == JsonToken.NAME) {
								reader.nextName();
								reader.beginObject();
								while (reader.hasNext()) {
									if (reader.peek() == JsonToken.NAME) {
										reader.nextName();
										reader.beginObject();
										// At the third level only a member named "data" that holds
										// an object is read; every other member is skipped.
										while (reader.hasNext()) {
											if (reader.peek() == JsonToken.NAME) {
												String name3 = reader
														.nextName();
												JsonToken token = reader.peek();
												if ((name3.equals("data"))
														&& (token == JsonToken.BEGIN_OBJECT)) {
													reader.beginObject();
													while (reader.hasNext()) {
														if (reader.peek() == JsonToken.NAME) {
															value = reader
																	.nextName();

															// Known keys are read with nextString, which also
															// returns a number in its string form (for example
															// "age": 25 is stored as "25"). A JSON null throws
															// and ends parsing through the catch.
															if (value
																	.equals("_id")) {
																// The profile's _id is stored under the preference
																// key "user_id".
																String id = reader
																		.nextString();
																editor.putString(
																		"user_id",
																		id);
															}

															else if (value
																	.equals("email")) {
																String email = reader
																		.nextString();
																editor.putString(
																		"email",
																		email);
															}

															else if (value
																	.equals("password")) {
																// Not kept on the device.
																reader.skipValue();
															}

															else if (value
																	.equals("user_token")) {
																// The token from the reply overwrites the stored one
																// that postData sends on later requests.
																String token2 = reader
																		.nextString();
																editor.putString(
																		"user_token",
																		token2);
															}

															else if (value
																	.equals("username")) {
																String username = reader
																		.nextString();
																editor.putString(
																		"username",
																		username);
															}

															else if (value
																	.equals("name")) {
																String uname = reader
																		.nextString();
																editor.putString(
																		"name",
																		uname);
															}

															else if (value
																	.equals("age")) {
																String age = reader
																		.nextString();
																editor.putString(
																		"age",
																		age);
															}

															else if (value
																	.equals("dob")) {
																String dob = reader
																		.nextString();
																editor.putString(
																		"dob",
																		dob);
															}

															else if (value
																	.equals("gender")) {
																String gender = reader
																		.nextString();
																editor.putString(
																		"gender",
																		gender);
															}

															else if (value
																	.equals("profile_image")) {
																// Two stored keys differ from the JSON names:
																// profile_image goes to "user_image", and
																// profile_status goes to "status".
																String image = reader
																		.nextString();
																editor.putString(
																		"user_image",
																		image);
															}

															else if (value
																	.equals("profile_status")) {
																String status2 = reader
																		.nextString();
																editor.putString(
																		"status",
																		status2);
															}

															else if (value
																	.equals("interests")) {
																String intrst = reader
																		.nextString();
																editor.putString(
																		"interests",
																		intrst);
															}

															else if (value
																	.equals("looking_for")) {
																String look = reader
																		.nextString();
																editor.putString(
																		"looking_for",
																		look);
															}

															else {
																reader.skipValue();
															}
														} else {
															reader.skipValue();
														}
													}
												} else {
													reader.skipValue();
												}
											} else {
												reader.skipValue();
											}
										}
										// Closes the object only when the reader is at its end
										// token, so a malformed level does not trigger a second
										// exception here.
										if (reader.peek() == JsonToken.END_OBJECT)
											reader.endObject();
									} else {
										reader.skipValue();
									}
								}
								if (reader.peek() == JsonToken.END_OBJECT)
									reader.endObject();
							} else {
								reader.skipValue();
							}
						}
						if (reader.peek() == JsonToken.END_OBJECT)
							reader.endObject();
					} else {
						result = "false";
					}
				} else if (name.equals("error")) {
					result = "error";
					reader.beginObject();
					while (reader.hasNext()) {
						String nme = reader.nextName();
						if (!nme.equals("code")) {
							value = reader.nextString();
							result = value;
						} else {
							reader.skipValue();
						}
					}
				} else {
					result = "false";
				}
			}
			if (reader.peek() == JsonToken.END_OBJECT)
				reader.endObject();
		} catch (Exception e) {

			// Only printed; result keeps what it had, so a failure after a true status still
			// returns "true".
			e.printStackTrace();
		} finally {
			reader.close();
		}
		// commit writes the preferences synchronously on this worker thread before the result is
		// returned.
		editor.commit();
		return result;
	}

	/**
	 * Expects {"status":true,"k1":{"k2":{"discussions":[...],"receiverType":"..."}}} and returns
	 * the parsed messages. The list is empty when the status is false or missing, or when parsing
	 * fails before any message is added. The local status flag is never returned.
	 */
	public ArrayList<Message> listChat(InputStream is) throws IOException {
		Boolean status = false;
		String value = "";
		JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
		reader.setLenient(true);
		// Each message field is also written to preferences, so after the loop they hold the
		// values from the last message that carried each field.
		SharedPreferences.Editor editor = sharedpreferences.edit();
		ArrayList<Message> messages = new ArrayList<Message>();
		try {
			reader.beginObject();
			if (reader.hasNext()) {
				String s = reader.nextName();
				if (s.equals("status")) {
					boolean st = reader.nextBoolean();
					if (st == true) {
						status = true;
						while (reader.hasNext()) {
							if (reader.peek() == JsonToken.NAME) {
								reader.nextName();
								reader.beginObject();
								while (reader.hasNext()) {
									if (reader.peek() == JsonToken.NAME) {
										reader.nextName();
										reader.beginObject();
										while (reader.hasNext()) {
											if (reader.peek() == JsonToken.NAME) {
												String name3 = reader
														.nextName();
												JsonToken token = reader.peek();
												if ((name3.equals("discussions"))
														&& (token == JsonToken.BEGIN_ARRAY)) {
													// Every array element must be an object; each
													// becomes one Message, and unknown keys are skipped.
													reader.beginArray();
													while (reader.hasNext()) {
														reader.beginObject();
														Message msg = new Message();
														while (reader.hasNext()) {
															if (reader.peek() == JsonToken.NAME) {
																value = reader
																		.nextName();
																if (value
																		.equals("_id")) {
																	String id = reader
																			.nextString();
																	msg._id = id;
																}

																else if (value
																		.equals("sender_id")) {
																	String sender_id = reader
																			.nextString();
																	editor.putString(
																			"sender_id",
																			sender_id);
																	msg.sender_id = sender_id;
																}

																else if (value
																		.equals("sender_name")) {
																	String sname = reader
																			.nextString();
																	editor.putString(
																			"sender_name",
																			sname);
																	msg.sender_name = sname;
																}

																else if (value
																		.equals("sender_image")) {
																	String simage = reader
																			.nextString();
																	editor.putString(
																			"sender_image",
																			simage);
																	msg.sender_image = simage;
																}

																else if (value
																		.equals("receiver_id")) {
																	String receiver_id = reader
																			.nextString();
																	editor.putString(
																			"receiver_id",
																			receiver_id);
																	msg.receiver_id = receiver_id;
																}

																else if (value
																		.equals("chat_id")) {
																	String cid = reader
																			.nextString();
																	editor.putString(
																			"chat_id",
																			cid);
																	msg.chat_id = cid;
																}

																else if (value
																		.equals("message")) {
																	String message = reader
																			.nextString();
																	editor.putString(
																			"message",
																			message);
																	msg.msg = message;
																}

																else if (value
																		.equals("time")) {
																	String time = reader
																			.nextString();
																	editor.putString(
																			"time",
																			time);
																	msg.time = time;
																} else {
																	reader.skipValue();
																}
															} else {
																reader.skipValue();
															}
														}
														// The message is added even when some fields were
														// absent; those fields keep the defaults Message
														// gives them.
														messages.add(msg);
														if (reader.peek() == JsonToken.END_OBJECT)
															reader.endObject();
													}
												} else if (name3
														.equals("receiverType")) {
													String user = reader
															.nextString();
													// Stored in a static field on SocketClient, so the
													// value is visible app-wide and is replaced by each
													// parse that contains it.
													SocketClient.receiverType = user;
												} else {
													reader.skipValue();
												}
											} else {
												reader.skipValue();
											}
											// Checked after every member, so a level's object is
											// closed as soon as its last member is read, and the
											// loop then continues on the enclosing object.
											if (reader.peek() == JsonToken.END_OBJECT)
												reader.endObject();
										}
										if (reader.peek() == JsonToken.END_OBJECT)
											reader.endObject();
									} else {
										reader.skipValue();
									}
								}
								if (reader.peek() == JsonToken.END_OBJECT)
									reader.endObject();
							} else {
								reader.skipValue();
							}
						}
						if (reader.peek() == JsonToken.END_OBJECT)
							reader.endObject();
					} else {
						status = false;
					}
				}
			}
			if (reader.peek() == JsonToken.END_OBJECT)
				reader.endObject();
		} catch (Exception e) {

			// Messages parsed before the failure stay in the returned list.
			e.printStackTrace();
		} finally {
			reader.close();
		}
		// Committed even after a parse failure, keeping any fields already written.
		editor.commit();
		return messages;
	}
}
