/*
 * User mark on a verse range in a module: a bookmark or a visual style such as a highlight, with
 * optional category, colour, comment and style settings, a revision and an update time. The two
 * shorter constructors chain into the full one, filling styleConfig with null and updatedAt with
 * 0. Annotations built through them therefore always report an update time of 0.
 */
package com.ixvitor.bible.bible.model;

import java.util.Objects;

public final class VerseAnnotation {
    private final String id;
    private final VerseRange range;
    private final String moduleId;
    private final String categoryId;
    private final String color;
    private final String comment;
    private final Type type;
    private final String styleConfig;
    private final long revision;
    private final long updatedAt;

    public VerseAnnotation(String id, VerseRange range, String moduleId, String categoryId,
                           String color, String comment, Type type, long revision) {
        // Chains through the styleConfig constructor, which then supplies updatedAt.
        this(id, range, moduleId, categoryId, color, comment, type, null, revision);
    }

    public VerseAnnotation(String id, VerseRange range, String moduleId, String categoryId,
                           String color, String comment, Type type, String styleConfig,
                           long revision) {
        this(id, range, moduleId, categoryId, color, comment, type, styleConfig, revision, 0L);
    }

    public VerseAnnotation(String id, VerseRange range, String moduleId, String categoryId,
                           String color, String comment, Type type, String styleConfig,
                           long revision, long updatedAt) {
        // id, range and type are required and throw NullPointerException when null; moduleId,
        // categoryId, color, comment and styleConfig may be null.
        this.id = Objects.requireNonNull(id);
        this.range = Objects.requireNonNull(range);
        this.moduleId = moduleId;
        this.categoryId = categoryId;
        this.color = color;
        this.comment = comment;
        this.type = Objects.requireNonNull(type);
        this.styleConfig = styleConfig;
        this.revision = revision;
        this.updatedAt = updatedAt;
    }

    public String getId() { return id; }
    public VerseRange getRange() { return range; }
    public String getModuleId() { return moduleId; }
    public String getCategoryId() { return categoryId; }
    public String getColor() { return color; }
    public String getComment() { return comment; }
    public Type getType() { return type; }
    public String getStyleConfig() { return styleConfig; }
    public long getRevision() { return revision; }
    public long getUpdatedAt() { return updatedAt; }


    /** Whether the type is a visual style: highlight, underline or circle. */
    public static boolean isVisualStyle(Type type) {
        // BOOKMARK is the only type for which this returns false.
        return type == Type.HIGHLIGHT || type == Type.UNDERLINE || type == Type.CIRCLE;
    }

    public enum Type { BOOKMARK, HIGHLIGHT, UNDERLINE, CIRCLE }
}
