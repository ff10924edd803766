/*
 * Runs a buddy search off the main thread and shows the results in a BuddysListAdapter.
 * doInBackground calls postData to send an authenticated GET and then search_dataParse to turn the
 * JSON reply into BuddysListData records. onPostExecute then passes that list to the adapter on
 * the main thread. Any failure in the request or the reader setup ends in a server-not-responding
 * toast and an empty list, and an empty list also shows a no-results toast.
 */
package com.ixteria.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;
import android.widget.Toast;

import com.ixteria.Login;
import com.ixteria.model.BuddysListAdapter;
import com.ixteria.model.BuddysListData;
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

public class GetBuddySearchData extends
		AsyncTask<Object, Object, ArrayList<BuddysListData>> {
	Context ctx;
	BuddysListAdapter adapter;
	/**
	 * Filled by doInBackground from search_dataParse and returned from it.
	 */
	private ArrayList<BuddysListData> data;
	private String url_string;
	SharedPreferences sharedpreferences;

	/**
	 * Preferences are opened once here so postData can read the stored token later; pUrl is the
	 * path that postData appends to the base URL resource.
	 */
	public GetBuddySearchData(Context applicationContext, String pUrl,
			String pProcessMethod) {
		ctx = applicationContext;

		sharedpreferences = ctx.getSharedPreferences(Login.myprefsname,
				Context.MODE_PRIVATE);
		url_string = pUrl;
	}

	public BuddysListAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Must be called before execute, because onPostExecute calls adapter.setValues with no null
	 * check.
	 */
	public void setAdapter(BuddysListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	protected ArrayList<BuddysListData> doInBackground(Object... params) {
		JsonReader reader = null;
		InputStream stream = null;
		String url_string = this.url_string;

		try {
			// postData returns null when there is no entity or the request fails; the
			// InputStreamReader constructor then throws NullPointerException, which lands in the
			// catch below.
			stream = postData(url_string);
			reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
			reader.setLenient(true);
			// The parser builds its own JsonReader over the same stream, so this reader is only
			// used to close the stream in the finally block.
			data = search_dataParse(stream);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			// doInBackground has no looper, so the toast is shown on the main thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(
							ctx,
							ctx.getResources().getString(R.string.serverNotResponding),
							Toast.LENGTH_LONG).show();
				}
			});
			e.printStackTrace();
			// An empty list rather than null keeps result.isEmpty() in onPostExecute valid, so a
			// failure also shows the no-results toast.
			return new ArrayList<BuddysListData>();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	@Override
	protected void onPostExecute(ArrayList<BuddysListData> result) {
		super.onPostExecute(result);

		// Both branches hand the list to the adapter, so an empty result reaches it too; only the
		// empty case adds the short toast.
		if (result.isEmpty()) {
			adapter.setValues(result);
			Toast.makeText(ctx,
					ctx.getResources().getString(R.string.noResults),
					Toast.LENGTH_SHORT).show();
		} else {
			adapter.setValues(result);
		}
	}

	// metod for send data to server
	public InputStream postData(String url) {
		// Create http cleint object to send request to server
		HttpClient httpclient = null;
		HttpGet httppost = null;
		HttpResponse response = null;
		InputStream in = null;
		// For example, a path "search?q=ann lee" becomes the base URL followed by
		// "search?q=ann%20lee"; only spaces are encoded.
		url = ctx.getResources().getString(R.string.URL) + url;
		url = url.replaceAll(" ", "%20");
		String url_new = url;
		httpclient = new DefaultHttpClient();
		// Sent as the api_key header, or an empty value when no token has been saved.
		String key = sharedpreferences.getString("user_token", "");
		try {
			httppost = new HttpGet(url_new);
			httppost.setHeader("api_key", key);

			// Execute HTTP Get Request
			response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();

			// in stays null here and after an IOException; doInBackground relies on the resulting
			// exception to report the failure.
			if (entity != null) {
				in = entity.getContent();
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}

		return in;
	}

	// metod for parse all data(json) which it has received from server
	public ArrayList<BuddysListData> search_dataParse(InputStream in)
			throws IOException {
		// Expects {"status":true,"a":{"b":{"result":[{...},...]}}}, where the two wrapper names
		// can be anything and are skipped.
		JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		reader.setLenient(true);
		ArrayList<BuddysListData> data = new ArrayList<>();

		// This sits outside the try, so a reply that is not a JSON object throws back to
		// doInBackground and shows the server toast.
		reader.beginObject();
		try {
			while (reader.hasNext()) {

				String name1 = reader.nextName();

				if (name1.equals("status")) {

					boolean status2 = reader.nextBoolean();
					// With status false nothing is read in this branch, the outer loop goes on to
					// the next name, and the list stays empty unless another status true appears.
					if (status2) {
						// skip the names of the wrapping objects down to the
						// "result" array
						while (reader.hasNext()
								&& reader.peek() == JsonToken.NAME) {
							reader.skipValue();
							reader.beginObject();
							while (reader.hasNext()
									&& reader.peek() == JsonToken.NAME) {
								reader.skipValue();
								reader.beginObject();
								while (reader.hasNext()
										&& reader.peek() == JsonToken.NAME) {
									String name2 = reader.nextName();
									JsonToken jsontoken3 = reader.peek();

									// Any other name at this level has its whole value skipped, so
									// only an array named "result" produces records.
									if (name2.equals("result")
											&& (jsontoken3 == JsonToken.BEGIN_ARRAY)) {
										reader.beginArray();
										while (reader.hasNext()
												&& reader.peek() == JsonToken.BEGIN_OBJECT) {
											reader.beginObject();
											// loop untill we get all inner
											// values
											BuddysListData details = new BuddysListData();
											// Each record key maps to one field; keys that match
											// no branch are skipped with skipValue.
											while (reader.hasNext()
													&& reader.peek() == JsonToken.NAME) {
												String name3 = reader
														.nextName();

												if (name3.equals("_id")) {
													String id_st = reader
															.nextString();
													details.id = id_st;
												} else if (name3
														.equals("name")) {
													String user_name_st = reader
															.nextString();

													// Runs of whitespace collapse to one space, so "Ann
													// \n  Lee" becomes "Ann Lee".
													details.name = user_name_st
															.replaceAll(
																	"\\s+", " ");

												}
												else if (name3
														.equals("profile_status")) {
													String dname_st = reader
															.nextString();

													details.profile_status = dname_st
															.replaceAll("\\s+",
																	" ");

												} else if (name3
														.equals("age")
														&& reader.peek() != JsonToken.NULL) {
													String age_st = reader
															.nextString();

													details.age = age_st;

												} else if (name3
														.equals("gender")) {
													String gender_st = reader
															.nextString();

													details.gender = gender_st;

												} else if (name3
														.equals("interests")) {
													String interests_st = reader
															.nextString();

													details.interests = interests_st
															.replaceAll(
																	"\\s+", " ");

												} else if (name3
														.equals("profile_image")) {
													String profile_st = reader
															.nextString();

													details.profile_image = profile_st;

												} else if (name3
														.equals("services")) {
													String services_st = reader
															.nextString();

													details.services = services_st;

												} else if (name3
														.equals("user_type")) {
													String user_st = reader
															.nextString();

													details.user_type = user_st;

												} else if (name3
														.equals("looking_for")) {
													String look_st = reader
															.nextString();

													details.looking_for = look_st;

												} else if (name3
														.equals("loc")) {
													// Only latitude and longitude are read from the loc
													// object, and both are kept as strings.
													reader.beginObject();
													while (reader.hasNext()
															&& reader.peek() == JsonToken.NAME) {
														String name6 = reader
																.nextName();

														if (name6
																.equals("latitude")) {
															String lat_st = reader
																	.nextString();

															details.latitude = lat_st;

														} else if (name6
																.equals("longitude")) {
															String lon_st = reader
																	.nextString();

															details.longitude = lon_st;

														}
													}
													reader.endObject();

												} else {
													reader.skipValue();
												}

											}
											// Added even if no key matched, so each object in the
											// array yields one entry.
											data.add(details);
											if (reader.peek() == JsonToken.END_OBJECT) {
												reader.endObject();
											}

										}

									} else {
										reader.skipValue();
									}

									// These peek checks close each object level only when its end
									// is next, letting the loops stop cleanly.
									if (reader.peek() == JsonToken.END_OBJECT) {

										reader.endObject();

									}
								}
								if (reader.peek() == JsonToken.END_OBJECT) {

									reader.endObject();

								}

							}
							if (reader.peek() == JsonToken.END_OBJECT) {

								reader.endObject();

							}

						}
						if (reader.peek() == JsonToken.END_OBJECT) {

							reader.endObject();

						}

					}

				} else if (name1.equals("error")) {
					// In an error object the code value is skipped and every other value is
					// printed with a "reason" prefix.
					reader.beginObject();

					while (reader.hasNext()) {

						String name2 = reader.nextName();
						if (name2.equals("code")) {
							reader.skipValue();

						} else {
							String status2_st = reader.nextString();
							System.out.println("reason" + status2_st);
						}
					}
					reader.endObject();
				}

			}

			if (reader.peek() == JsonToken.END_OBJECT) {

				reader.endObject();

			}

		}catch (Exception e) {
			e.printStackTrace();

		}
		reader.close();
		return data;
	}
}
