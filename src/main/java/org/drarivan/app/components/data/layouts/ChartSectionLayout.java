/*
 * Builds a vertical section of financial tables and small time-series charts, grouped under period
 * headers that switch between an annual and a quarterly series. A PeriodSection adds its header to
 * the owning layout when it is constructed. It then registers table names through addSeries or
 * addSeriesWithChart, which go through addTableSection into the section layout's name-keyed
 * entries. A period click pushes the other series into every registered table by name through
 * updateSeries, which also repoints shifted series on a chart attached to those tables. The static
 * createChartPanel and plotSeries prepare and fill the chart a PeriodSection can share among its
 * tables.
 */
package org.drarivan.app.components.data.layouts;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import chart.Chart;
import chart.TimeSeriesChart;
import chart.series.SeriesData;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.FinancialsSeries;
import lib.drarivan.datastructure.dataset.series.TimeSeries;
import lib.drarivan.datastructure.dataset.table.Column;
import app.chart.layout.ChartPlot;
import app.chart.SeriesBuilder;
import app.style.Color2;

import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.chart.ChartView;
import org.drarivan.app.components.data.tables.DataTablePanel;
import org.drarivan.app.components.data.tables.SeriesTableAdapter;

public class ChartSectionLayout extends SectionLayout 
{
    public ChartSectionLayout(Context context) {
        super(context);
    }

    /**
     * The entry is keyed by title, the name that updateSeries and setTablesVisible look up later,
     * while label only becomes the upper-cased panel heading. compactTable is handed to TableEntry
     * as its visible flag, so it decides whether rows are bound now or only when the table is
     * shown. Any failure is printed and no chart is attached.
     */
    public void addTableSection(String title, boolean compactTable, String label, DataSeries series, boolean transpose, boolean reverse, boolean bottomSeparator, Column[] columns, Column[] highlighted, ChartView chartPanel) {

        try
        {
            SeriesTableAdapter table = new SeriesTableAdapter(getContext(), series, transpose);
            table.setColumns(columns);
            table.setHighlighted(highlighted);
            table.setFormatAsPercent(true);

            DataTablePanel tablePanel = new DataTablePanel(getContext(), label.toUpperCase(), true, bottomSeparator);
            tablePanel.setReverseHeaderOrder(reverse);
            TableEntry entry = new TableEntry(tablePanel, table, compactTable);
            addTableEntry(title, entry);

            // addSeries passes null here, and addSeriesWithChart passes the section's shared chart
            // only when sharedPanel is set.
            if (chartPanel != null) tablePanel.setChartView(chartPanel);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * The bar is added as a direct child, outside the name-keyed frames, so findTableEntry cannot
     * reach it, though clear still removes it; its icon button gets no listener.
     */
    public UiHelper.TitleBar addHeader(String label) {
        UiHelper.TitleBar section = new UiHelper.TitleBar(getContext(), false, false, false, label.toUpperCase());
        section.addButton(UiHelper.TitleBar.Side.Left, R.drawable.icon_sq_details_24dp, false, null);
        addView(section);
        return section;
    }

    public static void plotSeries(ChartView chartPanel, DataSeries series, Column column, String legendLabel, Color2 color, boolean fill, boolean dashedLine) 
    {
        try
        {
            // createChartPanel returns null on failure, so the null check also covers a chart that
            // could not be built.
            if(!(series instanceof TimeSeries) || !series.containsColumn(column) || chartPanel == null) return;

            // The column becomes a shifted series labelled by the column's own label; updateSeries
            // later finds these on the chart and points them at a new TimeSeries.
            FinancialsSeries.ShiftedSeries shiftedSeries = new FinancialsSeries.ShiftedSeries((TimeSeries)series, column.getLabel(), column);
            Chart chart = chartPanel.getCanvas().getChart();

            if (chart != null) {
                SeriesBuilder.addSeries(chart, shiftedSeries, color, legendLabel, fill, dashedLine);
                // Grids are hidden on every plot after each addition; the cast expects each plot
                // to be a ChartPlot, and any exception is only printed after the series was
                // already added.
                for(Object plot: chart.getPlots()) {
                    ((ChartPlot) plot).getGridLayer().setVisible(false);
                }

                chart.refreshLayout();
                chart.getModel().refresh();
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * The new TimeSeriesChart starts with its range min and max both at 0.
     */
    public static ChartView createChartPanel(Context context) {
        try
        {
            ChartView chartPanel = new ChartView(context, ChartView.ViewMode.Overview);

            TimeSeriesChart chart = new TimeSeriesChart();
            chart.getModel().getRange().min = 0;
            chart.getModel().getRange().max = 0;
            chartPanel.getCanvas().setChart(chart);

            return chartPanel;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Groups tables that can show either an annual or a quarterly series under one header;
     * annualKeys and quarterlyKeys hold the table names that both click listeners walk. Construct
     * it before calling addSeries, because the constructor adds the header to the owner and tables
     * are appended after it.
     */
    public static class PeriodSection 
    {
        private List annualKeys;
        private List quarterlyKeys;
        private ChartSectionLayout owner;
        private DataSeries series;
        private UiHelper.TitleBar header;
        private ChartView chartPanel;

        public PeriodSection(ChartSectionLayout owner, String label, final DataSeries annualSeries, final DataSeries quarterlySeries, boolean collapsible) 
        {

            this.annualKeys = new ArrayList();
            this.quarterlyKeys = new ArrayList();

            // Annual wins unless only quarterly exists: annual A and quarterly Q give A, null and
            // Q give Q, and two nulls leave series null.
            this.series = (annualSeries == null && quarterlySeries != null)?quarterlySeries: annualSeries;
            this.chartPanel = createChartPanel(owner.getContext());

            this.owner = owner;

            header = new UiHelper.TitleBar(owner.getContext(), false, false, false, label.toUpperCase());

            final TextView annualButton = header.addTextButton(UiHelper.TitleBar.Side.Right, "Annual", false, null);

            if (annualSeries != null && quarterlySeries != null) {
                header.clearBar(UiHelper.TitleBar.Side.Right);
            }

            final TextView quarterlyButton = header.addTextButton(UiHelper.TitleBar.Side.Right, "Quarterly", false, null);
            // INVISIBLE rather than GONE keeps the button's space in the bar.
            annualButton.setVisibility(annualSeries == null ?View.INVISIBLE:View.VISIBLE);
            quarterlyButton.setVisibility(quarterlySeries == null ?View.INVISIBLE:View.VISIBLE);

            annualButton.setTextColor(ContextCompat.getColor(owner.getContext(), R.color.light_green_color));
            quarterlyButton.setTextColor(ContextCompat.getColor(owner.getContext(), R.color.light_blue_color));

            View.OnClickListener periodListener = new View.OnClickListener() {
                // Starts true only when the section opened on the annual series.
                boolean showingAnnual = series == annualSeries;

                @Override
                public void onClick(View v) {
                    try
                    {
                        // A click on the period already shown does nothing; only the other button
                        // toggles.
                        if(showingAnnual && v == annualButton) return;
                        if(!showingAnnual && v == quarterlyButton) return;

                        showingAnnual = !showingAnnual;
                        DataSeries displaySeries = showingAnnual?annualSeries:quarterlySeries;
                        if(displaySeries == null) return;

                        // After a switch, the button of the active period is green and the other
                        // blue.
                        annualButton.setTextColor(ContextCompat.getColor(owner.getContext(), showingAnnual?R.color.light_green_color:R.color.light_blue_color));
                        quarterlyButton.setTextColor(ContextCompat.getColor(owner.getContext(), !showingAnnual?R.color.light_green_color:R.color.light_blue_color));

                        // Annual and quarterly tables alike receive the same chosen series through
                        // updateSeries.
                        Iterator iterator = annualKeys.iterator();
                        while (iterator.hasNext()) {
                            String entry = (String)iterator.next();
                            owner.updateSeries(entry, displaySeries);
                        }

                        iterator = quarterlyKeys.iterator();
                        while (iterator.hasNext()) {
                            String entry = (String)iterator.next();
                            owner.updateSeries(entry, displaySeries);
                        }
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                    }
                }
            };
            annualButton.setOnClickListener(periodListener);
            quarterlyButton.setOnClickListener(periodListener);

            // collapsible button
            final ImageButton button = header.addButton(UiHelper.TitleBar.Side.Left, collapsible?R.drawable.arrow_expander:R.drawable.icon_sq_details_24dp, collapsible, null);
            View.OnClickListener collapseListener = new View.OnClickListener() {
                // Starts true, so the first click sets it false: annual tables are hidden,
                // quarterly ones shown and the icon becomes the collapser; the next click reverses
                // all three.
                boolean collapsed = true;

                @Override
                public void onClick(View v) {
                    collapsed = !collapsed;
                    owner.setTablesVisible(collapsed, (String[])annualKeys.toArray(new String[annualKeys.size()]));
                    owner.setTablesVisible(!collapsed, (String[])quarterlyKeys.toArray(new String[quarterlyKeys.size()]));
                    button.setImageResource(collapsed? R.drawable.arrow_expander:R.drawable.arrow_collapser);
                }
            };
            UiHelper.setPadding(owner.getContext(), 4, 4, 4, 4, button);
            if(collapsible) {
                button.setOnClickListener(collapseListener);
            }
            if(collapsible) header.titleView.setOnClickListener(collapseListener);

            owner.addView(header);
        }

        public void addSeries(String name, boolean annual, String title, boolean compact, Column[] columns, Column[] highlighted)
        {
            addSeriesWithChart(name, annual, title, compact, columns, highlighted, false);
        }

        /**
         * The annual flag fills TableEntry's visible slot, so annual tables are bound at once and
         * quarterly ones stay empty until setTablesVisible shows them. compact is passed as the
         * transpose flag, and headers are always reversed with a bottom separator.
         */
        public void addSeriesWithChart(String name, boolean annual, String title, boolean compact, Column[] columns, Column[] highlighted, boolean sharedPanel)
        {
            List targetList = annual?this.annualKeys:this.quarterlyKeys;
            targetList.add(name);
            owner.addTableSection(name, annual, title, this.series, compact, true, true, columns, highlighted, sharedPanel?chartPanel:null);
        }

        /**
         * The chart follows a period switch only if some table was added with sharedPanel, since
         * updateSeries reaches the chart through a table panel.
         */
        public void plotChart(Column column, String colorLabel, Color2 color, boolean fill, boolean line) {
            ChartSectionLayout.plotSeries(chartPanel, series, column, colorLabel, color, fill, line);
        }
    }

    /**
     * Unknown names and non-table entries are ignored. The adapter always takes the new series,
     * but only a visible table is rebuilt; a hidden one is bound when setTablesVisible shows it. A
     * chart shared by several tables is refreshed once per table.
     */
    public void updateSeries(String name, DataSeries series) {
        TableEntry entry = findTableEntry(name);

        if(entry == null) return;
        if (entry.table != null) {
            entry.table.setSeries(series, false);
            if (entry.visible) entry.getTable().rebuild();

            ChartView chartPanel = entry.getTable().getChartPanel();
            if (chartPanel != null) {
                if (chartPanel.getCanvas().getChart() == null) return;
                try
                {
                    Chart chart = chartPanel.getCanvas().getChart();
                    for(SeriesData plot: chart.getSeries()) {
                        if(plot instanceof FinancialsSeries.ShiftedSeries) {
                            FinancialsSeries.ShiftedSeries shifted = ((FinancialsSeries.ShiftedSeries)plot);

                            // A series that is not a TimeSeries updates the table but leaves the
                            // chart on its old data.
                            if (series instanceof TimeSeries) shifted.setSeries((TimeSeries)series);
                        }
                    }

                    chart.refreshLayout();
                    chart.getModel().refresh();
                    chart.refreshAll();
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }
        }
    }
}
