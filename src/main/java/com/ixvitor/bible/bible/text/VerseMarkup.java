/*
 * Immutable result of parsing one verse: the raw input, the text to show, that text split into
 * Segments by Style set, the Strong numbers found, and parse diagnostics. VerseTextParser builds
 * it through the package-private constructor, which copies each list so later changes to the
 * parser's lists do not show through; getters return unmodifiable views.
 */
package com.ixvitor.bible.bible.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class VerseMarkup {
  /**
   * LINE_BREAK and PARAGRAPH_BREAK mark the segments the parser makes for br and pb tags; the
   * other values come from open style tags.
   */
  public enum Style {
    INSERTED,
    JESUS_WORDS,
    NOTE,
    EMPHASIS,
    QUOTATION,
    FOOTNOTE_MARKER,
    SUBHEADING,
    LINE_BREAK,
    PARAGRAPH_BREAK,
  }

  public static final class Segment {
    private final String text;
    private final Set<Style> styles;

    public Segment(String text, Set<Style> styles) {
      this.text = Objects.requireNonNull(text);
      // EnumSet.copyOf rejects an empty collection that is not an EnumSet, so the empty case
      // builds its own set; copying also keeps later changes to the caller's set out.
      this.styles = Collections.unmodifiableSet(
          styles.isEmpty() ? EnumSet.noneOf(Style.class) : EnumSet.copyOf(styles)
      );
    }

    public String getText() {
      return text;
    }

    public Set<Style> getStyles() {
      return styles;
    }
  }

  public static final class StrongNumber {
    private final String number;
    private final String prefix;
    private final String morphology;
    /**
     * Length of the visible text when the closing s tag was read, e.g. 2 for "In<s>7225</s> the".
     */
    private final int visibleOffset;

    public StrongNumber(String number, String prefix, String morphology, int visibleOffset) {
      this.number = number;
      this.prefix = prefix;
      this.morphology = morphology;
      this.visibleOffset = visibleOffset;
    }

    public String getNumber() {
      return number;
    }

    public String getPrefix() {
      return prefix;
    }

    public String getMorphology() {
      return morphology;
    }

    public int getVisibleOffset() {
      return visibleOffset;
    }
  }

  private final String rawText;
  private final String visibleText;
  private final List<Segment> segments;
  private final List<StrongNumber> strongNumbers;
  private final List<String> diagnostics;

  VerseMarkup(
      String rawText,
      String visibleText,
      List<Segment> segments,
      List<StrongNumber> strongNumbers,
      List<String> diagnostics
  ) {
    this.rawText = rawText;
    this.visibleText = visibleText;
    this.segments = Collections.unmodifiableList(new ArrayList<>(segments));
    this.strongNumbers = Collections.unmodifiableList(new ArrayList<>(strongNumbers));
    this.diagnostics = Collections.unmodifiableList(new ArrayList<>(diagnostics));
  }

  public String getRawText() {
    return rawText;
  }

  public String getVisibleText() {
    return visibleText;
  }

  public List<Segment> getSegments() {
    return segments;
  }

  public List<StrongNumber> getStrongNumbers() {
    return strongNumbers;
  }

  public List<String> getDiagnostics() {
    return diagnostics;
  }

  public boolean hasStyle(Style style) {
    for (Segment segment : segments) {
      if (segment.styles.contains(style)) return true;
    }
    return false;
  }
}
