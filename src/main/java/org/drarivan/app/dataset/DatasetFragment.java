/*
 * Shows the headers held in the datasource store as an expandable list, and opens a settings
 * activity when an entry is clicked or edited. The store is reloaded, and the list rebuilt, each
 * time the fragment resumes and on pull-to-refresh. The panel's generic callbacks cast their
 * Object arguments to FileHeader for items or String for groups and forward them to typed
 * handlers, most of which do nothing. DatasetAdapter is a FileTableModel over the same store; it
 * builds each row's cells from the header and adds the authorization notice, a color and a
 * disabled marker when the header is a DatasourceHeader.
 */
package org.drarivan.app.dataset;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.datasource.xml.DatasourceFileHandler.DatasourceHeader;

import lib.drarivan.datastructure.io.file.FileSerializer.FileHeader;

import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.R;
import org.drarivan.app.components.data.ExpandableListPanel;
import org.drarivan.app.components.data.TableModel.Cell;
import org.drarivan.app.components.data.TableModel.FileTableModel;

public class DatasetFragment extends androidx.fragment.app.Fragment implements ExpandableListPanel.ItemListener, androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener {

	private ExpandableListPanel listView;
	private DatasetAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Any failure while building the panel is printed, and an empty FrameLayout is returned
		// instead so the fragment still has a view.
		try {
	        listView = new ExpandableListPanel(getContext());
	        // The adapter is kept in a field so refreshListView can reload it later; this fragment
	        // is registered as the panel's item listener.
	        listView.setData(adapter = new DatasetAdapter(listView), this);
	        listView.expandAllGroups();
	        listView.getRefreshLayout().setOnRefreshListener(this);
	        listView.setGroupsSelectable(false);
	        listView.setItemsSelectable(false);
	        
			// Keeps this fragment instance, and with it the listView and adapter fields, across
			// configuration changes.
			setRetainInstance(true);
			return listView;
		} catch(Exception error) {
			error.printStackTrace();
		}
		
		return new FrameLayout(getContext());
	}
	
	@Override
	public void setUserVisibleHint(boolean hidden) {
		super.setUserVisibleHint(hidden);
	}
	

	@Override
	public void onResume() {
		try {
			super.onResume();

			// Finally refresh the view
			ContentEnvironment.getDatasourceStore().reload();
			// The store is reloaded before the adapter is told to read it again, so the list shows
			// the reloaded contents.
			refreshListView();
		}  catch(Exception error) {
			error.printStackTrace();
		}
	}
	
	/**
	 * Does nothing until onCreateView has assigned listView; the reload is posted to the view's
	 * queue, so it runs later on the UI thread rather than inside the caller.
	 */
	public void refreshListView() {
		if(listView != null) {			
			listView.post(new Runnable() { public void run() { if(adapter != null) adapter.loadItems(); }});
		}
	}
	
	public void onItemSelected(FileHeader item) { }
	public void onItemChecked(FileHeader item, boolean checked) { }
	public void onItemOpen(FileHeader item) { openSettings(item); }
	public void onGroupSelected(String group) { }
	public boolean onGroupLongClick(String group, boolean checked) { return false; }
	public void onGroupChecked(String group, boolean checked) { }

	/**
	 * Pull-to-refresh reloads the whole content environment, queues an adapter reload, then clears
	 * the spinner at once; because loadItems is posted, the spinner stops before the list is
	 * actually rebuilt.
	 */
	@Override public void onRefresh() {
		ContentEnvironment.reloadContent();		
		refreshListView();		
		listView.getRefreshLayout().setRefreshing(false);
	}

	/**
	 * Any exception, including one from a null header, is printed and no activity is started.
	 */
	public void openSettings(FileHeader header) {
		try {
			DatasourceSettingsActivity.start(getActivity(), header.getIdentifier());
		} catch(Exception error) { error.printStackTrace(); }
	}

	/**
	 * Each panel callback casts its argument (FileHeader for items, String for groups), so an item
	 * of another type ends in a ClassCastException.
	 */
	@Override public void onChildSelected(Object item) { onItemSelected((FileHeader) item); }
	@Override public void onChildCheckedChange(Object item, boolean value) { onItemChecked((FileHeader) item, value); }
	@Override public void onChildClick(Object item) { openSettings((FileHeader) item); }
	
	@Override public void onGroupEdit(Object group) { onGroupSelected((String) group); }
	@Override public void onChildEdit(Object item) { onItemOpen((FileHeader) item); }
	
	@Override public void onGroupCheckedChange(Object item, boolean value) { onGroupChecked((String) item, value); }
	@Override public boolean onGroupClick(Object item, boolean value) { return onGroupLongClick((String) item, value); }
	
	/**
	 * Row model over the datasource store; every cell method looks up the same row by group
	 * position and child index.
	 */
	public static class DatasetAdapter extends FileTableModel {
		
		/**
		 * Returns null when the row's header is not a DatasourceHeader, which the cell methods
		 * treat as having no datasource details.
		 */
		public DatasourceHeader getDatasourceItem(int position, int child) {
			FileHeader item = getItem(position, child);
			return item instanceof DatasourceHeader ? (DatasourceHeader) item : null;
		}
		
		@Override
		public Cell getPrimaryCell(int position, int child) {
			DatasourceHeader header = getDatasourceItem(position, child);
			// A primary cell exists only when the header carries an authorization notice;
			// otherwise null is returned.
			return header != null && header.authorizationNotice != null ? new Cell(header.authorizationNotice) : null;
		}
		
		@Override
		public Cell getTopCell(int position, int child) {
			DatasourceHeader header = getDatasourceItem(position, child);
			Cell top = new Cell(getItem(position, child).getIdentifier().getId(), 2131165471);
			// Only DatasourceHeader rows get a color attribute: red when authorization is
			// required, the emphasis color otherwise.
			if(header != null) top.width = header.isAuthorizationRequired() ? R.attr.colorRed : R.attr.colorTextEmphasis;
			return top;
		}
		
		@Override
		public Cell getExtraCell(int position, int child) {
			return new Cell(getItem(position, child).getIdentifier().getDescription());
		}
		
		@Override
		public Cell getSecondaryCell(int position, int child) {
			DatasourceHeader header = getDatasourceItem(position, child);
			Cell secondary = new Cell(getItem(position, child).getIdentifier().getLabel(), 2131165466);
			
			// Example: a label "Quotes" on a header with enabled false becomes "Quotes
			// (Disabled)"; enabled headers keep the label unchanged.
			if(header != null) secondary.text += header.enabled ? "" : " (Disabled)";
			
			return secondary;
		}
		
		@Override
		public int getSpan(int position) { return 2131165465; }
		
		public DatasetAdapter(ExpandableListPanel parent) {
			super(parent, ContentEnvironment.getDatasourceStore());
		}
		
	}

}
