/*
 * Turns a devotional article's HTML into what the reading screens use: the Bible passages it links
 * to, a quoted excerpt of a passage, and styled text with clickable links. Link values go through
 * the private parse, which asks BibleLinkRouter to resolve them and adds "B:" references with a
 * range end. passages and formatted both depend on parse; excerpt and label read verse text and
 * reference names through BibleServices. All methods are static and keep no state between calls.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;

import com.ixvitor.bible.bible.data.DevotionalRepository;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.link.LinkTarget;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseTextParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DevotionalContent {
    /**
     * Pairs the router target used for navigation with the verse range used for quoting and
     * labelling; Passages built by parse always target the range start.
     */
    static final class Passage {
        final LinkTarget target;
        final VerseRange range;

        Passage(LinkTarget target, VerseRange range) {
            this.target = target;
            this.range = range;
        }

        VerseRef getVerseRef() {
            return range.getStart();
        }
    }

    /**
     * EMPTY is returned by excerpt when no Bible module can supply the whole range.
     */
    static final class Excerpt {
        static final Excerpt EMPTY = new Excerpt("", "");
        final String text;
        final String label;

        Excerpt(String text, String label) {
            this.text = text;
            this.label = label;
        }
    }

    /**
     * Collects every anchor href, whether double-quoted, single-quoted or unquoted (groups 1, 2 or
     * 3). Values that parse rejects are dropped, and a start-end pair already seen is skipped, so
     * two anchors to the same range yield one Passage. The list follows first appearance in the
     * article.
     */
    static List<Passage> passages(BibleActivity host, String bibleId,
                                  DevotionalRepository.Entry entry) {
        List<Passage> passages = new ArrayList<>();
        BibleLinkRouter router = new BibleLinkRouter(host, host.services());
        Matcher matcher = Pattern.compile("(?is)<a\\b[^>]*href\\s*=\\s*(?:\"([^\"]+)\"|'([^']+)'|([^\\s>]+))").matcher(entry.rawHtml);
        Set<String> seen = new HashSet<>();
        while (matcher.find()) {
            String reference = matcher.group(1) != null ? matcher.group(1)
                    : matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
            Passage passage = parse(router, reference, bibleId);
            if (passage != null && seen.add(passage.range.getStart() + "-" + passage.range.getEnd())) {
                passages.add(passage);
            }
        }
        return passages;
    }

    /**
     * Tries the default translation first; the sort is stable, so the other modules keep catalog
     * order. A module qualifies only if it is active, is a Bible and uses the reference's verse
     * numbering. A catalog read failure returns EMPTY, so the article still shows without a quote.
     */
    static Excerpt excerpt(BibleServices services, Passage passage) {
        try {
            List<ModuleDescriptor> available = new ArrayList<>(services.catalog().list());
            String preferred = services.appearance().getDefaultTranslation();
            available.sort(Comparator.comparingInt(module ->
                    module.getId().equals(preferred) ? 0 : 1));
            VerseRef start = passage.range.getStart();
            VerseRef end = passage.range.getEnd();
            for (ModuleDescriptor module : available) {
                if (!module.isActive() || module.getType() != ModuleType.BIBLE
                        || SqliteColumns.numbering(module) != start.getNumbering()) {
                    continue;
                }
                try {
                    StringBuilder out = new StringBuilder();
                    boolean sawStart = false;
                    boolean sawEnd = false;
                    // Only chapters of the start book between the start and end chapters are read;
                    // for 3:16 to 4:2, chapter 3 is read from verse 16 and chapter 4 up to verse
                    // 2.
                    List<Integer> numbers = services.modules()
                            .chapters(module.getId(), start.getBookNumber());
                    for (int chapterNumber : numbers) {
                        if (chapterNumber < start.getChapter()
                                || chapterNumber > end.getChapter()) continue;
                        List<Verse> verses = services.modules().chapter(
                                module.getId(), start.getBookNumber(), chapterNumber);
                        for (Verse verse : verses) {
                            VerseRef current = verse.getRef();
                            if ((chapterNumber == start.getChapter()
                                    && current.getVerse() < start.getVerse())
                                    || (chapterNumber == end.getChapter()
                                    && current.getVerse() > end.getVerse())) {
                                continue;
                            }
                            // Both boundary verses must exist in this module's text; otherwise the
                            // module is skipped below even if other verses were collected.
                            sawStart |= current.equals(start);
                            sawEnd |= current.equals(end);
                            // Only visible text is kept, and blank verses are left out so no
                            // double spaces appear.
                            String text = VerseTextParser.parse(verse.getRawText(),
                                    current.getBookNumber(), module.getMetadata())
                                    .getVisibleText();
                            if (!text.trim().isEmpty()) {
                                if (out.length() > 0) out.append(" ");
                                out.append(text);
                            }
                        }
                    }
                    if (!sawStart || !sawEnd || out.length() == 0) continue;
                    return new Excerpt(out.toString(), label(services, module.getId(), passage));
                } catch (IOException exception) {
                    Log.w("BibleDevotional",
                            "Skipping unavailable quotation in " + module.getId(), exception);
                }
            }
        } catch (IOException exception) {
            Log.w("BibleDevotional",
                    "Quotation unavailable; preserving devotional article", exception);
        }
        return Excerpt.EMPTY;
    }

    /**
     * Appends an en dash and the end to the start's label. A same-chapter end adds only its verse:
     * 3:16 to 3:18 adds "–18", and 3:16 to 4:2 adds "–4:2". A single verse keeps the start label
     * alone.
     */
    static String label(BibleServices services, String bibleId, Passage passage)
            throws IOException {
        String label = services.referenceLabel(bibleId, passage.range.getStart());
        VerseRef end = passage.range.getEnd();
        if (!end.equals(passage.range.getStart())) {
            label += "–" + (end.getChapter() == passage.range.getStart().getChapter()
                    ? Integer.toString(end.getVerse())
                    : end.getChapter() + ":" + end.getVerse());
        }
        return label;
    }

    static CharSequence formatted(BibleActivity host, String bibleId, String html) {
        return formatted(host, bibleId, html, Collections.emptyMap());
    }

    /**
     * Images come only from the preloaded bitmaps, keyed by their src. Color spans are removed,
     * and each link becomes a ClickableSpan routed through BibleLinkRouter.
     */
    static CharSequence formatted(BibleActivity host, String bibleId, String html,
                                  Map<String, Bitmap> illustrationBitmaps) {
        Spanned plain = Html.fromHtml(html, 0, source -> {
            Bitmap bitmap = illustrationBitmaps.get(source);
            if (bitmap == null) return null;
            BitmapDrawable drawable = new BitmapDrawable(host.getResources(), bitmap);
            // Width is the bitmap's pixel width capped at 140, in dp, and the height keeps the
            // aspect ratio: a 280 by 140 bitmap becomes dp(140) wide and half as tall. The max
            // keeps at least one pixel of height.
            int width = BibleUi.dp(host, Math.min(140, bitmap.getWidth()));
            int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
            drawable.setBounds(0, 0, width, height);
            return drawable;
        }, null);
        SpannableStringBuilder builder = new SpannableStringBuilder(plain);
        // The article's own colors are stripped, so the text takes the view's colors.
        ForegroundColorSpan[] foregrounds = builder.getSpans(
                0, builder.length(), ForegroundColorSpan.class);
        for (ForegroundColorSpan span : foregrounds) builder.removeSpan(span);
        BackgroundColorSpan[] backgrounds = builder.getSpans(
                0, builder.length(), BackgroundColorSpan.class);
        for (BackgroundColorSpan span : backgrounds) builder.removeSpan(span);
        BibleLinkRouter router = new BibleLinkRouter(host, host.services());
        URLSpan[] spans = builder.getSpans(0, builder.length(), URLSpan.class);
        for (URLSpan span : spans) {
            // The span's bounds are read before it is removed; the replacement covers the same
            // characters.
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            builder.removeSpan(span);
            // A ranged Bible link resolves through parse and opens at the range start; any other
            // link goes to the router unchanged and may yield an external target.
            Passage passage = parse(router, span.getURL(), bibleId);
            final LinkTarget target = passage == null ? router.parse(span.getURL(), bibleId) : passage.target;
            builder.setSpan(new ClickableSpan() {
                @Override public void onClick(View view) {
                    if (target.getType() == LinkTarget.Type.EXTERNAL) {
                        router.openExternal(target, true);
                    } else {
                        router.open(target, bibleId);
                    }
                }

                // Links are drawn in the accent color with no underline.
                @Override public void updateDrawState(TextPaint paint) {
                    paint.setColor(BibleUi.accent(host));
                    paint.setUnderlineText(false);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * Any accent other than PEACH or SLATE gets the default tint.
     */
    static int cardTint(Context context) {
        switch (BibleUi.selectedAccent(context)) {
            case PEACH: return 0xffffdfd2;
            case SLATE: return 0xffdfe8f6;
            default: return 0xffccf3f2;
        }
    }

    static void open(BibleActivity host, String bibleId, Passage passage) {
        new BibleLinkRouter(host, host.services()).open(passage.target, bibleId);
    }

    /**
     * Returns null unless the value is a Bible link. When it matches the range pattern, only the
     * start part is reparsed: "B:1 2:3-5" gives groups 1, 2, 3, null and 5, so the end is 2:5 in
     * the start chapter.
     */
    private static Passage parse(BibleLinkRouter router, String value, String sourceBibleId) {
        LinkTarget target = router.parse(value, sourceBibleId);
        // Bible links with an optional range end, e.g. "B:43 3:16-18" or "B:43 3:16-4:2".
        Matcher reference = Pattern.compile(
                "(?i)^B:\\s*(\\d+)\\s+(\\d+):(\\d+)(?:\\s*[-–]\\s*(?:(\\d+):)?(\\d+))?\\s*$")
                .matcher(value);
        if (reference.matches()) {
            LinkTarget startTarget = router.parse(
                    "B:" + reference.group(1) + " " + reference.group(2)
                            + ":" + reference.group(3), sourceBibleId);
            // If the start is not a Bible target, the link is dropped instead of falling back to
            // the unranged target.
            if (startTarget.getType() != LinkTarget.Type.BIBLE) return null;
            VerseRef start = startTarget.getVerseRef();
            try {
                // The end keeps the start's numbering and book. Any runtime failure here, such as
                // a digit run too long for Integer.parseInt, drops the link.
                VerseRef end = reference.group(5) == null ? start : new VerseRef(
                        start.getNumbering(), start.getBookNumber(),
                        reference.group(4) == null
                                ? start.getChapter() : Integer.parseInt(reference.group(4)),
                        Integer.parseInt(reference.group(5)));
                return new Passage(startTarget, new VerseRange(start, end));
            } catch (RuntimeException invalid) {
                return null;
            }
        }
        // Without a range, a Bible target becomes a one-verse Passage.
        return target.getType() == LinkTarget.Type.BIBLE
                ? new Passage(target, new VerseRange(
                target.getVerseRef(), target.getVerseRef()))
                : null;
    }
}
