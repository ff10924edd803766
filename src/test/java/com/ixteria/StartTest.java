/*
 * Robolectric starts the Login activity. Its decor view is measured, laid out and drawn at 480 by
 * 800 pixels into a bitmap, which is saved as a PNG; native graphics mode makes the drawing give
 * real pixels. The visible text is then gathered, printed and checked for the login and
 * forgot-password strings, and the "URL" preference must equal R.string.URL.
 */
package com.ixteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrevio.namaste.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** The start: the launcher opens with the stand-in server up; saves target/login.png and prints the screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

	@Test
	public void launcherShowsLoginScreen() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		View root = login.getWindow().getDecorView();
		// The EXACTLY specs fix the size at 480 by 800 so it matches the bitmap below, and layout
		// has to follow measure before the view can be drawn.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/login.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		System.out.println("Screen saved to " + png.getAbsolutePath() + "; it shows: " + texts);

		assertTrue(texts.contains(login.getString(R.string.login)));
		assertTrue(texts.contains(login.getString(R.string.forgotPassword)));
		assertEquals(login.getString(R.string.URL), prefs().getString("URL", ""));
	}

	private static void collect(View view, List<String> texts) {
		// An invisible or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field is recorded by its hint in brackets, so an empty field with no hint
			// shows as "[null]".
			texts.add(text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
