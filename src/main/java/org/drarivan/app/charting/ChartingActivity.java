/*
 * Hosts one dataset's chart full screen: launch packs the dataset identifier into the intent, and
 * onCreate reads it back, builds the ChartView and its toolbar controller on one activity-scoped
 * view model and puts the chart in the container. ChartView reports picked analyses through
 * onResult, which swaps the chart for a visualization fragment, and the menu handles going up and
 * saving the chart as a template.
 */
package org.drarivan.app.charting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import app.model.Identifier;

import org.drarivan.app.AppSettings;
import org.drarivan.app.R;
import org.drarivan.app.components.chart.ChartToolbarController;
import org.drarivan.app.components.chart.ChartView;
import org.drarivan.app.components.chart.ChartViewModel;
import org.drarivan.app.statistics.StatisticsUtils;
import org.drarivan.app.statistics.VisualizationFragment;

import lib.drarivan.platform.statistics.visualization.SeriesTable;

/**
 * The full-screen chart of one dataset: a financial chart view with its drawing toolbar. The
 * view model loads the dataset's stored layout and stores it again when the screen closes. An
 * analysis picked from the chart's menu opens over the chart.
 */
public class ChartingActivity extends AppCompatActivity implements StatisticsUtils.ResultListener {

    private ChartView chartView;
    private Identifier identifier;

    public static void launch(Context context, Identifier identifier) {
        Intent intent = new Intent(context, ChartingActivity.class);
        intent.putExtras(ChartViewModel.datasetArgs(identifier));
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK, or Android refuses the start.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // pick it up.
        setTheme(AppSettings.getThemeStyle(this, false));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charting_activity_chart);
        Toolbar toolbar = findViewById(R.id.chartingToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Reads back the extras that ChartViewModel.datasetArgs wrote in launch.
        identifier = ChartViewModel.datasetFromBundle(getIntent().getExtras());
        // The title falls back to the id when the identifier has no label.
        setTitle(identifier.getLabel() != null ? identifier.getLabel() : identifier.getId());

        // Scoped to this activity, so the view model outlives configuration changes and the chart
        // view and toolbar controller share the same instance.
        ChartViewModel viewModel = new ViewModelProvider(this).get(ChartViewModel.class);
        chartView = new ChartView(this, ChartView.ViewMode.Financial, getSupportFragmentManager(), this,
                identifier, viewModel);
        ((FrameLayout) findViewById(R.id.chartingContainer)).addView(chartView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        // Built after the chart view exists, since it is handed that view.
        new ChartToolbarController(chartView, viewModel, identifier);
    }

    @Override
    public void onResult(Class plotClass, SeriesTable table) {
        VisualizationFragment fragment = new VisualizationFragment();
        fragment.putArguments("-", plotClass, table, VisualizationFragment.DisplayMode.Full_Mode);
        // The analysis replaces the chart in the same container; the back-stack entry lets Back
        // return to the chart.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.chartingContainer, fragment)
                .addToBackStack("CHART")
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chart, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Saving a template needs a loaded chart; with none, the item falls through to the default
        // handling.
        if (item.getItemId() == R.id.save_template_chart && chartView.getCanvas().getChart() != null) {
            ChartToolbarController.showCreateTemplateDialog(this, chartView.getCanvas().getChart(), identifier);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
