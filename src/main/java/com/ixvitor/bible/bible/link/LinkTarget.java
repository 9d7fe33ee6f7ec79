/*
 * Immutable value naming what a link points to: a Type tag, the raw href, and a verse reference or
 * a topic. Which of these fields are set depends on the caller.
 */
package com.ixvitor.bible.bible.link;

import com.ixvitor.bible.bible.model.VerseRef;

public final class LinkTarget {
    public enum Type { BIBLE, DICTIONARY, COMMENTARY, EXTERNAL, UNSUPPORTED }
    private final Type type; private final String originalHref; private final VerseRef verseRef; private final String topic;
    /**
     * Package-private, so only code in this package can create instances. No argument is checked,
     * so any field may be null.
     */
    LinkTarget(Type type,String originalHref,VerseRef verseRef,String topic){this.type=type;this.originalHref=originalHref;this.verseRef=verseRef;this.topic=topic;}
    public String getOriginalHref(){return originalHref;} public String getTopic(){return topic;}
    public Type getType(){return type;} public VerseRef getVerseRef(){return verseRef;}
}
