/*
 * Chooses how many card columns fit a width and places cards on that grid. columns divides the
 * width by the minimum card width, widened by a font scale above 1, then applies the column cap and
 * any preferred count, never going below one column. pack walks the cards in input order and puts
 * each at the first free place at or after the previous card, row by row, so the reading order
 * stays the input order; a span of 0 or less, or wider than the grid, takes the full width.
 */
package com.ixvitor.bible.bible.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Column count and cell placement for adaptive card grids. */
public final class AdaptiveLayoutPolicy {
    private AdaptiveLayoutPolicy() {}

    /**
     * For example 700 dp with 300 dp cards gives 2 columns; at font scale 1.5 a card needs 450 dp
     * and only 1 fits. A preferred count above 0 can lower the result but never raise it past what
     * fits.
     */
    public static int columns(int widthDp, int minCardDp, int maxColumns, float fontScale, int preferred) {
        float card = Math.max(1, minCardDp) * Math.max(1f, fontScale);
        int count = (int) (Math.max(0, widthDp) / card);
        if (maxColumns > 0) count = Math.min(count, maxColumns);
        if (preferred > 0) count = Math.min(count, preferred);
        return Math.max(1, count);
    }

    public static List<Cell> pack(List<Integer> spans, int columns) {
        return pack(spans, Collections.nCopies(spans.size(), 1), columns);
    }

    /**
     * A card taller than one row reserves its rows, and a later card skips the places it covers:
     * spans 2, 1, 1 with row spans 2, 1, 1 on 3 columns give (0,0), (0,2) and (1,2).
     */
    public static List<Cell> pack(List<Integer> spans, List<Integer> rowSpans, int columns) {
        int width = Math.max(1, columns);
        List<boolean[]> taken = new ArrayList<>();
        List<Cell> cells = new ArrayList<>(spans.size());
        int row = 0;
        int column = 0;
        for (int index = 0; index < spans.size(); index++) {
            int span = spans.get(index) == null || spans.get(index) <= 0 ? width : Math.min(width, spans.get(index));
            Integer rows = index < rowSpans.size() ? rowSpans.get(index) : null;
            int rowSpan = rows == null ? 1 : Math.max(1, rows);
            // Moves forward from the previous card until the span and its rows are all free.
            while (column + span > width || !free(taken, row, column, span, rowSpan)) {
                column++;
                if (column + span > width) { row++; column = 0; }
            }
            for (int r = row; r < row + rowSpan; r++) {
                while (taken.size() <= r) taken.add(new boolean[width]);
                for (int c = column; c < column + span; c++) taken.get(r)[c] = true;
            }
            cells.add(new Cell(row, column, span, rowSpan));
            column += span;
        }
        return cells;
    }

    private static boolean free(List<boolean[]> taken, int row, int column, int span, int rowSpan) {
        for (int r = row; r < row + rowSpan && r < taken.size(); r++) {
            for (int c = column; c < column + span; c++) if (taken.get(r)[c]) return false;
        }
        return true;
    }

    /** One card's place: its first row and column and how many of each it covers. */
    public static final class Cell {
        public final int row;
        public final int column;
        public final int span;
        public final int rowSpan;

        public Cell(int row, int column, int span, int rowSpan) {
            this.row = row;
            this.column = column;
            this.span = span;
            this.rowSpan = rowSpan;
        }
    }
}
