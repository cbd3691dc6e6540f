package com.joanzapata.pdfview;

/**
 * helper class for walking an x by y grid in a spiral
 */
public class SpiralLoop {

    /**
     * Callback for each grid cell reached by walk.
     */
    public interface SpiralLoopListener {
        /**
         * visit a tile in the spiral. This implementation is responsible for whatever else
         * needs doing for the particular use case to handle the event.
         *
         * @param col the column number of the grid position (x)
         * @param row the row number ot the grid position (y)
         * @return          true       if spiral walking should continue
         *                 false      if spiral walking should terminate
         */
        boolean visit(final int col, final int row);
    }

    public final boolean inBounds(final int targetCol, final int targetRow, final int cols, final int rows) {
        if ((targetCol >= 0 && targetCol < cols) && (targetRow >= 0 && targetRow < rows))
            return true;
        else
            return false;
    }

    public SpiralLoopListener listener;

    public SpiralLoop(final SpiralLoopListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("SpiralLoopListener must not be null");
        }
        this.listener = listener;
    }

    /**
     * Visits the start cell, then steps right 1, down 1, left 2, up 2, right 3, down 3 and so on.
     * On a 3 by 3 grid from (1,1) the order is
     * (1,1),(2,1),(2,2),(1,2),(0,2),(0,1),(0,0),(1,0),(2,0).
     */
    public void walk(final int cols, final int rows, final int startCol, final int startRow) {
        int offSetLeftRight = 1;
        int shiftOffSet = 1;
        int maxValCount = rows * cols;
        int checkedCount = 0;

        int targetCol = startCol;
        int targetRow = startRow;

        // The return value of this first visit is ignored; only later visits can stop the walk.
        listener.visit(startCol, startRow);
        checkedCount++;

        // Only in-bounds cells are counted, so the walk ends once rows * cols cells have been
        // visited; steps outside the grid just move on.
        while (checkedCount < maxValCount) {

            for (int i = 0; i < offSetLeftRight; i++) {
                targetCol += shiftOffSet;
                if (inBounds(targetCol, targetRow, cols, rows)) {
                    checkedCount++;
                    if (!listener.visit(targetCol, targetRow)) {
                        return;
                    }
                }
            }

            for (int i = 0; i < offSetLeftRight; i++) {
                targetRow += shiftOffSet;
                if (inBounds(targetCol, targetRow, cols, rows)) {
                    checkedCount++;
                    if (!listener.visit(targetCol, targetRow)) {
                        return;
                    }
                }
            }

            offSetLeftRight++;
            shiftOffSet = -shiftOffSet;
        }

    }
}
