/*
 * Wraps a string key-value PreferenceStore with typed getters and setters for Bible reader
 * settings: font size, typeface, verse layout, Strong's display, theme, accent, selection
 * behaviour, default translation, last-read module and daily verse source. Every value is stored
 * as text, and reads parse it back. When a key is missing or its text can't be parsed, a read
 * falls back to a default instead of throwing. Some settings live under both a newer key and an
 * older one, and the setters write both so either reader stays consistent. A mode key switches
 * default-translation reads between a user-chosen module and a per-language automatic one.
 */
package com.ixvitor.bible.bible.ui;

import com.ixvitor.bible.i18n.AppLanguage;

import java.util.Locale;

public final class BibleAppearance {

    private static final String FONT_SIZE = "font_size_sp";
    public static final int MIN_FONT_SIZE_SP = 14;
    public static final int MAX_FONT_SIZE_SP = 40;

    private static final String SERIF = "serif";

    private static final String VERSE_LAYOUT = "verse_layout";

    private static final String STRONG_DISPLAY_MODE = "strong_display_mode";
    private static final String SHOW_STRONG_NUMBERS = "show_strong_numbers";

    private static final String THEME = "theme";

    private static final String ACCENT = "accent";

    private static final String SELECTION_MODE = "selection_mode";

    private static final String WORD_SELECTION_ENABLED = "word_selection_enabled";

    private static final String VERSE_SELECTION_ENABLED = "verse_selection_enabled";

    private static final String DEFAULT_TRANSLATION = "default_translation";

    private static final String LAST_READ_MODULE = "last_read_module";

    /**
     * All state lives in this store and this object holds none of its own, so several instances
     * over one store see the same values.
     */
    private final PreferenceStore preferences;

    /**
     * Sentinel default passed to get so hasDefaultTranslationChoice can tell a missing key apart
     * from any stored value, including the empty string that putOptional writes for null.
     */
    private static final String UNSET_TRANSLATION = "\0";

    public BibleAppearance(PreferenceStore preferences) {
        this.preferences = preferences;
    }

    /**
     * Parses the stored text and clamps it into 14 to 40; a stored "50" reads as 40, while "abc"
     * reaches the catch and reads as 18.
     */
    public int getFontSizeSp() {
        try {
            return clamp(Integer.parseInt(preferences.get(FONT_SIZE, "18")));
        } catch (NumberFormatException e) {
            return 18;
        }
    }

    /**
     * Clamps before storing, so setFontSizeSp(8) stores "14".
     */
    public void setFontSizeSp(int value) {
        preferences.put(FONT_SIZE, Integer.toString(clamp(value)));
    }

    public boolean isSerif() {
        // Boolean.parseBoolean is false for anything but case-insensitive "true", so garbled text
        // reads as sans-serif.
        return Boolean.parseBoolean(preferences.get(SERIF, "true"));
    }

    public void setSerif(boolean serif) {
        preferences.put(SERIF, Boolean.toString(serif));
    }

    public VerseLayout getVerseLayout() {
        return enumValue(VerseLayout.class, VERSE_LAYOUT, VerseLayout.LINES);
    }

    public void setVerseLayout(VerseLayout layout) {
        preferences.put(VERSE_LAYOUT, (layout == null ? VerseLayout.LINES : layout).name());
    }

    public boolean isContinuousVerses() {
        return getVerseLayout() == VerseLayout.CONTINUOUS;
    }

    /**
     * Prefers the newer enum key; a blank or unknown value falls back to the legacy boolean key,
     * where "true" maps to NUMBERS and anything else to VERSE_ONLY, and with neither key the
     * result is VERSE_ONLY.
     */
    public StrongDisplayMode getStrongDisplayMode() {
        String stored = preferences.get(STRONG_DISPLAY_MODE, null);
        if (stored != null && !stored.trim().isEmpty()) {
            try {
                return StrongDisplayMode.valueOf(stored.toUpperCase(Locale.ROOT));
            } catch (RuntimeException ignored) {
                // Fall through to legacy migration.
            }
        }
        String legacy = preferences.get(SHOW_STRONG_NUMBERS, null);
        if (legacy != null) {
            return Boolean.parseBoolean(legacy)
                    ? StrongDisplayMode.NUMBERS
                    : StrongDisplayMode.VERSE_ONLY;
        }
        return StrongDisplayMode.VERSE_ONLY;
    }

    public void setStrongDisplayMode(StrongDisplayMode mode) {
        StrongDisplayMode value = mode == null ? StrongDisplayMode.VERSE_ONLY : mode;
        preferences.put(STRONG_DISPLAY_MODE, value.name());
        // Keeps the legacy boolean in step: ORIGINAL_LANGUAGE and NUMBERS both store "true", and
        // since legacy "true" reads back as NUMBERS, ORIGINAL_LANGUAGE is kept only through the
        // newer key.
        preferences.put(SHOW_STRONG_NUMBERS, Boolean.toString(value != StrongDisplayMode.VERSE_ONLY));
    }

    public boolean isShowStrongNumbers() {
        return getStrongDisplayMode().showsStrongNumbers();
    }

    public boolean isStrongDisplayEnabled() {
        return getStrongDisplayMode().displaysStrongData();
    }

    /**
     * Reaches only two of the three modes; false always means VERSE_ONLY.
     */
    public void setShowStrongNumbers(boolean show) {
        setStrongDisplayMode(show
                ? StrongDisplayMode.NUMBERS
                : StrongDisplayMode.VERSE_ONLY);
    }

    public Theme getTheme() {
        return enumValue(Theme.class, THEME, Theme.LIGHT);
    }

    public void setTheme(Theme theme) {
        preferences.put(THEME, (theme == null ? Theme.SYSTEM : theme).name());
    }

    public Accent getAccent() {
        return enumValue(Accent.class, ACCENT, Accent.VIOLET);
    }

    public void setAccent(Accent accent) {
        preferences.put(ACCENT, (accent == null ? Accent.VIOLET : accent).name());
    }

    /**
     * Derived from the two flag keys rather than read from SELECTION_MODE: both flags give SMART,
     * one gives WORD or VERSE, neither gives NONE.
     */
    public SelectionMode getSelectionMode() {
        boolean word = isWordSelectionEnabled();
        boolean verse = isVerseSelectionEnabled();
        if (word && verse) {
            return SelectionMode.SMART;
        }
        if (word) {
            return SelectionMode.WORD;
        }
        if (verse) {
            return SelectionMode.VERSE;
        }
        return SelectionMode.NONE;
    }

    public void setSelectionMode(SelectionMode mode) {
        // null counts as SMART; SMART enables both flags, WORD only word, VERSE only verse, NONE
        // neither.
        SelectionMode value = mode == null ? SelectionMode.SMART : mode;
        setSelectionOptions(
                value == SelectionMode.SMART || value == SelectionMode.WORD,
                value == SelectionMode.SMART || value == SelectionMode.VERSE
        );
    }


    /**
     * When the flag key was never written, falls back to the older combined mode key, so a stored
     * "WORD" reads as word enabled and verse disabled.
     */
    public boolean isWordSelectionEnabled() {
        String stored = preferences.get(WORD_SELECTION_ENABLED, null);
        if (stored != null) {
            return Boolean.parseBoolean(stored);
        }
        SelectionMode legacy = legacySelectionMode();
        return legacy == SelectionMode.SMART || legacy == SelectionMode.WORD;
    }

    public void setWordSelectionEnabled(boolean enabled) {
        preferences.put(WORD_SELECTION_ENABLED, Boolean.toString(enabled));
        // Rewrites the combined key after each flag change so readers of SELECTION_MODE see the
        // current pair.
        persistCombinedSelectionMode();
    }

    public boolean isVerseSelectionEnabled() {
        String stored = preferences.get(VERSE_SELECTION_ENABLED, null);
        if (stored != null) {
            return Boolean.parseBoolean(stored);
        }
        SelectionMode legacy = legacySelectionMode();
        return legacy == SelectionMode.SMART || legacy == SelectionMode.VERSE;
    }

    public void setVerseSelectionEnabled(boolean enabled) {
        preferences.put(VERSE_SELECTION_ENABLED, Boolean.toString(enabled));
        persistCombinedSelectionMode();
    }

    private SelectionMode legacySelectionMode() {
        // A missing key defaults to SMART, and unknown text also yields SMART through the catch.
        String stored = preferences.get(SELECTION_MODE, SelectionMode.SMART.name());
        try {
            return SelectionMode.valueOf(stored.toUpperCase(Locale.ROOT));
        } catch (RuntimeException ignored) {
            return SelectionMode.SMART;
        }
    }

    private void setSelectionOptions(boolean word, boolean verse) {
        preferences.put(WORD_SELECTION_ENABLED, Boolean.toString(word));
        preferences.put(VERSE_SELECTION_ENABLED, Boolean.toString(verse));
        persistCombinedSelectionMode();
    }

    private void persistCombinedSelectionMode() {
        // Must run after both flag keys are written, since getSelectionMode reads them back;
        // calling it earlier would store the old combination.
        SelectionMode mode = getSelectionMode();
        preferences.put(SELECTION_MODE, mode.name());
    }

    /**
     * In AUTO mode the result comes from the key for the display language, e.g.
     * "automatic_translation.de" when that language is "de"; otherwise from the explicit key.
     * Stored empty strings come back as null.
     */
    public String getDefaultTranslation() {
        if ("AUTO".equals(preferences.get("default_translation_mode", ""))) {
            String locale = AppLanguage.displayLocale().getLanguage();
            return emptyToNull(preferences.get("automatic_translation." + locale, null));
        }
        return emptyToNull(preferences.get(DEFAULT_TRANSLATION, null));
    }

    public void setDefaultTranslation(String moduleName) {
        // null switches to AUTO and stores an empty explicit key; any name switches to USER.
        preferences.put("default_translation_mode", moduleName == null ? "AUTO" : "USER");
        putOptional(DEFAULT_TRANSLATION, moduleName);
    }

    /**
     * True only when the mode is not AUTO and a non-empty name is stored; a missing mode key
     * counts as not AUTO.
     */
    public boolean hasExplicitDefaultTranslation() {
        return !"AUTO".equals(preferences.get("default_translation_mode", ""))
                && emptyToNull(preferences.get(DEFAULT_TRANSLATION, null)) != null;
    }

    public boolean hasDefaultTranslationMode() {
        // True once either setDefaultTranslation or setAutomaticDefaultTranslation has written the
        // mode key.
        return !preferences.get("default_translation_mode", "").isEmpty();
    }

    /**
     * Reads the explicit key whatever the mode; setAutomaticDefaultTranslation mirrors its pick
     * into that key.
     */
    public String automaticSourceTranslation() {
        return emptyToNull(preferences.get(DEFAULT_TRANSLATION, null));
    }

    public void setAutomaticDefaultTranslation(String moduleName, String localeLanguage) {
        preferences.put("default_translation_mode", "AUTO");
        // Writes both the per-language key and the shared key, so the automatic pick is also what
        // automaticSourceTranslation returns.
        putOptional("automatic_translation." + localeLanguage, moduleName);
        putOptional(DEFAULT_TRANSLATION, moduleName);
    }

    public boolean hasDefaultTranslationChoice() {
        // True once the key exists at all, even when it holds the empty string stored for a null
        // choice.
        return !UNSET_TRANSLATION.equals(preferences.get(DEFAULT_TRANSLATION, UNSET_TRANSLATION));
    }

    public String getLastReadModule() {
        return emptyToNull(preferences.get(LAST_READ_MODULE, null));
    }

    public void setLastReadModule(String moduleName) {
        putOptional(LAST_READ_MODULE, moduleName);
    }

    public String getDailyVerseModule() {
        return emptyToNull(preferences.get("daily_verse_module", null));
    }

    public int getDailyVerseBook() {
        try {
            // Negative stored values become 0, and unparseable text also gives 0.
            return Math.max(0, Integer.parseInt(preferences.get("daily_verse_book", "0")));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    public void setDailyVerseSource(String moduleName, int book) {
        putOptional("daily_verse_module", moduleName);
        preferences.put("daily_verse_book", Integer.toString(Math.max(0, book)));
    }

    private int clamp(int value) {
        // min caps at MAX, then max raises to MIN, bounding value to the range 14 to 40.
        return Math.max(MIN_FONT_SIZE_SP, Math.min(MAX_FONT_SIZE_SP, value));
    }

    /**
     * Stored by name, so renaming a constant makes old stored text fall back to LINES.
     */
    public enum VerseLayout {
        LINES,
        CONTINUOUS
    }

    public enum StrongDisplayMode {
        VERSE_ONLY,
        ORIGINAL_LANGUAGE,
        NUMBERS;

        public boolean showsStrongNumbers() {
            return this == NUMBERS;
        }

        public boolean showsOriginalLanguage() {
            return this == ORIGINAL_LANGUAGE;
        }

        public boolean displaysStrongData() {
            return this != VERSE_ONLY;
        }

        /**
         * Cycles in declaration order VERSE_ONLY, ORIGINAL_LANGUAGE, NUMBERS; the modulo wraps
         * NUMBERS (ordinal 2) back to 0, so reordering constants changes the cycle.
         */
        public StrongDisplayMode next() {
            StrongDisplayMode[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    /**
     * Stored by name, so renaming or removing a constant makes stored values fall back to the
     * default; reordering is harmless.
     */
    public enum Theme {
        SYSTEM,
        LIGHT,
        DARK,
        SUNSET
    }

    public enum Accent {
        AQUA,
        VIOLET,
        PEACH,
        SLATE
    }

    public enum SelectionMode {
        SMART,
        WORD,
        VERSE,
        NONE
    }

    private <T extends Enum<T>> T enumValue(Class<T> type, String key, T fallback) {
        // The fallback's name serves as the default for a missing key; upper-casing with
        // Locale.ROOT lets "dark" read as DARK on any device locale, and other text returns
        // fallback.
        String stored = preferences.get(key, fallback.name());
        try {
            return Enum.valueOf(type, stored.toUpperCase(Locale.ROOT));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private void putOptional(String key, String value) {
        // null is stored as the empty string, which the getters turn back into null via
        // emptyToNull.
        preferences.put(key, value == null ? "" : value);
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * Several callers here pass null or a sentinel default to detect absent keys, so they rely on
     * get returning defaultValue when the key is missing.
     */
    public interface PreferenceStore {
        String get(String key, String defaultValue);

        void put(String key, String value);
    }
}
