/*
 * Turns HTML-like markup into a SpannableStringBuilder in a single left-to-right scan. Text
 * between tags is entity-decoded and has its whitespace collapsed. Block tags insert paragraph
 * breaks, and each formatting tag pushes a SpanFrame that records where its text begins. When a
 * matching closing tag arrives, closeTag finds the innermost open frame with that name and apply
 * attaches Android spans over the range; frames still open at the end run to the end of the
 * output. A separate stack of list frames numbers ordered list items, and links become clickable
 * spans that pass their href to the caller's LinkHandler.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import com.ixvitor.bible.bible.text.HtmlEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts a small subset of HTML-like markup into styled text.  It is not a general HTML renderer;
 * the content of script, style, head and title elements is skipped.
 */
public final class ModuleTextFormatter {
    /**
     * Group 1 is an optional leading slash and group 2 the tag name; whatever follows the match is
     * kept as the tag's attribute text. For example "/ B" gives a closing tag named "B", which
     * parseTag lowercases to "b".
     */
    private static final Pattern TAG = Pattern.compile("^\\s*(/?)\\s*([a-zA-Z][a-zA-Z0-9:_-]*)");
    /**
     * Matches name=value pairs whose value is double-quoted, single-quoted or unquoted, captured
     * in groups 2, 3 and 4; attributes written without "=" never match.
     */
    private static final Pattern ATTRIBUTE =
            Pattern.compile("(?is)([a-zA-Z_:][-a-zA-Z0-9_:.]*)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    /**
     * Receives the href of a tapped link; when format is given a null handler, taps do nothing.
     */
    public interface LinkHandler {
        void open(String reference);
    }

    /**
     * An open formatting element: start is the output length when the tag opened, so the span
     * covers everything appended until the tag closes; attributes keeps the raw text for the span
     * style checks.
     */
    private static final class SpanFrame {
        final String name;
        final int start;
        final String href;
        final String attributes;

        SpanFrame(String name, int start, String href, String attributes) {
            this.name = name;
            this.start = start;
            this.href = href;
            this.attributes = attributes;
        }
    }

    /**
     * next is the number for the next li in an ordered list; unordered lists never read it.
     */
    private static final class ListFrame {
        final boolean ordered;
        int next;

        ListFrame(boolean ordered, int next) {
            this.ordered = ordered;
            this.next = next;
        }
    }

    /**
     * Draws in the given color and always underlined, replacing the default ClickableSpan
     * appearance.
     */
    private static final class ArticleLinkSpan extends ClickableSpan {
        private final String href;
        private final LinkHandler handler;
        private final int color;

        ArticleLinkSpan(String href, LinkHandler handler, int color) {
            this.href = href;
            this.handler = handler;
            this.color = color;
        }

        @Override
        public void onClick(View view) {
            if (handler != null) handler.open(href);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(color);
            ds.setUnderlineText(true);
        }
    }

    private ModuleTextFormatter() {}

    public static SpannableStringBuilder format(Context context, String html, LinkHandler linkHandler) {
        String source = html == null ? "" : html;
        // The same color is also applied to heading text in apply.
        int linkColor = BibleUi.textColor(context, 0xFF7052FF);
        SpannableStringBuilder out = new SpannableStringBuilder();
        ArrayList<SpanFrame> stack = new ArrayList<>();
        ArrayList<ListFrame> lists = new ArrayList<>();
        boolean preformatted = false;
        int pos = 0;
        // While this is non-null, all text and tags are dropped until a closing tag with exactly
        // this name; nested tags of the same name are not counted, so the first closing tag ends
        // the skip.
        String skippedElement = null;
        while (pos < source.length()) {
            int tag = source.indexOf('<', pos);
            if (tag < 0) {
                if (skippedElement == null) appendText(out, source.substring(pos), preformatted);
                break;
            }
            if (skippedElement == null && tag > pos) appendText(out, source.substring(pos, tag), preformatted);
            // If no unquoted '>' follows, the '<' is written out as a literal character and
            // scanning resumes just after it.
            int close = findTagEnd(source, tag + 1);
            if (close < 0) {
                if (skippedElement == null) out.append('<');
                pos = tag + 1;
                continue;
            }
            // The body is trimmed, so "< /b >" is parsed the same as "/b".
            String body = source.substring(tag + 1, close).trim();
            pos = close + 1;
            if (body.startsWith("!--")) {
                // Without a closing "-->" the comment only runs to the end of the tag.
                int end = source.indexOf("-->", tag + 4);
                // Searching from tag+4 means a '>' inside the comment does not end it: for "<!-- a
                // > b -->", pos jumps past the "-->".
                if (end >= 0) pos = end + 3;
                continue;
            }
            // Declarations such as doctype and processing instructions produce no output.
            if (body.startsWith("!") || body.startsWith("?")) continue;
            Tag parsed = parseTag(body);
            if (parsed == null) {
                // A body that does not start with a letter, such as "<3>", is copied to the output
                // verbatim, including its angle brackets.
                if (skippedElement == null) out.append(source, tag, pos);
                continue;
            }
            if (skippedElement != null) {
                if (parsed.closing && skippedElement.equals(parsed.name)) skippedElement = null;
                continue;
            }
            // A self-closing form such as "<script/>" does not start skipping.
            if (!parsed.closing && !parsed.selfClosing && ("script".equals(parsed.name)
                    || "style".equals(parsed.name) || "head".equals(parsed.name)
                    || "title".equals(parsed.name))) {
                skippedElement = parsed.name;
                continue;
            }
            if (parsed.closing) {
                // A closing list tag pops the most recent list frame whether it was ol or ul.
                if (("ol".equals(parsed.name) || "ul".equals(parsed.name)) && !lists.isEmpty()) {
                    lists.remove(lists.size() - 1);
                }
                // A closing tag with no open frame of that name is ignored by closeTag, but the
                // block and cell handling below still runs.
                closeTag(out, stack, parsed.name, linkColor, linkHandler);
                if ("pre".equals(parsed.name)) preformatted = false;
                // Two spaces separate table cells on the same line.
                if ("td".equals(parsed.name) || "th".equals(parsed.name)) out.append("  ");
                if (isBlock(parsed.name)) paragraphBreak(out);
            } else {
                // The flag is not nested: any closing pre turns it off, even inside another pre.
                if ("pre".equals(parsed.name)) preformatted = true;
                if ("br".equals(parsed.name)) {
                    lineBreak(out);
                    continue;
                }
                if ("hr".equals(parsed.name)) {
                    paragraphBreak(out);
                    // A horizontal rule is a fixed run of box-drawing characters on its own
                    // paragraph.
                    out.append("────────");
                    paragraphBreak(out);
                    continue;
                }
                if (isBlock(parsed.name)) paragraphBreak(out);
                if ("ol".equals(parsed.name) || "ul".equals(parsed.name)) {
                    // A missing or non-numeric start attribute starts the numbering at 1.
                    lists.add(new ListFrame("ol".equals(parsed.name),
                            integerAttribute(parsed.attributes, "start", 1)));
                }
                if ("li".equals(parsed.name)) {
                    ListFrame list = lists.isEmpty() ? null : lists.get(lists.size() - 1);
                    if (list != null && list.ordered) {
                        // A value attribute resets the counter, and numbering continues from it:
                        // <ol start="3"><li>a<li value="7">b<li>c produces "3.", "7." and "8.".
                        list.next = integerAttribute(parsed.attributes, "value", list.next);
                        out.append(Integer.toString(list.next++)).append(".  ");
                    } else {
                        out.append("•  ");
                    }
                }
                // The frame starts after any paragraph break and list marker already appended, so
                // markers are never styled.
                if (!parsed.selfClosing && hasFormatting(parsed.name, parsed.attributes)) {
                    stack.add(new SpanFrame(parsed.name, out.length(),
                            attribute(parsed.attributes, "href"), parsed.attributes));
                }
                if (parsed.selfClosing && isBlock(parsed.name)) paragraphBreak(out);
            }
        }
        // Frames that were never closed are applied innermost first, up to the end of the text.
        for (int i = stack.size() - 1; i >= 0; i--) {
            apply(out, stack.get(i), out.length(), linkColor, linkHandler);
        }
        trimOuterWhitespace(out);
        return out;
    }

    /**
     * The search runs from the top of the stack, so the innermost frame with this name closes;
     * frames above it stay open, and with <b><i>x</b>y</i> the italic keeps running through "y".
     */
    private static void closeTag(SpannableStringBuilder out, ArrayList<SpanFrame> stack, String name,
                                 int linkColor, LinkHandler handler) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            SpanFrame frame = stack.get(i);
            if (name.equals(frame.name)) {
                apply(out, frame, out.length(), linkColor, handler);
                stack.remove(i);
                return;
            }
        }
    }

    private static void apply(SpannableStringBuilder out, SpanFrame frame, int end,
                              int linkColor, LinkHandler handler) {
        // The start is clamped because paragraphBreak can delete trailing spaces after a frame
        // opened, leaving the output shorter than frame.start; an empty range adds no span.
        int start = Math.max(0, Math.min(frame.start, out.length()));
        int safeEnd = Math.max(start, Math.min(end, out.length()));
        if (start == safeEnd) return;
        String name = frame.name;
        if ("b".equals(name) || "strong".equals(name)) {
            span(out, new StyleSpan(Typeface.BOLD), start, safeEnd);
        } else if ("i".equals(name) || "em".equals(name) || "cite".equals(name)) {
            span(out, new StyleSpan(Typeface.ITALIC), start, safeEnd);
        } else if ("u".equals(name)) {
            span(out, new UnderlineSpan(), start, safeEnd);
        } else if ("s".equals(name) || "strike".equals(name) || "del".equals(name)) {
            span(out, new StrikethroughSpan(), start, safeEnd);
        } else if ("sup".equals(name)) {
            span(out, new SuperscriptSpan(), start, safeEnd);
            span(out, new RelativeSizeSpan(0.72f), start, safeEnd);
        } else if ("sub".equals(name)) {
            span(out, new SubscriptSpan(), start, safeEnd);
            span(out, new RelativeSizeSpan(0.72f), start, safeEnd);
        } else if ("small".equals(name)) {
            span(out, new RelativeSizeSpan(0.86f), start, safeEnd);
        } else if ("big".equals(name)) {
            span(out, new RelativeSizeSpan(1.12f), start, safeEnd);
        } else if ("pre".equals(name)) {
            span(out, new TypefaceSpan("monospace"), start, safeEnd);
        } else if (name.matches("h[1-6]")) {
            span(out, new StyleSpan(Typeface.BOLD), start, safeEnd);
            float size;
            if ("h1".equals(name)) size = 1.30f;
            else if ("h2".equals(name)) size = 1.20f;
            else if ("h3".equals(name)) size = 1.12f;
            else size = 1.05f;
            span(out, new RelativeSizeSpan(size), start, safeEnd);
            span(out, new ForegroundColorSpan(linkColor), start, safeEnd);
        } else if ("a".equals(name) && frame.href != null && !frame.href.trim().isEmpty()) {
            span(out, new ArticleLinkSpan(frame.href, handler, linkColor), start, safeEnd);
        } else if ("span".equals(name)) {
            // The checks are plain substring searches on the lowercased attribute text, so only
            // these exact spellings count; "font-weight: 700" adds nothing, and vertical-align is
            // recognized only without a space after the colon.
            String style = frame.attributes.toLowerCase(Locale.ROOT);
            if (style.contains("font-weight:bold") || style.contains("font-weight: bold")) {
                span(out, new StyleSpan(Typeface.BOLD), start, safeEnd);
            }
            if (style.contains("font-style:italic") || style.contains("font-style: italic")) {
                span(out, new StyleSpan(Typeface.ITALIC), start, safeEnd);
            }
            if (style.contains("text-decoration:underline") || style.contains("text-decoration: underline")) {
                span(out, new UnderlineSpan(), start, safeEnd);
            }
            if (style.contains("vertical-align:super")) {
                span(out, new SuperscriptSpan(), start, safeEnd);
                span(out, new RelativeSizeSpan(0.72f), start, safeEnd);
            } else if (style.contains("vertical-align:sub")) {
                span(out, new SubscriptSpan(), start, safeEnd);
                span(out, new RelativeSizeSpan(0.72f), start, safeEnd);
            }
        }
    }

    /**
     * Decides which opening tags push a frame, so it must agree with the names apply handles; a
     * span qualifies only when "style=" appears anywhere in its attributes.
     */
    private static boolean hasFormatting(String name, String attributes) {
        return "b".equals(name) || "strong".equals(name) || "i".equals(name) || "em".equals(name)
                || "cite".equals(name) || "u".equals(name) || "s".equals(name) || "strike".equals(name)
                || "del".equals(name) || "sup".equals(name) || "sub".equals(name)
                || "small".equals(name) || "pre".equals(name) || "big".equals(name)
                || "a".equals(name) || name.matches("h[1-6]")
                || ("span".equals(name) && attributes.toLowerCase(Locale.ROOT).contains("style="));
    }

    /**
     * Block elements get a paragraph break before they open and after they close.
     */
    private static boolean isBlock(String name) {
        return "p".equals(name) || "div".equals(name) || "blockquote".equals(name) || "pre".equals(name)
                || "section".equals(name) || "article".equals(name) || "table".equals(name)
                || "tr".equals(name) || "ul".equals(name) || "ol".equals(name)
                || "li".equals(name) || name.matches("h[1-6]");
    }

    private static void appendText(SpannableStringBuilder out, String raw, boolean preformatted) {
        String text = decodeEntities(raw);
        // Outside pre, each run of whitespace becomes a single space.
        if (!preformatted) text = text.replaceAll("[\\t\\n\\r\\f ]+", " ");
        if (text.isEmpty()) return;
        // A leading space is dropped when the output already ends in whitespace, so in "<p>a</p>
        // b" the " b" after the paragraph break is appended as "b".
        if (!preformatted && text.charAt(0) == ' ' && out.length() > 0
                && Character.isWhitespace(out.charAt(out.length() - 1))) {
            text = text.substring(1);
            if (text.isEmpty()) return;
        }
        out.append(text);
    }

    private static String decodeEntities(String text) {
        return HtmlEntities.decode(text);
    }

    /**
     * Returns the decoded value of the first attribute whose name matches case-insensitively, or
     * null when there is none.
     */
    private static String attribute(String body, String wanted) {
        Matcher matcher = ATTRIBUTE.matcher(body);
        while (matcher.find()) {
            if (wanted.equalsIgnoreCase(matcher.group(1))) {
                for (int i = 2; i <= 4; i++) {
                    if (matcher.group(i) != null) return decodeEntities(matcher.group(i));
                }
                return "";
            }
        }
        return null;
    }

    private static Tag parseTag(String body) {
        if (body.isEmpty() || body.charAt(0) == '!' || body.charAt(0) == '?') return null;
        Matcher matcher = TAG.matcher(body);
        if (!matcher.find()) return null;
        String name = matcher.group(2).toLowerCase(Locale.ROOT);
        // selfClosing is true when the body ends with "/", as in "br/"; the attribute text is
        // everything after the tag name.
        return new Tag(!matcher.group(1).isEmpty(), name, body.endsWith("/"), body.substring(matcher.end()));
    }

    private static int integerAttribute(String body, String wanted, int fallback) {
        try {
            // A missing attribute passes null, and Integer.parseInt throws NumberFormatException
            // for it just as for non-numeric text, so both cases return the fallback.
            return Integer.parseInt(attribute(body, wanted));
        } catch (RuntimeException ignored) {}
        return fallback;
    }

    private static final class Tag {
        final boolean closing;
        final String name;
        final boolean selfClosing;
        final String attributes;

        Tag(boolean closing, String name, boolean selfClosing, String attributes) {
            this.closing = closing;
            this.name = name;
            this.selfClosing = selfClosing;
            this.attributes = attributes;
        }
    }

    /**
     * Tracks quotes so that a '>' inside a quoted value such as title="a>b" does not end the tag;
     * an unclosed quote runs to the end of the source and returns -1.
     */
    private static int findTagEnd(String source, int from) {
        // Quotes inside a comment are ordinary text; the caller finds the comment's "-->".
        if (source.startsWith("!--", from)) return source.indexOf('>', from);
        char quote = 0;
        for (int i = from; i < source.length(); i++) {
            char ch = source.charAt(i);
            if (quote != 0) {
                if (ch == quote) quote = 0;
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == '>') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds a newline only when the output is non-empty and not already at the start of a line, so
     * consecutive br tags give a single newline.
     */
    private static void lineBreak(SpannableStringBuilder out) {
        if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append('\n');
    }

    /**
     * Removes trailing spaces, then makes the output end in two newlines without adding more: "abc
     * " and "abc\n" both become "abc\n\n", while "abc\n\n" is left unchanged and an empty output
     * gets nothing.
     */
    private static void paragraphBreak(SpannableStringBuilder out) {
        if (out.length() == 0) return;
        while (out.length() > 0 && out.charAt(out.length() - 1) == ' ') {
            out.delete(out.length() - 1, out.length());
        }
        if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append('\n');
        if (out.length() > 1 && out.charAt(out.length() - 2) != '\n') out.append('\n');
    }

    /**
     * Removes whitespace at both ends after all spans are attached; the builder shifts existing
     * spans when text is deleted.
     */
    private static void trimOuterWhitespace(SpannableStringBuilder out) {
        while (out.length() > 0 && Character.isWhitespace(out.charAt(out.length() - 1))) {
            out.delete(out.length() - 1, out.length());
        }
        int leading = 0;
        while (leading < out.length() && Character.isWhitespace(out.charAt(leading))) leading++;
        if (leading > 0) out.delete(0, leading);
    }

    private static void span(SpannableStringBuilder out, Object span, int start, int end) {
        // Exclusive boundaries keep a span from growing when text is later inserted at either of
        // its edges.
        out.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
