/* Stand-in for the Google Maps Android API (not to be had here): keeps what it is given, draws nothing. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
