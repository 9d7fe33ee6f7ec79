/*
 * Checks HtmlEntities: entity() maps a name written without & and ; to its text or null, with
 * decimal 65 and hex 41 both giving A. decode() leaves unknown names, a bare & and a lone
 * surrogate code point as written.
 */
package com.ixvitor.bible.bible.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HtmlEntitiesTest {
    @Test
    public void decodesNamedAndNumericReferencesAndKeepsTheRest() {
        assertEquals("&", HtmlEntities.entity("amp"));
        assertEquals("A", HtmlEntities.entity("#65"));
        assertEquals("A", HtmlEntities.entity("#x41"));
        assertNull(HtmlEntities.entity("foo"));
        assertNull(HtmlEntities.entity("#xD800"));
        assertEquals("<é> « A » &foo; & &#xD800;",
                HtmlEntities.decode("&lt;&eacute;&gt; &laquo; &#65; &raquo; &foo; & &#xD800;"));
        // Verse text decodes entities after its tags, so an escaped tag is shown, not applied.
        assertEquals("<i>x</i>", VerseTextParser.parse("&lt;i&gt;x&lt;/i&gt;", 43,
                java.util.Collections.emptyMap()).getVisibleText());
    }
}
