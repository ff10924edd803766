/*
 * Runs a one-to-one chat screen with the user given by the receiverId extra. onCreate picks which
 * input panel to show from the stored user type and loads the message history synchronously. Only
 * then does it open a Socket.IO connection, whose onConnect announces the stored user id as
 * newUser, so messages and adapter exist before any incoming message is appended. Sending emits
 * the text with the token, the position and the receiver, then appends it locally. Incoming events
 * are appended when they come from this receiver; otherwise they raise a notification.
 */
package com.ixteria;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixteria.base.BaseActivity;
import com.ixteria.base.Font;
import com.ixteria.data.Get_Data;
import com.ixteria.data.Peoplesdata;
import com.ixteria.gcm.GcmBroadcastReceiver;
import com.elrevio.namaste.R;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketClient extends BaseActivity  implements IOAcknowledge{
	/**
	 * Replaced on each reconnect; send, pause and destroy all act on the current instance.
	 */
	SocketIO socket = null;
	EditText edt;
	ChatAdapter adapter;
	ListView list;
	ArrayList<Message> messages;
	String user_id;
	String receiverId = "";
	String socketurl;
	/**
	 * Static, so its value comes from outside this class; listChatMessages compares it with the
	 * user's own type.
	 */
	public static String receiverType = "";
	SharedPreferences sharedpreferences;
	Boolean isConnected=false;
	String chatId;
	LinearLayout message_layout, premium_layout;

	/**
	 * Acknowledgement passed with each sendMessage emit; it only logs.
	 */
	public void ack(Object... arg0) {
		System.out.println("got response");
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_view);
		message_layout = (LinearLayout)findViewById(R.id.message_layout);
		premium_layout = (LinearLayout)findViewById(R.id.premium_layout);
		TextView msgWith = (TextView) findViewById(R.id.msgWith);
		edt = (EditText) findViewById(R.id.text);
		Button send = (Button) findViewById(R.id.send);
		Button premium = (Button) findViewById(R.id.premium);
		list = (ListView) findViewById(R.id.list);
		TextView friendName = (TextView)findViewById(R.id.name);
		Font.setRegularFont(getApplicationContext(), msgWith);
		Font.setBoldFont(getApplicationContext(), friendName);
		Font.setBoldFont(getApplicationContext(), send);
		sharedpreferences = getSharedPreferences(Login.myprefsname,MODE_PRIVATE);
		String user_type = sharedpreferences.getString("user_type","0");
		// Type 1 gets the message panel at once; other types start with both panels hidden until
		// the history or the Playservices listener reveals one.
		if(user_type.equals("1")){
			message_layout.setVisibility(View.VISIBLE);
	    	premium_layout.setVisibility(View.INVISIBLE);
		}
		else{
			message_layout.setVisibility(View.GONE);
	    	premium_layout.setVisibility(View.GONE);
		}
		Intent in = getIntent();
		receiverId = in.getStringExtra("receiverId");
		String friend = in.getStringExtra("friend");
		friendName.setText(" "+friend);
		socketurl = getResources().getString(R.string.PORT);
		System.out.println(socketurl);
		String filter = "/discussions";
		// For example, receiverId 42 at 12.5, 77.25 gives
		// /discussions?user_id=42&latitude=12.5&longitude=77.25.
		filter = filter + "?user_id="+ receiverId +"&latitude="+Double.toString(GPSTracker.getInstance(this).getLatitude()) +"&longitude="+Double.toString(GPSTracker.getInstance(this).getLongitude());
		listChatMessages(filter);
		connectToServer();
		
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					String newMsg = edt.getText().toString().trim();
					// Parsing as HTML and converting back to a string drops the markup, so tags
					// the user types are not sent as typed.
					Spanned sp = Html.fromHtml(newMsg);
					newMsg = sp + "";
					JSONObject json_data = new JSONObject();
					try {
						json_data.put("api_key", sharedpreferences.getString("user_token", ""));
						json_data.put("latitude",GPSTracker.getInstance(SocketClient.this).getLatitude());
						json_data.put("longitude",GPSTracker.getInstance(SocketClient.this).getLongitude());
						json_data.put("message",newMsg);
						json_data.put("receiverId",receiverId);
						json_data.put("chatId",chatId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The emit happens even for empty text, while sendMessage skips showing it
					// locally when the trimmed text is empty.
					if (socket.isConnected()) {
						System.out.println(socket);
						socket.emit("sendMessage", SocketClient.this,json_data);
						sendMessage(newMsg);
					}
					else {
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.socketConnectionFailed), Toast.LENGTH_LONG).show();
						// On a closed socket the message is dropped, not queued, and a fresh
						// connection is opened for the next try.
						socket.disconnect();
						connectToServer();
					}
				}
			});
		
		Playservices.setListner(new Playservices.PlayservicesListner() {
	      	  public void onComplete(boolean value) {
	      		  // Only a true result unlocks the message panel; false leaves the panels as they
	      		  // are.
	      		  if (value){
		      		  message_layout.setVisibility(View.VISIBLE);
		      		  premium_layout.setVisibility(View.INVISIBLE);
	      		  }
	      	  }
	   });
		
		premium.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), Playservices.class);
				startActivity(i);
		    }
		});
		
	}

	@SuppressWarnings("unchecked")
	void listChatMessages(String url) {
		Get_Data task = new Get_Data(SocketClient.this);
		try {
			if (isNetworkAvailable()) {
				try {
					// Waits with no timeout. A null result throws once the list reads it, and the
					// catch turns that into the server toast.
					messages = (ArrayList<Message>) task.execute(url,"listChat").get();
					// The adapter is set for an empty history too, so the first message has a list.
					adapter = new ChatAdapter(getApplicationContext(),messages);
					list.setAdapter(adapter);
					// With no history, both panels keep the visibility set in onCreate.
					if (!messages.isEmpty()) {
						String user_type = sharedpreferences.getString("user_type", "");
						// A type 0 user gets the message panel only for a receiver of the same
						// type, and the premium panel otherwise. Other user types get the message
						// panel, and a receiver in the blocked list hides both panels whatever the
						// type.
						if(user_type.equals("0")){
							if(receiverType.equals(user_type)){
								message_layout.setVisibility(View.VISIBLE);
							}
							else
								premium_layout.setVisibility(View.VISIBLE);
						}
						else
							message_layout.setVisibility(View.VISIBLE);
						if(Peoplesdata.blocked_users.contains(receiverId)){
							message_layout.setVisibility(View.GONE);
							premium_layout.setVisibility(View.GONE);
						}
					}
				} catch(Exception e) {
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.serverNotResponding), Toast.LENGTH_SHORT).show();
				}
			}
			else
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.NoInternet), Toast.LENGTH_SHORT).show();
		}catch(Exception e){
			
		}
	}
	
	public void connectToServer() {
		try {
			socket = new SocketIO(socketurl);
			socket.connect(new IOCallback() {
				public void onMessage(JSONObject json, IOAcknowledge ack) {
				}
				public void onMessage(String data, IOAcknowledge ack) {
					
				}

				public void onError(SocketIOException arg0) {
					arg0.printStackTrace();
					// Only an error whose message ends in "+0" disconnects and builds a new
					// SocketIO with this same callback; other errors are just printed.
					if (arg0.getMessage().endsWith("+0")) {
						socket.disconnect();
						try {
							socket = new SocketIO(socketurl, this);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}
				}
				public void onDisconnect() {
				}

				public void onConnect() {
					user_id = sharedpreferences.getString("user_id", "");
					// Sent on every connect, including after a rebuild, and identifies this socket
					// by the stored user id.
					socket.emit("newUser", user_id);
				}

				// Every event name goes through this handler, and each is parsed as msg.success
				// with an unreadCount and a message object; any missing field throws, and the
				// error is only printed.
				public void on(String event, IOAcknowledge ack, Object... args) {
					String json = args[0].toString();
					try {
						JSONObject obj = new JSONObject(json);
						JSONObject success = obj.getJSONObject("msg").getJSONObject("success");
						String count = success.getString("unreadCount");
						JSONObject message = success.getJSONObject("message");
						String text = message.getString("message");
						String sender_id = message.getString("sender_id");
						String sender_image = message.getString("sender_image");
						String sender_name = message.getString("sender_name");
						String time = message.getString("time");
						Message msgObj = new Message();
						msgObj.msg = text;
						msgObj.sender_id = sender_id;
						msgObj.sender_image = sender_image;
						msgObj.time = time;
						// A message from this conversation's receiver, and not from this user, is
						// appended. Anything else, this user's own messages included, becomes a
						// notification with the unread count.
						if (!sender_id.equals(sharedpreferences.getString("user_id", "")) && sender_id.equals(receiverId))
							addNewMessage(msgObj);
						else {
							GcmBroadcastReceiver gcmReceiver = new GcmBroadcastReceiver();
							gcmReceiver.sendNotification(text,sender_name,count,getApplicationContext());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("deprecation")
	public void onPause() {	
		// The activity finishes whenever it is paused, so leaving the screen ends the chat and a
		// new launch is needed to reconnect.
		if (socket.isConnected())
			socket.disconnect();
		finish();
		super.onPause();
	}
	
	public void sendMessage(final String newMsg) {
		// Posted to the UI thread because it changes the edit text; an empty string does nothing.
		runOnUiThread(new Runnable() {
			public void run() {
				if (newMsg.length() > 0) {
					try {
						edt.setText("");
						Message msgObj = new Message();
						msgObj.sender_image = sharedpreferences.getString("user_image", "");
						msgObj.sender_id = sharedpreferences.getString("user_id","");
						String timeStamp = System.currentTimeMillis()+"";
						msgObj.time = timeStamp;
						msgObj.msg = newMsg;
						addNewMessage(msgObj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Socket callbacks may arrive off the main thread, so the list change and refresh are posted
	 * to the UI thread. The selection then moves to the last item, for example index 4 after the
	 * fifth message.
	 */
	void addNewMessage(final Message m) throws Exception {
		runOnUiThread(new Runnable() {
			public void run() {
					messages.add(m);
					adapter.notifyDataSetChanged();
					list.setSelection(list.getAdapter().getCount() - 1);
			}
		});
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity without calling the superclass, and the method returns false
		// for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}
	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		if (socket.isConnected()) {
			socket.disconnect();
		}
		super.onDestroy();
	}

}
