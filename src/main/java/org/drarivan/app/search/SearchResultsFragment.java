/*
 * Search page that shows a RecentSearchView and passes each query from SearchResultsActivity
 * straight to it.
 */
package org.drarivan.app.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.drarivan.app.components.UiHelper;

public class SearchResultsFragment
        extends Fragment
        implements SearchResultsActivity.QueryListener {

    /**
     * The tab argument is not read; each call returns a new fragment without arguments.
     */
    public static SearchResultsFragment newInstance(String tab) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        return fragment;
    }

    RecentSearchView noteEditor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            noteEditor = new RecentSearchView(getContext());
            setHasOptionsMenu(false);
        } catch (Exception e) {
            e.printStackTrace();
            UiHelper.showAlert(getContext(), "Unable to load layout.", e.getMessage());
        }
        return noteEditor;
    }

    @Override
    public void onQuery(String query) {
        noteEditor.onQuery(query);
    }

}
