/*
 * Sends an already built HTTP PUT in the background, with the stored user token as its api_key
 * header, and turns the JSON reply into a single status string. doInBackground returns null when
 * the reply has no body or the request fails; otherwise it returns whatever readJson yields.
 * readJson returns the marker "status" for a success reply and stores a new profile image address
 * in the shared preferences along the way. For an error reply it returns a localized message
 * chosen by the reply's error code.
 */
package com.ixteria;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.JsonReader;

import com.elrevio.namaste.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;

public class PutData extends AsyncTask<Object, Object, Object> {

	private Context ctx;
	private HttpPut putdata;
	private SharedPreferences sharedpreferences;
	private SharedPreferences.Editor editor;
	
	public PutData(Context ctx, HttpPut put) {
		this.ctx = ctx;
		this.putdata = put;
		// The preferences and editor are opened once here, so the token read and the image write
		// use the same preferences file as Login.
		sharedpreferences = ctx.getSharedPreferences(Login.myprefsname,Context.MODE_PRIVATE);
		editor = sharedpreferences.edit();
	}
	@Override
	protected Object doInBackground(Object... object) {
		 String token = sharedpreferences.getString("user_token", "");
		 putdata.setHeader("api_key", token);
		 HttpClient httpclient = new DefaultHttpClient();
		 InputStream content;
		 try {
			 HttpResponse response = httpclient.execute(putdata);
			 HttpEntity entity = response.getEntity();
			 if (entity != null) {
				 content = entity.getContent();
				 return readJson(content);
			 }
		 } catch (ClientProtocolException e) {
			 e.printStackTrace();
		 } catch (IOException e) {
			 e.printStackTrace();
		 }
		 return null;
	}
	
	/**
	 * Expects a top-level object whose first key is either status, followed by a msg object
	 * holding a success object, or some other key whose value is an object carrying errorCode.
	 * Parse errors are printed and swallowed, so the result is whatever was set before the
	 * failure, possibly null. Pending edits are still committed after the reader closes.
	 */
	public String readJson(InputStream in) throws IOException  {
		String _status = null;
		JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
	    reader.setLenient(true);
	    try {
	    	reader.beginObject();
	    	while (reader.hasNext()) {
		        String name = reader.nextName();
		        if (name.equals("status")) {
		        	_status = "status";
		        	// The boolean itself is discarded, so any reply with a status key yields
		        	// "status", whether the value is true or false.
		        	reader.nextBoolean();
		        	if (reader.nextName().equals("msg")) {
		        		reader.beginObject();
		        		if (reader.nextName().equals("success")) {
		        			reader.beginObject();
		        			while (reader.hasNext()) {
		        				 String names = reader.nextName();
		 				        if (names.equals("profile_image")) {
		 				        	String timeStamp = System.currentTimeMillis()+""; // keeps a cached copy of the old image from being reused
		 				        	String url_image = reader.nextString()+"?"+timeStamp;
		 				        	editor.putString("user_image",url_image);
		 				        }
		 				        else 
		 				        	reader.skipValue();
		        			}
		        		}
		        		reader.endObject();
		        	}
		        	reader.endObject();
		        }
		        else {
		        	reader.beginObject();
		        	while (reader.hasNext()) {
		        		String names = reader.nextName();
		 		        if (names.equals("errorCode")) {
		 		            String error = reader.nextString();
		 		            // A non-numeric code throws here and is caught below, leaving the
		 		            // result null. Codes 26 and 27 both map to the invalid date of birth
		 		            // text, and any code not listed falls back to the connection message.
		 		            switch (Integer.parseInt(error)) 
		 					{
		 					case 15:
								_status = ctx.getResources().getString(R.string.emailNotAvailable);
								break;
		 					case 16 : 
		 						_status = ctx.getResources().getString(R.string.invalidEmail);
		 						break;
		 					case 17:
		 						_status = ctx.getResources().getString(R.string.usernameNotAvailable);
		 						break;
		 					case 26:
		 						_status = ctx.getResources().getString(R.string.invalidDob);
		 						break;
		 					case 27:
		 						_status = ctx.getResources().getString(R.string.invalidDob);
		 						break;
		 					case 35:
								_status = ctx.getResources().getString(R.string.emptyNewPassword);
								break;
		 					case 36:
		                    	_status = ctx.getResources().getString(R.string.emptyCurrentPassword);
		                    	break;
		                    case 37:
		                    	_status = ctx.getResources().getString(R.string.incorrectCurrentPassword);
		                    	break;
		                    default : 
		                        _status = ctx.getResources().getString(R.string.checkNetConnection);
		                        break;
		 					}
		                }
		 		        else
		 		        	reader.skipValue();
		        	}
		        	reader.endObject();
		        }
	    	}
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	    finally {
	    	reader.close();
	    }
	    editor.commit();
		return _status;		
	}

	
}
