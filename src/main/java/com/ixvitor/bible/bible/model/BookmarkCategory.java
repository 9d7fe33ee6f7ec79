/*
 * Immutable bookmark category: id, name, colour, group, card style, card icon and a revision
 * number. The shorter constructors chain to the full one. They fill in an empty group and the
 * "TINTED" style and "LEAF" icon. The full constructor applies the same fallbacks when it receives
 * nulls.
 */
package com.ixvitor.bible.bible.model;

import java.util.Objects;

public final class BookmarkCategory {
    private final String id;
    private final String name;
    private final String color;
    private final String groupName;
    private final String cardStyle;
    private final String cardIcon;
    private final long revision;

    public BookmarkCategory(String id, String name, String color, long revision) {
        this(id, name, color, "", revision);
    }

    /**
     * Reaches the same defaults as passing null style and icon to the full constructor.
     */
    public BookmarkCategory(String id, String name, String color, String groupName, long revision) {
        this(id, name, color, groupName, "TINTED", "LEAF", revision);
    }

    public BookmarkCategory(String id, String name, String color, String groupName,
                            String cardStyle, String cardIcon, long revision) {
        this.id = Objects.requireNonNull(id);
        this.name = Objects.requireNonNull(name);
        this.color = Objects.requireNonNull(color);
        // The group is trimmed and never null, so an empty string means no group.
        this.groupName = groupName == null ? "" : groupName.trim();
        this.cardStyle = cardStyle == null ? "TINTED" : cardStyle;
        this.cardIcon = cardIcon == null ? "LEAF" : cardIcon;
        this.revision = revision;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getColor() { return color; }
    public String getGroupName() { return groupName; }
    public String getCardStyle() { return cardStyle; }
    public String getCardIcon() { return cardIcon; }
    public long getRevision() { return revision; }
}
