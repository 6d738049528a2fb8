/*
 * On confirmation, removes the bookmark from storage first, then its page, then notifies the
 * listener. If storage removal throws, the page is kept and the error is only printed; cancel does
 * nothing.
 */
package org.drarivan.app.news;

import org.drarivan.app.components.UiHelper;
import org.drarivan.app.news.BookmarkPages.EditableBookmarkPages;

	class DeleteConfirmListener implements UiHelper.ConfirmCallback {
		final DeleteBookmarkListener outer;

		DeleteConfirmListener(DeleteBookmarkListener outer) {
	    	this.outer = outer;
	    }

		@Override
		public void onResult(boolean isConfirmed) {
			if(!isConfirmed)
				return;
			try {
				EditableBookmarkPages.deleteBookmark(outer.bookmark.getIdentifier());
				outer.pages.fragments.remove(outer.bookmark.getIdentifier());
				if(outer.pages.listener != null)
					outer.pages.listener.onContentChanged();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
