// Stand-in for com.commonsware.cwac.anddown.AndDown (CWAC AndDown, a native hoedown wrapper that no
// registry reachable here serves). Only the members the app calls: new AndDown() and
// markdownToHtml(String). It renders the common Markdown subset in plain Java: headers, paragraphs,
// line breaks, block quotes, lists, code blocks, rules, emphasis, code spans, links and images.
package com.commonsware.cwac.anddown;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AndDown {

    private static final Pattern HEADER = Pattern.compile("^(#{1,6})\\s+(.*?)\\s*#*\\s*$");
    private static final Pattern RULE = Pattern.compile("^\\s{0,3}([-*_])(\\s*\\1){2,}\\s*$");
    private static final Pattern UL_ITEM = Pattern.compile("^\\s{0,3}[-*+]\\s+(.*)$");
    private static final Pattern OL_ITEM = Pattern.compile("^\\s{0,3}\\d+[.)]\\s+(.*)$");
    private static final Pattern QUOTE = Pattern.compile("^\\s{0,3}>\\s?(.*)$");
    private static final Pattern FENCE = Pattern.compile("^\\s{0,3}(```|~~~).*$");

    public AndDown() {
    }

    public String markdownToHtml(String raw) {
        if (raw == null) {
            return "";
        }
        String[] lines = raw.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        StringBuilder out = new StringBuilder();
        renderBlocks(lines, 0, lines.length, out);
        return out.toString();
    }

    private void renderBlocks(String[] lines, int from, int to, StringBuilder out) {
        int i = from;
        while (i < to) {
            String line = lines[i];
            if (line.trim().isEmpty()) {
                i++;
                continue;
            }
            Matcher m;
            if (FENCE.matcher(line).matches()) {
                String fence = line.trim().substring(0, 3);
                StringBuilder code = new StringBuilder();
                i++;
                while (i < to && !lines[i].trim().startsWith(fence)) {
                    code.append(escape(lines[i])).append('\n');
                    i++;
                }
                i++;
                out.append("<pre><code>").append(code).append("</code></pre>\n");
                continue;
            }
            if (line.startsWith("    ") || line.startsWith("\t")) {
                StringBuilder code = new StringBuilder();
                while (i < to && (lines[i].startsWith("    ") || lines[i].startsWith("\t") || lines[i].trim().isEmpty())) {
                    String l = lines[i];
                    code.append(escape(l.startsWith("\t") ? l.substring(1) : (l.length() >= 4 ? l.substring(4) : ""))).append('\n');
                    i++;
                }
                out.append("<pre><code>").append(code.toString().replaceAll("\n+$", "\n")).append("</code></pre>\n");
                continue;
            }
            if ((m = HEADER.matcher(line)).matches()) {
                int level = m.group(1).length();
                out.append("<h").append(level).append('>').append(inline(m.group(2))).append("</h").append(level).append(">\n");
                i++;
                continue;
            }
            if (RULE.matcher(line).matches()) {
                out.append("<hr>\n");
                i++;
                continue;
            }
            if (QUOTE.matcher(line).matches()) {
                int start = i;
                while (i < to && !lines[i].trim().isEmpty() && QUOTE.matcher(lines[i]).matches()) {
                    i++;
                }
                String[] inner = new String[i - start];
                for (int k = start; k < i; k++) {
                    Matcher q = QUOTE.matcher(lines[k]);
                    q.matches();
                    inner[k - start] = q.group(1);
                }
                out.append("<blockquote>\n");
                renderBlocks(inner, 0, inner.length, out);
                out.append("</blockquote>\n");
                continue;
            }
            boolean ordered = OL_ITEM.matcher(line).matches();
            if (ordered || UL_ITEM.matcher(line).matches()) {
                Pattern item = ordered ? OL_ITEM : UL_ITEM;
                out.append(ordered ? "<ol>\n" : "<ul>\n");
                while (i < to && (m = item.matcher(lines[i])).matches()) {
                    StringBuilder text = new StringBuilder(m.group(1));
                    i++;
                    // Lazy continuation lines belong to the item until a blank line or a new item.
                    while (i < to && !lines[i].trim().isEmpty() && !item.matcher(lines[i]).matches()
                            && !HEADER.matcher(lines[i]).matches() && !FENCE.matcher(lines[i]).matches()) {
                        text.append('\n').append(lines[i].trim());
                        i++;
                    }
                    out.append("<li>").append(inline(text.toString())).append("</li>\n");
                    if (i < to && lines[i].trim().isEmpty() && i + 1 < to && item.matcher(lines[i + 1]).matches()) {
                        i++;
                    }
                }
                out.append(ordered ? "</ol>\n" : "</ul>\n");
                continue;
            }
            // Paragraph: runs until a blank line or the start of another block.
            StringBuilder para = new StringBuilder();
            while (i < to && !lines[i].trim().isEmpty() && !HEADER.matcher(lines[i]).matches()
                    && !FENCE.matcher(lines[i]).matches() && !QUOTE.matcher(lines[i]).matches()
                    && !(para.length() > 0 && (UL_ITEM.matcher(lines[i]).matches() || OL_ITEM.matcher(lines[i]).matches()))
                    && !(para.length() > 0 && RULE.matcher(lines[i]).matches())) {
                if (para.length() > 0) {
                    para.append('\n');
                }
                para.append(lines[i]);
                i++;
            }
            out.append("<p>").append(inline(para.toString())).append("</p>\n");
        }
    }

    /**
     * Inline spans. Code spans are cut out first so their content is not formatted; two trailing
     * spaces before a newline give a hard break.
     */
    private String inline(String text) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int tick = text.indexOf('`', i);
            if (tick < 0) {
                out.append(spans(text.substring(i)));
                break;
            }
            int close = text.indexOf('`', tick + 1);
            if (close < 0) {
                out.append(spans(text.substring(i)));
                break;
            }
            out.append(spans(text.substring(i, tick)));
            out.append("<code>").append(escape(text.substring(tick + 1, close))).append("</code>");
            i = close + 1;
        }
        return out.toString();
    }

    private String spans(String text) {
        String s = escape(text);
        s = s.replaceAll(" {2,}\n", "<br>\n");
        s = s.replaceAll("!\\[([^\\]]*)\\]\\(([^)\\s]+)(?:\\s+&quot;([^&]*)&quot;)?\\)", "<img src=\"$2\" alt=\"$1\">");
        s = s.replaceAll("\\[([^\\]]+)\\]\\(([^)\\s]+)(?:\\s+&quot;([^&]*)&quot;)?\\)", "<a href=\"$2\">$1</a>");
        s = s.replaceAll("&lt;((?:https?|ftp|mailto):[^\\s&]+)&gt;", "<a href=\"$1\">$1</a>");
        s = s.replaceAll("(\\*\\*|__)(?=\\S)(.+?)(?<=\\S)\\1", "<strong>$2</strong>");
        s = s.replaceAll("(?<![\\w*])\\*(?=\\S)(.+?)(?<=\\S)\\*(?![\\w*])", "<em>$1</em>");
        s = s.replaceAll("(?<![\\w_])_(?=\\S)(.+?)(?<=\\S)_(?![\\w_])", "<em>$1</em>");
        s = s.replaceAll("~~(?=\\S)(.+?)(?<=\\S)~~", "<del>$1</del>");
        return s;
    }

    private static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
