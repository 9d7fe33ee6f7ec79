/*
 * User note, optionally anchored to a verse range in a module, with card display settings, a
 * revision counter and an update time. The two short constructors delegate to the full one with
 * favorite set to false and the default card values. The full constructor folds a start and end
 * verse into one VerseRange. Theme id and name are set by no constructor; only withTheme fills
 * them, and it does so on a rebuilt copy.
 */
package com.ixvitor.bible.bible.model;

import java.util.Objects;

public final class Note {
    private final String id;
    private final String folder;
    private final String title;
    private final String rawContent;
    private final ContentFormat contentFormat;
    private final String moduleId;
    private final VerseRange range;
    private final boolean favorite;
    private final String cardStyle;
    private final String cardColor;
    private final String cardIcon;
    private final long revision;
    private final long updatedAt;
    /**
     * These fields are not final and no constructor sets them: themeId stays null and themeName
     * stays empty unless the note comes from withTheme.
     */
    private String themeId;
    private String themeName = "";

    public Note(
            String id,
            String folder,
            String title,
            String rawContent,
            ContentFormat contentFormat,
            String moduleId,
            VerseRef ref,
            long revision,
            long updatedAt
    ) {
        // A single verse becomes a one-verse range by passing ref as both start and end.
        this(id, folder, title, rawContent, contentFormat, moduleId, ref, ref, false,
                "CLASSIC", "NEUTRAL", "BOOK", revision, updatedAt);
    }

    public Note(
            String id,
            String folder,
            String title,
            String rawContent,
            ContentFormat contentFormat,
            String moduleId,
            VerseRef start,
            VerseRef end,
            long revision,
            long updatedAt
    ) {
        this(id, folder, title, rawContent, contentFormat, moduleId, start, end, false,
                "CLASSIC", "NEUTRAL", "BOOK", revision, updatedAt);
    }

    public Note(
            String id,
            String folder,
            String title,
            String rawContent,
            ContentFormat contentFormat,
            String moduleId,
            VerseRef start,
            VerseRef end,
            boolean favorite,
            String cardStyle,
            String cardColor,
            String cardIcon,
            long revision,
            long updatedAt
    ) {
        this.id = Objects.requireNonNull(id);
        this.folder = Objects.requireNonNull(folder);
        this.title = Objects.requireNonNull(title);
        this.rawContent = Objects.requireNonNull(rawContent);
        this.contentFormat = Objects.requireNonNull(contentFormat);
        this.moduleId = moduleId;
        // A null start leaves the note with no range, and a null end makes a one-verse range at
        // start. VerseRange throws if end lies before start or is in another book or numbering.
        this.range = start == null ? null : new VerseRange(start, end == null ? start : end);
        this.favorite = favorite;
        // Null card settings fall back to the same defaults the short constructors pass, so the
        // card getters never return null.
        this.cardStyle = cardStyle == null ? "CLASSIC" : cardStyle;
        this.cardColor = cardColor == null ? "NEUTRAL" : cardColor;
        this.cardIcon = cardIcon == null ? "BOOK" : cardIcon;
        this.revision = revision;
        this.updatedAt = updatedAt;
    }

    public String getCardColor() {
        return cardColor;
    }

    public String getCardIcon() {
        return cardIcon;
    }

    public String getCardStyle() {
        return cardStyle;
    }

    public ContentFormat getContentFormat() { return contentFormat; }
    public String getFolder() { return folder; }
    public String getId() { return id; }
    public String getModuleId() { return moduleId; }
    public VerseRange getRange() { return range; }
    public String getRawContent() { return rawContent; }
    /**
     * Returns the start of the range, or null for a note with no range.
     */
    public VerseRef getRef() { return range == null ? null : range.getStart(); }
    public long getRevision() { return revision; }
    public String getTitle() { return title; }
    public long getUpdatedAt() { return updatedAt; }
    public boolean isFavorite() { return favorite; }
    public String getThemeId() { return themeId; }
    public String getThemeName() { return themeName; }
    public Note withTheme(String themeId, String themeName) {
        // Passes the range start and end back through the full constructor, so range, favorite
        // flag, card settings, revision and time carry over; the old theme values are replaced,
        // not copied.
        Note note = new Note(id, folder, title, rawContent, contentFormat, moduleId,
                getRef(), range == null ? null : range.getEnd(), favorite, cardStyle, cardColor,
                cardIcon, revision, updatedAt);
        note.themeId = themeId;
        // A null theme name is stored as empty to match the field default; themeId may stay null.
        note.themeName = themeName == null ? "" : themeName;
        return note;
    }

    public enum ContentFormat { TEXT, MYBIBLE_TEXT }
}
