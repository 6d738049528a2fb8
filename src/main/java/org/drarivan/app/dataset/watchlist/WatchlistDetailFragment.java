package org.drarivan.app.dataset.watchlist;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.datasource.resource.Watchlist;

import app.model.Identifier;

import org.drarivan.app.MainApplication;
import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.chart.ChartViewModel;
import org.drarivan.app.components.ui.ViewPagerContentManager;
import org.drarivan.app.dataset.DatasetListFragment;
import org.drarivan.app.dataset.DatasetToolbarController;
import org.drarivan.app.dataset.analytics.WatchlistAnalyticsActivity;
import org.drarivan.app.notes.NotesManagerFragment;
import org.drarivan.app.statistics.StatisticsUtils;

/**
 * This view displays the entries of a single Watchlist.
 */
public class WatchlistDetailFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, StatisticsUtils.SeriesProvider, ViewPagerContentManager.TabHolder
{
	/**
	 * The keys "ID" and "GROUP" must match the ones getWatchlistId reads back.
	 */
	public static WatchlistDetailFragment newInstance(Identifier watchlist)
	{
		WatchlistDetailFragment fragment = new WatchlistDetailFragment();

		Bundle bundle = new Bundle();
		bundle.putString("ID", watchlist.getId());
		bundle.putString("GROUP", watchlist.getGroup());

		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * Reference to our watchlistView that displays
	 * the watchlist data in a table.
	 */
	private WatchlistView watchlistView;

	/**
	 * Visibility flag. Set to false when the view is paused and
	 * to true when the view is created/resumed.
	 */
	boolean visible = true;

	/**
	 * Handler bound to the thread that created the fragment.
	 */
	private Handler handler = new Handler();

	/**
	 * This object is used to modify and persist Watchlist objects.
	 */
	private WatchlistStore.WatchlistStoreOps viewModel;

	/**
	 * Listener for statistics results, set when the attached context implements it.
	 */
	private StatisticsUtils.ResultListener resultListener;

	/**
	 * Listener for a component that manages the user visibility of different views.
	 */
	private ViewPagerContentManager.UserVisibilityListener userVisibilityListener;

	/**
	 * Android recreates fragments through this no-argument constructor. Use newInstance so the ID
	 * arguments are present.
	 */
	public WatchlistDetailFragment()
	{
	}

	/**
	 * Removes the selected entries from the watchlist.
	 *
	 * @param v
	 */
	private void onFilterClick(WatchlistView.WatchlistAdapter watchlistAdapter, View v)
	{
		// Without an adapter there is no selection, so nothing is removed.
		if (watchlistAdapter == null)
			return;

		try
		{
			// Delete all selected securities from the watchlist.
			this.viewModel.removeEntries(getWatchlistId(), watchlistAdapter.getSelectedRows());

			// Reload the watchlist.
			reloadWatchlist();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Callback for edit-operations.
	 *
	 * @param view
	 */
	private void onEditClick(View view)
	{
		// getWatchlist returns what the view holds, which is null until loadWatchlist has run.
		if (getWatchlist() == null)
			return;

		this.showAddSeriesDialog(getWatchlist());
	}

	/**
	 * Runs on the worker thread started by startLoadThread.
	 */
	private void loadWatchlist()
	{
		try
		{
			Watchlist.WatchlistSettings watchlist = (Watchlist.WatchlistSettings) this.viewModel.getSettings(getWatchlistId());

			watchlistView.setWatchlist(watchlist);

			// Set the table into loading mode.
			setLoading(true);

			// The table refresh is scheduled for 1000 ms later. The loading state is cleared by
			// RefreshCallback when an entry changes.
			watchlistView.getTable().scheduleDelayedReload(1000L);

			// Add a listener that will update the table on completion of the data retrieval process.
			watchlist.setListener(new RefreshCallback(this));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void onSeriesPicked(Dialog dlg, Watchlist.WatchlistSettings watchlist, Identifier[] identifiers)
	{
		try
		{
			dlg.dismiss();

			// The dialog is dismissed first, so an empty pick or a missing watchlist still closes
			// it.
			if (identifiers.length == 0 || watchlist == null)
				return;

			// Adds through the static store operation, keyed by the watchlist identifier.
			WatchlistStore.WatchlistStoreOps.addSecurities(watchlist.getIdentifier(), identifiers);
			reloadWatchlist();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void startLoadThread()
	{
		// Each reload starts its own thread, so overlapping reloads run concurrently.
		new Thread(() -> loadWatchlist()).start();
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// Both listeners stay null unless the attached context implements them. Consumers such as
		// addWatchlistButton and the delete action then receive or check null.
		if (context instanceof StatisticsUtils.ResultListener)
			resultListener = (StatisticsUtils.ResultListener) context;

		if (context instanceof ViewPagerContentManager.UserVisibilityListener)
			userVisibilityListener = (ViewPagerContentManager.UserVisibilityListener) context;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Include the watchlist menu.
		inflater.inflate(R.menu.watchlist_detail_menu, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		try
		{
			// Set the visibility flag to true, so the view can be updated immediately.
			visible = true;

			// Include an options menu in this view.
			setHasOptionsMenu(true);

			// Access the watchlist store from the parent activity.
			viewModel = ViewModelProviders.of(getActivity()).get(WatchlistStore.WatchlistStoreOps.class);


			// Create a table-view that will be embedded as a component to this fragment.
			watchlistView = new WatchlistView(getContext());

			// Reload the watchlist on swipe-to-refresh.
			watchlistView.getTable().getRefreshLayout().setOnRefreshListener(this);

			watchlistView.setAutoRefresh(true);

			final WatchlistView.WatchlistAdapter adapter = watchlistView.getAdapter();

			// Provide the selected entries to the toolbar actions.
			watchlistView.getToolbar().setSelectionProvider(new DatasetToolbarController.SelectionProvider()
			{
				@Override
				public Identifier[] getSelectedDatasets()
				{
					// Returning an empty array keeps the toolbar actions working when no adapter
					// exists.
					if (adapter == null)
						return new Identifier[0];

					return adapter.getSelectedItems();
				}

				@Override
				public void reload()
				{
					if (adapter == null)
						return;

					reloadWatchlist();
				}
			});

			// Attach the chart to the toolbar.
			watchlistView.getToolbar().attachChart(this.getParentFragmentManager(), this, resultListener);

			watchlistView.getToolbar().addParametersButton(null);

			watchlistView.getToolbar().addWatchlistButton(userVisibilityListener);

			watchlistView.getToolbar().addExportButtons();

			// Add a button that removes the selected entries from the watchlist.
			watchlistView.getToolbar().addDeleteButton(v -> onFilterClick(adapter, v));

			watchlistView.getTable().setFloatingButton(R.drawable.ic_mode_edit_white_24dp, (v -> onEditClick(v)));

			return watchlistView;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return new FrameLayout(getContext());
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		try
		{
			// viewModel is null if onCreateView failed before assigning it.
			if (viewModel != null)
				viewModel.cacheSettings(getWatchlist());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_add_watchlist_entries:
				this.showAddSeriesDialog(getWatchlist());
				return true;
			case R.id.action_watchlist_copy:
				WatchlistActions.showCopyDialog(getActivity(), userVisibilityListener, getWatchlist());
				return true;
			case R.id.action_watchlist_rename:
				WatchlistActions.showRenameDialog(getActivity(), this, userVisibilityListener, getWatchlist());
				return true;
			case R.id.action_watchlist_delete:
				UiHelper.showOkCancelDialog(getContext(), "Delete Watchlist?", null,
						new UiHelper.ConfirmCallback()
						{
							@Override
							public void onResult(boolean ok)
							{
								// Check if the user admitted the action.
								if (!ok)
									return;

								// Delete the current Watchlist.
								try
								{
									// Deletion happens only after the user confirms. The tab is
									// then hidden through the visibility listener when one is set.
									viewModel.removeSettings(getWatchlist().getIdentifier());

									if(userVisibilityListener != null)
										userVisibilityListener.setUserVisible(false);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						});
				return true;
			case R.id.action_watchlist_analytics:
				if (getWatchlist() == null)
					return true;
				WatchlistAnalyticsActivity.launch(getActivity(), getWatchlist().getIdentifier());
				return true;
			case R.id.action_watchlist_select_all:
				try
				{
					watchlistView.getAdapter().setAllChecked(true);
					// Checks every row, then updates the loading state and the toolbar buttons for
					// the new selection.
					setLoading(true);
					watchlistView.getToolbar().refreshButtons();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				return true;
			case R.id.action_watchlist_note:
				// Open the notes section and search for results referencing the current Watchlist.
				NotesManagerFragment.NotesActivity.startNotesActivity(getActivity(), "WATCHLIST", getWatchlistId());
				return true;
			case R.id.action_watchlist_sort:
				try
				{
					showSortDialog();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				return true;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		visible = false;
	}

	@Override
	public Identifier getTabInfo()
	{
		return getWatchlistId();
	}

	@Override
	public void setUserVisibleHint(boolean hidden)
	{
		super.setUserVisibleHint(hidden);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		visible = true;
		// Reloading on onResume shows changes that setLoading skipped while the fragment was hidden.
		reloadWatchlist();
	}

	@Override
	public Fragment getFragment()
	{
		return this;
	}

	@Override
	public void reload()
	{
		reloadWatchlist();
	}

	public Watchlist.WatchlistSettings getWatchlist()
	{
		return watchlistView.getWatchlist();
	}

	public Identifier getWatchlistId()
	{
		// Throws when the fragment was not created through newInstance and has no arguments.
		if (getArguments() == null)
			throw new IllegalArgumentException("Watchlist-ID is not defined.");

		return Identifier.of(getArguments().getString("ID"), getArguments().getString("GROUP"));
	}

	/**
	 *  From SwipeRefreshLayout.OnRefreshListener:
	 *  Called when a swipe gesture triggers a refresh.
	 */
	@Override
	public synchronized void onRefresh()
	{
		// Starts the watchlist reload and the application data reload, then stops the indicator
		// immediately.
		reloadWatchlist();
		((MainApplication) getContext().getApplicationContext()).reloadData();
		watchlistView.getTable().getRefreshLayout().setRefreshing(false);
	}

	public void setLoading(boolean loading)
	{
		// While hidden or before the view exists, loading-state changes are dropped.
		if (visible && watchlistView != null)
			this.watchlistView.refresh(loading);
	}

	/**
	 * Reloads the watchlist in a background thread and refreshes the view.
	 */
	public synchronized void reloadWatchlist()
	{
		// Nothing happens before onCreateView has obtained the store.
		if (viewModel == null)
			return;

		try
		{
			System.out.println("###> Reload Watchlist '" + getWatchlistId() + "'");

			startLoadThread();

			// Only a visible view is reloaded. The toolbar buttons are refreshed in either case.
			if (watchlistView != null && visible)
			{
				watchlistView.reload();
			}

			watchlistView.getToolbar().refreshButtons();
		}
		catch (Exception e)
		{
			// Errors are shown to the user as an alert, not only logged.
			UiHelper.showAlert(getContext(), "Unable to load watchlist:", e.getMessage());
		}
	}

    /**
     * This method displays a dialog that lets the user
     * pick some items to be added to the current Watchlist.
     */
	public void showAddSeriesDialog(Watchlist.WatchlistSettings watchlist)
	{
        DatasetListFragment.DatasetPickerDialog pickerDialog = new DatasetListFragment.DatasetPickerDialog();
		Dialog dlg = pickerDialog.createDialog(this.getContext());
		// The listener captures the dialog, so onSeriesPicked can dismiss it.
		pickerDialog.setSelectionListener(series -> onSeriesPicked(dlg, watchlist, series));
		dlg.show();
	}

	/**
	 * Opens the (dialog) view that allows the
	 * user to change the sort-order of result-lists.
	 */
	public void showSortDialog()
	{
		UiHelper.showChoiceDialog(getContext(), "Watchlist sort by", WatchlistStore.SORT_OPTIONS,
				false,
				new UiHelper.SelectionCallback()
				{
					@Override
					public void onSelected(Object[] selection)
					{
						try
						{
							// An empty selection, several entries or a null entry leave the sort
							// order unchanged.
							if (selection.length != 1 || selection[0] == null)
								return;

							String sortOption = (String) selection[0];

							getWatchlist().setSortType(sortOption);
							// The new order is saved before the table refresh, which is scheduled
							// with no delay.
							WatchlistStore.WatchlistStoreOps.save(getWatchlist());
							watchlistView.getTable().scheduleDelayedReload(0L);
						}
						catch (Throwable t)
						{
							t.printStackTrace();
							UiHelper.showAlert(getContext(), "Error", t.getMessage());
						}
					}
				})
				.show();
	}

	@Override
	public DataSeries[] getSeries()
	{
		// Chart series come only from the checked rows.
		return ChartViewModel.collectSeriesOf(watchlistView.getAdapter().getSelectedItems());
	}
}
