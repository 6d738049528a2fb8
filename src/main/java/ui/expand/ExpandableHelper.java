/*
 * Holds an expanded flag and a component id hint for a view, saves both into a Bundle under fixed
 * keys and reads them back. A restore that yields expanded tells a CoordinatorLayout parent, so
 * that its dependent views update.
 */
package ui.expand;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.expandable.ExpandableWidget;

public final class ExpandableHelper {
    private final View view;
    private boolean expanded = false;
    private int expandedComponentIdHint = 0;

    public ExpandableHelper(ExpandableWidget hasExpansion) {
        // The widget must itself be a View, or this cast throws ClassCastException.
        this.view = (View) hasExpansion;
    }

    private void notifyParent() {
        var parent = view.getParent();

        // A parent of any other type, or no parent at all, is not notified.
        if (parent instanceof CoordinatorLayout) {
            ((CoordinatorLayout) parent).dispatchDependentViewsChanged(view);
        }
    }

    public int getExpandedComponentIdHint() {
        return expandedComponentIdHint;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void restoreState(Bundle savedState) {
        // Missing keys fall back to collapsed and a hint of 0.
        this.expanded = savedState.getBoolean("expanded", false);
        this.expandedComponentIdHint = savedState.getInt("expandedComponentIdHint", 0);
        if (expanded) {
            notifyParent();
        }
    }

    public Bundle saveState() {
        Bundle state = new Bundle();
        // These keys must match the ones read in restoreState.
        state.putBoolean("expanded", expanded);
        state.putInt("expandedComponentIdHint", expandedComponentIdHint);
        return state;
    }

    public void setExpandedComponentIdHint(int expandedComponentIdHint) {
        this.expandedComponentIdHint = expandedComponentIdHint;
    }
}
