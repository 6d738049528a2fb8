/*
 * Keeps one web page per bookmark and offers them as view pager tabs. Pages are held in insertion
 * order, keyed by bookmark identifier, and each tab title is read from the page's own arguments.
 * EditableBookmarkPages reads the stored bookmark list, creates pages for bookmarks that have none
 * yet and attaches a delete handler to each. Adding a bookmark saves it through a dialog and then
 * calls update, which loads the new page and notifies the listener.
 */
package org.drarivan.app.news;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import app.model.Identifier;

import lib.drarivan.datastructure.datasource.resource.Bookmarks.Bookmark;
import lib.drarivan.datastructure.datasource.resource.Bookmarks.BookmarkList;

import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.parameter.ParameterPanel;
import org.drarivan.app.components.ui.ViewPagerContentManager;
import org.drarivan.app.components.web.WebViewFragment;

public class BookmarkPages implements ViewPagerContentManager.TabContent {
	/**
	 * Maps bookmark Identifier to WebViewFragment in insertion order, so this order is also the
	 * tab order. loadBookmarks uses the key to skip bookmarks that already have a page, and
	 * DeleteConfirmListener removes a page by the same key.
	 */
	protected LinkedHashMap fragments = new LinkedHashMap();
	protected OnContentChangedListener listener;
	
	@Override
	public Collection getEntries()
	{
		// Builds one PageEntry per page, in map order; the title is the "TITLE" string from the
		// fragment's arguments.
		List views = new ArrayList();
		for(Object o : fragments.values()) {
			
			WebViewFragment view = (WebViewFragment) o;
			Bundle b = view.getArguments();
			String title = b.getString("TITLE");
			views.add(new ViewPagerContentManager.PageEntry(view, title, 2131165468));
		}
		return views;
	}
	@Override
	public void setListener(OnContentChangedListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Map put replaces any page already stored under the same id, so only the newest fragment for
	 * an id is kept.
	 */
	public synchronized WebViewFragment createPage(Identifier id, String url, String title, boolean transcend, boolean isEditable)
	{
		WebViewFragment wv = WebViewFragment.newInstance(title, url, transcend, isEditable, false, true, false);
		fragments.put(id, wv);
		return wv;
	}
	
	protected synchronized WebViewFragment createPageFrom(Bookmark b, boolean editable)
	{
		// The bookmark's javascript-disabled flag is passed as the transcend argument.
		return createPage(b.getIdentifier(), b.getUrl(), b.getTitle(), b.isJavascriptDisabled(), editable);
	}
	/**
	 * Does nothing here; the base update is also empty, and only EditableBookmarkPages loads
	 * bookmarks in update.
	 */
	@Override
	public void reloadAll() {
	}
	
	@Override
	public void update(FragmentActivity fragment, boolean notify) {
		
	}	
	public static class EditableBookmarkPages extends BookmarkPages {
		
		/**
		 * Reads the whole stored list, adds the bookmark and saves the whole list back; exceptions
		 * go to the caller.
		 */
		public static void saveBookmark(Bookmark bookmark) throws Exception {
			BookmarkList list = ContentEnvironment.getBookmark(ContentEnvironment.bookmarksKey);
			list.addChild(bookmark);
			ContentEnvironment.saveBookmark(list);
		}
		
		/**
		 * Changes only the stored list; the caller must also drop the page from fragments and
		 * notify the listener.
		 */
		static void deleteBookmark(Identifier id) throws Exception {
			BookmarkList list = ContentEnvironment.getBookmark(ContentEnvironment.bookmarksKey);
			list.removeBookmark(id);
			ContentEnvironment.saveBookmark(list);
		}
		
		public static void showAddBookmarkDialog(final Context context, String title, String url, final OnContentChangedListener listener)
		{
			// The dialog is built from this bookmark's parameter sets, and onConfirm reads the URL
			// back from the same object.
			final Bookmark bookmark = new Bookmark(title, url, false);
			ParameterPanel.ParameterDialogCallback c = new ParameterPanel.ParameterDialogCallback() {
				@Override
				public void onConfirm()
				{
					try {
						String url = bookmark.getUrl();
						if(url == null || url.trim().isEmpty())
							return;
						saveBookmark(bookmark);
						if(listener != null)
							listener.onContentChanged();
					} catch(Throwable e) {
						e.printStackTrace();
						UiHelper.showAlert(context, "Error", e.getMessage());
					}
				}
			};
			ParameterPanel.createOkDialog(context, "Add Bookmark", bookmark.getSets(), null, c).show();
		}	
		@Override
		public synchronized void update(FragmentActivity fragment, boolean notify)
		{
			// The activity argument is not used; errors while reading storage are only printed.
			try {
				BookmarkList list = ContentEnvironment.getBookmark(ContentEnvironment.bookmarksKey);
				Bookmark[] bookmarks = list.getBookmarks();
				loadBookmarks(bookmarks, true, notify);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		

		@Override
		protected synchronized WebViewFragment createPageFrom(final Bookmark b, boolean editable)
		{
			// Always passes true for editable, whatever the caller asked, and then attaches the
			// delete prompt.
			WebViewFragment wv = super.createPageFrom(b, true);
			wv.setListener(new DeleteBookmarkListener(this, b));
			return wv;
		}


		public void addBookmark(final Context context)
		{
			// After a save, update(null, true) creates pages for any new bookmarks and notifies
			// the tab listener.
			showAddBookmarkDialog(context, "", "http://", new OnContentChangedListener() {
				
				@Override
				public void onContentChanged() {
					update(null, true);
				}
			});
		}
	}
	
	// Creates pages only for bookmarks that are not loaded yet
	public synchronized void loadBookmarks(Bookmark[] bookmarks,
			boolean editable, boolean notify) {
		try {
		// Existing pages are kept as they are, and bookmarks missing from the array are not
		// removed here.
		for(int i = 0; i < bookmarks.length; i++) {
			if(!fragments.containsKey(bookmarks[i].getIdentifier()))
				createPageFrom(bookmarks[i], editable);
		}
		// The listener is notified whenever notify is true, even when no page was added.
		if(listener != null && notify)
			listener.onContentChanged();
		} catch(Exception e) {
			// A null array or a failing page creation stops the loop, and the error is only
			// printed.
			e.printStackTrace();
		}
		
	}

}
