package org.drarivan.app.components.data.tables;

import android.content.Context;

/**
 * The table view the dialogs of UiHelper show: a FixedHeaderTableView under the name they use.
 */
public class TableView extends FixedHeaderTableView {

	public TableView(Context context) {
		super(context);
	}
}
