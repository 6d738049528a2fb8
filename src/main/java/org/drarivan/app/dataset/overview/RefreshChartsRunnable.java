/*
 * Posted to the fragment's handler, so the chart build for the loader's identifier runs on that
 * handler's thread.
 */
package org.drarivan.app.dataset.overview;

class RefreshChartsRunnable implements Runnable
{
    final DataLoader loader;

    RefreshChartsRunnable(DataLoader loader)
    {
        this.loader = loader;
    }

    public void run()
    {
        loader.fragment.buildCharts(loader.identifier, loader.fragment.chartViewModel);
    }
}
