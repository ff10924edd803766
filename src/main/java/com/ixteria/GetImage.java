/*
 * Turns a gallery pick result or a camera file into a circular bitmap. Both paths end in toCircle,
 * which keeps the largest centred square and makes everything outside the inscribed circle
 * transparent. Gallery pictures are decoded at full size, camera pictures at reduced size.
 */
package com.ixteria;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;

import java.io.InputStream;

/**
 * Loads a picture picked from the gallery or taken with the camera and crops it to a circle for
 * the profile photo. Each method returns null when there is no picture to read.
 */
public class GetImage {
	/** Camera pictures are read at 1/8 of their size, enough for a profile photo. */
	private static final int CAMERA_SAMPLE_SIZE = 8;
	private final Context context;

	public GetImage(Context context) {
		this.context = context;
	}

	public Bitmap getImageFromGallery(Intent data) {
		Uri uri = data.getData();
		if (uri == null) {
			return null;
		}
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			try {
				// decodeStream returns null for data it cannot decode, and toCircle passes that
				// null through.
				return toCircle(BitmapFactory.decodeStream(in));
			} finally {
				// The stream is closed whether or not decoding succeeded. Any exception from
				// opening or decoding ends in a null result.
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Bitmap previewCapturedImage(Uri fileUri) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// An inSampleSize of 8 keeps one pixel in eight along each axis, so a 4000x3000 photo
		// decodes to 500x375 and is cropped to a 375-pixel circle.
		options.inSampleSize = CAMERA_SAMPLE_SIZE;
		return toCircle(BitmapFactory.decodeFile(fileUri.getPath(), options));
	}

	/** The largest centred circle of the picture, transparent outside it. */
	static Bitmap toCircle(Bitmap source) {
		if (source == null) {
			return null;
		}
		// Example: a 400x300 picture gives a 300x300 output. The picture is drawn at x = -50, y =
		// 0, so its middle 300 columns land in the square.
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The opaque circle must be drawn first: SRC_IN then keeps the picture's pixels only where
		// the circle already is, so swapping the two draws would lose the crop.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, (size - source.getWidth()) / 2f, (size - source.getHeight()) / 2f,
				paint);
		return output;
	}
}
