/*
 * Supplies images for Html.fromHtml. Each URL gets a LevelListDrawable that shows a placeholder at
 * once while an AsyncTask fetches the bitmap through the image loader. When the fetch ends on the
 * main thread, the bitmap is added as a second level, scaled down to fit maxWidth, and the
 * TextView's text is set again so the layout picks up the new size.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class HtmlImageGetter implements Html.ImageGetter {
    private static final String TAG = "TbHtmlImageGetter";
    private Context context;
    private TextView textView;
    private int maxWidth;

    public HtmlImageGetter(Context context, TextView textView, int maxWidth) {
        this.context = context;
        this.textView = textView;
        this.maxWidth = maxWidth;
    }

    @Override
    public Drawable getDrawable(String url) {
        LevelListDrawable d = new LevelListDrawable();
        Drawable empty = ContextCompat.getDrawable(context, R.drawable.html_image_placeholder);
        d.addLevel(0, 0, empty);
        // The image span is laid out with the placeholder's size until the bitmap arrives.
        d.setBounds(0, 0, empty.getIntrinsicWidth(), empty.getIntrinsicHeight());
        ImageDownloadTask imageDownloadTask = new ImageDownloadTask(context, url, d);
        // The TextView travels as the task argument and is stored as target in downloadImage.
        imageDownloadTask.execute(new TextView[]{textView});
        return d;
    }

    class ImageDownloadTask extends AsyncTask {
        private Context context;
        private String url;
        private LevelListDrawable drawable;
        private TextView target;
        @Override
        protected Object doInBackground(Object[] objects) {
            return downloadImage((TextView[]) objects);
        }
        @Override
        protected void onPostExecute(Object result) {
            applyBitmap((Bitmap)result);
        }

        public ImageDownloadTask(Context context, String url, LevelListDrawable drawable) {
            this.context = context;
            this.url = url;
            this.drawable = drawable;
        }

        protected Bitmap downloadImage(TextView... tv) {
            target = tv[0];

            try {
                DebugLog.logDebug(TAG,"Downloading the image from: "+url);
                // get() blocks this worker thread until loading ends; any exception leads to a
                // null result.
                return ServiceLocator.getImageLoader(this.context).load(url).get();
            } catch (Exception e) {
            }

            return null;
        }

        /**
         * A null bitmap throws inside the try, so the placeholder stays shown.
         */
        protected void applyBitmap(Bitmap bitmap) {
            try {
                BitmapDrawable bmpDrawable = new BitmapDrawable(context.getResources(), bitmap);


                // Only wider images shrink: a 1200x800 bitmap with maxWidth 600 gives multiplier
                // 0.5 and bounds 600x400, while narrower images keep their size.
                float multiplier = 1;
                if (bitmap.getWidth() > maxWidth)
                    multiplier = (float) maxWidth / (float) bitmap.getWidth();
                DebugLog.logDebug(TAG,"multiplier: "+multiplier);

                //Level 0 holds the placeholder, so the bitmap goes on level 1 and that level is selected
                drawable.addLevel(1, 1, bmpDrawable);
                drawable.setBounds(0, 0, (int) ((float) bitmap.getWidth() * multiplier), (int) ((float) bitmap.getHeight() * multiplier));
                drawable.setLevel(1);
                // Setting the same text again makes the TextView measure the drawable's changed
                // bounds.
                target.setText(target.getText());
            } catch (Exception e) {
            }
        }
    }
}
