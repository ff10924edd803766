/*
 * Keeps one app-wide location listener that registers with every enabled provider when it is built
 * and records each fix delivered. getLocation merges that fix with each provider's last known
 * location, keeping the newest by time. Coordinates, distances between text coordinates and a
 * reverse-geocoded address are all derived from that result. The instance holds the application
 * context, so it can outlive the screen that first asked. Providers enabled after construction are
 * never registered.
 */
package com.ixteria;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.elrevio.namaste.R;

import java.util.List;
import java.util.Locale;

/**
 * The device's position, one instance for the whole app. Until the first fix the position is
 * 0,0. Addresses come from the Geocoder on a worker thread and reach the listener on the UI
 * thread.
 */
public class GPSTracker implements LocationListener {
	/**
	 * Passed to requestLocationUpdates as the minimum time and distance between updates.
	 */
	private static final long MIN_TIME_MS = 60000;
	private static final float MIN_DISTANCE_M = 10;
	/**
	 * Package-visible so that tests can set it back to null and get a fresh instance.
	 */
	static GPSTracker instance;

	private final Context context;
	private final LocationManager locationManager;
	final Geocoder geocoder;
	private Location location;

	public interface OnAddressUpdateListener {
		void onAddressUpdate(String address);
	}

	private GPSTracker(Context context) {
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		geocoder = new Geocoder(context, Locale.getDefault());
		try {
			for (String provider : locationManager.getProviders(true)) {
				// Updates are delivered on the main looper, so onLocationChanged runs on the UI
				// thread whichever thread built the instance.
				locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this,
						Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			// Without location permission no provider is registered, but the tracker is still
			// built; getLocation then also fails its lookups and reports 0,0.
			e.printStackTrace();
		}
	}

	/**
	 * synchronized so that two threads cannot build two instances. Once one exists, the context
	 * passed later is ignored.
	 */
	public static synchronized GPSTracker getInstance(Context context) {
		if (instance == null) {
			instance = new GPSTracker(context.getApplicationContext());
		}
		return instance;
	}

	/** The newest known position; a Location at 0,0 with no provider while there is no fix. */
	public synchronized Location getLocation() {
		try {
			for (String provider : locationManager.getProviders(true)) {
				Location last = locationManager.getLastKnownLocation(provider);
				// Replaces the stored fix only with one at least as new, so a stale cached
				// location never overrides a fresh update. With >=, a provider later in the list
				// wins a tie.
				if (last != null && (location == null || last.getTime() >= location.getTime())) {
					location = last;
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return location != null ? location : new Location("");
	}

	public double getLatitude() {
		// Each call queries the providers again, so latitude and longitude read separately may
		// come from different fixes.
		return getLocation().getLatitude();
	}

	public double getLongitude() {
		return getLocation().getLongitude();
	}

	/** Looks up the address of the own position. */
	public void setOnAddressUpdateListener(OnAddressUpdateListener listener) {
		setOnAddressUpdateListener(listener, getLocation());
	}

	/** Looks up the address of the given position, such as another user's. */
	public void setOnAddressUpdateListener(final OnAddressUpdateListener listener,
			final Location where) {
		// The Geocoder call runs in doInBackground, off the UI thread, and onPostExecute hands the
		// text back on the UI thread. The listener is called once per call of this method.
		new AsyncTask<Object, Object, String>() {
			@Override
			protected String doInBackground(Object... params) {
				try {
					List<Address> found = geocoder.getFromLocation(where.getLatitude(),
							where.getLongitude(), 1);
					if (found != null && !found.isEmpty()) {
						Address address = found.get(0);
						// getMaxAddressLineIndex is -1 when the address has no lines; in that case
						// locality and country are joined instead.
						if (address.getMaxAddressLineIndex() >= 0) {
							return address.getAddressLine(0);
						}
						return address.getLocality() + ", " + address.getCountryName();
					}
				} catch (Exception e) {
					// Any exception, such as the IOException the Geocoder throws when its service
					// is unreachable, falls through to the addressNotFound text, so the listener
					// never receives null.
					e.printStackTrace();
				}
				return context.getResources().getString(R.string.addressNotFound);
			}

			@Override
			protected void onPostExecute(String address) {
				listener.onAddressUpdate(address);
			}
		}.execute();
	}

	/** The distance between two positions given as text, in km. */
	public static float getDistance(String lat1, String lon1, String lat2, String lon2) {
		float[] results = new float[1];
		// Example: one degree of latitude along a meridian is about 111,000 m, returned as about
		// 111 km. Double.parseDouble throws on null or non-numeric text, and that exception
		// reaches the caller.
		Location.distanceBetween(Double.parseDouble(lat1), Double.parseDouble(lon1),
				Double.parseDouble(lat2), Double.parseDouble(lon2), results);
		return results[0] / 1000;
	}

	@Override
	public synchronized void onLocationChanged(Location changed) {
		// Replaces the stored fix without comparing times; getLocation may later swap in a newer
		// cached one.
		location = changed;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
