/*
 * Stores a reader position (module, verse reference, viewport offset and highlight flag) so it can
 * be written into a Bundle and rebuilt later. save and restore must use the same keys; a key
 * renamed in one and not the other makes restore fail. restore returns null rather than throwing
 * when the bundle is absent or cannot be read back.
 */
package com.ixvitor.bible.bible.ui;

import android.os.Bundle;

import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.VerseRef;

final class ReaderStudyReturnPosition {
    final String moduleId;
    final VerseRef reference;
    final int viewportTop;
    final boolean highlight;

    ReaderStudyReturnPosition(String moduleId, VerseRef reference,
                              int viewportTop, boolean highlight) {
        this.moduleId = moduleId;
        this.reference = reference;
        this.viewportTop = viewportTop;
        this.highlight = highlight;
    }

    Bundle save() {
        Bundle state = new Bundle();
        state.putString("module", moduleId);
        // The numbering is saved by its enum constant name, so renaming a constant makes older
        // saved bundles restore to null.
        state.putString("numbering", reference.getNumbering().name());
        state.putInt("book", reference.getBookNumber());
        state.putInt("chapter", reference.getChapter());
        state.putInt("verse", reference.getVerse());
        state.putInt("top", viewportTop);
        state.putBoolean("highlight", highlight);
        return state;
    }

    static ReaderStudyReturnPosition restore(Bundle state) {
        // A bundle without a module counts as having no saved position, so callers must handle a
        // null result.
        if (state == null || state.getString("module") == null) return null;
        // Numbering.valueOf throws IllegalArgumentException for an unknown name, and the ""
        // default sends a missing numbering key into that same catch. Any IllegalArgumentException
        // raised while building the VerseRef also ends here.
        try {
            return new ReaderStudyReturnPosition(
                    state.getString("module"),
                    new VerseRef(
                            Numbering.valueOf(state.getString("numbering", "")),
                            state.getInt("book"),
                            state.getInt("chapter"),
                            state.getInt("verse")),
                    state.getInt("top"),
                    state.getBoolean("highlight"));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
