/*
 * Attached to each editable bookmark page; the page's delete action asks OK/Cancel and hands
 * itself to DeleteConfirmListener, which needs this bookmark and its pages.
 */
package org.drarivan.app.news;

import lib.drarivan.datastructure.datasource.resource.Bookmarks.Bookmark;

import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.web.WebViewFragment;
import org.drarivan.app.news.BookmarkPages.EditableBookmarkPages;

class DeleteBookmarkListener implements WebViewFragment.OnDeleteListener {
	
		final Bookmark bookmark;
		final EditableBookmarkPages pages;
		
		DeleteBookmarkListener(EditableBookmarkPages pages, Bookmark bookmark)
		{
			this.pages = pages;
			this.bookmark = bookmark;
		}
		
		@Override
		public void onDelete(WebViewFragment sender) {
			UiHelper.showOkCancelDialog(sender.getContext(), "Delete Bookmark?", null, new DeleteConfirmListener(this));
		}
}
