/*
 * Static helpers for the menu views: dp-to-pixel conversion, view ids for API levels below 17,
 * circle cropping and downscaling of bitmaps, and an SDK version check. The id counter is an
 * AtomicInteger updated by compare-and-set, so concurrent callers each get a distinct value.
 */
package com.allara.teamwork.floatingactionmenu.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.allara.teamwork.R;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils
{
	/**
	 * Next id to return; starts at 1.
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	public static float dpToPx(Context context, float valueInDp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
	}

	public static Drawable getSelectableBackground(Context context){
		TypedArray ta = context.obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
		Drawable drawable = ta.getDrawable(0);
		ta.recycle();

		return drawable;
	}

	public static int generateId() {

		// Retries whenever another thread changed the counter between the read and the swap, and
		// returns the value it read.
		for (;;) {
			final int result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	/**
	 * Делаем Bitmap округлым
	 * @param source
	 * @return
	 */
	public static Bitmap cropToCircle(Bitmap source)
	{
		// The square output's side is the shorter edge: a 300x200 source gives width 200 and
		// radius 100.
		int width = source.getHeight() < source.getWidth()
				? source.getHeight() : source.getWidth();

		int radius = source.getHeight() < source.getWidth()
				? source.getHeight() / 2 : source.getWidth() / 2;

		Bitmap result = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		Paint paint = new Paint();

		Rect srcRect, dstRect;

		// The square window is centred on the longer side: for 300x200, left = (300 - 200) / 2 =
		// 50, so columns 50 to 250 are copied.
		if(width == source.getWidth())
		{
			int top = (source.getHeight() - width) / 2;
			srcRect = new Rect(0, top, width, width + top);
		}
		else
		{
			int left = (source.getWidth() - width) / 2;
			srcRect = new Rect(left, 0, width + left, width);
		}

		dstRect = new Rect(0, 0, width, width);

		paint.setAntiAlias(true);

		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xFF424242);

		canvas.drawCircle(width/2, width/2, radius, paint);

		// SRC_IN keeps the bitmap only where the circle was drawn, so pixels outside it stay
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		canvas.drawBitmap(source, srcRect, dstRect, paint);

		return result;
	}

	public static Bitmap scaleBitmap(Bitmap source, int width, int height)
	{
		int originalWidth = source.getWidth();
		int originalHeight = source.getHeight();

		int resizedWidth = originalWidth;
		int resizedHeight = originalHeight;

		boolean resized = false;

		// Only shrinks, keeping the aspect ratio by fitting the longer side: 400x200 into 112x112
		// gives p = 0.28 and 112x56, while a source already within both limits is returned as the
		// same object.
		if(resizedWidth > width || resizedHeight > height){

			resized = true;

			if(resizedWidth > resizedHeight && resizedWidth > width){
				float p = (float) width / (float) originalWidth;
				resizedWidth = width;
				resizedHeight = (int)(resizedHeight * p);
			}else{
				float p = (float) height / (float) originalHeight;
				resizedHeight = height;
				resizedWidth = (int)(resizedWidth * p);
			}
		}

		if(resized) {
			source = Bitmap.createScaledBitmap(source, resizedWidth, resizedHeight, true);
		}

		return source;
	}

	public static int getSdkVersion(){
		return Build.VERSION.SDK_INT;
	}
}
