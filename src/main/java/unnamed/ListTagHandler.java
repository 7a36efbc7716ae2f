/*
 * Adds ol, ul and li rendering to Html.fromHtml. A stack holds one ListBlock per open list. Each
 * li start places a zero-length marker span at the end of the output, and each li end replaces
 * that marker with margin spans, plus a bullet for ul, covering the item's text. Nesting depth is
 * the stack size and sets the indent. Tags must arrive balanced: an li outside a list or an
 * unmatched closing tag makes peek or pop throw EmptyStackException.
 */
package unnamed;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import java.util.Stack;

import org.xml.sax.XMLReader;

public class ListTagHandler implements Html.TagHandler {

    private static final String TAG_OL = "ol";
    private static final String TAG_UL = "ul";
    private static final String TAG_LI = "li";

    private static final int BULLET_INDENT = 10;
    private static final int INDENT_STEP = 20;
    /**
     * Only used to read a bullet's leading margin width when indenting nested bullets.
     */
    private static final BulletSpan BULLET_SPAN = new BulletSpan(BULLET_INDENT);


    private static class OrderedList extends ListBlock {
        private int counter;

        public OrderedList() {
            this(1);
        }

        public OrderedList(int counter) {
            this.counter = counter;
        }

        @Override
        public void beginItem(Editable text) {
            super.beginItem(text);
            // Post-increment numbers items 1., 2., 3. in a new list.
            text.append(Integer.toString(counter++)).append(". ");
        }

        @Override
        protected Object[] createSpans(Editable text, int nesting) {
            // Depth 1 gives 0; depths 2, 3 and 4 give 20, 40-20 and 60-40, so every nested level
            // gets 20.
            int indent = (nesting - 1) * INDENT_STEP;

            if (nesting > 2) {
                indent -= (nesting - 2) * INDENT_STEP;
            }

            // add leading margin
            return new Object[]{new LeadingMarginSpan.Standard(indent)};
        }
    }


    private static class UnorderedList extends ListBlock {

        @Override
        protected Object[] createSpans(Editable text, int nesting) {
            // Top level keeps a 10-pixel bullet gap; deeper levels subtract the bullet's own
            // margin, and 20 more per level beyond two.
            int indent = BULLET_INDENT;

            if (nesting > 1) {
                indent = BULLET_INDENT - BULLET_SPAN.getLeadingMargin(true);

                if (nesting > 2) {
                    indent -= (nesting - 2) * INDENT_STEP;
                }
            }

            // add leading margin and bullet
            return new Object[]{new LeadingMarginSpan.Standard((nesting - 1) * INDENT_STEP), new BulletSpan(indent)};
        }

    }


    private abstract static class ListBlock {

        public void beginItem(Editable text) {
            // A blank line is inserted unless the text already ends in a newline, so each item
            // starts on its own line.
            if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
                text.append("\n\n");
            }

            int len = text.length();
            // A MARK_MARK marker stays before text appended at its position, so it keeps the
            // item's start.
            text.setSpan(this, len, len, Spanned.SPAN_MARK_MARK);
        }

        public final void endItem(Editable text, int nesting) {
            if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
                text.append("\n\n");
            }

            Object[] spans = createSpans(text, nesting);

            int len = text.length();
            // The last ListBlock span found is taken as the innermost open item.
            ListBlock listBlock = findItemSpan(text);
            int start = text.getSpanStart(listBlock);
            text.removeSpan(listBlock);

            // An empty item gets no styling spans.
            if (start != len) {
                for (Object span : spans) {
                    text.setSpan(span, start, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        private ListBlock findItemSpan(Spanned text) {
            ListBlock[] spans = text.getSpans(0, text.length(), ListBlock.class);
            if (spans.length == 0)
                return null;
            return spans[spans.length - 1];
        }

        protected abstract Object[] createSpans(Editable text, int nesting);
    }


    private final Stack<ListBlock> listStack = new Stack<ListBlock>();


    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (TAG_UL.equalsIgnoreCase(tag)) {
            if (opening) {
                listStack.push(new UnorderedList());
            } else {
                listStack.pop();
            }
        } else if (TAG_OL.equalsIgnoreCase(tag)) {
            if (opening) {
                listStack.push(new OrderedList());
            } else {
                listStack.pop();
            }
        } else if (TAG_LI.equalsIgnoreCase(tag)) {
            if (opening) {
                listStack.peek().beginItem(output);
            } else {
                // Stack size is the nesting depth, 1 for a top-level list.
                listStack.peek().endItem(output, listStack.size());
            }
        }
    }
}
