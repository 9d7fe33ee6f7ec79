/*
 * Holds a fixed list of downloadable fonts, each tied to one file at a pinned commit of the Google
 * Fonts repository and to that file's expected SHA-256, and checks downloaded bytes against its
 * entry. fonts and find rebuild the list on every call, so descriptions are read from AppText at
 * call time and the Font objects returned are new instances that should be compared by id. verify
 * runs cheap structural checks on the TrueType header and table directory first, then hashes the
 * whole file, and reports every rejection as an IOException carrying user-facing text.
 */
package com.ixvitor.bible.bible.catalog;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Pinned, open-source fonts that may be downloaded.
 *
 * <p>The downloader stores each font as a JSON FONT item. The file bytes are fetched from
 * Google Fonts and authenticated with the hash below.
 */
public final class FontCatalog {
    /**
     * Every URL a Font builds includes this commit, so file, license and source links always point
     * at one fixed snapshot, and the catalog hashes hold only for files at this commit.
     */
    private static final String REPOSITORY_COMMIT =
            "1d0e46c7933245c8180fe83e47917961c913bbdb";
    /**
     * 8 MiB (8,388,608 bytes), applied by verify; the worker keeps its own copy of the same limit
     * for the download, so the two should change together.
     */
    private static final int MAX_FONT_BYTES = 8 * 1024 * 1024;

    /**
     * Immutable catalog entry that only the catalog creates; familyDirectory has no getter and is
     * used only to build URLs.
     */
    public static final class Font {
        private final String id;
        private final String name;
        private final String description;
        private final String designer;
        private final boolean serif;
        private final String familyDirectory;
        private final String filename;
        /**
         * Lowercase hex digest of the exact file bytes; verify compares it with a case-sensitive
         * equals against sha256(), which emits lowercase, so entries must stay lowercase.
         */
        private final String sha256;

        private Font(String id, String name, String description, String designer,
                boolean serif, String familyDirectory, String filename, String sha256) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.designer = designer;
            this.serif = serif;
            this.familyDirectory = familyDirectory;
            this.filename = filename;
            this.sha256 = sha256;
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public String getDescription() { return description; }
        public String getDesigner() { return designer; }
        public boolean isSerif() { return serif; }
        public String getFilename() { return filename; }
        public String getSha256() { return sha256; }

        /**
         * The replace calls bind to filename before concatenation, so only the filename is
         * percent-encoded: Lora[wght].ttf becomes Lora%5Bwght%5D.ttf, while the commit and
         * directory are used as written.
         */
        public String getDownloadUrl() {
            return "https://raw.githubusercontent.com/google/fonts/" + REPOSITORY_COMMIT
                    + "/ofl/" + familyDirectory + "/" + filename
                    .replace("[", "%5B").replace("]", "%5D");
        }

        public String getLicenseUrl() {
            return "https://raw.githubusercontent.com/google/fonts/" + REPOSITORY_COMMIT
                    + "/ofl/" + familyDirectory + "/OFL.txt";
        }

        public String getSourceUrl() {
            return "https://github.com/google/fonts/tree/" + REPOSITORY_COMMIT
                    + "/ofl/" + familyDirectory;
        }
    }

    /**
     * Ids must stay unique because find returns the first match.
     */
    private static List<Font> fontList() {
        List<Font> fonts = new ArrayList<>();
        fonts.add(new Font("atkinson-hyperlegible",
                "Atkinson Hyperlegible",
                AppText.get(R.string.ui_dessins_de_lettres_distinctifs_pour_une_lecture_plus_facil_9fbfddc),
                "Braille Institute et Applied Design Works",
                false,
                "atkinsonhyperlegible",
                "AtkinsonHyperlegible-Regular.ttf",
                "7fb917c89019896d0b52ee84b7cbb3304c18cb90b19a62f5e32712bd23e97669"));
        fonts.add(new Font("cardo",
                "Cardo",
                AppText.get(R.string.ui_une_police_a_empattements_pensee_pour_les_textes_longs_d51f0d7),
                "David Perry",
                true,
                "cardo",
                "Cardo-Regular.ttf",
                "bcb81f376f1c3892c7026dabf2beafbd1a7ee8ae95d132ee7d4ff7d7c3988261"));
        fonts.add(new Font("crimson-text",
                "Crimson Text",
                AppText.get(R.string.ui_un_style_classique_et_confortable_pour_la_lecture_0d3a54c),
                "Sebastian Kosch",
                true,
                "crimsontext",
                "CrimsonText-Regular.ttf",
                "48e6c5d5ad1d01599d374ecb817e15890d1feb3b8a3a88e527d44c90389e1f06"));
        fonts.add(new Font("gentium-plus",
                "Gentium Plus",
                AppText.get(R.string.ui_une_famille_typographique_concue_pour_les_langues_et_texte_b08dc3a),
                "SIL International",
                true,
                "gentiumplus",
                "GentiumPlus-Regular.ttf",
                "845e06bb4673a908a5f3b3b4ac9f38841750a07faa9aa45bfcb5796893346f0b"));
        fonts.add(new Font("lora",
                "Lora",
                AppText.get(R.string.ui_une_police_de_lecture_aux_formes_chaleureuses_8bb0fc2),
                "Cyreal",
                true,
                "lora",
                "Lora[wght].ttf",
                "822a6621ccbe8d97d20ac88c1c41f5615c9c2c202eaa75f272cd452aac6475a7"));
        return Collections.unmodifiableList(fonts);
    }

    private FontCatalog() {}

    public static List<Font> fonts() { return fontList(); }

    /**
     * Null or unknown ids give null rather than throwing, and callers treat null as not in the
     * catalog.
     */
    public static Font find(String id) {
        if (id == null) return null;
        for (Font font : fontList()) if (font.id.equals(id)) return font;
        return null;
    }

    /**
     * Checks run from cheapest to costliest, so truncated or non-font data is rejected before
     * hashing. A null font or array, fewer than 12 bytes (the size of the sfnt header), or more
     * than MAX_FONT_BYTES fails the first check. Returning normally means the bytes passed every
     * check.
     */
    public static void verify(Font font, byte[] bytes) throws IOException {
        if (font == null || bytes == null || bytes.length < 12 || bytes.length > MAX_FONT_BYTES) {
            throw new IOException(AppText.get(R.string.ui_le_fichier_de_police_est_vide_ou_depasse_la_taille_autoris_eedc459));
        }
        // Only the TrueType sfnt version 0x00010000 is accepted.
        boolean truetype = (bytes[0] & 0xff) == 0 && (bytes[1] & 0xff) == 1
                && bytes[2] == 0 && bytes[3] == 0;
        if (!truetype) {
            throw new IOException(AppText.get(R.string.ui_le_fichier_recu_nest_pas_une_police_truetype_valide_24b1808));
        }
        // The table count sits at byte 4, and each directory entry takes 16 bytes after the
        // 12-byte header, so 5 tables need at least 12 + 5 × 16 = 92 bytes.
        int tables = unsignedShort(bytes, 4);
        if (tables < 1 || tables > 256 || bytes.length < 12L + tables * 16L) {
            throw new IOException(AppText.get(R.string.ui_la_structure_de_la_police_recue_est_invalide_54e4d02));
        }
        for (int i = 0; i < tables; i++) {
            int offset = 12 + i * 16;
            // Within an entry, the table offset is at byte 8 and its length at byte 12. Comparing
            // the length with bytes.length - tableOffset instead of adding the two avoids
            // overflow; in a 1,000-byte file an offset of 900 allows lengths up to 100.
            long tableOffset = unsignedInt(bytes, offset + 8);
            long tableLength = unsignedInt(bytes, offset + 12);
            if (tableOffset > bytes.length || tableLength > bytes.length - tableOffset) {
                throw new IOException(AppText.get(R.string.ui_la_structure_de_la_police_recue_est_incomplete_97e7918));
            }
        }
        // Runs last, so the full-file hash is computed only once the structure looks sound; this
        // is the check that ties the bytes to the catalog entry.
        if (!font.sha256.equals(sha256(bytes))) {
            throw new IOException(AppText.get(R.string.ui_lempreinte_de_cette_police_ne_correspond_pas_au_catalogue_a3ec350));
        }
    }

    /**
     * Big-endian read; masking with 0xff stops Java's signed bytes from sign-extending, so bytes
     * 0x00 0x0A give 10.
     */
    private static int unsignedShort(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
    }

    /**
     * Returned as a long so values at or above 2^31 stay positive.
     */
    private static long unsignedInt(byte[] bytes, int offset) {
        return ((long) (bytes[offset] & 0xff) << 24)
                | ((long) (bytes[offset + 1] & 0xff) << 16)
                | ((long) (bytes[offset + 2] & 0xff) << 8)
                | (bytes[offset + 3] & 0xff);
    }

    private static String sha256(byte[] bytes) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(bytes);
            StringBuilder out = new StringBuilder(64);
            // Two lowercase hex digits per byte with Locale.ROOT, so the 32 digest bytes always
            // give a 64-character string whatever the device locale.
            for (byte value : hash) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(AppText.get(R.string.ui_sha_256_nest_pas_disponible_sur_cet_appareil_fbed12d), e);
        }
    }
}
