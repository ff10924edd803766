/*
 * Runs a people search on a background thread and feeds the results to a PeopleBaseAdapter. The
 * process_method given to the constructor decides whether any work happens: only "search" makes
 * doInBackground fetch the reply through postData and parse it with search_dataParse. Any other
 * value yields an empty list without a request. onPostExecute hands the list to the adapter and
 * adds a no-results toast when it is empty, and request failures show a server-not-responding
 * toast instead.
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
import com.ixteria.model.PeopleBaseAdapter;
import com.ixteria.model.PeopleListData;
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

public class GetPeopleSearchData extends
		AsyncTask<Object, Object, ArrayList<PeopleListData>> {
	Context ctx;
	PeopleBaseAdapter adapter;
	/**
	 * Replaced by a new list on each search_dataParse call and returned by doInBackground.
	 */
	ArrayList<PeopleListData> searchData;
	private String url_string, process_method;
	SharedPreferences sharedpreferences;

	public PeopleBaseAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Has to be set before execute, since onPostExecute uses the adapter directly.
	 */
	public void setAdapter(PeopleBaseAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * pUrl is the path appended to the base URL; pProcessMethod selects the branch in
	 * doInBackground and postData.
	 */
	public GetPeopleSearchData(Context applicationContext, String pUrl,
			String pProcessMethod) {
		ctx = applicationContext;

		sharedpreferences = ctx.getSharedPreferences(Login.myprefsname,
				Context.MODE_PRIVATE);
		url_string = pUrl;
		process_method = pProcessMethod;
	}

	@Override
	protected ArrayList<PeopleListData> doInBackground(Object... params) {
		JsonReader reader = null;
		InputStream stream = null;
		// process operation based on the method passed for the Asyntak
		String url_string = this.url_string;
		try {
			// Any method other than "search" skips the request, so the result is empty and
			// onPostExecute shows the no-results toast.
			if (process_method.equals("search")) {
				// A null stream from postData makes the InputStreamReader constructor throw, which
				// sends control to the catch below.
				stream = postData(url_string);
				reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
				reader.setLenient(true);
				// search_dataParse makes its own reader on this stream; the reader above is only
				// closed in finally.
				searchData = search_dataParse(stream);
			} else {
				searchData = new ArrayList<PeopleListData>();
			}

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
			// Returning an empty list keeps onPostExecute's isEmpty call valid after a failure.
			return new ArrayList<PeopleListData>();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return searchData;
	}

	// metod for send data to server
	public InputStream postData(String url) {
		// Create http cleint object to send request to server
		HttpClient httpclient = null;
		HttpGet httppost = null;
		HttpResponse response = null;
		InputStream in = null;
		url = ctx.getResources().getString(R.string.URL) + url;
		// A path such as "find?city=new york" is sent as the base URL plus "find?city=new%20york".
		url = url.replaceAll(" ", "%20");
		String url_new = url;
		httpclient = new DefaultHttpClient();
		String key = sharedpreferences.getString("user_token", "");
		try {
			// For "search" the prefixed, space-encoded URL is used; otherwise the raw url_string
			// field is requested as it is, without the base URL.
			if (process_method.equals("search")) {
				url_new = url;
			} else {
				url_new = url_string;
			}
			httppost = new HttpGet(url_new);
			// The token saved under "user_token" goes in the api_key header, empty if none is
			// stored.
			httppost.setHeader("api_key", key);

			// Execute HTTP Get Request
			response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();

			// No entity, or a caught exception, leaves in null for the caller.
			if (entity != null) {
				in = entity.getContent();
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}

		return in;
	}

	@Override
	protected void onPostExecute(ArrayList<PeopleListData> result) {
		super.onPostExecute(result);
		// The adapter gets the list in both cases; the empty case also shows a short toast.
		if (result.isEmpty()) {
			adapter.setValues(result);
			Toast.makeText(ctx,
					ctx.getResources().getString(R.string.noResults),
					Toast.LENGTH_SHORT).show();
		} else {

			adapter.setValues(result);

		}
	}

	// metod for parse all data(json) which it has received from server
	public ArrayList<PeopleListData> search_dataParse(InputStream in)
			throws IOException {
		// Reads {"status":true,"a":{"b":{"result":[...]}}}, skipping the two wrapper names
		// whatever they are.
		JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		reader.setLenient(true);
		searchData = new ArrayList<PeopleListData>();

		// Outside the try, so a reply that is not an object throws to doInBackground rather than
		// returning an empty list.
		reader.beginObject();
		try {
			while (reader.hasNext()) {

				String name1 = reader.nextName();

				if (name1.equals("status")) {

					boolean status2 = reader.nextBoolean();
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

									// Values under any other name at this depth are skipped whole.
									if (name2.equals("result")
											&& (jsontoken3 == JsonToken.BEGIN_ARRAY)) {
										reader.beginArray();
										while (reader.hasNext()
												&& reader.peek() == JsonToken.BEGIN_OBJECT) {
											reader.beginObject();
											// loop untill we get all inner
											// values
											PeopleListData details = new PeopleListData();
											// Known keys fill fields; unknown ones, including
											// "services", are consumed by the final skipValue.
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

													// Whitespace runs become one space, for example
													// "Ann\t\tLee" gives "Ann Lee".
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
													// Latitude and longitude are copied from the nested
													// loc object as strings.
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
											// One entry per array object, even when none of its
											// keys matched.
											searchData.add(details);
											if (reader.peek() == JsonToken.END_OBJECT) {
												reader.endObject();
											}

										}

									} else {
										reader.skipValue();
									}

									// End tokens are consumed only when they come next, so each
									// nested loop can exit.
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
					// An error object prints every value except code, which is skipped.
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

		} catch (Exception e) {
			e.printStackTrace();

		}
		reader.close();
		return searchData;
	}
}
