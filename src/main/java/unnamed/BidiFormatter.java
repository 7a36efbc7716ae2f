package unnamed;

import android.text.SpannableStringBuilder;
import android.view.View;

import androidx.core.text.TextDirectionHeuristicCompat;
import androidx.core.text.TextDirectionHeuristicsCompat;
import androidx.core.text.TextUtilsCompat;

import java.util.Locale;

/**
 * Wraps text in Unicode directionality embeddings and marks so that it renders correctly inside a
 * context whose directionality may differ from the text's own.
 */
public final class BidiFormatter {
    /**
     * This is the directionality of the surrounding context, not of any wrapped text.
     */
    private final boolean isRtl;
    private final int flags;

    static final BidiFormatter LTR_INSTANCE;
    static final BidiFormatter RTL_INSTANCE;

    /**
     * This equals FLAG_STEREO_RESET, so stereo reset is on unless a Builder clears it.
     */
    private static final int DEFAULT_FLAGS = 2;
    private static final int FLAG_STEREO_RESET = 2;
    private static final String EMPTY_STRING = "";
    private static final int DIR_UNKNOWN = 0;
    /**
     * These values are only compared for equality; their signs carry no arithmetic meaning here.
     */
    private static final int DIR_LTR = -1;
    private static final int DIR_RTL = 1;

    // LRM/RLM characters
    private static final char LRM_CHAR = '\u200e';
    private static final char RLM_CHAR = '\u200f';
    private static final String LRM_STRING = Character.toString(LRM_CHAR);
    private static final String RLM_STRING = Character.toString(RLM_CHAR);

    static final TextDirectionHeuristicCompat DEFAULT_TEXT_DIRECTION_HEURISTIC = TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR;

    private final TextDirectionHeuristicCompat heuristic;

    static {
        // Static fields initialize in textual order, so DEFAULT_TEXT_DIRECTION_HEURISTIC must stay
        // declared above this block. If it moved below, both shared instances would get a null
        // heuristic. The char constants after this block are compile-time constants and are
        // unaffected.
        LTR_INSTANCE = new BidiFormatter(false, DEFAULT_FLAGS, DEFAULT_TEXT_DIRECTION_HEURISTIC);
        RTL_INSTANCE = new BidiFormatter(true, DEFAULT_FLAGS, DEFAULT_TEXT_DIRECTION_HEURISTIC);
    }

    // LRE, RLE and PDF
    private static final char LRE_CHAR = '\u202a';
    private static final char RLE_CHAR = '\u202b';
    private static final char PDF_CHAR = '\u202c';

    /**
     * Each call reads the current default locale, yet returns one of the two shared instances
     * rather than a new object.
     */
    public static BidiFormatter getDefaultInstance() {
        return new Builder().build();
    }

    public static BidiFormatter getInstanceForDirection(boolean isRTL) {
        return new Builder(isRTL).build();
    }

    public static BidiFormatter getInstanceForLocale(Locale locale) {
        return new Builder(locale).build();
    }

    BidiFormatter(boolean isRTL, int flags, TextDirectionHeuristicCompat heuristic) {
        this.isRtl = isRTL;
        this.flags = flags;
        this.heuristic = heuristic;
    }

    public boolean isRtl() {
        return isRtl;
    }

    public boolean isStereoResetEnabled() {
        return ((flags & FLAG_STEREO_RESET) != 0);
    }

    /**
     * Returns the mark to append after the text so that the context directionality is restored
     * behind it, or an empty string if none is needed.
     */
    private String getTrailingMark(CharSequence str, TextDirectionHeuristicCompat heuristic) {
        // unicodeWrap passes a fixed LTR or RTL heuristic, so isRtlText repeats the direction
        // already estimated for the whole text. A mark is also added when the overall direction
        // matches the context but the last strong character does not. For example, LTR text ending
        // in an RTL word inside an LTR context gets an LRM.
        boolean isRtlText = heuristic.isRtl(str, 0, str.length());
        String mark = EMPTY_STRING;
        if (!isRtl && (isRtlText || getTrailingDirectionality(str) == DIR_RTL)) {
            // LTR context after RTL text or text ending in RTL
            mark = LRM_STRING;
        } else if (isRtl && (!isRtlText || getTrailingDirectionality(str) == DIR_LTR)) {
            // RTL context after LTR text or text ending in LTR
            mark = RLM_STRING;
        }
        return mark;
    }

    /**
     * Returns the mark to insert before the text so that the context directionality is kept in
     * front of it, or an empty string if none is needed.
     */
    private String getLeadingMark(CharSequence str, TextDirectionHeuristicCompat heuristic) {
        // This mirrors getTrailingMark but inspects the first strong character instead of the
        // last.
        boolean isRtlText = heuristic.isRtl(str, 0, str.length());
        String mark = EMPTY_STRING;
        if (!isRtl && (isRtlText || getLeadingDirectionality(str) == DIR_RTL)) {
            // LTR context before RTL text or text starting in RTL
            mark = LRM_STRING;
        } else if (isRtl && (!isRtlText || getLeadingDirectionality(str) == DIR_LTR)) {
            // RTL context before LTR text or text starting in LTR
            mark = RLM_STRING;
        }
        return mark;
    }

    public boolean isRtlText(String str) {
        return isRtlText((CharSequence) str);
    }

    public boolean isRtlText(CharSequence str) {
        return heuristic.isRtl(str, 0, str.length());
    }

    /**
     * Wraps a string for display in this formatter's context; returns null for null input.
     *
     * @param str       The input string.
     * @param heuristic The algorithm used to estimate the input directionality.
     * @param isolated  Whether marks are added so that the text does not affect its surroundings.
     */
    public String unicodeWrap(String str, TextDirectionHeuristicCompat heuristic, boolean isolated) {
        if (str == null) {
            return null;
        }
        return unicodeWrap((CharSequence) str, heuristic, isolated).toString();
    }

    /**
     * Wraps a CharSequence in an embedding when its directionality differs from the context, and
     * optionally surrounds it with marks that isolate it from the neighbouring text.
     *
     * @param charSequence The input CharSequence.
     * @param heuristic    The algorithm used to estimate the input directionality.
     * @param isolated     Whether marks are added so that the text does not affect its surroundings.
     */
    public CharSequence unicodeWrap(CharSequence charSequence,
                                    TextDirectionHeuristicCompat heuristic, boolean isolated) {
        if (charSequence == null) {
            return null;
        }
        // This local shadows the field: this.isRtl is the context direction, and isRtl is the
        // estimated text direction.
        boolean isRtl = heuristic.isRtl(charSequence, 0, charSequence.length());
        SpannableStringBuilder result = new SpannableStringBuilder();
        // The leading mark needs both stereo reset and isolation, while the trailing mark below
        // needs isolation only.
        if (isStereoResetEnabled() && isolated) {
            result.append(
                    getLeadingMark(
                            charSequence, isRtl ? TextDirectionHeuristicsCompat.RTL : TextDirectionHeuristicsCompat.LTR));
        }
        // For example, RTL text in an LTR context becomes RLE + text + PDF. Text that already
        // matches the context is appended unchanged.
        if (isRtl != this.isRtl) {
            result.append(isRtl ? RLE_CHAR : LRE_CHAR);
            result.append(charSequence);
            result.append(PDF_CHAR);
        } else {
            result.append(charSequence);
        }
        if (isolated) {
            result.append(
                    getTrailingMark(
                            charSequence, isRtl ? TextDirectionHeuristicsCompat.RTL : TextDirectionHeuristicsCompat.LTR));
        }
        // SpannableStringBuilder keeps the spans of a Spanned input; the String overload drops
        // them through toString().
        return result;
    }

    public String unicodeWrap(String str, TextDirectionHeuristicCompat heuristic) {
        return unicodeWrap(str, heuristic, true /* isolated */);
    }

    public CharSequence unicodeWrap(CharSequence charSequence,
                                    TextDirectionHeuristicCompat heuristic) {
        return unicodeWrap(charSequence, heuristic, true /* isolated */);
    }

    public String unicodeWrap(String str, boolean isolated) {
        return unicodeWrap(str, heuristic, isolated);
    }

    public CharSequence unicodeWrap(CharSequence charSequence, boolean isolated) {
        return unicodeWrap(charSequence, heuristic, isolated);
    }

    public String unicodeWrap(String str) {
        return unicodeWrap(str, heuristic, true /* isolated */);
    }

    public CharSequence unicodeWrap(CharSequence charSequence) {
        return unicodeWrap(charSequence, heuristic, true /* isolated */);
    }

    /**
     * Helper method to return true if the Locale directionality is RTL.
     *
     * @param locale The Locale whose directionality will be checked to be RTL or LTR
     * @return true if the Locale has RTL directionality, and false if it has LTR directionality.
     */
    static boolean isLocaleRtl(Locale locale) {
        return TextUtilsCompat.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Returns the directionality at the end of the string: DIR_LTR, DIR_RTL or DIR_UNKNOWN.
     */
    private static int getTrailingDirectionality(CharSequence str) {
        // isHtml is false, so '<' and '&' are ordinary characters here.
        return new TextDirectionalityEstimator(str, false).resolveTrailingDirectionality();
    }

    /**
     * Returns the directionality at the start of the string: DIR_LTR, DIR_RTL or DIR_UNKNOWN.
     */
    private static int getLeadingDirectionality(CharSequence str) {
        return new TextDirectionalityEstimator(str, false).resolveLeadingDirectionality();
    }

    /**
     * This class scans one code point at a time from either end while counting LRE, RLE, LRO, RLO
     * and PDF nesting. position and lastChar change on every step, so each query builds a fresh
     * estimator.
     */
    private static class TextDirectionalityEstimator {
        private final CharSequence text;
        private final int textLength;
        private final boolean isHtml;
        private int position;
        private char lastChar;

        TextDirectionalityEstimator(CharSequence text, boolean isHtml) {
            this.text = text;
            this.isHtml = isHtml;
            textLength = text.length();
        }

        int resolveLeadingDirectionality() {
            position = 0;
            int firstNonEmptyLevel = 0;
            int levelDirectionality = DIR_UNKNOWN;
            int embeddingLevel = 0;
            // At level 0, the first strong character decides at once, and neutral and weak
            // characters there are passed over. Inside an embedding, any character other than a
            // boundary neutral marks that level as holding content, which stops the loop. Boundary
            // neutrals are skipped at every level.
            while (position < textLength && firstNonEmptyLevel == 0) {
                byte directionality = nextCharDirectionality();
                if (directionality == Character.DIRECTIONALITY_BOUNDARY_NEUTRAL) {
                    continue;
                }
                switch (directionality) {
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                        if (embeddingLevel == 0) {
                            return DIR_LTR;
                        }
                        firstNonEmptyLevel = embeddingLevel;
                        break;
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                        if (embeddingLevel == 0) {
                            return DIR_RTL;
                        }
                        firstNonEmptyLevel = embeddingLevel;
                        break;
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                        embeddingLevel++;
                        levelDirectionality = DIR_LTR;
                        break;
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                        embeddingLevel++;
                        levelDirectionality = DIR_RTL;
                        break;
                    case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
                        embeddingLevel--;
                        levelDirectionality = DIR_UNKNOWN;
                        break;
                    default:
                        firstNonEmptyLevel = embeddingLevel;
                        break;
                }
            }
            // This is reached for empty text, for text with only neutrals at level 0, and for
            // embeddings with nothing inside.
            if (firstNonEmptyLevel == 0) {
                return DIR_UNKNOWN;
            }
            // This is still set only when no PDF followed the last push, so the innermost open
            // embedding holds the content. For example, RLE followed by "a" gives DIR_RTL.
            if (levelDirectionality != DIR_UNKNOWN) {
                return levelDirectionality;
            }
            // Walk back to the embedding that opened the first non-empty level
            while (position > 0) {
                switch (prevCharDirectionality()) {
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                        if (firstNonEmptyLevel == embeddingLevel) {
                            return DIR_LTR;
                        }
                        embeddingLevel--;
                        break;
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                        if (firstNonEmptyLevel == embeddingLevel) {
                            return DIR_RTL;
                        }
                        embeddingLevel--;
                        break;
                    case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
                        embeddingLevel++;
                        break;
                    default:
                        break;
                }
            }
            return DIR_UNKNOWN;
        }

        int resolveTrailingDirectionality() {
            // Scanning from the end, the first strong character at level 0 decides. Otherwise
            // lastNonEmptyLevel keeps the level of the last content, and the push that opened that
            // level decides. Example: RLE "a" PDF reads the PDF (level 1), then "a" (content at
            // 1), then RLE, which matches 1 and gives DIR_RTL. A push with nothing after it
            // matches level 0 at once, so text ending in a bare RLE yields DIR_RTL.
            position = textLength;
            int lastNonEmptyLevel = 0;
            int embeddingLevel = 0;
            while (position > 0) {
                byte directionality = prevCharDirectionality();
                if (directionality == Character.DIRECTIONALITY_BOUNDARY_NEUTRAL) {
                    continue;
                }
                switch (directionality) {
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                        if (embeddingLevel == 0) {
                            return DIR_LTR;
                        }
                        if (lastNonEmptyLevel == 0) {
                            lastNonEmptyLevel = embeddingLevel;
                        }
                        break;
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                        if (embeddingLevel == 0) {
                            return DIR_RTL;
                        }
                        if (lastNonEmptyLevel == 0) {
                            lastNonEmptyLevel = embeddingLevel;
                        }
                        break;
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                    case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                        if (lastNonEmptyLevel == embeddingLevel) {
                            return DIR_LTR;
                        }
                        embeddingLevel--;
                        break;
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                        if (lastNonEmptyLevel == embeddingLevel) {
                            return DIR_RTL;
                        }
                        embeddingLevel--;
                        break;
                    case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
                        embeddingLevel++;
                        break;
                    default:
                        if (lastNonEmptyLevel == 0) {
                            lastNonEmptyLevel = embeddingLevel;
                        }
                        break;
                }
            }
            return DIR_UNKNOWN;
        }

        private static byte getCharDirectionality(char c) {
            // 0x700 is 1792, the table size, so every char below it indexes the table. The table
            // holds Character.getDirectionality for the same values, so both branches agree.
            return c < 0x700
                    ? DIRECTIONALITY_TABLE[c]
                    : Character.getDirectionality(c);
        }

        byte nextCharDirectionality() {
            lastChar = text.charAt(position);
            // A surrogate pair is read as one code point and advances position by 2, while an
            // unpaired high surrogate advances it by 1. HTML skipping does not apply in this
            // branch, and lastChar keeps the high surrogate.
            if (Character.isHighSurrogate(lastChar)) {
                int codePoint = Character.codePointAt(text, position);
                position += Character.charCount(codePoint);
                return Character.getDirectionality(codePoint);
            }
            position++;
            byte charDirectionality = getCharDirectionality(lastChar);
            if (isHtml) {
                // In HTML a complete tag or entity counts as whitespace
                if (lastChar == '<') {
                    charDirectionality = skipTagForward();
                } else if (lastChar == '&') {
                    charDirectionality = skipEntityForward();
                }
            }
            return charDirectionality;
        }

        byte prevCharDirectionality() {
            lastChar = text.charAt(position - 1);
            // This mirrors the forward case for backward steps and is entered on the low surrogate
            // that ends a pair.
            if (Character.isLowSurrogate(lastChar)) {
                int codePoint = Character.codePointBefore(text, position);
                position -= Character.charCount(codePoint);
                return Character.getDirectionality(codePoint);
            }
            position--;
            byte charDirectionality = getCharDirectionality(lastChar);
            if (isHtml) {
                // In HTML a complete tag or entity counts as whitespace
                if (lastChar == '>') {
                    charDirectionality = skipTagBackward();
                } else if (lastChar == ';') {
                    charDirectionality = skipEntityBackward();
                }
            }
            return charDirectionality;
        }

        /**
         * This is called with position just past '<'. Quoted values are skipped whole, so <a
         * title="x>y"> counts as one tag.
         */
        private byte skipTagForward() {
            int initialPosition = position;
            while (position < textLength) {
                lastChar = text.charAt(position++);
                if (lastChar == '>') {
                    return Character.DIRECTIONALITY_WHITESPACE;
                }
                if (lastChar == '"' || lastChar == '\'') {
                    char quote = lastChar;
                    while (position < textLength && (lastChar = text.charAt(position++)) != quote) {
                    }
                }
            }
            // Unterminated tag: the '<' is treated as a plain neutral
            position = initialPosition;
            lastChar = '<';
            return Character.DIRECTIONALITY_OTHER_NEUTRALS;
        }

        private byte skipTagBackward() {
            int initialPosition = position;
            while (position > 0) {
                lastChar = text.charAt(--position);
                if (lastChar == '<') {
                    return Character.DIRECTIONALITY_WHITESPACE;
                }
                // A second '>' before any '<' means the first one did not close a tag.
                if (lastChar == '>') {
                    break;
                }
                if (lastChar == '"' || lastChar == '\'') {
                    char quote = lastChar;
                    while (position > 0 && (lastChar = text.charAt(--position)) != quote) {
                    }
                }
            }
            // No opening '<': the '>' is treated as a plain neutral
            position = initialPosition;
            lastChar = '>';
            return Character.DIRECTIONALITY_OTHER_NEUTRALS;
        }

        /**
         * Unlike the other skips, this one never restores position. A '&' with no later ';'
         * consumes the rest of the text, and the whole run counts as whitespace.
         */
        private byte skipEntityForward() {
            while (position < textLength && (lastChar = text.charAt(position++)) != ';') {
            }
            return Character.DIRECTIONALITY_WHITESPACE;
        }

        private byte skipEntityBackward() {
            int initialPosition = position;
            while (position > 0) {
                lastChar = text.charAt(--position);
                if (lastChar == '&') {
                    return Character.DIRECTIONALITY_WHITESPACE;
                }
                if (lastChar == ';') {
                    break;
                }
            }
            // No opening '&': the ';' is treated as a plain neutral
            position = initialPosition;
            lastChar = ';';
            return Character.DIRECTIONALITY_OTHER_NEUTRALS;
        }

        /**
         * Cached directionalities of the characters below U+0700.
         */
        private static final int LOOKUP_TABLE_SIZE = 1792;

        /**
         * The table is filled once in the static block below, before any lookup.
         */
        private static final byte[] DIRECTIONALITY_TABLE = new byte[LOOKUP_TABLE_SIZE];

        static {
            for (int i = 0; i < LOOKUP_TABLE_SIZE; ++i) {
                DIRECTIONALITY_TABLE[i] = Character.getDirectionality(i);
            }
        }
    }

    /**
     * Builder for creating {@link BidiFormatter} instances.
     */
    public static final class Builder {
        private boolean isRtl;
        private int flags;
        private TextDirectionHeuristicCompat heuristic;

        /**
         * Uses the directionality of the default locale as the context directionality.
         */
        public Builder() {
            initialize(isLocaleRtl(Locale.getDefault()));
        }

        /**
         * @param isRtlContext whether the context directionality is RTL
         */
        public Builder(boolean isRtlContext) {
            initialize(isRtlContext);
        }

        /**
         * @param locale the locale whose directionality is used as the context directionality
         */
        public Builder(Locale locale) {
            initialize(isLocaleRtl(locale));
        }

        /**
         * All constructors reset heuristic and flags here, so they differ only in the context
         * direction.
         */
        private void initialize(boolean isRtlContext) {
            isRtl = isRtlContext;
            heuristic = DEFAULT_TEXT_DIRECTION_HEURISTIC;
            flags = DEFAULT_FLAGS;
        }

        /**
         * Sets whether isolated wrapping also inserts a directionality mark before the text.
         * <p>
         * By default, the value is {@code true}.
         */
        public Builder setStereoReset(boolean stereoReset) {
            if (stereoReset) {
                flags |= FLAG_STEREO_RESET;
            } else {
                // This clears just the stereo bit and keeps any other flag bits.
                flags &= ~FLAG_STEREO_RESET;
            }
            return this;
        }

        /**
         * Specifies default text direction heuristic.
         */
        public Builder setTextDirectionHeuristic(TextDirectionHeuristicCompat heuristic) {
            this.heuristic = heuristic;
            return this;
        }

        private static BidiFormatter getInstanceForRtlFlag(boolean isRtlFlag) {
            return isRtlFlag ? RTL_INSTANCE : LTR_INSTANCE;
        }

        /**
         * Returns a {@link BidiFormatter} instance with the specified parameters.
         */
        public BidiFormatter build() {
            // The heuristic is compared by reference, so an equal but distinct heuristic object
            // still gets a new instance.
            if (flags == DEFAULT_FLAGS && heuristic == DEFAULT_TEXT_DIRECTION_HEURISTIC) {
                // Can reuse the static default instances for common cases.
                return getInstanceForRtlFlag(isRtl);
            } else {
                return new BidiFormatter(isRtl, flags, heuristic);
            }
        }
    }
}
