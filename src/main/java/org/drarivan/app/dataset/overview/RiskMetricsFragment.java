/*
 * Builds a financial risk-statistics table for one data series measured against a benchmark
 * series. The range, benchmark, annualization and dividend settings are parameters kept in the
 * view model's parameter container. onCreateView must run first: it creates or looks up the four
 * parameters and sets the initialized flag, and until then createVisualization returns the
 * superclass table. createVisualization copies an OHLCV series' benchmark into its parameter,
 * fetches the benchmark series through the chart cache and builds SingleSeriesFinancials limited
 * to the stored range. The settings menu item opens a dialog whose confirmed values are written
 * back into the series, after which the cached dataset is dropped and the chart cleared.
 */
package org.drarivan.app.dataset.overview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.model.Identifier;
import app.params.Parameter;
import app.params.ParameterContainer;
import app.params.ParameterSet;
import time.DateRange;

import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.OhlcvSeries;
import lib.drarivan.datastructure.dataset.series.TimeSeries;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.financial.FinancialStatistics;
import lib.drarivan.platform.statistics.visualization.financial.FinancialStatistics.SingleSeriesFinancials;
import lib.drarivan.platform.statistics.visualization.financial.RiskMetrics;

import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.chart.ChartViewModel.DatasetCache;
import org.drarivan.app.components.parameter.ParameterPanel;
import org.drarivan.app.components.parameter.ParameterPanel.ParameterDialogCallback;
import org.drarivan.app.components.web.WebViewActivity;
import org.drarivan.app.dataset.analytics.BaseAnalyticsActivity;
import org.drarivan.app.statistics.BackgroundDataLoader.ChartHost;
import org.drarivan.app.statistics.VisualizationFragment;

public class RiskMetricsFragment extends SeriesVisualizer {	
	private Parameter rangeParameter;
	private Parameter benchmarkParameter;
	private Parameter annualizationParameter;
	private Parameter dividendsParameter;
	/**
	 * Set only at the end of onCreateView; before that the four parameter fields are still null,
	 * so createVisualization must not touch them.
	 */
	private boolean initialized = false;

	public static RiskMetricsFragment newInstance() {
		final RiskMetricsFragment fragment = new RiskMetricsFragment();
		fragment.putArgumentsFull("Risk Metrics", 
				RiskMetrics.class, null, FinancialStatistics.TYPE_NAMES, VisualizationFragment.DisplayMode.Overview_Mode, true);
		return fragment;
	}

	@Override
	public SeriesTable createVisualization(DataSeries series) {
		final DatasetCache chartCallack = getChartCallback();
		// Either condition gives the plain superclass table instead of risk statistics.
		if (chartCallack == null || !initialized)
			return super.createVisualization(series);

		try {
			// Each call with an OHLCV series overwrites the benchmark parameter with the series'
			// own benchmark, so buildSeries below looks up that benchmark.
			if (series instanceof OhlcvSeries) {
				Identifier benchmark = ((OhlcvSeries)series).getBenchmark();
				this.benchmarkParameter.setValue(benchmark);
			}

			// buildSeries turns any failure into null, so benchmarkSeries may be null from here
			// on.
			final DataSeries benchmarkSeries = buildSeries();
			final boolean dividendAdjustmentEnabled = this.dividendsParameter.getBoolean();

			BaseAnalyticsActivity.applyDividendsAndSplits(chartCallack, series, benchmarkSeries); 

			FinancialStatistics analytics = new SingleSeriesFinancials(series, benchmarkSeries, 0.0, dividendAdjustmentEnabled);

			DateRange range = (DateRange) rangeParameter.getValue();
			// A null range leaves the statistics unrestricted in both branches; for a time series
			// the full range is stored, so applyRange only takes effect on a later call.
			if (range == null) {
				// Without a stored range, take over the full range of the time series
				if (series instanceof TimeSeries) {
					rangeParameter.setValue(((TimeSeries)series).getDateRange(), false);
				} else {
					return analytics;
				}
			} else {
				// With a stored range the statistics are cut to its start and end dates.
				analytics.applyRange(range.getStart(), range.getEnd());
			}
			return analytics;
		} catch (Exception e) {
			e.printStackTrace();
			return super.createVisualization(series);
		}
	}

	/**
	 * Reads the identifier currently in the benchmark parameter and asks the chart cache for that
	 * series; any exception, including one from a null cache, is printed and returned as null.
	 */
	protected DataSeries buildSeries() {
		try {
			Identifier benchmark = (Identifier) benchmarkParameter.getValue();
			final DatasetCache callback = getChartCallback();
			return callback.getPrimarySeries(benchmark);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		// The fragment's menu resource is inflated before the superclass adds its own items.
		inflater.inflate(R.menu.chart_financial, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without this Android never calls onCreateOptionsMenu or onOptionsItemSelected for this
		// fragment.
		this.setHasOptionsMenu(true);
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		ParameterContainer parameters = viewModel.getParameters();
		// An empty container means the parameters do not exist yet; otherwise the ones already
		// present are fetched by the same keys, so their values are kept.
		if (parameters.getSets().length == 0) {
			parameters.setParameterName("parameter", "Parameters");
			this.rangeParameter = parameters.addParameter("parameter:range",
					"Sample Size", DataTypes.rangeType, null);
			this.benchmarkParameter = parameters.addParameter("parameter:benchmark", "Benchmark", DataTypes.identifierType, null);
			// Defaults: no range and no benchmark, annualization 0, dividend adjustment on; the
			// null range makes createVisualization store the series' full date range.
			this.annualizationParameter = parameters.addParameter("parameter:annualization", 
					"Annualization Factor", DataTypes.doubleType, 0.);
			this.dividendsParameter = parameters.addParameter("parameter:dividends", "Dividend Adjustment",
					DataTypes.booleanType, Boolean.TRUE);

		} else {
			this.rangeParameter = parameters.getParameter("parameter:range");
			this.benchmarkParameter = parameters.getParameter("parameter:benchmark");
			this.annualizationParameter = parameters.getParameter("parameter:annualization");
			this.dividendsParameter = parameters.getParameter("parameter:dividends");
		}
		// The benchmark stays visible but not editable in the dialog; its value comes from the
		// series.
		if (this.benchmarkParameter != null)
			this.benchmarkParameter.setEnabled(false);
		// Only now are the parameter fields safe for createVisualization to use.
		initialized = true;
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_help:
			WebViewActivity.start(getActivity(), "Help", ContentEnvironment.riskHelpUrl, true);
			return true;
		case R.id.action_settings:
			try {
				// Without a ChartHost the item is consumed and nothing happens.
				if (!(getActivity() instanceof ChartHost))
					return true;

				final ChartHost host = ((ChartHost)getActivity());
				final Identifier[] identifiers = host.getSeries();
				// Anything other than exactly one series throws, and the outer catch shows it to
				// the user.
				if (identifiers.length != 1)
					throw new IllegalArgumentException("Invalid Input Data dimension. Expected: 1.");

				DataSeries task = host.getChartOptions().getPrimarySeries(identifiers[0]);

				// Non-time series are consumed silently, since annualization lives on TimeSeries.
				if (!(task instanceof TimeSeries))
					return true;

				TimeSeries ts = ((TimeSeries)task);
				final ParameterSet[] params = viewModel.getParameters().getSets();
				// The dialog is pre-filled from the series, not from the stored parameter values.
				this.annualizationParameter.setValue(ts.getAnnualizationFactor());
				if (ts instanceof OhlcvSeries)
					this.benchmarkParameter.setValue(((OhlcvSeries)ts).getBenchmark());
				ParameterPanel.createOkDialog(getContext(), "Risk Metrics", params, null, new ParameterDialogCallback() {
					@Override
					public void onConfirm() {
						try {
							// On confirm the series is updated first, and only then is the cached
							// dataset unloaded and the chart cleared.
							ts.setAnnualizationFactor(annualizationParameter.getDouble());
							if (ts instanceof OhlcvSeries)
								((OhlcvSeries)ts).setBenchmark((Identifier)benchmarkParameter.getValue());
							
							getChartCallback().unloadDataset(identifiers[0]);
							host.clearChart();
							final DataSeries benchmark = buildSeries();
							// The benchmark is loaded with no delay only when its series exists
							// but is empty; a null result from buildSeries triggers no load.
							if (benchmark != null && benchmark.isEmpty())
								loadSeriesDelayed(0L, new String[0], (Identifier)benchmarkParameter.getValue());
						} catch (Exception e) {
							e.printStackTrace();
							UiHelper.showException(getContext(), e);
						}
					}
				}).show();
			} catch (Exception e) {
				UiHelper.showException(getContext(), e);
			}
			// Every settings path, including errors, reports the item as handled.
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
