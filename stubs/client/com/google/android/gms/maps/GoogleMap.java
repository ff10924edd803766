/* Stand-in for the Google Maps Android API (not to be had here): keeps what it is given, draws nothing. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private CameraUpdate camera;

	public void clear() {
		markers.clear();
	}

	/**
	 * Returns nothing, unlike the Maps API, which returns the added Marker.
	 */
	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
	}

	/** The markers on the map, for a test to read. */
	public List<MarkerOptions> getMarkers() {
		return markers;
	}

	/** The last camera move, for a test to read. */
	public CameraUpdate getCamera() {
		return camera;
	}
}
