/*
 * User-made link from a source verse range to a target range, with an optional note, a relation
 * type, a revision and an update time.
 */
package com.ixvitor.bible.bible.model;

import java.util.Objects;

public final class PersonalCrossReference {
    private final String id;
    private final VerseRange source;
    private final VerseRange target;
    private final String note;
    private final RelationType relationType;
    private final long revision;
    private final long updatedAt;

    public PersonalCrossReference(String id, VerseRange source, VerseRange target, String note, long revision, long updatedAt) {
        // Links built without a type get OTHER.
        this(id, source, target, note, RelationType.OTHER, revision, updatedAt);
    }

    public PersonalCrossReference(
            String id,
            VerseRange source,
            VerseRange target,
            String note,
            RelationType relationType,
            long revision,
            long updatedAt
    ) {
        // id, source and target are required, and a null throws NullPointerException naming the
        // field; note may be null.
        this.id = Objects.requireNonNull(id, "id");
        this.source = Objects.requireNonNull(source, "source");
        this.target = Objects.requireNonNull(target, "target");
        this.note = note;
        // A null relation type is stored as OTHER, so getRelationType never returns null.
        this.relationType = relationType == null ? RelationType.OTHER : relationType;
        this.revision = revision;
        this.updatedAt = updatedAt;
    }

    public String getId() { return id; }
    public VerseRange getSource() { return source; }
    public VerseRange getTarget() { return target; }
    public String getNote() { return note; }
    public RelationType getRelationType() { return relationType; }
    public long getRevision() { return revision; }
    public long getUpdatedAt() { return updatedAt; }

    /**
     * Typed relationship between source and target. {@link #OTHER} is used
     * when no known type is stored.
     */
    public enum RelationType {
        SAME_THEME,
        PROMISE,
        ECHO,
        OTHER;

        /**
         * valueOf needs the exact constant name, case included, so text such as "promise" also
         * maps to OTHER. The exception is caught, so reading stored text never throws.
         */
        public static RelationType fromStorage(String value) {
            if (value == null) return OTHER;
            try {
                return RelationType.valueOf(value);
            } catch (IllegalArgumentException error) {
                return OTHER;
            }
        }
    }
}
