/*
 * Turns persisted verse payloads and sanitized HTML into plain reader-visible text. It also folds
 * text into the form stored as normalized_text and escapes user text into LIKE patterns. Every
 * text result goes through tidy, so whitespace is always canonical: single spaces, single
 * newlines, no leading or trailing blanks.
 */
package com.ixvitor.bible.bible.data;

import com.ixvitor.bible.bible.text.HtmlEntities;
import com.ixvitor.bible.bible.text.VerseTextParser;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Rebuilds deterministic displayable search projections from persisted verse/document text. */
public final class SearchTextProjection {
    /**
     * Matches a named entity of up to 32 characters, a hex reference of up to 6 digits, or a
     * decimal reference of up to 8 digits.
     */
    private static final Pattern ENTITY = Pattern.compile("&([A-Za-z][A-Za-z0-9]{0,31}|#(?:[xX][0-9A-Fa-f]{1,6}|[0-9]{1,8}));");
    /**
     * Newlines are left out on purpose so line breaks survive space collapsing.
     */
    private static final Pattern SPACE = Pattern.compile("[\\t\\r\\f ]+");

    private SearchTextProjection() { }

    /** Returns the exact reader-visible text from one canonical Bible verse payload. */
    public static String bibleVisibleText(String stored, int indent, Map<String, String> footnotes) {
        return tidy(VerseTextParser.parse(stored, indent, footnotes).getVisibleText());
    }

    /** Returns the exact reader-visible text from a persisted sanitized HTML document. */
    public static String htmlVisibleText(String html) {
        // Initial capacity is capped at 65,536 characters; the builder still grows past that when
        // needed.
        StringBuilder out = new StringBuilder(Math.min(html.length(), 65_536));
        for (int i = 0; i < html.length();) {
            if (html.startsWith("<!--", i)) {
                int comment = html.indexOf("-->", i + 4);
                // An unterminated comment drops the rest of the input.
                i = comment < 0 ? html.length() : comment + 3;
                continue;
            }
            char c = html.charAt(i);
            if (c == '<') {
                int end = html.indexOf('>', i + 1);
                // A '<' with no later '>' is kept as literal text.
                if (end < 0) {
                    out.append(c);
                    i++;
                    continue;
                }
                String inner = html.substring(i + 1, end).trim();
                boolean closing = inner.startsWith("/");
                // Strips a leading '/' and any attributes, so "/P class=x" becomes the closing tag
                // "p".
                String tag = inner.replaceFirst("^/", "").split("[\\s/]+", 2)[0].toLowerCase(Locale.ROOT);
                if (!closing && (tag.equals("script") || tag.equals("style"))) {
                    String close = "</" + tag;
                    Matcher closeTag = Pattern.compile(Pattern.quote(close), Pattern.CASE_INSENSITIVE).matcher(html);
                    // Script and style content is skipped up to the matching close tag. If no
                    // close tag exists, only the text gathered so far is returned.
                    int closeStart = closeTag.find(end + 1) ? closeTag.start() : -1;
                    if (closeStart < 0) {
                        return tidy(out.toString());
                    }
                    // The search for '>' starts just after "</tag".
                    end = html.indexOf('>', closeStart + tag.length() + 2);
                    if (end < 0) {
                        return tidy(out.toString());
                    }
                } else {
                    // Opening and closing block tags both add a newline; tidy later merges
                    // repeated newlines. All other tags are simply dropped.
                    if (isBlock(tag)) out.append('\n');
                }
                i = end + 1;
                continue;
            }
            if (c == '&') {
                Matcher m = ENTITY.matcher(html);
                m.region(i, html.length());
                if (m.lookingAt()) {
                    out.append(decodeEntity(m.group(1)));
                    i = m.end();
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return tidy(out.toString());
    }

    /** Folds text for matching: NFKD, lower case, combining marks removed. */
    public static String normalize(String text) {
        // NFKD splits accented letters into base letter plus mark, and the marks are then removed.
        // For example "É" becomes "e" plus a combining acute, and ends up as "e".
        String source = Normalizer.normalize(text, Normalizer.Form.NFKD).toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(source.length());
        for (int i = 0; i < source.length();) {
            int codePoint = source.codePointAt(i);
            i += Character.charCount(codePoint);
            int type = Character.getType(codePoint);
            if (type != Character.NON_SPACING_MARK && type != Character.COMBINING_SPACING_MARK
                    && type != Character.ENCLOSING_MARK) out.appendCodePoint(codePoint);
        }
        return tidy(out.toString());
    }

    /** Builds a contains-match LIKE pattern with the query escaped as a literal. */
    public static String likePattern(String normalizedQuery) {
        // "50%_off" becomes "%50\%\_off%". The escapes only take effect where the LIKE uses
        // backslash as its escape character.
        return "%" + escapeLikeLiteral(normalizedQuery) + "%";
    }

    static String escapeLikeLiteral(String value) {
        // Backslash is escaped first so the escapes added for % and _ are not doubled.
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private static boolean isBlock(String tag) {
        return tag.equals("p") || tag.equals("div") || tag.equals("br") || tag.equals("hr") || tag.equals("li")
                || tag.equals("tr") || tag.equals("td") || tag.equals("th") || tag.equals("h1") || tag.equals("h2")
                || tag.equals("h3") || tag.equals("h4") || tag.equals("h5") || tag.equals("h6")
                || tag.equals("blockquote") || tag.equals("section") || tag.equals("article");
    }

    private static String decodeEntity(String name) {
        String decoded = HtmlEntities.entity(name);
        // Unknown entity names are kept verbatim, for example "&foo;".
        if (decoded == null) return "&" + name + ";";
        // Non-breaking spaces become ordinary spaces so tidy can collapse them.
        return decoded.replace('\u00A0', ' ');
    }

    private static String tidy(String value) {
        String collapsed = SPACE.matcher(value).replaceAll(" ");
        // Removes spaces around newlines and merges runs of newlines, so "a \n\n  b" becomes
        // "a\nb".
        collapsed = collapsed.replaceAll(" *\\n *", "\n").replaceAll("\\n{2,}", "\n");
        return collapsed.trim();
    }
}
