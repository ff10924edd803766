/*
 * Fetches the message list for the current location in the background and hands it to a
 * MessagesListAdapter. doInBackground takes the position from GPSTracker and the radius and token
 * from preferences, then sends a GET to "<base>/messages?longitude=..&latitude=..&radius=.." with
 * 6-second timeouts. The parse chain readmessagesJson → readJsondata → readJsondata3 →
 * readJsondata1 → readJsondatafinal fills the static messagesarray through the shared messages
 * field. onPostExecute shows MainList's alert on the exact text "Invalid API Key." and otherwise
 * gives the list to the adapter set through setDataAdapter.
 */
package com.ixteria.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.JsonToken;

import com.ixteria.GPSTracker;
import com.ixteria.Login;
import com.ixteria.MainList;
import com.ixteria.model.MessagesListAdapter;
import com.ixteria.model.MessagesListData;
import com.elrevio.namaste.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Messagesdata extends AsyncTask<Object, Object, ArrayList<MessagesListData>> {
    MainList mainList;
    Context ctx;
    MessagesListAdapter dataAdapter;
    public Messagesdata(MainList main) {
    	ctx = main.getApplicationContext();
    	mainList = main;
    }
    /**
     * Static and shared by all instances, and reassigned at the start of each parse.
     * doInBackground returns it, so a request that fails before parsing returns the previous run's
     * list, or null if nothing was ever parsed.
     */
    public static ArrayList<MessagesListData> messagesarray ;
    /**
     * The entry currently being filled: readJsondata1 creates it and readJsondatafinal appends it.
     */
    private MessagesListData messages;
    /**
     * Holds readmessagesJson's "true", "false" or error text; stays "" when parsing is never
     * reached or throws.
     */
    String parse_result = "";
    public MessagesListAdapter getDataAdapter() {
		return dataAdapter;
	}
	public void setDataAdapter(MessagesListAdapter dataAdapter) {
		this.dataAdapter = dataAdapter;
	}

  @Override
  protected void onPreExecute() {
      super.onPreExecute();
  }

  @Override
  protected ArrayList<MessagesListData> doInBackground(Object... arg0) {
      InputStream is = null;
      String lattitude = null, longitude = null;
      SharedPreferences settings = ctx.getSharedPreferences(Login.myprefsname, Context.MODE_PRIVATE);
      lattitude = Double.toString(GPSTracker.getInstance(ctx).getLatitude());
	  longitude = Double.toString(GPSTracker.getInstance(ctx).getLongitude());
 	  // Falls back to "3" when no radius has been saved.
 	  String radius = settings.getString("radius", "3");
      String URL = ctx.getResources().getString(R.string.URL);
      String url = URL + "/messages";
      try {
  		if (!url.endsWith("?"))
  			url += "?";
  		List<NameValuePair> params = new LinkedList<NameValuePair>();
  		String api_key = settings.getString("user_token","");
  		params.add(new BasicNameValuePair("longitude", longitude));
  		params.add(new BasicNameValuePair("latitude", lattitude));
  		params.add(new BasicNameValuePair("radius", radius));
  		// Encodes the pairs and joins them with "&"; for example longitude 77.5, latitude 12.9 and
  		// radius 3 give "longitude=77.5&latitude=12.9&radius=3".
  		String paramString = URLEncodedUtils.format(params, "utf-8");
  		url += paramString;
  		URI website = null;
  		try {
  			website = new URI(url);
  		} catch (URISyntaxException e) {
  			e.printStackTrace();
  		}
  		HttpGet request = new HttpGet();
  		request.setURI(website);
  		request.setHeader("api_key", api_key);
  		HttpParams httpParameters = new BasicHttpParams();
        // Both the connect and read timeouts are 6000 ms; when one expires it surfaces as an
        // IOException in the catch below.
        int timeoutConnection = 6000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 6000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpResponse response = httpClient.execute(request);
		if (response != null) {
			is = response.getEntity().getContent();
			try{
				// Parse exceptions are ignored here, leaving parse_result at "" or at whatever
				// readmessagesJson already returned.
				parse_result = readmessagesJson(is);
			}catch (Exception e) {
			}
		}
  	} catch (ClientProtocolException e) {
  			System.out.println(e);
  	} catch (IOException e) {
  			System.out.println(e);
  			e.printStackTrace();
  	}
    return messagesarray;
  }

  @Override
  protected void onPostExecute(ArrayList<MessagesListData> result) {
	  try {
		  // Only this exact text triggers the alert; "false", "error" or other messages fall
		  // through to the adapter. If no adapter was set, the exception is swallowed.
		  if (this.parse_result.equals("Invalid API Key."))
			  mainList.showAlert();
		  else{
			  dataAdapter.setValues(result); 
		  }
	  } catch (Exception e) {
	  }
  }

  /**
   * Expects {"status":true,"msg":{"success":{"messages":[{"count":...,"messages":{...}}]}}} and
   * returns "true", "false", or the error text. Other top-level keys are skipped.
   */
  private String readmessagesJson(InputStream istream) throws IOException {
		JsonReader jReader = new JsonReader(new InputStreamReader(
				istream, "UTF-8"));
		jReader.setLenient(true);
		String value= "";
		messagesarray = new ArrayList<MessagesListData>();
		try {
			jReader.beginObject();
			while (jReader.hasNext()) {
				String name = jReader.nextName();
				if(name.equals("status")){
						boolean status = jReader.nextBoolean();
						if(status == true){
							value = "true";
							// After a true status the next member is read immediately by name; any
							// name other than "msg" has its value skipped.
							name = jReader.nextName();
							System.out.println(name);
							if(name.equals("msg"))
							{
								jReader.beginObject();
								readJsondata(jReader);
								jReader.endObject();
							}
							else
								jReader.skipValue();
					
						}
						else{
							value = "false";
						}
						System.out.println(value);
				}
				else if(name.equals("error")){
					value = "error";
					jReader.beginObject();
					   while(jReader.hasNext()){
						   String name1 = jReader.nextName();
						    // The string of the last non-"code" member becomes the return value.
						    if(! name1.equals("code")){ 
						    	 value  = jReader.nextString();
						     	 }
						      else
						     	 jReader.skipValue();
					   }
				}
				else
					jReader.skipValue();
			}
			jReader.endObject();
		} catch (Exception e) {

			System.out.println(e);

		}
		return value;
	} 
	/**
	 * Reads the "msg" object, descending only into "success"; all other members are skipped.
	 */
	private void readJsondata(JsonReader reader) throws IOException {
		while (reader.hasNext()) {
			String name = reader.nextName();
			if(name.equals("success"))
			{
				reader.beginObject();
				readJsondata3(reader);
				reader.endObject();
			}
			else reader.skipValue();
		}
	}
	
	/**
	 * Walks the "messages" array and requires each element to be an object.
	 */
	private void readJsondata3(JsonReader reader) throws IOException {
		while (reader.hasNext()) 
		{
			String name = reader.nextName();
			if(name.equals("messages"))
			{
				reader.beginArray();
				while(reader.hasNext()){
					reader.beginObject();
					readJsondata1(reader);
					reader.endObject();
				}
				reader.endArray();
			}
			else reader.skipValue();
		}
	}
	
	/**
	 * Starts a fresh entry for each array element. An entry is appended only when the element
	 * holds an inner "messages" object, so an element carrying only "count" adds nothing, and its
	 * count is lost.
	 */
	private void readJsondata1(JsonReader reader) throws IOException {
		messages = new MessagesListData();
		while (reader.hasNext()) {
			String m = reader.nextName();
			if(m.equals("messages"))
			{
				reader.beginObject();
				readJsondatafinal(reader);
				reader.endObject();
			}
			else
				if (m.equals("count")) {
					String ncount = reader.nextString();
					messages.count = ncount;
	            } 	
			else reader.skipValue();
	
		}
	}
	private void readJsondatafinal(JsonReader reader) throws IOException {
		// Reads fields until the inner object ends, copying known string fields onto the current
		// entry and skipping unknown ones.
		while (reader.hasNext() && reader.peek() != JsonToken.NULL) {
			String name = reader.nextName();
			if (name.equals("_id")) {
					String _id = reader.nextString();
					messages.id = _id;
				
	        
			}
			else if (name.equals("sender_id")) {
					String sender_id = reader.nextString();
					messages.sender_id = sender_id;
				
			}
			else if (name.equals("sender_name")) {
					String sender_name = reader.nextString();
					messages.sender_name = sender_name;
			}
			else if (name.equals("receiver_id")) {
					String receiver_id = reader.nextString();
					messages.receiver_id = receiver_id;
			}
			else if (name.equals("receiver_name")) {
					String r_name = reader.nextString();
					messages.receiver_name = r_name;
			}
			else if (name.equals("sender_image")) {
					String s_image = reader.nextString();
					messages.sender_image = s_image;
			}
			else if (name.equals("receiver_image")) {
					String r_image = reader.nextString();
					messages.receiver_image = r_image;
			}
			else if (name.equals("message")) {
					String message = reader.nextString();
					messages.message = message;
			}
			else if (name.equals("time")) {
					String time = reader.nextString();
					messages.time = time;
			}
			else if(name.equals("read_status")){
				String read_stat = reader.nextString();
				messages.read_status = read_stat;
		        } else reader.skipValue();
		 }
		    // Appended once per inner object after all its fields have been read.
		    messagesarray.add(messages);
	}

}
