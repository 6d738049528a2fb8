package org.drarivan.app.dataset.overview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.material.tabs.TabLayout;

import app.model.Identifier;
import app.stats3.SummaryStatistics;
import lib.drarivan.platform.statistics.visualization.SeriesTable;
import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.statistics.VisualizationFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** T6: the overview screen opens with its four tabs and shows a picked analysis over them. */
@RunWith(RobolectricTestRunner.class)
public class DatasetOverviewActivityTest {

    @Test
    public void opensWithItsTabsAndHostsAnalyses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DatasetOverviewActivity.class);
        UiHelper.putItemExtras(intent, "DATASET", new Identifier("IBM", "NYSE", "IBM"));
        DatasetOverviewActivity activity = Robolectric.buildActivity(DatasetOverviewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = activity.findViewById(R.id.overview_tabs);
        String[] titles = new String[tabs.getTabCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = String.valueOf(tabs.getTabAt(i).getText());
        assertArrayEquals(new String[] {"Overview", "Risk Metrics", "Key Financials", "Financial Statements"}, titles);

        activity.onResult(SummaryStatistics.class, new SeriesTable());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.overview_frame) instanceof VisualizationFragment);
    }
}
