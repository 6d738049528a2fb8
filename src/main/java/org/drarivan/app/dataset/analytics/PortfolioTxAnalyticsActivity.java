/*
 * Shows trade and account performance for a portfolio, using its transaction processor instead of
 * plain positions. The constructor presets the inherited flags, so the base class loads the
 * processor and skips the intro guide. createFinancialData then builds the chart from processor
 * positions and narrows it to the chosen dates.
 */
package org.drarivan.app.dataset.analytics;

import android.view.Menu;

import time.DateRange;

import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.platform.statistics.visualization.financial.FinancialStatistics;
import lib.drarivan.platform.statistics.visualization.financial.PortfolioFinancials;

import app.model.Identifier;

import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.R;
import org.drarivan.app.components.chart.ChartViewModel;
import org.drarivan.app.statistics.VisualizationFragment;

import app.params.Parameter;

import app.performance.AccountPerformanceReport;
import app.performance.SecurityPerformanceReport;
import app.performance.TradeReport;

public class PortfolioTxAnalyticsActivity extends PortfolioAnalyticsActivity {

    protected Parameter showGrossProfitLoss;

    public PortfolioTxAnalyticsActivity() {
        // The cast selects the portfolio field declared on BaseAnalyticsActivity, which the
        // Portfolio field inherited from PortfolioAnalyticsActivity hides. The parameter is
        // therefore registered there.
        showGrossProfitLoss = ((BaseAnalyticsActivity) this).portfolio.addParameter("p:show-gross-pl", "Gross Profit/Loss", DataTypes.bigDecimalType, Boolean.FALSE);

        showIntro = false;
        // Makes loadPortfolio build the transaction processor, which createChart(portfolio, true)
        // depends on.
        loadTransactions = true;
        dividendAdjustment.setOwnerName(null);
        // Sets the default to TRUE, but setupContent in the base class sets it back to FALSE
        // before each load.
        dividendAdjustment.setValue(Boolean.TRUE);
    }

    @Override
    protected Identifier[] getSeries(boolean forReset) {
        // Returns no identifiers, whether or not a reset is requested.
        return new Identifier[0];
    }

    @Override
    protected String getHelpText() {
        return ContentEnvironment.trackingHelpUrl;
    }

    @Override
    protected VisualizationFragment[] createStatistics() {
        VisualizationFragment summary = new VisualizationFragment();
        VisualizationFragment.DisplayMode overviewMode = VisualizationFragment.DisplayMode.Overview_Mode;
        summary.putArguments("Summary", AccountPerformanceReport.class, null, overviewMode);
        VisualizationFragment securities = new VisualizationFragment();
        securities.putArguments("Securities", SecurityPerformanceReport.class, null, overviewMode);
        VisualizationFragment trades = new VisualizationFragment();
        trades.putArguments("Trades", TradeReport.class, null, overviewMode);
        return new VisualizationFragment[]{summary, securities, trades};
    }

    @Override
    protected String getTitleText() {
        return "Performance Analytics";
    }

    @Override
    protected FinancialStatistics createFinancialData(ChartViewModel chartViewModel) {
        try {
            // The processor's date range is used only when timeFrame is unset; it is then stored
            // there. Once timeFrame holds a range, that range wins.
            DateRange dateRange = portfolio != null && portfolio.isTrackTransactions() && portfolio.getProcessor() != null ? portfolio.getProcessor().getDateRange() : null;

            if (timeFrame.getValue() == null)
                timeFrame.setValue(dateRange);
            else
                dateRange = (DateRange) timeFrame.getValue();


            // Built from processor positions. If the processor is missing, filterPositions falls
            // back to the plain positions.
            PortfolioFinancials statistics = createChart(portfolio, true);
            if (statistics != null) {
                // The gross profit/loss parameter overrides the frozen flag that createChart took
                // from dividendAdjustment.
                statistics.setFrozen(showGrossProfitLoss.getBoolean());
                if (dateRange != null) {
                    // Applied after createChart, which has already applied timeFrame.
                    statistics.filterTrades(dateRange.getStart(), dateRange.getEnd());
                }
            }

            return statistics;
        } catch (Exception error) {
            error.printStackTrace();
            showError(PortfolioTxAnalyticsActivity.this, "Error", error);
            return null;
        }
    }

    // Menu Items


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The optimization action is hidden here, because the base class builds it from
        // non-transaction positions only.
        menu.findItem(R.id.action_optimize_portfolio).setVisible(false);
        return true;
    }
}
