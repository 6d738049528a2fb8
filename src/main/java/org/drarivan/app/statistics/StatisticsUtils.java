/*
 * Builds a popup of analyses, with univariate, multivariate and model submenus in that order,
 * whose items open an input dialog for their analysis class. The series are read from the
 * SeriesProvider only when an item is clicked, so a menu built once still sees the current series.
 * The dialog offers the series (all checked), the columns of the first series and every transform.
 * On OK it builds a SeriesTable from the checked series that have the chosen column and passes it,
 * with the analysis class, to the ResultListener.
 */
package org.drarivan.app.statistics;

import android.content.Context;
import android.view.SubMenu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.platform.statistics.AnalysisCatalog;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import lib.drarivan.platform.statistics.visualization.Transform;
import org.drarivan.app.components.UiHelper;

/**
 * The analysis menu (the catalog of {@link AnalysisCatalog}) and the input dialog that turns the
 * chosen series, column and transform into a {@link SeriesTable} for the chosen analysis.
 */
public final class StatisticsUtils {

    /** Receives the analysis class and its input table. */
    public interface ResultListener {
        /**
         * plotClass is the class value of the clicked catalog entry; the table holds nothing when
         * no checked series has the chosen column.
         */
        void onResult(Class plotClass, SeriesTable table);
    }

    /** Supplies the series the analyses run on. */
    public interface SeriesProvider {
        /**
         * Called on each menu click rather than when the menu is built.
         */
        DataSeries[] getSeries();
    }

    private StatisticsUtils() {
    }

    /** The data series shown in the chart, in plot order; none for no chart. */
    public static DataSeries[] extractSeries(chart.Chart chart) {
        // Only entries that are DataSeries are kept, in chart order; a null chart gives an empty
        // array, never null.
        java.util.List<DataSeries> series = new java.util.ArrayList<>();
        if (chart != null) {
            for (chart.series.SeriesData data : chart.getSeries()) {
                if (data instanceof DataSeries) {
                    series.add((DataSeries) data);
                }
            }
        }
        return series.toArray(new DataSeries[0]);
    }

    /**
     * Popup with one submenu per catalog title; an item asks for the input data of its analysis.
     * anchor opens the popup, anchor2 positions it.
     */
    public static UiHelper.PopupMenuHelper createMenuWithSubmenus(View anchor, View anchor2, final SeriesProvider provider,
                                                                  final Transform transform, final FragmentManager manager,
                                                                  final ResultListener listener) {
        // anchor2 also supplies the Context used by every dialog the items open.
        final UiHelper.PopupMenuHelper menu = new UiHelper.PopupMenuHelper(anchor, anchor2, false);
        Context context = anchor2.getContext();
        addSubmenu(menu, context, AnalysisCatalog.univariateTitle, AnalysisCatalog.univariateAnalyses, provider, transform, manager, listener);
        addSubmenu(menu, context, AnalysisCatalog.multivariateTitle, AnalysisCatalog.multivariateAnalyses, provider, transform, manager, listener);
        addSubmenu(menu, context, AnalysisCatalog.multivariateModelTitle, AnalysisCatalog.modelAnalyses, provider, transform, manager, listener);
        return menu;
    }

    private static void addSubmenu(UiHelper.PopupMenuHelper menu, final Context context, String title, Map<String, Class> analyses,
                                   final SeriesProvider provider, final Transform transform,
                                   final FragmentManager manager, final ResultListener listener) {
        SubMenu submenu = menu.getMenu().addSubMenu(title);
        // Each entry's key is the item label and its value the analysis class; items follow the
        // map's iteration order.
        for (final Map.Entry<String, Class> entry : analyses.entrySet()) {
            menu.addItemToMenu(submenu, entry.getKey(), 0, item -> {
                // The series are fetched here, at click time, so the dialog lists the chart's
                // current series.
                showInputDataDialog(provider.getSeries(), transform, context, manager, entry.getValue(), listener);
                return true;
            });
        }
    }

    /**
     * Asks which series (all checked at first), which column and which transform to use, then
     * hands the table of the checked series to the listener.
     */
    public static void showInputDataDialog(final DataSeries[] series, Transform transform, final Context context,
                                           FragmentManager manager, final Class analysis, final ResultListener listener) {
        // names and checked run parallel to series; the multi-choice callback writes into checked
        // and the OK handler reads it, so both must share this one array.
        final String[] names = new String[series.length];
        final boolean[] checked = new boolean[series.length];
        for (int i = 0; i < series.length; i++) {
            names[i] = series[i].getTitle();
            checked[i] = true;
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        final List<String> columnNames = new ArrayList<>();
        // Column choices come only from the first series, leaving out its identifier column; the
        // other series are matched by name at OK.
        if (series.length > 0) {
            for (Column c : series[0].getColumns()) {
                if (c != series[0].getIdentifierColumn()) {
                    columnNames.add(c.getName());
                }
            }
        }
        final Spinner columnChoice = new Spinner(context);
        columnChoice.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, columnNames));
        if (series.length > 0 && series[0].getDataColumn() != null) {
            // indexOf gives -1 when the data column is not listed, for example when it is the
            // identifier column, and Math.max turns that into the first entry.
            columnChoice.setSelection(Math.max(0, columnNames.indexOf(series[0].getDataColumn().getName())));
        }
        layout.addView(columnChoice);

        final Transform[] transforms = Transform.allTransforms();
        int selected = 0;
        for (int i = 0; i < transforms.length; i++) {
            // Classes must match exactly, so the passed instance replaces its default and keeps
            // its settings; e.g. with allTransforms giving [A, B, C] and a configured B, slot 1 is
            // replaced and selected becomes 1. A null transform leaves the selection at 0.
            if (transform != null && transforms[i].getClass() == transform.getClass()) {
                transforms[i] = transform;
                selected = i;
            }
        }
        final Spinner transformChoice = new Spinner(context);
        transformChoice.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, transforms));
        transformChoice.setSelection(selected);
        layout.addView(transformChoice);

        // Cancel only closes the dialog and the listener is not called.
        new AlertDialog.Builder(context)
                .setTitle("Input Data")
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setView(layout)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("OK", (dialog, which) -> {
                    SeriesTable table = new SeriesTable();
                    Transform t = transforms[transformChoice.getSelectedItemPosition()];
                    // The selected item is null when there are no columns, for example with no
                    // series; then no series is added.
                    String columnName = (String) columnChoice.getSelectedItem();
                    for (int i = 0; i < series.length; i++) {
                        // A checked series without a column of that name is skipped.
                        Column column = columnName == null ? null : series[i].findColumn(columnName);
                        if (checked[i] && column != null) {
                            table.addSeries(series[i], column, t);
                        }
                    }
                    // The listener is called on every OK, even with an empty table.
                    listener.onResult(analysis, table);
                })
                .show();
    }
}
