package org.drarivan.app.components;

import android.view.View;
import android.widget.TextView;

import java.util.Date;

import lib.drarivan.datastructure.datatype.DataType;
import org.drarivan.app.components.ui.RangeSeekBar;

/**
 * Click listener of the date-range preset labels ("1M" ... "10Y") of UiHelper.createRangeSeekRow:
 * applies the clicked preset to the range bar, its labels and the listener.
 */
class CustomOnClickListener implements View.OnClickListener {
	private final Date ts0;
	private final Date ts1;
	private final TextView[] dateLabels;
	private final RangeSeekBar rs;
	private final TextView selectMinVw;
	private final DataType type;
	private final TextView selectMaxVw;
	private final RangeSeekBar.OnRangeSeekBarChangeListener listener;

	CustomOnClickListener(Date ts0, Date ts1, TextView[] dateLabels, RangeSeekBar rs, TextView selectMinVw,
			DataType type, TextView selectMaxVw, RangeSeekBar.OnRangeSeekBarChangeListener listener) {
		this.ts0 = ts0;
		this.ts1 = ts1;
		this.dateLabels = dateLabels;
		this.rs = rs;
		this.selectMinVw = selectMinVw;
		this.type = type;
		this.selectMaxVw = selectMaxVw;
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		UiHelper.applyPreset(ts0, ts1, dateLabels, rs, selectMinVw, type, selectMaxVw, listener, v);
	}
}
