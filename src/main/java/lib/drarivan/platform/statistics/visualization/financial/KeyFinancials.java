/*
 * Renders the financial statements held by a FinancialStatistics table as plot entries: each time
 * the table is set or a parameter changes, it clears the parent's entries and rebuilds them. For
 * each non-null report it adds one numeric matrix per name in FinancialReport.RESOURCE_NAMES, with
 * fields as rows and report dates as columns, then a one-column string table for the PROFILE
 * resource.
 */
package lib.drarivan.platform.statistics.visualization.financial;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.params.Parameter;
import lib.drarivan.datastructure.dataset.series.MatrixSeries.Layout;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.platform.statistics.visualization.Plot;
import lib.drarivan.platform.statistics.visualization.Plot.AbstractPlot;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.SeriesTable.TimeSeries;
import lib.drarivan.platform.statistics.visualization.financial.FinancialStatistics.FinancialReport;
import lib.drarivan.platform.statistics.visualization.financial.FinancialStatistics.FundamentalsSeries;

/**
 * Key financials of each component: one table per financial resource (key statistics, income
 * statement, balance sheet, cash flow, profile) with a row per field and a column per report date.
 */
public class KeyFinancials extends AbstractPlot implements Plot {

	public KeyFinancials() {
		super("Key Financials");
	}

	@Override
	public void setTable(SeriesTable table) {
		setSeriesTable(table);
		// Builds the tables at once; onValueChanged does not read the null parameter arguments.
		this.onValueChanged(null, null, null);
	}

	@Override
	public synchronized void onValueChanged(Parameter key, Object old, Object value) {
		try {
			// Clearing comes before the type check, so a table that is not FinancialStatistics
			// leaves the plot empty.
			parent.clearEntries();
			reset();

			if (!(getTable() instanceof FinancialStatistics))
				return;

			FinancialStatistics financial = (FinancialStatistics) getTable();
			FinancialReport[] reports = financial.getReports();
			TimeSeries[] components = financial.getPriceReturns();

			if (reports == null)
				return;

			for (int i = 0; i < reports.length; ++i) {
				if (reports[i] == null)
					continue;
				// Components and reports are matched by index; without a usable component the
				// report is named by its 1-based position, e.g. index 2 gives "#3".
				String name = (components != null && i < components.length && components[i] != null) ? components[i].getAxisName() : ("#" + (i + 1));

				for (String resource : FinancialReport.RESOURCE_NAMES)
					addResourceTable(name + ": " + resource, reports[i].getResource(resource));

				addProfileTable(name + ": PROFILE", reports[i].getResource("PROFILE"));
			}
		} catch (Exception e) {
			// Errors are printed and swallowed, so tables added before the failure stay shown.
			e.printStackTrace();
		}
	}

	private void addResourceTable(String title, FundamentalsSeries resource) {
		if (FundamentalsSeries.isEmpty(resource) || resource.numericValues.isEmpty())
			return;

		Date[] dates = resource.getDates();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String[] columns = new String[dates.length];
		for (int j = 0; j < dates.length; ++j)
			columns[j] = dates[j] == null ? "-" : format.format(dates[j]);

		List<String> rows = new ArrayList<>();
		List<double[]> values = new ArrayList<>();
		for (Object entry : resource.numericValues.entrySet()) {
			Column column = (Column) ((Map.Entry) entry).getKey();
			// Each field row is titled by its column's label, or by its name when there is no
			// label.
			rows.add(column.getLabel() != null ? column.getLabel() : column.getName());
			// The field's numeric series fills that row of the matrix, rows following the map's
			// entry order.
			values.add(resource.getNumericSeries(column));
		}

		parent.createNumericTable(title, "-", rows.toArray(new String[0]), columns, values.toArray(new double[0][]), false, Layout.Matrix);
	}

	private void addProfileTable(String title, FundamentalsSeries profile) {
		if (FundamentalsSeries.isEmpty(profile) || profile.stringValues.isEmpty())
			return;

		List<String> rows = new ArrayList<>();
		List<String[]> values = new ArrayList<>();
		for (Object entry : profile.stringValues.entrySet()) {
			Column column = (Column) ((Map.Entry) entry).getKey();
			rows.add(column.getLabel() != null ? column.getLabel() : column.getName());
			// Each profile field becomes a single cell under the "Value" column.
			values.add(new String[] { (String) ((Map.Entry) entry).getValue() });
		}

		parent.createStringTable(title, "-", rows.toArray(new String[0]), new String[] { "Value" }, values.toArray(new String[0][]), Layout.Matrix);
	}
}
