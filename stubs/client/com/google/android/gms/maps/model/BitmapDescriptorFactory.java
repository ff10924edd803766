/* Stand-in for the Google Maps Android API (not to be had here): keeps what it is given, draws nothing. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
