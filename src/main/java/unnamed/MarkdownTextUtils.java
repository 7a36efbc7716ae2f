/*
 * Static markdown helpers: rendering markdown to HTML with AndDown, trimming whitespace from a
 * character range, and estimating how many lines a string needs.
 */
package unnamed;

import android.graphics.Rect;
import android.text.TextPaint;
import android.widget.TextView;

import com.commonsware.cwac.anddown.AndDown;

public class MarkdownTextUtils {
    public static String renderMarkdown(AndDown renderer, String markdown) {
        String html = renderer.markdownToHtml(markdown);
        // Unwraps paragraphs placed directly inside list items: <li><p>a</p></li> becomes
        // <li>a</li>.
        return html.replaceAll("<li><p>", "<li>").replaceAll("</p></li>", "</li>");
    }

    public static CharSequence trimWhitespace(CharSequence text, int start, int end) {
        while (start < end && Character.isWhitespace(text.charAt(start))) start++;
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
        return text.subSequence(start, end);
    }

    public static int countLines(TextView view, float maxWidth, String text) {
        Rect bounds = new Rect();
        TextPaint paint = view.getPaint();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Single-line text width over maxWidth, rounded up: 250 pixels over 100 gives 3. Word
        // wrapping is ignored.
        return (int) Math.ceil((float) (Math.floor(bounds.width()) / maxWidth));
    }
}
