/*
 * Shows one other user's profile and lets the viewer block or unblock that user, send them a first
 * message, or open the premium screen. setData must supply a PeopleListData before onCreateView
 * runs, because several reads of peopleData there sit outside any try block. onCreateView fills
 * the views, starts an address lookup for the user's coordinates, formats the distance and wires
 * the click and Playservices listeners. Block state is kept in the static
 * Peoplesdata.blocked_users list, which is shared with other screens. The SharedPreferences file
 * opened with Login.myprefsname supplies the viewer's user_type and the chat URL, and receives
 * friend_id.
 */
package com.ixteria.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixteria.GPSTracker;
import com.ixteria.Login;
import com.ixteria.Playservices;
import com.ixteria.SocketClient;
import com.ixteria.base.BaseFragment;
import com.ixteria.base.Font;
import com.ixteria.data.Blocked_user;
import com.ixteria.data.Peoplesdata;
import com.ixteria.data.Post_Data;
import com.ixteria.model.PeopleListData;
import com.elrevio.namaste.R;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class ProfileUserFragment extends BaseFragment {
	PeopleListData peopleData;
	TextView friend_age,friend_distance,friend_statushead;
	TextView friend_status;
	TextView friend_lookingfor;
	LinearLayout servicelayout;
	TextView friend_interest;
	TextView friend_place;
	TextView friend_gender;
	TextView friend_username;
	Button blockButton;
	TextView services,textIntrst,textLook;
	ImageView friend_image;
	Button premium;
	ImageView genderIcon;
	SharedPreferences.Editor editor ;
	SharedPreferences sharedpreferences;
	Button sendMessage;
	EditText message;
	View messageView;
	LinearLayout premium_layout;
	String BLOCK = "Block";
	String UNBLOCK = "UnBlock";
	/**
	 * Picks the endpoint path built in the block listener. Any value other than USERTYPEPEOPLE
	 * switches it from /peopleAroundMe to /buddiesAroundMe.
	 */
	int userType =PeopleListData.USERTYPEPEOPLE;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.profile_user_view, container, false);
		// This is the same preferences file Login names, so keys such as user_type and URL are
		// read from what was stored there.
		sharedpreferences = getActivity().getSharedPreferences(Login.myprefsname, Context.MODE_PRIVATE);
		editor= sharedpreferences.edit();
		
		friend_image =(ImageView)rootView.findViewById(R.id.friend_image);
		friend_age =(TextView)rootView.findViewById(R.id.friend_age);

		friend_statushead =(TextView)rootView.findViewById(R.id.friend_statushead);
		friend_status =(TextView)rootView.findViewById(R.id.friend_status);
		friend_lookingfor =(TextView)rootView.findViewById(R.id.friend_lookingfor);
		servicelayout =(LinearLayout)rootView.findViewById(R.id.servicelayout);
		services =(TextView)rootView.findViewById(R.id.services_offering);
		friend_interest =(TextView)rootView.findViewById(R.id.friend_interest);
		friend_place =(TextView)rootView.findViewById(R.id.friend_place);
		friend_gender =(TextView)rootView.findViewById(R.id.friend_gender);
		friend_username =(TextView)rootView.findViewById(R.id.friend_username);
		friend_distance	 =(TextView)rootView.findViewById(R.id.friend_distance);
		genderIcon =(ImageView)rootView.findViewById(R.id.gender_icon);
		blockButton =(Button)rootView.findViewById(R.id.block_button);
		sendMessage =(Button)rootView.findViewById(R.id.sendMessage);
		messageView =rootView.findViewById(R.id.friend_message_block);
		message = (EditText) rootView.findViewById(R.id.writeMessage);
		premium_layout =(LinearLayout)rootView.findViewById(R.id.premium_layout);
		textIntrst = (TextView)rootView.findViewById(R.id.textInterest);
		textLook = (TextView)rootView.findViewById(R.id.textLook);
		premium = (Button)rootView.findViewById(R.id.premium);
		// An exception in this block, such as a null looking_for, is printed and skipped. In that
		// case friend_id may not be stored, and the rest of the screen is still built.
		try{
				friend_status.setText(peopleData.profile_status);
				friend_statushead.setText(peopleData.name+"'s status");
				// Only these three exact server values map to localized text. Any other value
				// leaves the field blank.
				if(peopleData.looking_for.equals("male & female")){
					friend_lookingfor.setText(getResources().getString(R.string.maleFemale)); 
				}else if(peopleData.looking_for.equals("male")){
					friend_lookingfor.setText(getResources().getString(R.string.maleGer));
				}else if(peopleData.looking_for.equals("female")){
					friend_lookingfor.setText(getResources().getString(R.string.femaleGer));
				}else{
					friend_lookingfor.setText("");
				}
				friend_interest.setText(peopleData.interests);
				
				// commit writes synchronously, so friend_id holds this user's id once onCreateView
				// goes on.
				editor.putString("friend_id",peopleData.id);
				editor.commit();
			}catch (Exception ex){
				System.out.println(ex);
			}
		
		Font.setRegularFont(getActivity(), friend_age);
        Font.setRegularFont(getActivity(), friend_distance);
        Font.setBoldFont(getActivity(), friend_username);
        Font.setSemiboldFont(getActivity(), blockButton);
        Font.setRegularFont(getActivity(), friend_interest);
        Font.setRegularFont(getActivity(), friend_lookingfor);
        Font.setRegularFont(getActivity(), textIntrst);
        Font.setRegularFont(getActivity(), textLook);
        Font.setRegularFont(getActivity(), friend_gender);
        Font.setRegularFont(getActivity(), friend_place);
        Font.setBoldFont(getActivity(), premium);
        setpremium();
        
        // For a user_type "1" profile, messaging is shown only when the viewer's stored user_type
        // is also "1". Otherwise the premium and message views keep their layout visibility. Any
        // other profile type shows messaging straight away. The blocked check further down can
        // hide both again.
        if(peopleData.user_type.equals("1")){
        	
        	if(sharedpreferences.getString("user_type", "0").equals("1")){
    		
    		premium_layout.setVisibility(View.INVISIBLE);
    		messageView.setVisibility(View.VISIBLE);
    	}
        	
        	servicelayout.setVisibility(View.VISIBLE);
        	services.setText(peopleData.services);
        }else{
        	premium_layout.setVisibility(View.INVISIBLE);
    		messageView.setVisibility(View.VISIBLE);
        }
    	
		String profileImage = peopleData.profile_image;
		// An empty image URL skips Picasso, so the layout's default image stays.
		if(!profileImage.equals(""))Picasso.with(getActivity()).load(profileImage).into(friend_image);
        
		try {
			// The Location carries only the parsed coordinates and an empty provider. A bad
			// latitude or longitude string throws into the catch, which shows addressNotFound.
			// Otherwise the listener fills friend_place later with the looked-up address.
			Location location = new Location("");
			location.setLatitude(Double.parseDouble(peopleData.latitude));
			location.setLongitude(Double.parseDouble(peopleData.longitude));
			GPSTracker gps = GPSTracker.getInstance(getActivity());
			gps.setOnAddressUpdateListener(new GPSTracker.OnAddressUpdateListener() {
				@Override
				public void onAddressUpdate(String address) {
					friend_place.setText(address);
				}
			}, location);       	
        }catch(Exception ex){
        	// If even the fallback text fails, the method returns early, so gender, distance and
        	// all click listeners are left unset.
        	try{
        		ex.printStackTrace();
	        	friend_place.setText(getResources().getString(R.string.addressNotFound));
        	}catch(Exception e){
        		System.out.println(e);
        		return rootView;
       	 	}
        }
        
        String gender=""; 
        String distancekm;
        try{
	        gender = peopleData.gender;
	    	// Only these three spellings count as male. Any other value, including empty, is shown
	    	// as female. A null gender throws and returns from the catch below.
	    	if ((gender.equals("Male")) || (gender.equals("male")) || (gender.equals("m\u00e4nnlich"))) {
				gender = getResources().getString(R.string.male);
				Drawable d = getResources().getDrawable(R.drawable.location);
				genderIcon.setImageDrawable(d);
			} else {
				gender = getResources().getString(R.string.female);
				Drawable d = getResources().getDrawable(R.drawable.icon);
				genderIcon.setImageDrawable(d);
			}
	    	
        	friend_gender.setText(gender);
        	friend_age.setText(peopleData.age);
        	friend_username.setText(peopleData.name);
        	// A blocked user hides both messaging and premium, whatever the user_type branch above
        	// chose. The button then offers unblock.
        	if(Peoplesdata.blocked_users.contains(peopleData.id)){
        		messageView.setVisibility(View.INVISIBLE);
        		premium_layout.setVisibility(View.INVISIBLE);
            	blockButton.setText(getResources().getString(R.string.unblock));
        	}else{
        		blockButton.setText(getResources().getString(R.string.block));
        	}    	
        	friend_distance.setText(getResources().getString(R.string.noDistance));       	
            distancekm = peopleData.distance;
            // A null distance falls back to the stored friends_distance float, with 0 as the
            // default. That turns into text such as "0.0", which then shows as 0.00 metres.
            if(distancekm==null)distancekm=""+sharedpreferences.getFloat("friends_distance",0);
        }catch(Exception ex){
        	System.out.println(ex);
        	return rootView;
        }
        // An unparseable distance keeps the noDistance text; the listeners below are set either way.
        try{
        	// Values above 1 are shown as kilometres, so 3.456 becomes "3.45". Values of 1 or less
        	// are multiplied by 1000 and shown as metres, so 0.25 becomes "250.00" and exactly 1
        	// becomes "1000.00". Float.toString keeps BigDecimal from picking up the float's
        	// binary expansion, and RoundingMode.DOWN truncates rather than rounds.
        	float distm = Float.parseFloat(distancekm);
        	if(distm>1){
	    		BigDecimal distA =new BigDecimal(Float.toString(distm));
	    		distA = distA.setScale(2, RoundingMode.DOWN);
	    		friend_distance.setText(distA+" "+getResources().getString(R.string.kmAway));
        	}else{
	        	distm=distm*1000;
	    		BigDecimal distA =new BigDecimal(Float.toString(distm));
	    		distA = distA.setScale(2, RoundingMode.DOWN);
	    		friend_distance.setText(distA+" "+getResources().getString(R.string.meterAway));
        	}
        }catch(Exception ex){}
	
			// Whether to block or unblock is decided at click time from the shared blocked list:
			// true blocks, false unblocks. Without a network, only a toast is shown.
			blockButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
		    		if(isNetworkAvailable()){
		    			Boolean method= true;
		    			String URL = getResources().getString(R.string.URL)+"/peopleAroundMe";
		    			if(userType!=PeopleListData.USERTYPEPEOPLE){
		    				URL = getResources().getString(R.string.URL)+"/buddiesAroundMe";
		    			}
		    			if(Peoplesdata.blocked_users.contains(peopleData.id)){
		    				method=false;
		    			}
		    			block_unblock_user(method,URL);
		    		}
		    		else
		    			toast_data(getResources().getString(R.string.checkNetConnection));
				}
			});
	        // Playservices holds this listener statically. When it reports success, the message
	        // box replaces the premium prompt.
	        Playservices.setListner(new Playservices.PlayservicesListner() {
				
				@Override
				public void onComplete(boolean status) {
					if(status){
						premium_layout.setVisibility(View.INVISIBLE);
						messageView.setVisibility(View.VISIBLE);
					}	
				}
			});
			
			// Empty text shows a hint and sends nothing. The field is cleared before the request
			// starts, so the typed text lives only in value.
			sendMessage.setOnClickListener(new View.OnClickListener() {
				  
		            @Override
		        public void onClick(View v) {  
		              String value = message.getText().toString();
		              if(isNetworkAvailable()){
						if(!value.isEmpty()){
				              // The base URL comes from the stored "URL" key. If the key is
				              // missing, the path is just "/chat".
				              String urlApi= sharedpreferences.getString("URL","") + "/chat";
								message.setText("");
								message_send(urlApi,value);
						}else{
								message.setHint(getResources().getString(R.string.writemsg));
						}
					}else{
						toast_data(getResources().getString(R.string.checkNetConnection));
					}
		            }
		        });
			
			
		return rootView;
	}


	public void setData(PeopleListData data) {
		peopleData=data;
	}

	public PeopleListData getData() {
		return peopleData;
	}
	

	 /**
	  * Posts the device's current position with the message; the reply is handled when it arrives.
	  * Only the exact reply "status" opens the chat screen. Null shows serverNotResponding, and
	  * any other reply does nothing.
	  */
	 private void message_send(String urlApi, String value) {
	    	// The coordinates come from the GPSTracker singleton's current values at send time,
	    	// not from the viewed user's profile.
	    	GPSTracker gps = GPSTracker.getInstance(getActivity());
	         HttpPost httppost = new HttpPost(urlApi);

	             	 // Add your data
	             List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);	                     
	                     nameValuePairs.add(new BasicNameValuePair("latitude",Double.toString( gps.getLatitude())));
	                     nameValuePairs.add(new BasicNameValuePair("longitude",Double.toString( gps.getLongitude())));
	                     nameValuePairs.add(new BasicNameValuePair("message",value));
	                     nameValuePairs.add(new BasicNameValuePair("receiverId",peopleData.id));
	             try {

	             	 // A failure while building or starting the request lands in the catch and
	             	 // shows the same serverNotResponding toast as a null reply.
	             	 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
	                     Post_Data profile_post = new Post_Data(getActivity().getApplicationContext()) {
	                     		@Override
	                     		protected void onPostExecute(Object res) {
	                     				// The task's result must be a String or null, or this cast
	                     				// throws.
	                     				String message = (String) res;
	                                     if(message == null){
 	                                   	toast_data(getResources().getString(R.string.serverNotResponding));
 	                                   	return;
	                                 	}
	                     				if(message.equals("status")){
	                     					Intent i = new Intent(getActivity().getApplicationContext(),SocketClient.class);
	                     					i.putExtra("receiverId", peopleData.id);
	                     					i.putExtra("friend", peopleData.name);
	                     					
	                     					startActivity(i);
	                              
	                     				}
	                     		}
	                     };
	                     profile_post.execute(httppost,"message_send");
	                     
	             } catch (Exception e) {
	            	 toast_data(getResources().getString(R.string.serverNotResponding));
	             }         	
	     	}
	 
	 /**
	  * The application context lets the toast be built without holding the Activity itself.
	  */
	 public void toast_data(String data){
		 Toast.makeText(getActivity().getApplicationContext(), data, Toast.LENGTH_SHORT).show() ;
	 }	 
	 /**
	  * Shows a dialog that the back button cannot dismiss, titled for blocking or unblocking by
	  * method. Only the yes button runs the Blocked_user task. Choosing no cancels the dialog and
	  * changes nothing.
	  */
	 public void block_unblock_user(boolean method,String urlApi){

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			if(method){
			builder.setTitle(getResources().getString(R.string.blockUser));
			}else{
			builder.setTitle(getResources().getString(R.string.unblockUser));	
			}
			builder.setCancelable(false);
			builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.cancel();
				}
			});
			
			builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// method is captured by the anonymous classes, so the result is handled with
					// the same block or unblock choice that opened the dialog.
					Blocked_user blockuser = new Blocked_user(getActivity().getApplicationContext(),method) {
						@Override
						protected void onPostExecute(Boolean result) {
							// The local list and UI change only when the server did it.
							if(!result.booleanValue()){
								toast_data(getResources().getString(R.string.wentWrong));
							}else if(method){
									blocked();
							}else{
									unblocked();
							}
						}
					};
					blockuser.execute();
				}
			});
			builder.show();
			}
			
	/**
	 * Adding the id to the shared list makes the next click on the button run an unblock. Both
	 * messaging and premium are hidden while the user is blocked.
	 */
	public void blocked(){
		blockButton.setText(getResources().getString(R.string.unblock));
		toast_data(getResources().getString(R.string.blockSuccess));
		Peoplesdata.blocked_users.add(peopleData.id);
		premium_layout.setVisibility(View.INVISIBLE);
		messageView.setVisibility(View.INVISIBLE);
	}

	private void setpremium() {
		premium.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent premium = new Intent(getActivity().getApplicationContext(), Playservices.class);
				startActivity(premium);
			}
		});
		
	}

	
	/**
	 * Restores the visibility rules from onCreateView. The difference is that a user_type "1"
	 * profile seen by a viewer without user_type "1" now shows premium_layout explicitly, since
	 * blocked() had hidden it.
	 */
	public void unblocked(){
		blockButton.setText(getResources().getString(R.string.block));
		toast_data(getResources().getString(R.string.unblockSuccess));
		if(peopleData.user_type.equals("1")){
	    	
	    	if(sharedpreferences.getString("user_type", "0").equals("1")){
			
			premium_layout.setVisibility(View.INVISIBLE);
			messageView.setVisibility(View.VISIBLE);
			}else{
				messageView.setVisibility(View.INVISIBLE);
				premium_layout.setVisibility(View.VISIBLE);
			}
	    }else{
	    	premium_layout.setVisibility(View.INVISIBLE);
			messageView.setVisibility(View.VISIBLE);
	    }
		String pos = peopleData.id;
		removeBlock(pos);
		System.out.println(Peoplesdata.blocked_users);
	}


	// removes every occurrence of the id; always ends by returning false
	public boolean removeBlock(String pos){
		// List.remove(Object) drops only the first equal element, so the method calls itself until
		// contains fails. The recursion depth equals the number of copies of the id in the list.
		if(Peoplesdata.blocked_users.contains(pos)){
			Peoplesdata.blocked_users.remove(pos);
		}else{
			return false;
		}
		return removeBlock(pos);
	}
}
