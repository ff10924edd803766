/*
 * Builds one list row per entry in a list of PeopleListData. Each row shows name, age with a
 * one-letter gender, distance from the device and status text, and Picasso loads the profile
 * image. The device position is read from GPSTracker once, in the constructor, and reused for
 * every row. The superclass is given no items, so getCount and getView work from the values list
 * alone.
 */
package com.ixteria;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixteria.model.PeopleListData;
import com.elrevio.namaste.R;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.util.ArrayList;

public class SearchAdapter extends ArrayAdapter<String>{
	private final Context context;
	 ArrayList<PeopleListData> values;
	 PeopleListData people;
	 SharedPreferences settings;
	 GPSTracker gps;
	 double lati,longi;
	 public SearchAdapter(Context context, int listdata,
            ArrayList<PeopleListData> people) {
        super(context, listdata);
        this.context = context;
        this.values = people;
        gps = GPSTracker.getInstance(context);
		lati=gps.getLatitude();
		longi=gps.getLongitude();
		settings = context.getSharedPreferences(Login.myprefsname,Context.MODE_PRIVATE);
	}
	@Override
    public View getView(int position, final View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView=inflater.inflate(R.layout.peoplelistdata, parent, false);
        ImageView image=(ImageView) rowView.findViewById(R.id.imagelist);
        ImageButton im=(ImageButton) rowView.findViewById(R.id.peoplemessagelist);
        im.setBackgroundResource(R.drawable.messageicon);
        TextView name=(TextView) rowView.findViewById(R.id.namelist);
        TextView age=(TextView) rowView.findViewById(R.id.agelist);
        TextView distance=(TextView) rowView.findViewById(R.id.distancelist);
        TextView status=(TextView) rowView.findViewById(R.id.statuslist);
        String GENDER;
        // Only these three spellings give M; any other value, including null, gives F.
        if("male".equals(values.get(position).gender) || "m\u00e4nnlich".equals(values.get(position).gender) || "Male".equals(values.get(position).gender))
        	GENDER="M";
        else 
        	GENDER="F";
        name.setText(values.get(position).name);
        age.setText(", "+values.get(position).age+GENDER);
        try{
		    // Set first so the placeholder stays if parsing or the distance call throws, since the
		    // catch below is empty.
		    distance.setText("Distance unavailable");
		    float f_value = GPSTracker.getDistance(values.get(position).latitude, values.get(position).longitude, String.valueOf(lati),String.valueOf(longi));
		    // Values above 1 use the km text and others are multiplied by 1000 and use the meter
		    // text, both cut to two decimals without rounding: 2.5 shows 2.50, and 0.25 shows
		    // 250.00. Exactly 1 falls in the meter branch as 1000.00.
		    if(f_value > 1)
		    {
		    	BigDecimal bd = new BigDecimal(f_value);
		    	BigDecimal res = bd.setScale(2,BigDecimal.ROUND_DOWN);
		    	distance.setText(res+" "+context.getResources().getString(R.string.kmAway));
		    } 
		    else
		    {
		    	BigDecimal bd = new BigDecimal(f_value*1000);
		    	BigDecimal res = bd.setScale(2,BigDecimal.ROUND_DOWN);
		    	distance.setText(res+" "+context.getResources().getString(R.string.meterAway));
		    }
        }catch (Exception e) {
		}
        String image_path = values.get(position).profile_image;
        Picasso.with(context).load(image_path).into(image);
        status.setText(values.get(position).profile_status);

        return rowView;
    }

	@Override
	public int getCount() {
		return values.size();
	}

}
