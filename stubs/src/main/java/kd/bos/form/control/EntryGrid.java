// Stand-in for the platform's EntryGrid: an entry's grid, with its row clicks and its paging state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final GridState entryState = new GridState();

    public void addRowClickListener(RowClickEventListener listener) {
        addOnce(rowClickListeners, listener);
    }

    /** Host entry: a row of the entry is clicked. */
    public void entryRowClick(int row) {
        rowClickListeners.forEach(listener -> listener.entryRowClick(new RowClickEvent(this, row)));
    }

    /** The stand-in draws no grid: column properties, the entry key and the paging flag are taken and not kept. */
    public void setColumnProperty(String fieldKey, String propertyName, Object value) {
    }

    public int getPageRow() {
        return entryState.getPageRows();
    }

    public GridState getEntryState() {
        return entryState;
    }

    /** Host entry: the pager shows another page. */
    public void setPageIndex(int currentPageIndex) {
        entryState.setCurrentPageIndex(currentPageIndex);
    }

    /** Host entry: the pager shows another number of rows. */
    public void setPageRows(int pageRows) {
        entryState.setPageRows(pageRows);
    }

    protected void firePagerClick(int pageIndex, int pageRows) {
        entryState.setCurrentPageIndex(pageIndex);
        entryState.setPageRows(pageRows);
    }

    public void setEntryKey(String entryKey) {
    }

    public void setSplitPage(boolean splitPage) {
    }

    public static class GridState {

        private int currentPageIndex = 1;
        private int pageRows = 50;

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        public int getPageRows() {
            return pageRows;
        }

        public void setPageRows(int pageRows) {
            this.pageRows = pageRows;
        }
    }
}
