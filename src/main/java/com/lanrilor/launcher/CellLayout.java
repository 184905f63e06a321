/*
 * Lays out children on a fixed grid. onMeasure sizes cells from the width, square unless the
 * height is exact, and gives each child exactly its span; onLayout places each child at its cell
 * origin. Occupancy is a flat boolean array indexed y * countX + x, built by getOccupiedCells and
 * carried in a CellInfo, whose findCellForSpan searches it row by row for the first free area. On
 * each touch down the topmost child under the finger is recorded, or else the clamped cell and the
 * current occupancy. The touch itself is never taken.
 */
package com.lanrilor.launcher;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * One screen of the workspace (or the hotseat row): a grid of countX by countY cells, each child
 * taking the cells its {@link LayoutParams} name. A touch stores the {@link CellInfo} of the
 * touched cell as this view's tag, which the long-click handler reads.
 */
public class CellLayout extends ViewGroup {

    /**
     * A cell on a screen.
     */
    static class CellPosition {
        /**
         * -1 marks an unset position.
         */
        int screen = -1;
        int cellX = -1;
        int cellY = -1;
    }

    /**
     * A touched or chosen cell: the view in it (null when vacant), its span, and the vacancy of the
     * screen it was taken from.
     */
    static final class CellInfo extends CellPosition {
        View cell;
        int spanX = 1;
        int spanY = 1;
        /**
         * True for a touched child or a vacancy search; for a touched empty cell, true only on a
         * workspace screen that has that cell free.
         */
        boolean valid;
        private boolean[] occupied;
        private int countX;
        private int countY;

        /**
         * Sets the vacancy this cell searches in; occupied is indexed y * countX + x.
         */
        void updateOccupiedCells(boolean[] occupied, int countX, int countY) {
            // The array is kept by reference, so later changes to it show up in searches.
            this.occupied = occupied;
            this.countX = countX;
            this.countY = countY;
        }

        /**
         * Finds the first free area of spanX by spanY cells, row by row, and stores it in cellXY.
         */
        boolean findCellForSpan(int[] cellXY, int spanX, int spanY) {
            // Without a vacancy set, no cell can be found.
            if (occupied == null) {
                return false;
            }
            // The loop bounds keep the whole span on the grid. Example: on a 4 by 4 grid with only
            // (0,0) taken, a 2 by 2 span fails at x 0 and fits at x 1, y 0, giving cellXY = {1,
            // 0}.
            for (int y = 0; y + spanY <= countY; y++) {
                for (int x = 0; x + spanX <= countX; x++) {
                    if (isFree(x, y, spanX, spanY)) {
                        cellXY[0] = x;
                        cellXY[1] = y;
                        return true;
                    }
                }
            }
            return false;
        }

        private boolean isFree(int x, int y, int spanX, int spanY) {
            for (int i = x; i < x + spanX; i++) {
                for (int j = y; j < y + spanY; j++) {
                    int index = j * countX + i;
                    // The length check stops an array shorter than countX * countY from being read
                    // past its end; cells beyond it count as taken.
                    if (index >= occupied.length || occupied[index]) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    static class LayoutParams extends ViewGroup.LayoutParams {
        int cellX;
        int cellY;
        int cellHSpan;
        int cellVSpan;

        LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
            // The match-parent sizes play no part in placement; onMeasure and onLayout use the
            // cell fields.
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = cellHSpan;
            this.cellVSpan = cellVSpan;
        }
    }

    private final int countX;
    private final int countY;

    CellLayout(Context context, int countX, int countY) {
        super(context);
        this.countX = countX;
        this.countY = countY;
        setClipChildren(false);
    }

    int getCountX() {
        return countX;
    }

    int getCountY() {
        return countY;
    }

    /**
     * The cells taken by the children, indexed y * countX + x.
     */
    boolean[] getOccupiedCells() {
        boolean[] occupied = new boolean[countX * countY];
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children without cell parameters take no cells.
            if (!(child.getLayoutParams() instanceof LayoutParams)) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Spans that run off the grid are cut at its edge and negative cells are skipped, so
            // the index stays within the array.
            for (int x = lp.cellX; x < lp.cellX + lp.cellHSpan && x < countX; x++) {
                for (int y = lp.cellY; y < lp.cellY + lp.cellVSpan && y < countY; y++) {
                    if (x >= 0 && y >= 0) {
                        occupied[y * countX + x] = true;
                    }
                }
            }
        }
        return occupied;
    }

    /**
     * The vacancy of this layout as a cell to search in.
     */
    CellInfo findAllVacantCells(boolean[] occupied) {
        CellInfo info = new CellInfo();
        info.screen = getScreen();
        // A passed array of the wrong length is replaced by a fresh count of the children.
        info.updateOccupiedCells(occupied != null && occupied.length == countX * countY ? occupied : getOccupiedCells(), countX, countY);
        info.valid = true;
        return info;
    }

    /**
     * The number of cells, across and down, that a widget of the given minimum size needs.
     */
    int[] rectToCell(int width, int height) {
        int cellWidth = Math.max(1, getCellWidth());
        int cellHeight = Math.max(1, getCellHeight());
        // Ceiling division, at least 1 and at most the grid size: a width of 250 on 100-pixel
        // cells needs (250 + 99) / 100 = 3 cells. Math.max(1, ...) on the cell size avoids
        // dividing by zero before the view has a size.
        int spanX = Math.min(countX, Math.max(1, (width + cellWidth - 1) / cellWidth));
        int spanY = Math.min(countY, Math.max(1, (height + cellHeight - 1) / cellHeight));
        return new int[] {spanX, spanY};
    }

    /**
     * The cell under a point of this view, clamped to the grid.
     */
    int[] pointToCell(int x, int y) {
        // Points to the left of or above the grid clamp to 0, and points past it clamp to the last
        // cell.
        int cellX = Math.max(0, Math.min(countX - 1, x / Math.max(1, getCellWidth())));
        int cellY = Math.max(0, Math.min(countY - 1, y / Math.max(1, getCellHeight())));
        return new int[] {cellX, cellY};
    }

    void addViewToCell(View child, boolean insert, int cellX, int cellY, int spanX, int spanY) {
        LayoutParams lp = new LayoutParams(cellX, cellY, spanX, spanY);
        if (insert) {
            // Index 0 puts the child first in drawing order, so it is drawn under the others and
            // found last by the touch search.
            addView(child, 0, lp);
        } else {
            addView(child, lp);
        }
    }

    private int getScreen() {
        if (getParent() instanceof Workspace) {
            return ((Workspace) getParent()).indexOfChild(this);
        }
        // Outside a Workspace, as for the hotseat row, the screen is 0.
        return 0;
    }

    private int getCellWidth() {
        // Before the first layout the width is 0, so the display width is used instead.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        return (width - getPaddingLeft() - getPaddingRight()) / countX;
    }

    private int getCellHeight() {
        // Without a height, cells are taken as square, as onMeasure makes them when the height is
        // not exact.
        int height = getHeight() > 0 ? getHeight() : getCellWidth() * countY;
        return (height - getPaddingTop() - getPaddingBottom()) / countY;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            CellInfo info = new CellInfo();
            info.screen = getScreen();
            // Searches from the last child down, so where children overlap the one drawn on top
            // wins.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View child = getChildAt(i);
                if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
                        && y >= child.getTop() && y < child.getBottom() && child.getLayoutParams() instanceof LayoutParams) {
                    LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    info.cell = child;
                    info.cellX = lp.cellX;
                    info.cellY = lp.cellY;
                    info.spanX = lp.cellHSpan;
                    info.spanY = lp.cellVSpan;
                    info.valid = true;
                    break;
                }
            }
            if (info.cell == null) {
                // No child there, so the cell under the point and the screen's occupancy are
                // recorded for a later placement.
                int[] cell = pointToCell(x, y);
                boolean[] occupied = getOccupiedCells();
                info.cellX = cell[0];
                info.cellY = cell[1];
                info.updateOccupiedCells(occupied, countX, countY);
                // Only a vacant cell of a workspace screen takes new items; the hotseat's do not.
                info.valid = getParent() instanceof Workspace && !occupied[cell[1] * countX + cell[0]];
            }
            setTag(info);
        }
        // Never intercepts: the touch goes on to the children, and the tag is only a record.
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int cellWidth = (width - getPaddingLeft() - getPaddingRight()) / countX;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int wanted = cellWidth * countY + getPaddingTop() + getPaddingBottom();
            // AT_MOST caps the square-cell height, and an unspecified height takes it whole.
            // Example: a width of 1000 without padding on a 4 by 5 grid gives 250-pixel cells and
            // a wanted height of 1250; an AT_MOST of 1100 keeps 1100, so cells are 220 high.
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
        }
        int cellHeight = (height - getPaddingTop() - getPaddingBottom()) / countY;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int spanX = 1;
            int spanY = 1;
            if (child.getLayoutParams() instanceof LayoutParams) {
                spanX = ((LayoutParams) child.getLayoutParams()).cellHSpan;
                spanY = ((LayoutParams) child.getLayoutParams()).cellVSpan;
            }
            // Each child is measured to exactly its span of cells.
            child.measure(MeasureSpec.makeMeasureSpec(cellWidth * spanX, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight * spanY, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Cell sizes come from the view's current size and padding, as in onMeasure.
        int cellWidth = getCellWidth();
        int cellHeight = getCellHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int cellX = 0;
            int cellY = 0;
            if (child.getLayoutParams() instanceof LayoutParams) {
                cellX = ((LayoutParams) child.getLayoutParams()).cellX;
                cellY = ((LayoutParams) child.getLayoutParams()).cellY;
            }
            int left = getPaddingLeft() + cellX * cellWidth;
            int top = getPaddingTop() + cellY * cellHeight;
            // The child is placed at its cell origin with its measured size, which already
            // includes its span.
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}
