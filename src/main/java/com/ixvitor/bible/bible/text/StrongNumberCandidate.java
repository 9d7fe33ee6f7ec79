/*
 * Tests whether a string of Strong numbers mentions a topic's number, comparing digits only, so
 * the H or G letter is ignored.
 */
package com.ixvitor.bible.bible.text;

public final class StrongNumberCandidate {
  private final String digits;

  public StrongNumberCandidate(String topic) {
    final String canonical = StrongLexiconKey.canonical(topic);
    this.digits = canonical.isEmpty() ? "" : canonical.substring(1);
  }

  public boolean matches(String strongNumbers) {
    if (strongNumbers == null || digits.isEmpty()) return false;
    // A hit counts only as a whole number: zeroes may come before it, other digits may not. So
    // "25" matches "G0025" and "7 25" but not "125" or "250".
    int index = strongNumbers.indexOf(digits);
    while (index >= 0) {
      final int end = index + digits.length();
      if (end == strongNumbers.length() || !digit(strongNumbers.charAt(end))) {
        int start = index - 1;
        while (start >= 0 && strongNumbers.charAt(start) == '0') start--;
        if (start < 0 || !digit(strongNumbers.charAt(start))) return true;
      }
      index = strongNumbers.indexOf(digits, index + 1);
    }
    return false;
  }

  private static boolean digit(char value) {
    return value >= '0' && value <= '9';
  }
}
