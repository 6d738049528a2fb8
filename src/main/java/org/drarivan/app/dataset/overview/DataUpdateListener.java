/*
 * Load callback that rebuilds the fragment's charts from the model's cache for the identifier
 * reported as loaded; the loaded keys go unused.
 */
package org.drarivan.app.dataset.overview;

import app.model.Identifier;

import org.drarivan.app.components.data.layouts.DataLoadingLayout;

class DataUpdateListener implements DataLoadingLayout.LoadCallback
{
    final DataLoader loader;

    DataUpdateListener(DataLoader loader)
    {
        this.loader = loader;
    }

    @Override public void onLoaded(Identifier identifier, String... keys)
    {
        loader.fragment.buildCharts(identifier, loader.fragment.chartViewModel);
    }
}
