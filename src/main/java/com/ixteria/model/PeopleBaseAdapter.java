package com.ixteria.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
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
 * Binds PeopleListData rows into the peoplelistdata layout. Each row shows name, age, profile
 * status, a gender suffix, a distance label, a profile image and, for buddies, a badge. setValues
 * swaps the whole list and refreshes the view. Recycled rows reuse a cached Holder tag, with
 * stripe colours kept per parity view type. Preferences and one editor are opened once in the
 * constructor. Distances missing from a row are computed from coordinates, and each computed value
 * is written through that shared editor.
 */
public class PeopleBaseAdapter extends BaseAdapter {
	private final Context context; 
	ArrayList<PeopleListData> values;
	/**
	 * settings supplies the stored location. editor is created once and reused, with one commit
	 * per computed distance.
	 */
	SharedPreferences settings;
	SharedPreferences.Editor editor; 

	public ArrayList<PeopleListData> getValues() {
		return values;
	}

	public void setValues(ArrayList<PeopleListData> values) {
		this.values = values;
		notifyDataSetChanged();
	}

	public PeopleBaseAdapter(Context context) {
		this.context = context;
		settings = context.getSharedPreferences(Login.myprefsname, Context.MODE_PRIVATE);
		editor = settings.edit();
	}

	public PeopleListData getPeopleListData(int position) {
		// There is no bounds check; an out-of-range position throws.
		return values.get(position);  
	}

	@Override
	public int getItemViewType(int position) {
		// Parity view types keep a recycled view on rows with the same stripe colour, which is set
		// only at inflation.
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
			rowView = inflater.inflate(R.layout.peoplelistdata, parent, false);
			if (position % 2 == 0) {
				rowView.setBackgroundColor(rowView.getResources().getColor(R.color.listPart0));
			} else {
				rowView.setBackgroundColor(rowView.getResources().getColor(R.color.listPart1));
			}
			holder = new Holder();
			holder.imageView = (ImageView) rowView.findViewById(R.id.imagelist);
			holder.name = (TextView) rowView.findViewById(R.id.namelist);
			holder.age = (TextView) rowView.findViewById(R.id.agelist);
			holder.status = (TextView) rowView.findViewById(R.id.statuslist);
			holder.distance = (TextView) rowView.findViewById(R.id.distancelist);
			holder.gender = (TextView) rowView.findViewById(R.id.genderlist);
			holder.image= (ImageView)rowView.findViewById(R.id.buddyshow);
			rowView.setTag(holder);
		} else {
			rowView = convertView;
			holder = (Holder) convertView.getTag();
		}
		// Fonts are applied on every bind, recycled rows included, unlike BuddysListAdapter, which
		// sets them only at inflation.
		Font.setSemiboldFont(context, holder.name);
		Font.setSemiboldFont(context, holder.age);
		Font.setRegularFont(context, holder.status);
		Font.setRegularFont(context, holder.distance);
		Font.setSemiboldFont(context, holder.gender);
		// In this layout the message icon is an ImageButton, looked up again on each bind.
		ImageButton messageicon=(ImageButton)rowView.findViewById(R.id.peoplemessagelist);
		messageicon.setBackgroundResource(R.drawable.messageicon);
		// The trailing comma separates the name from the age that follows it.
		holder.name.setText(values.get(position).name+",");
		holder.age.setText(values.get(position).age);
		holder.status.setText(values.get(position).profile_status);
		String gendervalue=values.get(position).gender;
		try{
			String usertype=values.get(position).user_type;
			// Non-buddy rows, a missing user_type among them, clear the badge so a recycled view
			// does not keep it.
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
			// The stored "lattitude"/"longitude" preferences win, and GPSTracker's current
			// position is used only as their default. A parse or lookup failure leaves f_value at
			// 0.
			if(distance_value==null)
			{
				//calculation
				f_value = GPSTracker.getDistance(values.get(position).latitude, values.get(position).longitude,
						settings.getString("lattitude", GPSTracker.getInstance(context).getLatitude()+""),
						settings.getString("longitude",GPSTracker.getInstance(context).getLongitude()+""));
				editor.putFloat("friends_distance", f_value); // Storing float
				editor.commit();
				
			}else
			{
				f_value = Float.parseFloat(distance_value);
			}
		}catch(Exception e){
			
		}
		// Above 1 is shown in kilometres, otherwise in metres after multiplying by 1000, truncated
		// to two places: 3.258 shows as 3.25 km, 0.5 as 500.00 metres, and exactly 1 as 1000.00
		// metres.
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
		if(image_path == null)
			image_path = "";
		if (!image_path.equals(""))
		{
			// The placeholder fills the view while Picasso loads, so a recycled row does not keep
			// showing the previous person's image.
			Picasso.with(context).load(image_path).placeholder(R.drawable.profile_img).into(holder.imageView);
		}else
		{
			holder.imageView.setImageResource(R.drawable.profile_img);
		}
		return rowView;
	}

	@Override
	public int getCount() {
		// Reports 0 until setValues provides a list.
		return values == null ? 0 : values.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * View cache attached as the row's tag at inflation.
	 */
	public class Holder {
		ImageView imageView;
		TextView name;
		TextView age;
		TextView status;
		TextView distance;
		TextView gender;
		ImageView image;
	}
}
