/*
 * Fetches nearby buddies for the list screen. In the background it sends a GET request carrying
 * the user id, the current GPS position and the stored radius, then parses the JSON reply into
 * BuddysListData objects. On the UI thread it hands them to the adapter or shows a toast or alert.
 * readbuddyJson walks the reply envelope and returns a status string that onPostExecute branches
 * on, while readJsondata, readJsondata3, readJsondata1 and readJsondata2 descend into
 * success.result. Parsed entries land in the static temparray, Arrayitem and Arrayitem_name lists,
 * which each parse recreates. setBuddysListAdapter must be called before execute, because most
 * onPostExecute branches call the adapter.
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
import com.ixteria.model.BuddysListAdapter;
import com.ixteria.model.BuddysListData;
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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BuddysData extends AsyncTask<Object, Object, ArrayList<BuddysListData>> {
	
	/**
	 * Static, so every instance shares it. doInBackground returns it unchanged, so a request that
	 * fails before parsing returns the list from the previous parse, or null if none has happened.
	 */
	public static ArrayList<BuddysListData> temparray ;
	Context ctx;
	String list_url ;
	private BuddysListAdapter buddysListAdapter;
	/**
	 * Status string from readbuddyJson. It stays empty when no response was parsed, and
	 * onPostExecute reports that as the server not responding.
	 */
	String parse_result = "";
	MainList mainList;


	/**
	 * Keeps the application context for preferences and toasts, and the MainList for the
	 * invalid-key alert.
	 */
	public BuddysData(MainList main, String api_url){
		ctx = main.getApplicationContext();
		this.list_url = api_url;
		mainList = main;
		
	}
	
	
	public BuddysListAdapter getBuddysListAdapter() {
		return buddysListAdapter;
	}

	public void setBuddysListAdapter(BuddysListAdapter buddysListAdapter) {
		this.buddysListAdapter = buddysListAdapter;
	}

	@Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }
	
	@Override
	protected ArrayList<BuddysListData> doInBackground(Object... arg0) {
		
		SharedPreferences settings = ctx.getSharedPreferences(Login.myprefsname, Context.MODE_PRIVATE);  
		// Falls back to a radius of "3" when none has been stored.
		String radius =settings.getString("radius", "3");
		
		   try {
			   InputStream inputStream = null;
			   // Appends "?" unless it is already there, so the encoded query can follow directly.
			   if(!(list_url.endsWith("?"))){
				   list_url = list_url+"?";
			   }
			   List<NameValuePair> params = new LinkedList<NameValuePair>();
		  
               String userid = settings.getString("user_id", "");
               String token= settings.getString("user_token", "");
               params.add(new BasicNameValuePair("user_id", userid));
               // Coordinates are written with Double.toString, e.g. 77.5 becomes "77.5".
               params.add(new BasicNameValuePair("longitude", Double.toString(GPSTracker.getInstance(ctx).getLongitude())));
               params.add(new BasicNameValuePair("latitude", Double.toString(GPSTracker.getInstance(ctx).getLatitude())));
               params.add(new BasicNameValuePair("radius",radius));
               // Joins the pairs with "&" in UTF-8 form encoding, e.g.
               // user_id=42&longitude=77.5&latitude=12.9&radius=3.
               String paramString =  URLEncodedUtils.format(params, "utf-8");
               list_url = list_url+paramString;
		 		URI website = null;
		 		try {
		 			website = new URI(list_url);
		 		} catch (URISyntaxException e) {
		 			e.printStackTrace();
		 		}
			
		 		HttpGet request = new HttpGet();
			    request.setURI(website);  
			    request.setHeader("api_key", token);
			
			    HttpParams httpParameters = new BasicHttpParams();
			    // Six-second connect and read timeouts. A timeout throws an IOException that the
			    // outer catch handles, which leaves parse_result empty.
			    HttpConnectionParams.setConnectionTimeout(httpParameters, 6000);
				HttpConnectionParams.setSoTimeout(httpParameters, 6000);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);			
				HttpResponse response = httpclient.execute(request);
				if(response!=null){
					inputStream = response.getEntity().getContent();
					try {
						
						// readbuddyJson catches its own parse errors, so any entries added before
						// a failure are still returned.
						parse_result = readbuddyJson(inputStream);
					} catch (Exception e) {
					}
					
		}
		   } catch (ClientProtocolException e) {
			} catch (IOException e) {
				e.printStackTrace();
			}
		  
			return temparray;
	}
	
	
	@Override
	  protected void onPostExecute(ArrayList<BuddysListData> result) {
		super.onPostExecute(result);
	
		// The branches compare parse_result against exact server message texts. "true" and any
		// other text fall through to the last branch, which shows the list.
		if(parse_result.equals("")){
			Toast.makeText(ctx.getApplicationContext(),ctx.getResources().getString(R.string.serverNotResponding), Toast.LENGTH_SHORT).show();	
		}else if(parse_result.equals("Invalid API Key.")){
			// The adapter is not updated in this branch.
			mainList.showAlert();
		}else if(parse_result.equals("No buddies found.")){
			Toast.makeText(ctx.getApplicationContext(),ctx.getResources().getString(R.string.noBuddies), Toast.LENGTH_SHORT).show();	
			buddysListAdapter.setValues(result);
		}
		else if(parse_result.equals("Please update your location to see nearby buddies.")){
			Toast.makeText(ctx.getApplicationContext(),ctx.getResources().getString(R.string.updateLocationToSeeBuddies), Toast.LENGTH_LONG).show();	
			buddysListAdapter.setValues(result);
		}
		else{
			buddysListAdapter.setValues(result);
		}
	}
	
	/**
	 * One map per parsed loc object, holding its LatLng under the key latLng. Each parse rebuilds
	 * the list.
	 */
	public static ArrayList<java.util.HashMap<String, LatLng>> Arrayitem;
	/**
	 * One map per buddy that has a non-null name, holding it under the key name. Its indexes need
	 * not line up with temparray.
	 */
	public static ArrayList<HashMap<String, String>> Arrayitem_name;
	/**
	 * Returns "true" when status is true, or the msg.message text when status is false. When the
	 * reply has an error object it returns the last non-code value in it, and "" when neither
	 * status nor error appears. For example {"status":false,"msg":{"message":"No buddies found."}}
	 * returns "No buddies found.", and {"error":{"code":401,"message":"Invalid API Key."}} returns
	 * "Invalid API Key.". After status it reads the next key directly, so msg must come
	 * immediately after status.
	 */
	private String readbuddyJson(InputStream content) throws IOException {
		Arrayitem = new ArrayList<HashMap<String,LatLng>>();
		Arrayitem_name = new ArrayList<HashMap<String,String>>();
		String status = "";
		JsonReader reader = new JsonReader(new InputStreamReader(content, "UTF-8"));
		reader.setLenient(true);
		temparray = new ArrayList<BuddysListData>();
		try {
			reader.beginObject();
			 while (reader.hasNext()) { 
				 String name = reader.nextName();
				 if(name.equals("status")){
				 	 if(reader.nextBoolean()){
				 		status="true";
				 			String name1 = reader.nextName(); 
				 			 if(name1.equals("msg")){
				 				reader.beginObject();
				 				readJsondata(reader);
				 				reader.endObject();	
			   				 }
				 			else{
				 				reader.skipValue();
				 			}
					 }else{
						 status="false";
						 String name1 = reader.nextName();
						 if(name1.equals("msg")){
							 reader.beginObject();
							 while (reader.hasNext()) { 
								  String name2 = reader.nextName();
								 if(name2.equals("message")){
									 status = reader.nextString();
								 }else{
									 reader.skipValue();
								 }
							 }
							 
							 reader.endObject();
						 }else{
							 reader.skipValue();
						 }
						
					 }
				 }else if(name.equals("error")){
					 status = "error";
					 reader.beginObject();
					 while (reader.hasNext()) { 
						  String name1 = reader.nextName();
						 if(!name1.equals("code")){
							 status = reader.nextString();
						 }else{
							 reader.skipValue();
						 }
					 
					 }
				 } 
				 else{
					 reader.skipValue();
				 }
			 }
			 reader.endObject();
		} catch (Exception e) {
		}
		return status;
			
	}
	
	/**
	 * Within msg, only the success object is descended into; every other key is skipped.
	 */
	private void readJsondata(JsonReader reader) throws IOException {
		while (reader.hasNext()) { 
			 String name = reader.nextName();
			 if(name.equals("success")){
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
	 * Reads each blocked_users element with nextString until the array ends. A JSON number is also
	 * accepted as text, but any other element type throws and ends the whole parse through
	 * readbuddyJson's catch.
	 */
	private void readJsondata_blocked(JsonReader reader) throws IOException {
		ArrayList<String> ArrayListBlock = null;
		  if(ArrayListBlock==null){
			  ArrayListBlock= new ArrayList<String>(); 
		  }
		  
		  while(reader.hasNext()){	 
			  ArrayListBlock.add(reader.nextString().toString());
		  }
	}
	/**
	 * result is an array of buddy objects, each one parsed by readJsondata1. A null blocked_users
	 * value fails its condition and is skipped by the else branch.
	 */
	private void readJsondata3(JsonReader reader) throws IOException {
		while (reader.hasNext()) { 
			String name = reader.nextName();
			 if(name.equals("result")){
				 reader.beginArray();
				 
				 while(reader.hasNext()){
						reader.beginObject();		  
						readJsondata1(reader);	
					reader.endObject();	  
					  }
				 reader.endArray();
				 }
				 else if(name.equals("blocked_users") && reader.peek() != JsonToken.NULL){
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
	 * Fills one BuddysListData from a buddy object and appends it to temparray. A key with a null
	 * value fails its branch condition and falls through to skipValue, so that field keeps its
	 * default. Free-text fields collapse runs of whitespace to one space, e.g. "Ann\n  Lee"
	 * becomes "Ann Lee".
	 */
	private void readJsondata1(JsonReader reader) throws IOException {
		BuddysListData buddysObj = new BuddysListData();
		HashMap<String, String> HMname = new HashMap<String, String>();
		while (reader.hasNext() ){ 
			if(reader.peek() == JsonToken.NULL){ 
				   break;
				   }
			String favouritename = reader.nextName();
			 if(favouritename.equals("_id") && reader.peek() != JsonToken.NULL){
			 	 buddysObj.id = reader.nextString();		 		
			 }
			 else if(favouritename.equals("email") && reader.peek() != JsonToken.NULL){
			 	 buddysObj.email = reader.nextString();		 		
			 }
			 else if(favouritename.equals("loc") && reader.peek() != JsonToken.NULL){
				reader.beginObject();		  
				readJsondata2(reader, buddysObj);	
			 	reader.endObject();	 		
			 }
			 else if(favouritename.equals("login_status") && reader.peek() != JsonToken.NULL){
			 	// Stored as the text "true" or "false".
			 	boolean usertoken = reader.nextBoolean();
			 	buddysObj.login_status = Boolean.toString(usertoken);	 
			 }
			 else if(favouritename.equals("password") && reader.peek() != JsonToken.NULL){
			 	 buddysObj.password = reader.nextString();		 		
			 }
			 else if(favouritename.equals("user_token") && reader.peek() != JsonToken.NULL){
			 	 buddysObj.user_token = reader.nextString();		 		
			 }
			 else if(favouritename.equals("username") && reader.peek() != JsonToken.NULL){
			 	 buddysObj.username = reader.nextString().replaceAll("\\s+"," ");		 		
			 }
			 else if(favouritename.equals("age") && reader.peek() != JsonToken.NULL){				
				 // nextString also accepts JSON numbers, so an age of 31 is kept as "31"; the same
				 // holds for distance.
				 buddysObj.age = reader.nextString();
			 }
			 else if(favouritename.equals("dob") && reader.peek() != JsonToken.NULL){
			 	 buddysObj.dob = reader.nextString();		 		
			 }
			 else if(favouritename.equals("user_type") && reader.peek() != JsonToken.NULL){
			 	 buddysObj.user_type = reader.nextString();		 		
			 }else if(favouritename.equals("gender") && reader.peek() != JsonToken.NULL){
				 buddysObj.gender = reader.nextString();
			 }
			 else if(favouritename.equals("interests") && reader.peek() != JsonToken.NULL){			 
				 buddysObj.interests = reader.nextString().replaceAll("\\s+", " "); 		 					 
			 }
			 else if(favouritename.equals("profile_status") && reader.peek() != JsonToken.NULL){			 	
				 buddysObj.profile_status = reader.nextString().replaceAll("\\s+", " ");
			 }				 
			 else if(favouritename.equals("distance") && reader.peek() != JsonToken.NULL){
				 buddysObj.distance = reader.nextString();
			 }
			 else if(favouritename.equals("looking_for") && reader.peek() != JsonToken.NULL){
				 buddysObj.looking_for = reader.nextString();		 		
			 }
			 else if(favouritename.equals("services") && reader.peek() != JsonToken.NULL){
				 buddysObj.services = reader.nextString().replaceAll("\\s+", " ");	   
			 }
			 else if(favouritename.equals("profile_image") && reader.peek() != JsonToken.NULL){				
					 buddysObj.profile_image = reader.nextString();					  
			 }  							
			 else if(favouritename.equals("name") && reader.peek() != JsonToken.NULL){
				 buddysObj.name = reader.nextString().replaceAll("\\s+", " ");
				 HMname.put("name", buddysObj.name);
				 Arrayitem_name.add(HMname);
			 }
			 else{
				 reader.skipValue();
			 }
		 }
		temparray.add(buddysObj);
	}	
	
	/**
	 * Copies the longitude and latitude text into the buddy, then parses both into a LatLng stored
	 * in Arrayitem. A number such as 77.59 arrives as "77.59".
	 */
	private void readJsondata2(JsonReader reader, BuddysListData buddysObj) throws IOException {
		String lng = null;
		String lat = null;
		HashMap<String, LatLng> HM = new HashMap<String, LatLng>();
		while (reader.hasNext()) { 
			String buddyname = reader.nextName();
			if(buddyname.equals("longitude") && reader.peek() != JsonToken.NULL){
				buddysObj.longitude = reader.nextString();
				lng = buddysObj.longitude;
			
			}else if(buddyname.equals("latitude") && reader.peek() != JsonToken.NULL){
				buddysObj.latitude = reader.nextString();
				lat = buddysObj.latitude;
			
			}
			else{
				reader.skipValue();
			
			}
		}
		// If either coordinate is missing or null, Double.parseDouble(null) throws a
		// NullPointerException. It propagates to readbuddyJson's catch, which ends the parse
		// before this buddy is added to temparray.
		double lattit=  Double.parseDouble(lat);
		double longit=  Double.parseDouble(lng);
		LatLng latLng= new LatLng(lattit, longit);
		HM.put("latLng", latLng);
		Arrayitem.add(HM);
	
	}	
  
 
}
