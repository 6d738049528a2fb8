/*
 * Background thread that loads one identifier's financial statements. It prepares that
 * identifier's dataset cache entry and posts an immediate chart build to the fragment's handler.
 * It then starts the layout's background load, whose callback builds the charts again.
 */
package org.drarivan.app.dataset.overview;

import app.model.Identifier;

class DataLoader extends Thread
{
    final FinancialStatementsFragment fragment;
    final Identifier identifier;

    DataLoader(FinancialStatementsFragment fragment, Identifier identifier)
    {
        this.fragment = fragment;
        this.identifier = identifier;
    }

    @Override
    public void run()
    {
        try
        {
            fragment.chartViewModel.getDatasetCache().create(identifier);
            fragment.handler.post(new RefreshChartsRunnable(this));
            fragment.contentLayout.loadInBackground(new DataUpdateListener(this), fragment.chartViewModel, identifier, FinancialStatementsFragment.statementKeys);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
