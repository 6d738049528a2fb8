/*
 * Keeps a set of trade-editor values fixed when the listener is built and hands them, plus the
 * clicked view, to PortfolioEditorDialogs.handleTradeClick on each click. The fields are final and
 * set only in the constructor, so one listener always forwards the same Portfolio, Position and
 * title. The field names do not follow their types: parameterView holds the dialog builder,
 * parameters holds the callback, and account holds the Position.
 */
package org.drarivan.app.dataset.portfolio.editor;

import app.model.Identifier;

import android.content.Context;
import android.view.View;

import lib.drarivan.platform.portfolio.Portfolio;
import lib.drarivan.platform.portfolio.Position;

import org.drarivan.app.components.parameter.ParameterPanel;

public final class PortfolioEditorClickListener
implements View.OnClickListener {
    public final boolean trackTransactions;
    public final ParameterPanel.ParameterDialogBuilder parameterView;
    public final Context context;
    public final Portfolio portfolio;
    public final Identifier transactionsId;
    public final PortfolioEditorDialogs.PortfolioCallback parameters;
    public final Position account;
    public final String title;

    @Override
    public final void onClick(View view) {
        // Values go in the order the constructor received them, with the clicked view added last.
        PortfolioEditorDialogs.handleTradeClick(this.trackTransactions, this.parameterView, this.context, this.portfolio, this.transactionsId, this.parameters, this.account, this.title, view);
    }

    /**
     * Each argument is stored in the field at the same position in the list, so `part` ends up in
     * `account`.
     */
    public PortfolioEditorClickListener(boolean bl, ParameterPanel.ParameterDialogBuilder builder, Context context, Portfolio portfolio, Identifier identifier, PortfolioEditorDialogs.PortfolioCallback callback, Position part, String string) {
        this.trackTransactions = bl;
        this.parameterView = builder;
        this.context = context;
        this.portfolio = portfolio;
        this.transactionsId = identifier;
        this.parameters = callback;
        this.account = part;
        this.title = string;
    }
}
