/*
 * Lets Picasso load MediaStore thumbnails. URIs of the form photo_thumb:<id> or video_thumb:<id>
 * are matched by scheme, the part after the colon is parsed as a MediaStore id, and the mini
 * thumbnail bitmap for that image or video is returned as a disk-loaded result.
 */
package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

public class ThumbnailUriHandler extends RequestHandler {
    public static String PHOTO_SCHEME = "photo_thumb";
    public static String VIDEO_SCHEME = "video_thumb";

    /**
     * The path must be a decimal id; load parses it with Long.parseLong, which throws
     * NumberFormatException otherwise.
     */
    public static String photoUri(String path) { return PHOTO_SCHEME + ":" + path; }
    public static String videoUri(String path) { return VIDEO_SCHEME + ":" + path; }

    final Context context;

    public ThumbnailUriHandler(Context context) {
        this.context = context;
    }

    @Override public boolean canHandleRequest(Request data) {
        String scheme = data.uri.getScheme();
        return PHOTO_SCHEME.equals(scheme) || VIDEO_SCHEME.equals(scheme);
    }

    @Override public RequestHandler.Result load(Request request, int networkPolicy) {
        // Any scheme other than the video one is handled as a photo; canHandleRequest admits only
        // these two schemes.
        if (request.uri.getScheme().equals(VIDEO_SCHEME)) {
            return new RequestHandler.Result(MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                    Long.parseLong(request.uri.getSchemeSpecificPart()),
                    MediaStore.Video.Thumbnails.MINI_KIND, new BitmapFactory.Options()), Picasso.LoadedFrom.DISK);
        } else {
            return new RequestHandler.Result(MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                    Long.parseLong(request.uri.getSchemeSpecificPart()),
                    MediaStore.Images.Thumbnails.MINI_KIND, new BitmapFactory.Options()), Picasso.LoadedFrom.DISK);
        }
    }
}
