/*
 * Click handler that passes each click to PortfolioEditorDialogs.showSecurityMenuFor, together
 * with the clicked view and the seven values fixed at construction.
 */
package org.drarivan.app.dataset.portfolio.editor;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import lib.drarivan.platform.portfolio.Portfolio;
import lib.drarivan.platform.portfolio.Transaction;

import org.drarivan.app.components.parameter.ParameterPanel;

public final class ToolbarClickListener implements View.OnClickListener
{
    public final TextView textView;
    public final ParameterPanel.ParameterDialogBuilder parameter;
    /**
     * This field is a Transaction; the Portfolio itself is carried in portfolioHelper.
     */
    public final Transaction portfolio;
    public final Toast toast;
    public final Context context;
    public final Portfolio portfolioHelper;
    public final PortfolioEditorDialogs.PortfolioCallback callback;

    public ToolbarClickListener(TextView textView, ParameterPanel.ParameterDialogBuilder parameter,
                                Transaction portfolio, Toast toast, Context context,
                                Portfolio portfolioHelper, PortfolioEditorDialogs.PortfolioCallback callback) {
        this.textView = textView;
        this.parameter = parameter;
        this.portfolio = portfolio;
        this.toast = toast;
        this.context = context;
        this.portfolioHelper = portfolioHelper;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        PortfolioEditorDialogs.showSecurityMenuFor(textView, parameter, portfolio, toast, context, portfolioHelper, callback, view);
    }
}
