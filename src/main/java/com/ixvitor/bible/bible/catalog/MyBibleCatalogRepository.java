/*
 * Downloads the zipped module registry over https, extracts its JSON and caches that JSON in the
 * app cache directory. The repository then turns the registry into a sorted, immutable snapshot of
 * installable entries. load() serves the cache while it is under six hours old and otherwise
 * fetches a fresh copy. If fetching fails, load() falls back to the older cache with the snapshot
 * marked stale. cachedSnapshot() reads the cache only and never uses the network. Both the
 * download and the cache have fixed byte limits. The cache file is the only shared state, and it
 * is replaced by writing a temporary file and renaming it.
 */
package com.ixvitor.bible.bible.catalog;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.i18n.AppText;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MyBibleCatalogRepository {
    private static final String REGISTRY_URL = "https://mybible.zone/repository/registry/registry.zip";
    /**
     * Six hours in milliseconds.
     */
    private static final long CACHE_MAX_AGE_MS = 6L * 60L * 60L * 1000L;
    /**
     * The compressed download and the extracted JSON have separate caps. The JSON cap also bounds
     * what readCache() will load and what writeCache() will store.
     */
    private static final int MAX_REGISTRY_BYTES = 12 * 1024 * 1024;
    private static final int MAX_REGISTRY_JSON_BYTES = 10 * 1024 * 1024;

    private final File cacheFile;

    /**
     * refreshedAt is the cache file's modification time for cached data and the current time for a
     * fresh download. stale is set only when cached data is served without a successful refresh.
     */
    public static final class CatalogSnapshot {
        private final List<MyBibleCatalogEntry> entries;
        private final long registryVersion;
        private final long refreshedAt;
        private final boolean fromCache;
        private final boolean stale;

        CatalogSnapshot(List<MyBibleCatalogEntry> entries, long registryVersion, long refreshedAt,
                boolean fromCache, boolean stale) {
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
            this.registryVersion = registryVersion;
            this.refreshedAt = refreshedAt;
            this.fromCache = fromCache;
            this.stale = stale;
        }

        public List<MyBibleCatalogEntry> getEntries() { return entries; }
        public long getRegistryVersion() { return registryVersion; }
        public long getRefreshedAt() { return refreshedAt; }
        public boolean isFromCache() { return fromCache; }
        public boolean isStale() { return stale; }
    }

    public MyBibleCatalogRepository(Context context) {
        File dir = new File(context.getApplicationContext().getCacheDir(), "mybible-catalog");
        // The mkdirs result is not checked. A missing directory shows up later as an absent cache
        // or a failed cache write.
        if (!dir.isDirectory()) dir.mkdirs();
        cacheFile = new File(dir, "registry.json");
    }

    /** Return the last complete catalog, if any, without touching the network. */
    public CatalogSnapshot cachedSnapshot() throws IOException {
        // Returns null when there is no usable cache. A cache whose structure parse() rejects
        // still throws IOException here.
        JSONObject cached = readCache();
        if (cached == null) return null;
        long timestamp = cacheFile.lastModified();
        boolean stale = !isFresh(System.currentTimeMillis(), timestamp);
        return parse(cached, timestamp, true, stale);
    }

    /** Load the MyBible registry from the cache while it is fresh, otherwise download and cache it. */
    public CatalogSnapshot load(boolean forceRefresh) throws IOException {
        // The cache is read before any download so that it can still serve as the fallback if the
        // fetch fails.
        JSONObject cached = readCache();
        if (!forceRefresh && cached != null
                && isFresh(System.currentTimeMillis(), cacheFile.lastModified())) {
            return parse(cached, cacheFile.lastModified(), true, false);
        }
        try {
            JSONObject fetched = fetchRegistry();
            // The fetched JSON is written to the cache before parsing. As a result, the cache
            // holds the raw registry rather than the filtered entries.
            try {
                writeCache(fetched.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // A failed cache write still lets the freshly fetched registry be served.
            }
            return parse(fetched, System.currentTimeMillis(), false, false);
        } catch (IOException e) {
            // Network, size and format errors from fetchRegistry all surface as IOException. They
            // turn into a stale cached snapshot when a cache exists and are rethrown otherwise.
            if (cached != null) return parse(cached, cacheFile.lastModified(), true, true);
            throw e;
        }
    }

    private JSONObject readCache() {
        // Files shorter than 2 bytes cannot hold even "{}", and oversized files are refused before
        // any bytes are read. Any read or JSON error is treated as having no cache.
        if (!cacheFile.isFile() || cacheFile.length() < 2
                || cacheFile.length() > MAX_REGISTRY_JSON_BYTES) return null;
        try (InputStream input = new BufferedInputStream(new FileInputStream(cacheFile))) {
            ByteArrayOutputStream text = new ByteArrayOutputStream((int) cacheFile.length());
            byte[] copy = new byte[8192];
            int read;
            while ((read = input.read(copy)) != -1) text.write(copy, 0, read);
            return new JSONObject(text.toString("UTF-8"));
        } catch (Exception ignored) {
            return null;
        }
    }

    private JSONObject fetchRegistry() throws IOException {
        byte[] zip = readHttps(REGISTRY_URL, MAX_REGISTRY_BYTES);
        try (ZipInputStream archive = new ZipInputStream(
                new ByteArrayInputStream(zip), StandardCharsets.UTF_8)) {
            ZipEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                // Only the base name is compared, so the registry file is found at any depth in
                // the archive and in any letter case. The first match is used.
                String name = new File(entry.getName()).getName();
                if (!entry.isDirectory() && "registry.json".equalsIgnoreCase(name)) {
                    ByteArrayOutputStream json = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = archive.read(buffer)) != -1) {
                        // Written as size > limit - read rather than size + read > limit, so the
                        // sum never overflows int. With a 10 MiB cap, 10 MiB already buffered and
                        // 1 byte more read, the check fails and the method throws.
                        if (json.size() > MAX_REGISTRY_JSON_BYTES - read) {
                            throw new IOException(AppText.get(R.string.ui_le_registre_mybible_depasse_la_taille_prevue_5e147d5));
                        }
                        json.write(buffer, 0, read);
                    }
                    try {
                        return new JSONObject(new String(json.toByteArray(), StandardCharsets.UTF_8));
                    } catch (JSONException e) {
                        throw new IOException(AppText.get(R.string.ui_le_registre_mybible_est_illisible_4c4df44), e);
                    }
                }
            }
        }
        // Reached when the archive ends without a matching file, including when the downloaded
        // bytes are not a zip archive at all.
        throw new IOException(AppText.get(R.string.ui_le_fichier_recu_ne_contient_pas_le_registre_mybible_b714763));
    }

    private static byte[] readHttps(String location, int limit) throws IOException {
        URL url = new URL(location);
        // Redirects are followed by hand so that every hop is checked for https again. A Location
        // header is resolved relative to the current address. A redirect arriving when redirects
        // is already 5 throws, so at most five redirects are followed, across six requests.
        for (int redirects = 0; redirects <= 5; redirects++) {
            if (!"https".equalsIgnoreCase(url.getProtocol())) {
                throw new IOException(AppText.get(R.string.ui_le_catalogue_mybible_exige_une_connexion_https_db54841));
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(20_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/zip, application/octet-stream");
            connection.setRequestProperty("User-Agent", "Bible-Android/2.0 MyBible-Catalog");
            try {
                int response = connection.getResponseCode();
                if (response >= 300 && response < 400) {
                    String next = connection.getHeaderField("Location");
                    if (next == null || redirects == 5) {
                        throw new IOException(AppText.get(R.string.ui_redirection_du_registre_mybible_invalide_237b9c3));
                    }
                    url = new URL(url, next);
                    continue;
                }
                if (response < 200 || response >= 300) {
                    throw new IOException(AppText.get(R.string.ui_le_registre_mybible_repond_http_04c7ab2)
                            + response + ".");
                }
                // getContentLength() gives -1 when the length is unknown. Math.max then falls back
                // to a 1 KiB starting buffer, and the streaming check below still enforces the
                // limit.
                int declaredLength = connection.getContentLength();
                if (declaredLength > limit) {
                    throw new IOException(AppText.get(R.string.ui_le_registre_mybible_depasse_la_taille_prevue_5e147d5));
                }
                try (InputStream input = new BufferedInputStream(connection.getInputStream());
                        ByteArrayOutputStream output = new ByteArrayOutputStream(
                                Math.max(1024, declaredLength))) {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (output.size() > limit - read) {
                            throw new IOException(AppText.get(R.string.ui_le_registre_mybible_depasse_la_taille_prevue_5e147d5));
                        }
                        output.write(buffer, 0, read);
                    }
                    return output.toByteArray();
                }
            } finally {
                // Each hop's connection is released in finally, whether it redirects, fails or
                // returns its body.
                connection.disconnect();
            }
        }
        throw new IOException(AppText.get(R.string.ui_trop_de_redirections_pour_le_registre_mybible_178acc5));
    }

    private void writeCache(byte[] textBytes) throws IOException {
        if (textBytes.length > MAX_REGISTRY_JSON_BYTES) {
            throw new IOException(AppText.get(R.string.ui_le_registre_mybible_depasse_la_taille_prevue_5e147d5));
        }
        // The new content is written and fsynced to a temporary file in the same directory, then
        // renamed over the cache. As a result, readers never see a half-written registry.
        File temporary = new File(cacheFile.getParentFile(), "registry.json.part");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(textBytes);
            output.getFD().sync();
        }
        if (!temporary.renameTo(cacheFile)) {
            // Some file systems refuse to rename onto an existing file, so the old cache is
            // deleted and the rename retried. If the rename still fails, the temporary file is
            // removed and the error is reported. The cache is then gone until the next successful
            // write.
            if (cacheFile.delete() && temporary.renameTo(cacheFile)) return;
            //noinspection ResultOfMethodCallIgnored
            temporary.delete();
            throw new IOException(AppText.get(R.string.ui_impossible_de_mettre_en_cache_le_registre_mybible_4e7ce0f));
        }
    }

    /**
     * A negative age, such as a timestamp in the future after a clock change, counts as not fresh.
     * A cache 5 hours old is fresh, and one exactly 6 hours old is not.
     */
    static boolean isFresh(long now, long updatedAt) {
        long age = now - updatedAt;
        return age >= 0 && age < CACHE_MAX_AGE_MS;
    }

    private static CatalogSnapshot parse(JSONObject root, long refreshedAt, boolean fromCache,
            boolean stale) throws IOException {
        JSONArray downloads = root.optJSONArray("downloads");
        JSONArray hostEntries = root.optJSONArray("hosts");
        // Both arrays must exist, otherwise the whole document is rejected. Inside them, malformed
        // items are skipped one by one.
        if (downloads == null || hostEntries == null) {
            throw new IOException(AppText.get(R.string.ui_format_du_registre_mybible_non_reconnu_2f33381));
        }
        Map<String, String> hosts = new HashMap<>();
        for (int i = 0; i < hostEntries.length(); i++) {
            JSONObject host = hostEntries.optJSONObject(i);
            if (host == null) continue;
            String alias = host.optString("alias", "");
            String path = host.optString("path", "");
            // Only templates that are https and contain a %s slot are kept, so an alias expansion
            // can only produce an https address. A later duplicate alias replaces an earlier one.
            if (!alias.isEmpty() && path.startsWith("https://") && path.contains("%s")) {
                hosts.put(alias, path);
            }
        }
        List<MyBibleCatalogEntry> entries = new ArrayList<>();
        for (int i = 0; i < downloads.length(); i++) {
            JSONObject item = downloads.optJSONObject(i);
            // An entry is dropped if it is hidden, lacks a filename, abbreviation or title, has an
            // unsupported file kind, is refused by CatalogEditionPolicy, or has no usable download
            // address.
            if (item == null || item.optBoolean("hid", false)) continue;
            String filename = item.optString("fil", "").trim();
            String abbreviation = item.optString("abr", "").trim();
            String title = clean(item.optString("des", ""));
            if (filename.isEmpty() || abbreviation.isEmpty() || title.isEmpty()) continue;
            ModuleType type = moduleType(filename);
            if (type == null || !CatalogEditionPolicy.available(filename, abbreviation, title,
                    item.optString("inf", ""), type)) {
                continue;
            }
            List<String> urls = resolveHttpsUrls(item.optJSONArray("url"), hosts);
            if (urls.isEmpty()) continue;
            entries.add(new MyBibleCatalogEntry(abbreviation, title,
                    clean(item.optString("inf", "")), clean(item.optString("lng", "")), filename,
                    clean(item.optString("siz", "")), clean(item.optString("upd", "")),
                    clean(item.optString("lic", "")), type, urls));
        }
        // Sorting by the title lowercased under Locale.ROOT keeps the order independent of the
        // device locale. The abbreviation breaks ties between equal titles.
        entries.sort(Comparator.comparing((MyBibleCatalogEntry entry) -> entry.getTitle().toLowerCase(Locale.ROOT))
                .thenComparing(MyBibleCatalogEntry::getAbbreviation, String.CASE_INSENSITIVE_ORDER));
        return new CatalogSnapshot(entries, root.optLong("version", 0), refreshedAt, fromCache, stale);
    }

    private static List<String> resolveHttpsUrls(JSONArray refs, Map<String, String> hosts) {
        if (refs == null) return Collections.emptyList();
        List<String> resolved = new ArrayList<>();
        for (int i = 0; i < refs.length(); i++) {
            String ref = refs.optString(i, "").trim();
            String location = ref;
            // "{alias}rest" expands through the host template registered for that alias.
            int tokenEnd = ref.startsWith("{") ? ref.indexOf('}') : -1;
            if (tokenEnd > 1) {
                // A reference to an unknown alias is dropped rather than used as it stands. Every
                // %s in the template is replaced, so with "{a}b.zip" the template for alias a has
                // its %s replaced by "b.zip".
                String template = hosts.get(ref.substring(1, tokenEnd));
                if (template == null) continue;
                location = template.replace("%s", ref.substring(tokenEnd + 1));
            }
            try {
                URI uri = URI.create(location);
                // Addresses are kept only when they are https, have a host, and have no user info
                // and no fragment. Malformed strings make URI.create throw, and those references
                // are skipped by the catch.
                if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                        || uri.getUserInfo() != null || uri.getFragment() != null) continue;
                String safe = uri.toASCIIString();
                // Duplicates are removed while keeping first-seen order, so the earliest listed
                // mirror stays first.
                if (!resolved.contains(safe)) resolved.add(safe);
            } catch (RuntimeException ignored) { }
        }
        return Collections.unmodifiableList(resolved);
    }

    /**
     * Suffixes are checked case-insensitively. A name with no dot at all is a Bible, so "KJV" is a
     * Bible and "KJV.commentaries" is a commentary. Any other dotted name returns null, and
     * parse() skips that entry.
     */
    private static ModuleType moduleType(String filename) {
        String lower = filename.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".crossreferences")) return ModuleType.CROSS_REFERENCES;
        if (lower.endsWith(".devotions")) return ModuleType.DEVOTIONS;
        if (lower.endsWith(".subheadings")) return ModuleType.SUBHEADINGS;
        if (lower.endsWith(".plan")) return ModuleType.READING_PLAN;
        if (lower.endsWith(".dictionary")) return ModuleType.DICTIONARY;
        if (lower.endsWith(".commentaries")) return ModuleType.COMMENTARY;
        if (lower.indexOf('.') < 0) return ModuleType.BIBLE;
        // Any other module kind is not supported.
        return null;
    }

    /**
     * HTML tags and entities are decoded to plain text. Non-breaking spaces become ordinary
     * spaces, and runs of whitespace collapse to one space before trimming. Null and empty input
     * both give "".
     */
    private static String clean(String value) {
        if (TextUtils.isEmpty(value)) return "";
        return Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString()
                .replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
    }
}
