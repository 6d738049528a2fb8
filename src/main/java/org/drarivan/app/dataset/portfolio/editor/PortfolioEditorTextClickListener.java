/*
 * Ties a clicked text entry in the portfolio editor to a transactions action. All state lives in
 * public final fields that only the constructor sets, so every click on one listener uses the same
 * TextView, dialog builder, context, Portfolio, identifier and callback. The TextView given at
 * construction and the view passed to onClick are separate arguments, and both reach
 * onTransactionsClicked.
 */
package org.drarivan.app.dataset.portfolio.editor;

import app.model.Identifier;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import lib.drarivan.platform.portfolio.Portfolio;

import org.drarivan.app.components.parameter.ParameterPanel;

/**
 * Holds the arguments so a click can forward them to onTransactionsClicked, together with the clicked
 * view.
 */
public final class PortfolioEditorTextClickListener
implements View.OnClickListener {
    public final boolean trackTransactions;
    /**
     * The view captured when the listener was built. It need not be the view that fires the click.
     */
    public final TextView textView;
    public final ParameterPanel.ParameterDialogBuilder parameterView;
    public final Context context;
    public final Portfolio portfolio;
    public final Identifier transactionsId;
    public final PortfolioEditorDialogs.PortfolioCallback parameters;

    @Override
    public final void onClick(View view) {
        // The argument order must follow onTransactionsClicked's parameter list, with the clicked view
        // appended.
        PortfolioEditorDialogs.onTransactionsClicked(this.trackTransactions, this.textView, this.parameterView, this.context, this.portfolio, this.transactionsId, this.parameters, view);
    }

    /**
     * The builder is stored as parameterView and the callback as parameters. Keep this in mind
     * when matching fields to what the dialogs receive.
     */
    public PortfolioEditorTextClickListener(boolean bl, TextView textView, ParameterPanel.ParameterDialogBuilder builder, Context context, Portfolio portfolio, Identifier identifier, PortfolioEditorDialogs.PortfolioCallback callback) {
        this.trackTransactions = bl;
        this.textView = textView;
        this.parameterView = builder;
        this.context = context;
        this.portfolio = portfolio;
        this.transactionsId = identifier;
        this.parameters = callback;
    }
}
