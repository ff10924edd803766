/*
 * Static helpers that load a Proxima Nova typeface from the app's assets folder and apply it to a
 * widget in regular, semibold or bold weight. Calls that set a typeface build a new Typeface from
 * the asset file every time, with nothing cached between calls.
 */
package com.ixteria.base;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class Font {
	
	public static void setRegularFont(Context myContext, EditText txt){
		txt.setTypeface(Typeface.createFromAsset(myContext.getAssets(), "fonts/ProximaNova-Regular.otf"));
	}
	/**
	 * EditText, CheckBox and Button all extend TextView, so this overload would accept them too;
	 * Java picks the most specific overload at compile time.
	 */
	public static void setRegularFont(Context myContext, TextView txt){
		txt.setTypeface(Typeface.createFromAsset(myContext.getAssets(), "fonts/ProximaNova-Regular.otf"));
	}
	public static void setRegularFont(Context myContext, CheckBox txt){
		txt.setTypeface(Typeface.createFromAsset(myContext.getAssets(), "fonts/ProximaNova-Regular.otf"));
	}
	
	public static void setSemiboldFont(Context myContext, Button txt){
		txt.setTypeface(Typeface.createFromAsset(myContext.getAssets(), "fonts/ProximaNova-Semibold.otf"));
	}
	public static void setSemiboldFont(Context myContext, TextView txt){
		txt.setTypeface(Typeface.createFromAsset(myContext.getAssets(), "fonts/ProximaNova-Semibold.otf"));
	}
	
	public static void setSemiboldFont(Context myContext, Spinner txt){
		
	}
	
	public static void setBoldFont(Context myContext, TextView txt){
		txt.setTypeface(Typeface.createFromAsset(myContext.getAssets(), "fonts/ProximaNova-Bold.otf"));
	}

	public static void setBoldFont(Context myContext, Button txt){
		txt.setTypeface(Typeface.createFromAsset(myContext.getAssets(), "fonts/ProximaNova-Bold.otf"));
	}
}
