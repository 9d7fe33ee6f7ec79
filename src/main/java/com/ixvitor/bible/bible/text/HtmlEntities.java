/*
 * Decodes HTML character references in module text: the named entities the modules use (markup
 * escapes, typographic quotes and dashes, French accented letters) and decimal or hexadecimal
 * numeric references. decode rewrites a whole string, leaving unknown or malformed references as
 * they stand; entity resolves one name given without its "&" and ";".
 */
package com.ixvitor.bible.bible.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HtmlEntities {
  /**
   * Named entities of up to 32 characters, decimal with up to 8 digits, or hex with up to 6;
   * anything else, such as a bare "&", stays plain text.
   */
  private static final Pattern ENTITY = Pattern.compile(
      "&(?:#(?:[xX][0-9A-Fa-f]{1,6}|[0-9]{1,8})|[A-Za-z][A-Za-z0-9]{0,31});");

  private HtmlEntities() {}

  /**
   * Resolves a name such as "amp", "#65" or "#x41"; null when the name is unknown.
   */
  public static String entity(String name) {
    return decodeEntity("&" + name + ";");
  }

  /**
   * Replaces every entity the pattern matches and this class knows; others stay as written.
   */
  public static String decode(String text) {
    final Matcher matcher = ENTITY.matcher(text);
    StringBuilder result = new StringBuilder(text.length());
    int cursor = 0;
    while (matcher.find()) {
      result.append(text, cursor, matcher.start());
      final String entity = matcher.group();
      final String decoded = decodeEntity(entity);
      // An entity that decodeEntity cannot resolve is kept verbatim.
      result.append(decoded != null ? decoded : entity);
      cursor = matcher.end();
    }
    result.append(text, cursor, text.length());
    return result.toString();
  }

  private static String decodeEntity(String entity) {
    switch (entity) {
      case "&amp;": return "&";
      case "&lt;": return "<";
      case "&gt;": return ">";
      case "&quot;": return "\"";
      case "&apos;": return "'";
      case "&nbsp;": return "\u00a0";
      case "&ndash;": return "\u2013";
      case "&mdash;": return "\u2014";
      case "&lsquo;": return "\u2018";
      case "&rsquo;": return "\u2019";
      case "&ldquo;": return "\u201c";
      case "&rdquo;": return "\u201d";
      case "&laquo;": return "\u00ab";
      case "&raquo;": return "\u00bb";
      case "&hellip;": return "\u2026";
      case "&agrave;": return "\u00e0";
      case "&Agrave;": return "\u00c0";
      case "&acirc;": return "\u00e2";
      case "&Acirc;": return "\u00c2";
      case "&auml;": return "\u00e4";
      case "&Auml;": return "\u00c4";
      case "&ccedil;": return "\u00e7";
      case "&Ccedil;": return "\u00c7";
      case "&egrave;": return "\u00e8";
      case "&Egrave;": return "\u00c8";
      case "&eacute;": return "\u00e9";
      case "&Eacute;": return "\u00c9";
      case "&ecirc;": return "\u00ea";
      case "&Ecirc;": return "\u00ca";
      case "&euml;": return "\u00eb";
      case "&Euml;": return "\u00cb";
      case "&icirc;": return "\u00ee";
      case "&Icirc;": return "\u00ce";
      case "&iuml;": return "\u00ef";
      case "&Iuml;": return "\u00cf";
      case "&ocirc;": return "\u00f4";
      case "&Ocirc;": return "\u00d4";
      case "&ouml;": return "\u00f6";
      case "&Ouml;": return "\u00d6";
      case "&ugrave;": return "\u00f9";
      case "&Ugrave;": return "\u00d9";
      case "&ucirc;": return "\u00fb";
      case "&Ucirc;": return "\u00db";
      case "&uuml;": return "\u00fc";
      case "&Uuml;": return "\u00dc";
      case "&yuml;": return "\u00ff";
      case "&Yuml;": return "\u0178";
      default:
        // For "&#x41;" the radix is 16, the digits "41" and the code 65, giving "A"; "&#65;" gives
        // the same. Codes beyond the Unicode range or in the surrogate block return null and so
        // stay literal.
        if (!entity.startsWith("&#")) return null;
        final String body = entity.substring(2, entity.length() - 1);
        final int radix = body.startsWith("x") || body.startsWith("X") ? 16 : 10;
        final String digits = radix == 16 ? body.substring(1) : body;
        try {
          final int code = Integer.parseInt(digits, radix);
          if (Character.isValidCodePoint(code)
              && (code < Character.MIN_SURROGATE || code > Character.MAX_SURROGATE)) {
            return new String(Character.toChars(code));
          }
        } catch (NumberFormatException ignored) {
        }
        return null;
    }
  }
}
