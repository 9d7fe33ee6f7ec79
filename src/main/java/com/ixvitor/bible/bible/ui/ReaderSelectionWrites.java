/*
 * Turns a selection into annotations, one per range. Each gets a fresh random UUID id and the same
 * module id, category id, colour, comment, type and style config. All of them go to the
 * repository in one saveNewAnnotations call, whose result is returned.
 */
package com.ixvitor.bible.bible.ui;

import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.repository.PersonalRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class ReaderSelectionWrites {
    private ReaderSelectionWrites() {}

    static List<VerseAnnotation> save(PersonalRepository repository, List<VerseRange> ranges,
            String moduleId, String categoryId, String color, String comment,
            VerseAnnotation.Type type, String styleConfig) throws IOException {
        List<VerseAnnotation> annotations = new ArrayList<>();
        for (VerseRange range : ranges) {
            annotations.add(new VerseAnnotation(UUID.randomUUID().toString(), range,
                    moduleId, categoryId, color, comment, type, styleConfig, 0L));
        }
        // An IOException from the repository propagates to the caller.
        return repository.saveNewAnnotations(annotations);
    }
}
