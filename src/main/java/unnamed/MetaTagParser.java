/*
 * Holds Open Graph property names and the matching CSS attribute selectors for meta tags, next to
 * two small JSON helpers keyed by those names.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaTagParser {

    /**
     * The tb: keys and the link preview name sit beside the standard og: keys and have no selector
     * of their own.
     */
    public static final String OG_VIDEO_DURATION = "og:video:duration";
    public static final String LINK_PREVIEW_NAME = "Link Preview";
    public static final String TB_IMAGE = "tb:image";
    public static final String TB_LINK_PREVIEW = "tb:link_preview";

    public static final String OG_URL = "og:url";
    public static final String OG_TYPE = "og:type";
    public static final String OG_TITLE = "og:title";
    public static final String OG_DESCRIPTION = "og:description";
    public static final String OG_SITE_NAME = "og:site_name";
    public static final String OG_IMAGE = "og:image";
    public static final String OG_IMAGE_WIDTH = "og:image:width";
    public static final String OG_IMAGE_HEIGHT = "og:image:height";
    public static final String OG_VIDEO_URL = "og:video:url";
    public static final String OG_VIDEO_WIDTH = "og:video:width";
    public static final String OG_VIDEO_HEIGHT = "og:video:height";

    /**
     * Each selector matches a meta element by its property attribute, with the value left
     * unquoted. For example, META_OG_URL is meta[property=og:url].
     */
    public static final String META_OG_URL = "meta[property=" + OG_URL + "]";
    public static final String META_OG_TYPE = "meta[property=" + OG_TYPE + "]";
    public static final String META_OG_TITLE = "meta[property=" + OG_TITLE + "]";
    public static final String META_OG_DESCRIPTION = "meta[property=" + OG_DESCRIPTION + "]";
    public static final String META_OG_SITE_NAME = "meta[property=" + OG_SITE_NAME + "]";
    public static final String META_OG_IMAGE = "meta[property=" + OG_IMAGE + "]";
    public static final String META_OG_IMAGE_WIDTH = "meta[property=" + OG_IMAGE_WIDTH + "]";
    public static final String META_OG_IMAGE_HEIGHT = "meta[property=" + OG_IMAGE_HEIGHT + "]";
    public static final String META_OG_VIDEO_URL = "meta[property=" + OG_VIDEO_URL + "]";
    public static final String META_OG_VIDEO_WIDTH = "meta[property=" + OG_VIDEO_WIDTH + "]";
    public static final String META_OG_VIDEO_HEIGHT = "meta[property=" + OG_VIDEO_HEIGHT + "]";
    public static final String META_OG_VIDEO_DURATION = "meta[property=" + OG_VIDEO_DURATION + "]";

    /**
     * Returns an object holding only the og:type entry. org.json removes the key when ogType is
     * null, which gives an empty object, and a JSONException is only printed.
     */
    public static JSONObject createOgTypeJson(String ogType) {
        JSONObject result = new JSONObject();

        try {
            result.put(OG_TYPE, ogType);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * optString gives an empty string when the key is absent; parent must not be null.
     */
    public static String getOgValue(JSONObject parent, String ogKey) {
        return parent.optString(ogKey);
    }
}
