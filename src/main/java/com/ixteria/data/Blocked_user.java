/*
 * Sends a block or unblock request in the background for the user id stored under friend_id, and
 * reports whether the server's JSON said status true. doInBackground builds the endpoint from the
 * stored base URL. It adds the stored token as the api_key header and the two ids as form fields,
 * then passes the response body to readjson, which updates the status field. The task's Boolean
 * result is that field, so it stays false when the request throws an I/O error or the reply cannot
 * be parsed.
 */
package com.ixteria.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.JsonReader;

import com.ixteria.Login;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Blocked_user extends AsyncTask<Object, Object, Boolean>{
	Context ctx;
	/**
	 * Starts false, and only readjson ever sets it, and only to true.
	 */
	private boolean status = false;
	/**
	 * Selects the endpoint: true posts to /blockUser, false to /unblockUser.
	 */
	private boolean block;
	public Blocked_user(Context context, boolean block) {
		ctx =  context;
		this.block = block;
	}
	
	@Override
	protected Boolean doInBackground(Object... arg0) {
		String URL = null ;
		SharedPreferences settings = ctx.getSharedPreferences(Login.myprefsname, Context.MODE_PRIVATE);
		 String baseUrl = settings.getString("URL", "");
		if(block){
			 URL = baseUrl+"/blockUser";
		}else if(!block){
			 URL = baseUrl+"/unblockUser";
		}
		
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(URL);
        String user_token = settings.getString("user_token", "");
        httppost.setHeader("api_key", user_token);
        String user_id =  settings.getString("user_id", "");
        // The target user's id comes from the friend_id preference, so it has to be stored before
        // the task runs.
        String blockuser_id =  settings.getString("friend_id", "");
         
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("user_id", user_id));
            nameValuePairs.add(new BasicNameValuePair("blockedUserId", blockuser_id));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
               InputStream content = entity.getContent();              
               readjson(content);
                }
        } catch (ClientProtocolException e) {
     	} catch (IOException e) {
     		e.printStackTrace();
     	}
		return status;
	}
	
	/**
	 * Scans the top-level object for a status key. Only a JSON true sets status; a false value is
	 * skipped and leaves it false. Malformed input is swallowed by the catch, and the finally
	 * block closes the reader either way.
	 */
	private void readjson(InputStream content) throws IOException {
		JsonReader reader = new JsonReader(new InputStreamReader(content, "UTF-8"));
		reader.setLenient(true);
		
		try {
			reader.beginObject();
			 while (reader.hasNext()) { 
				 String name = reader.nextName(); 
				 if(name.equals("status")){
				 	 if(reader.nextBoolean()){
				 		 status = true;	
					 }else{
						 reader.skipValue();
					 }
				 }else{
					 reader.skipValue();
				 }
			 }
			 reader.endObject();
		} catch (Exception e) {
		}finally {
			reader.close();
		}
			
		
	}

	  protected void onPostExecute(Long result) {
		
	  }
		
	  
}
