/*
 * Immutable dictionary record holding a topic and its HTML definition, plus an optional short
 * definition, lexeme, transliteration and pronunciation. Only topic and definitionHtml are
 * required, and the constructor throws NullPointerException for either of them. The other four
 * strings are stored as given and may be null, so callers must check them before use.
 */
package com.ixvitor.bible.bible.model;

import java.util.Objects;

public final class DictionaryEntry {
    private final String topic;
    private final String definitionHtml;
    private final String shortDefinition;
    private final String lexeme;
    private final String transliteration;
    private final String pronunciation;

    public DictionaryEntry(
            String topic,
            String definitionHtml,
            String shortDefinition,
            String lexeme,
            String transliteration,
            String pronunciation
    ) {
        this.topic = Objects.requireNonNull(topic);
        this.definitionHtml = Objects.requireNonNull(definitionHtml);
        this.shortDefinition = shortDefinition;
        this.lexeme = lexeme;
        this.transliteration = transliteration;
        this.pronunciation = pronunciation;
    }

    public String getDefinitionHtml() { return definitionHtml; }
    public String getLexeme() { return lexeme; }
    public String getPronunciation() { return pronunciation; }
    public String getShortDefinition() { return shortDefinition; }
    public String getTopic() { return topic; }
    public String getTransliteration() { return transliteration; }
}
