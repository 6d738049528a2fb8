package org.drarivan.app.dataset.watchlist;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import java.util.Arrays;
import java.util.Collection;

import lib.drarivan.datastructure.datasource.resource.Watchlist;
import lib.drarivan.datastructure.datatype.DataTypes;

import app.model.Identifier;

import app.params.Parameter;
import app.params.ParameterContainer;
import app.params.ParameterSet;

import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.parameter.ParameterPanel;
import org.drarivan.app.components.ui.ViewPagerContentManager;
import org.drarivan.app.dataset.DatasetManager;

/**
 * Common actions on the Watchlist collection view.
 * Derived from the content provider that manages the fragments
 * for Watchlist details.
 */
public class WatchlistActions extends ViewPagerContentManager.AbstractContentProvider
{
	/**
	 * Creates no new watchlist. The user picks an existing one, which receives all entries of this
	 * watchlist. A null watchlist is ignored.
	 */
	public static void copyWatchlist(Context context, Watchlist.WatchlistSettings watchlist)
	{
		if (watchlist == null)
			return;

		addItemsToWatchlist(context, watchlist.getChildren());
	}

    public static void chooseWatchlistAndAdd(final Context context, final ParameterPanel.ParameterDialogCallback callback, final Identifier... identifiers)
    {
        try
        {
            // selection[0] is cast to Identifier below, so the options given to the dialog must be
            // Identifier objects.
            UiHelper.showChoiceDialog(context, "Add to Watchlist.", ContentEnvironment.getWatchlistStore().getAllIdentifiers(), false, new UiHelper.SelectionCallback()
            {
                @Override
                public void onSelected(Object[] selection)
                {
                    try
                    {
                        // Anything other than exactly one choice adds nothing.
                        if (selection.length != 1)
                            return;

                        Identifier targetStorage = (Identifier) selection[0];

                        if (targetStorage != null)
                            WatchlistStore.WatchlistStoreOps.addSecurities(targetStorage, identifiers);

                        // Let the dialog-callback know that the user admitted the operation.
                        if (callback != null)
                            callback.onConfirm();

                        Toast.makeText(context, "Successfully added to watchlist.", Toast.LENGTH_LONG).show();
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                        UiHelper.showAlert(context, "Error", t.getMessage());
                    }
                }
            }).show();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            UiHelper.showAlert(context, "Error", t.getMessage());
        }
    }

	/**
	 * Adds the specified items to a freely chosen Watchlist object.
	 *
	 * @param context
	 * @param entries
	 */
	public static void addItemsToWatchlist(final Context context, final Watchlist.WatchlistEntry[] entries)
	{
		if (entries == null)
			return;

		chooseWatchlistAndAdd(context, new ParameterPanel.ParameterDialogCallback()
		{
			@Override
			public void onConfirm()
			{
				// Runs only after the user has confirmed a target, and then fetches data for every
				// copied entry.
				DatasetManager.fetchAll(Watchlist.WatchlistSettings.toResourceArray(entries));
			}
		}, Watchlist.WatchlistSettings.toSecurityArray(entries));
	}

	/**
	 * Displays a dialog that allows the user to create a copy of the specified Watchlist object.
	 *
	 * @param watchlist Watchlist object to create a copy of.
	 */
	public static void showCopyDialog(final FragmentActivity activity, final ViewPagerContentManager.UserVisibilityListener userVisibilityListener, final Watchlist.WatchlistSettings watchlist)
	{
        // The copy starts as "Unnamed" in the source's group. Its real name comes from the dialog,
        // which suggests the source label plus " Copy".
        Watchlist.WatchlistSettings copy = new Watchlist.WatchlistSettings(new Identifier("Unnamed", watchlist.getIdentifier().getGroup()));
        copy.addEntries(watchlist.getChildren());

		showNameDialog(activity, null, userVisibilityListener, "Copy Watchlist", watchlist.getIdentifier().getLabel()+" Copy", copy);
	}

    private static void showNameDialog(final FragmentActivity activity, final ViewPagerContentManager.TabContent content, final ViewPagerContentManager.UserVisibilityListener userVisibilityListener, final String title, final String defaultName, final Watchlist.WatchlistSettings watchlist)
    {
        final ParameterContainer params = new ParameterContainer("Watchlist");
        params.setParameterName("Main", "Watchlist");
        final Parameter watchlistName = params.addParameter("Main:T", "Watchlist Name", DataTypes.textType, defaultName);

        final ParameterSet[] sets = params.getSets();

        // Display a dialog, so the user is able to name the Watchlist object.
        ParameterPanel.createOkDialog(activity, title, sets, null, new ParameterPanel.ParameterDialogCallback()
        {
            @Override
            public void onConfirm()
            {
                try
                {
                    // An empty or blank name closes the dialog without saving anything.
                    String newName = watchlistName.getStringOrNull();

                    // Only accept names that are not empty.
                    if (newName == null || newName.trim().isEmpty())
                        return;

                    // The new name is used for both the first and the third constructor argument.
                    // The group is kept.
                    watchlist.setIdentifier(new Identifier(newName, watchlist.getIdentifier().getGroup(), newName));

                    WatchlistStore.WatchlistStoreOps.save(watchlist);

                    // content is null for copies. The add dialog passes this provider, so its tabs
                    // are updated after saving.
                    if (content != null)
                        content.update(activity, true);

                    if (userVisibilityListener != null)
                        userVisibilityListener.setUserVisible(false);
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                    UiHelper.showAlert(activity, "Error", t.getMessage());
                }
            }
        }).show();
    }

    /**
	 * Displays a dialog that allows the user to rename the specified Watchlist object
	 * and to edit its settings.
	 *
	 * @param activity
	 * @param fragment Fragment that displays the watchlist.
	 * @param userVisibilityListener Callback implemented by the parent container, so we can hide ourselves after the rename-operation completed.
	 * @param watchlist Reference to the watchlist (settings file) to be renamed.
	 */
	public static void showRenameDialog(final FragmentActivity activity, WatchlistDetailFragment fragment, final ViewPagerContentManager.UserVisibilityListener userVisibilityListener, final Watchlist.WatchlistSettings watchlist)
	{
		final ParameterContainer params = new ParameterContainer("Watchlist");
		params.setParameterName("TITLE", "Watchlist");
		final Parameter watchlistName = params.addParameter("TITLE:T", "Watchlist Name", DataTypes.textType, watchlist.getIdentifier().getId());

		// The name field is combined with the watchlist's own parameter sets, so the settings are
		// edited in the same dialog.
		final ParameterSet[] sets = ParameterSet.concat(params.getSets(), watchlist.getSets());

		// Display a dialog to edit the name and the settings of the Watchlist object.
		ParameterPanel.createOkDialog(activity, watchlist.getIdentifier().getLabel(), sets, null, new ParameterPanel.ParameterDialogCallback()
		{
			@Override
			public void onConfirm()
			{
					String newName = watchlistName.getStringOrNull();
					String oldName = watchlist.getIdentifier().getId();
					WatchlistStore.WatchlistStoreOps modelOps = ViewModelProviders.of(activity).get(WatchlistStore.WatchlistStoreOps.class);

					// Renames only when the name is not blank and differs from the current ID.
					if (newName != null && !newName.trim().isEmpty() && !oldName.equals(newName))
					{
						modelOps.renameSettings(watchlist, oldName, newName);
					}

					// Refresh the edited watchlist.
					modelOps.persist(watchlist.getIdentifier());
					// fragment is dereferenced without a check, so callers must pass a non-null
					// fragment.
					fragment.setLoading(false);

					if (userVisibilityListener != null)
						userVisibilityListener.setUserVisible(false);
			}
		}).show();
	}

	@Override
	protected Collection collectKeys(FragmentActivity activity)
	{
		WatchlistStore.WatchlistStoreOps viewModel = ViewModelProviders.of(activity).get(WatchlistStore.WatchlistStoreOps.class);
		// Every watchlist in the store becomes one tab key. createTab turns each key into a
		// WatchlistDetailFragment.
		return Arrays.asList(viewModel.getAllIdentifiers());
	}

	@Override
	protected ViewPagerContentManager.TabHolder createTab(FragmentActivity fragment, Identifier watchlistName)
	{
        return WatchlistDetailFragment.newInstance(watchlistName);
	}

	/**
	 * Displays a dialog that lets the user create a new Watchlist.
	 */
	public void showAddDialog(FragmentActivity activity, ViewPagerContentManager.UserVisibilityListener userVisibilityListener)
	{
        // The default name is empty, so the user must type one. Confirming without a name does
        // nothing.
        showNameDialog(activity, this, userVisibilityListener, "Add Watchlist", "", new Watchlist.WatchlistSettings(new Identifier("Unnamed", "Watchlist")));
	}
}
