/*
 * Folds text for accent- and case-insensitive comparison: it decomposes to NFD, lowercases with
 * the root locale, then drops every combining mark, so "Éden" becomes "eden"; null throws
 * NullPointerException.
 */
package com.ixvitor.bible.bible.text;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Objects;

public final class TextNormalizer {
  private TextNormalizer() {}

  public static String fold(String value) {
    final String decomposed = Normalizer.normalize(
        Objects.requireNonNull(value),
        Normalizer.Form.NFD
    ).toLowerCase(Locale.ROOT);
    final StringBuilder folded = new StringBuilder(decomposed.length());
    // The loop steps by code point, not char, so supplementary characters are tested and copied
    // whole.
    for (int i = 0; i < decomposed.length();) {
      final int codePoint = decomposed.codePointAt(i);
      i += Character.charCount(codePoint);
      final int type = Character.getType(codePoint);
      if (type == Character.NON_SPACING_MARK
          || type == Character.COMBINING_SPACING_MARK
          || type == Character.ENCLOSING_MARK) continue;
      folded.appendCodePoint(codePoint);
    }
    return folded.toString();
  }
}
