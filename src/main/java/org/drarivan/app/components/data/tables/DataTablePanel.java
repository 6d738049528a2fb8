/*
 * Builds a titled panel that shows a SeriesTableAdapter as a fixed header column beside a
 * horizontally scrollable table, with optional title-bar buttons to toggle change display and to
 * swap the table for a chart. The constructor stacks the title bar over a body row that holds the
 * header column and the scroll view. setData stores the adapter, and rebuild clears both halves
 * and fills them again from it. The expand button flips the adapter's show-changes flag, rebuilds,
 * and pushes the same flag into every shifted series of an attached chart. setChartView attaches
 * one chart and adds a button that shows either the chart or the table.
 */
package org.drarivan.app.components.data.tables;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import chart.Chart;
import chart.series.SeriesData;
import lib.drarivan.datastructure.dataset.series.FinancialsSeries;

import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.chart.ChartView;

public class DataTablePanel extends LinearLayout {

    /**
     * Set only by setChartView and null until then; the expand button checks for null before
     * touching the chart.
     */
    private ChartView chartPanel;

    /**
     * rebuild calls this first, so repeated rebuilds replace rows instead of stacking duplicates.
     */
    public void clearViews() {
        table.removeAllViews();
        headerRow.removeAllViews();
    }


    public DataTablePanel(Context context, String name, boolean showSwap, boolean showExpand) {
        super(context);

        setOrientation(VERTICAL);
        titleView = new UiHelper.TitleBar(context, showSwap, false, true, name);

        table = new TableLayout(context);
        // Rows that rebuild adds or removes animate, but CHANGING is turned off so size changes of
        // rows already shown are not animated.
        LayoutTransition transitioner = new LayoutTransition();
        transitioner.disableTransitionType(LayoutTransition.CHANGING);
        table.setLayoutTransition(transitioner);


        headerRow = new LinearLayout(context);
        headerRow.setOrientation(VERTICAL);
        // The button only exists when showExpand is set, and its handler does nothing until
        // setData has supplied an adapter.
        if (showExpand) {
            final ImageButton button = titleView.addButton(UiHelper.TitleBar.Side.Right, R.drawable.ic_swap_vert_black_24dp, false, null);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tableData == null) return;
                    tableData.setShowChanges(!tableData.isShowChanges());
                    // The tint follows the new state: colorSecondary while changes are shown,
                    // colorSecondaryVariant otherwise.
                    UiHelper.tintImageViews(getContext(), tableData.isShowChanges() ? R.attr.colorSecondary : R.attr.colorSecondaryVariant, button);
                    rebuild();
                    // Update chart if available
                    if (chartPanel != null && chartPanel.getCanvas().getChart() != null) {
                        try {
                            Chart chart = chartPanel.getCanvas().getChart();
                            // Each ShiftedSeries gets the table's show-changes flag, so chart and
                            // table show the same mode; other series are left alone, and any
                            // exception is printed rather than rethrown.
                            for (SeriesData ds : chart.getSeries()) {
                                if (ds instanceof FinancialsSeries.ShiftedSeries) {
                                    FinancialsSeries.ShiftedSeries sds = (FinancialsSeries.ShiftedSeries) ds;
                                    boolean truth = tableData.isShowChanges();
                                    sds.setShifted(truth);
                                }
                            }
                            chart.refreshLayout();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        // Only the table scrolls sideways; the header column sits outside the scroll view, so row
        // labels stay in place while cells scroll.
        HorizontalScrollView scrollTable = new HorizontalScrollView(context);
        scrollTable.addView(table);
        bodyRow = new LinearLayout(context);
        bodyRow.setOrientation(HORIZONTAL);
        bodyRow.addView(headerRow);
        bodyRow.addView(scrollTable);

        this.addView(titleView);
        this.addView(bodyRow);

        UiHelper.setPadding(context, 0, 4, 0, 4, titleView);

    }

    public void setData(SeriesTableAdapter data, boolean rebuild) {
        this.tableData = data;
        if (rebuild) rebuild();
    }

    public void rebuild() {
        clearViews();
        if (tableData == null) return;
        // Index -1 is the header row, so both loops run from -1 to getRowCount()-1; with 3 data
        // rows each loop runs 4 times.
        int co0 = -1;
        for (int index = co0; index < tableData.getRowCount(); index++) {
            View view = tableData.getView(index, -1, null, table);
            // Header cells use column -1, take their width from getWidth(-1) and their height from
            // the row, so each one lines up with the table row of the same index.
            headerRow.addView(view, tableData.getWidth(-1), tableData.getHeight(index));
        }
        // data
        for (int row = co0; row < tableData.getRowCount(); row++) {
            int rowHeight = tableData.getHeight(row);
            TableRow tableRow = new TableRow(getContext());
            for (int col = 0; col < tableData.getColumnCount(); col++) {

                int cellIndex = col;
                // Reversal maps positions end to end: with 4 columns, position 0 shows cell 3 and
                // position 3 shows cell 0.
                if (reverseHeaderOrder) {
                    cellIndex = tableData.getColumnCount() - 1 - col;
                }
                View cell = tableData.getView(row, cellIndex, null, table);
                tableRow.addView(cell, ViewGroup.LayoutParams.WRAP_CONTENT, rowHeight);
            }

            // With no columns, each row gets one placeholder cell (newCell(false) for header row
            // -1, newCell(true) for data rows), so the table keeps rows of the same heights as the
            // header column.
            if (tableData.getColumnCount() == 0) {
                tableRow.addView(tableData.newCell(row != -1), ViewGroup.LayoutParams.WRAP_CONTENT, rowHeight);
            }

            // Don't add row if no columns left
            if (tableRow.getChildCount() != 0) {
                table.addView(tableRow, ViewGroup.LayoutParams.WRAP_CONTENT, rowHeight);
            }
        }
        table.setStretchAllColumns(true);
    }

    private SeriesTableAdapter tableData;
    private UiHelper.TitleBar titleView;
    private TableLayout table;
    private LinearLayout headerRow;
        /**
         * rebuild reads this, so a change through setReverseHeaderOrder only shows after the next
         * rebuild.
         */
        private boolean reverseHeaderOrder = false;

    private LinearLayout bodyRow;

    public ChartView getChartPanel() {
        return chartPanel;
    }

    public UiHelper.TitleBar getTitleTitle() {
        return titleView;
    }


    public void setChartView(ChartView chartView) {
        // Only the first chart view is attached; later calls return without adding another view or
        // button.
        if (this.chartPanel != null) return;
        this.chartPanel = chartView;
        chartView.setVisibility(View.GONE);
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // The chart height is half the device screen height from the system display metrics, e.g.
        // 1920 px gives 960 px.
        int halfN = (int) (displayMetrics.heightPixels * 0.5);
        this.addView(chartView, LayoutParams.MATCH_PARENT, halfN);

        final ImageButton button = titleView.addButton(UiHelper.TitleBar.Side.Right, R.drawable.ic_show_chart_black_24dp, false, null);
        button.setOnClickListener(new OnClickListener() {
            // Toggle state lives in the listener and starts false, matching the chart's initial
            // GONE visibility.
            boolean selected = false;

            @Override
            public void onClick(View v) {
                selected = !selected;
                UiHelper.tintImageViews(getContext(), selected ? R.attr.colorSecondary : R.attr.colorSecondaryVariant, button);
                // Exactly one of the chart and the table body is visible at any time after a
                // click.
                chartView.setVisibility(selected ? View.VISIBLE : View.GONE);
                bodyRow.setVisibility(selected ? View.GONE : View.VISIBLE);
            }
        });
    }

    public void setReverseHeaderOrder(boolean reverse) {
        this.reverseHeaderOrder = reverse;
    }
}
