/*
 * Adapts a caller-owned list of Message objects to chat rows. getView inflates chat_item only when
 * no recycled row is offered, then fills the text and time. It places and colours the bubble by
 * comparing each sender with the user_id read from the shared preferences once, in the
 * constructor, so a change of account needs a new adapter.
 */
package com.ixteria;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixteria.base.Font;
import com.elrevio.namaste.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Rows of one chat. The list is the caller's own, so messages it adds show after
 * notifyDataSetChanged. Own messages sit on the right, the partner's on the left.
 */
public class ChatAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<Message> messages;
	private final String user_id;

	public ChatAdapter(Context context, ArrayList<Message> messages) {
		this.context = context;
		this.messages = messages;
		SharedPreferences settings = context.getSharedPreferences(Login.myprefsname,
				Context.MODE_PRIVATE);
		// A missing user_id gives the default, which equals no non-empty sender_id, so every row
		// then shows as the partner's.
		user_id = settings.getString("user_id", "");
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as id, so ids shift when messages are inserted before others.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.chat_item, parent, false);
			// Only a freshly inflated row gets the font; recycled rows keep the one set when they
			// were inflated.
			Font.setRegularFont(context, (TextView) row.findViewById(R.id.chat_message));
		}
		Message message = messages.get(position);
		// equals is called on user_id, so a null sender_id simply counts as the partner's.
		boolean own = user_id.equals(message.sender_id);
		TextView text = (TextView) row.findViewById(R.id.chat_message);
		TextView time = (TextView) row.findViewById(R.id.chat_time);
		text.setText(message.msg);
		time.setText(formatTime(message.time));
		LinearLayout bubble = (LinearLayout) row.findViewById(R.id.chat_bubble);
		// Gravity and colour are set on every call because a recycled row may still carry the
		// other side's settings.
		bubble.setGravity(own ? Gravity.RIGHT : Gravity.LEFT);
		bubble.setBackgroundColor(context.getResources().getColor(
				own ? R.color.ownMessage : R.color.otherMessage));
		return row;
	}

	/** Epoch milliseconds shown as HH:mm; any other text is shown as it came. */
	private String formatTime(String time) {
		try {
			// Long.parseLong throws NumberFormatException for null as well as for non-numeric
			// text, so both reach the catch. The hour and minute are taken in the device's default
			// time zone.
			return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(Long.parseLong(time)));
		} catch (NumberFormatException e) {
			return time == null ? "" : time;
		}
	}
}
