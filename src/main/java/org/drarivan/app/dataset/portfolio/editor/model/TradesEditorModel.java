/*
 * Drives the trades view of the portfolio editor, where transactions are grouped by security under
 * a chosen filter. loadPortfolio groups the portfolio's transactions for the filter, sorts the
 * group keys and posts the result to the handler. There applyFilterState swaps in the new groups
 * and refreshes the list. The list-adapter methods then read groups and tradeGroups by position to
 * build titles, footers and child rows, using PortfolioReturnProcessor results for each group. The
 * filter choice is saved in AppSettings under a key built from kind: onKindSelected writes it and
 * loadSavedFilter reads it back on the next load. Menu actions open transaction dialogs through
 * the static handleMenuAction, while processCorporateActions and applyCorporateActions derive
 * dividends and splits from loaded price history.
 */
package org.drarivan.app.dataset.portfolio.editor.model;

import app.model.Identifier;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.FinancialsSeries;
import lib.drarivan.datastructure.dataset.series.OhlcvSeries;
import lib.drarivan.datastructure.datatype.ArrayDataType;
import lib.drarivan.datastructure.datatype.finance.CurrencyType;
import lib.drarivan.datastructure.datatype.DoubleType;
import lib.drarivan.datastructure.datatype.StringType;
import lib.drarivan.platform.portfolio.Portfolio;
import lib.drarivan.platform.portfolio.Position;
import lib.drarivan.platform.portfolio.Transaction;
import lib.drarivan.platform.portfolio.TransactionCollection.TransactionGrouping;
import lib.drarivan.platform.portfolio.processor.PortfolioReport;
import lib.drarivan.platform.portfolio.processor.PortfolioReturnProcessor;

import org.drarivan.app.AppSettings;
import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.QuoteText;
import org.drarivan.app.components.chart.ChartViewModel;
import org.drarivan.app.dataset.analytics.PortfolioAnalyticsActivity;
import org.drarivan.app.dataset.analytics.BaseAnalyticsActivity;
import lib.drarivan.platform.statistics.visualization.financial.PortfolioFinancials;
import org.drarivan.app.dataset.portfolio.editor.PortfolioEditorActivity;
import org.drarivan.app.dataset.portfolio.editor.PortfolioEditorDialogs;
import org.drarivan.app.dataset.portfolio.editor.PortfolioEditorFragment;
import org.drarivan.app.statistics.BackgroundDataLoader;

@SuppressWarnings("Convert2Diamond")
public class TradesEditorModel extends PortfolioItemEditor {

    //region Properties

    public static Identifier tradesType = new Identifier("TRADES", "EDITOR", "Trades");

    // available filters
    private final Identifier[] filters = new Identifier[] { 
        new Identifier("ALL", "FILTER", "All Trades"), 
        new Identifier("OPEN", "FILTER", "Open Trades"), 
        new Identifier("CLOSED", "FILTER", "Closed Trades")
    };
    
    /**
     * Filters offered to the picker. It starts as the three built-ins, and onKindChanged replaces
     * it with a copy that has one custom entry appended, so indices 0 to 2 keep ALL, OPEN and
     * CLOSED.
     */
    private Identifier[] visibleFilters = filters;
    /**
     * The kind last passed to onKindChanged, kept as given. It is null until one is set.
     */
    private Identifier customFilter = null;
    /**
     * The active filter. loadPortfolio resets it to ALL through applyFilterState when the saved
     * selection yields no securities.
     */
    private Identifier currentFilter = filters[0];

    /**
     * Group keys in display order. Group positions from the list index into this array, so it must
     * stay in step with tradeGroups; applyFilterState replaces both together.
     */
    private Identifier[] groups = new Identifier[0];
    private TransactionGrouping tradeGroups = new TransactionGrouping();

    //endregion

    //region Utility

    private int compareFilters(Identifier lhs, Identifier rhs) {
        // Orders groups by the attribute name found in the portfolio, or by the id when there is
        // none. For example, id A with no name and id B named "Alpha" compare as "A" against
        // "Alpha", so A sorts first.
        String lv = findAttribute(host.getPortfolio(), lhs);
        String rv = findAttribute(host.getPortfolio(), rhs);
        if(lv == null) lv = lhs.getId();
        if(rv == null) rv = rhs.getId();
        return lv.compareTo(rv);
    }

    /**
     * Runs from the Runnable posted by loadPortfolio, so the filter, groups and keys all change
     * before the list refresh reads them. The summary refreshes only when there is exactly one
     * group, as with a custom filter on one key.
     */
    private void applyFilterState(Identifier selected, TransactionGrouping result, Identifier[] groupOrder) {
        currentFilter = selected;
        tradeGroups = result;
        groups = groupOrder;
        host.refreshSummary = groups.length == 1;
        host.getListView().refresh();
    }

    /**
     * Each recognised id opens the editor named by its transaction type string, or another dialog
     * or screen, and returns true. Unknown ids return false so the caller can try its own
     * handling. parent is handed on to the dialogs and navigation and may be null.
     */
    public static boolean handleMenuAction(Context context, int itemId, Portfolio portfolio, Identifier parent, PortfolioEditorDialogs.PortfolioCallback callback) {

        // handle actions
        switch(itemId)
        {
            case R.id.action_add_trade:
            case R.id.menu_transactions_buy:
                PortfolioEditorDialogs.showSecurityEditorByName(context, portfolio, "TRANSACTION_SECURITY_BUY", parent, callback);
                return true;
            case R.id.action_add_sell:
            case R.id.menu_transactions_sell:
                PortfolioEditorDialogs.showSecurityEditorByName(context, portfolio, "TRANSACTION_SECURITY_SELL", parent, callback);
                return true;

            case R.id.action_add_adjust:
            case R.id.action_add_adjust_group_security:
                PortfolioEditorDialogs.showSecurityEditorByName(context, portfolio, "TRANSACTION_SECURITY_SHARE_ADJUSTMENT", parent, callback);
                return true;
            case R.id.action_cost_basis_adjust:
                PortfolioEditorDialogs.showSecurityEditorByName(context, portfolio, "TRANSACTION_SECURITY_COST_BASIS_ADJUSTMENT", parent, callback);
                return true;
            case R.id.action_add_dividend:
            case R.id.action_add_dividend_group:
                PortfolioEditorDialogs.showSecurityEditorByName(context, portfolio, "TRANSACTION_SECURITY_DIVIDEND", parent, callback);
                return true;
            case R.id.action_add_split_group_security:
            case R.id.action_add_split_group_cash:
            case R.id.action_add_split:
                PortfolioEditorDialogs.showSecurityEditorByName(context, portfolio, "TRANSACTION_SECURITY_SPLIT", parent, callback);
                return true;
            case R.id.action_reset_balance:
                PortfolioEditorDialogs.showSecurityEditorByName(context, portfolio, "TRANSACTION_SECURITY_OPENING_BALANCE", parent, callback);
                return true;
            case R.id.action_spinoff:
                // Both confirmation callbacks do nothing, so the spin-off and rights-issue dialogs
                // take no action on either choice.
                UiHelper.showConfirmDialog(context, "Spin-off", "Spin-off", "Ok", "Cancel", true, TradesEditorModel::confirmSpinOff);
                return true;
            case R.id.action_merger:
                UiHelper.showAlert(context, "Mergers & Acquisitions", "Mergers and acquisitions take place when companies merge or one company acquires part or all of another company.");
                return true;
            case R.id.action_rights_issue:
                UiHelper.showConfirmDialog(context, "Rights Issue", "Rights Issue", "Ok", "Cancel", true, TradesEditorModel::confirmRightsIssue);
                return true;
            case R.id.action_goto_account:
                // Navigation is skipped without a portfolio, but the id is still reported as
                // handled.
                if(portfolio != null) PortfolioEditorActivity.startWithAction(context, portfolio.getIdentifier(), "ACTION_GOTO_ACCOUNT", parent);
                return true;
            case R.id.action_goto_transaction:
            case R.id.menu_transactions_edit:
                if(portfolio != null) PortfolioEditorActivity.startWithAction(context, portfolio.getIdentifier(), "ACTION_GOTO_TRADE", parent);
                return true;
            case R.id.action_add_return_of_capital: {
                // Return of capital is an income transaction with its category preset. If the
                // created transaction is not Income, the dialog opens without that category.
                Transaction tx = transactionFromType(portfolio, "TRANSACTION_CASH_INCOME");
                if(tx instanceof Transaction.Income) {
                    ((Transaction.Income)tx).setCategory("Return of Capital");
                }
                PortfolioEditorDialogs.showSecurityDialog(context, portfolio, tx, parent, callback);
                return true;
            }
        }

        return false;
    }

    public static boolean handleMenuItem(Context context, MenuItem item, Portfolio portfolio, PortfolioEditorDialogs.PortfolioCallback callback)
    {
        // No parent is passed here, whereas onMenuItemSelected passes customFilter.
        return handleMenuAction(context, item.getItemId(), portfolio, null, callback);
    }

    /**
     * Works only when hosted in an analytics activity (the transaction manager); otherwise nothing
     * happens and the callback never runs. A one-shot load listener is installed, and corporate actions are
     * applied when the data refresh ends.
     */
    protected void processCorporateActions(PortfolioEditorDialogs.PortfolioCallback callback) {
        try
        {
            Portfolio portfolio = host.getPortfolio();
            if(portfolio != null && host.getActivity() instanceof BaseAnalyticsActivity) {
                final BaseAnalyticsActivity analytics = (BaseAnalyticsActivity) host.getActivity();
                // Installed before loadChartData is called, so the end of that load reaches this
                // listener.
                analytics.setUpdateListener(new BackgroundDataLoader.LoadListener() {
                    private void showCount(int newActions) {
                        // onEnd posts this call through the host handler rather than calling it
                        // directly.
                        Toast.makeText(host.getContext(), "New corporate actions: " + newActions, Toast.LENGTH_SHORT).show();
                    }
                    @Override public void onError(Exception ex) {
                        ex.printStackTrace();
                    }
                    @Override public void onSeriesError(Identifier id, String type, Exception ex) {
                        ex.printStackTrace();
                    }
                    @Override public void onStart() { }
                    @Override public void onSeriesLoaded(Identifier id, String type) { }

                    @Override
                    public void onEnd() {
                        ChartViewModel viewModel = analytics.getViewModel();
                        if (viewModel != null) {
                            analytics.setLoading(true);
                            analytics.setStatus("Processing data...", true);
                            // The count is 0 when applyCorporateActions fails before the processor
                            // returns. The refresh callback runs inside that call.
                            int res = applyCorporateActions(portfolio, viewModel, callback);
                            analytics.setLoading(false);
                            analytics.setStatus(null, false);
                            host.getHandler().post(() -> showCount(res));
                        }
                        // Removing itself here makes the listener one-shot, whether or not a view
                        // model was available.
                        analytics.setUpdateListener(null); // remove the listener
                    }
                });
                analytics.loadChartData(true, PortfolioFinancials.SOURCE_NAMES, PortfolioAnalyticsActivity.collectSymbols(portfolio, false, false));
            }
        }
        catch(Exception ex)
        {
            // Failures while setting up are only printed, and the callback does not run.
            ex.printStackTrace();
        }
    }

    // given the specified portfolio and list of securities for which we have historical data,
    // calculates the corporate actions (dividends & splits) based upon the data and returns the number
    // of new corporate actions generated
    protected int applyCorporateActions(Portfolio portfolio, ChartViewModel viewModel, PortfolioEditorDialogs.PortfolioCallback callback) {

        // Stays 0 if anything throws before the processor returns its count.
        int result = 0;
        try
        {
            // find the positions we can process, and collect the series that we need
            Position[] openPositions = PortfolioAnalyticsActivity.filterPositions(portfolio, false);

            // initialize the symbols
            viewModel.getDatasetCache().loadDatasetsAsync(Portfolio.toSecurityArray(openPositions));

            // construct them
            DataSeries[] series = PortfolioAnalyticsActivity.getPositionSeries(openPositions, viewModel);

            // fill the cache
            BaseAnalyticsActivity.applyDividendsAndSplits(viewModel.getDatasetCache(), series);

            // fill the series store
            PortfolioReturnProcessor.SeriesStore store = new PortfolioReturnProcessor.SeriesStore();

            // extract dividend and split data of each position
            for(int i = 0; i < openPositions.length; ++i) {
                try
                {
                    // series[i] is read as the series of openPositions[i].
                    DataSeries s = series[i];
                    // Only OHLCV series are read for dividend and split data; other series types
                    // are skipped.
                    if ((s instanceof OhlcvSeries))
                    {
                        OhlcvSeries ohlcvSeries = (OhlcvSeries)s;
                        FinancialsSeries div = ohlcvSeries.toDividendSeries(true);
                        // Empty dividend or split series are not stored, so the store holds only
                        // securities that have such events.
                        if(div.length() != 0)
                            store.putDividendSeries(openPositions[i].getSecurity(), (Date[])div.getValues(FinancialsSeries.Dividends.EX_DIVIDEND_DATE), (Number[])div.getValues(FinancialsSeries.Dividends.DIVIDEND_PER_SHARE));
                        FinancialsSeries sp = ohlcvSeries.toSplitSeries(true);
                        if(sp.length() != 0)
                            store.putSplitSeries(openPositions[i].getSecurity(), (Date[])sp.getValues(FinancialsSeries.Splits.EX_SPLIT_DATE), (Number[])sp.getValues(FinancialsSeries.Splits.SPLIT_TO_FACTOR));
                    }
                }
                catch (Exception ex)
                {
                    // A failure on one position is printed and the loop moves on, so the other
                    // positions are still processed.
                    ex.printStackTrace();
                }
            }

            // now that we have the extracted data, apply the split/dividend -- actions -- base upon the events
            result = PortfolioReturnProcessor.applyCorporateActions(portfolio, store);
            
            // notify the callback that we've processed the portfolio
            if(callback != null)
                callback.run(portfolio);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }

    //endregion

    //region Dialogs

    private static void confirmSpinOff(boolean choice)
    {
        // no action taken
    }

    private static void confirmRightsIssue(boolean choice)
    {
        // no action taken
    }

    //endregion

    //region Callbacks

    private void reloadOnUpdate(Portfolio updated) {
        // Every callback in this region schedules the same forced refresh; they differ only in
        // which action passes them.
        refreshLater(true);
    }

    private void reloadOnActions(Portfolio updated) {
        refreshLater(true);
    }

    private void reloadOnSave(Portfolio updated) {
        refreshLater(true);
    }

    private void reloadOnDelete(Portfolio updated) {
        refreshLater(true);
    }

    private void reloadOnRefresh(Portfolio updated) {
        refreshLater(true);
    }

    //endregion

    //region PortfolioItemEditor Implementation

    @Override
    public Identifier defaultKind() {
       // When the custom filter is active, returns a copy labelled with its id, matching the entry
       // onKindChanged appends. For example, a custom kind with id X and label Y comes back
       // labelled X. Otherwise the current filter is returned as is.
       return customFilter != null && customFilter != null && currentFilter.equals(customFilter)
                ? new Identifier(customFilter.getId(), customFilter.getGroup(), customFilter.getId())
                : currentFilter;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // One child per transaction in the group.
        List<Transaction> txGroup = tradeGroups.getGroup(groups[groupPosition]);
        // groupPosition indexes groups, so it must be below getGroupCount.
        return txGroup.size();
    }

    @Override
    public Transaction getChild(int groupPosition, int childPosition) {
        List<Transaction> list = tradeGroups.getGroup(groups[groupPosition]);
        return list.get(childPosition);
    }

    @Override
    public int getChildId(int groupPosition, int childPosition) {
        Transaction tx = getChild(groupPosition, childPosition);
        // The child id is the icon resource for the transaction, so children of the same kind
        // share an id.
        return iconForTransaction(tx);
    }

    @Override
    public CharSequence getChildText(int groupPosition, int childPosition) {
        return buildTransactionLabel(context, host.getPortfolio(), getChild(groupPosition, childPosition));
    }

    @Override
    public CharSequence getChildSubtext(int groupPosition, int childPosition) {
        Transaction tx = getChild(groupPosition, childPosition);
        return buildTransactionDescription(context, host.getPortfolio(), tx);
    }

    @Override
    public CharSequence getChildDetail(int groupPosition, int childPosition) {
        return formatCostValue(getChild(groupPosition, childPosition));
    }

    @Override
    public CharSequence getGroupTitle(int groupPosition) {

        // add info
        Portfolio portfolio = host.getPortfolio();
        // The title is null when the portfolio has no processor entry for this group's key.
        Identifier sym = getGroup(groupPosition);
        PortfolioReturnProcessor returns = findProcessorEntry(portfolio, sym);
        if(returns == null) return null;
        Position summary = returns.getSummary();
        PortfolioReport.ReportSummary result = returns.getLotResult();
        // True when the summary quantity is zero. In that case the market value, exchange rate and
        // open-position parts are left out, and only the return breakdown and any warning remain.
        boolean anyOpen = summary.getQuantity() == 0;
        // The exchange rate is added only when the position currency differs from the base
        // currency.
        boolean alsoExchange = !CurrencyType.isSameCode(portfolio.getBaseCurrency(), summary.getCurrencyCode());

        return TextUtils.concat(
                anyOpen ? "" : QuoteText.plainText(context, "Market Value: "),
                anyOpen ? "" : formatLabel(context, 1, portfolio.getBaseCurrency(), result.beginning),
                (anyOpen || !alsoExchange) ? "" : QuoteText.plainText(context, "  |  "),
                (anyOpen || !alsoExchange) ? "" : formatExchangeRate(context, 1, "", summary.getLastExchangeRate()),
                anyOpen ? "" : QuoteText.plainText(context, "\nOpen Position: "),
                anyOpen ? "" : buildPriceLine(context, summary, false),
                anyOpen ? "" : QuoteText.plainText(context, "  |  "),
                anyOpen ? "" : PortfolioItemEditor.formatPriceWithCurrency(context, 1, summary.getLastPriceInBase(false), (summary.getCurrencyCode() == null ?  "" : summary.getCurrencyCode())),
                buildReturnBreakdown(result, portfolio.getBaseCurrency(), false, !anyOpen),
                (returns.getErrors().size() == 0) ? "" : warningText(context, "Warnings found"));
    }

    @Override
    public CharSequence getGroupSubtext(int groupPosition, int childPosition) {
        // Formats the child at childPosition, so childPosition must be valid for that group.
        return formatMarketValue(getChild(groupPosition, childPosition));
    }

    @Override
    public CharSequence getGroupDescription(int groupPosition) {
        Identifier sym = getGroup(groupPosition);
        String name = findAttribute(host.getPortfolio(), sym);
        // Falls back to the raw id when no attribute name is found.
        return(name == null) ? sym.getId() : name;
    }

    @Override
    public CharSequence getFooterText(int groupPosition)
    {
        // add info
        Portfolio portfolio = host.getPortfolio();
        Identifier sym = getGroup(groupPosition);
        PortfolioReturnProcessor returns = findProcessorEntry(portfolio, sym);
        if(returns == null) return null;
        PortfolioReport.ReportSummary result = returns.getLotResult();
        // A NaN or infinite annualised return hides its line and the p.a. suffix, and anyRate does
        // the same for the total return. Rates are fractions shown times 100, so a total return of
        // 0.05 is formatted as a change of 5.0.
        boolean anyDate = DoubleType.isNaNOrInfinite(result.annualizedReturn);
        boolean anyRate = DoubleType.isNaNOrInfinite(result.totalReturn);

        return TextUtils.concat(
            QuoteText.sizedSpan(context, QuoteText.formatVolume(result.total), R.attr.textColorPrimary, 1),
            QuoteText.sizedSpan(context, StringType.isBlank(portfolio.getBaseCurrency()) ? "" : "  " + portfolio.getBaseCurrency(), R.attr.textColorDark, 0.8f),
            anyRate ? "" : QuoteText.plainText(context, "\n"),
            anyRate ? "" : QuoteText.signedSizedText(context, QuoteText.formatChange(result.totalReturn * 100), result.totalReturn < 0, 0.8f),
            anyDate ? "" : QuoteText.plainText(context, "\n"),
            anyDate ? "" : QuoteText.signedSizedText(context, QuoteText.formatChange(result.annualizedReturn * 100), result.annualizedReturn < 0, 0.8f),
            anyDate ? "" : QuoteText.sizedSpan(context, " p.a.", R.attr.textColorDark, 0.8f));
    }

    @Override
    public Identifier getGroup(int groupPosition) {
        return groups[groupPosition];
    }

    @Override
    public int getGroupCount()
    {
        return groups.length;
    }
    
    @Override
    public Identifier[] availableKinds() {
        return visibleFilters;
    }

    @Override
    public void onItemBound(Object entry) {
        PortfolioEditorDialogs.showSecurityDetailsFor(this, castTransaction(entry));
    }

    @Override
    public void onItemUnbound(Object entry) {
        // Unbinding runs the same details call as binding.
        onItemBound(entry);
    }

    @Override
    public void setItemChecked(Object entry, boolean isChecked) {
        if(host.getMenu() == null)
            return;

        // The delete action is shown while at least one item is selected in the adapter.
        host.getMenu().findItem(R.id.action_delete_items).setVisible(host.getAdapter().selected.size() != 0);
    }

    @Override
    public boolean canSelectItem(Object entry, boolean newState) {
        // Selection is refused for every item.
        return false;
    }

    @Override
    public void onKindChanged(Identifier newKind) {

        // initialize the new custom filter
        Identifier modified = new Identifier(newKind.getId(), newKind.getGroup(), newKind.getId());
        // Rebuilt from filters on each call, so at most one custom entry exists, at index 3. The
        // picker entry uses the id as its label, while customFilter keeps the kind exactly as
        // passed.
        visibleFilters = (Identifier[]) ArrayDataType.insert(filters, modified, filters.length);
        customFilter = newKind;

        // update the view
        onKindSelected(newKind);
    }

    @Override
    public void onKindSelected(Identifier id) {
        currentFilter = id;
        // The key depends on kind, so each editor kind keeps its own saved filter. A null id saves
        // the first visible filter, which is ALL.
        String key = "PORTFOLIO_EDITOR_TRADES_" + (kind.getId());
        String def = id == null ? (visibleFilters[0]).toKey() : id.toKey();
        AppSettings.putString(host.getContext(), key, def);
        // The reload ends in loadPortfolio, which reads the saved key back and does not use
        // currentFilter.
        host.reloadAsync();
    }

    @Override
    public void setItemSelected(Object entry, boolean isChecked) {
        setItemChecked(null, isChecked);
    }

    @Override
    public void loadPortfolio(Portfolio portfolio, Handler handler) {

        // load filters from the settings
        Identifier selected = loadSavedFilter();
        // Lists the securities to group. It stays empty for ALL and for any saved id that matches
        // no branch, and either case then falls back to ALL.
        Identifier[] trades = new Identifier[0];
        boolean closed = false;

        // update display for the selected element
        if(customFilter != null && customFilter.equals(selected)) {
            // A custom filter limits grouping to that single key.
            trades = new Identifier[] { customFilter };
        }
        // OPEN and CLOSED both pass every security; only the closed flag given to
        // groupTransactions tells them apart.
        if(visibleFilters[1].equals(selected)) {
            trades =  portfolio.getSecurityArray();
        }
        if(visibleFilters[2].equals(selected)) {
            trades =  portfolio.getSecurityArray();
            closed = true;
        }
        if(trades.length == 0)
            selected = filters[0];

        // The grouping is built here without touching the adapter fields, which change only when
        // the posted Runnable runs.
        TransactionGrouping temp2 = portfolio.getOrCreateTransactions().groupTransactions(closed, trades);
        List<Identifier> temp3 = temp2.getKeys();
        Identifier[] temp4 = temp3.toArray(new Identifier[temp3.size()]);

        // initialize marked filter -- first index is always ALL
        selected = (trades.length == 0) ? filters[0] : selected;
        // sortGroups orders the grouping itself, while the key array copied above is sorted
        // separately by name with compareFilters.
        temp2.sortGroups(true);

        // sort the groups
        Arrays.sort(temp4, this::compareFilters);

        // notify on completion
        final TransactionGrouping temp5 = temp2;
        // Copied into final locals so the posted lambda can capture them.
        final Identifier temp6 = selected;
        final Identifier[] temp7 = temp4;
        handler.post(() -> applyFilterState(temp6, temp5, temp7));
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void createOptionsMenu(Menu menu, MenuInflater inflater) {
        // inflate the items
        inflater.inflate(2131623948, menu);
        // The second menu is inflated into this item's submenu only when the item has one.
        MenuItem item = menu.findItem(2131296559);
        // fill the submenu, if present
        if(item.getSubMenu() != null)
            inflater.inflate(2131623951, item.getSubMenu());
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item)
    {
        Portfolio portfolio = host.getPortfolio();
        PortfolioEditorFragment.EditorItemAdapter adapter = host.getAdapter();
        // Shared actions are tried first, with customFilter as parent and a forced refresh as
        // callback; only ids it does not handle reach the switch.
        if(handleMenuAction(host.getContext(), item.getItemId(), portfolio, customFilter, this::reloadOnUpdate))
            return true;

        switch(item.getItemId())
        {
            case R.id.action_delete_items:
                if(portfolio != null && adapter != null) {
                    try
                    {
                        // Removes transactions by each selected item's identifier. A failure
                        // midway keeps the earlier removals and shows the message in an alert.
                        for(Object o : adapter.getSelectedItems()) {
                            portfolio.getOrCreateTransactions().removeSecurities(castTransaction(o).getIdentifier());
                        }
                        refreshLater(true);
                        item.setVisible(false);
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                        UiHelper.showAlert(this.context, "Error", t.getMessage());
                    }
                }
                return true;
            // Corporate actions need the analytics host, and reloadOnActions runs only if that
            // processing completes.
            case 2131296574:
                processCorporateActions(this::reloadOnActions);
                return true;
            case 2131296580:
                PortfolioEditorDialogs.showPortfolioEditor(this.context, portfolio, "Edit Portfolio", this::reloadOnDelete);
                return true;
            case 2131296581:
                PortfolioEditorDialogs.showExchangeRates(this.context, portfolio, this::reloadOnRefresh);
                return true;
            case 2131296582:
                PortfolioEditorDialogs.showSecurityPicker(this.context, portfolio, this::reloadOnSave);
                return true;
        }

        return false;
    }

    /**
     * Returns the built-in instance when the stored key equals one, so the equals checks in
     * loadPortfolio match. Any other key, such as a custom security id, comes back as parsed. A
     * read or parse error falls back to the first visible filter, ALL.
     */
    public Identifier loadSavedFilter() {
        try
        {
            String key = "PORTFOLIO_EDITOR_TRADES_" + (kind.getId());
            String fallback = (visibleFilters[0]).toKey();
            String data = AppSettings.getString(host.getContext(), key, fallback);
            Identifier id = new Identifier(data);
            for(Identifier f : filters)
                if(f.equals(id))
                    return f;
            return id;
        }
        catch(Exception e) {
            e.printStackTrace();
            return visibleFilters[0];
        }
    }

    //endregion

    //region Construction

    public TradesEditorModel(PortfolioEditorFragment editor) {
        super(tradesType, editor);
        // Item refresh is switched off for this editor; summary refresh is set on each load by
        // applyFilterState.
        super.host.refreshItems = false;
    }

    //endregion
}
