package com.ixvitor.bible.bible.layout;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** Column count and cell packing that the adaptive card grids and the home shortcuts rest on. */
public class AdaptiveLayoutPolicyTest {
    @Test
    public void columnsFitWidthWithinCapAndPreference() {
        assertEquals(2, AdaptiveLayoutPolicy.columns(700, 300, 4, 1f, 0));
        // Larger text widens the minimum card: 300 dp at 1.5 needs 450 dp.
        assertEquals(1, AdaptiveLayoutPolicy.columns(700, 300, 4, 1.5f, 0));
        assertEquals(3, AdaptiveLayoutPolicy.columns(1200, 300, 3, 1f, 0));
        assertEquals(1, AdaptiveLayoutPolicy.columns(1200, 300, 3, 1f, 1));
        // A preference never goes past what fits, and a narrow width still gives one column.
        assertEquals(2, AdaptiveLayoutPolicy.columns(700, 300, 4, 1f, 3));
        assertEquals(1, AdaptiveLayoutPolicy.columns(100, 300, 4, 1f, 0));
    }

    @Test
    public void packWrapsRowsAndGivesFullWidthToSpanZero() {
        List<AdaptiveLayoutPolicy.Cell> cells = AdaptiveLayoutPolicy.pack(Arrays.asList(1, 2, 0, 5), 3);
        assertCell(cells.get(0), 0, 0, 1, 1);
        assertCell(cells.get(1), 0, 1, 2, 1);
        assertCell(cells.get(2), 1, 0, 3, 1);
        assertCell(cells.get(3), 2, 0, 3, 1);
    }

    @Test
    public void packKeepsTallCardsRowsFree() {
        List<AdaptiveLayoutPolicy.Cell> cells = AdaptiveLayoutPolicy.pack(
                Arrays.asList(2, 1, 1, 1), Arrays.asList(2, 1, 1, 1), 3);
        assertCell(cells.get(0), 0, 0, 2, 2);
        assertCell(cells.get(1), 0, 2, 1, 1);
        assertCell(cells.get(2), 1, 2, 1, 1);
        assertCell(cells.get(3), 2, 0, 1, 1);
    }

    private static void assertCell(AdaptiveLayoutPolicy.Cell cell, int row, int column, int span, int rowSpan) {
        assertEquals(Arrays.asList(row, column, span, rowSpan),
                Arrays.asList(cell.row, cell.column, cell.span, cell.rowSpan));
    }
}
