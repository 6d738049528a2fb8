/*
 * Builds the icon buttons of a dataset list panel's toolbar and runs their actions on whatever
 * datasets the SelectionProvider reports as selected. The owner passes in the panel and a
 * provider, calls the add methods for the buttons it wants, each of which puts its button onto the
 * panel's toolbar, and calls refreshButtons whenever the selection changes. Actions that change
 * data call the provider's reload afterwards. Exports run in the background through
 * DatasetManager, and OperationStateListener posts their progress to the panel's status bar,
 * progress indicator and export and share buttons.
 */
package org.drarivan.app.dataset;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import lib.drarivan.platform.statistics.visualization.Transform;

import app.model.Identifier;

import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.UiHelper.ConfirmCallback;
import org.drarivan.app.components.data.ExpandableListPanel;
import org.drarivan.app.components.parameter.ParameterPanel.ParameterDialogCallback;
import org.drarivan.app.components.ui.ViewPagerContentManager;
import org.drarivan.app.dataset.portfolio.PortfolioActions;
import org.drarivan.app.dataset.watchlist.WatchlistActions;
import org.drarivan.app.dataset.watchlist.WatchlistStore;
import org.drarivan.app.statistics.StatisticsUtils;

/**
 * Creates the toolbar buttons of a dataset list panel and updates them according to the selection.
 */
public class DatasetToolbarController
{
    /**
     * Each button field stays null until its add method is called.
     */
    private ExpandableListPanel toolbarHost;
    private Context context;
    private ImageButton parametersButton;
    private ImageButton watchlistButton;
    public ImageButton deleteButton;
    private ImageButton chartButton;
    private ImageButton exportButton;
    private ImageButton shareButton;
    private ImageButton singleSelectButton;
    private SelectionProvider selectionProvider;
    private OperationStateListener stateListener = new OperationStateListener();

    /**
     * Called through refreshButtons. For example, two checked datasets hide the single-select
     * button and show the rest, while none hides all of them.
     */
    private void updateButtonVisibility()
    {
        // The custom button needs exactly one selected dataset, the others at least one
        int count = selectionProvider.getSelectedDatasets().length;
        UiHelper.setVisibilityAll(count != 1 ? View.GONE : View.VISIBLE, singleSelectButton);
        UiHelper.setVisibilityAll(count != 0 ? View.VISIBLE : View.GONE,
                chartButton, watchlistButton, parametersButton, exportButton, shareButton, deleteButton);
    }

    /**
     * canShare is true for the share button and false for export; an exception thrown while
     * starting the update is shown as an alert, and later progress and errors arrive through
     * stateListener.
     */
    private void exportDatasets(View button, boolean canShare)
    {
        try {
            Identifier[] values = selectionProvider.getSelectedDatasets();
            DatasetManager.updateInBackground(stateListener, canShare, values);
        }
        catch (Exception ex) {
            UiHelper.showAlert(context, "Error", ex.getMessage());
            ex.printStackTrace();
        }
    }

    private class OperationStateListener implements DatasetManager.UpdateListener
    {
        /**
         * Stage.Start shows the status bar and indeterminate progress and makes export and share
         * INVISIBLE, so they keep their space; any other stage reverses this and clears the status
         * text.
         */
        private void applyState(Stage state)
        {
            boolean busy = state == Stage.Start;
            toolbarHost.getStatusBar().setVisibility(busy ? View.VISIBLE : View.GONE);
            exportButton.setVisibility(busy ? View.INVISIBLE : View.VISIBLE);
            shareButton.setVisibility(busy ? View.INVISIBLE : View.VISIBLE);
            toolbarHost.setProgressBarIndeterminate(busy);
            if (!busy) {
                toolbarHost.getStatusBar().setText(null);
            }
        }

        @Override
        public void onStage(Stage stage)
        {
            // Stage changes are posted to the toolbar, so the views are changed on its thread.
            toolbarHost.getToolbar().post(() -> {
                applyState(stage);
            });
        }

        @Override
        public void onStoreStart(Identifier id)
        {
        }

        @Override
        public void onStoreEnd(Identifier id)
        {
        }

        @Override
        public void onUpdateStart(Identifier id, String trace)
        {
            // For example, an id with trace "x" shows "Updating of <id> | x", with the id written
            // through string concatenation, and a null trace drops the suffix.
            showStatus("Updating of " + id  + (trace != null ? " | " + trace : ""));
        }

        @Override
        public void onUpdateEnd(Identifier id, String trace)
        {
        }

        @Override
        public void onTaskError(Identifier id, String trace, Exception ex)
        {
            DatasetManager.showUpdateError(toolbarHost, id, trace, ex);
        }

        @Override
        public void onFailure(Exception ex)
        {
            // A failure not tied to one dataset goes through the same error display with a null id
            // and trace.
            onTaskError(null, null, ex);
        }

        public void showStatus(final String status)
        {
            if (toolbarHost != null) {
                toolbarHost.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        toolbarHost.getStatusBar().setText(status);
                    }
                });
            }
        }
    }

    public void addParametersButton(final ViewPagerContentManager.UserVisibilityListener listener)
    {
        // Opens the portfolio dialog for the current selection; on confirm the selection is
        // reloaded and the optional listener is told its page is visible.
        parametersButton = UiHelper.createIconButtonWithListener(context, 2131165485, new View.OnClickListener()
        {
            @Override
            public void onClick(View button)
            {
                PortfolioActions.addPositionsToPortfolio(context, new ParameterDialogCallback()
                {
                    @Override
                    public void onConfirm()
                    {
                        selectionProvider.reload();
                        if (listener != null) {
                            listener.setUserVisible(true);
                        }
                    }
                }, selectionProvider.getSelectedDatasets());
            }
        });
        toolbarHost.addToolbarViews(false, parametersButton);
    }

    public void addWatchlistButton(final ViewPagerContentManager.UserVisibilityListener listener)
    {
        // Same flow as the parameters button, but it opens the watchlist chooser, and an exception
        // while opening it is shown as an alert.
        watchlistButton = UiHelper.createIconButtonWithListener(context, 2131165306, new View.OnClickListener()
        {
            @Override
            public void onClick(View button)
            {
                try {
                    WatchlistActions.chooseWatchlistAndAdd(context, new ParameterDialogCallback()
                    {
                        @Override
                        public void onConfirm()
                        {
                            selectionProvider.reload();
                            if (listener != null) {
                                listener.setUserVisible(true);
                            }
                        }
                    }, selectionProvider.getSelectedDatasets());
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    UiHelper.showAlert(context, "Error", ex.getMessage());
                }
            }
        });
        toolbarHost.addToolbarViews(false, watchlistButton);
    }

    /**
     * Wraps the given action in a confirmation: it runs only after OK, and if it throws, an alert
     * with the message replaces the success toast.
     */
    public void addDeleteButton(View.OnClickListener listener)
    {
        deleteButton = UiHelper.createIconButtonWithListener(context, 2131165312, new View.OnClickListener()
        {
            @Override
            public void onClick(final View button)
            {
                UiHelper.showOkCancelDialog(context, "Delete Entry(s)?", null, new ConfirmCallback()
                {
                    @Override
                    public void onResult(boolean result)
                    {
                        if (!result)
                            return;
                        try {
                            listener.onClick(button);
                            Toast.makeText(context, "Successfully deleted.", Toast.LENGTH_LONG).show();
                        }
                        catch (Exception ex) {
                            UiHelper.showAlert(context, "Error", ex.getMessage());
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });
        toolbarHost.addToolbarViews(false, deleteButton);
    }


    /**
     * Removes each selected key, then deletes the same ids from the watchlist store, then reloads;
     * exceptions are rethrown unchecked so that addDeleteButton's wrapper shows them, and keys
     * already removed stay removed.
     */
    public void addDeleteSelectedButton()
    {
        this.addDeleteButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Identifier[] selectedDatasets = selectionProvider.getSelectedDatasets();

                    for (Identifier id : selectedDatasets) {
                        ContentEnvironment.removeKey(id);
                    }
                    WatchlistStore.WatchlistStoreOps.deleteItems(selectedDatasets);
                    selectionProvider.reload();
                } catch (Exception ex) {
                    throw new RuntimeException(ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Its button is shown only when exactly one dataset is selected, and exceptions from the given
     * action are shown as an alert.
     */
    public void addCustomButton(final View.OnClickListener listener)
    {
        singleSelectButton = UiHelper.createIconButtonWithListener(context, 2131165314, new View.OnClickListener()
        {
            @Override
            public void onClick(View button)
            {
                try {
                    listener.onClick(button);
                }
                catch (Exception ex) {
                    UiHelper.showAlert(context, "Error", ex.getMessage());
                    ex.printStackTrace();
                }
            }
        });
        toolbarHost.addToolbarViews(false, singleSelectButton);
    }

    /**
     * The chart button gets no click listener here; it is handed to createMenuWithSubmenus
     * together with the series provider, a LogRateOfReturn transform, the fragment manager and the
     * result listener.
     */
    public void attachChart(androidx.fragment.app.FragmentManager manager, StatisticsUtils.SeriesProvider listener, StatisticsUtils.ResultListener statsHost)
    {
        chartButton = UiHelper.createIconButton(context, 2131165363);
        chartButton.setBackgroundResource(2131165596);
        StatisticsUtils.createMenuWithSubmenus(chartButton, chartButton, listener, new Transform.LogRateOfReturn(), manager, statsHost);
        toolbarHost.addToolbarViews(false, chartButton);
    }

    public void addExportButtons()
    {
        exportButton = UiHelper.createIconButtonWithListener(context, 2131165313, new View.OnClickListener()
        {
            @Override
            public void onClick(View button)
            {
                exportDatasets(button, false);
            }
        });
        shareButton = UiHelper.createIconButtonWithListener(context, 2131165333, new View.OnClickListener()
        {
            @Override
            public void onClick(View button)
            {
                exportDatasets(button, true);
            }
        });
        toolbarHost.addToolbarViews(false, exportButton, shareButton);
    }

    /**
     * Defers the visibility update to the toolbar's thread, so callers on any thread can use it.
     */
    public void refreshButtons()
    {
        toolbarHost.getToolbar().post(() -> {
            updateButtonVisibility();
        });
    }

    public void setSelectionProvider(SelectionProvider provider)
    {
        this.selectionProvider = provider;
    }

    /**
     * The context taken from the panel is used for every button, alert and toast this controller
     * creates.
     */
    public DatasetToolbarController(ExpandableListPanel toolbarHost, SelectionProvider selectionProvider)
    {
        this.context = toolbarHost.getContext();
        this.selectionProvider = selectionProvider;
        this.toolbarHost = toolbarHost;
    }

    /**
     * Supplies the selection the toolbar acts on and reloads the owner's data after an action
     * changes it.
     */
    public interface SelectionProvider
    {
        public void reload();

        public Identifier[] getSelectedDatasets();
    }
}
