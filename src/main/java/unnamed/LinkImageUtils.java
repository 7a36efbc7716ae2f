package unnamed;

/**
 * Picks the picture that stands for a shared link: the Open Graph image of its preview data.
 */
public class LinkImageUtils {

    /**
     * Returns the og:image URL of the preview, or "" when the page named none.
     */
    public static String getImageUrl(TextMessage.LinkPreview linkPreview) {
        return LinkPreviewUtils.getOgString(linkPreview.getOgData(), LinkPreviewUtils.OG_IMAGE_KEY);
    }
}
