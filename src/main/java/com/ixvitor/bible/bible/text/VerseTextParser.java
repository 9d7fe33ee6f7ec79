/*
 * Turns a verse string with lightweight tags into a VerseMarkup holding shown text, styled
 * segments, Strong numbers with optional morphology, and diagnostics. parse first settles an H or
 * G prefix, then scans tags with TAG. The text before each tag goes through appendVisible, which
 * decodes entities and appends a segment styled by the open frames. The tag itself then updates
 * the Frame stack or records a break or a Strong number. Text inside open s or m frames is hidden
 * and read back raw when the frame closes, and malformed markup is logged in diagnostics rather
 * than thrown.
 */
package com.ixvitor.bible.bible.text;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VerseTextParser {
  /**
   * Group 1 is a slash after "<" (closing), group 2 the name, group 3 a slash before ">"
   * (self-closing); attributes are skipped, and quoted values may contain < or >.
   */
  private static final Pattern TAG = Pattern.compile(
      "<\\s*(/?)\\s*([A-Za-z][A-Za-z0-9]*)"
          + "(?:\\s+(?:[^<>\"']|\"[^\"]*\"|'[^']*')*?)?"
          + "\\s*(/?)\\s*>"
  );

  private VerseTextParser() {}

  public static VerseMarkup parse(
      String rawText,
      int bookNumber,
      Map<String, String> moduleInfo
  ) {
    Objects.requireNonNull(rawText, "rawText");
    Objects.requireNonNull(moduleInfo, "metadata");

    // A non-blank strong_numbers_prefix wins; otherwise the book number decides, e.g. 40 gives H
    // and 470 gives G, while a number in neither table gives null.
    final String explicit = moduleInfo.get("strong_numbers_prefix");
    final List<String> diagnostics = new ArrayList<>();
    String prefix;
    if (explicit == null || explicit.trim().isEmpty()) {
      prefix = defaultStrongPrefix(bookNumber);
    } else {
      prefix = explicit.trim().toUpperCase(Locale.ROOT);
    }
    if (prefix == null) {
      diagnostics.add("Cannot infer Strong prefix for unrecognized MyBible book number: "
          + bookNumber + "; defaulted to H");
      prefix = "H";
    }
    // Only an explicit value can reach this branch, e.g. "GREEK". It is logged and replaced by the
    // book default, or by H when the book is unrecognized.
    if (!"H".equals(prefix) && !"G".equals(prefix)) {
      diagnostics.add("Invalid strong_numbers_prefix: " + prefix);
      prefix = defaultStrongPrefix(bookNumber);
      if (prefix == null) {
        prefix = "H";
        diagnostics.add("Cannot infer Strong prefix for unrecognized MyBible book number: "
            + bookNumber + "; defaulted to H");
      }
    }

    final StringBuilder visible = new StringBuilder();
    final List<VerseMarkup.Segment> segments = new ArrayList<>();
    final List<VerseMarkup.StrongNumber> strongNumbers = new ArrayList<>();
    final Deque<Frame> frames = new ArrayDeque<>();
    final Matcher matcher = TAG.matcher(rawText);
    int cursor = 0;
    // Each pass first flushes the text between the previous tag and this one, so that text takes
    // the styles of the frames open before this tag changes them.
    while (matcher.find()) {
      appendVisible(rawText.substring(cursor, matcher.start()), frames, visible, segments);
      final String name = matcher.group(2).toLowerCase(Locale.ROOT);
      final boolean closing = !matcher.group(1).isEmpty();
      final boolean selfClosing = !matcher.group(3).isEmpty();

      // A self-closing br or pb is handled like an opening one. The break segment gets the current
      // styles plus its break style, so it never merges with plain text around it, though two
      // breaks in a row merge.
      if (name.equals("br") || name.equals("pb")) {
        if (closing) {
          diagnostics.add("Unexpected closing tag: " + name);
        } else {
          final String text = name.equals("pb") ? "\n\n" : "\n";
          final EnumSet<VerseMarkup.Style> styles = currentStyles(frames);
          styles.add(name.equals("pb") ? VerseMarkup.Style.PARAGRAPH_BREAK : VerseMarkup.Style.LINE_BREAK);
          appendSegment(text, styles, visible, segments);
        }
      } else if (name.equals("s") || name.equals("m")) {
        // s and m frames carry no style. isHidden keeps their content out of the visible text, and
        // the content is read back raw from contentStart when the frame closes.
        if (closing) {
          final Frame frame = popMatching(frames, name, diagnostics);
          // continue skips the cursor update at the end of the loop, so the cursor is set here;
          // otherwise the next pass would flush this tag's own text as visible.
          if (frame == null) {
            cursor = matcher.end();
            continue;
          }
          // Content is raw input with any tags in it: "<s><i>12</i></s>" yields "<i>12</i>", which
          // is logged as invalid.
          final String content = rawText.substring(frame.contentStart, matcher.start()).trim();
          if (name.equals("s")) {
            // Only one to four digits pass; "12345" or "H12" is logged instead.
            if (content.matches("[0-9]{1,4}")) {
              strongNumbers.add(new VerseMarkup.StrongNumber(
                  content, prefix, null, visible.length()
              ));
            } else {
              diagnostics.add("Invalid Strong number: " + content);
            }
          } else if (!content.isEmpty()) {
            // An empty m element was skipped above without a diagnostic; a non-empty one needs a
            // Strong number already in the list.
            if (strongNumbers.isEmpty()) {
              diagnostics.add("Morphology without preceding Strong number: " + content);
            } else {
              // Morphology belongs to the Strong number right before it.
              final VerseMarkup.StrongNumber number =
                  strongNumbers.remove(strongNumbers.size() - 1);
              // StrongNumber is immutable, so the last entry is rebuilt with the morphology; a
              // second m after the same s replaces the first.
              strongNumbers.add(new VerseMarkup.StrongNumber(
                  number.getNumber(), number.getPrefix(), content, number.getVisibleOffset()));
            }
          }
        } else if (selfClosing) {
          diagnostics.add("Unexpected self-closing tag: " + name);
        } else {
          frames.push(new Frame(name, null, matcher.end()));
        }
      } else if (isStyle(name)) {
        if (closing) {
          popMatching(frames, name, diagnostics);
        } else if (selfClosing) {
          diagnostics.add("Unexpected self-closing tag: " + name);
        } else {
          frames.push(new Frame(name, styleFor(name), matcher.end()));
        }
      } else {
        // Despite the message, the tag markup itself is dropped; only its enclosed text stays
        // visible, with no style added. An opening tag still gets a frame, so its matching close
        // pops cleanly.
        diagnostics.add("Unsupported tag preserved as text content: " + name);
        if (closing) {
          popMatching(frames, name, diagnostics);
        } else if (!selfClosing) {
          frames.push(new Frame(name, null, matcher.end()));
        }
      }
      cursor = matcher.end();
    }
    // Trailing text after the last tag; it stays hidden if an s or m is still open.
    appendVisible(rawText.substring(cursor), frames, visible, segments);
    // ArrayDeque iterates from the last pushed frame, so unclosed tags are reported innermost
    // first.
    for (Frame frame : frames) diagnostics.add("Unclosed tag: " + frame.name);
    return new VerseMarkup(rawText, visible.toString(), segments, strongNumbers, diagnostics);
  }

  private static void appendVisible(
      String text,
      Deque<Frame> frames,
      StringBuilder visible,
      List<VerseMarkup.Segment> segments
  ) {
    // Entities are decoded only here, after tag matching, so "&lt;i&gt;" shows as "<i>" and never
    // opens a style.
    if (!text.isEmpty() && !isHidden(frames)) {
      appendSegment(HtmlEntities.decode(text), currentStyles(frames), visible, segments);
    }
  }

  // Text inside Strong number and morphology tags is not shown.
  private static boolean isHidden(Deque<Frame> frames) {
    // An open s or m frame at any depth hides the text, including text inside style tags nested
    // within it.
    for (Frame frame : frames) {
      if (frame.name.equals("s") || frame.name.equals("m")) return true;
    }
    return false;
  }

  private static String defaultStrongPrefix(int bookNumber) {
    if (isOldTestamentBook(bookNumber)) return "H";
    if (isNewTestamentBook(bookNumber)) return "G";
    return null;
  }

  // MyBible book numbers of Old Testament books.
  public static boolean isOldTestamentBook(int b) {
    // Multiples of ten in the listed ranges plus the single values; e.g. 40 and 145 are included,
    // 125 is not.
    return (b >= 10 && b <= 120 && b % 10 == 0)
        || (b >= 130 && b <= 160 && b % 10 == 0)
        || b == 145 || b == 165 || b == 170 || b == 180 || b == 190 || b == 192
        || (b >= 220 && b <= 460 && b % 10 == 0)
        || b == 305 || b == 315 || b == 323 || b == 325 || b == 345
        || b == 462 || b == 464 || b == 466 || b == 467 || b == 468;
  }

  // MyBible book numbers of New Testament books.
  public static boolean isNewTestamentBook(int b) {
    // Multiples of ten from 470 to 730, and 780; e.g. 475 is in neither table, so
    // defaultStrongPrefix returns null.
    return (b >= 470 && b <= 730 && b % 10 == 0) || b == 780;
  }

  /**
   * Every non-empty chunk goes both to visible and to segments, so the segment texts joined always
   * equal the visible text. A chunk whose style set equals the last segment's is merged into that
   * segment rather than added.
   */
  private static void appendSegment(
      String text,
      Set<VerseMarkup.Style> styles,
      StringBuilder visible,
      List<VerseMarkup.Segment> segments
  ) {
    if (text.isEmpty()) return;
    visible.append(text);
    if (!segments.isEmpty()) {
      final VerseMarkup.Segment last = segments.get(segments.size() - 1);
      if (last.getStyles().equals(styles)) {
        segments.set(segments.size() - 1,
            new VerseMarkup.Segment(last.getText() + text, styles));
        return;
      }
    }
    segments.add(new VerseMarkup.Segment(text, styles));
  }

  /**
   * Returns a fresh mutable set holding the union of all open frames' styles, so nested tags
   * combine and callers may add a break style to it.
   */
  private static EnumSet<VerseMarkup.Style> currentStyles(Deque<Frame> frames) {
    final EnumSet<VerseMarkup.Style> styles = EnumSet.noneOf(VerseMarkup.Style.class);
    for (Frame frame : frames) if (frame.style != null) styles.add(frame.style);
    return styles;
  }

  private static boolean isStyle(String name) {
    return styleFor(name) != null;
  }

  private static VerseMarkup.Style styleFor(String name) {
    switch (name) {
      case "i": return VerseMarkup.Style.INSERTED;
      case "j": return VerseMarkup.Style.JESUS_WORDS;
      case "n": return VerseMarkup.Style.NOTE;
      case "e": return VerseMarkup.Style.EMPHASIS;
      case "t": return VerseMarkup.Style.QUOTATION;
      case "f": return VerseMarkup.Style.FOOTNOTE_MARKER;
      case "h": return VerseMarkup.Style.SUBHEADING;
      default: return null;
    }
  }

  /**
   * Only the top frame is checked: in "<i><e>x</i>" the </i> is logged as unmatched, and both
   * frames stay open to be reported as unclosed.
   */
  private static Frame popMatching(Deque<Frame> frames, String name, List<String> diagnostics) {
    if (!frames.isEmpty() && frames.peek().name.equals(name)) return frames.pop();
    diagnostics.add("Unmatched closing tag: " + name);
    return null;
  }

  /**
   * contentStart is the index just after the opening tag; only s and m content is read back from
   * it.
   */
  private static final class Frame {
    final String name;
    final VerseMarkup.Style style;
    final int contentStart;

    Frame(String name, VerseMarkup.Style style, int contentStart) {
      this.name = name;
      this.style = style;
      this.contentStart = contentStart;
    }
  }
}
