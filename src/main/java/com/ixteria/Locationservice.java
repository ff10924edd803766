/*
 * Reports the position once per start. It reads GPSTracker's latest fix and posts it with the
 * stored user_id to the server's updateLocation path through Post_Data. In the reply callback it
 * saves the coordinates and stops itself for that start id. Nothing repeats on its own; each new
 * start reads and posts again.
 */
package com.ixteria;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.IBinder;

import com.ixteria.data.Post_Data;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Started by MainList: posts the device's position to the server and, once the server has
 * taken it, stores it as "lattitude" and "longitude" for the list adapters.
 */
public class Locationservice extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final SharedPreferences sharedpreferences = getSharedPreferences(Login.myprefsname,
				MODE_PRIVATE);
		Location location = GPSTracker.getInstance(this).getLocation();
		// Without a fix there is no position to report yet.
		if (location.getProvider() == null || location.getProvider().isEmpty()) {
			return START_NOT_STICKY;
		}
		final String latitude = Double.toString(location.getLatitude());
		final String longitude = Double.toString(location.getLongitude());
		HttpPost httppost = new HttpPost(sharedpreferences.getString("URL", "") + "/updateLocation");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("user_id", sharedpreferences.getString("user_id", "")));
		nameValuePairs.add(new BasicNameValuePair("latitude", latitude));
		nameValuePairs.add(new BasicNameValuePair("longitude", longitude));
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		new Post_Data(this) {
			@Override
			protected void onPostExecute(Object result) {
				// Only a "true" reply stores the position, so the stored coordinates are always
				// ones the server took. Latitude is saved under the key "lattitude" as spelled,
				// and readers must use the same key.
				if ("true".equals(result)) {
					SharedPreferences.Editor editor = sharedpreferences.edit();
					editor.putString("lattitude", latitude);
					editor.putString("longitude", longitude);
					editor.commit();
				}
				// stopSelf(startId) stops the service only if no newer start arrived in the
				// meantime, so overlapping starts each finish their own post.
				stopSelf(startId);
			}
		}.execute(httppost, "updateLocation");
		return START_NOT_STICKY;
	}
}
