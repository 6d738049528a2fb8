/*
 * Shows one portfolio as a single expandable group whose children are its positions, and routes
 * list, toolbar, menu and floating-button actions to editors, charts and analytics screens.
 * Loading runs on a background thread: reload starts loadPortfolio, which loads the portfolio
 * through the activity-scoped PortfolioRepository, wraps its positions so source and series
 * updates call refreshAsync, and posts onPortfolioLoaded to the UI handler. Most edits end in
 * refreshUi or refreshWithCallback, which either recomputes the balance on a worker thread or
 * posts applyPortfolioUpdate directly. Both paths then start the debounced historical-price fetch
 * in scheduleRefresh. The inner PortfolioAdapter reads the fragment's portfolio field directly,
 * and isVisible, set on resume and cleared on pause, decides whether list redraws happen.
 */
package org.drarivan.app.dataset.portfolio;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.datasource.resource.Watchlist;
import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistEntry;
import lib.drarivan.datastructure.datatype.StringType;

import lib.drarivan.platform.portfolio.Portfolio;
import lib.drarivan.platform.portfolio.CurrencyRates;
import lib.drarivan.platform.portfolio.Position;
import lib.drarivan.platform.portfolio.SecurityCollection;

import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.MainApplication;
import org.drarivan.app.R;
import org.drarivan.app.charting.ChartingActivity;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.QuoteText;
import org.drarivan.app.components.chart.ChartViewModel;
import org.drarivan.app.components.data.ExpandableListPanel;
import org.drarivan.app.components.data.TableModel;
import org.drarivan.app.components.ui.ViewPagerContentManager;
import org.drarivan.app.dataset.DatasetListFragment;
import org.drarivan.app.dataset.DatasetToolbarController;
import org.drarivan.app.dataset.analytics.PortfolioAnalyticsActivity;
import org.drarivan.app.dataset.overview.DatasetOverviewActivity;
import app.model.Identifier;
import org.drarivan.app.dataset.portfolio.editor.PortfolioEditorActivity;
import org.drarivan.app.dataset.portfolio.editor.PortfolioEditorDialogs;
import org.drarivan.app.dataset.portfolio.editor.model.PortfolioItemEditor;
import org.drarivan.app.dataset.portfolio.editor.model.TradesEditorModel;
import org.drarivan.app.notes.NotesManagerFragment;
import org.drarivan.app.statistics.StatisticsUtils;

/**
 * The fields below are read and written from the UI thread, the loader and balance threads, and
 * the timer thread, which is why many entry points are synchronized or hop back through uiHandler.
 */
public class PortfolioFragment extends Fragment implements ExpandableListPanel.ItemListener, SwipeRefreshLayout.OnRefreshListener, StatisticsUtils.SeriesProvider, ViewPagerContentManager.TabHolder {
    private Handler uiHandler;
    /**
     * Cleared in onPause and set again in onResume and onCreateView; redraws requested while it is
     * false are skipped.
     */
    private boolean isVisible;
    private ExpandableListPanel dataView;
    private PortfolioAdapter adapter;
    private StatisticsUtils.ResultListener statisticsListener;
    private ViewPagerContentManager.UserVisibilityListener pagerManager;
    private DatasetToolbarController selectionController;
    /**
     * Controls whether onPause saves the balance. It is cleared while the delete-portfolio dialog
     * is open and restored only when the user cancels.
     */
    private boolean refreshOnResume;
    private PortfolioRepository viewModel;
    private Portfolio portfolio;
    /**
     * Holds the thread returned by saveAsync, so loadBalance can tell whether a save is still
     * running.
     */
    private Thread balanceThread;
    /**
     * Lets reload drop a request while a previous load is still alive.
     */
    private Thread loadThread;
    /**
     * Replaced on every scheduleRefresh call and cancelled in onDestroy.
     */
    private Timer refreshTimer;

    // Fetch the price history one second after the last request and refresh the list when done
    private void scheduleRefresh(){
        try {
            // Cancelling the previous timer discards its pending task, so the fetch is debounced.
            // Three calls within one second produce a single fetch, one second after the last
            // call.
            if (refreshTimer != null) refreshTimer.cancel();
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // The field is read when the task fires on the timer thread, not when it
                        // is scheduled, so a portfolio loaded in between is used.
                        if (portfolio != null)
                            portfolio.fetchHistoricalPrices(new CurrencyRates.UpdateListener() {
                                @Override
                                public void onError(Exception ex) {
                                    ex.printStackTrace();
                                }
                                @Override
                                public void onComplete() {
                                    // The completion callback is not assumed to arrive on the UI
                                    // thread, so the list refresh is posted to uiHandler first.
                                    uiHandler.post(() -> refreshDataView());
                                }

                                private void refreshDataView(){
                                    // A fetch that finishes while the fragment is paused changes
                                    // no views.
                                    if (isVisible) dataView.scheduleRefresh(true, true);
                                }
                            });
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            },1000);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Stores the identifier under the "PORTFOLIO" key that getPortfolioId reads back. Because it
     * is kept in the fragment arguments, it is still there after the fragment is recreated.
     */
    public static PortfolioFragment newInstance(Identifier id){
        PortfolioFragment fragment = new PortfolioFragment();
        Bundle b = new Bundle();
        UiHelper.putItemToBundle(b,"PORTFOLIO",id);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * The host activity is used as the statistics and pager listener only if it implements those
     * interfaces. Otherwise the fields stay null and are passed on as null to the toolbar
     * controller and copy action.
     */
    @Override
    public void onAttach(Context ctx){
        super.onAttach(ctx);
        if (ctx instanceof StatisticsUtils.ResultListener) statisticsListener = (StatisticsUtils.ResultListener) ctx;
        if (ctx instanceof ViewPagerContentManager.UserVisibilityListener) pagerManager = (ViewPagerContentManager.UserVisibilityListener) ctx;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * every posted UI update relies on that.
     */
    public PortfolioFragment(){
        uiHandler = new Handler();
        isVisible = true;
        refreshOnResume = true;
        balanceThread = null;
        loadThread = null;
        refreshTimer = null;
    }

    /**
     * Starts a background load with a balance update and asks the application to reload its data.
     * The swipe spinner is stopped at once, without waiting for the load; the panel's own progress
     * bar shows the load instead.
     */
    @Override
    public synchronized void onRefresh (){
        reload(true);
        ((MainApplication) requireContext().getApplicationContext()).reloadData();
        dataView.getRefreshLayout().setRefreshing(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.menu_portfolio,menu);
        // Plain portfolios show only "add". Portfolios that track transactions show cash,
        // transactions and the analytics tab instead. Before the portfolio is loaded, every item
        // keeps the visibility from the menu resource.
        if (portfolio!=null){
            menu.findItem(R.id.menu_portfolio_add).setVisible(!portfolio.isTrackTransactions());
            menu.findItem(R.id.menu_portfolio_cash).setVisible(portfolio.isTrackTransactions());
            menu.findItem(R.id.menu_portfolio_transactions).setVisible(portfolio.isTrackTransactions());
            menu.findItem(R.id.menu_portfolio_analytics_tab).setVisible(portfolio.isTrackTransactions());
        }
        MenuItem item = menu.findItem(R.id.menu_portfolio_cash);
        // The trades menu is inflated into the cash submenu, and its add and remove entries are
        // forced visible.
        if (item.getSubMenu()!=null) inflater.inflate(R.menu.menu_trades,item.getSubMenu());
        item.getSubMenu().findItem(R.id.menu_trades_add).setVisible(true);
        item.getSubMenu().findItem(R.id.menu_trades_remove).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds the list panel and the adapter; the adapter needs an attached context. On any
     * exception an empty FrameLayout is returned, so the fragment still has a view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        try {
            isVisible = true;
            // The repository is scoped to the activity, so every portfolio tab in the same
            // activity shares one instance.
            viewModel = new ViewModelProvider(requireActivity()).get(PortfolioRepository.class);
            dataView = new ExpandableListPanel(requireContext());
            dataView.setData(adapter = new PortfolioAdapter(this),this);
            dataView.setItemEditable(true);
            dataView.setItemsSelectable(true);
            dataView.setGroupsSelectable(true);
            dataView.getRefreshLayout().setOnRefreshListener(this);
            dataView.setListener(this);
            dataView.setShowItemsCount(false);
            dataView.initGroupClickListener();
            setHasOptionsMenu(true);
            dataView.setFloatingButton(R.drawable.ic_add_white_24dp,(view)->onFabClick(view));

            // The controller takes its selection from the adapter's checked entries and gets an
            // empty array before the adapter exists.
            selectionController = new DatasetToolbarController(dataView, new DatasetToolbarController.SelectionProvider() {
                @Override
                public Identifier[] getSelectedDatasets() {
                    return adapter == null ? new Identifier[0] : adapter.getSelectedKeys();
                }

                @Override
                public void reload() {
                    if (adapter!=null) PortfolioFragment.this.reload(true);
                }
            });
            selectionController.addCustomButton((view)->onAddItemClick(view));
            selectionController.attachChart(getChildFragmentManager(),this, statisticsListener);
            selectionController.addWatchlistButton(null);
            selectionController.addParametersButton(pagerManager);
            selectionController.addExportButtons();
            selectionController.addDeleteButton((view)->onDeleteClick(view));

            // Must run after selectionController is assigned; before that, refreshToolbar does
            // nothing.
            refreshToolbar();
            return dataView;
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return new FrameLayout(requireContext());
    }

    /**
     * Throws when the fragment was not created through newInstance, because only then are
     * arguments present.
     */
    public Identifier getPortfolioId(){
        if (getArguments()==null) throw new IllegalArgumentException("Portfolio-ID is not defined.");
        return UiHelper.readItemFromBundle(getArguments(),"PORTFOLIO");
    }

    /**
     * The trade-menu handler gets the first chance at every item. If it reports a change, the
     * balance is recomputed and the item is consumed. Cases that break out of the switch (copy,
     * cash) still return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean changed = TradesEditorModel.handleMenuItem(requireContext(), item, portfolio, (c)->ignore(c));
        if (changed){
            refreshUi(true, true);
            return true;
        }
        switch (item.getItemId()){
            case R.id.menu_portfolio_sort:{
                try {
                    showSortDialog();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                return true;
            }
            case R.id.menu_portfolio_copy: {
                if (portfolio!=null) PortfolioActions.copyPortfolio(requireActivity(), pagerManager, portfolio);
                break;
            }
            case R.id.menu_portfolio_edit: {
                if (portfolio!=null) editPortfolio(portfolio);
                return true;
            }
            case R.id.menu_portfolio_clear: {
                // While the confirmation is open, onPause does not save. After a confirmed delete
                // the flag stays false, so pausing later does not save the removed portfolio
                // again.
                refreshOnResume = false;
                if (portfolio!=null) UiHelper.showOkCancelDialog(requireContext(), "Delete Portfolio?", null, new UiHelper.ConfirmCallback() {
                    @Override
                    public void onResult(boolean value){
                        try{
                            if (!value) refreshOnResume = true;
                            else {
                                viewModel.removeSettings(portfolio.getIdentifier());
                                reloadAsync();
                            }
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });
                return true;
            }
            case R.id.menu_portfolio_cash:{
                break;
            }
            case R.id.menu_portfolio_analytics:{
                // Each analytics and transactions screen is opened from the callback of a balance
                // refresh. With refreshBalance true, the callback is handed on to loadBalance, so
                // the screen opens once the recalculation has gone through that save step.
                if (portfolio!=null) refreshWithCallback(false, true, false, (c)->openAnalytics(c));
                return true;
            }
            case R.id.menu_portfolio_transactions:{
                if (portfolio!=null) refreshWithCallback(false, true, false, (c)->openTransactions(c));
                return true;
            }
            case R.id.menu_portfolio_analytics_tab:{
                if (portfolio!=null) refreshWithCallback(false, true, false, (c)->openAnalyticsTab(c));
                return true;
            }
            case R.id.menu_portfolio_add:{
                if (portfolio!=null) showItemPicker(portfolio);
                return true;
            }
            case R.id.menu_portfolio_select_all: {
                try{
                    // setRowChecked marks every position and the group as checked, then redraws.
                    adapter.setRowChecked(0, true);
                    refreshToolbar();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                return true;
            }
            case R.id.menu_portfolio_notes: {

                // Notes are keyed by the "PORTFOLIO" type and this fragment's identifier.
                NotesManagerFragment.NotesActivity.startNotesActivity(requireActivity(), "PORTFOLIO", getPortfolioId());
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Every call passes true, so applyPortfolioUpdate receives true as its reorder flag and
     * invalidates the options menu when attached. The UI update is posted before the debounced
     * price fetch is scheduled.
     */
    private synchronized void postRefresh(final boolean reloadBalance, final PortfolioEditorDialogs.PortfolioCallback callback){
        uiHandler.post(()->applyPortfolioUpdate(callback, reloadBalance));
        scheduleRefresh();
    }

    /**
     * No-op callback for the trade-menu handler, because the refresh that follows a change is done
     * by refreshUi.
     */
    private static void ignore(Portfolio portfolio){}
    
    /**
     * This method and the other open* handlers below use the portfolio field and ignore their
     * parameter.
     */
    private void openAnalytics(Portfolio newPortfolio){
        PortfolioAnalyticsActivity.start(requireActivity(), portfolio.getIdentifier());
    }

    private void openAnalyticsTab(Portfolio newPortfolio){
        PortfolioAnalyticsActivity.startWithTab(requireContext(), portfolio.getIdentifier(), 0, true);
    }

    private void openTransactions(Portfolio newPortfolio){
        PortfolioEditorActivity.startWithAction(requireContext(), portfolio.getIdentifier(), "ACTION_GOTO_TX", null);
    }

    @Override
    public Identifier getTabInfo(){
        return getPortfolioId();
    }

    /**
     * Saves the balance on pause unless the delete dialog has suppressed it.
     */
    @Override
    public void onPause(){
        super.onPause();
        isVisible  = false;
        if (refreshOnResume) loadBalance(true, null);
    }

    /**
     * Reloads without a balance update. If a load started elsewhere is still running, this request
     * is dropped by reload's guard.
     */
    @Override
    public void onResume(){
        super.onResume();
        isVisible  = true;
        reload(false);
    }

    /**
     * Cancelling the timer stops a pending debounced fetch from firing after destruction.
     */
    @Override
    public void onDestroy(){
        if (refreshTimer != null) refreshTimer.cancel();
        super.onDestroy();
    }

    @Override
    public Fragment getFragment (){
        return this;
    }

    /**
     * Reload from the pager interface, without a balance update.
     */
    @Override
    public void reload(){
        reload(false);
    }

    // ************************************************************************************
    // Load the portfolio for the given portfolio-ID in a background thread. Updates of the
    // position sources refresh the view.
    // ************************************************************************************
    public synchronized void reload(final boolean refreshSource){
        // Together with synchronized, this check allows at most one loader thread from this
        // method. A call made during a running load is dropped, not queued, so its refreshSource
        // value is lost. The flag reaches loadPortfolio as updateBalance.
        if (loadThread!=null && loadThread.isAlive()) return;
        loadThread = new Thread(()->loadPortfolio(refreshSource));
        loadThread.start();
    }

    /**
     * Series updates and source updates both end in refreshAsync, which posts to the UI handler
     * and so can be called from any thread.
     */
    private void onSeriesChanged(final WatchlistEntry entry){
        refreshAsync();
    }

    /**
     * Does not assign the field. It only wraps the positions so series changes call
     * onSeriesChanged, and returns its argument unchanged. It does nothing when the portfolio or
     * the view model is null.
     */
    public synchronized Portfolio setPortfolio(Portfolio portfolio){
        if (portfolio!=null && viewModel!=null) viewModel.wrapPositions(portfolio, (entry)->onSeriesChanged(entry));
        return portfolio;
    }

    private void onSourceUpdated(WatchlistEntry entry){
        refreshAsync();
    }

    /**
     * Runs on the UI thread, and this is the only place the portfolio field is assigned. With
     * updateBalance false, refreshWithCallback goes straight to postRefresh; with true, the
     * balance is recomputed on a worker thread first.
     */
    private void onPortfolioLoaded(final Portfolio portfolio, boolean updateBalance, long startTime){
        this.portfolio = portfolio;
        dataView.refresh();
        refreshWithCallback(updateBalance, false, false, null);
        System.out.println("###> Portfolio loaded (in "+(System.currentTimeMillis()-startTime)+"ms): " + getTabInfo());
    }

    /**
     * Runs on the loader thread. Failures print the stack trace and show an alert with the
     * exception message, and the progress reset after the try also runs after a failed load.
     */
    private void loadPortfolio(final boolean updateBalance){
        try {
            dataView.setProgressBarIndeterminate(true);
            if (viewModel==null) return;
            final long startTime = System.currentTimeMillis();
            // The listener passed here fires on source updates for the loaded positions, and the
            // returned settings are cast to Portfolio.
            final Portfolio loaded = (Portfolio) viewModel.loadSettings(getPortfolioId(), (entry)->onSourceUpdated(entry));
            setPortfolio(loaded);
            // The start time travels with the posted call so the log line reports the full load
            // time in milliseconds.
            uiHandler.post(()->onPortfolioLoaded(loaded, updateBalance, startTime));
        }catch(Exception ex){
            ex.printStackTrace();
            UiHelper.showAlert(requireContext(),"Unable to load portfolio:",ex.getMessage());
        }
        dataView.setProgressBarIndeterminate(false);
    }

    /**
     * Does not load anything. It only tells the pager listener that this tab is no longer
     * user-visible.
     */
    public synchronized void reloadAsync(){
        uiHandler.post(()->hidePagerLoading());
    }

    public synchronized void refreshAsync(){
        uiHandler.post(()->refreshPortfolioUi());
    }

    /**
     * Updates prices through the repository, redraws if visible, then restarts the one-second
     * debounce. A burst of source updates therefore collapses into one historical fetch.
     */
    private void refreshPortfolioUi(){
        try {
            if (portfolio != null) PortfolioRepository.refreshPrices(portfolio);
            if (isVisible) dataView.scheduleRefresh(true, true);
            scheduleRefresh();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void hidePagerLoading(){
        if (pagerManager!=null) pagerManager.setUserVisible(false);
    }

    /**
     * If either flag is true, the balance is recomputed on a worker thread. If both are false, the
     * UI update is posted directly. Either way the debounced fetch is scheduled.
     */
    public synchronized void refreshUi(boolean synchronize, boolean refreshBalance){
        refreshWithCallback(synchronize, refreshBalance, false, null);
    }

    public void onItemChanged(Position position, boolean removed){
        refreshToolbar();
    }

    // ************************************************************************************
    // Recalculate the portfolio positions and refresh the view
    // ************************************************************************************
    private void reloadBalance(boolean refreshPortfolio, final PortfolioEditorDialogs.PortfolioCallback callback){
        // Runs on the worker thread started by refreshWithCallback. createProcessor is called
        // before the UI update is posted, and onBalanceUpdated becomes the callback that
        // applyPortfolioUpdate runs on the UI thread after refreshPositions.
        try {
            long startTime = System.currentTimeMillis();
            dataView.setProgressBarIndeterminate(true);
            if (portfolio != null) portfolio.createProcessor(false, false);
            postRefresh(true, (portfolio)->onBalanceUpdated(startTime, refreshPortfolio, callback, portfolio));
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Logs the time since reloadBalance began. The caller's callback is forwarded only when
     * refreshPortfolio is true, and then it runs through loadBalance rather than directly.
     */
    private void onBalanceUpdated(final long startTime, final boolean refreshPortfolio, final PortfolioEditorDialogs.PortfolioCallback callback, final Portfolio portfolio){

        System.out.println("###> Portfolio balance update (in "+(System.currentTimeMillis()-startTime)+"ms): " + getTabInfo());

        if (refreshPortfolio) loadBalance(true, callback);
        dataView.setProgressBarIndeterminate(false);
    }

    /**
     * If a save is still running, no second save starts and the callback runs at once with the
     * current portfolio. For two quick edits, the second edit's callback fires immediately while
     * the first save finishes. Otherwise the new save thread is remembered.
     */
    public synchronized void loadBalance(boolean refreshPortfolio, PortfolioEditorDialogs.PortfolioCallback callback){
        if (balanceThread!=null && balanceThread.isAlive()) {
            if (callback!=null) callback.run(portfolio);
        } else balanceThread = PortfolioRepository.saveAsync(portfolio, refreshPortfolio, callback);
    }

    /**
     * Two example paths. (false, true, false, cb) goes worker thread, reloadBalance, UI-thread
     * applyPortfolioUpdate, onBalanceUpdated, then loadBalance(true, cb), so cb follows the save.
     * (false, false, false, cb) goes postRefresh, and cb runs inside applyPortfolioUpdate.
     */
    public synchronized void refreshWithCallback(boolean synchronize, final boolean refreshBalance, boolean reorder, final PortfolioEditorDialogs.PortfolioCallback callback){
        if (synchronize||refreshBalance) new Thread(()->reloadBalance(refreshBalance, callback)).start();
        else postRefresh(true, callback);
    }

    /**
     * Runs on the UI thread and needs the portfolio field set. If it is null, the exception is
     * caught and printed and the callback does not run. Positions are refreshed and wrapped again
     * before the callback, so new positions also report series changes.
     */
    private void applyPortfolioUpdate(final PortfolioEditorDialogs.PortfolioCallback callback, boolean reorder){
        try {
            portfolio.refreshPositions();
            setPortfolio(portfolio);
            if (callback!=null) callback.run(portfolio);
            if (dataView!=null && isVisible) {
                dataView.refresh();
                dataView.expandAllGroups();
                // Redraw, expansion and the delayed reload happen only while visible, so a paused
                // tab catches up when it resumes and reloads.
                dataView.scheduleDelayedReload(1000);
                refreshToolbar();
            }
            if (reorder) {
                if (getActivity()!=null) getActivity().invalidateOptionsMenu();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The list-panel callbacks below cast groups to Portfolio and children to Position, matching
     * what the adapter's getTitle and getItem return.
     */
    public void onBalanceChanged(Portfolio portfolio, boolean expanded){
        refreshToolbar();
    }

    public void onGroupEdit(Object group){
        onPortfolioAction((Portfolio) group);
    }

    public void onGroupCheckedChange(Object group, boolean changed){
        onBalanceChanged((Portfolio) group, changed);
    }

    public void onChildCheckedChange(Object child, boolean changed){
        onItemChanged((Position) child, changed);
    }

    /**
     * Editing a child opens its chart, selecting it opens the position dialog, and clicking it
     * opens the dataset overview.
     */
    public void onChildEdit(Object child){
        openChart((Position) child);
    }

    public void onChildSelected(Object child){
        openEditor((Position) child);
    }

    /**
     * Both short and long group clicks go to the same handler.
     */
    public boolean onGroupClick(Object group, boolean longClick){
        return onPortfolioLongClick((Portfolio) group, longClick);
    }

    public void onChildClick(Object child){
        openOverview((Position) child);
    }

    /**
     * Editing the group has no effect.
     */
    public void onPortfolioAction(Portfolio portfolio){
        
    }
    
    /**
     * Ignores both arguments. It recomputes the balance, then opens the detail screen from the
     * callback, and returns true so the click is consumed.
     */
    public boolean onPortfolioLongClick(Portfolio portfolio, boolean longClick){
        refreshWithCallback(false, true, false, (newPortfolio)->openPortfolioDetail(newPortfolio));
        return true;
    }

    /**
     * Portfolios that track transactions open the editor; the others open analytics for the
     * portfolio passed to the callback.
     */
    private void openPortfolioDetail(Portfolio newPortfolio){
        if (portfolio==null) return;
        if (portfolio.isTrackTransactions()){
            PortfolioEditorActivity.start(requireActivity(), portfolio.getIdentifier());
        }else{
            PortfolioAnalyticsActivity.start(requireActivity(), newPortfolio.getIdentifier());
        }
    }

    public void openChart(Position position){
        ChartingActivity.launch(requireActivity(), position.getSecurity());
    }

    public void openOverview(Position position){
        try {
            DatasetOverviewActivity.start(requireActivity(), position.getSecurity());
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Changes made in the dialog end in onEditorClosed, which recomputes the balance.
     */
    public void openEditor(Position position){
        if (portfolio!=null) PortfolioEditorDialogs.showPortfolioDetails(requireContext(), portfolio, position, (newPortfolio)->onEditorClosed(newPortfolio));
    }

    /**
     * Returns the series of the checked positions' securities for the statistics chart, so the
     * adapter must already exist.
     */
    @Override
    public DataSeries[] getSeries(){
        return ChartViewModel.collectSeriesOf(adapter.getSelectedKeys());
    }

    /**
     * Buttons are refreshed immediately. The delete-button visibility check is posted to the
     * toolbar, so it runs on a later pass of the UI loop, after refreshButtons.
     */
    public synchronized void refreshToolbar(){
        if (selectionController!=null) selectionController.refreshButtons();
        if (selectionController!=null) dataView.getToolbar().post(()->updateToolbarVisibility());
    }

    /**
     * Only ever hides the delete button, for portfolios that track transactions. Showing it is
     * left to the controller.
     */
    private void updateToolbarVisibility(){
        if (selectionController.deleteButton!=null) {
            if (portfolio != null && portfolio.isTrackTransactions()) selectionController.deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Removal goes through the repository by portfolio identifier, not through the in-memory
     * portfolio.
     */
    private void onDeleteClick(View view){
        try{
            if (adapter==null) return;
            // The checked positions go to removePositions, followed by a full balance update.
            viewModel.removePositions(getPortfolioId(),adapter.getSelectedItems());
            refreshUi(true, true);
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * The selection listener both closes the dialog and applies the choice.
     */
    public void showItemPicker(Portfolio portfolio){
        DatasetListFragment.DatasetPickerDialog picker = new DatasetListFragment.DatasetPickerDialog();
        Dialog pickerDialog = picker.createDialog(requireContext());
        picker.setSelectionListener((selection)->applyItemSelection(pickerDialog, portfolio, selection));
        pickerDialog.show();
    }

    /**
     * An empty selection only closes the dialog. Otherwise positions created from the chosen
     * identifiers are added to the given portfolio, followed by a full balance refresh.
     */
    private void applyItemSelection(Dialog pickerDialog, Portfolio portfolio, Identifier[] selection){
        try {
            pickerDialog.dismiss();
            if (selection.length == 0) return;
            if (portfolio != null){
                portfolio.addPositions(PortfolioRepository.createPositions(selection));
                refreshUi(true, true);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Accepts exactly one non-null choice. The chosen option string is stored with setName, and
     * onDataChanged later passes that name to sortPositions as the sort key. Any Throwable is
     * shown in an alert.
     */
    public void showSortDialog(){
        UiHelper.showChoiceDialog(requireContext(), "Portfolio sort by", PortfolioRepository.SORT_OPTIONS,false, new UiHelper.SelectionCallback(){
            public void onSelected(Object[] selection){
                try{
                    if (selection.length!=1) return;
                    if (selection[0]==null) return;
                    if (portfolio==null) return;
                    portfolio.setName((String) selection[0]);
                    refreshUi(true, true);
                }catch(Throwable ex){
                    ex.printStackTrace();
                    UiHelper.showAlert(requireContext(),"Error",ex.getMessage());
                }
            }
        }).show();
    }

    private void onEditorClosed(Portfolio portfolio) {
        refreshUi(true, true);
    }

    /**
     * Acts only when exactly one position is checked; any other selection count does nothing.
     */
    private void onAddItemClick(View v){
        Position[] items = adapter.getSelectedItems();
        if (items.length == 1 && portfolio != null) PortfolioEditorDialogs.showPortfolioDetails(requireContext(), portfolio, items[0],
                (newPortfolio)->onEditorDismissed(newPortfolio));
    }

    public void showFabMenu(Portfolio portfolio){
        PortfolioEditorDialogs.showPopupMenu(dataView.getFloatingActionButton(), true,
                (item)->onFabMenuItem(portfolio, item));
    }

    /**
     * Without transaction tracking the button opens the dataset picker; with tracking it opens the
     * popup of trade actions.
     */
    private void onFabClick(View v){
        if (portfolio==null) return;
        if (!portfolio.isTrackTransactions()) showItemPicker(portfolio);
        else showFabMenu(portfolio);
    }

    private void onEditorDismissed(Portfolio portfolio) {
        refreshUi(true, true);
    }

    /**
     * The handler's result is returned to the popup so it knows whether the item was handled.
     */
    private boolean onFabMenuItem(final Portfolio portfolio, MenuItem item){
        return TradesEditorModel.handleMenuItem(requireContext(), item, portfolio, (newPortfolio)->onItemEdited(newPortfolio));
    }

    private void onItemEdited(Portfolio portfolio){
        refreshUi(true, true);
    }

    // *********************************************************
    // Edit the existing portfolio. If the name was changed,
    // rename the portfolio in the repository
    // *********************************************************
    public void editPortfolio(final Portfolio portfolio){
        // The current identifier is captured before the editor opens so the old and new ids can be
        // compared afterwards.
        final String currentName = portfolio.getIdentifier().getId();
        PortfolioEditorDialogs.showPortfolioEditor(requireContext(), portfolio, "Edit Portfolio", (newPortfolio)->onPortfolioRenamed(currentName, newPortfolio));
    }

    /**
     * The comparison ignores case, so renaming "Growth" to "growth" leaves the stored settings
     * under the old id. The refresh then recomputes the balance, and the callback posts the
     * pager-visibility update.
     */
    private void onPortfolioRenamed(final String currentName, Portfolio newPortfolio){
        try {
            String newName = newPortfolio.getIdentifier().getId();
            if (!newName.equalsIgnoreCase(currentName))
                viewModel.renameSettings(newPortfolio, currentName, newName);
            refreshWithCallback(true, true, true, (portfolio)->onEditFinished(portfolio));
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void onEditFinished(Portfolio portfolio){
        reloadAsync();
    }


    /**
     * There are at most one group, the fragment's portfolio, and one child per position. getTitle
     * ignores the group index. Per-position selection lives in each entry's hasChanged flag, and
     * group selection lives in expanded.
     */
    public class PortfolioAdapter extends TableModel {

        private int itemPadding = 10;

        private int mutedColor;
        private int accentColor;

        /**
         * Set only by setRowChecked and reported as the group's checked state.
         */
        private boolean expanded = false;
        private PortfolioFragment fragment;
        private Format dateFormat;

        @Override
        public Portfolio getTitle(int groupId){
            return portfolio;
        }

        /**
         * The cast expects every position to be a PortfolioRepository.PositionEntry; any other
         * position type throws ClassCastException.
         */
        public PortfolioRepository.PositionEntry getItem(int groupId, int itemId){
            return (PortfolioRepository.PositionEntry) getTitle(groupId).getPosition(itemId);
        }

        /**
         * Applies the flag to every child and to the group, then redraws the whole panel.
         */
        @Override
        public void setRowChecked (int groupId, boolean changed){
            for (int i = 0; i<getChildCount(groupId); i++) getItem(groupId, i).hasChanged = changed;
            this.expanded = changed;
            dataView.refresh();
        }

        @Override
        public void setCellChecked(int groupId, int itemId, boolean changed){
            getItem(groupId, itemId).hasChanged = changed;
        }

        /**
         * Sorts with the portfolio name as the key, which showSortDialog replaces with the chosen
         * option.
         */
        public void onDataChanged (){
            if (portfolio!=null) PortfolioRepository.sortPositions(portfolio, portfolio.getName());
        }

        /**
         * Needs the fragment attached, because each field reads the context. The date format
         * follows the device's locale and date setting.
         */
        public PortfolioAdapter(PortfolioFragment fragment){
            this.dateFormat = DateFormat.getDateFormat(fragment.requireContext());
            // The flash colours are translucent, so the value stays readable while it flashes.
            this.accentColor = ColorUtils.setAlphaComponent(UiHelper.getThemeColor(fragment.requireContext(), R.attr.colorAccent), 0x60);
            this.mutedColor = ColorUtils.setAlphaComponent(UiHelper.getThemeColor(fragment.requireContext(), R.attr.colorPositive), 0x60);
            this.fragment = fragment;
        }

        /**
         * Scans group 0 in position order and collects the checked entries; with no portfolio the
         * result is empty.
         */
        public Position[] getSelectedItems(){
            List<Position> items = new ArrayList<>();
            for (int i=0;i<getChildCount(0);i++){
                if (getItem(0, i).hasChanged) items.add(getItem(0, i));
            }
            return (Position[]) items.toArray(new Position[items.size()]);
        }

        /**
         * Maps the checked positions to their securities, keeping the same order.
         */
        public Identifier[] getSelectedKeys (){
            Position[] selection = getSelectedItems();
            Identifier[] res = new Identifier[selection.length];
            for (int i=0;i<selection.length;i++) res[i] = selection[i].getSecurity();
            return res;
        }

        /**
         * A null portfolio gives zero children and zero groups, so the list is empty until the
         * first load finishes.
         */
        public int getChildCount(int groupId){
            return portfolio==null ? 0 : portfolio.getPositionCount();
        }

        public int getGroupCount(){
            return portfolio==null ? 0 : 1;
        }

        /**
         * The group title is a centred portfolio summary built from the current portfolio.
         */
        public TableModel.Cell getGroupTitleCell(int index){
            TableModel.Cell cell = new TableModel.Cell(PortfolioItemEditor.buildPortfolioSummary(requireContext(), portfolio, false));
            cell.alignment = Gravity.CENTER;
            cell.setColors(4, 16, 4, 16);
            return cell;
        }

        public boolean isGroupChecked(int groupId){
            return expanded;
        }

        public int getSpan(int groupId){
            return R.drawable.status_circle_icon;
        }

        public boolean isChildChecked(int groupId, int itemId){
            return getItem(groupId, itemId).hasChanged;
        }

        /**
         * Here row is the group index and col is the child index. With full names off and a
         * resource present, the symbol id is shown. Otherwise a non-blank custom name from the
         * portfolio's securities is used, falling back to the display name, which is always the
         * case when the resource is null.
         */
        public TableModel.Cell getPrimaryCell(int row, int col){
            PortfolioRepository.PositionEntry item = getItem(row, col);
            WatchlistEntry entry = item.getResource();
            String symbol;
            if (!portfolio.isShowFullNames() && entry!=null) symbol = entry.getSymbol().getId();
            else {
                SecurityCollection.Security security = entry==null ? null : portfolio.getOrCreateSecurities().getSecurity(entry.getSymbol());
                symbol = security!=null && !StringType.isBlank(security.getCustomName()) ? security.getCustomName() : item.getDisplayName();
            }
            TableModel.Cell cell = new TableModel.Cell(symbol);
            cell.width = R.attr.colorTextSecondary;
            cell.height = 2131100456;
            cell.setColors(-1, itemPadding, -1, itemPadding);
            return cell;
        }

        /**
         * Positions without a resource get an empty cell. The cell is marked selected for one
         * render after an update: fresh is cleared here, so the next render is not marked.
         */
        public TableModel.Cell getTopCell(int row, int col){
            Position position = getItem(row, col);
            WatchlistEntry entry = getItem(row, col).getResource();
            if (entry==null) return new TableModel.Cell(null);
            TableModel.Cell cell = new TableModel.Cell(QuoteText.formatLargeValue(position.getSignedLastValue()));
            cell.height = 2131100455;
            cell.width = R.attr.colorTextSecondary;
            // priceDown picks accentColor, and any other state picks the colorPositive-based
            // mutedColor; both carry the 0x60 alpha.
            cell.leftPadding = !entry.priceDown ? mutedColor : accentColor;
            cell.selected = entry.fresh;
            if (entry.fresh) entry.fresh = false;
            cell.setColors(-1, itemPadding, -1, itemPadding);
            return cell;
        }

        public TableModel.Cell getSecondaryCell(int row, int col){
            TableModel.Cell cell = new TableModel.Cell(null, ContentEnvironment.getIconResource(getItem(row,col).getSecurity()));
            cell.setColors(0, itemPadding, 0, itemPadding);
            return cell;
        }

        /**
         * exchangeIndicator decides the exchange-rate line. A USD quote in a EUR portfolio gives
         * "USD/EUR" after the rate. Equal currencies with a rate other than 1 give "", so the line
         * is shown without a pair. Equal currencies with rate 1 leave it null, and the line is
         * skipped.
         */
        public TableModel.Cell getLeftCell(int row, int col){
            PortfolioRepository.PositionEntry item = getItem(row, col);
            WatchlistEntry entry = item.getResource();
            if (entry==null) return new TableModel.Cell(null);
            Date quoteDate = item.getLastExchangeRateDate();
            String exchangeIndicator = null;
            String quoteCurrency =  item.getCurrencyCode();
            String portfolioBaseCurrency = portfolio.getBaseCurrency();

            if (portfolioBaseCurrency!=null && quoteCurrency!=null && !portfolioBaseCurrency.equalsIgnoreCase(quoteCurrency)){
                exchangeIndicator =  quoteCurrency+"/"+portfolioBaseCurrency;
            }
            if (exchangeIndicator==null && item.getExchangeRate()!=1) exchangeIndicator = "";

            Double changePercent = entry.changePercent;
            int changeDirection = changePercent==null ? 1 : changePercent<0.0 ?  -1 : changePercent==0.0 ? 0 : 1;
            Context ctx = requireContext();
            // The pieces are joined in order: quantity and price, the optional rate date, "XR" and
            // pair, the quote line, extended-hours text, and the position details.
            TableModel.Cell cell = new TableModel.Cell(TextUtils.concat(
                    PortfolioItemEditor.buildQuantityPrice(ctx, item, 1f, true),
                        QuoteText.plainText(ctx,  (exchangeIndicator ==null ? "" : ("\n"+(quoteDate==null ? "-" : Watchlist.WatchlistEntry.formatDate(quoteDate))))),
                        QuoteText.plainText(ctx,  (exchangeIndicator ==null ? "" : "  |  XR: ")),
                        QuoteText.resourceStyledSpan(ctx,  (exchangeIndicator ==null ? "" : QuoteText.formatLargeValue(item.getExchangeRate())), R.attr.colorTextPrimary, 1f, 1),
                        QuoteText.plainText(ctx,  (exchangeIndicator ==null ? "" : (" "+exchangeIndicator))),

                        QuoteText.plainText(ctx,"\n"),
                        QuoteText.buildQuoteText(ctx, item.getLastPriceDate(), item.getLastPrice(), changePercent, true),
                        QuoteText.buildExtendedHoursText(ctx, entry.liveQuote, "\n", false),
                    PortfolioItemEditor.formatPositionDetails(ctx, portfolio, item)
            ));
            cell.spanned = true;
            cell.setColors(-1, 0, -1, itemPadding);
            cell.weight = 0.018f;
            return cell;
        }

        /**
         * The percentage is gain divided by absolute value, and a zero value forces both gain and
         * percentage to 0. A value of 1000 with a gain of 50 gives 0.05, shown as 5.0. Each line
         * is styled by its own sign.
         */
        public TableModel.Cell getRightCell(int row, int col){
            Position item = getItem(row, col);
            double value = item.getAbsoluteValue();
            double change = item.getSignedGain();
            double percent = value==0.0 ? 0.0 : change/value;
            Context ctx = requireContext();
            if (value==0.0) change = 0.0;
            TableModel.Cell cell = new TableModel.Cell(TextUtils.concat(
                QuoteText.signedText(ctx, QuoteText.formatVolume(change)+"\n", change<0.0),
                QuoteText.signedText(ctx, QuoteText.formatChange(percent*100.0), percent<0.0)
            ));
            cell.height = 2131100457;
            cell.setColors(-1, 0, -1, itemPadding);
            cell.weight = 0.018f;
            return cell;
        }
    }
}
