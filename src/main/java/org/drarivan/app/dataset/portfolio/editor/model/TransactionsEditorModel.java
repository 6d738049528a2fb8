/*
 * Drives the transactions view of the portfolio editor, listing transactions in monthly buckets
 * filtered by account. loadPortfolio reads the saved account from AppSettings and buckets that
 * account's transactions by month. It then builds the account filter list with an icon per entry
 * and posts everything to the handler, where applyAccountState replaces the fields and refreshes
 * the list. The list-adapter methods index dates by group position to reach each month's
 * transactions. onKindSelected saves a new account choice and then asks the host to reload.
 */
package org.drarivan.app.dataset.portfolio.editor.model;

import app.model.Identifier;

import time.DateUtils;

import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import lib.drarivan.datastructure.datatype.ArrayDataType;
import lib.drarivan.platform.portfolio.Accounts;
import lib.drarivan.platform.portfolio.Portfolio;
import lib.drarivan.platform.portfolio.Transaction;
import lib.drarivan.platform.portfolio.TransactionCollection.TransactionGrouping;

import org.drarivan.app.AppSettings;
import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.QuoteText;
import org.drarivan.app.dataset.portfolio.editor.PortfolioEditorDialogs;
import org.drarivan.app.dataset.portfolio.editor.PortfolioEditorFragment;

@SuppressWarnings("Convert2Diamond")
public class TransactionsEditorModel extends PortfolioItemEditor {

    //region Properties

    public static Identifier transactionsType = new Identifier("TRANSACTIONS", "EDITOR", "Transactions");

    /**
     * Monthly buckets keyed by the Date values held in dates.
     */
    private TransactionGrouping transactionGroups = new TransactionGrouping();
    /**
     * Month keys in display order; list group positions index this array.
     */
    private Date[] dates = new Date[0];
    private Identifier[] accountFilters = new Identifier[0];
    /**
     * Parallel to accountFilters: icon i belongs to filter i.
     */
    private int[] accountIcons = new int[0];
    /**
     * allAccounts is static, so it is already set when this instance field is initialised, even
     * though it is declared below.
     */
    private Identifier selectedAccount = allAccounts;

    public static Identifier allAccounts = new Identifier("ALL", "ACCOUNT", "All Accounts");

    //endregion

    //region Utility

    private void applyAccountState(Identifier[] accounts, int[] accountIcons, Identifier[] accountFilters, TransactionGrouping transactionGroups, Date[] dates) {
        // initialize marked filter -- first index is always ALL
        this.selectedAccount = (accounts.length == 0) ? allAccounts : accounts[0];
        this.accountIcons = accountIcons;
        this.accountFilters = accountFilters;
        this.transactionGroups = transactionGroups;
        this.dates = dates;
        // Runs after every field is replaced, so the refresh reads the new dates and groups
        // together.
        host.getListView().refresh();
    }

    //endregion

    //region PortfolioItemEditor Implementation

    @Override
    public Identifier defaultKind() {
        // Reflects the account applied by the last load, which can differ from what onKindSelected
        // has just stored until the reload ends.
        return selectedAccount;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // One child per transaction in the month; the footer shows the same number.
        List<Transaction> txGroup = transactionGroups.getGroup(dates[groupPosition]);
        return txGroup.size();
    }

    @Override
    public Transaction getChild(int groupPosition, int childPosition) {
        List<Transaction> list = transactionGroups.getGroup(dates[groupPosition]);
        return list.get(childPosition);
    }

    @Override
    public int getChildId(int groupPosition, int childPosition) {
        Transaction tx = getChild(groupPosition, childPosition);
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
        // Months have no title line.
        return null;
    }

    @Override
    public CharSequence getGroupSubtext(int groupPosition, int childPosition) {
        return formatMarketValue(getChild(groupPosition, childPosition));
    }

    @Override
    public CharSequence getGroupDescription(int groupPosition) {
        Date month = getGroup(groupPosition);
        // The month is zero-padded to two digits: 3 prints as 03 and 11 as 11.
        int m = DateUtils.getMonth(month), y = DateUtils.getYear(month);
        return TextUtils.concat(
            QuoteText.sizedSpan(context, "" + y, R.attr.colorHighlightText, 1.25f),
            QuoteText.sizedSpan(context, " / ", R.attr.textColorDark, 1.25f),
            QuoteText.sizedSpan(context, (m < 10) ? ("0" + m) : ("" + m), R.attr.colorHighlightText, 1.25f)
        );
    }

    @Override
    public CharSequence getFooterText(int groupPosition)
    {
        // add month info
        return QuoteText.plainText(context, "" + (getChildrenCount(groupPosition)) );
    }

    @Override
    public Date getGroup(int groupPosition) {
        return dates[groupPosition];
    }

    @Override
    public int getGroupCount()
    {
        return dates.length;
    }
    
    @Override
    public Identifier[] availableKinds() {
        return accountFilters;
    }

    @Override
    public int[] getKindIcons() {
        // One drawable resource id per filter. Index 0 (All) is always 0, no icon.
        return accountIcons; 
    }

    @Override
    public void onItemBound(Object entry) {
        PortfolioEditorDialogs.showSecurityDetailsFor(this, castTransaction(entry));
    }

    @Override
    public void onItemUnbound(Object entry) {
        onItemBound(entry);
    }

    @Override
    public void setItemChecked(Object entry, boolean isChecked) {
        if(host.getMenu() == null)
            return;

        // Delete is visible while the adapter holds at least one selected item.
        host.getMenu().findItem(R.id.action_delete).setVisible(host.getAdapter().selected.size() != 0);
    }

    @Override
    public boolean canSelectItem(Object entry, boolean newState) {
        return false;
    }

    @Override
    public void onKindSelected(Identifier id) {
        selectedAccount = id;
        String key = "PORTFOLIO_EDITOR_TX_" + (kind.getId());
        // The key is per kind, and a null id stores the All key.
        String def = (id == null) ? allAccounts.toKey() : id.toKey();
        AppSettings.putString(host.getContext(), key, def);
        host.reloadAsync();
    }

    @Override
    public void setItemSelected(Object entry, boolean isChecked) {
    }

    @Override
    public void loadPortfolio(Portfolio portfolio, Handler h) {

        // load filter 
        Accounts.Account selected = portfolio.getOrCreateAccounts().findAccount(loadSavedAccount());
        // When findAccount finds no account for the saved key, accounts is empty, and
        // applyAccountState then selects All.
        Identifier[] accounts =  (selected != null) ? new Identifier[] { selected.toEntity() } : new Identifier[0];

        // update display for the selected element
        final TransactionGrouping temp2 = portfolio.getOrCreateTransactions().bucketMonthly(accounts);
        List<Date> temp3 = temp2.getKeys();
        // Reverses the key order returned by bucketMonthly before it becomes the group order.
        Collections.reverse(temp3);
        final Date[] temp4 = temp3.toArray(new Date[temp3.size()]);

        // All is inserted at index 0 ahead of the accounts, so each filter index is one above its
        // position in the account list.
        final Identifier[] temp5 =  (Identifier[]) ArrayDataType.insert(Accounts.toEntities(portfolio.getOrCreateAccounts().getAccountsOfTypes()), allAccounts, 0);

        // pick the icon for each filter
        final int[] icons = new int[temp5.length];
        // The loop starts at 1, so All keeps 0 (no icon). Each icon comes from iconForBalance for
        // that account.
        for(int i = 1; i < temp5.length; ++i)
        {
            icons[i] = iconForBalance(portfolio.getOrCreateAccounts().findAccount(temp5[i]), true);
        }

        // sort the groups
        temp2.sortGroups(true);

        // notify on completion
        h.post(() -> applyAccountState(accounts, icons, temp5, temp2, temp4));
    }

    @Override
    public void onRefresh() { }

    @Override
    public void createOptionsMenu(Menu menu, MenuInflater inflater) {
        // inflate the items
        inflater.inflate(R.menu.menu_transaction_group_ma, menu);
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item)
    {
        Portfolio portfolio = host.getPortfolio();
        PortfolioEditorFragment.EditorItemAdapter adapter = host.getAdapter();
        switch(item.getItemId())
        {
            case R.id.action_delete:
                // The try also covers the null checks. Any Throwable is shown in an alert, and the
                // item is still reported as handled.
                try
                {
                    if(portfolio != null && adapter != null) {
                        for(Object o : adapter.getSelectedItems()) {
                            portfolio.getOrCreateTransactions().removeSecurities(castTransaction(o).getIdentifier());
                        }
                        // This path asks the host for a full update and then a reload, whereas
                        // trade deletion uses refreshLater.
                        host.requestFullUpdate();
                        host.reloadAsync();
                        item.setVisible(false);
                    }
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                    UiHelper.showAlert(this.context, "Error", t.getMessage());
                }
                return true;
        }

        return false;
    }

    public Identifier loadSavedAccount() {
        try
        {
            String key = "PORTFOLIO_EDITOR_TX_" + (kind.getId());
            String fallback = allAccounts.toKey();
            String data = AppSettings.getString(host.getContext(), key, fallback);
            // The stored key is returned as parsed, with no check against known accounts;
            // loadPortfolio resolves it through findAccount.
            Identifier id = new Identifier(data);
            return id;
        }
        catch(Exception e) {
            e.printStackTrace();
            return allAccounts;
        }
    }

    //endregion

    //region Construction

    public TransactionsEditorModel(PortfolioEditorFragment editor) {
        super(transactionsType, editor);
        super.host.refreshItems = false;
        // Summary refresh is switched on here, and this editor does not change it later.
        super.host.refreshSummary = true;
    }

    //endregion
}
