/*
 * Keeps an undo stack and a redo stack of edit actions for one chart, and notifies the chart after
 * each do, undo or redo.
 */
package app.chart;

import chart.Chart;
import chart.edit.EditAction;

import java.util.Stack;

public class UndoManager {

	private Stack undoStack = new Stack();

	private Stack redoStack = new Stack();

	private Chart chart;

	public UndoManager(final Chart chart) {
		super();

		this.chart = chart;
	}

	public boolean canRedo() {
		return !this.redoStack.isEmpty();
	}

	public boolean canUndo() {
		return !this.undoStack.isEmpty();
	}

	/**
	 * Records an action without running it, so the caller must apply it first; any new action
	 * discards the redo history.
	 */
	public void doAction(final EditAction action) {
		this.redoStack.clear();
        this.undoStack.push(action);

        this.chart.notifyLayerChanged(app.events2.ChartEventListener.HistoryAction.Do, action);
	}

	public void redo() {
		if (!canRedo()) {
			throw new IllegalStateException("Empty redo stack");
		}

		final EditAction action = (EditAction) this.redoStack.pop();

		// The action moves to the undo stack before redo runs, so it stays there even if redo
		// throws.
		this.undoStack.push(action);

		action.redo();

		this.chart.notifyLayerChanged(app.events2.ChartEventListener.HistoryAction.Redo, action);
	}

	/**
	 * With toRedoStack false the undone action is dropped and cannot be redone.
	 */
	public void undo(final boolean toRedoStack) {
	    if (!canUndo()) {
	        throw new IllegalStateException("Empty undo stack");
	    }

	    final EditAction action = (EditAction) this.undoStack.pop();

	    if (toRedoStack) {
	    	this.redoStack.push(action);
	    }

	    action.undo();

	    this.chart.notifyLayerChanged(app.events2.ChartEventListener.HistoryAction.Undo, action);
	}

}
