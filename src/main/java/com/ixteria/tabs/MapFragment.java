/*
 * Draws map markers for either buddies or people, chosen by userType, and then centres the camera
 * on the user's own coordinates. Callers set BuddyData or peopleData, userType and
 * user_lattitude/user_longitude before the view is created, because onCreateView reads them once
 * when it builds the markers. A parent fragment that implements OnMapReadyListener is notified
 * before any marker is added.
 */
package com.ixteria.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixteria.model.BuddysListData;
import com.ixteria.model.PeopleListData;
import com.elrevio.namaste.R;

import java.util.ArrayList;

public class MapFragment extends SupportMapFragment {
	public ArrayList<BuddysListData> BuddyData;
	public ArrayList<PeopleListData> peopleData;
	public int userType = PeopleListData.USERTYPEPEOPLE;
	
	
	public MapFragment(){
		
	}

	/**
	 * Returns a MapFragment typed as its superclass; newInstance_2 gives the same kind of object
	 * with the subclass type.
	 */
	public static SupportMapFragment newInstance() {
		SupportMapFragment fragment = newInstance_2();
		return fragment;
	}

	public static MapFragment newInstance_2() {
		MapFragment fragment = new MapFragment();
		return fragment;
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		
		Fragment parentFrag = getParentFragment();
		if (parentFrag != null && parentFrag instanceof OnMapReadyListener) {
			((OnMapReadyListener)parentFrag).onMapReady();
		}

		gMap = getMap();
		// Clearing first removes markers from an earlier view creation, so the map shows only the
		// current list.
		gMap.clear();


		// Any userType other than USERTYPEPEOPLE shows buddies, and a null list adds no markers.
		if(userType!=PeopleListData.USERTYPEPEOPLE){
			for(int i=0; BuddyData!=null && i < BuddyData.size(); i++){
				int iconId=R.drawable.ic_buddy;

				BuddysListData data = BuddyData.get(i);	
				// Coordinates are strings; an entry with a null or non-numeric one gets no marker.
				LatLng latLng;
				try {
					latLng = new LatLng(Double.parseDouble(data.latitude), Double.parseDouble(data.longitude));
				} catch (RuntimeException e) {
					continue;
				}
				MarkerOptions marker = new MarkerOptions().position(latLng).title(data.name);
				marker.icon(BitmapDescriptorFactory.fromResource(iconId));
				gMap.addMarker(marker);

				// The camera jumps to each marker in turn at zoom 10, so without the move below it
				// would end on the last marker.
				gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
			}
			try{
				// This final move overrides the per-marker moves; if the coordinates were never
				// set, the camera goes to 0,0.
				LatLng latLng = new LatLng(user_lattitude, user_longitude);
				gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
			}catch(Exception e){}

		}else{
			for(int i=0; peopleData!=null && i < peopleData.size(); i++){
				int iconId=R.drawable.ic_buddy;
				PeopleListData data = peopleData.get(i);	
				// A user_type of "0" swaps the buddy icon for ic_map_icon.
				if(data.user_type.equals("0"))
					iconId=R.drawable.ic_map_icon;

				LatLng latLng;
				try {
					latLng = new LatLng(Double.parseDouble(data.latitude), Double.parseDouble(data.longitude));
				} catch (RuntimeException e) {
					continue;
				}
				MarkerOptions marker = new MarkerOptions().position(latLng).title(data.name);

				marker.icon(BitmapDescriptorFactory.fromResource(iconId));
				gMap.addMarker(marker);

				gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
			}
			try{
				LatLng latLng = new LatLng(user_lattitude, user_longitude);
				gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
			}catch(Exception e){}

		}

		return root;
	}




	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	/**
	 * Implemented by a parent fragment that wants a call while this map's view is being created.
	 */
	public interface OnMapReadyListener {

		public void onMapReady();

	}

	public double user_lattitude, user_longitude;
	GoogleMap gMap;
}
