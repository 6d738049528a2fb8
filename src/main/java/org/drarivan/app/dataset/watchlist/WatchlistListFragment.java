package org.drarivan.app.dataset.watchlist;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Currency;
import java.util.Locale;

import lib.drarivan.datastructure.datasource.resource.Watchlist;
import lib.drarivan.datastructure.datatype.ArrayDataType;

import app.model.Identifier;

import org.drarivan.app.AppSettings;
import org.drarivan.app.MainActivity;
import org.drarivan.app.MainApplication;
import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.ui.ViewPagerContentManager;
import org.drarivan.app.dataset.DatasetManager;
import org.drarivan.app.dataset.screener.ScreenerFragment;

/**
 * This view displays one or multiple Watchlists.
 */
public class WatchlistListFragment extends Fragment implements ViewPagerContentManager.TouchInterceptor, SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * Watchlist that can be loaded asynchronously and re-sorted.
	 */
	public interface SortableWatchlist
	{
		/**
		 * Returns the choices for the sort dialog. The entry the user picks is cast to String in
		 * onSortChosen and passed to setSortType.
		 */
		String[] getSortOptions();
		/**
		 * (Re-)loads the watchlist with all data from the
		 * associated {@link DatasetManager} and reports
		 * the loaded watchlist to provide it to the UI.
		 *
		 * @param manager Reference to the {@link DatasetManager} that hosts the watchlist data.
		 * @param callback Reference to a component that is used to report the loaded watchlist.
		 */
		void loadAsync(DatasetManager manager, WatchlistCallback callback);
		/**
		 * Receives one of the getSortOptions strings. onSortChosen calls it before reloading
		 * through selectWatchlist.
		 */
		void setSortType(String sortOrder);
	}

	/**
	 * Callback interface that is used to pass a reference for a loaded
	 * Watchlist to some UI element.
	 */
	public interface WatchlistCallback
	{
		/**
		 * Receives a callback from a SortableWatchlist when the watchlist was loaded.
		 *
		 * @param watchlist Reference to the updated Watchlist.
		 */
		void onLoaded(Watchlist.WatchlistSettings watchlist);
	}

	/**
	 * Array of Views (Textfields/Buttons) that are used to allow choosing
	 * the currently active Watchlist.
	 */
	private TextView[] watchlistButtons = new TextView[0];

	/**
	 * This object is used to modify and persist Watchlist objects.
	 */
	private WatchlistStore.WatchlistStoreOps viewModel;

	/**
	 * Table view that displays the watchlist entries list.
	 */
	private WatchlistView watchlistView;

	/**
	 * Visibility flag. Set to false when the view is paused and to true when the view is created/resumed.
	 */
	boolean visible = true;

	/**
	 * Handler for delayed execution of user interface updates.
	 */
	private Handler handler = new Handler();

	/**
	 * ID of the currently selected Watchlist object.
	 */
	private Identifier selectedWatchlistId = null;

	/**
	 * Standard constructor that is called by Android to instantiate the fragment.
	 */
	public WatchlistListFragment()
	{
	}

	/**
	 * Opens the currency selection dialog.
	 *
	 * @param v
	 */
	private void onCurrencyButtonClick(View v)
	{
		showCurrencyDialog();
	}

	/**
	 * Refreshes the watchlist settings and displays them in the table.
	 *
	 * @param watchlist
	 */
	private void applyWatchlist(Watchlist.WatchlistSettings watchlist)
	{
		// A null input is ignored, because getSelectedWatchlist returns null when nothing is found
		// or loading fails.
		if (watchlist == null)
			return;

		try
		{
			// The refreshed settings replace the argument, so the table is bound to what
			// refreshSettings returns rather than to the caller's object.
			watchlist = viewModel.cacheSettings(watchlist);

			watchlistView.bind(watchlist, viewModel.getDatasetManager());

			// While hidden, the table is bound but not reloaded or scrolled. onResume sets visible back
			// to true and reselects the watchlist, which applies it again.
			if (visible)
			{
				getActivity().invalidateOptionsMenu();

				// Display the changes to the user.
				watchlistView.reload();

				// Scroll to the top.
				watchlistView.getTable().getListView().smoothScrollToPosition(0);
			}
		}
		catch(Exception e)
		{
			// Failures are only logged, so the table keeps its previous content.
			e.printStackTrace();
		}
	}

	/**
	 * Callback for a {@link UiHelper.SelectionCallback} that
	 * is used to let the user pick the default currency.
	 *
	 */
	private void onCurrencyChosen(Object[] selection)
	{
		try
		{
			// Anything other than exactly one selected entry leaves the current currency
			// unchanged.
			if (selection == null || selection.length != 1)
				return;

			// Sets the default currency.
			AppSettings.currencyPref.setValue((String) selection[0]);

			// Save it in our persistent settings-data-store.
			AppSettings.saveConfig(getContext());

			// The currency is saved before the relaunch, so the relaunched MainActivity reads the
			// new value. FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing
			// MainActivity instead of stacking a new one on top.
			Intent launchIntent = new Intent(getContext(), MainActivity.class);
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(launchIntent);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	private void onSortChosen(SortableWatchlist activeWatchlistSettings, Object[] selection)
	{
		try
		{
			// An empty selection, several entries or a null entry leave the sort order unchanged.
			if (selection.length != 1 || selection[0] == null)
				return;

			String sortOrder = (String) selection[0];

			// Set the active sort order and load the selected watchlist.
			activeWatchlistSettings.setSortType(sortOrder);
			// showSortDialog only passes objects from getSelectedWatchlist, so the
			// SortableWatchlist is also a WatchlistSettings. A failing cast would be caught below
			// and shown as an alert.
			selectWatchlist((Watchlist.WatchlistSettings) activeWatchlistSettings);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			UiHelper.showAlert(getContext(), "Error", t.getMessage());
		}
	}

	/**
	 * Load callback of a SortableWatchlist, which can arrive after the user has switched to
	 * another watchlist. A result for a watchlist that is no longer selected is dropped, but the
	 * progress bar is still turned off below.
	 */
	private void onWatchlistLoaded(Watchlist.WatchlistSettings previousWatchlist, Watchlist.WatchlistSettings watchlistSettings)
	{
		try
		{
			// Only display the result if the loaded watchlist is still the selected one.
			if (watchlistSettings.getIdentifier().equals(selectedWatchlistId))
			{
				// Displaying goes through the handler. The previous watchlist is passed to update
				// only when the result is accepted.
				postWatchlist(watchlistSettings);

				viewModel.cacheSettings(previousWatchlist);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Disable the indeterminate progressbar displayed above the watchlist table.
		watchlistView.getTable().setProgressBarIndeterminate(false);
	}

    /**
     * Posts the watchlist to the UI thread to display it.
     *
     * @param watchlist
     */
    private synchronized void postWatchlist(Watchlist.WatchlistSettings watchlist)
    {
        // Posting defers applyWatchlist to the handler's thread, the one that ran onCreateView,
        // whichever thread delivered the loaded watchlist.
        handler.post(() -> applyWatchlist(watchlist));
    }

	private void showCurrencyDialog()
	{
		// The first option follows the device locale, so the list can hold the same code twice,
		// for example USD under a US locale.
		String[] options = {Currency.getInstance(Locale.getDefault()).getCurrencyCode(),
				"BTC", "ETH", "XRP",
				"USD", "EUR", "GBP", "JPY"};

		UiHelper.showChoiceDialog(getContext(), "Default Fiat Currency", options, false, selection -> onCurrencyChosen(selection)).show();
	}

	/**
	 * Changes the active Watchlist.
	 *
	 * @param watchlistSettings
	 */
	private synchronized void selectWatchlist(Watchlist.WatchlistSettings watchlistSettings)
	{
		// onResume passes getSelectedWatchlist directly, and that can return null.
		if (watchlistSettings == null)
			return;

		try
		{
			System.out.println("###> Reload Watchlist '" + watchlistSettings.getIdentifier() + "'");

			// This must run before the new ID is stored, because getSelectedWatchlist resolves
			// through the stored ID and would otherwise return the new watchlist.
			Watchlist.WatchlistSettings previousWatchlist = getSelectedWatchlist();

			// Make sure the ID of the currently selected watchlist is stored for the next restart.
			AppSettings.putString(getContext(), "MARKETS_SELECTED_WATCHLIST", watchlistSettings.getIdentifier().getId());

			// Highlight the selected entry.
			UiHelper.highlightSelected(getContext(), watchlistButtons, watchlistSettings.getIdentifier().getLabel());

			// Set before any asynchronous load starts, so onWatchlistLoaded can reject results for
			// a watchlist that is no longer selected.
			selectedWatchlistId = watchlistSettings.getIdentifier();

			// Sortable watchlists load asynchronously with a progress bar. All others are posted
			// for display immediately.
			if (watchlistSettings instanceof SortableWatchlist)
			{
				// Show an indeterminate progressbar above the watchlist table.
				watchlistView.getTable().setProgressBarIndeterminate(true);

				((SortableWatchlist) watchlistSettings).loadAsync(viewModel.getDatasetManager(), loadedWatchlist -> onWatchlistLoaded(previousWatchlist, loadedWatchlist));
			}
			else
			{
				postWatchlist(watchlistSettings);

				// The previous watchlist goes to update only after the new one has been posted.
				viewModel.cacheSettings(previousWatchlist);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.watchlist_screener_menu, menu);

		try
		{
			// Show the sort and change-currency buttons in the toolbar.
			Watchlist.WatchlistSettings watchlistView = getSelectedWatchlist();
			// The sort and currency items are always shown or hidden together, and only for
			// sortable watchlists. The local watchlistView here holds settings, not the table view
			// field.
			boolean sortMenuAvailable
					= watchlistView instanceof SortableWatchlist;

			MenuItem sort = menu.findItem(R.id.action_sort);
			MenuItem currency = menu.findItem(R.id.action_change_currency);
			sort.setVisible(sortMenuAvailable);
			currency.setVisible(sortMenuAvailable);

			// Embed the currency-button as an action view to the currency menu item.
			String mainCurrency = AppSettings.currencyPref.getStringOrNull();
			// The label shows the currency at the time the menu is built. applyWatchlist
			// invalidates the menu, which rebuilds the label.
			currency.setActionView(UiHelper.createClickableLabel(getContext(), 0, mainCurrency, v -> onCurrencyButtonClick(v)));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		try
		{
			visible = true;
			// A new Handler per created view, bound to the looper of the thread running
			// onCreateView.
			handler = new Handler();
			viewModel = ViewModelProviders.of(getActivity()).get(WatchlistStore.WatchlistStoreOps.class);

			// Include actions in the menu of the parent activity.
			setHasOptionsMenu(true);

			final Watchlist.WatchlistSettings[]  watchlists = getWatchlists();

			String[] buttonTitles = new String[watchlists.length];

			for (int i = 0; i < buttonTitles.length; i++)
				buttonTitles[i] = watchlists[i].getIdentifier().getLabel();

			// Generate a set of label-buttons to let the user pick the displayed Watchlist.
			watchlistButtons = UiHelper.createLabels(getContext(), buttonTitles);

			// Apply the onClick-action.
			for (int i = 0; i < watchlistButtons.length; i++)
			{
				// Listeners are attached before the screener button is inserted at index 0, so
				// index i still matches watchlists[i] here. After the insert, watchlists[i]
				// belongs to button i+1.
				final Watchlist.WatchlistSettings watchlist = watchlists[i];
				watchlistButtons[i].setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						selectWatchlist(watchlist);
					}
				});
			}

			// Add a button that opens the screener when clicked.
			TextView screenerButton = UiHelper.createClickableLabel(getContext(), R.drawable.ic_action_refresh, "Screener", new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// If the parent activity is the MainActivity, open the screener page.
					if (getActivity() instanceof MainActivity)
						((MainActivity) getActivity()).showPage(new ScreenerFragment(), String.valueOf(R.id.fragment_screener), 1, "Screener", R.drawable.ic_action_refresh);
				}
			});

			// Add the screener-button to the array.
			watchlistButtons = (TextView[]) ArrayDataType.insert((Object[]) watchlistButtons, screenerButton, 0);

			watchlistView = new WatchlistView(getContext());
			watchlistView.getTable().setItemsSelectable(false);
			watchlistView.getTable().addToolbarViews(true, UiHelper.createScrollableRow(getContext(), watchlistButtons));
			watchlistView.getTable().getRefreshLayout().setOnRefreshListener(this);
			UiHelper.setBackgroundColors(getContext(), R.attr.colorToolbarBackground, watchlistView.getTable().getToolbar());

			return watchlistView;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// If setup fails, an empty view is returned instead of propagating the exception.
		return new FrameLayout(getContext());
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		try
		{
			// Update the currently selected Watchlist.
			Watchlist.WatchlistSettings watchlistView = getSelectedWatchlist();
			// Hands the currently selected watchlist to the store's update.
			viewModel.cacheSettings(watchlistView);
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
			// Only sorting is handled here. The currency item reacts through the click listener of
			// its action view.
			case R.id.action_sort:
				showSortDialog();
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
	public void onResume()
	{
		super.onResume();
		// Reselecting reloads the watchlist, so changes skipped while it was hidden become
		// visible.
		visible = true;
		selectWatchlist(getSelectedWatchlist());
	}

	@Override
	public boolean onTouchIntercept(MotionEvent event)
	{
		// Never intercepts touch events.
		return false;
	}

	/**
	 * From SwipeRefreshLayout.OnRefreshListener:
	 * Called when a swipe gesture triggers a refresh.
	 */
	@Override
	public void onRefresh()
	{
		((MainApplication) getContext().getApplicationContext()).reloadData();
		// The refresh indicator stops as soon as the reload is requested, not when the data
		// arrives.
		watchlistView.getTable().getRefreshLayout().setRefreshing(false);
	}

	/**
	 * Opens the (dialog) view that allows the
	 * user to change the sort-order of result-lists.
	 */
	public void showSortDialog()
	{
		final Watchlist.WatchlistSettings activeWatchlistSettings = getSelectedWatchlist();

		// The sort dialog only opens for sortable watchlists. For any other selection it does
		// nothing.
		if (!(activeWatchlistSettings instanceof SortableWatchlist))
			return;

		UiHelper.showChoiceDialog(getContext(), "Sort by", ((SortableWatchlist) activeWatchlistSettings).getSortOptions(),
				false,
				selection -> onSortChosen(((SortableWatchlist) activeWatchlistSettings), selection))
				.show();
	}

	/**
	 * Synchronously loads the currently active Watchlist object.
	 *
	 * @return
	 */
	public synchronized Watchlist.WatchlistSettings getSelectedWatchlist()
	{
		try
		{
			// Select the first Watchlist by default.
			Watchlist.WatchlistSettings[] watchlistEntries = getWatchlists();

			Watchlist.WatchlistSettings current = null;

			if (watchlistEntries != null && watchlistEntries.length != 0)
				current = watchlistEntries[0];

			// The stored ID is matched case-insensitively. If nothing is stored (null) or nothing
			// matches, the first watchlist stays selected. If several match, the last match wins.
			String selected = AppSettings.getString(getContext(), "MARKETS_SELECTED_WATCHLIST", null);

			// Replace the default selection with the matching watchlist.
			for (int i = 0; i < watchlistEntries.length; i++)
				if (watchlistEntries[i].getIdentifier().getId().equalsIgnoreCase(selected))
					current = watchlistEntries[i];

			if (current != null)
				return viewModel.cacheSettings(current);

			return null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * @return Array of default Watchlist objects.
	 */
	public Watchlist.WatchlistSettings[] getWatchlists()
	{
		// The selectable list always comes from MarketWatchlists defaults, not from the user's
		// watchlist store.
		return MarketWatchlists.getDefaultWatchlists(getContext());
	}
}
