/*
 * Sends an HttpPost built by the caller in the background, with the stored user_token as an
 * api_key header, and parses the JSON reply with a parser chosen by a method name. The request and
 * that name are the first two execute arguments. The parsed value, a status string or null, is the
 * task result; onPostExecute adds nothing to it. login_user and readJsonsignup write user fields
 * into the shared preferences file, where Peoplesdata later reads user_id and user_token.
 */
package com.ixteria.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.JsonToken;

import com.ixteria.Login;
import com.elrevio.namaste.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class Post_Data extends AsyncTask<Object, Object, Object> {

    private Context ctx;
    private SharedPreferences sharedpreferences;
    /**
     * One editor is shared by all parsers: login_user commits once at the end, while
     * readJsonsignup commits after each key it stores.
     */
    private SharedPreferences.Editor editor;
    public Post_Data(Context applicationContext) {

        this.ctx = applicationContext;
        sharedpreferences = ctx.getSharedPreferences(Login.myprefsname, Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();  
    }

	@Override
	protected Object doInBackground(Object... urls) 
	{
		// urls[0] must be an HttpPost and urls[1] a String, or the casts throw ClassCastException.
		HttpPost httppost = (HttpPost) urls[0];
		String process_method = (String) urls[1];
		String token = sharedpreferences.getString("user_token", "");
		httppost.setHeader("api_key", token);
		HttpResponse response;
		
		// Built with default parameters, so no timeouts are set here.
		HttpClient httpclient = new DefaultHttpClient();
		try 
		{
			response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			
			if (entity != null)
			{
				InputStream instream = entity.getContent();
				
				if(instream!=null)
				{
					// A method name not listed here falls through and returns null, leaving the
					// stream unread.
					switch(process_method)
					{
						case "login_user":
							return login_user(instream);
						case "signup":
							return readJsonsignup(instream);
						case "updateLocation":
							return readJsonupdate(instream);
						case "logout_user":
							return logout_parse(instream);
						case "premium":
							return premium_user(instream);
						case "password_reset":
							return readJsonpassword(instream);
						case "message_send":
							return message_parse(instream);
					}
				}
			}
		} 
		catch (ClientProtocolException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		// Reached when there is no entity or stream, the name is unknown, or the request threw.
		return null;
	}

	
	/**
	 * Returns "status" when the status key is true, and "error" when it is false or when the last
	 * key seen was something else. The result is null for an empty object.
	 */
	private Object readJsonpassword(InputStream instream) throws IOException 
	  {
		String name=null;
		JsonReader reader = new JsonReader(new InputStreamReader(instream, "UTF-8"));
		reader.setLenient(true);
		try{
			reader.beginObject();
			while (reader.hasNext() && reader.peek() == JsonToken.NAME) 
			{
			name = reader.nextName();
			if(name.equals("status")){
				// Parsing stops at the first status key; keys seen before it have only set
				// "error".
				name = reader.nextBoolean() ? "status" : "error";
				break;
			}else{
				name="error";
				reader.skipValue();
			}
		}
		reader.endObject();
		}catch(Exception e)
		{
			reader.close();
		}
		reader.close();
		return name;
	}

	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(Object res) 
	{
		super.onPostExecute(res);
	}
	/**
	 * Returns "true" or "false" from the status boolean; an error key or any parse exception gives
	 * "false", and null means neither key was seen.
	 */
	private Object readJsonupdate(InputStream instream) throws IOException {
		String name = null;
		String status = null;
	JsonReader reader = new JsonReader(new InputStreamReader(instream, "UTF-8"));
	reader.setLenient(true);
	try {

		reader.beginObject();
		while (reader.hasNext() && reader.peek() != JsonToken.BEGIN_OBJECT) {
			name = reader.nextName();
			if(name.equals("status"))
			{
				if(reader.nextBoolean() == true)
					status="true";
				else
					status="false";
			}
			else if(name.equals("error"))
			{
				status="false";
			}
			else
			{
				reader.skipValue();
			}
		}
		reader.endObject();
	} catch (Exception e) {
		status = "false";
		reader.close();
	}
	reader.close();
	return status;
	}
	
	/**
	 * Parses the reply the same way as readJsonupdate: "true", "false", or null when neither
	 * status nor error appears.
	 */
	private Object premium_user(InputStream instream) throws IOException {
		String name = null;
		String status = null;
	JsonReader reader = new JsonReader(new InputStreamReader(instream, "UTF-8"));
	reader.setLenient(true);
	try {

		reader.beginObject();
		while (reader.hasNext() && reader.peek() != JsonToken.BEGIN_OBJECT) {
			name = reader.nextName();
			if(name.equals("status"))
			{
				if(reader.nextBoolean() == true)
					status="true";
				else
					status="false";
			}
			else if(name.equals("error"))
			{
				status="false";
			}
			else
			{
				reader.skipValue();
			}
		}
		reader.endObject();
	} catch (Exception e) {
		status = "false";
		reader.close();
	}
	reader.close();
	return status;
	}
	
	
	/**
	 * Parses the reply the same way as readJsonupdate, with the same three possible results.
	 */
	private Object logout_parse(InputStream instream) throws IOException 
	{
		String name = null;
		String status = null;
		JsonReader reader = new JsonReader(new InputStreamReader(instream, "UTF-8"));
		reader.setLenient(true);
		try {
			reader.beginObject();
			while (reader.hasNext() && reader.peek() != JsonToken.BEGIN_OBJECT) {
				name = reader.nextName();
				if(name.equals("status"))
				{
					if(reader.nextBoolean() == true)
						status="true";
					else
						status="false";
				}
				else if(name.equals("error"))
				{
					status="false";
				}
				else
				{
					reader.skipValue();
				}
			}
			reader.endObject();
		} 
		catch (Exception e) 
		{
			status = "false";
			reader.close();
		}
		reader.close();
		return status;
	}


	/**
	 * Returns "status" for a true status and "" for a false status or another key seen last; the
	 * result is null for an empty object.
	 */
	private Object message_parse(InputStream instream) throws IOException {
		String name=null;
		JsonReader reader = new JsonReader(new InputStreamReader(instream, "UTF-8"));
		reader.setLenient(true);
		try{
			reader.beginObject();
			while (reader.hasNext() && reader.peek() == JsonToken.NAME) 
			{
			name = reader.nextName();
			if(name.equals("status")){
				name = reader.nextBoolean() ? "status" : "";
				break;
			}else{
				name="";
				reader.skipValue();
			}
		}
		}catch(Exception e)
		{
			reader.close();
		}
		reader.close();
		return name;
	}


	/**
	 * Expects {"status": true, <key>: {<key>: {"user_token": ..., "user_details": {...}}}}, where
	 * the two wrapper key names are ignored. Each user_details field is copied into preferences
	 * under the same key, except profile_status, stored as "status", and profile_image, stored as
	 * "user_image". Returns "true", "false", or null when neither key is present.
	 */
	public String login_user(InputStream instream) throws IOException 
	{
		 String name = null;
		 String login_status = null;
		
		JsonReader reader = new JsonReader(new InputStreamReader(instream, "UTF-8"));
		reader.setLenient(true);
		
		// A reply that is not an object skips parsing; the method still commits and returns null.
		if(reader.peek() == JsonToken.BEGIN_OBJECT) 
		{
			reader.beginObject();
			try
			{
				while (reader.hasNext() && reader.peek() == JsonToken.NAME)
				{
					name = reader.nextName();
					if (name.equals("status")) 
					{
						if (reader.nextBoolean() == true)
						{
							login_status = "true";
							while (reader.hasNext() && reader.peek() == JsonToken.NAME)
							{
								name = reader.nextName();
								reader.beginObject();
								while (reader.hasNext() && reader.peek() == JsonToken.NAME) 
								{
									name = reader.nextName();
									reader.beginObject();
									while (reader.hasNext() && reader.peek() == JsonToken.NAME)
									{
										name = reader.nextName();
										
										JsonToken peek = reader.peek();

										if (name.equals("user_token"))
										{
											String usertoken = reader.nextString();
											editor.putString("user_token", usertoken);
										}
										else if (name.equals("user_details") && peek == JsonToken.BEGIN_OBJECT)
										{
											reader.beginObject();
											while (reader.hasNext() && reader.peek() == JsonToken.NAME)
											{
												name = reader.nextName();
												 peek = reader.peek();
												if (name.equals("_id")) 
												{
													String id = reader.nextString();
													editor.putString("user_id", id);
												}
												else if (name.equals("active"))
												{
													boolean value = reader.nextBoolean();
													editor.putBoolean("active", value);
												}
												else if (name.equals("email"))
												{
													String email = reader.nextString();
													editor.putString("email", email);
												}
												else if (name.equals("username"))
												{
													String value = reader.nextString();
													editor.putString("username", value);
												}
												else if (name.equals("name"))
												{
													String value = reader.nextString();
													editor.putString("name", value);
												}
												else if (name.equals("user_type"))
												{
													String value = reader.nextString();
													editor.putString("user_type", value);
												}
												else if (name.equals("interests"))
												{
													String value = reader.nextString();
													editor.putString("interests", value);
												}
												else if (name.equals("dob"))
												{
													String value = reader.nextString();
													editor.putString("dob", value);
												}
												else if (name.equals("age"))
												{
													String age = reader.nextString();
													editor.putString("age", age);
												}
												else if (name.equals("gender"))
												{
													String value = reader.nextString();
													editor.putString("gender", value);
												}
												else if (name.equals("profile_status"))
												{
													String value = reader.nextString();
													editor.putString("status", value);
												}
												else if (name.equals("profile_image")) 
												{
													// A non-empty image URL gets the current millisecond
													// time appended as a query, e.g. at time 5000
													// "a.jpg" becomes "a.jpg?5000", so the stored URL
													// differs on each login.
													long timeStamp = System.currentTimeMillis();
													String url = reader.nextString();
													if(!url.isEmpty())
														editor.putString("user_image", url+"?"+timeStamp);
													else
														editor.putString("user_image", url);
												}
												else if (name.equals("looking_for"))
												{
													String value = reader.nextString();
													editor.putString("looking_for", value);
												}
												else if (name.equals("services"))
												{
													String value = reader.nextString();
													editor.putString("services", value);
												}
												else
												{
													reader.skipValue();
												}
											}
										}
										else
											reader.skipValue();
									}
									// Each nested level is closed only when the reader sits at its
									// end, so the two wrapper objects and the outer one are closed
									// in order.
									if(reader.peek() == JsonToken.END_OBJECT)
										reader.endObject();
								}
								if(reader.peek() == JsonToken.END_OBJECT)
									reader.endObject();
							}
							if(reader.peek() == JsonToken.END_OBJECT)
								reader.endObject();
						} 
						else
						{
							login_status = "false";
						}
					} 
					else if (name.equals("error"))
					{
						// The fields of the error object are read and discarded; only "false" is
						// reported.
						login_status = "false";
						reader.beginObject();
						while (reader.hasNext())
						{
							 String data =  reader.nextName();

							if (!data.equals("code"))
							{
								reader.nextString();
							}
							else
							{
								reader.skipValue();
							}
						}
					}
				}
				if(reader.peek() == JsonToken.END_OBJECT)
					reader.endObject();
			} 
			catch (Exception e)
			{
				reader.close();
				e.printStackTrace();
			}
		}
		// The commit runs whether or not parsing finished, so fields read before an exception are
		// kept.
		editor.commit();
		reader.close();
		return login_status;
	}
	
	
	/**
	 * On success it returns "status" after saving user_id and user_token. On an error it maps
	 * errorCode 16, 17 and 15 to localized messages, and any other code to a generic one. A false
	 * status leaves the result null.
	 */
	private String readJsonsignup(InputStream instream) throws IOException 
	{
		String st = null;
		JsonReader reader = new JsonReader(new InputStreamReader(instream, "UTF-8"));
		reader.setLenient(true);
		try
		{
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if(name.equals("status")){
					if(reader.nextBoolean() == true){
						st = "status";
						name = reader.nextName();
						if(name.equals("msg")){
							reader.beginObject();
							while (reader.hasNext()) {
								name = reader.nextName();
								if(name.equals("success")){
									reader.beginObject();
									while(reader.hasNext()){
										String data = reader.nextName();
									
										if(data.equals("user_id")){
											String userid = reader.nextString();
											editor.putString("user_id", userid);
											editor.commit();
										}
										else if(data.equals("user_token")){
											String usertoken = reader.nextString();
											editor.putString("user_token", usertoken);
											editor.commit();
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
							reader.endObject();
						}
						else{
							reader.skipValue();
						}
					}else{
						System.out.println(st);
					}
				}
				else if(name.equals("error")){
					reader.beginObject();
					while (reader.hasNext()) {
						
						String data = reader.nextName();  
						if(data.equals("errorCode")){
							String response = reader.nextString();
							// The code arrives as a string and is parsed, e.g. "17" selects the
							// usernameNotAvailable text; non-numeric text throws
							// NumberFormatException, which the catch below prints.
							int errorCode = Integer.parseInt(response);
							switch(errorCode){
							case 16:
								st = ctx.getResources().getString(R.string.invalidEmail);
								break;
							case 17:
								st = ctx.getResources().getString(R.string.usernameNotAvailable);
								break;
							case 15:
								st = ctx.getResources().getString(R.string.emailNotAvailable);
								break;
							default:
								st = ctx.getResources().getString(R.string.wentWrong);
								break;
							}
						}
						else
							reader.skipValue();
					}
					reader.endObject();
				}
				else{
					reader.skipValue();
				}
			}
			reader.endObject();
		}
		catch(Exception e)
		{
			reader.close();
			e.printStackTrace();
		}

		reader.close();
		return st;
	}
}
