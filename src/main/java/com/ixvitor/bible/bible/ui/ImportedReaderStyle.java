/*
 * Resolves the reader font and font scale from the imported MyBible profile's READING_PREFERENCES
 * and FONT items. load reads the first preference payload, matches its selected font name
 * case-insensitively against the FONT payloads, and builds an immutable instance. Static helpers
 * convert between base and effective font sizes, both kept within 14 to 40 sp. The color getters
 * read day and night color strings from the theme JSON. Decoded fonts are stored on disk under
 * their SHA-256 hex digest and shared through a process-wide concurrent cache; removeCachedFont
 * clears both the cache entry and the file.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** Reader font and font scale taken from the imported MyBible profile. */
final class ImportedReaderStyle {
  /**
   * These bounds are applied by fontScalePercent, so every scale held by an instance lies between
   * 50 and 200.
   */
  static final int MIN_FONT_SCALE_PERCENT = 50;
  static final int MAX_FONT_SCALE_PERCENT = 200;
  static final int DEFAULT_FONT_SCALE_PERCENT = 100;
  /**
   * Keyed by the lowercase hex digest, so any later load of the same font reuses one Typeface.
   */
  private static final ConcurrentHashMap<String, Typeface> FONT_CACHE =
      new ConcurrentHashMap<>();

  final String themeName;
  final JSONObject theme;
  final String fontName;
  final Typeface typeface;
  final int fontScalePercent;

  private ImportedReaderStyle(String themeName, JSONObject theme, String fontName,
                              Typeface typeface, int fontScalePercent) {
    this.themeName = themeName;
    this.theme = theme;
    this.fontName = fontName;
    this.typeface = typeface;
    this.fontScalePercent = fontScalePercent;
  }

  /**
   * The first FONT payload that both matches by name and yields a typeface wins; a matching
   * payload that fails to load is skipped and the search goes on. The theme is always null here,
   * so the color getters return null on instances built by load.
   */
  static ImportedReaderStyle load(BibleServices services) throws IOException {
    JSONObject preferencePayload = firstPayload(services.myBibleProfile()
        .items("READING_PREFERENCES"));
    String selectedFontName = selectedFontName(preferencePayload);
    Typeface importedTypeface = null;
    if (!selectedFontName.isEmpty()) {
      for (JSONObject item : services.myBibleProfile().items("FONT")) {
        JSONObject payload = item.optJSONObject("payload");
        if (payload != null && selectedFontName.equalsIgnoreCase(payload.optString("name", ""))) {
          importedTypeface = loadTypeface(services.context(), payload);
          if (importedTypeface != null) break;
        }
      }
    }
    return new ImportedReaderStyle("", null, selectedFontName,
        importedTypeface, fontScalePercent(preferencePayload));
  }

  /**
   * Skips null items and items without a payload object. Returns null for a null list, an empty
   * list, or a list with no payload.
   */
  static JSONObject firstPayload(List<JSONObject> items) {
    if (items == null) return null;
    for (JSONObject item : items) {
      JSONObject payload = item == null ? null : item.optJSONObject("payload");
      if (payload != null) return payload;
    }
    return null;
  }

  static String selectedThemeName(JSONObject stylePayload) {
    return "";
  }

  static String selectedFontName(JSONObject preferencePayload) {
    return preferencePayload == null ? "" : preferencePayload.optString("selectedBibleFontName", "");
  }

  /**
   * A missing key or a value of 0 or below gives 100; otherwise the value is clamped, so 30
   * becomes 50, 250 becomes 200 and 120 stays 120.
   */
  static int fontScalePercent(JSONObject preferencePayload) {
    if (preferencePayload == null || !preferencePayload.has("fontScalePercent")) {
      return DEFAULT_FONT_SCALE_PERCENT;
    }
    int scale = preferencePayload.optInt("fontScalePercent", DEFAULT_FONT_SCALE_PERCENT);
    return scale <= 0 ? DEFAULT_FONT_SCALE_PERCENT
        : Math.max(MIN_FONT_SCALE_PERCENT, Math.min(MAX_FONT_SCALE_PERCENT, scale));
  }

  static int effectiveFontSizeSp(int baseSp, JSONObject preferencePayload) {
    return effectiveFontSizeSp(baseSp, fontScalePercent(preferencePayload));
  }

  static int baseFontSizeSpForEffective(int effectiveSp, JSONObject preferencePayload) {
    return baseFontSizeSpForEffective(effectiveSp, fontScalePercent(preferencePayload));
  }

  /**
   * The bounds 14 and 40 are scaled and then clamped again. At scale 150, 14 becomes 21 and 40
   * becomes 60, which is clamped back to 40.
   */
  static int minimumEffectiveFontSizeSp(JSONObject preferencePayload) {
    return effectiveFontSizeSp(14, preferencePayload);
  }

  static int maximumEffectiveFontSizeSp(JSONObject preferencePayload) {
    return effectiveFontSizeSp(40, preferencePayload);
  }

  /**
   * The base is clamped first, then the scaled result. For example, base 18 at scale 125 gives
   * 22.5, which rounds to 23.
   */
  static int effectiveFontSizeSp(int baseSp, int scalePercent) {
    int base = clampFontSize(baseSp);
    return clampFontSize(Math.round(base * (scalePercent / 100f)));
  }

  /**
   * Inverts effectiveFontSizeSp: 23 at scale 125 gives 18.4, which rounds to 18. Because of
   * clamping the round trip is lossy at the edges; 40 at scale 50 gives 80, clamped to 40.
   */
  static int baseFontSizeSpForEffective(int effectiveSp, int scalePercent) {
    int effective = clampFontSize(effectiveSp);
    return clampFontSize(Math.round(effective * (100f / scalePercent)));
  }

  private static int clampFontSize(int sizeSp) {
    return Math.max(14, Math.min(40, sizeSp));
  }

  int effectiveFontSizeSp(int baseSp) {
    return effectiveFontSizeSp(baseSp, fontScalePercent);
  }

  int baseFontSizeSpForEffective(int effectiveSp) {
    return baseFontSizeSpForEffective(effectiveSp, fontScalePercent);
  }

  /**
   * Like the other color getters, this returns null when the theme, the style or its color entry
   * is missing.
   */
  Integer verseTextColor(boolean night) {
    return styleColor("verseTextStyle", night);
  }

  Integer verseNumberColor(boolean night) {
    return styleColor("verseNumberTextStyle", night);
  }

  Integer chapterTitleColor(boolean night) {
    return styleColor("chapterTitleTextStyle", night);
  }

  Integer headingColor(boolean night) {
    return styleColor("subheadingTextStyle", night);
  }

  Integer strongColor(boolean night) {
    return styleColor("strongNumbersTextStyle", night);
  }

  Integer backgroundColor(boolean night) {
    JSONObject appearance = bibleAppearance();
    return parseDayNight(appearance == null ? null : appearance.optJSONObject("backgroundColor"), night);
  }

  /**
   * Returns null when no imported font was loaded. The style is BOLD when fallbackWeight is at
   * least 600, and NORMAL otherwise.
   */
  Typeface readerTypeface(boolean serif, int fallbackWeight) {
    if (typeface == null) return null;
    return Typeface.create(typeface, fallbackWeight >= 600
        ? Typeface.BOLD : Typeface.NORMAL);
  }

  private Integer styleColor(String key, boolean night) {
    JSONObject appearance = bibleAppearance();
    JSONObject style = appearance == null ? null : appearance.optJSONObject(key);
    return parseDayNight(style == null ? null : style.optJSONObject("dayAndNightColor"), night);
  }

  private JSONObject bibleAppearance() {
    return theme == null ? null : theme.optJSONObject("bibleTextAppearance");
  }

  /**
   * A missing or malformed color string makes Color.parseColor throw, which is turned into null.
   */
  private static Integer parseDayNight(JSONObject color, boolean night) {
    if (color == null) return null;
    String raw = color.optString(night ? "nightColorString" : "dayColorString", "");
    try {
      return Color.parseColor(raw);
    } catch (RuntimeException ignored) {
      return null;
    }
  }

  /**
   * The digest must be 64 hex characters after lowercasing, and a cached Typeface is returned
   * before any decoding. The Base64 text is capped at 12 MiB and the decoded bytes must be between
   * 12 bytes and 8 MiB. The bytes must hash to the given digest before anything is written. They
   * are written to a .tmp file, synced, then renamed, so the .ttf name only ever points to a
   * complete, verified file. An existing .ttf is loaded without being checked again. Any exception
   * returns null and caches nothing.
   */
  private static Typeface loadTypeface(android.content.Context context, JSONObject payload) {
    String digest = payload.optString("sha256", "").toLowerCase(Locale.ROOT);
    if (!digest.matches("[a-f0-9]{64}")) return null;
    Typeface cached = FONT_CACHE.get(digest);
    if (cached != null) return cached;
    String encoded = payload.optString("bytesBase64", "");
    if (encoded.isEmpty() || encoded.length() > 12 * 1024 * 1024) return null;
    File directory = new File(context.getFilesDir(), "bible-imported-fonts");
    File font = new File(directory, digest + ".ttf");
    try {
      if (!directory.exists() && !directory.mkdirs()) return null;
      if (!font.isFile()) {
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        if (bytes.length < 12 || bytes.length > 8 * 1024 * 1024) return null;
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        if (!digest.equals(hex(sha256.digest(bytes)))) return null;
        File temp = new File(directory, digest + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
          output.write(bytes);
          output.getFD().sync();
        }
        if (!temp.renameTo(font)) {
          temp.delete();
          return null;
        }
      }
      Typeface loaded = Typeface.createFromFile(font);
      FONT_CACHE.put(digest, loaded);
      return loaded;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Uses the same normalization as loadTypeface, and does nothing for a malformed digest. Dropping
   * the cache entry forces the next load to decode and write the file again.
   */
  static void removeCachedFont(android.content.Context context, String digest) {
    String normalized = digest == null ? "" : digest.toLowerCase(Locale.ROOT);
    if (!normalized.matches("[a-f0-9]{64}")) return;
    FONT_CACHE.remove(normalized);
    File font = new File(new File(context.getFilesDir(), "bible-imported-fonts"),
        normalized + ".ttf");
    if (font.isFile()) font.delete();
  }

  /**
   * Formats two lowercase hex digits per byte; masking with 0xff stops negative bytes from
   * sign-extending, so the output matches the format that the digest check expects.
   */
  private static String hex(byte[] bytes) {
    StringBuilder builder = new StringBuilder(bytes.length * 2);
    for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return builder.toString();
  }
}
