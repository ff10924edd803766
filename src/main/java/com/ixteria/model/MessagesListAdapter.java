/*
 * Binds conversation summaries from MessagesListData into the messageslistdata layout. Each row
 * shows the other party's name and image, chosen by comparing sender_id with the stored user_id,
 * and the last message. A count of "0" shows the time or date in grey in the right slot. Any other
 * count shows the unread count in red over a background icon. Rows alternate background colours
 * using parity view types, and recycled rows reuse a cached Holder tag.
 */
package com.ixteria.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixteria.Login;
import com.ixteria.base.Font;
import com.elrevio.namaste.R;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MessagesListAdapter extends BaseAdapter {
	private final Context context; 
	/**
	 * Null until setValues; getCount treats null as an empty list.
	 */
	ArrayList<MessagesListData> values;


	public MessagesListAdapter(Context context) {
		this.context = context;
	}

	public ArrayList<MessagesListData> getValues() {
		return values;
	}

	public void setValues(ArrayList<MessagesListData> values) {
		this.values = values;
		// Invalidating before the change notice makes attached lists drop their current state
		// before rebinding with the new list.
		notifyDataSetInvalidated();
		notifyDataSetChanged();
	}

	public MessagesListData getMessagesListData(int position) {
		return values.get(position);  
	}

	@Override
	public int getItemViewType(int position) {
		return position % 2 == 0 ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView;
		LayoutInflater inflater;
		Holder holder;
		if (convertView != null) {
			rowView = convertView;
			holder = (Holder) convertView.getTag();
		} else {
			holder = new Holder();
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.messageslistdata, parent, false);
			// The stripe colour is fixed at inflation; getItemViewType keeps recycled views on
			// rows of the same parity.
			if (position % 2 == 0) {
				rowView.setBackgroundColor(rowView.getResources().getColor(R.color.listPart0));
			} else {
				rowView.setBackgroundColor(rowView.getResources().getColor(R.color.listPart1));
			}
			holder.messages_imagelist = (ImageView) rowView.findViewById(R.id.messages_imagelist);
			holder.messages_messageicon = (TextView) rowView.findViewById(R.id.messages_messageicon);
			holder.name = (TextView) rowView.findViewById(R.id.message_namelist);
			holder.message = (TextView) rowView.findViewById(R.id.message_content);
			holder.messages_messageiconback = (ImageView) rowView.findViewById(R.id.messages_messageiconback);
			Font.setSemiboldFont(context,  holder.name);
			Font.setRegularFont(context,  holder.message);
			rowView.setTag(holder);
		
		}

		// user_id is read from preferences on every bind and defaults to "".
		SharedPreferences sPreference =  context.getSharedPreferences(Login.myprefsname,Context.MODE_PRIVATE);
		String user_id = sPreference.getString("user_id","");
		String image_path;
		// show the other party of the conversation
		if(user_id.equals(values.get(position).sender_id) ){
			holder.name.setText(values.get(position).receiver_name);
			image_path = values.get(position).receiver_image;
			if(image_path == null){
				image_path = "";
			}
		}
		else{
			holder.name.setText(values.get(position).sender_name);
			image_path = values.get(position).sender_image;
			if(image_path == null){
				image_path = "";
			}
		}

		if(!image_path.equals(""))
		{
			Picasso.with(context).load(image_path).into(holder.messages_imagelist);
		}else
		{
			holder.messages_imagelist.setImageResource(R.drawable.profile_img);
		}
		holder.message.setText(values.get(position).message);

		Calendar calendar = Calendar.getInstance();
		// time must be a decimal string of epoch milliseconds. A non-numeric or null value throws
		// out of getView.
		long unixtime = Long.parseLong(values.get(position).time);

		calendar.setTimeInMillis(unixtime);

		String hr = calendar.get(Calendar.HOUR_OF_DAY)+"";
		String min = calendar.get(Calendar.MINUTE)+"";

		// Only minutes are padded: 9 hours and 5 minutes becomes 9:05, not 09:05.
		if(Integer.parseInt(min)<10){
			min = "0"+min; 
		}
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
		String formattedDate = df.format(calendar.getTime());
		// The message day and today are compared as dd-MM-yyyy strings in the device's default
		// time zone.
		String current = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
		
		// count is compared as text, so "00" or a null count does not take this branch; a null
		// count throws.
		if(values.get(position).count.equals("0")){

			holder.messages_messageicon.setBackgroundResource(0);
			holder.messages_messageicon.setTextColor(context.getResources().getColor(R.color.grey));
			holder.messages_messageiconback.setVisibility(View.GONE);
			// Today's messages show hour and minute; older ones show the full dd-MM-yyyy date.
			if(current.equals(formattedDate)){
				holder.messages_messageicon.setText(hr+":" +min+" "+context.getResources().getString(R.string.am));
			}
			else{
				holder.messages_messageicon.setText(formattedDate);
			}
		}
		else{
			// Unread rows make the icon background visible. Read rows hide it again, which clears
			// it from recycled views.
			holder.messages_messageiconback.setVisibility(View.VISIBLE);
			holder.messages_messageicon.setText(values.get(position).count);
			holder.messages_messageicon.setTextColor(context.getResources().getColor(R.color.red));
		}

		return rowView;
	}

	@Override
	public int getCount() {
		return values != null ? values.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId carry no data; callers use getMessagesListData.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}	

	/**
	 * Views cached per inflated row and kept as its tag.
	 */
	class Holder {
		ImageView messages_imagelist;
		ImageView messages_messageiconback;
		TextView messages_messageicon;
		TextView name;
		TextView message;
	}

}
