/*
 * Builds a table from a TableAdapter in one pass. Row -1 goes into the header TableLayout and rows
 * from 0 on go into a body TableLayout inside a vertical ScrollView. Column -1 of every row holds
 * the label. Both tables sit in one column under a HorizontalScrollView, so they scroll sideways
 * together. A BaseTableAdapter remembers the view it was last set on, and its build call rebuilds
 * that view.
 */
package org.drarivan.app.components.data.tables;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

/**
 * Grid of cells from a TableAdapter. Index -1 is the header row and the label column; the header
 * row stays on top while the body scrolls vertically, and both scroll horizontally together.
 */
public class FixedHeaderTableView extends LinearLayout {

	public interface TableAdapter {
		int getRowCount();
		int getColumnCount();
		View getView(int row, int col, View existing, ViewGroup parent);
		int getHeight(int row);
		int getWidth(int col);
		int getItemViewType(int row, int col);
		int getViewTypeCount();

		abstract class BaseTableAdapter implements TableAdapter {
			private FixedHeaderTableView view;

			/** Lays the cells out again in the view showing this adapter, if any. */
			public void build() {
				if (view != null) view.setAdapter(this);
			}
		}
	}

	private TableAdapter adapter;
	private final TableLayout header;
	private final TableLayout body;

	public FixedHeaderTableView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		header = new TableLayout(context);
		body = new TableLayout(context);
		LinearLayout both = new LinearLayout(context);
		both.setOrientation(VERTICAL);
		both.addView(header);
		ScrollView vertical = new ScrollView(context);
		vertical.addView(body);
		both.addView(vertical);
		HorizontalScrollView horizontal = new HorizontalScrollView(context);
		horizontal.addView(both);
		addView(horizontal);
	}

	public TableAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(TableAdapter adapter) {
		this.adapter = adapter;
		if (adapter instanceof TableAdapter.BaseTableAdapter) ((TableAdapter.BaseTableAdapter) adapter).view = this;
		header.removeAllViews();
		body.removeAllViews();
		if (adapter == null) return;
		// Old rows are removed, then every cell is created anew with no view to reuse: 3 rows and
		// 2 columns make 4 rows of 3 cells, and the first of those rows goes to the header.
		for (int row = -1; row < adapter.getRowCount(); row++) {
			TableLayout target = row == -1 ? header : body;
			TableRow tableRow = new TableRow(getContext());
			for (int col = -1; col < adapter.getColumnCount(); col++) {
				View cell = adapter.getView(row, col, null, tableRow);
				// A cell's size comes from its column's width and its row's height, and -1 is
				// passed for the header and the label.
				tableRow.addView(cell, new TableRow.LayoutParams(adapter.getWidth(col), adapter.getHeight(row)));
			}
			target.addView(tableRow);
		}
	}
}
