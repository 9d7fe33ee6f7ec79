/*
 * Builds a circular map of how much of one Bible version has been read. The static load picks a
 * version and gathers its books in sorting order, each with its chapter list, plus a coverage map
 * from book number to covered chapters; update then installs that Data, totals the covered
 * chapters and picks a starting book. The inner Disk draws one wedge per book with one ring band
 * per chapter, colored by coverage. Taps on the disk and picks from the choice sheet both end in
 * select, which rewrites the detail line, the collapsed chapter ranges and the disk's description.
 * data and selected are shared with Disk, so nothing draws or reacts to touch until update has
 * run.
 */
package com.ixvitor.bible.bible.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.i18n.AppText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class BibleReadingMap extends LinearLayout {

    /**
     * Holder passed from load to update; version stays "Bible" when no module matches, coverage
     * stays an empty map, and error is read only when books is empty.
     */
    static final class Data {
        String version = "Bible";
        final List<BookCells> books = new ArrayList<>();
        Map<Integer, Set<Integer>> coverage = Collections.emptyMap();
        String error;
    }

    /**
     * The constructor copies and sorts the chapters ascending, so disk bands run inner to outer in
     * chapter order and the range collapsing in select sees consecutive numbers side by side.
     */
    private static final class BookCells {
        final Book book;
        final List<Integer> chapters;

        BookCells(Book book, List<Integer> chapters) {
            this.book = book;
            this.chapters = new ArrayList<>(chapters);
            Collections.sort(this.chapters);
        }
    }

    private final BibleActivity activity;
    private final TextView summary;
    private final Disk disk;
    private final TextView detail;
    private final TextView chapters;
    /**
     * Null until update runs; the drawing, touch, chooser and selection paths return early while
     * it is null.
     */
    private Data data;
    /**
     * Index into data.books, read by Disk for the outline and bold label, and handed to the choice
     * sheet as the current item.
     */
    private int selected;

    BibleReadingMap(BibleActivity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        setPadding(dp(14), dp(14), dp(14), dp(14));
        setBackground(BibleUi.rounded(activity, 0xFFFDFDFF, 22));
        TextView title = BibleUi.text(activity,
                AppText.get(R.string.ui_votre_parcours_dans_la_bible_369175e), 18,
                0xFF111111);
        title.setTypeface(BibleUi.sans(activity, 600));
        addView(title);
        summary = BibleUi.text(activity,
                AppText.get(R.string.ui_chargement_des_livres_a76fe43), 12,
                0xFF70758D);
        addView(summary);
        disk = new Disk();
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; Disk.onMeasure then makes itself square,
        // capped at 430dp.
        addView(disk, new LayoutParams(-1, -2));
        addView(BibleUi.text(activity,
                AppText.get(R.string.ui_couleur_parcouru_gris_non_parcouru_115361c), 12,
                0xFF70758D));
        addView(BibleUi.quietButton(activity,
                        AppText.get(R.string.ui_choisir_un_livre_990c0f2), this::chooseBook),
                new LayoutParams(-1, dp(48)));
        detail = BibleUi.text(activity, "", 14, 0xFF111111);
        detail.setTypeface(BibleUi.sans(activity, 600));
        addView(detail);
        chapters = BibleUi.text(activity, "", 12, 0xFF70758D);
        chapters.setTextIsSelectable(true);
        addView(chapters);
        TextView note = BibleUi.text(activity,
                AppText.get(R.string.ui_chapitres_consultes_selon_lhistorique_disponible_la_couver_3a2541a), 11,
                0xFF70758D);
        note.setPadding(0, dp(8), 0, 0);
        addView(note);
        LayoutParams outer = new LayoutParams(-1, -2);
        outer.bottomMargin = dp(14);
        setLayoutParams(outer);
    }

    private int dp(float value) {
        return BibleUi.dp(activity, value);
    }

    /**
     * Among active BIBLE modules the first one seen is kept as a fallback, and one whose id equals
     * scopedBibleId replaces it and ends the scan. With no active Bible, books stays empty and
     * update shows the install message. Exceptions from the services propagate to the caller.
     */
    static Data load(BibleServices services, String scopedBibleId)
            throws Exception {
        ModuleDescriptor version = null;
        for (ModuleDescriptor candidate : services.catalog().list()) {
            if (candidate.isActive() && candidate.getType() == ModuleType.BIBLE) {
                if (version == null) {
                    version = candidate;
                }
                if (candidate.getId().equals(scopedBibleId)) {
                    version = candidate;
                    break;
                }
            }
        }
        Data data = new Data();
        data.coverage = services.usage().chapterCoverage();
        if (version != null) {
            data.version = version.getAbbreviation();
            ArrayList<Book> books = new ArrayList<>(services.modules().books(version.getId()));
            // Sorting order fixes each book's wedge position, clockwise from the top of the disk.
            books.sort(Comparator.comparingInt(Book::getSortingOrder));
            for (Book book : books) {
                data.books.add(new BookCells(book, services.modules().chapters(
                        version.getId(), book.getBookNumber())));
            }
        }
        return data;
    }

    void update(Data data) {
        this.data = data;
        // Reset first because the loop below reads data.books.get(selected), and an index left
        // from an older, longer list could be out of range.
        selected = 0;
        if (data.books.isEmpty()) {
            summary.setText(data.error == null
                    ? AppText.get(R.string.ui_installez_une_bible_pour_afficher_tous_ses_livres_3faf6c1)
                    : data.error);
            disk.setVisibility(GONE);
            detail.setText("");
            chapters.setText("");
            return;
        }
        disk.setVisibility(VISIBLE);
        int covered = 0;
        int total = 0;
        for (int i = 0; i < this.data.books.size(); i++) {
            BookCells book = this.data.books.get(i);
            int coveredInBook = count(book);
            total += book.chapters.size();
            covered += coveredInBook;
            // The selection moves only while the currently selected book has no coverage, so it
            // lands on the first book with any coverage and stays there. Example: counts 0,0,3,5
            // give selected 2. With no coverage anywhere it stays 0.
            if (coveredInBook > 0 && count(this.data.books.get(selected)) == 0) {
                selected = i;
            }
        }
        // The zero check avoids dividing by zero when no book lists chapters; 300 of 1189 gives
        // round(25.23) = 25 %.
        summary.setText(this.data.version + " · " + this.data.books.size()
                + AppText.get(R.string.ui_livres_6efd68b) + covered + " / " + total
                + AppText.get(R.string.ui_chapitres_f049311)
                + (total == 0 ? 0 : Math.round(covered * 100f / total)) + " %");
        select(selected);
        disk.invalidate();
    }

    /**
     * Counts only the book's listed chapters that appear in its coverage set; covered numbers not
     * in the list are ignored, and a book absent from coverage counts 0.
     */
    private int count(BookCells book) {
        Set<Integer> covered = this.data.coverage.getOrDefault(
                book.book.getBookNumber(), Collections.emptySet());
        int count = 0;
        for (Integer chapter : book.chapters) {
            if (covered.contains(chapter)) {
                count++;
            }
        }
        return count;
    }

    private void select(int index) {
        // Out-of-range indexes, including -1, are ignored and leave the current selection
        // unchanged.
        if (data == null || index < 0 || index >= data.books.size()) {
            return;
        }
        selected = index;
        BookCells book = data.books.get(index);
        int covered = count(book);
        detail.setText(book.book.getLongName() + " · " + covered + " / "
                + book.chapters.size() + AppText.get(R.string.ui_chapitres_parcourus_3dd5058));
        ArrayList<Integer> coveredChapters = new ArrayList<>();
        Set<Integer> coverage = data.coverage.getOrDefault(book.book.getBookNumber(),
                Collections.emptySet());
        for (int chapter : book.chapters) {
            if (coverage.contains(chapter)) {
                coveredChapters.add(chapter);
            }
        }
        // Collapse consecutive chapter numbers into ranges such as "1–3, 5".
        StringBuilder ranges = new StringBuilder();
        // Trace for [1,2,3,5]: start 1, the inner loop moves i to 2 with end 3, "1–3" is appended
        // and i becomes 3; then start 5 has no run and ", 5" is appended.
        for (int i = 0; i < coveredChapters.size(); ) {
            int start = coveredChapters.get(i);
            int end = start;
            while (i + 1 < coveredChapters.size()
                    && coveredChapters.get(i + 1) == end + 1) {
                // The inner loop leaves i on the last chapter of the run; the i++ at the bottom
                // steps past it.
                end = coveredChapters.get(++i);
            }
            if (ranges.length() > 0) {
                ranges.append(", ");
            }
            ranges.append(start);
            if (end != start) {
                ranges.append('–').append(end);
            }
            i++;
        }
        chapters.setText(coveredChapters.isEmpty()
                ? AppText.get(R.string.ui_aucun_chapitre_parcouru_dans_ce_livre_dcc537e)
                : AppText.get(R.string.ui_chapitres_parcourus_ef00f51) + ranges);
        // The disk shows no text of its own, so its description repeats the book count, the detail
        // line and the chapter ranges for screen readers.
        disk.setContentDescription(AppText.get(R.string.ui_carte_circulaire_de_5abb43d)
                + data.books.size() + AppText.get(R.string.ui_livres_8da43fc)
                + detail.getText() + ". " + chapters.getText()
                + AppText.get(R.string.ui_utilisez_choisir_un_livre_pour_explorer_la_carte_010f79d));
        // A polite live region makes screen readers announce the new detail text after each
        // selection.
        detail.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        disk.invalidate();
    }

    private void chooseBook() {
        if (data == null || data.books.isEmpty()) {
            return;
        }
        // Labels follow data.books order, so the index the sheet hands back can go straight to
        // select.
        String[] labels = new String[data.books.size()];
        for (int index = 0; index < labels.length; index++) {
            BookCells cells = data.books.get(index);
            labels[index] = cells.book.getLongName() + " · " + count(cells)
                    + " / " + cells.chapters.size();
        }
        BibleChoiceSheet.show(activity,
                AppText.get(R.string.ui_livres_de_la_bible_08b938a), labels,
                selected, this::select);
    }

    /**
     * onDraw stores cx, cy and radius, and onTouchEvent reuses them for hit-testing, so taps rely
     * on a prior draw. pending carries a tapped wedge index from onTouchEvent into performClick;
     * -1 means the click came from elsewhere.
     */
    private final class Disk extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF circle = new RectF();
        float cx;
        float cy;
        float radius;
        float downX;
        float downY;
        int pending = -1;

        Disk() {
            super(activity);
            setFocusable(true);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            // Square to the available width, but never taller than 430dp.
            setMeasuredDimension(width, Math.min(width, dp(430)));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (data == null || data.books.isEmpty()) {
                return;
            }
            cx = getWidth() / 2f;
            cy = getHeight() / 2f;
            // The 35dp margin leaves room for the labels drawn just outside the ring.
            radius = Math.min(cx, cy) - dp(35);
            float inner = dp(12);
            // Each book gets an equal angle; 66 books gives about 5.45°. The 0.3° start offset and
            // 0.6° smaller sweep leave a gap between wedges, and the 0.2° floor keeps a sliver
            // when span is tiny.
            float span = 360f / data.books.size();
            for (int i = 0; i < data.books.size(); i++) {
                BookCells book = data.books.get(i);
                // Canvas angles run clockwise from three o'clock, so -90 starts the first wedge at
                // the top.
                float start = -90f + i * span + 0.3f;
                float sweep = Math.max(0.2f, span - 0.6f);
                int total = book.chapters.size();
                Set<Integer> coveraged = data.coverage.getOrDefault(
                        book.book.getBookNumber(), Collections.emptySet());
                int covered = BibleUi.accent(activity);
                int empty = BibleUi.dark(activity)
                        ? 0xFF394150 : 0xFFE1E5EC;
                // Bands of width (radius - inner) / total are stacked outward from 12dp, each
                // stroked at its center radius. Example: radius 180dp, inner 12dp, 50 chapters
                // gives 3.36dp bands, with chapter index 0 at 13.68dp. A book with no chapters
                // still draws one grey band, and the total > 0 check keeps get(0) off an empty
                // list.
                for (int chapter = 0; chapter < Math.max(1, total); chapter++) {
                    float band = (radius - inner) / Math.max(1, total);
                    float r = inner + (chapter + .5f) * band;
                    paint.setStyle(Paint.Style.STROKE);
                    // Stroke width is a hair under the band width so neighbouring rings stay
                    // apart, with a 0.4 floor.
                    paint.setStrokeWidth(Math.max(.4f, band - .25f));
                    paint.setColor(total > 0 && coveraged.contains(
                            book.chapters.get(chapter)) ? covered : empty);
                    circle.set(cx - r, cy - r, cx + r, cy + r);
                    canvas.drawArc(circle, start, sweep, false, paint);
                }
                // The selected wedge is outlined by a 2dp arc just outside the chapter bands.
                if (i == selected) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(BibleUi.textColor(activity, 0xFF111111));
                    paint.setStrokeWidth(dp(2));
                    circle.set(cx - radius - 2, cy - radius - 2,
                            cx + radius + 2, cy + radius + 2);
                    canvas.drawArc(circle, start, sweep, false, paint);
                }
                float middle = -90f + (i + .5f) * span;
                String label = book.book.getShortName();
                // Labels longer than five characters become four characters plus an ellipsis.
                if (label.length() > 5) {
                    label = label.substring(0, 4) + "…";
                }
                canvas.save();
                // Rotating to the wedge's mid-angle lets the label be drawn along the horizontal
                // axis, starting 5dp outside the ring.
                canvas.rotate(middle, cx, cy);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(i == selected ? BibleUi.textColor(activity, 0xFF111111)
                        : BibleUi.textColor(activity, 0xFF70758D));
                paint.setTextSize(dp(9));
                paint.setTypeface(BibleUi.sans(activity, i == selected ? 600 : 400));
                // middle spans -90 to just under 270. On the left half the text would be upside
                // down, so it is flipped 180° about its anchor and right-aligned, which keeps it
                // upright and still outside the ring.
                if (middle > 90 && middle < 270) {
                    canvas.rotate(180, cx + radius + dp(5), cy);
                    paint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(label, cx + radius + dp(5), cy + dp(3), paint);
                } else {
                    paint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(label, cx + radius + dp(5), cy + dp(3), paint);
                }
                canvas.restore();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (data == null || data.books.isEmpty()) {
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                // Returning true on DOWN is what makes the view receive the matching UP.
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // A finger moved more than 12dp counts as a drag and is consumed without
                // selecting.
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > dp(12)) {
                    return true;
                }
                float x = event.getX() - cx;
                float y = event.getY() - cy;
                // Taps beyond the label area, 32dp past the ring, are consumed and ignored.
                if (Math.hypot(x, y) > radius + dp(32)) {
                    return true;
                }
                // Clockwise angle in degrees measured from the top of the disk.
                double angle = (Math.toDegrees(Math.atan2(y, x)) + 450) % 360;
                // Example: a tap straight left of center gives atan2 180°, (180 + 450) % 360 =
                // 270, and with 66 books 270 / 5.4545 = 49.5 truncates to book 49. The min clamps
                // the index to the last book.
                pending = Math.min(data.books.size() - 1,
                        (int) (angle / (360.0 / data.books.size())));
                // Selection goes through performClick so the tap also follows the standard click
                // path, which consumes pending.
                performClick();
                return true;
            }
            return true;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            // pending is -1 for clicks not started by a disk tap, such as keyboard or
            // accessibility activation; those open the book chooser instead.
            if (pending >= 0) {
                select(pending);
                pending = -1;
            } else {
                chooseBook();
            }
            return true;
        }
    }
}
