/*
 * Builds a table whose child 0 is the header row, so data row r is table child r + 1; selection,
 * removal, cell access and scrolling all rely on that offset. Each added row has one bordered text
 * cell per column and routes taps to onClick, which works out the row index from its position,
 * highlights it and then tells the listener. selectedRow follows removals and resets, with -1
 * meaning no row. The table sits in a horizontal scroll view inside this vertical one, so
 * scrollToCell moves both.
 */
package ui2;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * A scrolling table of text cells below a header row. A tap on a row selects it (it is drawn
 * highlighted) and is reported to the row selection listener with the row's view.
 */
public final class DataTableView extends ScrollView implements View.OnClickListener {

    private static final int SELECTED_COLOR = 0x603F8FFF;

    private final TableLayout table;
    private final int columnCount;
    /**
     * A data row index, not counting the header, or -1 when no row is selected.
     */
    private int selectedRow = -1;
    private View.OnClickListener rowSelectionListener;

    public DataTableView(Context context, String[] columns) {
        super(context);
        columnCount = columns.length;
        table = new TableLayout(context);
        table.setStretchAllColumns(true);
        final TableRow header = new TableRow(context);
        for (String column : columns) {
            final TextView cell = UiHelper.createHeaderText(context, column);
            cell.setPadding(8, 4, 8, 4);
            header.addView(cell);
        }
        table.addView(header);
        final HorizontalScrollView horizontal = new HorizontalScrollView(context);
        horizontal.setFillViewport(true);
        horizontal.addView(table);
        addView(horizontal);
    }

    /**
     * Called with the row's view when a row is tapped.
     */
    public void setRowSelectionListener(View.OnClickListener listener) {
        rowSelectionListener = listener;
    }

    /**
     * Appends a row; missing cells stay empty.
     */
    public void addRow(String[] cells) {
        final Context context = getContext();
        final TableRow row = new TableRow(context);
        // Every row gets exactly columnCount cells: extra entries are dropped and missing ones
        // become "", e.g. two strings in a three-column table leave the third cell empty.
        for (int i = 0; i < columnCount; i++) {
            final TextView cell = UiHelper.createBorderedText(context, i < cells.length ? cells[i] : "");
            cell.setPadding(8, 4, 8, 4);
            row.addView(cell);
        }
        row.setOnClickListener(this);
        table.addView(row);
    }

    public void removeRow(int row) {
        // The +1 skips the header. Removing row 1 while row 3 is selected moves the selection to
        // 2; removing the selected row clears it.
        table.removeViewAt(row + 1);
        if (selectedRow == row) {
            selectedRow = -1;
        } else if (selectedRow > row) {
            selectedRow--;
        }
    }

    /**
     * Removes all rows but the header.
     */
    public void reset() {
        // Starting at child 1 keeps the header; with no data rows the count is 0 and nothing is
        // removed.
        table.removeViews(1, table.getChildCount() - 1);
        selectedRow = -1;
    }

    public int getRowCount() {
        return table.getChildCount() - 1;
    }

    private TextView cellView(int row, int column) {
        return (TextView) ((TableRow) table.getChildAt(row + 1)).getChildAt(column);
    }

    public void setCell(int row, int column, String text) {
        cellView(row, column).setText(text);
    }

    public String getCell(int row, int column) {
        return cellView(row, column).getText().toString();
    }

    /**
     * The selected row, or -1.
     */
    public int getSelectedRow() {
        return selectedRow;
    }

    public void setRowSelection(int row) {
        if (selectedRow >= 0) {
            // The old highlight is cleared before moving, so passing -1 only clears.
            table.getChildAt(selectedRow + 1).setBackgroundColor(Color.TRANSPARENT);
        }
        selectedRow = row;
        if (row >= 0) {
            table.getChildAt(row + 1).setBackgroundColor(SELECTED_COLOR);
        }
    }

    /**
     * Scrolls so that the cell is visible.
     */
    public void scrollToCell(int row, int column) {
        final View rowView = table.getChildAt(row + 1);
        final View cell = ((TableRow) rowView).getChildAt(column);
        // The outer view scrolls to the row's top; the inner horizontal view scrolls to the cell's
        // left edge.
        smoothScrollTo(getScrollX(), rowView.getTop());
        ((HorizontalScrollView) getChildAt(0)).smoothScrollTo(cell.getLeft(), 0);
    }

    /** A row was tapped. */
    @Override
    public void onClick(View rowView) {
        // The row's child index minus the header gives the data row index.
        setRowSelection(table.indexOfChild(rowView) - 1);
        if (rowSelectionListener != null) {
            rowSelectionListener.onClick(rowView);
        }
    }
}
