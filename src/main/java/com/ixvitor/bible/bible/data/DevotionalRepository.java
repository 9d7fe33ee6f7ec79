/*
 * Reads devotional modules stored as SQLite files. load checks the catalog entry, opens the file
 * read-only and collects the distinct day keys that have a non-empty article, then classifies the
 * schedule as dated, annual or sequential in a Definition. Definition converts between calendar
 * dates and those keys, so callers can choose which day to request. entry rebuilds one day's
 * article in 32768-unit substr chunks, expands INCLUDE fragments and strips style and script
 * blocks. It then promotes a leading heading or bold run to the title and decodes up to eight
 * inline images. Each public call opens and closes its own database, and nothing is kept between
 * calls.
 */
package com.ixvitor.bible.bible.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.Base64;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Lazy, read-only access to MyBible-compatible devotional modules. */
public final class DevotionalRepository {
    private static final int MAX_DAYS = 100_000;
    /**
     * Upper bound checked against each article row's length(), each fragment's length(), and the
     * Java string length while includes are expanded.
     */
    private static final long MAX_ARTICLE_UTF8_BYTES = 8L * 1024 * 1024;
    /**
     * Matches a comment such as <!-- INCLUDE(id) --> with any case and line breaks; group 1 holds
     * everything up to the first closing parenthesis.
     */
    private static final Pattern INCLUDE_PATTERN =
            Pattern.compile("(?is)<!--\\s*INCLUDE\\(([^)]+)\\)\\s*-->");

    private final SqliteModuleCatalog catalog;
    private final ModuleFiles files;

    public DevotionalRepository(SqliteModuleCatalog catalog, ModuleFiles files) {
        this.catalog = catalog;
        this.files = files;
    }

    /** Read-only definition with a bounded list of MyBible day keys. */
    public static final class Definition {
        public final ModuleDescriptor module;
        public final String title;
        public final List<Integer> days;
        /**
         * When true, keys are yyyymmdd numbers; when annual is true, keys are day-of-year values;
         * when both are false, keys are taken by position from a start date.
         */
        public final boolean dated;
        public final boolean annual;

        Definition(ModuleDescriptor m, String t, List<Integer> d, boolean dated, boolean annual) {
            module = m; title = t; days = Collections.unmodifiableList(d);
            this.dated = dated; this.annual = annual;
        }

        /**
         * Returns 0 when no key fits the date. Dated example: 2024-03-05 gives 20240305.
         * Sequential example: with logicalStart Jan 1 and date Jan 3, the offset is 2, so
         * days.get(2) is returned.
         */
        public int key(LocalDate date, LocalDate logicalStart) {
            if (dated) {
                try { return Integer.parseInt(date.format(DateTimeFormatter.BASIC_ISO_DATE)); }
                catch (RuntimeException invalid) { return 0; }
            }
            if (annual) {
                // The reference year is 2000 (a leap year) when the last key is 366, otherwise
                // 2001. So March 1 maps to 61 or 60, and Feb 29 on a 365-day schedule throws and
                // yields 0.
                try {
                    java.time.LocalDate probe = java.time.LocalDate.of(
                            days.get(days.size() - 1) == 366 ? 2000 : 2001,
                            date.getMonthValue(), date.getDayOfMonth());
                    return probe.getDayOfYear();
                } catch (RuntimeException invalid) { return 0; }
            }
            long offset = ChronoUnit.DAYS.between(logicalStart, date);
            return offset >= 0 && offset < days.size()
                    ? days.get((int) offset) : 0;
        }

        /**
         * Previous/next calendar date in this module's cycle. Non-annual
         * schedules are matched by their stored key; annual schedules move by
         * calendar month and day.
         */
        public LocalDate adjacentDate(LocalDate current, LocalDate logicalStart, int direction) {
            if (current == null || direction == 0) return null;
            LocalDate best = null;
            // Annual dates are rebuilt per year, so the previous and next years are scanned to
            // step across New Year. For other schedules date() ignores the year, so one pass is
            // enough.
            int firstYear = annual ? current.getYear() - 1 : current.getYear();
            int lastYear = annual ? current.getYear() + 1 : current.getYear();
            for (int year = firstYear; year <= lastYear; year++) {
                for (int key : days) {
                    LocalDate candidate = date(key, year, logicalStart);
                    if (candidate == null) continue;
                    // Keeps the nearest candidate strictly after (or before) current. The result
                    // stays null past the last (or first) key of a non-annual schedule.
                    if (direction > 0 && candidate.isAfter(current)
                            && (best == null || candidate.isBefore(best))) best = candidate;
                    if (direction < 0 && candidate.isBefore(current)
                            && (best == null || candidate.isAfter(best))) best = candidate;
                }
            }
            return best;
        }

        /**
         * Inverse of key(): returns null for unknown keys or impossible dates. Annual example: key
         * 60 on a 366-day schedule is 2000-02-29, and rebuilding it for a non-leap year throws, so
         * null is returned.
         */
        public LocalDate date(int key, int year, LocalDate logicalStart) {
            try {
                if (dated) return LocalDate.parse(Integer.toString(key), DateTimeFormatter.BASIC_ISO_DATE);
                if (annual) {
                    LocalDate base = LocalDate.of(days.get(days.size() - 1) == 366 ? 2000 : 2001, 1, 1)
                            .plusDays(key - 1);
                    return LocalDate.of(year, base.getMonthValue(), base.getDayOfMonth());
                }
                // Linear search; the position in the sorted list is the number of days after
                // logicalStart.
                int index = days.indexOf(key);
                return index < 0 ? null : logicalStart.plusDays(index);
            } catch (RuntimeException invalid) { return null; }
        }
    }

    /** A rendered devotional article with its decoded inline images. */
    public static final class Entry {
        public final int day;
        public final String title;
        public final String bodyHtml;
        public final String rawHtml;
        public final String text;
        public final Map<String, Bitmap> images;

        Entry(int day, String title, String body, String raw, String text,
              Map<String, Bitmap> images) {
            this.day = day; this.title = title; bodyHtml = body; rawHtml = raw;
            this.text = text;
            this.images = Collections.unmodifiableMap(images);
        }

        /**
         * Reading time at 180 words per minute, rounded up, minimum 1: 200 words gives
         * (200+179)/180 = 2.
         */
        public int minutes() {
            return Math.max(1, (text.split("\\s+").length + 179) / 180);
        }
    }

    /**
     * Throws IOException when the module is missing or inactive, has more than MAX_DAYS keys or no
     * article, or any runtime failure occurs while reading.
     */
    public Definition load(String abbreviation) throws IOException {
        ModuleDescriptor module = descriptor(abbreviation);
        SQLiteDatabase db = open(abbreviation);
        try {
            List<Integer> days = new ArrayList<>();
            // DISTINCT plus ORDER BY give ascending unique keys. The classification below reads
            // only the first and last elements and depends on that order.
            try (Cursor c = db.rawQuery("SELECT DISTINCT day FROM devotions WHERE day>0 "
                    + "AND devotion IS NOT NULL AND length(devotion)>0 ORDER BY day", null)) {
                while (c.moveToNext()) {
                    if (days.size() >= MAX_DAYS) throw new IOException(AppText.get(R.string.ui_trop_de_jours_dans_ce_module_e0373c0));
                    days.add(c.getInt(0));
                }
            }
            if (days.isEmpty()) throw new IOException(AppText.get(R.string.ui_ce_devotionnel_ne_contient_aucun_article_44ed0c0));
            // Title fallback order: description in the display language, then the plain
            // description, then the abbreviation.
            String title = module.getMetadata().get(
                    "description_" + AppLanguage.displayLocale().getLanguage());
            if (title == null || title.trim().isEmpty()) title = module.getMetadata().get("description");
            if (title == null || title.trim().isEmpty()) title = module.getAbbreviation();
            // A first key of at least 10000101 is read as a yyyymmdd date with a year of 1000 or
            // later.
            boolean dated = days.get(0) >= 10000101;
            // Because keys are unique and sorted, 365 keys running from 1 to 365 (or 366 from 1 to
            // 366) means every day of the year is present.
            boolean annual = !dated && days.get(0) == 1 && ((days.size() == 365 && days.get(days.size() - 1) == 365)
                    || (days.size() == 366 && days.get(days.size() - 1) == 366));
            return new Definition(module, title, days, dated, annual);
        } catch (RuntimeException failure) {
            throw new IOException(AppText.get(R.string.ui_le_devotionnel_na_pas_pu_etre_lu_aff7d51), failure);
        } finally { db.close(); }
    }

    /**
     * Returns null when the day has no text. descriptor is called only to reject uninstalled or
     * inactive modules.
     */
    public Entry entry(String abbreviation, int day) throws IOException {
        descriptor(abbreviation);
        SQLiteDatabase db = open(abbreviation);
        try {
            StringBuilder html = new StringBuilder();
            // Checks every row's length before any text is read, so an oversized row fails before
            // anything is accumulated.
            try (Cursor sizes = db.rawQuery("SELECT length(devotion) FROM devotions WHERE day=?",
                    new String[]{Integer.toString(day)})) {
                while (sizes.moveToNext()) {
                    long bytes = sizes.getLong(0);
                    if (bytes > MAX_ARTICLE_UTF8_BYTES) throw new IOException(AppText.get(R.string.ui_cet_article_depasse_la_taille_prise_en_charge_9cd230f));
                }
            }
            // Several rows for the same day are joined in rowid order, separated by an empty
            // paragraph.
            try (Cursor c = db.rawQuery("SELECT rowid,length(devotion) FROM devotions WHERE day=? ORDER BY rowid",
                    new String[]{Integer.toString(day)})) {
                while (c.moveToNext()) {
                    long rowid = c.getLong(0); int bytes = c.getInt(1);
                    if (html.length() > 0) html.append("<p></p>");
                    // SQLite substr is 1-based. A length of 70000 is fetched at offsets 1, 32769
                    // and 65537, so each fetched value stays bounded.
                    for (int offset = 1; offset <= bytes; offset += 32768) {
                        try (Cursor chunk = db.rawQuery("SELECT substr(devotion,?,32768) FROM devotions "
                                + "WHERE rowid=?", new String[]{Integer.toString(offset),
                                Long.toString(rowid)})) {
                            if (chunk.moveToFirst() && !chunk.isNull(0)) html.append(chunk.getString(0));
                        }
                    }
                }
            }
            if (html.length() == 0) return null;
            // Script and style removal runs after include expansion, so blocks that come from
            // fragments are removed too.
            String resolved = resolveIncludes(db, html.toString())
                    .replaceAll("(?is)<(?:style|script)\\b[^>]*>.*?</(?:style|script)>", "");
            String visible = plain(resolved);
            String body = resolved, heading = "";
            // Finds an h1 to h6, b or strong element at the very start, optionally inside an
            // opening p. Group 2 ends at the first closing tag of any of those kinds.
            Matcher started = Pattern.compile(
                    "(?is)^\\s*(?:<p[^>]*>\\s*)?(<(?:h[1-6]|b|strong)[^>]*>)(.*?)(</(?:h[1-6]|b|strong)>)")
                    .matcher(body);
            if (started.find()) {
                // Only the text before the first p or br counts as the heading, and it must be 1
                // to 220 characters of plain text.
                String candidateHtml = started.group(2).split("(?i)<p[^>]*>|<br\\s*/?>", 2)[0];
                String candidate = plain(candidateHtml).trim();
                if (!candidate.isEmpty() && candidate.length() <= 220) {
                    heading = candidate;
                    // Do not drop the first paragraph when it follows the same
                    // inline formatting opener as the promoted heading.
                    String remainder = "";
                    // Example: "<b>Title<br>First line</b>rest" gives the heading "Title" and a
                    // body of "<p><b>First line</b></p>rest".
                    Matcher paragraph = Pattern.compile("(?i)<p[^>]*>|<br\\s*/?>")
                            .matcher(started.group(2));
                    if (paragraph.find()) remainder = started.group(2).substring(paragraph.end());
                    body = (remainder.trim().isEmpty() ? "" : "<p><b>" + remainder + "</b></p>")
                            + body.substring(started.end());
                }
            }
            String title = heading;
            // Without a promoted heading, the title is the first plain-text line, cut to 97
            // characters plus an ellipsis when it is longer than 100.
            if (title.isEmpty()) {
                title = plain(resolved).split("\\n", 2)[0].trim();
                if (title.length() > 100) title = title.substring(0, 97) + "…";
            }
            // text and images come from the full resolved HTML, so they still include the promoted
            // heading.
            return new Entry(day, title, body, resolved, visible, decodeImages(resolved));
        } catch (RuntimeException failure) {
            throw new IOException(AppText.get(R.string.ui_larticle_de_ce_jour_nest_pas_lisible_2d7a02b), failure);
        } finally { db.close(); }
    }

    /**
     * Runs at most four passes, so includes nested deeper stay as markers. Each pass allows 32
     * expansions. STYLE and unknown ids become empty strings. The function does nothing when the
     * module has no content_fragments table.
     */
    private static String resolveIncludes(SQLiteDatabase db, String html) throws IOException {
        if (!SqliteColumns.hasTable(db, "content_fragments")) return html;
        String current = html;
        for (int pass = 0; pass < 4; pass++) {
            Matcher matcher = INCLUDE_PATTERN.matcher(current);
            if (!matcher.find()) break;
            StringBuffer replaced = new StringBuffer();
            int expansions = 0;
            do {
                if (++expansions > 32)
                    throw new IOException(AppText.get(R.string.ui_trop_de_fragments_dans_larticle_f9ed51e));
                String id = matcher.group(1).trim();
                String fragment = "";
                if (!"STYLE".equalsIgnoreCase(id)) {
                    try (Cursor c = db.rawQuery("SELECT length(fragment) FROM content_fragments "
                            + "WHERE id=?", new String[]{id})) {
                        if (c.moveToFirst()) {
                            int bytes = c.getInt(0);
                            if (bytes > MAX_ARTICLE_UTF8_BYTES)
                                throw new IOException(AppText.get(R.string.ui_fragment_trop_volumineux_7992934));
                            StringBuilder part = new StringBuilder();
                            // Fragments are read in the same 1-based 32768-unit chunks as
                            // articles.
                            for (int offset = 1; offset <= bytes; offset += 32768) {
                                try (Cursor chunk = db.rawQuery("SELECT substr(fragment,?,32768) "
                                        + "FROM content_fragments WHERE id=?",
                                        new String[]{Integer.toString(offset), id})) {
                                    if (chunk.moveToFirst() && !chunk.isNull(0))
                                        part.append(chunk.getString(0));
                                }
                            }
                            fragment = part.toString();
                        }
                    }
                }
                // quoteReplacement keeps $ and backslash in fragment text from being read as group
                // references.
                matcher.appendReplacement(replaced, Matcher.quoteReplacement(fragment));
                if (replaced.length() > MAX_ARTICLE_UTF8_BYTES)
                    throw new IOException("Article trop volumineux");
            } while (matcher.find());
            matcher.appendTail(replaced);
            current = replaced.toString();
            // Checked again after appendTail, because text after the last marker is added only
            // there.
            if (current.length() > MAX_ARTICLE_UTF8_BYTES)
                throw new IOException("Article trop volumineux");
        }
        return current;
    }

    /**
     * Keyed by the full data URI, so a repeated image is stored once. A failure on one image skips
     * only that image.
     */
    private static Map<String, Bitmap> decodeImages(String html) {
        LinkedHashMap<String, Bitmap> result = new LinkedHashMap<>();
        Matcher m = Pattern.compile("(?is)<img[^>]*src\\s*=\\s*[\"'](data:image/(?:png|jpeg|webp);base64,[^\"']+)[\"']").matcher(html);
        while (m.find() && result.size() < 8) {
            String uri = m.group(1);
            // URIs longer than 3 MiB of characters are skipped without decoding.
            if (uri.length() > 3 * 1024 * 1024) continue;
            try {
                byte[] bytes = Base64.decode(uri.substring(uri.indexOf(',') + 1), Base64.DEFAULT);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // The bounds pass reads only the dimensions without allocating pixels. Images
                // without valid dimensions are skipped.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) continue;
                BitmapFactory.Options decode = new BitmapFactory.Options();
                decode.inSampleSize = 1;
                // Doubles the sample size until both sides fit within 600. For example, 2000x1500
                // gives 2 (1000x750) and then 4 (500x375).
                while (bounds.outWidth / decode.inSampleSize > 600
                        || bounds.outHeight / decode.inSampleSize > 600) decode.inSampleSize *= 2;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
                if (bitmap != null) result.put(uri, bitmap);
            } catch (RuntimeException ignored) {}
        }
        return result;
    }

    /**
     * Accepts only an active catalog entry of type DEVOTIONS.
     */
    private ModuleDescriptor descriptor(String abbreviation) throws IOException {
        ModuleDescriptor module = catalog.get(abbreviation);
        if (module == null || !module.isActive() || module.getType() != ModuleType.DEVOTIONS)
            throw new IOException(AppText.get(R.string.ui_ce_devotionnel_nest_pas_installe_ou_actif_11a96f2));
        return module;
    }

    /**
     * Opens the file read-only; the caller must close the returned database.
     */
    private SQLiteDatabase open(String abbreviation) throws IOException {
        File file = files.file(abbreviation);
        if (!file.isFile()) throw new IOException(AppText.get(R.string.ui_le_fichier_du_devotionnel_est_absent_ae4f0e2));
        try { return SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY); }
        catch (RuntimeException failure) { throw new IOException(AppText.get(R.string.ui_le_devotionnel_est_indisponible_5ce3c32), failure); }
    }

    public static String plain(String html) {
        // Images leave U+FFFC object replacement characters in the extracted
        // text; drop them and turn non-breaking spaces into plain spaces.
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY)
                .toString().replace("\uFFFC", "").replace('\u00A0', ' ').trim();
    }
}
