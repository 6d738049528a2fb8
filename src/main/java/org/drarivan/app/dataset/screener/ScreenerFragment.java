/*
 * Shows the results of one selected screener in an expandable list, with a toolbar row made of one
 * label per displayed screener plus an add label that opens a parameter dialog. Choosing a
 * screener, by label, dialog or swipe refresh, goes through selectScreener. That method stores the
 * choice in the activity-scoped view model and in app settings, optionally merges saved parameter
 * sets, and starts a background load. The load's callbacks run on mainHandler to drive the
 * progress bar, toasts and list refresh. The view model outlives this fragment, so already loaded
 * items are reused when the view is rebuilt.
 */
package org.drarivan.app.dataset.screener;

import app.model.Identifier;
import app.params.Parameter;
import app.params.ParameterContainer;
import app.params.ParameterListener;
import app.params.ParameterSet;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

import lib.drarivan.datastructure.datasource.resource.AutocompleteSource;
import lib.drarivan.datastructure.datatype.ArrayDataType;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.StringType;

import org.drarivan.app.R;
import org.drarivan.app.AppSettings;
import org.drarivan.app.charting.ChartingActivity;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.data.ExpandableListPanel;
import org.drarivan.app.components.data.TableModel;
import org.drarivan.app.components.parameter.ParameterPanel.ParameterDialogBuilder;
import org.drarivan.app.components.parameter.ParameterPanel.ParameterDialogCallback;
import org.drarivan.app.dataset.DatasetManager;
import org.drarivan.app.dataset.overview.DatasetOverviewActivity;
import org.drarivan.app.dataset.screener.ScreenerViewModel.Screener;
import org.drarivan.app.dataset.screener.ScreenerViewModel.ScreenerGroup;
import org.drarivan.app.dataset.screener.ScreenerViewModel.ScreenerGroup.ScreenerItem;
import org.drarivan.app.dataset.screener.ScreenerViewModel.ScreenerMarker;

public class ScreenerFragment extends Fragment
		implements ExpandableListPanel.ItemListener, SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * Created with no looper argument inside onCreateView, so it binds to the thread that builds
	 * the view, and every load callback and dataset launch posted to it runs there.
	 */
	protected Handler mainHandler;

	protected ExpandableListPanel dataList;
	protected ScreenerViewModel viewModel;
	protected ScreenerAdapter adapter;
	/**
	 * Cleared in onPause; onComplete skips dataList.refresh() while this is false.
	 */
	protected boolean resumed = true;

	protected TextView addButton;
	/**
	 * Starts empty so highlighting works before the toolbar is built. After onCreateView, index 0
	 * holds addButton and index i+1 holds the label for displayed screener i.
	 */
	protected TextView[] screenerButtons = new TextView[0];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		try {
			mainHandler = new Handler();
			resumed = true;
			setHasOptionsMenu(true);

			// Scoped to the activity, not the fragment, so the selection and loaded items survive
			// re-creation of this view.
			viewModel = ViewModelProviders.of(getActivity()).get(ScreenerViewModel.class);

			dataList = new ExpandableListPanel(getContext(), ExpandableListPanel.LayoutType.List);
			dataList.setData(adapter = new ScreenerAdapter(getContext(), viewModel), this);
			dataList.setGroupsSelectable(false);
			dataList.setItemsSelectable(false);
			dataList.setShowItemsCount(false);
			dataList.initGroupClickListener();
			dataList.setPreventDoubleClick(false);

			// swipe-to-refresh
			dataList.getRefreshLayout().setOnRefreshListener(this);

			// screeners is null only if the view model constructor failed. The list is then
			// returned without a toolbar, and the adapter reports zero groups.
			if(viewModel.screeners == null)
				return dataList;

			// Labels are built in the same order as this array, so screenerArray[i] pairs with
			// screenerButtons[i] until addButton is inserted below.
			final Screener[] screenerArray = viewModel.screeners.getDisplayedScreeners();
			screenerButtons = UiHelper.createLabels(getContext(), screenerArray);
			for(int i = 0; i < screenerButtons.length; i++) {
				final Screener screener = screenerArray[i];
				screenerButtons[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectScreener(screener, true);
					}
				});
			}
			addButton = UiHelper.createClickableLabel(getContext(), 2131165473, null, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						showScreenerDialog();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			addButton.setBackgroundResource(2131165596);
			// Putting the add label at index 0 shifts every screener label up by one. Three
			// displayed screeners therefore give an array of length 4.
			screenerButtons = (TextView[]) ArrayDataType.insert(screenerButtons, addButton, 0);
			dataList.addToolbarViews(true, UiHelper.createScrollableRow(getContext(), screenerButtons));
			UiHelper.setBackgroundColors(getContext(), R.attr.colorToolbarBackground, dataList.getToolbar());

			// An empty item list means nothing has been loaded yet, so the stored or default
			// screener is loaded with its template sets merged. Otherwise the existing items are
			// kept and only the labels are updated.
			if(viewModel.screeners.getItems().isEmpty())
				selectScreener(getSelectedScreener(), true);
			else
				refreshTemplateLabel();

			return dataList;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while building the view still gives the fragment a view: an empty
			// FrameLayout.
			return new FrameLayout(getContext());
		}
	}

	// ============== Event Callbacks ===========================

	@Override
	public void onPause()
	{
		super.onPause();
		resumed = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		resumed = true;
		// Re-expands the single group each time the fragment becomes visible again.
		dataList.expandAllGroups();
	}

	// =============== UI Updates =================

	private void confirmDelete(Parameter templateParam, ParameterDialogBuilder positiveButton, View view) {
		// Only ScreenerMarker values can be deleted, and only after a second confirmation. For any
		// other value the button just closes the dialog, which is dismissed in both cases before
		// the confirmation is answered.
		if(templateParam.getValue() instanceof ScreenerMarker) {
			DeleteScreenerListener l = new DeleteScreenerListener(this,templateParam);
			UiHelper.showOkCancelDialog(getContext(), "Delete Screener?", null, l);
		}
		positiveButton.dialog.dismiss();
	}

	private void showScreenerDialog()
	{
		// The template choices are ordered user, then custom, then preset screeners.
		Screener[] item = (Screener[]) ArrayDataType.concat(viewModel.screeners.getUserScreeners(), viewModel.screeners.getCustomScreeners());
		Screener[] templates = (Screener[]) ArrayDataType.concat(item, viewModel.screeners.getPresetScreeners());
		ParameterContainer config = new ParameterContainer("Screener");
		config.setParameterName("S", "Screeners");
		final Parameter templateParam = config.addParameter("S:T", "Template", DataTypes.timeType, viewModel.selected, templates);
		String successLabel = "Save & Search";
		// The neutral button reads "Delete" only for a deletable ScreenerMarker selection. The
		// listener below keeps this label in step as the template changes.
		String neutralLabel = viewModel.selected instanceof ScreenerMarker? "Delete" : "Cancel";
		final ParameterDialogBuilder positiveButton = new ParameterDialogBuilder(getContext(), "Market Screener", successLabel, neutralLabel);
		// When a screener is picked, its saved sets are merged in first. The panel is then
		// repopulated with the dialog's own sets followed by the screener's sets. The repopulation
		// is posted to the panel so it runs after the current change event.
		templateParam.addListener(new ParameterListener() {
			@Override
			public void onValueChanged(Parameter param, Object oldValue, Object newValue)
			{
				if(newValue instanceof Screener) {
					refreshScreenerFromTemplate((Screener) newValue);
					final ParameterSet[] list = ParameterSet.concat(config.getSets(), ((Screener) newValue).getSets());
					positiveButton.panel.post(() -> populatePanel(positiveButton, list));
				}
				// getButton can return null before the dialog is shown, hence the check.
				TextView b = positiveButton.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				if(b != null)
					b.setText(newValue instanceof ScreenerMarker? "Delete" : "Cancel");
			}
		});
		positiveButton.negativeClickListener = view -> confirmDelete(templateParam, positiveButton, view);
		// On confirm the chosen screener is prepared, saved and selected with useTemplate false,
		// because its saved sets were already merged when it was picked. persistScreener rethrows
		// failures unchecked, so they reach the alert here.
		positiveButton.bind(config.getSets(), null, new ParameterDialogCallback() {
			@Override
			public void onConfirm() {
				try {
					if(templateParam.getValue() instanceof Screener) {
						((Screener)templateParam.getValue()).prepareForSave();
						persistScreener((Screener) templateParam.getValue());
						selectScreener((Screener)templateParam.getValue(), false);
					}
				} catch (Throwable e) {
					e.printStackTrace();
					UiHelper.showAlert(getContext(), "Error", e.getMessage());
				}
			}
		});
		templateParam.setValue(viewModel.selected, true);
		positiveButton.dialog.show();
	}

	/**
	 * Static, so the posted lambda only needs the builder and the set list.
	 */
	private static void populatePanel(ParameterDialogBuilder positiveButton, ParameterSet[] list) {
		positiveButton.panel.populate(list, null);
	}

	// ============== Business Logic ===========================

	public class ScreenerAdapter
			extends TableModel
	{
		private ScreenerViewModel viewModel;
		private Context context;

		/**
		 * Exposes the view model's screener group as the single group of the list, and its items
		 * as the children, mapping ScreenerItem fields to cells.
		 */
		public ScreenerAdapter(Context ctx, ScreenerViewModel vm) {
			viewModel = vm;
			context = ctx;
		}

		@Override
		public ScreenerGroup getTitle(int groupPosition) {
			// groupPosition is ignored: with at most one group, every position resolves to the
			// same screener group.
			return viewModel.screeners;
		}

		@Override
		public int getGroupCount() {
			// One group when screeners exist, otherwise zero, which keeps the other methods from
			// being called on a null group.
			return (viewModel != null && viewModel.screeners != null)? 1 : 0;
		}

		@Override
		public int getChildCount(int groupPosition) {
			ScreenerGroup t = getTitle(groupPosition);
			// Read on every call because postItems replaces the whole items list when a load
			// completes.
			return t.items.size();
		}

		@Override
		public ScreenerItem getItem(int groupPosition, int position) {
			ScreenerGroup quote = getTitle(groupPosition);
			return (ScreenerItem) quote.items.get(position);
		}

		@Override
		public Cell getGroupTitleCell(int groupPosition) {
			return new Cell(null);
		}

		@Override
		public Cell getTopCell(int groupPosition, int childPosition) {
			ScreenerItem item = getItem(groupPosition, childPosition);
			// Cell contents map to item fields as follows: top is hint, primary is label,
			// secondary is rank and icon, left is value, right is detail.
			Cell c = new Cell(item.hint);
			c.setColors(Color.WHITE, 0, Color.WHITE, 9);
			return c;
		}

		@Override
		public Cell getPrimaryCell(int groupPosition, int childPosition) {
			ScreenerItem item = getItem(groupPosition, childPosition);
			Cell c = new Cell(item.label);
			c.width = R.attr.colorTextSecondary;
			c.height = 2131100456;
			c.setColors(Color.WHITE, 9, Color.WHITE, 9);
			return c;
		}

		@Override
		public Cell getSecondaryCell(int groupPosition, int childPosition) {
			ScreenerItem item = getItem(groupPosition, childPosition);
			return new Cell(null, item.rank, item.icon, 0, R.attr.colorHighlightText);
		}

		@Override
		public Cell getLeftCell(int groupPosition, int childPosition) {
			ScreenerItem item = getItem(groupPosition, childPosition);
			Cell c = new Cell(item.value);
			c.height = 2131100455;
			return c;
		}

		@Override
		public Cell getRightCell(int groupPosition, int childPosition) {
			ScreenerItem item = getItem(groupPosition, childPosition);
			Cell c = new Cell(item.detail);
			c.height = 2131100454;
			c.setColors(Color.WHITE, 0, Color.WHITE, 9);
			return c;
		}
	}

	public boolean canExpandGroup(ScreenerGroup group, boolean top)
	{
		// onGroupClick returns this value, so group clicks always report false.
		return false;
	}

	@Override
	public void onGroupEdit(Object child) {
		editGroup((ScreenerGroup) child);
	}

	public void editGroup(ScreenerGroup group)
	{

	}

	@Override
	public void onGroupCheckedChange(Object child, boolean checked) {
		onGroupToggled((ScreenerGroup) child, checked);
	}

	public void onGroupToggled(ScreenerGroup group, boolean checked)
	{

	}

	// ====================================

	@Override
	public boolean onGroupClick(Object group, boolean top) {
		return canExpandGroup((ScreenerGroup) group, top);
	}

	@Override
	public void onChildEdit(Object child) {
		// Edit opens the chart view of the item's dataset, while a plain click opens its overview.
		onItemChartClick((ScreenerItem) child);
	}

	@Override
	public void onChildClick(Object child) {
		onItemClick((ScreenerItem) child);
	}

	public void onItemClick(ScreenerItem child)
	{
		AutocompleteSource.Suggestion symbol = child.getDataset();
		openScreenerDataset(symbol, false);
	}

	public void onItemInfoClick(ScreenerItem child)
	{
	}

	@Override
	public void onChildSelected(Object child) {
		onItemInfoClick((ScreenerItem) child);
	}

	@Override
	public void onChildCheckedChange(Object child, boolean checked) {
		onItemToggled((ScreenerItem) child, checked);
	}

	public void onItemChartClick(ScreenerItem child)
	{
		AutocompleteSource.Suggestion symbol = child.getDataset();
		openScreenerDataset(symbol, true);
	}

	public void onItemToggled(ScreenerItem child, boolean checked)
	{

	}

	// ====================================

	private void openScreenerDataset(final AutocompleteSource.Suggestion symbol, final boolean chart)
	{
		// Posted to mainHandler so the launch runs after the current click event. Items whose
		// getDataset returns null, as the base ScreenerItem does, open nothing.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if(symbol == null)
						return;
					// A dataset that is not stored yet is fetched before either activity is
					// started.
					if(!DatasetManager.isStored(symbol.id)) {
						DatasetManager.fetchAll(symbol);
					}
					if(chart)
						ChartingActivity.launch(getActivity(),symbol.id);
					else
						DatasetOverviewActivity.start(getActivity(), symbol.id);
				} catch (Exception e) {
					UiHelper.showAlert(getActivity(), "Error", e.toString());
					e.printStackTrace();
				}
			}
		});
	}

	// ============== Business Logic ===========================

	private void refreshTemplateLabel()
	{
		// Does nothing until the view model has a selection and the toolbar has been built.
		if(addButton != null && viewModel != null && viewModel.selected != null && viewModel.screeners != null) {
			List<Screener> displayed = Arrays.asList(viewModel.screeners.getDisplayedScreeners());
			boolean visible = displayed.contains(viewModel.selected);
			// The add label shows the selected title only when that screener has no label of its
			// own. For example, a custom screener not in the displayed list puts its title here,
			// while a displayed one clears the text to null. Both checks use Screener.equals,
			// which compares titles.
			addButton.setText(visible? null : viewModel.selected.getTitle());
			UiHelper.highlightSelected(getContext(), screenerButtons, viewModel.selected);
		}
	}

	public synchronized void refreshScreenerFromTemplate(Screener template) {
		try {
			// Looks up a stored screener with the template's id and appends its parameter sets to
			// the template. Lookup failures are printed and the template is left as it was.
			Screener user = viewModel.screeners.findScreenerById(template.getIdentifier().getId());
			if(user != null)
				template.addSets(user.getSets());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resolves the persisted id by searching user screeners first, then custom ones; preset
	 * screeners are not searched. A missing, blank, unparsable or unmatched id falls back to
	 * viewModel.selected.
	 */
	public synchronized Screener getSelectedScreener()
	{
		String id = AppSettings.getString(getContext(), "SELECTED-SCREENER-TEMPLATE-ID", null);
		if(viewModel.screeners != null && !StringType.isBlank(id)) {
			try {
				Identifier key = Identifier.parse(id);

				for(Screener t : viewModel.screeners.getUserScreeners())
					if(t.getIdentifier().equals(key)) {
						return t;
					}
				for(Screener t : viewModel.screeners.getCustomScreeners())
					if(t.getIdentifier().equals(key)) {
						return t;
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return viewModel.selected;
	}

	public synchronized void persistScreener(Screener screener) {
		try {
			viewModel.screeners.saveScreener(screener);
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown unchecked so the dialog's confirm handler can show the message in an alert.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Stored as the identifier's key form, which getSelectedScreener reads back with
	 * Identifier.parse. A null screener leaves the stored id unchanged.
	 */
	public synchronized void saveSelectedId(Screener screener)
	{
		if(screener != null)
			AppSettings.putString(getContext(), "SELECTED-SCREENER-TEMPLATE-ID", screener.getIdentifier().toKey());
	}

	/**
	 * The null adapter check skips calls made before onCreateView has run. The steps are ordered:
	 * selection, persisted id, optional merge of saved sets, then label refresh, so the load below
	 * starts with the final parameters and the toolbar already shows the choice.
	 */
	public synchronized void selectScreener(final Screener screener, final boolean useTemplate)
	{
		if(adapter == null || viewModel == null || screener == null)
			return;
		try {
			viewModel.selected = screener;
			saveSelectedId(screener);
			if(useTemplate)
				refreshScreenerFromTemplate(screener);
			refreshTemplateLabel();

			viewModel.loadScreenerAsync(getContext(), screener, mainHandler, new ScreenerViewModel.LoadCallback()
			{
				@Override
				public void onStart(ScreenerGroup group) {
					dataList.setProgressBarIndeterminate(true);
				}

				@Override
				public void onResult(ScreenerGroup group, long resultCount, Exception e)
				{
					dataList.setProgressBarIndeterminate(false);
					// Errors are toasted unless their message is blank or the error is a
					// FileNotFoundException. The count toast appears only for ScreenerMarker
					// screeners with a positive count. A failed load reports -1, so a
					// FileNotFoundException with count -1 shows no toast at all.
					if(e != null && !StringType.isBlank(e.getMessage()) && ! (e instanceof FileNotFoundException)) {
						Toast.makeText(getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
					} else if(resultCount > 0 && screener instanceof ScreenerMarker) {
						Toast.makeText(getContext(), "Estimated results: " + resultCount, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onComplete(ScreenerGroup group) {
					// While paused the list is not refreshed, but the group is still expanded and
					// the view scrolled to the top, so the data shows on resume.
					if(resumed)
						dataList.refresh();
					// auto expand first section
					if(adapter.getGroupCount() == 1)
						dataList.getListView().expandGroup(0);
					dataList.getListView().smoothScrollToPosition(0);
				}
			});
		} catch (Exception e) {
			UiHelper.showAlert(getContext(), "Unable to load data: ", e.getMessage());
		}
	}

	@Override
	public synchronized void onRefresh()
	{
		// Reloads the current selection without merging saved sets again. The swipe spinner is
		// stopped at once because the list's progress bar tracks the load.
		selectScreener(viewModel.selected, false);
		dataList.getRefreshLayout().setRefreshing(false);
	}

}
