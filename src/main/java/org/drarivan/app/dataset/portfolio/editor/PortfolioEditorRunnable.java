/*
 * Stores five values at construction and passes them unchanged to
 * PortfolioEditorDialogs.checkCurrencyChange when the parameter dialog confirms. The field named
 * portfolio holds a Position and the field named account holds the Portfolio. The call order
 * matches the constructor's argument order.
 */
package org.drarivan.app.dataset.portfolio.editor;

import lib.drarivan.platform.portfolio.Portfolio;
import lib.drarivan.platform.portfolio.Position;

import org.drarivan.app.components.parameter.ParameterPanel;

public final class PortfolioEditorRunnable
implements ParameterPanel.ParameterDialogCallback {
    public final boolean trackTransactions;
    public final String title;
    public final Position portfolio;
    public final PortfolioEditorDialogs.PortfolioCallback parameters;
    public final Portfolio account;

    @Override
    public final void onConfirm() {
        PortfolioEditorDialogs.checkCurrencyChange(this.trackTransactions, this.title, this.portfolio, this.parameters, this.account);
    }

    /**
     * The field names differ from the argument names: `part` is stored as portfolio and the
     * Portfolio argument is stored as account.
     */
    public PortfolioEditorRunnable(boolean bl, String string, Position part, PortfolioEditorDialogs.PortfolioCallback callback, Portfolio portfolio) {
        this.trackTransactions = bl;
        this.title = string;
        this.portfolio = part;
        this.parameters = callback;
        this.account = portfolio;
    }
}
