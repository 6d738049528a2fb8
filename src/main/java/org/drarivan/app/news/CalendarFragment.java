/*
 * Shows the events of the view model's current EventSource as one expandable card group. A row of
 * labels switches the source, and the menu offers refresh and an importance filter. Loading goes
 * through NewsViewModel.load, whose callbacks refresh the list, expand the group, scroll to the
 * first upcoming event and toggle the progress bar. Most UI work is posted to a Handler that
 * onCreateView creates, so onCreateView must run before setImportance, scrollToUpcoming or
 * openEvent. Tapping an event opens its dataset, or else shows its description.
 */
package org.drarivan.app.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Locale;

import app.params.Parameter;
import app.params.ParameterContainer;

import lib.drarivan.datastructure.datasource.resource.AutocompleteSource;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.TimeType;

import org.drarivan.app.AppSettings;
import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.data.ExpandableListPanel;
import org.drarivan.app.components.data.TableModel;
import org.drarivan.app.components.parameter.ParameterPanel;
import org.drarivan.app.dataset.DatasetManager;
import org.drarivan.app.dataset.overview.DatasetOverviewActivity;
import org.drarivan.app.news.NewsViewModel.EventSource;
import org.drarivan.app.news.NewsViewModel.EventSource.Event;

public class CalendarFragment extends Fragment  implements 
	ExpandableListPanel.ItemListener, SwipeRefreshLayout.OnRefreshListener {
    protected NewsViewModel viewModel;
	protected ExpandableListPanel itemList;
	protected CalendarListAdapter adapter;
	
	/**
	 * Set false in onPause and true in onCreateView and onResume; while false, onLoaded skips the
	 * list refresh.
	 */
	boolean visible = true;
	protected Handler handler;
	/**
	 * One label per viewModel.sources entry, at the same index, so clicking label i selects
	 * sources[i].
	 */
	protected TextView[] importanceViews = new TextView[0];
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		try {
			inflater.inflate(2131623941, menu);
			super.onCreateOptionsMenu(menu, inflater);
		}catch(Exception e){e.printStackTrace();};		
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		try {
			handler = new Handler();
			visible = true;
			setHasOptionsMenu(true);
			// The view model is scoped to the activity, so the current source and its loaded
			// events outlive this view and are shared within the activity.
			viewModel = (NewsViewModel) new ViewModelProvider(getActivity()).get(NewsViewModel.class);
			itemList = new ExpandableListPanel(getContext(), ExpandableListPanel.LayoutType.Card);
			
	    	adapter = new CalendarListAdapter(getContext(), viewModel);
	        itemList.setData(adapter, this);
	        itemList.setGroupsSelectable(false);
	        itemList.setItemsSelectable(false);
	        itemList.setShowItemsCount(false);
            itemList.initGroupClickListener();	        
	        itemList.setPreventDoubleClick(false);
	        itemList.getRefreshLayout().setOnRefreshListener(this);
	        importanceViews = UiHelper.createLabels(getContext(), viewModel.sources);
	        for(int i = 0; i < importanceViews.length; i++)
	        {
	        	// The final copy lets each click listener keep its own source.
	        	final EventSource source = viewModel.sources[i];
	        	importanceViews[i].setOnClickListener(new View.OnClickListener() {
	        		@Override
	        		public void onClick(View v) {
	        			setImportance(source);
	        		}
	        	});
	        }
	        UiHelper.highlightSelected(getContext(), importanceViews, viewModel.currentSource);
	        
	        // Loads only when the current source has no events yet; otherwise it reuses the cached
	        // events and only scrolls.
	        if(viewModel.currentSource.events.isEmpty())
	        	reloadEvents(); 
	        else
	        {
	        	scrollToUpcoming();
	        }
	        itemList.addToolbarViews(true, UiHelper.createScrollableRow(getContext(), importanceViews));

	        UiHelper.setBackgroundColors(getContext(), R.attr.colorToolbarBackground, itemList.getToolbar());
	        
			return itemList;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return new FrameLayout(getContext());
	}
	
	@Override
	public void onGroupEdit(Object group) {
		onEventDeselected((EventSource) group);
	}

	@Override
	public void onChildEdit(Object item) {
		onEventOpened((Event) item);
		
		
	}

	@Override
	public void onChildSelected(Object item) {
		onEventSelected((Event) item);
	}

	@Override
	public void onGroupCheckedChange(Object group, boolean isChecked) {
		onGroupChecked((EventSource)group, isChecked);
		
	}

	@Override
	public void onChildCheckedChange(Object item, boolean isChecked) {
		onEventChecked((Event)item, isChecked);
		
	}

	@Override
	public boolean onGroupClick(Object group, boolean isChecked) {
		return onEventLongPressed((EventSource) group, isChecked);
	}

	@Override
	public void onChildClick(Object item) {
		openEvent((Event)item);	
	}
	
	public void onGroupChecked(EventSource group, boolean isChecked) {
	}
	
	public void onEventOpened(Event e)
	{
		openEvent(e);
	}

	public void onEventChecked(Event item, boolean isChecked) {
		
	}
	public boolean onEventLongPressed(EventSource group, boolean isChecked) {
		return false;
	}
	
	public void onEventSelected(Event e)
	{
		
	}
	
	public void onEventDeselected(EventSource source)
	{
		
	}

	/**
	 * Table over a single group whose children are currentSource.events. The source is read again
	 * on every call, so after a source switch and refresh the new list shows.
	 */
	public class CalendarListAdapter extends TableModel {
        private Context context;
        private NewsViewModel calendar;

        @Override
        public Cell getTopCell(int groupIndex, int itemIndex)
        {
        	Cell topCell;

        	Event item = getItem(groupIndex, itemIndex);
			java.util.Date date = item.date;
        	String calendarName = "";
        	// A null date gives empty text for both formatted parts.
        	String dateStr = date == null ? "" : UiHelper.formatDateTime(context, date, true, false);
        	String timeStr = date == null ? "" : UiHelper.formatDateTime(context, date, false, true);
        	// Visible events show both formatted parts on two lines; the others show only the
        	// second part.
        	if(item.visible)
        		calendarName += dateStr + "\n" + timeStr;
        	else
        		calendarName += timeStr;
        	boolean isPast = getItem(groupIndex, itemIndex).isPast(!item.visible);
        	topCell = new Cell(calendarName);
        	// The text colour attribute depends on whether the event has passed, using the same
        	// visibility flag.
        	topCell.width = isPast ? R.attr.colorTextPrimary : R.attr.colorTextEmphasis;
        	topCell.height = 2131100454;
        	topCell.imageResId = 1;
        	return topCell;
        }        

        @Override
        public int getGroupCount()
        {
            // There is always one group, so getTitle ignores groupIndex.
            return 1;
        }

        @Override
        public Event getItem(int groupIndex, int itemIndex)
        {
            return (Event) getTitle(groupIndex).events.get(itemIndex);
        }

		@Override
		public int getChildCount(int groupIndex) {
			return getTitle(groupIndex).events.size();
		}

        @Override
        public EventSource getTitle(int groupIndex)
        {
            return calendar.currentSource;
        }

		@Override
		public Cell getPrimaryCell(int groupIndex, int itemIndex) {
			Event item = getItem(groupIndex, itemIndex);
			return new Cell(item.details);
		}

		@Override
		public Cell getGroupTitleCell(int groupIndex) {
			return new Cell(null);
		}

		@Override
		public Cell getSecondaryCell(int groupIndex, int itemIndex) {
			Event item = getItem(groupIndex, itemIndex);
			// The headline and its icon go into the secondary cell with a small layout weight of
			// 0.02.
			Cell cell = new Cell(item.headline,  item.iconRes , item.icon, 0, R.attr.colorHighlightText);
			cell.weight = 0.02f;
			return cell;
		}

        public CalendarListAdapter(Context context, NewsViewModel calendarFragment)
        {
            calendar = calendarFragment;
            this.context = context;
        }
    }



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch(item.getItemId()) {
			case R.id.refresh:
				reloadEvents();
				return true;
			case R.id.rss_importance:
				showImportanceDialog();
				return true;
			}
			return super.onOptionsItemSelected(item);
		}catch(Exception e){e.printStackTrace();}; 
		// Reached only after an exception, and it reports the item as handled.
		return true;
	}
	
	private void showImportanceDialog()
	{
		// Three boolean parameters start from the stored importance flags. On confirm they are
		// written with commit, which is synchronous, so the reload starts only after the new flags
		// are saved.
		ParameterContainer pc = new ParameterContainer("C");
		pc.setParameterName("C", "Set Importance");
		final Parameter low = pc.addParameter("C:L", "Low", DataTypes.booleanType, NewsViewModel.isImportanceEnabled(getContext(), Event.Importance.Low));
		final Parameter medium = pc.addParameter("C:M", "Medium", DataTypes.booleanType, NewsViewModel.isImportanceEnabled(getContext(), Event.Importance.Medium));
		final Parameter high = pc.addParameter("C:H", "High", DataTypes.booleanType, NewsViewModel.isImportanceEnabled(getContext(), Event.Importance.High));
		ParameterPanel.ParameterDialogCallback listener = new ParameterPanel.ParameterDialogCallback() {
			
			@Override
			public void onConfirm() {
				try {
					SharedPreferences.Editor editor = NewsViewModel.getPreferences(getContext()).edit();
					editor.putBoolean("CALENDAR_IMPORTANCE_LOW", low.getBoolean());
					editor.putBoolean("CALENDAR_IMPORTANCE_MEDIUM", medium.getBoolean());
					editor.putBoolean("CALENDAR_IMPORTANCE_HIGH", high.getBoolean());
					editor.commit();
					reloadEvents();
				} catch(Throwable e){ e.printStackTrace(); UiHelper.showAlert(getContext(), "Error", e.getMessage());};
				
			}
		};
		
		ParameterPanel.createOkDialog(getContext(), "Calendar Settings",  pc.getSets(), null, listener).show();
	}

	@Override
	public synchronized void onRefresh() {
		// The swipe spinner is stopped as soon as reloadEvents returns, and load progress is shown
		// through the toolbar progress bar instead.
		reloadEvents();
		itemList.getRefreshLayout().setRefreshing(false);
	}
	private void setImportance(final EventSource importance) {
		// Swaps the source, refreshes at once to show its cached events, moves the highlight to
		// the chosen label and then reloads it.
		handler.post(new Runnable() {
			public void run() {
				try {
					viewModel.currentSource = importance;
					itemList.refresh();
					Context context = getContext();
						
					UiHelper.highlightSelected(context, importanceViews, viewModel.currentSource);
					reloadEvents();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}});
	}
	@Override
	public void onPause() {
		super.onPause();
		visible = false;
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		// Becoming visible triggers a reload only when the current source has a locale that
		// differs from the RSS locale setting; a null locale never triggers one.
		if(isVisibleToUser && viewModel != null)
		{
			Locale pref = (Locale) AppSettings.rssLocalePref.getValue();
        	Locale current = viewModel.currentSource == null ? null : viewModel.currentSource.locale;
        	if(current != null && !current.equals(pref))
        		reloadEvents();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		visible = true;
		itemList.expandAllGroups();
	}
	
	public synchronized void reloadEvents()
	{
		// Before onCreateView there is no adapter or view model, so the call returns silently.
		if(adapter == null || viewModel == null)
			return;
		try { 
			viewModel.load(getContext(), handler, new NewsViewModel.Listener() {
				@Override
				public void  onLoaded(EventSource source) {
					// While paused the list is not refreshed, but the group is still expanded and
					// the scroll still runs.
					if(visible)
						itemList.refresh();
					if(adapter.getGroupCount() == 1)
						itemList.getListView().expandGroup(0);
					scrollToUpcoming();
				}
				
				@Override
				public void  onFinished(EventSource source) {
					itemList.setProgressBarIndeterminate(false);
				}
				
				@Override
				public void  onStarted(EventSource source) {
					itemList.setProgressBarIndeterminate(true);
				}});
			} catch(Exception e) {	
				// Only exceptions thrown by load itself are caught here; the Listener callbacks
				// then report loading.
				UiHelper.showAlert(getContext(), "Unable to load calendar:",  e.getMessage());
			}
	}

	// Selects the first event that has not passed yet
	public synchronized void scrollToUpcoming() {
		// Runs on the handler 500 ms after being posted.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				for(int i = 0; i < viewModel.currentSource.events.size(); i++)
				{	
					Event e = (Event) viewModel.currentSource.events.get(i);
					// Events that are not visible are compared with the start of today, the others
					// with the current instant. At 15:00, a hidden event at 09:00 today still
					// counts as upcoming, while a visible one does not.
					long time = !e.visible ? TimeType.startOfDayMillis(System.currentTimeMillis()) : System.currentTimeMillis();
					// Events without a date are skipped, and the first match in list order is
					// selected; if none matches, the selection is left unchanged.
					if(e.date != null && adapter.getGroupCount() == 1 && e.date.getTime() >= time)
					{
						itemList.getListView().setSelectedChild(0,  i, true);
						break;
					}
				}
			}
		}, 500L);
	}

	public void openEvent(final Event event)
	{
		handler.post(new Runnable() {
			public void run() {
				try {
					// An event that builds a request opens the dataset overview, fetching the
					// dataset first only when it is not stored yet.
					AutocompleteSource.Suggestion r = event.buildRequest();
					if(r != null)
					{
						if(!DatasetManager.isStored(r.id))
							DatasetManager.fetchAll(r);
						DatasetOverviewActivity.start5(getActivity(), r.id);
						// This return skips the description fallback.
						return;
					}	
					// Otherwise the source text is shown as the description, or a toast appears
					// when it is blank.
					if(event.source == null || event.source.trim().isEmpty())
						Toast.makeText(getContext(), "No Event Description.", Toast.LENGTH_SHORT).show();
					else
						UiHelper.showAlert(getContext(), "" + event.title, event.source);
				} catch(Exception e) {
					UiHelper.showAlert(getActivity(), "Error", e.toString());
					e.printStackTrace();
				}
			}});
	}
}
