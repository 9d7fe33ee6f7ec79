/*
 * Decides whether a catalog module may be offered for download. The filename and abbreviation are
 * first normalized into comparison keys and rejected if they match the omitted set or the cei
 * pattern; the same check runs on the base name of companion modules whose filename ends in a
 * known suffix. Only Bible modules then go on to the text checks: the title is tested against the
 * edition markers, and the description against the identity phrases. All other module types pass
 * once the identity checks pass.
 */
package com.ixvitor.bible.bible.catalog;

import com.ixvitor.bible.bible.model.ModuleType;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

final class CatalogEditionPolicy {
    /** Normalized module identities that are omitted from the downloadable catalog. */
    private static final Set<String> OMITTED = new HashSet<>();
    /**
     * Matched against words(title), which is already lowercased with combining marks stripped, so
     * the Latin alternatives only need lowercase forms. The \b boundaries wrap only the first
     * group; the remaining alternatives match as plain substrings anywhere in the title.
     */
    private static final Pattern EDITION_MARKER = Pattern.compile(
            "\\b(?:catholic|catholique|catholiques|catolic[oa]s?|cattolic[oaie]|"
                    + "katholisch\\p{L}*|katolik\\p{L}*|katoli[cč]\\p{L}*)\\b"
                    + words("|католическ|каталіц|كاثولي|思高|가톨릭|ካቶሊካ"
                    + "|கத்தோலிக்க"));
    /** Phrases in a description that mark the module as a catholic edition. */
    private static final Pattern IDENTITY_DESCRIPTION = Pattern.compile(
            "\\bcatholic\\s+(?:bible|edition|version|translation|interconfessional)\\b");

    static {
        // Each literal goes through key() before storage, so lookups ignore case and curly
        // apostrophes. For example, "NABRE" is stored as "nabre" and "BCC’1923" would match
        // "bcc'1923".
        for (String value : Arrays.asList(
                "BdM", "BDP", "BPC", "BV", "CRA", "BCC'1923", "JB", "SBF",
                "CPDV", "DRB", "DRC", "NJB", "NABRE", "NRSVCE", "NRSVACE",
                "RSV-CE", "RSV-CI", "NRSV-CI", "NCB'19", "EÜ", "EÜ'2017",
                "PAT80", "PAT'80", "Allioli", "ESS", "Grun", "KIST", "MünNT+",
                "STKB'86", "BJ", "BJ3", "BJ'1975", "NBJ'1998", "SBVUJ",
                "N-C", "LPD", "SCIO", "TA", "Platense", "AFNT", "Ausejo",
                "LBP'75", "BL'1995", "BNP", "CAB'2003", "EUNSA", "SBMN",
                "SM'1975", "CEE'11", "JLXX", "JSE", "CEI", "CEI'08", "CEI'71",
                "CEI'74", "CEI'2008", "IPN", "BAM", "BAMD", "BDJ", "BJRD",
                "BPT'09D", "BEP", "CNBB", "DBFC", "DIF", "BT", "BT'03",
                "BT'71", "BT'76", "BT'99", "BWP", "BJW", "BL", "BLT", "Dąb",
                "DąbV", "KRUS", "NTK", "PBP", "PBPW", "PAU", "POZ'75",
                "GOR", "BTZ", "TRONM", "CVUL", "CVg", "NVUL", "NVg",
                "V", "VULG", "KCB", "KNB", "SZIT", "SSV", "SkKatol",
                "SkBotek", "COL", "HEJCL", "SYK", "SKRABAL", "GKS", "KS",
                "BLAJ", "HOM", "CHNT", "ББЧ'17", "БРКНЗ'17", "VBRC",
                "VBRC'20", "NL1939", "LCCMN", "LBD", "LTRK", "LTRKD",
                "LBD'12", "思高圣经", "思高聖經", "ADH'18D", "MYX'17D",
                "SM'10D", "AGW'11D", "snCLC'08", "ANND'13", "GYAD'11",
                "LOZD'09", "MGBK'03", "KIND'12", "KAMD'11", "MERD'09",
                "GUZD'21", "NYAD", "CAV'18", "MASD'18", "KUJD'21",
                "AMHCE", "TCB1973")) {
            OMITTED.add(key(value));
        }
    }

    private CatalogEditionPolicy() {}

    /**
     * Null arguments become empty strings through key(), so missing fields never throw; they
     * simply match nothing.
     */
    static boolean available(String filename, String abbreviation, String title,
            String description, ModuleType type) {
        String file = key(filename);
        String abbreviationKey = key(abbreviation);
        if (omittedIdentity(file) || omittedIdentity(abbreviationKey)) return false;
        // Companion modules are rejected when their base is omitted, with or without a trailing
        // "-c". For example, "cpdv-c.subheadings" gives the base "cpdv-c"; that is not in the set,
        // but stripping "-c" leaves "cpdv", which is, so the method returns false.
        for (String suffix : Arrays.asList(".commentaries", ".subheadings",
                ".crossreferences", ".dictionary")) {
            if (file.endsWith(suffix)) {
                String base = file.substring(0, file.length() - suffix.length());
                if (omittedIdentity(base)
                        || (base.endsWith("-c")
                                && omittedIdentity(base.substring(0, base.length() - 2)))) {
                    return false;
                }
            }
        }
        if (type != ModuleType.BIBLE) return true;
        String name = words(title);
        if (EDITION_MARKER.matcher(name).find()) return false;
        // Only the start of the description is inspected.
        String descriptor = words(description);
        // The cut happens after accent and tag stripping, so markup does not use up the 200
        // characters.
        if (descriptor.length() > 200) descriptor = descriptor.substring(0, 200);
        return !IDENTITY_DESCRIPTION.matcher(descriptor).find();
    }

    static boolean available(MyBibleCatalogEntry entry) {
        return entry != null && available(entry.getFilename(), entry.getAbbreviation(),
                entry.getTitle(), entry.getDescription(), entry.getType());
    }

    private static boolean omittedIdentity(String value) {
        // String.matches needs the whole key to match. It accepts "cei", "cei'08", "cei 2008",
        // "cei-74" and "cei2008+", so CEI editions are caught even without a listed spelling.
        return OMITTED.contains(value) || value.matches("cei(?:[' -]?\\d{2,4})?\\+?");
    }

    private static String key(String value) {
        // NFKC folds compatibility forms such as full-width letters before trimming. Locale.ROOT
        // keeps lowercasing independent of the device locale. Curly single quotes are mapped to
        // straight ones so keys compare equal.
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKC)
                .trim().toLowerCase(Locale.ROOT)
                .replace('’', '\'').replace('‘', '\'');
    }

    private static String words(String value) {
        // NFKD splits accented letters so that removing \p{M} drops the accents; for example,
        // "Católica" becomes "catolica". Anything between angle brackets is replaced by a space so
        // tags do not hide or join words.
        return Normalizer.normalize(key(value), Normalizer.Form.NFKD)
                .replaceAll("\\p{M}+", "").replaceAll("<[^>]*>", " ");
    }
}
