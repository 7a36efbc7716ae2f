/*
 * Constants and helpers for building link previews from OpenGraph meta tags. The selectors find
 * tags in a jsoup Document, selectMetaContent reads the content attribute of the first match, and
 * the og: keys name the same values when stored in a JSONObject, read back with getOgString.
 * parseIsoDurationSeconds turns an ISO-8601 style duration such as a video length into whole
 * seconds.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class LinkPreviewUtils {
    // Label applied to data message containing link preview data.
    public static final String LINK_PREVIEW_LABEL = "Link Preview";
    // Key for link preview data.
    public static final String TB_LINK_PREVIEW_KEY = "tb:link_preview";
    // Key for the link preview image.
    public static final String TB_IMAGE_KEY = "tb:image";

    // Selectors for various OpenGraph Metadata <meta> tags.
    public static final String META_OG_URL_SELECTOR = "meta[property=og:url]";
    public static final String META_OG_TYPE_SELECTOR = "meta[property=og:type]";
    public static final String META_OG_TITLE_SELECTOR = "meta[property=og:title]";
    public static final String META_OG_DESCRIPTION_SELECTOR = "meta[property=og:description]";
    public static final String META_OG_SITE_NAME_SELECTOR = "meta[property=og:site_name]";
    public static final String META_OG_IMAGE_SELECTOR = "meta[property=og:image]";
    public static final String META_OG_IMAGE_WIDTH_SELECTOR = "meta[property=og:image:width]";
    public static final String META_OG_IMAGE_HEIGHT_SELECTOR = "meta[property=og:image:height]";
    public static final String META_OG_VIDEO_URL_SELECTOR = "meta[property=og:video:url]";
    public static final String META_OG_VIDEO_WIDTH_SELECTOR = "meta[property=og:video:width]";
    public static final String META_OG_VIDEO_HEIGHT_SELECTOR = "meta[property=og:video:height]";
    public static final String META_OG_VIDEO_DURATION_SELECTOR = "meta[property=og:video:duration]";

    // Keys for JSON data stored for use with link preview data.
    public static final String OG_URL_KEY = "og:url";
    public static final String OG_TYPE_KEY = "og:type";
    public static final String OG_TITLE_KEY = "og:title";
    public static final String OG_DESCRIPTION_KEY = "og:description";
    public static final String OG_SITE_NAME_KEY = "og:site_name";
    public static final String OG_IMAGE_KEY = "og:image";
    public static final String OG_IMAGE_WIDTH_KEY = "og:image:width";
    public static final String OG_IMAGE_HEIGHT_KEY = "og:image:height";
    public static final String OG_VIDEO_URL_KEY = "og:video:url";
    public static final String OG_VIDEO_WIDTH_KEY = "og:video:width";
    public static final String OG_VIDEO_HEIGHT_KEY = "og:video:height";
    public static final String OG_VIDEO_DURATION_KEY = "og:video:duration";

    /**
     * Returns an object holding only the og:type entry; a JSONException is printed and the object
     * is returned as it stands.
     */
    public static JSONObject createOgTypeJson(String ogType) {
        JSONObject json = new JSONObject();
        try {
            json.put(LinkPreviewUtils.OG_TYPE_KEY, ogType);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return json;
    }

    /**
     * Sums hours, minutes and seconds found after the T designator; for "PT1H2M3S" the indexes are
     * T=1, H=3, M=5, S=7, giving 3600*1 + 60*2 + 3 = 3723.
     */
    public static int parseIsoDurationSeconds(String duration) {
        int parsedSeconds = 0;
        // Any failure, including a null input or a non-numeric part, is printed and the seconds
        // summed so far are returned, so null or empty input yields 0.
        try {
            int t_index = duration.indexOf('T');
            int h_index = duration.indexOf('H');
            int m_index = duration.indexOf('M');
            int s_index = duration.indexOf('S');

            // Missing parts are skipped; for "PT45S" only the seconds branch runs, reading
            // substring(2, 4) = "45".
            if (h_index != -1) {
                parsedSeconds += 3600 * Integer.parseInt(duration.substring(t_index + 1, h_index));
                // Moving the start marker to the last designator found makes the next number begin
                // right after it, as in "1H2M" where minutes start after H.
                t_index = h_index;
            }
            if (m_index != -1) {
                parsedSeconds += 60 * Integer.parseInt(duration.substring(t_index + 1, m_index));
                t_index = m_index;
            }
            if (s_index != -1) {
                parsedSeconds += Integer.parseInt(duration.substring(t_index + 1, s_index));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return parsedSeconds;
    }

    /**
     * Only the first matching tag counts; null means no tag matched, while a matched tag lacking
     * content yields an empty string from jsoup.
     */
    public static String selectMetaContent(Document document, String selector) {
        Elements matches = document.select(selector);
        if (matches != null && matches.size() > 0) {
            return matches.get(0).attr("content");
        }
        return null;
    }

    /**
     * optString returns an empty string for a missing key, so callers see "" rather than null.
     */
    public static String getOgString(JSONObject json, String key) {
        String ogString = json.optString(key);
        return ogString;
    }
}
