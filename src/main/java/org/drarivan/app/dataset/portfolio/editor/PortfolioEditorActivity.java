/*
 * Shows the editor tabs for one portfolio, whose identifier comes from the launching intent, on
 * top of the shared analytics screen. On each resume a worker thread takes the portfolio from the
 * view model cache and builds its processor. It then posts back to the main thread to refresh the
 * tabs and clear the loading state. It also starts a historical price fetch, and when that
 * completes every created editor fragment redraws. Saves go through PortfolioRepository.saveAsync,
 * and only one save thread is started at a time. An optional ACTION extra picks a tab after a
 * delay and can then press one of that tab's menu items.
 */
package org.drarivan.app.dataset.portfolio.editor;

import app.model.Identifier;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import java.util.Collection;

import lib.drarivan.platform.portfolio.CurrencyRates;
import lib.drarivan.platform.portfolio.Portfolio;
import lib.drarivan.platform.statistics.visualization.financial.FinancialStatistics;
import lib.drarivan.platform.statistics.visualization.financial.PortfolioFinancials;

import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.IntroActivity;
import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.chart.ChartViewModel;
import org.drarivan.app.components.ui.ViewPagerContentManager;
import org.drarivan.app.dataset.analytics.PortfolioAnalyticsActivity;
import org.drarivan.app.dataset.portfolio.PortfolioRepository;
import org.drarivan.app.dataset.portfolio.editor.model.AccountListModel;
import org.drarivan.app.dataset.portfolio.editor.model.TradesEditorModel;
import org.drarivan.app.dataset.portfolio.editor.model.TransactionsEditorModel;
import org.drarivan.app.statistics.VisualizationFragment;

// Portfolio Transaction Manager
public class PortfolioEditorActivity extends org.drarivan.app.dataset.analytics.BaseAnalyticsActivity
{
	/**
	 * Target for openTab: Trade opens the analytics screen at tab 0 with the extra flag set, and
	 * Analytics opens it with its default tab.
	 */
	public enum EditorTab
	{
		Analytics,
		Trade,
	}

	private PortfolioEditorViewModel viewModel;
	/**
	 * Reassigned by worker threads in loadPortfolio and read on the main thread and by fragments,
	 * so readers copy it to a local before use.
	 */
	private Portfolio portfolio;
	/**
	 * Last thread returned by saveAsync, and null until the first save; runUpdateThen checks
	 * whether it is still alive.
	 */
	private Thread updateThread = null;

	/**
	 * Presses a menu item of an editor fragment. The fragment's menu is null until its
	 * onCreateOptionsMenu runs, and that failure, like a wrong fragment type, is only printed.
	 */
	private static void clickMenuItem(Fragment fragment, int stringId)
	{
		try
		{
			((PortfolioEditorFragment) fragment).getMenu().performIdentifierAction(stringId, 0);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switches the pager, then presses menu item stringId on that tab 1000 ms later, when one is
	 * given; zero means only switch.
	 */
	private void selectTab(int tabIndex, int stringId)
	{
		try
		{
			viewPager.setCurrentItem(tabIndex);
			Fragment fragment = contentManager.getAdapter2().getFragment(tabIndex);
			if (fragment instanceof PortfolioEditorFragment) {
				if (stringId != 0)
					handler.postDelayed(()-> clickMenuItem(fragment, stringId), 1000);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs as the save callback from openTab, so the analytics screen opens only after saveAsync
	 * calls back or right away while a save is already running.
	 */
	private void launchTab(EditorTab selectedTab, Portfolio portfolio) {
		if (selectedTab == EditorTab.Trade) {
			PortfolioAnalyticsActivity.startWithTab(PortfolioEditorActivity.this, portfolio.getIdentifier(), 0, true);
		}
		if (selectedTab == EditorTab.Analytics) {
			PortfolioAnalyticsActivity.start(PortfolioEditorActivity.this, portfolio.getIdentifier());
		}
		setLoading(false);
	}

	private void refreshAfterUpdate(boolean refreshData)
	{
		if (refreshData)
			contentManager.refresh(true);
		setLoading(false);
	}

	/**
	 * Runs on a worker thread started by refreshPortfolio. update rebuilds balances, updateList
	 * saves without recompute, and updateItems reloads the tab contents. The final post is outside
	 * the try, so loading is cleared even when a step fails.
	 */
	private void updatePortfolioInBackground(boolean update, boolean updateList, boolean updateItems) {
		try
		{
			if (portfolio != null)
			{
				if (update)
				{
					try
					{
						long t0 = System.currentTimeMillis();
						portfolio.createProcessor(true, false);
						System.out.println("###> Portfolio balance update (in " + (System.currentTimeMillis()-t0) + "ms): " + portfolio.getIdentifier());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				if (updateList && viewModel != null)
				{
					// Saves without recomputing and with no callback; this is skipped while
					// another save thread is alive.
					runUpdateThen(false, null);
				}
				subscribeToUpdates();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		handler.post(()->refreshAfterUpdate(updateItems));
	}



	/**
	 * Each resume reloads the portfolio on a new thread, so changes made in activities opened from
	 * here show up on return.
	 */
	private void reloadOnResume()
	{
		setLoading(true);
		if (viewModel != null)
		{
			new Thread(this::loadPortfolio).start();
		}
	}

	/**
	 * Only fragments the pager has already created are redrawn; the rest load fresh when they are
	 * created.
	 */
	private void refreshFragments() {
		try {
			for (Fragment fragment : (Collection<Fragment>) contentManager.getAdapter2().getInstantiatedFragments()) {
				if (fragment instanceof PortfolioEditorFragment) {
					((PortfolioEditorFragment) fragment).refreshItemsAsync();
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Waits 500 ms before switching tabs; together with the 1000 ms in selectTab, a menu press
	 * fires about 1.5 s after the post.
	 */
	private void selectTabDelayed(int tabIndex, int menuItemStringId) {
		handler.postDelayed(()-> selectTab(tabIndex, menuItemStringId), 500);
	}

	public static void start(Context context, Identifier item)
	{
		startWithAction(context, item, null, null);
	}

	public static void startForAction(Context context, Identifier item, String action) {
		startWithAction(context, item, action, null);
	}

	/**
	 * action may be null, and then onCreate picks no tab; defaultSecurity is stored only when
	 * given and is read by fragments through getDefaultSecurity.
	 */
	public static void startWithAction(Context context, Identifier item, String action, Identifier defaultSecurity)
	{
		try
		{
			Intent intent = new Intent(context, PortfolioEditorActivity.class);
			UiHelper.putItemExtras(intent, "PORTFOLIO", item);
			if (defaultSecurity != null)
				UiHelper.putItemExtras(intent, "DEFAULT_SECURITY", defaultSecurity);
			intent.putExtra("ACTION", action);
			context.startActivity(intent);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void subscribeToUpdates()
	{
		try
		{
			// Local copy, so a concurrent loadPortfolio cannot swap the portfolio between the null
			// check and the call.
			Portfolio copy = portfolio;
			if (copy != null)
			{
				copy.fetchHistoricalPrices(new CurrencyRates.UpdateListener()
				{
					private void refresh() {
						refreshFragments();
					}

					@Override
					public void onError(Exception e)
					{
						e.printStackTrace();
					}

					@Override
					public void onComplete()
					{
						// The listener may be called off the main thread, so the fragment refresh
						// is posted to the handler; errors are only printed.
						handler.post(this::refresh);
					}
				});
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	private String getActionExtra()
	{
		return getIntent() != null ? getIntent().getStringExtra("ACTION") : null;
	}

	private Identifier getPortfolioExtra()
	{
		return UiHelper.readItemFromBundle(getIntent().getExtras(), "PORTFOLIO");
	}

	private void onPortfolioLoaded()
	{
		contentManager.refresh(true);
		setLoading(false);
	}

	/**
	 * Runs on a worker thread. Even when loading throws, onPortfolioLoaded is still posted so the
	 * loading state ends. The price fetch starts after that post, so tabs first show the data
	 * without fresh prices.
	 */
	private void loadPortfolio()
	{

		try
		{
			portfolio = viewModel.getCachedPortfolio(getPortfolioExtra());
			Portfolio copy = portfolio;
			if (copy != null)
			{
				// Builds the processor with both flags on, while refreshPortfolio passes false as
				// the second.
				copy.createProcessor(true, true);
			}
			handler.post(this::onPortfolioLoaded);
			subscribeToUpdates();
		}
		catch(Exception e) {
			e.printStackTrace();
			handler.post(this::onPortfolioLoaded);
		}
	}

	@Override
	protected ViewPagerContentManager.TabHolder[] getExtraTabs()
	{
		// Tab order is accounts 0, trades 1, transactions 2, and the indices used in onCreate
		// depend on it.
		return new ViewPagerContentManager.TabHolder[]{
				PortfolioEditorFragment.newInstance(AccountListModel.SCREEN.getLabel(), getPortfolioExtra(), AccountListModel.SCREEN),
				PortfolioEditorFragment.newInstance(TradesEditorModel.tradesType.getLabel(), getPortfolioExtra(), TradesEditorModel.tradesType),
				PortfolioEditorFragment.newInstance(TransactionsEditorModel.transactionsType.getLabel(), getPortfolioExtra(), TransactionsEditorModel.transactionsType),
		};
	}

	@Override
	protected VisualizationFragment[] createStatistics()
	{
		// The editor shows no charts, so the base statistics and financial hooks return empty
		// values.
		return new VisualizationFragment[0];
	}

	@Override
	protected FinancialStatistics createFinancialData(ChartViewModel viewModel)
	{
		return null;
	}

	@Override
	protected String getTitleText()
	{
		return "Transaction Manager (Beta)";
	}

	@Override
	protected String getSubtitleText()
	{
		// Shows the portfolio id, or "-" when the intent carries none.
		return getPortfolioExtra() != null ? getPortfolioExtra().getId() : "-";
	}

	@Override
	protected Identifier getNotesSeries()
	{
		return getPortfolioExtra();
	}

	@Override
	protected String getNotesTitle()
	{
		return "PORTFOLIO";
	}

	@Override
	protected String[] getSeriesNames()
	{
		return PortfolioFinancials.SOURCE_NAMES;
	}

	public void openTab(EditorTab selectedTab) {
		// Ignored until the first load has set the portfolio.
		if (portfolio == null)
			return;
		setLoading(true);
		runUpdateThen(true, (portfolio)->launchTab(selectedTab,portfolio));
	}

	/**
	 * Synchronized so that two callers cannot both see no live thread and start two saves. If a
	 * save is running, the callback gets the in-memory portfolio at once and recompute is not
	 * applied. For example, openTab during a refreshPortfolio save launches analytics right away
	 * without a second save.
	 */
	public synchronized void runUpdateThen(boolean recompute, PortfolioEditorDialogs.PortfolioCallback callback) {
		Thread currentThread = updateThread;
		if (currentThread != null && currentThread.isAlive())
		{
			// An update is still running: the callback gets the current portfolio at once
			if (callback != null)
				callback.run(portfolio);
		}
		else {
			updateThread = PortfolioRepository.saveAsync(portfolio, recompute, callback);
		}
	}


	@Override
	protected void setupContent()
	{
		try
		{
			// Turns off the base class portfolio control before the view model is made; a failure
			// in either step is shown as an error dialog.
			super.portfolio.setEnabled(false);
			viewModel = ViewModelProviders.of(this).get(PortfolioEditorViewModel.class);
		}
		catch (Exception e)
		{
			showError(getBaseContext(), "Error", e);
		}
	}

	@Override
	protected String getHelpText()
	{
		return ContentEnvironment.trackingHelpUrl;
	}

	@Override
	protected void onParametersChanged()
	{

	}

	@Override
	protected Identifier[] getSeries(boolean detailed)
	{
		return new Identifier[0];
	}

	public Portfolio getPortfolio()
	{
		return portfolio;
	}

	public Identifier getDefaultSecurity()
	{
		return UiHelper.readItemFromBundle(getIntent().getExtras(), "DEFAULT_SECURITY");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Each check is case-insensitive and independent. For example, ACTION_ADD_TRADE switches
		// to tab 1 after 500 ms and presses modelTradesAdd 1000 ms later; an unknown or null
		// action selects nothing.
		if ("ACTION_GOTO_ACCOUNT".equalsIgnoreCase(getActionExtra())) {
			selectTabDelayed(0,0);
		}
		if ("ACTION_GOTO_TRADE".equalsIgnoreCase(getActionExtra())) {
			selectTabDelayed(1,0);
		}
		if ("ACTION_GOTO_TX".equalsIgnoreCase(getActionExtra())) {
			selectTabDelayed(2,0);
		}
		if ("ACTION_ADD_TRADE".equalsIgnoreCase(getActionExtra())) {
			selectTabDelayed(1,R.id.modelTradesAdd);
		}
		if ("ACTION_ADD_ACCOUNT".equalsIgnoreCase(getActionExtra())) {
			selectTabDelayed(0,R.id.modelAccountAdd);
		}
		IntroActivity.showGuideOnce(this, "Portfolio Transaction Manager");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Hides the help entry that the base menu adds, when it exists.
		MenuItem chartItem = menu.findItem(R.id.subscriptionHelp);
		if (chartItem != null)
			chartItem.setVisible(false);
		return true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			reloadOnResume();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shows loading and does the work off the main thread; updatePortfolioInBackground always
	 * posts the end of loading.
	 */
	public void refreshPortfolio(boolean update, boolean updateList, boolean updateItems) {
		setLoading(true);
		new Thread(()-> updatePortfolioInBackground(update, updateList, updateItems)).start();
	}
}
