/*
 * Immutable value for one installable registry module, built by the repository's parse step. As
 * built there, the abbreviation, filename and title are trimmed and non-empty. The other texts are
 * HTML-decoded and never null, but they may be empty. The download list holds at least one
 * distinct https address.
 */
package com.ixvitor.bible.bible.catalog;

import com.ixvitor.bible.bible.model.ModuleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One installable module from the MyBible registry. */
public final class MyBibleCatalogEntry {
    private final String abbreviation;
    private final String title;
    private final String description;
    private final String language;
    private final String filename;
    private final String sizeLabel;
    private final String updatedAt;
    private final String rights;
    private final ModuleType type;
    private final List<String> downloadUrls;

    public MyBibleCatalogEntry(String abbreviation, String title, String description, String language,
            String filename, String sizeLabel, String updatedAt, String rights, ModuleType type,
            List<String> downloadUrls) {
        this.abbreviation = abbreviation;
        this.title = title;
        this.description = description;
        this.language = language;
        this.filename = filename;
        this.sizeLabel = sizeLabel;
        this.updatedAt = updatedAt;
        this.rights = rights;
        this.type = type;
        // The download list is copied and wrapped, so later changes to the caller's list cannot
        // alter the entry, and getDownloadUrls() cannot be used to modify it.
        this.downloadUrls = Collections.unmodifiableList(new ArrayList<>(downloadUrls));
    }

    public String getAbbreviation() { return abbreviation; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getLanguage() { return language; }
    public String getFilename() { return filename; }
    public String getSizeLabel() { return sizeLabel; }
    public String getUpdatedAt() { return updatedAt; }
    public String getRights() { return rights; }
    public ModuleType getType() { return type; }
    public List<String> getDownloadUrls() { return downloadUrls; }
}
