/*
 * Turns incoming Google Cloud Messaging broadcasts into status-bar notifications for the logged-in
 * user. onReceive classifies each intent with GoogleCloudMessaging.getMessageType. It drops chat
 * messages whose receiverId is not the stored user_id, passes the text, sender name and unread
 * count to sendNotification, and then copies the count onto MainList's static badge.
 * sendNotification plays the default sound and builds a notification that opens MainList on tab 2.
 * It also refreshes the message tab if it is on screen, saves the count under message_count and
 * posts with one fixed id. Exceptions in onReceive are caught and dropped without logging.
 */
package com.ixteria.gcm;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.view.View;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixteria.Login;
import com.ixteria.MainList;
import com.ixteria.model.MessagesListAdapter;
import com.elrevio.namaste.R;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	NotificationManager mNotificationManager;
	Context ctx;
	int id=1;
	MessagesListAdapter msgAdapter;
	String url="";
	/**
	 * notifyID never changes, so each post replaces the notification already showing instead of
	 * stacking a new one.
	 */
	int notifyID = 1;
	SharedPreferences sharedPreference;

	@Override
	public void onReceive(Context context, Intent intent) {
		ctx=context;
		// This preferences file holds the logged-in user's user_id, which decides whether a chat
		// message is shown at all.
		sharedPreference = ctx.getSharedPreferences(Login.myprefsname, Context.MODE_PRIVATE);

		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		try{
			String messageType = gcm.getMessageType(intent);
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// Both server-side event types post with an empty sender name and an empty count,
				// which shows no number on the notification.
				sendNotification("Send error: ","","",ctx);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				sendNotification("Deleted messages on server: ","","",ctx);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)){
				// The default "" makes the check fail when no user is stored. A missing receiverId
				// throws here, and the outer catch drops the message.
				if(extras.get("receiverId").equals(sharedPreference.getString("user_id", "")))
				{
					// Concatenating with "" turns each extra into a String, so an absent extra
					// arrives as the text "null".
					sendNotification(extras.get("message")+"",extras.get("senderName")+"",extras.get("messageCount")+"",ctx);
					try{
						// MainList.badge is a static view. If it is null or unusable, the inner
						// catch keeps the failure silent, and the notification has already been
						// posted.
						MainList.badge.setVisibility(View.VISIBLE);
						MainList.badge.setText(""+extras.get("messageCount")+"");
					}catch(Exception e){
					}
				}
			}
		}catch(Exception e){
		}
	}


	/**
	 * The count must be empty or a decimal integer: empty gives number 0, and any other text
	 * throws from parseInt before anything is posted.
	 */
	public void sendNotification(String msg,String name,String count,Context ctx) {
		mNotificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		try 
		{
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(ctx, notification);
			r.play();
		} catch (Exception e) 
		{
			e.printStackTrace();
		}

		Intent intent = new Intent(ctx, MainList.class);
		// SINGLE_TOP lets an existing MainList at the top of the stack receive the intent instead
		// of a second instance being created.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("selected_tab", "2");
		// The tab choice goes both into the intent extra and into MainList's static field.
		MainList.tabposition = 2;

		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, 0);

		Bitmap myLogo=null;

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(ctx)
				.setSmallIcon(R.drawable.message_noti)
		.setContentTitle(name)
		.setLargeIcon(myLogo)
		.setContentText(msg)
		.setNumber(count.isEmpty() ? 0 : Integer.parseInt(count))
		.setAutoCancel(true);

		
		  try {

			  ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

		  // This reads the top activity of the foremost running task. Any failure, such as an
		  // empty task list, is dropped, and only the on-screen refresh is skipped.
		  ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
		  
		  // refresh the message tab when it is currently on screen
		  if(componentInfo.getClassName().equals("com.ixteria.MainList")&&MainList.tabvalue.equals("message")){
			  MainList.self.openTab3();
		  }
		            } catch (Exception e) {}
		  

		sharedPreference = ctx.getSharedPreferences(Login.myprefsname,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreference.edit();
		// The raw count string is saved even when it is empty, so message_count mirrors the last
		// notification.
		editor.putString("message_count", count);
		editor.commit();
		
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(notifyID, mBuilder.build());
		mBuilder.setAutoCancel(true);
	}
}
