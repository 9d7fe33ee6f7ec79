/*
 * Normalizes Strong lexicon topics written as an H or G letter plus up to five digits, with
 * optional spaces and at most one -, _, . or : between them. canonical reduces a topic to the
 * upper-case letter and the number without leading zeroes. topicCandidates spells the same number
 * in every padding width and separator. Both go through matcher, so null or malformed input yields
 * an empty string or an empty list rather than an exception.
 */
package com.ixvitor.bible.bible.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StrongLexiconKey {

  private static final Pattern TOPIC = Pattern.compile(
      "^\\s*([HG])\\s*[-_.:]?\\s*([0-9]{1,5})\\s*$",
      Pattern.CASE_INSENSITIVE
  );

  private static final String[] SEPARATORS = {"", " ", "-", "_", ".", ":"};

  private StrongLexiconKey() {}

  public static String canonical(String topic) {
    final Matcher matcher = matcher(topic);
    if (matcher == null) return "";
    final String number = stripLeadingZeroes(matcher.group(2));
    return matcher.group(1).toUpperCase(Locale.ROOT) + number;
  }

  public static List<String> topicCandidates(String topic) {
    final Matcher matcher = matcher(topic);
    if (matcher == null) return Collections.emptyList();

    final String prefix = matcher.group(1).toUpperCase(Locale.ROOT);
    final String number = stripLeadingZeroes(matcher.group(2));
    final LinkedHashSet<String> candidates = new LinkedHashSet<>();
    candidates.add(topic.trim().toUpperCase(Locale.ROOT));

    // Widths run from the unpadded length up to five, each with all six separators, after the
    // trimmed original; e.g. "g12" yields "G12", "G 12", "G-12" and so on through "G:00012", with
    // duplicates dropped.
    for (int width = number.length(); width <= 5; width++) {
      final StringBuilder padded = new StringBuilder(width);
      for (int i = number.length(); i < width; i++) padded.append('0');
      padded.append(number);
      for (String separator : SEPARATORS) {
        candidates.add(prefix + separator + padded);
      }
    }
    return Collections.unmodifiableList(new ArrayList<>(candidates));
  }

  private static Matcher matcher(String topic) {
    if (topic == null) return null;
    final Matcher matcher = TOPIC.matcher(topic);
    return matcher.matches() ? matcher : null;
  }

  private static String stripLeadingZeroes(String value) {
    // The loop stops one short of the end, so an all-zero number keeps one digit: "000" becomes
    // "0".
    int start = 0;
    while (start < value.length() - 1 && value.charAt(start) == '0') start++;
    return value.substring(start);
  }
}
