/*
 * Confirmation callback for deleting a screener. On a positive answer it deletes the screener held
 * in the dialog's template parameter, then selects the group's default screener with saved sets
 * merged in, which starts a fresh load.
 */
package org.drarivan.app.dataset.screener;

import app.params.Parameter;

import org.drarivan.app.components.UiHelper.ConfirmCallback;
import org.drarivan.app.dataset.screener.ScreenerViewModel.Screener;

class DeleteScreenerListener
		implements ConfirmCallback
{
    final ScreenerFragment fragment;
	final Parameter parameter;

	DeleteScreenerListener(ScreenerFragment fragment, Parameter templateParam) {
		this.fragment = fragment;
        parameter = templateParam;
	}

	@Override
	public void onResult(boolean result)
	{
		if(result)
			fragment.viewModel.screeners.deleteScreener((Screener) parameter.getValue());
		if(result)
			fragment.selectScreener(fragment.viewModel.screeners.getDefaultScreener(), true);
	}
}
