/*
 * Checks how MyBibleLinkParser.parse turns a module href and a numbering into a LinkTarget. B: and
 * C: prefixes give a book, chapter and verse reference, S: gives a dictionary topic, and an https
 * URL stays external with its href kept. Anything else comes back unsupported.
 */
package com.ixvitor.bible.bible.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.VerseRef;

import org.junit.Test;

public class MyBibleLinkParserTest {
    @Test
    public void parsesTheLinkFormsModulesUse() {
        // The numbering comes from the argument, not from the href, so B:43 3:16 under RUSSIAN
        // yields a RUSSIAN VerseRef for book 43, chapter 3, verse 16.
        LinkTarget bible = MyBibleLinkParser.parse("B:43 3:16", Numbering.RUSSIAN);
        assertEquals(LinkTarget.Type.BIBLE, bible.getType());
        assertEquals(new VerseRef(Numbering.RUSSIAN, 43, 3, 16), bible.getVerseRef());
        // A ranged link points at its first verse.
        assertEquals(new VerseRef(Numbering.STANDARD, 43, 3, 16),
                MyBibleLinkParser.parse("B:43 3:16-4:2", Numbering.STANDARD).getVerseRef());
        LinkTarget commentary = MyBibleLinkParser.parse("C:1 2:3", Numbering.STANDARD);
        assertEquals(LinkTarget.Type.COMMENTARY, commentary.getType());
        assertEquals(new VerseRef(Numbering.STANDARD, 1, 2, 3), commentary.getVerseRef());

        LinkTarget strong = MyBibleLinkParser.parse("S:G123", Numbering.STANDARD);
        assertEquals(LinkTarget.Type.DICTIONARY, strong.getType());
        assertEquals("G123", strong.getTopic());
        // A topic keeps its non-ASCII letters as written.
        assertEquals("Jérusalem", MyBibleLinkParser.parse("S:Jérusalem", Numbering.STANDARD).getTopic());

        LinkTarget web = MyBibleLinkParser.parse("https://example.org/a?b=c", Numbering.STANDARD);
        assertEquals(LinkTarget.Type.EXTERNAL, web.getType());
        assertEquals("https://example.org/a?b=c", web.getOriginalHref());

        // Each input here yields UNSUPPORTED with no verse: null, empty, chapter 0, a reference
        // with no verse, an empty topic, an unknown prefix and a non-web scheme. The href is the
        // assertion message, so a failure names the input.
        for (String href : new String[]{null, "", "B:43 0:16", "B:43 3", "S:", "X:1", "javascript:x"}) {
            LinkTarget other = MyBibleLinkParser.parse(href, Numbering.STANDARD);
            assertEquals(href, LinkTarget.Type.UNSUPPORTED, other.getType());
            assertNull(other.getVerseRef());
        }
    }
}
