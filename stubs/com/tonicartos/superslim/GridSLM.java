// Stand-in for SuperSLiM's GridSLM (com.tonicartos:superslim is not served): a small working
// replacement holding the grid section's id and its LayoutParams; the LayoutManager stand-in shows
// grid sections as a plain vertical list.
package com.tonicartos.superslim;

import android.view.ViewGroup;

public final class GridSLM {

    public static final String ID = "grid";

    private GridSLM() {
    }

    public static class LayoutParams extends LayoutManager.LayoutParams {

        private int columnWidth = -1;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                columnWidth = ((LayoutParams) source).columnWidth;
            }
        }

        /** The same params when they already are grid params, otherwise a grid copy of them. */
        public static LayoutParams from(ViewGroup.LayoutParams source) {
            if (source == null) {
                return new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            }
            if (source instanceof LayoutParams) {
                return (LayoutParams) source;
            }
            return new LayoutParams(source);
        }

        public void setColumnWidth(int columnWidth) {
            this.columnWidth = columnWidth;
        }

        public int getColumnWidth() {
            return columnWidth;
        }
    }
}
