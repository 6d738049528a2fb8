/*
 * Shows one identifier's financial statements as a stack of chart and table sections inside a
 * DataLoadingLayout. onCreateView creates that layout and a Handler, reads the identifier from the
 * arguments, fetches the activity-scoped ChartViewModel and starts a DataLoader thread. That
 * thread posts one chart build to the handler, and the callback given to the layout's
 * loadInBackground triggers another. buildCharts reads every statement series from the model's
 * dataset cache, adds a section only for series with data, and installs the result, or a "No Data"
 * label, under the "FINANCIAL-STATEMENT" panel key. The package-visible fields are read by
 * DataLoader and its callbacks, and buildCharts is synchronized, so two builds never interleave.
 */
package org.drarivan.app.dataset.overview;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import app.datasource.xml.Datasource;

import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.FinancialsSeries;
import lib.drarivan.datastructure.dataset.series.IndexSeries;
import lib.drarivan.datastructure.dataset.series.OhlcvSeries;
import lib.drarivan.datastructure.dataset.table.Column;

import app.model.Identifier;

import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.chart.ChartView;
import org.drarivan.app.components.chart.ChartViewModel;
import org.drarivan.app.components.data.layouts.ChartSectionLayout;
import org.drarivan.app.components.data.layouts.DataLoadingLayout;
import org.drarivan.app.components.ui.ViewPagerContentManager;

import app.style.Color2;

public class FinancialStatementsFragment extends androidx.fragment.app.Fragment implements ViewPagerContentManager.TouchInterceptor
{
    /**
     * Root view of the fragment; buildCharts adds its panel here, and touch interception asks it
     * whether an event lands on a chart.
     */
    DataLoadingLayout     contentLayout;
    /**
     * Activity-scoped model whose dataset cache supplies every series that buildCharts reads;
     * DataLoader also reads it, so it must be assigned before loading starts.
     */
    ChartViewModel        chartViewModel;
    /**
     * Created in onCreateView, so it is bound to the looper of the thread that builds the view,
     * and runnables posted by DataLoader run there rather than on the loader thread.
     */
    Handler               handler;
    /**
     * Resource keys handed to the background load and checked by hasAnyStatement. HISTORICAL is
     * not among them, although buildCharts reads it to derive dividends.
     */
    public static String[] statementKeys =
            {
                    "EARNINGS-ANNUAL",
                    "EARNINGS-QUARTERLY",
                    "EARNINGS-ESTIMATE-ANNUAL",
                    "EARNINGS-ESTIMATE-QUARTERLY",
                    "DIVIDENDS",
                    "SPLITS",
                    "INCOME-STATEMENT-ANNUAL",
                    "BALANCE-SHEET-ANNUAL",
                    "CASH-FLOW-ANNUAL",
                    "INCOME-STATEMENT-QUARTERLY",
                    "BALANCE-SHEET-QUARTERLY",
                    "CASH-FLOW-QUARTERLY",
                    "INSTITUTIONAL-HOLDERS",
                    "MUTUAL-FUND-HOLDERS"
            };

    private Color2 red = Color2.fromHex("#d6202f");
    private Color2 green = Color2.fromHex("#82ce25");
    private Color2 blue = Color2.fromHex("#1d8eda");
    private Color2 orange = Color2.fromHex("#dd5820");

    /**
     * Builds a new ChartSectionLayout from whatever the cache holds at the moment of the call. A
     * build that runs before the background load finishes shows only the series already cached,
     * and the later call starts again from scratch. It returns at once when the fragment has no
     * context, as happens once it is detached. Any exception thrown before the final addViewPanel,
     * including a failed cast of a cached series, is printed, and no panel is added.
     */
    final synchronized void buildCharts(Identifier identifier, ChartViewModel model)
    {
        try
        {
            if (getContext() == null)
                return;
            ChartSectionLayout tableLayout = new ChartSectionLayout(getContext());
            // Every lookup below goes through this cache; the emptiness checks treat a null series
            // the same as an empty one.
            ChartViewModel.DatasetCache cache = model.getDatasetCache();

            DataSeries institutionalHolders = (DataSeries) cache.getSeriesByKey(identifier, "INSTITUTIONAL-HOLDERS");
            DataSeries mutualFundHolders = (DataSeries) cache.getSeriesByKey(identifier, "MUTUAL-FUND-HOLDERS");

            DataSeries earningsAnnual = (DataSeries) cache.getSeriesByKey(identifier, "EARNINGS-ANNUAL");
            DataSeries earningsQuarterly = (DataSeries) cache.getSeriesByKey(identifier, "EARNINGS-QUARTERLY");

            DataSeries splits = (DataSeries) cache.getSeriesByKey(identifier, "SPLITS");
            DataSeries dividends = (DataSeries) cache.getSeriesByKey(identifier, "DIVIDENDS");
            DataSeries historical = (DataSeries) cache.getSeriesByKey(identifier, "HISTORICAL");

            DataSeries estimateAnnual = (DataSeries) cache.getSeriesByKey(identifier, "EARNINGS-ESTIMATE-ANNUAL");
            DataSeries estimateQuarterly = (DataSeries) cache.getSeriesByKey(identifier, "EARNINGS-ESTIMATE-QUARTERLY");

            DataSeries incomeStatementAnnual = (DataSeries) cache.getSeriesByKey(identifier, "INCOME-STATEMENT-ANNUAL");
            DataSeries balanceSheetAnnual = (DataSeries) cache.getSeriesByKey(identifier,"BALANCE-SHEET-ANNUAL");
            DataSeries cashFlowAnnual = (DataSeries) cache.getSeriesByKey(identifier, "CASH-FLOW-ANNUAL");

            DataSeries incomeStatementQuarter = (DataSeries) cache.getSeriesByKey(identifier, "INCOME-STATEMENT-QUARTERLY");
            DataSeries balanceSheetQuarter = (DataSeries) cache.getSeriesByKey(identifier,"BALANCE-SHEET-QUARTERLY");
            DataSeries cashFlowQuarter = (DataSeries) cache.getSeriesByKey(identifier, "CASH-FLOW-QUARTERLY");

            // Single-column prefix that Column.concat places ahead of each section's columns; the
            // two earnings sections also pass it alone as their second column array.
            Column[] r = { FinancialsSeries.REPORT_DATE };

            // Estimates
            if (!areAllEmpty(estimateAnnual, estimateQuarterly))
            {
                // Built when either the annual or the quarterly estimates hold data; the section
                // receives both, so one of them may be null or empty.
                ChartSectionLayout.PeriodSection estimateLayout = new ChartSectionLayout.PeriodSection(tableLayout, "Earnings Estimate", estimateAnnual, estimateQuarterly, false);
                estimateLayout.plotChart(FinancialsSeries.EpsConsensus.EPS_CONSENSUS, "Dot", red, false, false);
                estimateLayout.plotChart(FinancialsSeries.EpsConsensus.EPS_LOW_ESTIMATE, "Dot", blue, false, false);
                estimateLayout.plotChart(FinancialsSeries.EpsConsensus.EPS_HIGH_ESTIMATE, "Dot", blue, false, false);
                estimateLayout.addSeriesWithChart("OV-ESP-E", true, "Overview", true,
                        Column.concat(r, FinancialsSeries.EpsConsensus.CONSENSUS_COLUMNS),
                        r, true);
                tableLayout.addSpacer();
            }

            // Earnings
            if (!areAllEmpty(earningsAnnual, earningsQuarterly))
            {
                // Plots actual against estimated EPS; like the estimates section, it passes false
                // as the last constructor argument, unlike the three statement sections below.
                ChartSectionLayout.PeriodSection earningsLayout = new ChartSectionLayout.PeriodSection(tableLayout, "Earnings", earningsAnnual, earningsQuarterly, false);
                earningsLayout.plotChart(FinancialsSeries.Earnings.EPS_ACTUAL, "Dot", red, false, false);
                earningsLayout.plotChart(FinancialsSeries.Earnings.EPS_ESTIMATE, "Dot", blue, false, false);
                earningsLayout.addSeriesWithChart("OV-ESP", true, "Earnings per Share", true,
                        Column.concat(r, FinancialsSeries.Earnings.EARNINGS_COLUMNS),
                        r, true);
                tableLayout.addSpacer();
            }

            // Dividends
            if (dividends instanceof FinancialsSeries || historical instanceof OhlcvSeries)
            {
                // Without a dividends resource, derive them from the historical prices
                if (dividends == null)
                    dividends = historical != null ? ((OhlcvSeries)historical).toDividendSeries(true) : null;

                // Reached when dividends is a FinancialsSeries or historical is an OhlcvSeries,
                // since instanceof is false for null. With dividends null and historical an
                // OhlcvSeries, the series is derived above; a non-null dividends series of another
                // type is kept as is. The result can still be null or empty, hence this check.
                if (!areAllEmpty(dividends))
                {
                    tableLayout.addHeader("Dividends");
                    ChartView chartPanel = ChartSectionLayout.createChartPanel(getContext());
                    ChartSectionLayout.plotSeries(chartPanel, dividends, FinancialsSeries.Dividends.DIVIDEND_PER_SHARE, "Bar", null, false, false);
                    // The table shows every dividend column except share price and carries the bar
                    // chart of dividend per share built just above.
                    tableLayout.addTableSection("OV-DIV", true, "Overview",
                            dividends, true, true, true,
                            Column.difference(FinancialsSeries.Dividends.DIVIDEND_COLUMNS, FinancialsSeries.Dividends.SHARE_PRICE),
                            new Column[0], chartPanel);
                    tableLayout.addSpacer();
                }
            }

            // Splits
            if (splits instanceof FinancialsSeries || historical instanceof OhlcvSeries)
            {
                // Same entry test as dividends but with no fallback. When only historical prices
                // exist, splits stays null, and this check skips the section.
                if (!areAllEmpty(splits))
                {
                    tableLayout.addHeader("Splits");
                    tableLayout.addTableSection("OV-SPLITS", true, "Overview",
                            splits, true, true, true,
                            FinancialsSeries.Splits.SPLIT_COLUMNS, new Column[0], null);
                    tableLayout.addSpacer();
                }
            }

            // Income statement
            if (!areAllEmpty(incomeStatementAnnual, incomeStatementQuarter))
            {
                // Opens with an overview table and chart of the margin items; each addSeries call
                // then adds a further table whose columns start with the report date, and whose
                // second array names particular columns, such as GROSS_PROFIT for the revenue
                // table.
                ChartSectionLayout.PeriodSection incomeStmtLayout = new ChartSectionLayout.PeriodSection(tableLayout, "Income Statement", incomeStatementAnnual, incomeStatementQuarter, true);
                incomeStmtLayout.plotChart(FinancialsSeries.IncomeStatement.GROSS_MARGIN, "Line", green, false, false);
                incomeStmtLayout.plotChart(FinancialsSeries.IncomeStatement.OPERATING_MARGIN, "Line", blue, false, false);
                incomeStmtLayout.plotChart(FinancialsSeries.IncomeStatement.NET_MARGIN, "Line", red, false, false);
                incomeStmtLayout.plotChart(FinancialsSeries.IncomeStatement.TOTAL_REVENUE, "Area", null, true, false);
                incomeStmtLayout.addSeriesWithChart("OV-IS", true, "Overview", true,
                        Column.concat(r, FinancialsSeries.IncomeStatement.MARGIN_ITEMS),
                        new Column[] { FinancialsSeries.REPORT_DATE, FinancialsSeries.IncomeStatement.GROSS_MARGIN,
                                FinancialsSeries.IncomeStatement.OPERATING_MARGIN, FinancialsSeries.IncomeStatement.NET_MARGIN }, true);
                incomeStmtLayout.addSeries("IS-RE", false, "Revenue", true, Column.concat(r, FinancialsSeries.IncomeStatement.REVENUE_ITEMS),
                        new Column[] { FinancialsSeries.IncomeStatement.GROSS_PROFIT });
                incomeStmtLayout.addSeries("IS-OE", false, "Operating Expenses", true, Column.concat(r, FinancialsSeries.IncomeStatement.OPERATING_EXPENSE_ITEMS),
                        new Column[] { FinancialsSeries.IncomeStatement.OPERATING_INCOME });
                incomeStmtLayout.addSeries("IS-CO", false, "Income from Continuing Operations", true, Column.concat(r, FinancialsSeries.IncomeStatement.NON_OPERATING_ITEMS),
                        new Column[] { FinancialsSeries.IncomeStatement.NET_INCOME_FROM_CONTINUING_OPS });
                incomeStmtLayout.addSeries("IS-NRE", false, "Non-recurring Events", true, Column.concat(r, FinancialsSeries.IncomeStatement.OTHER_ITEMS_GROUP),
                        new Column[] {});
                incomeStmtLayout.addSeries("IS-NI", false, "Net Income", true, Column.concat(r, FinancialsSeries.IncomeStatement.NET_INCOME_ITEMS),
                        new Column[] { FinancialsSeries.IncomeStatement.NET_INCOME_APPLICABLE_TO_COMMON_SHARES });
                tableLayout.addSpacer();
            }

            // Balance sheet
            if (!areAllEmpty(balanceSheetAnnual, balanceSheetQuarter))
            {
                // Same pattern as the income statement: the overview shows the ratio columns,
                // followed by tables of asset, liability and equity items.
                ChartSectionLayout.PeriodSection balanceSheetLayout = new ChartSectionLayout.PeriodSection(tableLayout, "Balance Sheet", balanceSheetAnnual, balanceSheetQuarter, true);
                balanceSheetLayout.plotChart(FinancialsSeries.BalanceSheet.TOTAL_ASSETS, "Area", null, false, false);
                balanceSheetLayout.plotChart(FinancialsSeries.BalanceSheet.TOTAL_LIABILITIES, "Area", blue, false, false);
                balanceSheetLayout.plotChart(FinancialsSeries.BalanceSheet.TOTAL_STOCKHOLDER_EQUITY, "Area", green, false, false);
                balanceSheetLayout.plotChart(FinancialsSeries.BalanceSheet.DEBT_TO_ASSET, "Line", red, true, false);
                balanceSheetLayout.addSeriesWithChart("OV-BS", true, "Overview", true,
                        Column.concat(r, FinancialsSeries.BalanceSheet.RATIOS),
                        new Column[] { FinancialsSeries.REPORT_DATE,
                                FinancialsSeries.BalanceSheet.DEBT_TO_ASSET, FinancialsSeries.BalanceSheet.DEBT_TO_EQUITY, FinancialsSeries.BalanceSheet.EQUITY_TO_ASSET }, true);
                balanceSheetLayout.addSeries("BS-CA", false, "Current Assets", true, Column.concat(r, FinancialsSeries.BalanceSheet.ASSET_ITEMS),
                        new Column[] { FinancialsSeries.BalanceSheet.TOTAL_CURRENT_ASSETS, FinancialsSeries.BalanceSheet.TOTAL_ASSETS });
                balanceSheetLayout.addSeries("BS-CL", false, "Current Liabilities", true, Column.concat(r, FinancialsSeries.BalanceSheet.LIABILITY_ITEMS),
                        new Column[] { FinancialsSeries.BalanceSheet.TOTAL_CURRENT_LIABILITIES, FinancialsSeries.BalanceSheet.TOTAL_LIABILITIES });
                balanceSheetLayout.addSeries("BS-SE", false, "Stockholders' Equity", true, Column.concat(r, FinancialsSeries.BalanceSheet.EQUITY_ITEMS),
                        new Column[] { FinancialsSeries.BalanceSheet.NET_TANGIBLE_ASSETS });
                tableLayout.addSpacer();
            }

            // Cash Flow
            if (!areAllEmpty(cashFlowAnnual, cashFlowQuarter))
            {
                // Same pattern again: a cash flow overview with free cash flow picked out, then
                // tables for operating, investing and financing items.
                ChartSectionLayout.PeriodSection cashFlowLayout = new ChartSectionLayout.PeriodSection(tableLayout, "Cash Flow", cashFlowAnnual, cashFlowQuarter, true);
                cashFlowLayout.plotChart(FinancialsSeries.CashFlow.OPERATING_CASH_FLOW, "Line", null, false, false);
                cashFlowLayout.plotChart(FinancialsSeries.CashFlow.INVESTING_CASH_FLOW, "Line", blue, false, false);
                cashFlowLayout.plotChart(FinancialsSeries.CashFlow.FINANCING_CASH_FLOW, "Line", green, false, false);
                cashFlowLayout.plotChart(FinancialsSeries.CashFlow.FREE_CASH_FLOW, "Line", red, false, false);
                cashFlowLayout.addSeriesWithChart("OV-CF", true, "Overview", true,
                        Column.concat(r, FinancialsSeries.CashFlow.SUMMARY_ITEMS),
                        new Column[] { FinancialsSeries.REPORT_DATE, FinancialsSeries.CashFlow.FREE_CASH_FLOW }, true);
                cashFlowLayout.addSeries("CF-OA", false, "Operating Activities", true, Column.concat(r, FinancialsSeries.CashFlow.OPERATING_ITEMS),
                        new Column[] { FinancialsSeries.CashFlow.NET_INCOME, FinancialsSeries.CashFlow.OPERATING_CASH_FLOW });
                cashFlowLayout.addSeries("CF-IA", false, "Investing Activities", true, Column.concat(r, FinancialsSeries.CashFlow.INVESTING_ITEMS),
                        new Column[] { FinancialsSeries.CashFlow.INVESTING_CASH_FLOW });
                cashFlowLayout.addSeries("CF-FA", false, "Financing Activities", true, Column.concat(r, FinancialsSeries.CashFlow.FINANCING_ITEMS),
                        new Column[] { FinancialsSeries.CashFlow.FINANCING_CASH_FLOW, FinancialsSeries.CashFlow.CHANGE_IN_CASH_EQUIVALENTS });
                tableLayout.addSpacer();
            }

            // Holder sections go through addSection, which adds nothing for a null or empty
            // series.
            if (!areAllEmpty(institutionalHolders))
                addSection(tableLayout, "Institutional Holders", "OV-INST-HOLDERS", "Top Holders", institutionalHolders);

            if (!areAllEmpty(mutualFundHolders))
                addSection(tableLayout, "Mutual Fund Holders", "OV-FUND-HOLDERS", "Top Holders", mutualFundHolders);

            // An empty content map means no section registered anything, for example when every
            // series is null or empty; the label is then installed under the same panel key in
            // place of the layout.
            if (tableLayout.getContentMap().isEmpty())
            {
                tableLayout.addSpacer();
                TextView noDataLabel = UiHelper.createLabel(getContext(), "No Data");
                noDataLabel.setGravity(Gravity.CENTER_HORIZONTAL);
                UiHelper.setTextSizeRes(getContext(), R.dimen.default_font_content, noDataLabel);
                contentLayout.addViewPanel("FINANCIAL-STATEMENT", noDataLabel);
            }
            else
                contentLayout.addViewPanel("FINANCIAL-STATEMENT", tableLayout);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Each call starts a new thread; since onCreateView calls it, every recreation of the view
     * starts another loader.
     */
    private void startLoading(Identifier identifier)
    {
        DataLoader loader = new DataLoader(this, identifier);
        loader.start();
    }

    /**
     * Adds a header, a table of every column of the series except the index columns, and a spacer,
     * and does nothing for a null or empty series. Unlike the dividends and splits tables, it
     * passes all three display flags as false and attaches no chart.
     */
    private void addSection(ChartSectionLayout parentLayout, String headerName, String resourceName, String legendName, DataSeries series)
    {
        if (areAllEmpty(series))
            return;
        parentLayout.addHeader(headerName);
        parentLayout.addTableSection(resourceName, true, legendName, series, false, false, false, Column.difference(series.getColumns(), IndexSeries.indexColumns), new Column[0], null);
        parentLayout.addSpacer();
    }

    /**
     * True when every argument is null or reports isEmpty2, and also when no argument is given; a
     * single non-empty series makes it false. For example, (null, empty, nonEmpty) gives false,
     * while (null, empty) gives true.
     */
    private boolean areAllEmpty(DataSeries... list)
    {
        boolean result = true;
        for (DataSeries item : list)
        {
            if (item != null && !item.isEmpty2())
                result = false;
        }
        return result;
    }

    public static FinancialStatementsFragment newInstance(Identifier identifier)
    {
        FinancialStatementsFragment fragment = new FinancialStatementsFragment();
        // The identifier travels in the arguments and is read back in L0 through
        // datasetFromBundle(getArguments()).
        fragment.setArguments(ChartViewModel.datasetArgs(identifier));
        return fragment;
    }

    /**
     * Returns true at the first statementKeys entry the datasource has as a resource, and false
     * when none match. A datasource with only HISTORICAL counts as having none, even though
     * buildCharts can derive dividends from it.
     */
    public static boolean hasAnyStatement(Datasource datasource)
    {
        for (String financialStatement : statementKeys)
        {
            if (datasource.hasResource(financialStatement))
                return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Created before the try, so onCreateView still returns a view when the setup below
        // throws.
        contentLayout = new DataLoadingLayout(getContext());
        handler = new Handler();
        try
        {
            setHasOptionsMenu(true);
            // A null identifier leaves the layout empty, and no loader is started.
            Identifier identifier = ChartViewModel.datasetFromBundle(getArguments());
            // Must be assigned before startLoading, because the loader thread reads chartViewModel
            // from this fragment.
            chartViewModel = (ChartViewModel) new ViewModelProvider(requireActivity()).get(ChartViewModel.class);
            if (identifier != null)
                startLoading(identifier);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // After the alert, the empty content layout is still returned.
            UiHelper.showAlert(getContext(), "Unable to load layout.", ex.getMessage());
        }
        return contentLayout;
    }


    /**
     * Hands the decision to the content layout: true only when the event falls on one of its
     * charts.
     */
    @Override
    public boolean onTouchIntercept(MotionEvent event)
    {
        return contentLayout.isTouchOnChart(event);
    }

}
