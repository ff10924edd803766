package com.ixteria.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixteria.GPSTracker;
import com.ixteria.Login;
import com.ixteria.base.Font;
import com.elrevio.namaste.R;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

/**
 * Binds BuddysListData rows into the buddieslistdata layout. Each row shows name, age, offered
 * services, a gender suffix, a distance label, a profile image and, for buddies, a badge.
 * setValues swaps the whole list and refreshes the view. The ListView recycles rows through the
 * cached Holder tag and two parity-based view types. When a row has no distance, it is computed
 * from the row's coordinates and the stored or current location, and each computed value is
 * written to shared preferences.
 */
public class BuddysListAdapter extends BaseAdapter {
	private final Context context; 
	/**
	 * values is null until setValues is called, and getCount reports 0 until then.
	 */
	ArrayList<BuddysListData> values;

	
	
	public ArrayList<BuddysListData> getValues() {
		return values;
	}

	public void setValues(ArrayList<BuddysListData> values) {
		this.values = values;
		notifyDataSetChanged();
	}

	public BuddysListAdapter(Context context) {
		this.context = context;
	
	}

	/**
	 * There is no bounds check, so a position outside values throws IndexOutOfBoundsException.
	 */
	public BuddysListData getBuddysListData(int position) {
		return values.get(position);  
	}

	@Override
	public int getItemViewType(int position) {
		// Splitting rows by parity makes the ListView hand an even row only a view inflated for an
		// even row. The background colour is set only at inflation, so this keeps the alternating
		// stripes right after recycling.
		return position % 2 == 0 ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Holder holder;
		if (convertView == null) {
			rowView = inflater.inflate(R.layout.buddieslistdata, parent, false);
			holder = new Holder();
			// Example: position 4 is inflated with listPart0. Because of getItemViewType, that
			// view is later reused only for positions 0, 2, 6 and so on.
			if (position % 2 == 0) {
				rowView.setBackgroundColor(rowView.getResources().getColor(R.color.listPart0));
			} else {
				rowView.setBackgroundColor(rowView.getResources().getColor(R.color.listPart1));
			}
			holder.imageView = (ImageView) rowView.findViewById(R.id.imagelist);
			holder.name = (TextView) rowView.findViewById(R.id.namelist);
			holder.age = (TextView) rowView.findViewById(R.id.agelist);
			holder.offers = (TextView) rowView.findViewById(R.id.offerlist);
			holder.distance = (TextView) rowView.findViewById(R.id.distancelist);
			holder.gender = (TextView) rowView.findViewById(R.id.genderlist);
			holder.image = (ImageView) rowView.findViewById(R.id.buddyshow);
			// Fonts are set once per inflated view. Recycled views keep them, because the holder's
			// TextViews are the same objects.
			Font.setSemiboldFont(context, holder.name);
			Font.setSemiboldFont(context, holder.age);
			Font.setSemiboldFont(context, holder.offers);
			Font.setSemiboldFont(context, holder.distance);
			Font.setSemiboldFont(context, holder.gender);
			rowView.setTag(holder);
		} else {
			rowView = convertView;
			holder = (Holder) convertView.getTag();
		}
		// The message icon is not cached in the holder, so it is looked up and its background
		// reset on every bind.
		ImageView messageicon=(ImageView)rowView.findViewById(R.id.buddymessagelist);
		messageicon.setBackgroundResource(R.drawable.messageicon);
		holder.name.setText(values.get(position).name);
		holder.age.setText(values.get(position).age);
		holder.offers.setText(values.get(position).services);
		String gendervalue=values.get(position).gender;
		try{
			String usertype=values.get(position).user_type;
			// Only the string "1" shows the buddy badge; other rows, a missing user_type among them,
			// clear it, as a recycled view may hold it.
			if("1".equals(usertype))
			{
				holder.image.setImageResource(R.drawable.buddies);
			}else
			{
				holder.image.setImageResource(0);
			}
		}catch(Exception e){
			
		}
		if(gendervalue!=null)
		{
			if(gendervalue.equals("Male")||gendervalue.equals("male")||gendervalue.equals("m\u00e4nnlich"))
		{
			gendervalue=","+context.getResources().getString(R.string.m);
		}else
		{
			gendervalue=","+context.getResources().getString(R.string.f);
		}	
		}
		holder.gender.setText(gendervalue);
		String distance_value=values.get(position).distance;
		float f_value = 0;
		try
		{
			// With no server distance, the distance comes from the row's latitude and longitude
			// against the stored "lattitude"/"longitude" preferences, falling back to GPSTracker's
			// current position. Each computed value overwrites friends_distance, which ends up
			// holding the last row bound.
			if(distance_value==null)
			{
				SharedPreferences settings = context.getSharedPreferences(Login.myprefsname, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				f_value = GPSTracker.getDistance(values.get(position).latitude, values.get(position).longitude,
						settings.getString("lattitude", GPSTracker.getInstance(context).getLatitude()+""),
						settings.getString("longitude",GPSTracker.getInstance(context).getLongitude()+""));
				editor.putFloat("friends_distance", f_value); // Storing float
				editor.commit();
			}else
			{
				// A distance that fails to parse throws into the catch below, leaving f_value at
				// 0, which is shown as 0.00 metres.
				f_value = Float.parseFloat(distance_value);
			}
			
		}catch(Exception e){
			
		}
		// Values above 1 count as kilometres. Everything else, 1 included, is multiplied by 1000
		// and shown in metres. setScale truncates with DOWN rather than rounding: 2.349 shows as
		// 2.34 km, and 0.25 shows as 250.00 metres.
		if(f_value > 1)
		{
			//distance in km..
			 BigDecimal bd = new BigDecimal(f_value);
			 BigDecimal res = bd.setScale(2, RoundingMode.DOWN);
			 holder.distance.setText(res + " "+context.getResources().getString(R.string.kmAway));
		}else
		{
			//distance in meter..
			 BigDecimal bd = new BigDecimal(f_value*1000);
			 BigDecimal res = bd.setScale(2, RoundingMode.DOWN);
			 holder.distance.setText(res + " "+context.getResources().getString(R.string.meterAway));
		}
		
		String image_path = values.get(position).profile_image;
		// A null profile_image is treated like an empty one and shows the bundled profile_img.
		if(image_path == null)
			image_path = "";
		if (!image_path.equals(""))
		{
			Picasso.with(context).load(image_path).into(holder.imageView);
		}else
		{
			holder.imageView.setImageResource(R.drawable.profile_img);
		}
		
		return rowView;
	}

	@Override
	public int getCount() {
		return values == null ? 0 : values.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId carry no data; callers read rows through getBuddysListData.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Holds the row's views and is stored as the row's tag, so findViewById runs only when a row
	 * is first inflated.
	 */
	public class Holder {
		ImageView imageView;
		TextView name;
		TextView age;
		TextView offers;
		TextView distance;
		TextView gender;
		ImageView image;
	}
}
