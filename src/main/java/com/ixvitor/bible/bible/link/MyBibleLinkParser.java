/*
 * Reads the href of a link found in MyBible module content. "B:43 3:16" points to a verse and
 * "C:43 3:16" to the commentary on it, both in the numbering of the module that holds the link;
 * a trailing range such as "-18" or "-4:2" is allowed and the target is its first verse.
 * "S:G123" names a Strong entry and "S:" followed by any other text a dictionary topic. http and
 * https addresses are external. Everything else, including blank or malformed hrefs, is
 * UNSUPPORTED, so parse never returns null and never throws on bad input.
 */
package com.ixvitor.bible.bible.link;

import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.VerseRef;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MyBibleLinkParser {
    /**
     * Group 1 is the B or C prefix, then book, chapter and verse; the optional range end is
     * matched but not kept.
     */
    private static final Pattern REFERENCE = Pattern.compile(
            "(?i)^([BC]):\\s*(\\d+)\\s+(\\d+):(\\d+)(?:\\s*[-–]\\s*(?:\\d+:)?\\d+)?\\s*$");
    private static final Pattern TOPIC = Pattern.compile("(?is)^S:\\s*(.*?)\\s*$");
    private static final Pattern EXTERNAL = Pattern.compile("(?i)^https?://\\S+$");

    private MyBibleLinkParser() {
    }

    public static LinkTarget parse(String href, Numbering numbering) {
        String value = href == null ? "" : href.trim();
        Matcher reference = REFERENCE.matcher(value);
        if (reference.matches()) {
            try {
                VerseRef ref = new VerseRef(numbering, Integer.parseInt(reference.group(2)),
                        Integer.parseInt(reference.group(3)), Integer.parseInt(reference.group(4)));
                LinkTarget.Type type = "B".equalsIgnoreCase(reference.group(1))
                        ? LinkTarget.Type.BIBLE : LinkTarget.Type.COMMENTARY;
                return new LinkTarget(type, value, ref, null);
            } catch (RuntimeException invalid) {
                // A zero number or a digit run too long for an int leaves the link unsupported.
                return new LinkTarget(LinkTarget.Type.UNSUPPORTED, value, null, null);
            }
        }
        Matcher topic = TOPIC.matcher(value);
        if (topic.matches() && !topic.group(1).isEmpty()) {
            return new LinkTarget(LinkTarget.Type.DICTIONARY, value, null, topic.group(1));
        }
        if (EXTERNAL.matcher(value).matches()) {
            return new LinkTarget(LinkTarget.Type.EXTERNAL, value, null, null);
        }
        return new LinkTarget(LinkTarget.Type.UNSUPPORTED, value, null, null);
    }
}
