/*
 * Maps a language tag and a module role to ranked, built-in lists of preferred module
 * abbreviations, then uses those lists in three ways. Installed modules are scored and sorted with
 * them. The first matching catalog entry is picked from them. The primary Bible for a language is
 * read from them. Every public entry point first reduces the tag through language(), so "fr_FR",
 * "fra" and "fre" all choose the same lists. The class holds no state, and its methods can be
 * called in any order.
 */
package com.ixvitor.bible.bible.catalog;

import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Preferred default modules for each language and module role.
 */
public final class LanguageModuleDefaults {
    private LanguageModuleDefaults() { }

    /**
     * Roles are kept separate from ModuleType because several roles share one module type; type()
     * maps each role to the type a catalog entry must have.
     */
    public enum Role { BIBLE, STRONG, DICTIONARY, COMMENTARY, DEVOTIONAL, ATLAS }

    /**
     * Reduces a tag to the two-letter codes that choices() switches on. A null tag gives "".
     * Underscores become hyphens so "pt_BR" parses as the tag pt-BR and yields "pt". Three-letter
     * codes for the supported languages, in both their variants, fold to two letters. Any other
     * code is returned unchanged, so choices() falls to its default lists.
     */
    public static String language(String languageTag) {
        String primary = languageTag == null ? ""
                : Locale.forLanguageTag(languageTag.replace('_', '-')).getLanguage();
        switch (primary) {
            case "fra":
            case "fre":
                return "fr";
            case "deu":
            case "ger":
                return "de";
            case "spa":
                return "es";
            case "nld":
            case "dut":
                return "nl";
            case "por":
                return "pt";
            case "ita":
                return "it";
            case "eng":
                return "en";
            default:
                return primary;
        }
    }

    /**
     * Lists are ordered most preferred first and are unmodifiable. Unknown languages get the
     * English defaults for BIBLE through COMMENTARY. DEVOTIONAL and ATLAS instead build one
     * abbreviation from the language code, so "it" gives "WC-it" and "LDS-it".
     */
    public static List<String> choices(String languageTag, Role role) {
        String language = language(languageTag);
        switch (role) {
            case BIBLE:
                switch (language) {
                    case "fr":
                        return list("LSG+", "LSG");
                    case "it":
                        return list("NR'94", "NR'06", "LND");
                    case "de":
                        return list("LUT+", "ELB+");
                    case "es":
                        return list("RV'60+", "RVR60", "RV'09+");
                    case "pt":
                        return list("JFA+", "JFA-br+", "AA");
                    case "nl":
                        return list("SV-RJ", "EBV'24");
                    default:
                        return list("KJV+", "KJV1769+", "WEB+");
                }
            case STRONG:
                switch (language) {
                    case "fr":
                        return list("Strong-fr", "Strong");
                    case "de":
                        return list("Kautz", "LUT-kok", "Strong");
                    case "es":
                        return list("Strong-ES", "NCSE", "Strong");
                    case "pt":
                        return list("Strong-PT", "Str-pt", "Strong");
                    default:
                        return list("Strong", "SECE", "BDB-T");
                }
            case DICTIONARY:
                switch (language) {
                    case "fr":
                        return list("Bost", "BostA");
                    case "de":
                        return list("ELB-kok", "LUT-kok");
                    case "es":
                        return list("NDBI", "DAL");
                    case "pt":
                        return list("Almeida", "Jesus");
                    default:
                        return list("Easton", "ISBE");
                }
            case COMMENTARY:
                switch (language) {
                    case "es":
                        return list("CMH-c", "JFB-ES-c");
                    case "nl":
                        return list("KC-nl");
                    case "de":
                        return list("KC-de", "Schlat-c");
                    case "pt":
                        return list("KC-pt", "JGill-pt");
                    default:
                        return list("MHC-c", "MHWBC");
                }
            case DEVOTIONAL:
                return "en".equals(language) ? list("MbM-d", "EbE-d")
                        : "de".equals(language) ? list("Klei-d", "WC-de")
                        : list("WC-" + language);
            case ATLAS:
                return "en".equals(language) ? list("BMaps")
                        : list("LDS-" + language);
            default:
                return Collections.emptyList();
        }
    }

    private static List<String> list(String... values) {
        return Collections.unmodifiableList(Arrays.asList(values));
    }

    /**
     * Index 0 always exists because every BIBLE branch returns a non-empty list.
     */
    public static String primaryBible(String languageTag) {
        return choices(languageTag, Role.BIBLE).get(0);
    }

    public static boolean needsStudyBible(String languageTag) {
        String language = language(languageTag);
        return "it".equals(language) || "nl".equals(language);
    }

    /**
     * STRONG and DICTIONARY both map to DICTIONARY. ATLAS has no case of its own and also reaches
     * DICTIONARY through the default.
     */
    public static ModuleType type(Role role) {
        switch (role) {
            case BIBLE: return ModuleType.BIBLE;
            case STRONG:
            case DICTIONARY: return ModuleType.DICTIONARY;
            case COMMENTARY: return ModuleType.COMMENTARY;
            case DEVOTIONAL: return ModuleType.DEVOTIONS;
            default: return ModuleType.DICTIONARY;
        }
    }

    /**
     * Lower ranks sort first. A listed module scores its list index, plus 200 when its metadata
     * names a different language. An unlisted module scores 100 in the user's language, 250 in
     * English and 300 otherwise. With tag "fr" and role STRONG, "Strong" tagged "en" sits at index
     * 1 and scores 201. That beats an unlisted English module at 250 but loses to any unlisted
     * French module at 100. A module with no language metadata is never penalised.
     */
    public static int rank(ModuleDescriptor module, String languageTag, Role role) {
        String language = language(languageTag);
        List<String> choices = choices(language, role);
        String abbreviation = module.getAbbreviation();
        String moduleLanguage = language(module.getMetadata().get("language"));
        int exact = -1;
        for (int i = 0; i < choices.size(); i++) {
            if (choices.get(i).equalsIgnoreCase(abbreviation)) {
                exact = i;
                break;
            }
        }
        if (exact >= 0) {
            return exact + (moduleLanguage.isEmpty() || language.equals(moduleLanguage) ? 0 : 200);
        }
        if (language.equals(moduleLanguage)) return 100;
        if ("en".equals(moduleLanguage)) return 250;
        return 300;
    }

    /**
     * Sorts a copy, so the caller's list is left unchanged. Ties on rank fall back to
     * case-insensitive abbreviation and then to id, which makes the order deterministic. The rank
     * is recomputed on every comparison.
     */
    public static List<ModuleDescriptor> ordered(List<ModuleDescriptor> modules, String languageTag, Role role) {
        List<ModuleDescriptor> sorted = new ArrayList<>(modules);
        sorted.sort(Comparator.comparingInt((ModuleDescriptor module) -> rank(module, languageTag, role))
                .thenComparing(ModuleDescriptor::getAbbreviation, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(ModuleDescriptor::getId));
        return sorted;
    }

    /**
     * The outer loop follows preference order, so the best listed abbreviation wins even when a
     * less preferred one appears earlier in the catalog. An entry must also match type(role). The
     * method returns null when nothing matches.
     */
    public static MyBibleCatalogEntry catalogChoice(List<MyBibleCatalogEntry> catalog, String languageTag,
            Role role) {
        for (String wanted : choices(languageTag, role)) {
            for (MyBibleCatalogEntry entry : catalog) {
                if (entry.getType() == type(role) && wanted.equalsIgnoreCase(entry.getAbbreviation())) {
                    return entry;
                }
            }
        }
        return null;
    }
}
