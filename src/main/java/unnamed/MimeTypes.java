/*
 * MIME type strings for the app's own URL, form and article content.
 */
package unnamed;

public class MimeTypes {
    public static final String MIME_URL = "application/tw-url";
    public static final String MIME_FORM = "application/tw-form";
    public static final String MIME_ARTICLE = "application/tw-article";
}
