/*
 * Adapts dataset update events to a DataLoadingLayout. The Start stage turns the layout's progress
 * bar on; any later stage posts the load callback to the UI thread and then turns the bar off.
 * Task errors are shown against the layout's root view, failures are only printed and store events
 * are ignored.
 */
package org.drarivan.app.components.data.layouts;

import app.model.Identifier;

import org.drarivan.app.dataset.DatasetManager;
import org.drarivan.app.dataset.DatasetManager.UpdateListener;

class LoadListener implements UpdateListener 
{
    final DataLoadingLayout layout;
    final DataLoadingLayout.LoadCallback callback;
    final Identifier identifier;
    final String[] names;

    LoadListener(DataLoadingLayout layout, DataLoadingLayout.LoadCallback callback, Identifier identifier, String[] names) {
        this.layout = layout;
        this.callback = callback;
        this.identifier = identifier;
        this.names = names;
    }

    @Override
    public void onUpdateStart(Identifier item, String request) {

    }

    @Override
    public void onUpdateEnd(Identifier item, String request) {

    }

    private void notifyLoaded(final DataLoadingLayout.LoadCallback callback, final Identifier identifier, final String[] names) {
        callback.onLoaded(identifier, names);
        layout.setProgressBarStatus(false);
    }

    @Override
    public void onTaskError(Identifier item, String request, Exception exception) {
        DatasetManager.showUpdateError(layout.getRootView(), item, request, exception);
    }

    @Override
    public void onStage(UpdateListener.Stage stage) 
    {
        // Every stage other than Start counts as finished, so the callback runs once for each such
        // stage.
        if(stage == UpdateListener.Stage.Start)
        {
            layout.setProgressBarStatus(true);
        }
        else
        {
            // Posting via the content layout moves the callback off the refresh thread, which
            // matters because runLoad adds views.
            layout.contentLayout.post(new Runnable() {
				@Override
				public void run() {                                
					notifyLoaded(callback, identifier, names);
				}
			});
        }
    }

    @Override
    public void onFailure(Exception exception) {

        exception.printStackTrace();
    }

    @Override
    public void onStoreStart(Identifier identifier) {

    }

    @Override
    public void onStoreEnd(Identifier identifier) {

    }
}
