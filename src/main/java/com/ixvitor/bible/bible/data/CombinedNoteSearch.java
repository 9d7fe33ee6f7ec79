/*
 * Searches the user's notes across native notes from the SQLite repository and notes imported into
 * the MyBible profile store, and returns them as one paged result. Both sources are matched
 * against the same normalized query text. Imported notes are filtered in memory on every call,
 * while native notes are counted and paged by the repository, and the offset runs through the
 * native results before continuing into the imported list.
 */
package com.ixvitor.bible.bible.data;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.SearchHit;
import com.ixvitor.bible.bible.model.SearchPage;
import com.ixvitor.bible.bible.model.SearchScope;
import com.ixvitor.bible.bible.repository.PersonalSearchSource;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class CombinedNoteSearch implements PersonalSearchSource {
    public static final String IMPORTED_TOPIC = "MYBIBLE_NOTE";

    private final SqlitePersonalRepository nativeNotes;
    private final MyBibleProfileStore profile;

    public CombinedNoteSearch(SqlitePersonalRepository nativeNotes, MyBibleProfileStore profile) {
        this.nativeNotes = nativeNotes;
        this.profile = profile;
    }

    @Override public SearchPage searchNotes(String query, int offset) throws IOException {
        if (query == null || offset < 0) throw new IOException("Invalid note search");
        String folded = SearchTextProjection.normalize(query);
        // A query that normalizes to nothing returns an empty last page without querying either
        // source.
        if (folded.isEmpty()) return new SearchPage(Collections.emptyList(), false, offset);
        List<SearchHit> imported = new ArrayList<>();
        // Every imported note is loaded and tested on each call, so the imported list is rebuilt
        // per page request.
        for (JSONObject item : profile.items("NOTE")) {
            JSONObject payload = item.optJSONObject("payload");
            if (payload == null) continue;
            String title = payload.optString("title", AppText.get(R.string.ui_note_mybible_0407438));
            String text = SearchTextProjection.htmlVisibleText(payload.optString("text"));
            if (!SearchTextProjection.normalize(title + "\n" + text).contains(folded)) continue;
            String excerpt = title + "\n" + text;
            // Truncation counts code points, so a surrogate pair is never split; the ellipsis is
            // added only when the text exceeded 240.
            if (excerpt.codePointCount(0, excerpt.length()) > 240) {
                excerpt = excerpt.substring(0,
                                excerpt.offsetByCodePoints(0,
                                        Math.min(240, excerpt.codePointCount(0, excerpt.length()))))
                        + "…";
            }
            String id = item.optString("id");
            // The prefix keeps imported ids apart from native hit ids.
            imported.add(new SearchHit("imported-note:" + id, SearchScope.NOTES,
                    null, null, IMPORTED_TOPIC, id, excerpt));
        }
        long nativeTotal = nativeNotes.searchNoteCount(query);
        long importedTotal = imported.size();
        long total = nativeTotal + importedTotal;
        // Native notes are paged first; imported notes continue the paging after them.
        List<SearchHit> page = new ArrayList<>();
        if (offset < nativeTotal) page.addAll(nativeNotes.searchNotes(query, offset).getHits());
        // Example: with 30 native and 40 imported matches, offset 0 takes the native page and then
        // imported hits until the page holds 50 (20 imported, if the native page returned all 30);
        // offset 50 skips native notes and starts at imported index 20.
        for (int i = (int) Math.min(imported.size(), Math.max(0, offset - nativeTotal));
             i < imported.size() && page.size() < 50; i++) {
            page.add(imported.get(i));
        }
        // More pages remain while offset plus this page's size is below the combined total; that
        // sum is also the next offset.
        return new SearchPage(page, (long) offset + page.size() < total, offset + page.size());
    }
}
