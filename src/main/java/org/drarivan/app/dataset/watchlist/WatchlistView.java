/*
 * Shows one watchlist as a vertical layout: an optional title bar above an expandable list with a
 * single group, driven by the inner adapter and a dataset toolbar. The adapter builds each row's
 * cells from a WatchlistEntry and sends clicks to the chart or overview screens once ensureLoaded
 * succeeds. Call bind to supply both the watchlist and a DatasetManager; while the dataset is
 * null, no live subscriptions are made. Rows are subscribed to live updates as they come into
 * range, and the shared listener posts table refreshes only while the view is attached. Detaching
 * or rebinding drops every subscription.
 */
package org.drarivan.app.dataset.watchlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import lib.drarivan.datastructure.datasource.resource.AutocompleteSource.Suggestion;
import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistEntry;
import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistListener;
import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistSettings;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource.Quote;
import lib.drarivan.datastructure.datatype.DoubleType;

import app.model.Identifier;

import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.R;
import org.drarivan.app.charting.ChartingActivity;
import org.drarivan.app.components.QuoteText;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.UiHelper.TitleBar;
import org.drarivan.app.components.data.ExpandableListPanel;
import org.drarivan.app.components.data.ExpandableListPanel.LayoutType;
import org.drarivan.app.components.data.TableModel;
import org.drarivan.app.dataset.DatasetManager;
import org.drarivan.app.dataset.DatasetToolbarController;
import org.drarivan.app.dataset.DatasetToolbarController.SelectionProvider;
import org.drarivan.app.dataset.overview.DatasetOverviewActivity;

public class WatchlistView extends LinearLayout {
	
	/**
	 * Starts as an empty settings object, so the adapter has one group before bind runs; if bind
	 * stores null instead, the adapter reports no groups and no children.
	 */
	private WatchlistSettings watchlist = new WatchlistSettings();
	 
	/**
	 * Null until bind supplies a dataset; subscribeEntry, unregisterAll and onRangeChanged all
	 * return without doing anything while it is null.
	 */
	private DatasetManager dataset;
	/**
	 * Checked inside the posted refresh, so entry changes that arrive after onDetachedFromWindow
	 * do not touch the table.
	 */
	private boolean attached = true;
	
	private TitleBar title;
	private ExpandableListPanel table;
	private WatchlistAdapter adapter;
	private DatasetToolbarController toolbar;
	private WatchlistListener watchlistListener;
	/**
	 * Passed to scheduleRefresh when an entry changes; when true, each new subscription also
	 * schedules a delayed reload of 1000 ms.
	 */
	private boolean autoRefresh = false;

	public WatchlistView(Context ctx) {
		this(ctx, null);
	}

	public WatchlistView(Context ctx, String title) {
		super(ctx);
		try {
			setOrientation(LinearLayout.VERTICAL);
 			this.title = new TitleBar(ctx, false, true, true, title);
			// The title bar is always created but takes no space when no title text is given.
			this.title.setVisibility(title == null? View.GONE : View.VISIBLE);
			table = new ExpandableListPanel(getContext(), LayoutType.List);
			adapter = new WatchlistAdapter(this);
			// The adapter is both the data model and the item listener, so every click and check
			// callback goes to it.
			table.setListener(adapter);
			table.setAdapter(adapter);
 			table.setItemsSelectable(true);
			table.setGroupsSelectable(true);
			table.initGroupClickListener();
			table.setShowItemsCount(false);
			table.setGroupsSelectable(false);
			addView(this.title);
			addView(table);
			// The toolbar reads the current selection through this provider; its reload does
			// nothing here.
			toolbar = new DatasetToolbarController(getTable(), new SelectionProvider() {
				
				@Override
				public Identifier[] getSelectedDatasets() {
					return adapter == null? new Identifier[0] : adapter.getSelectedItems();
				}
				
				@Override
				public void reload() { }
			});
			toolbar.refreshButtons();
			// Handed to WatchlistStore.subscribeEntries; View.post runs the refresh on the UI
			// thread, and the attached check skips it once the view is gone.
			watchlistListener = new WatchlistListener() {
				
				@Override
				public void onEntryChanged(WatchlistEntry e) {
 					post(new Runnable() {
						
						@Override
						public void run() {
							if (attached) {
								getTable().scheduleRefresh(true, autoRefresh);
							}
						}
					});
				}
			};
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public WatchlistAdapter getAdapter() {
		return adapter;
	}

	public ExpandableListPanel getTable() {
		return table;
	}

	public TitleBar getTitle() {
		return title;
	}
	
	public DatasetToolbarController getToolbar() {
		return toolbar;
	}

	public WatchlistSettings getWatchlist() {
		return watchlist;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
 		attached = true;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
 		attached = false;
 		// Releases the live subscriptions, so the store no longer calls the listener for a
 		// detached view.
 		adapter.unregisterAll();
	}

	private void refreshTable() {
		getTable().scheduleRefresh(true, false);
	}
	
	/**
	 * Uses neither the id nor the bitmap; it only posts a redraw through the table, so icons that
	 * finish loading appear once the cells are rebuilt.
	 */
	private void postRefresh(String id, Bitmap bmp) {
		getTable().post(() -> refreshTable()); 		
	}
	
	/**
	 * Maps the single watchlist group and its entries to cells; each entry's changed flag serves
	 * as its checked state.
	 */
	public class WatchlistAdapter extends TableModel implements ExpandableListPanel.ItemListener {

		/**
		 * Maps each subscribed entry to true, so an entry is subscribed at most once until
		 * unregisterAll clears the map.
		 */
		private Map registered = new Hashtable();
		private Timer timer = null;
		private Bitmap defaultIcon = null;
		private int expandedIcon, collapsedIcon;
		private final WatchlistView owner;

		public WatchlistAdapter(WatchlistView owner) {
			super();
			expandedIcon = UiHelper.getThemeResourceId(owner.getContext(), R.attr.iconCollapsed);
			collapsedIcon = UiHelper.getThemeResourceId(owner.getContext(), R.attr.iconExpanded);
			// A blank placeholder of IconCache.iconSize square, shown for entries whose note icon
			// is not cached yet.
			defaultIcon = UiHelper.createBitmap(getContext(), IconCache.iconSize, IconCache.iconSize);
			this.owner = owner;
		}
		
		@Override
		public int getGroupCount() {
			return owner.watchlist == null? 0 : 1;
		}
		@Override
		public int getChildCount(int group) {
			return owner.watchlist == null ? 0 : owner.watchlist.childCount();
		}

		@Override
		public WatchlistEntry getItem(int group, int child) {
			// The group index has no effect, because getTitle returns the owner's watchlist for
			// any group; child indexes straight into its children.
			return getTitle(group).getChild(child);
		}

		@Override
		public Cell getLeftCell(int group, int child) {
			WatchlistEntry entry = getItem(group, child);
			// Example: with marketCap 1.2e9 and vol null, the text is the description, the
			// extended-hours part, a newline, then "Mkt. Cap.: " and formatCompact(1.2e9), with no
			// " | " separator and empty volume parts.
			Double marketCap = entry.liveQuote == null? null : entry.liveQuote.getDoubleValue(Quote.marketCapitalization);
			Double vol = entry.liveQuote == null? null : entry.liveQuote.getDoubleValue(Quote.volume24h);
			Cell c = new Cell(TextUtils.concat(entry.getDescription(), QuoteText.buildExtendedHoursText(getContext(), entry.liveQuote, " | ", true), marketCap == null && vol == null? "" : "\n",
					QuoteText.plainSpan(getContext(), DoubleType.isNullOrNonFinite(marketCap)? "" : "Mkt. Cap.: ", R.attr.colorNeutral),
					QuoteText.resourceStyledSpan(getContext(), DoubleType.isNullOrNonFinite(marketCap)? "" : "" + DoubleType.formatCompact(marketCap.doubleValue()), R.attr.colorNeutral, 1.0f, Integer.valueOf(1)),
					marketCap == null || vol == null ? "" : " | ",
					QuoteText.plainSpan(getContext(), DoubleType.isNullOrNonFinite(vol)? "" : "Vol. 24h: ",
							R.attr.colorNeutral),
					QuoteText.resourceStyledSpan(getContext(), DoubleType.isNullOrNonFinite(vol) ? "" : "" + DoubleType.formatCompact(vol.doubleValue()), R.attr.colorNeutral, 1.0f, Integer.valueOf(1))));
			// If every part comes out empty, a dash is shown, so the cell never appears blank.
			if (c.text == null || c.text.toString().trim().isEmpty())
				c.text = "-";
 			c.setColors(Color.WHITE, Color.TRANSPARENT, Color.WHITE, 9);
			return c;
		}

		@Override
		public Cell getRightCell(int group, int child) {
			WatchlistEntry entry = getItem(group, child);
			// A null change becomes NaN, so isNullOrNonFinite hides the absolute-change line
			// instead of failing on unboxing.
			Double chg = entry.change == null? Double.NaN : entry.change;
			// The percent line takes its sign from changePercent, and the absolute line takes its
			// sign from chg itself.
			Boolean neg = entry.changePercent != null && entry.changePercent < 0 ? true : false;
			Boolean isNumChg = owner.getWatchlist().isShowAbsoluteChanges() && !DoubleType.isNullOrNonFinite(chg);
			// Example: change -0.5 with absolute changes on gives two lines, formatVolume(-0.5)
			// marked negative, then the formatted percent.
			Cell c = new Cell(TextUtils.concat(
					isNumChg? QuoteText.signedText(getContext(), QuoteText.formatVolume(chg) + "\n", chg < 0) : 
						"",
					QuoteText.signedText(getContext(), entry.getFormattedChangePercent(), neg)));
			c.height = R.dimen.textSizeLargerer;
			c.setColors(Color.WHITE, Color.TRANSPARENT, Color.WHITE, 9);
			c.label = UiHelper.getThemeString(getContext(), R.attr.colorRed);
			c.weight = 0.018f;
			return c;
 		}

		@Override
		public Cell getPrimaryCell(int group, int child) {
			WatchlistEntry e = getItem(group, child);
 			// isShowFullNames chooses between the entry's display name and its raw identifier id.
 			Cell c = new Cell(watchlist.isShowFullNames() ? e.getDisplayName() : e.getIdentifier().getId());
 			c.width = R.attr.colorTextSecondary;
			c.height = 2131100456;
			c.setColors(Color.WHITE, 9, Color.WHITE, 9);
 			return c;
		}

		@Override
		public Cell getSecondaryCell(int group, int child) {
			WatchlistEntry e = getItem(group, child);
  			Bitmap bmp = null;
  			// The later choice replaces the earlier: the resource icon for the identifier, then a
  			// 24-size country icon if one loads, then the note icon (cached or placeholder)
  			// whenever a note exists.
  			Cell c = new Cell(null, ContentEnvironment.getIconResource(e.getIdentifier()));
  			if (e.getCountry() != null){
  				BitmapDrawable bd = UiHelper.loadIconDrawable(getContext(), e.getCountry(), 24); 
  				if (bd != null)
  					c = new Cell(null, 0, bd.getBitmap(), 0, 0);
 			}
 			if (e.note != null) {
 				bmp = WatchlistStore.iconCache.getCachedBitmap(e.note);
 				c = new Cell(null, 0, bmp == null? defaultIcon : bmp, 0, 0);
 			}
 			return c;
		}

		@Override
		public Cell getGroupTitleCell(int group) {
			return new Cell(null);
		}

		@Override
		public int getLevel(int group) {
			return 0;
		}

		@Override
		public boolean isChildChecked(int group, int child) {
			// getSelectedRows reads the same changed flag, so a checked row here is a selected
			// dataset for the toolbar.
			return getItem(group, child).changed;
 		}

		@Override
		public boolean isGroupChecked(int group) {
 			return getTitle(group).visible;
		}
 
		@Override
		public Cell getTopCell(int group, int child) {
			WatchlistEntry e = getItem(group, child);
 			Cell c = new Cell(e.lastPrice == null? null : e.getFormattedLastPrice());
			c.height = R.dimen.text_sz_large;
			c.width = R.attr.colorTextSecondary;
  			// The arrow icon follows priceDown: expandedIcon when the price is not down,
  			// collapsedIcon when it is.
  			c.iconRes = !e.priceDown? expandedIcon : collapsedIcon;
			// Highlight a fresh value once, then clear the flag
			if (c.selected = e.fresh) {
				e.fresh = false;
 			}
			c.setColors(Color.WHITE, 9, Color.WHITE, 9);
 			return c;
		}

		@Override
		public WatchlistSettings getTitle(int group) {
			return owner.watchlist;
		}

		@Override
		public int getSpan(int group) {
			return 2131165463;
		}

		@Override
		public void onGroupEdit(Object group) {
			// The edit, select and check callbacks below cast their Object argument to the
			// concrete type and pass it to the public hooks further down.
			onGroupPressed((WatchlistSettings)group);
		}

		@Override
		public void onChildEdit(Object child) {
			openCharts((WatchlistEntry)child);
		}
			
		@Override
		public void onChildCheckedChange(Object child, boolean checked) {
			onItemChecked((WatchlistEntry)child, checked);			
		}

		@Override
		public void onChildSelected(Object child) {
			onItemPressed((WatchlistEntry)child);
		}

		@Override
		public boolean onGroupClick(Object group, boolean checked) {
			return onGroupSelect((WatchlistSettings)group, checked);
 		}

		@Override
		public void onChildClick(Object child) {
			openOverview((WatchlistEntry)child);
 		}

		@Override
 		public void onGroupCheckedChange(Object group, boolean checked) {
			onGroupChecked((WatchlistSettings)group, checked);			
		}

		public void openCharts(WatchlistEntry e) {
			// Charts open only if the dataset is stored or a fetch was started; otherwise
			// ensureLoaded has already alerted or logged.
			if (ensureLoaded(e)) {
				ChartingActivity.launch(getContext(), e.getIdentifier());
			}
		}

		public void openOverview(WatchlistEntry e) {
			if (ensureLoaded(e)) {
				DatasetOverviewActivity.start(getContext(), e.getIdentifier());
			}
		}
		
		@Override
		public void onRangeChanged(int from, int to) {
 			try {
 				if (dataset != null) {
 					// Passes from and to on to getItem as group and child, and subscribes the
 					// resulting entry when a dataset is bound.
 					subscribeEntry(getItem(from, to));
 				}
 			} catch (Exception e) {
 				e.printStackTrace();
 			}
 		}
		 
		@Override
		public void setCellChecked(int group, int child, boolean checked) {
			getItem(group, child).changed = checked;
		}

		@Override
		public void setRowChecked(int group, boolean visible) {
			// Sets every child's flag and the group's visible flag, then redraws at once, so the
			// checkboxes match right away.
			for (int i = 0; i < getChildCount(group); i++)
				getItem(group, i).changed = visible;
			getTitle(group).visible = visible;
			table.refresh();
		}

		@Override
		public void onDataChanged() {
 			if (owner.watchlist != null) {
 				// Re-sorts the entries by the watchlist's own sort type whenever the model reports
 				// a change.
 				WatchlistStore.sortSettings(owner.watchlist, owner.watchlist.getSortType());
 			}
		}

		public boolean ensureLoaded(WatchlistEntry e) {
			try {
				// A stored dataset needs no fetch. Otherwise a non-null Suggestion starts fetchAll
				// and returns true right away; with no suggestion an alert is shown and false
				// returned.
				if (DatasetManager.isStored(e.getIdentifier())) {
					return true;
				}
				Suggestion s = e.toResource();
				if (s != null) {
					DatasetManager.fetchAll(s);
					return true;
				}
				UiHelper.showAlert(getContext(), "Error", "Dataset '" + e.getIdentifier().toKey() + "' is not found.");
	 		} catch (Exception e1) {
				e1.printStackTrace();
			}
			return false;
		}

		public Identifier[] getSelectedItems() {
			WatchlistEntry[] rows = getSelectedRows();
			Identifier[] res = new Identifier[rows.length];
			// The identifiers come out in the same order as the watchlist's children.
			for (int i = 0; i < rows.length; i++)
				res[i] = rows[i].getIdentifier();
			return res;
		}

		public WatchlistEntry[] getSelectedRows() {
			List list = new ArrayList();
			for (WatchlistEntry e : watchlist.getChildren()) {
				if (e.changed) {
					list.add(e);
				}
			}
			return (WatchlistEntry[]) list.toArray(new WatchlistEntry[list.size()]);
		}

		/**
		 * Only sets the flags; the caller must refresh the table and toolbar to show the change.
		 */
		public void setAllChecked(boolean checked) {
			for (int i = 0; i < getGroupCount(); i++) {
				for (int j = 0; j < getChildCount(i); j++) 
					setCellChecked(i, j, checked);
 			}
		}

		public void onGroupPressed(WatchlistSettings e) {
		}

		public void onItemPressed(WatchlistEntry e) {
 		}
 
		public boolean onGroupSelect(WatchlistSettings e, boolean visible) {
			return false;
		}
			
		public void onItemChecked(WatchlistEntry e, boolean checked) {
			toolbar.refreshButtons();
		}
			
		public void onGroupChecked(WatchlistSettings e, boolean checked) {
			toolbar.refreshButtons();
		}

		public void unregisterAll() {
			try {
				// With no dataset this returns early and leaves the registered map as it is.
				if (dataset == null)
 					return;
				for (WatchlistEntry entry : (Set<WatchlistEntry>) registered.keySet()) {
					WatchlistStore.unsubscribeEntries(dataset, entry);
				}
				registered.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void subscribeEntry(WatchlistEntry e) {
			if (dataset == null || e == null)
				return;
			Boolean added = (Boolean)registered.get(e);
			// A missing or false map value both count as not subscribed; the entry is marked only
			// after subscribeEntries returns without throwing.
			if (added == null || !added) {
				try {
					WatchlistStore.subscribeEntries(dataset, watchlistListener, e);
					registered.put(e, true);
					if (autoRefresh)
						table.scheduleDelayedReload(1000L);
					System.out.println(">>> Register> " + e.getDisplayName());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public void setWatchlist(WatchlistSettings w) {
		// Binds with no dataset, so old subscriptions are dropped and no new ones are made until
		// bind is called with a dataset.
		this.bind(w, null);
	}
	
	public void setAutoRefresh(boolean enabled) {
		autoRefresh = enabled;
 	}
	
	public void refresh(boolean all) {
		getTable().scheduleRefresh(true, false);
		// Passing true also refreshes the toolbar buttons, so their enabled state follows the
		// current selection.
		if (all)
			getToolbar().refreshButtons();
	}
	
	public synchronized void reload() {
		getTable().scheduleRefresh(false, false); 
		// Expanding after the refresh keeps the single group open, so its entries stay visible.
		getTable().expandAllGroups();
 	}
	
	public void setPaddingValues(int topId, int bottomId) {
		UiHelper.setPadding(getContext(), 0f, topId, 0f, bottomId, this);
	}

	public void bind(WatchlistSettings w, DatasetManager dataset) {
		// Unsubscribing must run before the fields change, because unregisterAll uses the dataset
		// currently stored in this.dataset.
		adapter.unregisterAll();
		this.watchlist = w;
		this.dataset = dataset;
 		// Each icon the cache loads for this watchlist triggers a posted table refresh through
 		// postRefresh.
 		WatchlistStore.iconCache.loadAllIcons(getContext(), w, (id, bmp) -> postRefresh(id, bmp));
 	}

}
