/*
 * Opens a chat with the other party of a tapped message row, hiding the unread badge and clearing
 * the stored unread count on the way. The signed-in user_id from shared preferences decides which
 * side of the message is the other party, and that party's id and name go to SocketClient as
 * extras.
 */
package com.ixteria.tabs;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import com.ixteria.Login;
import com.ixteria.MainList;
import com.ixteria.SocketClient;
import com.ixteria.model.MessagesListAdapter;
import com.ixteria.model.MessagesListData;

public class MessageListFragment extends BaseListViewFragment 
{
	SharedPreferences sPreference;
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{		
		MessagesListData messageData = ((MessagesListAdapter)getListAdapter()).getMessagesListData(position);

		
		sPreference = getActivity().getSharedPreferences(Login.myprefsname, Context.MODE_PRIVATE);	
		MainList.badge.setVisibility(View.INVISIBLE);
		
		String user_id = sPreference.getString("user_id", "");	
		String receiverId;
		String friendsname;
		if(user_id.equals(messageData.sender_id))
		{
			receiverId = messageData.receiver_id;
			friendsname = messageData.receiver_name;
		}
		else
		{
			receiverId = messageData.sender_id;
			friendsname = messageData.sender_name;
		}

		String num = sPreference.getString("message_count", "");
		if(!num .isEmpty() )
		{
			int count = Integer.parseInt(num);
			// Rows 0 to count-1 count as unread; with a count of 3, tapping row 0, 1 or 2 cancels
			// notification id 1.
			if(position <= count-1) 
			{
				NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(1);
			}
		}
		
		SharedPreferences.Editor editor = sPreference.edit();
		// Storing an empty count makes later taps skip the check above until a new count is saved.
		editor.putString("message_count", "");		
		editor.commit();
				
		Intent i = new Intent(getActivity(), SocketClient.class);
		i.putExtra("receiverId", receiverId);
		i.putExtra("friend", friendsname);				    		 			        		
		startActivity(i);
	}
}
