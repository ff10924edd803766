/*
 * Fetches the people near the user in the background and passes them to a list adapter on the UI
 * thread. doInBackground builds a GET query from stored preferences (user id, token, radius) and
 * the current GPS fix, then streams the JSON reply through readpeopleJson. That method walks
 * status, msg, success and result, and hands each person object to readJsondata1 and each loc
 * object to readJsondata2. People go into the static temparray, while the static Arrayitem and
 * Arrayitem_name collect coordinates and names alongside; all three are recreated at the start of
 * each parse, so they hold only the latest run. onPostExecute picks a toast, an alert or an
 * adapter update from the status string the parser returned.
 */
package com.ixteria.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.JsonToken;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.ixteria.GPSTracker;
import com.ixteria.Login;
import com.ixteria.MainList;
import com.ixteria.model.PeopleBaseAdapter;
import com.ixteria.model.PeopleListData;
import com.elrevio.namaste.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Peoplesdata extends AsyncTask <Object, Object, ArrayList<PeopleListData>> {
	/**
	 * Recreated by every readpeopleJson call; gets one single-entry map keyed "latLng" for each
	 * person whose loc object was read.
	 */
	public static  ArrayList<HashMap<String, LatLng>> Arrayitem = null;
	/**
	 * Gets one map keyed "name" for each person whose name field is non-null; filled in
	 * readJsondata1.
	 */
	public static  ArrayList<HashMap<String, String>> Arrayitem_name = null;
	Context ctx;
	String list_url;
	/**
	 * Holds the string readpeopleJson returns; it stays "" when no response arrived or the request
	 * threw, which onPostExecute treats as the server not responding.
	 */
	String parse_result="";
	/**
	 * Replaced by a fresh list whenever a blocked_users array is read, from either a failure msg
	 * or a success object; null until the first such array.
	 */
	public static ArrayList<String> blocked_users;
	/**
	 * Must be set through setAdapter before the task runs; onPostExecute calls setValues on it in
	 * every branch except the empty-status and invalid-key ones.
	 */
	PeopleBaseAdapter adapter;
	MainList mainList;
	public PeopleBaseAdapter getAdapter() {
			return adapter;
		}

	public void setAdapter(PeopleBaseAdapter adapter) {
			this.adapter = adapter;
		}
	/**
	 * Filled by readJsondata1 and returned as the task result; if no response is parsed,
	 * doInBackground returns whatever an earlier run left (null at first).
	 */
	public static ArrayList<PeopleListData> temparray;
	

	/**
	 * The MainList is kept for showAlert; its application context serves preferences, GPS and
	 * resources.
	 */
	public Peoplesdata(MainList main,String api_url){
		
		this.ctx = main.getApplicationContext();
		this.list_url = api_url;
		mainList=main;
	}
	protected void onPreExecute() 
	{
		super.onPreExecute();
	}

	@Override
	protected ArrayList<PeopleListData> doInBackground(Object... params) {
		InputStream content = null;
		
		// The radius falls back to "3" when none has been stored.
		SharedPreferences settings = ctx.getSharedPreferences(Login.myprefsname, Context.MODE_PRIVATE);
		String radius=settings.getString("radius", "3");
		try 
		{
			// The query is appended to the field itself, so list_url holds the full request URL
			// once the task has run.
			if(!this.list_url.endsWith("?"))
				this.list_url+="?";
			
			List<NameValuePair> query = new LinkedList<NameValuePair>();
			String user_id = settings.getString("user_id", "");
			String api_key = settings.getString("user_token", "");
			query.add(new BasicNameValuePair("user_id", user_id));
			// Coordinates are sent in Java's default double-to-string form, e.g. 12.5 becomes
			// "12.5".
			query.add(new BasicNameValuePair("longitude",""+GPSTracker.getInstance(ctx).getLocation().getLongitude()));
			query.add(new BasicNameValuePair("latitude",""+GPSTracker.getInstance(ctx).getLocation().getLatitude()));
			query.add(new BasicNameValuePair("radius",radius));
			// URLEncodedUtils joins the pairs as key=value with "&" and encodes them as UTF-8,
			// e.g. a user_id of "a b" becomes user_id=a+b.
			String paramString = URLEncodedUtils.format(query, "utf-8");
			
			this.list_url+=paramString;
			
			URI website = null;
			try {
				website = new URI(this.list_url);
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
			HttpGet req = new HttpGet();
			req.setURI(website);
			// The token travels in a custom api_key header, not in the query.
			req.setHeader("api_key", api_key);
			
			HttpParams httpParameters = new BasicHttpParams();
			// Connect and read timeouts are both 6000 ms; a timeout raises an IOException that is
			// printed below, and parse_result stays "".
			HttpConnectionParams.setConnectionTimeout(httpParameters, 6000);
			HttpConnectionParams.setSoTimeout(httpParameters, 6000);
			
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse response = httpclient.execute(req);
			if(response!=null)
			{
				content= response.getEntity().getContent();
				try{

					// Any exception thrown by the parser is dropped here, so parse_result keeps
					// its earlier value.
					parse_result = readpeopleJson(content);

				}
				catch(Exception e)
				{
				}
			}


		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		

		// Returns the shared static list, not a copy.
		return temparray;
	}
	/**
	 * Runs on the UI thread and compares against exact server message texts; for "No user found."
	 * and the location message the adapter still receives the list built in this parse.
	 */
	protected void onPostExecute(ArrayList<PeopleListData> result) {
		super.onPostExecute(result);
		if(parse_result.equals(""))
		{
			Toast.makeText(ctx.getApplicationContext(), ctx.getResources().getString(R.string.serverNotResponding), Toast.LENGTH_SHORT).show();
		}
		else if(parse_result.equals("Invalid API Key."))
		{
			mainList.showAlert();
		}
		else if(parse_result.equals("No user found."))
		{
			Toast.makeText(ctx.getApplicationContext(), ctx.getResources().getString(R.string.noPeople), Toast.LENGTH_SHORT).show();
			adapter.setValues(result);
		}
		else if(parse_result.equals("Please update your location to see nearby people."))
		{
			Toast.makeText(ctx.getApplicationContext(), ctx.getResources().getString(R.string.updateLocationToSeePeople), Toast.LENGTH_LONG).show();
			adapter.setValues(result);
		}
		else
			adapter.setValues(result);
	}
	
	/**
	 * Expects {"status": bool, "msg": {...}} or {"error": {...}}. A true status returns "true"
	 * after reading msg.success. A false status returns msg.message, and an error object returns
	 * the last field value whose key is not "code".
	 */
	private String readpeopleJson(InputStream content) throws IOException {
		Arrayitem =new ArrayList<HashMap<String,LatLng>>();
		Arrayitem_name =new ArrayList<HashMap<String,String>>();
		String result_status = "";
		JsonReader reader = new JsonReader(new InputStreamReader(content, "UTF-8"));
		reader.setLenient(true);
		String name;temparray = new ArrayList<PeopleListData>();
		try{
			reader.beginObject();
			while (reader.hasNext()) {
				name = reader.nextName();
				if(name.equals("status")){
					if(reader.nextBoolean() == true){
						result_status = "true";
						// The key after status is read at once, so msg must come right after
						// status; any other key there has its value skipped.
						name = reader.nextName();
						if(name.equals("msg")){
							reader.beginObject();
							readJsondata(reader);
							reader.endObject();
							continue;
						}
						else{
							reader.skipValue();
						}
					}else{
						result_status = "false";
						name = reader.nextName();
						if(name.equals("msg")){
							reader.beginObject();
							while (reader.hasNext()) {
								name = reader.nextName();
								if(name.equals("message")){
									result_status = reader.nextString();
								}else if(name.equals("blocked_users")){
									reader.beginArray();
									readJsondata_blocked(reader);
									reader.endArray();
								}
								else{
									reader.skipValue();
								}
							}
							reader.endObject();
						}
						else{
							reader.skipValue();
						}
					}
				}else if(name.equals("error")){
					result_status = "error";
					reader.beginObject();
					while (reader.hasNext()) {
						name = reader.nextName();
						if(!name.equals("code")){
							// Each non-code field overwrites the result, so
							// {"code":1,"message":"X"} yields "X".
							result_status = reader.nextString();
						}
						else{
							reader.skipValue();
						}
					}
				}
				else{
					reader.skipValue();
				}
			}
			reader.endObject();
		}catch(Exception e)
		{
			// A failure partway through is printed, and the status set so far is returned along
			// with any people already added.
			System.out.println(e);
		}
			return result_status;
	}
		
	/**
	 * Walks the msg object and descends only into its success member.
	 */
	private void readJsondata(JsonReader reader)  throws IOException{
		String data = null;
		while (reader.hasNext()) {
			data = reader.nextName();
			if (data.equals("success")) {
				reader.beginObject();
				readJsondata3(reader);
				reader.endObject();
			}
			else{
				reader.skipValue();
			}
			
		}
		}
	/**
	 * Reads consecutive string elements; the caller opens and closes the array brackets.
	 */
	private void readJsondata_blocked(JsonReader reader) throws IOException{
		blocked_users= new ArrayList<String>();
		while (reader.hasNext()) {
			blocked_users.add(reader.nextString());
		}
	}
	/**
	 * Each element of the result array becomes one PeopleListData; blocked_users is read here as
	 * well.
	 */
	private void readJsondata3(JsonReader reader)  throws IOException{ 
		String data3;
		while (reader.hasNext()) {
			data3 = reader.nextName();
			if (data3.equals("result")) {
				reader.beginArray();
				while (reader.hasNext() ) {
					reader.beginObject();
					readJsondata1(reader);
					reader.endObject();
				}
				reader.endArray();
			}
			else if (data3.equals("blocked_users") && reader.peek() != JsonToken.NULL) {
				reader.beginArray();
				readJsondata_blocked(reader);
				reader.endArray();
			}
			else{
				reader.skipValue();
			}
		}
	}
		
		/**
		 * Fills one PeopleListData from a person object; a key whose value is null falls to
		 * skipValue, so that field stays unset. The person is added even when only some fields
		 * were present.
		 */
		private void readJsondata1( JsonReader reader) throws IOException {
			PeopleListData temp = new PeopleListData();
			HashMap<String, String> HMname=new HashMap<String, String>();
			String data;
			while (reader.hasNext() && reader.peek() != JsonToken.NULL) {
				data = reader.nextName();
				if (data.equals("_id") && reader.peek() != JsonToken.NULL) {
					temp.id = reader.nextString();
				}
				else if (data.equals("email") && reader.peek() != JsonToken.NULL) {
					temp.email = reader.nextString();
				}
				else if (data.equals("loc") && reader.peek() != JsonToken.NULL) {
					reader.beginObject();
					readJsondata2(reader,temp);
					reader.endObject();
				}
				else if (data.equals("login_status") && reader.peek() != JsonToken.NULL) {
					// login_status must be a JSON boolean; it is stored as the text "true" or
					// "false".
					boolean usertoken = reader.nextBoolean();
					temp.login_status=Boolean.toString(usertoken);
				}

				else if (data.equals("password") && reader.peek() != JsonToken.NULL) {
					temp.password = reader.nextString();
				}
				else if (data.equals("user_token") && reader.peek() != JsonToken.NULL) {
					temp.user_token = reader.nextString();
				}
				else if (data.equals("username") && reader.peek() != JsonToken.NULL) {
					// Runs of whitespace collapse to one space, e.g. "Ann \n  Lee" becomes "Ann
					// Lee".
					temp.username =  reader.nextString().replaceAll("\\s+", " ");
				}
				else if (data.equals("age") && reader.peek() != JsonToken.NULL) {
					temp.age = reader.nextString();
				}
				else if (data.equals("dob") && reader.peek() != JsonToken.NULL) {
					temp.dob = reader.nextString();
				}
				else if (data.equals("user_type") && reader.peek() != JsonToken.NULL) {
					temp.user_type = reader.nextString();
				}
				else if (data.equals("gender") && reader.peek() != JsonToken.NULL) {
					temp.gender = reader.nextString();
				}
				else if (data.equals("interests") && reader.peek() != JsonToken.NULL) {
					temp.interests = reader.nextString().replaceAll("\\s+", " ");
				}
				else if (data.equals("profile_status") && reader.peek() != JsonToken.NULL) {
					temp.profile_status = reader.nextString().replaceAll("\\s+", " ");
				}
				else if (data.equals("distance") && reader.peek() != JsonToken.NULL) {
					temp.distance = reader.nextString();
				}
				else if (data.equals("looking_for") && reader.peek() != JsonToken.NULL) {
					temp.looking_for = reader.nextString();
				}
				else if (data.equals("services") && reader.peek() != JsonToken.NULL) {
					temp.services = reader.nextString().replaceAll("\\s+", " ");
				}
				else if (data.equals("profile_image") && reader.peek() != JsonToken.NULL) {
					temp.profile_image = reader.nextString();
				}
				else if (data.equals("name") && reader.peek() != JsonToken.NULL) {
					temp.name = reader.nextString().replaceAll("\\s+", " ");
					// HMname belongs to this person only, so each named person gets its own map in
					// Arrayitem_name.
					HMname.put("name", temp.name);
					Arrayitem_name.add(HMname);
				}
				else{
					reader.skipValue();
				}
			}
				temparray.add(temp);
			}
		
		/**
		 * Reads latitude and longitude as strings; the lenient reader also returns JSON numbers as
		 * text. Both keys are needed: a missing one leaves null for parseDouble, which throws and
		 * ends the whole parse in readpeopleJson's catch.
		 */
		private void readJsondata2( JsonReader reader,PeopleListData temp) throws IOException {
			String latitude=null,longitude=null;
			HashMap<String, LatLng> HM = new HashMap<String, LatLng>();
			String data;
			while (reader.hasNext()) {
				data = reader.nextName();
				if (data.equals("longitude") && reader.peek() != JsonToken.NULL) {
					temp.longitude = reader.nextString();
					longitude = temp.longitude;
					
				}
				else if (data.equals("latitude") && reader.peek() != JsonToken.NULL) {
					temp.latitude = reader.nextString();
					latitude = temp.latitude;

				}
				else{
					reader.skipValue();
				}
			}
			// For example, "12.97" parses to 12.97, and with longitude "77.59" it yields
			// LatLng(12.97, 77.59).
			double lattit = Double.parseDouble(latitude);
			double longit = Double.parseDouble(longitude);
			LatLng latLng =new LatLng(lattit,longit);
			HM.put("latLng", latLng);
			Arrayitem.add(HM);
			
		}
}
