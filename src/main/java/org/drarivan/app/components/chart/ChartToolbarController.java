/*
 * Drives the toolbar around a ChartView: the template chooser, the interval (periodicity) menu,
 * saving, loading and deleting layout templates, and the info label for the selected series. The
 * constructor registers with the ChartView and calls onChartChanged at once. That call rebuilds
 * the menus and buttons and, when templates exist, adds this object to the canvas's listener list.
 * Selection events from the canvas then point the interval menu at the selected series, and
 * deselection points it back at the series found for templateKey. Choosing an interval locks the
 * series for writing, changes its calendar or compressed interval, then refreshes the chart.
 */
package org.drarivan.app.components.chart;

import time.Periodicity;

import android.content.res.ColorStateList;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import chart.Chart;
import chart.series.ChartSeries;
import app.dataset.NamedSeries;
import app.dataset.codec.ChartModel;
import app.datasource.xml.Datasource;
import app.drawing.Drawing;
import app.drawing.StyledDrawing;
import app.chart.layout.ChartPlot;
import app.layout.ChartTemplateRegistry;
import app.model.Identifier;
import app.params.Parameter;
import app.params.ParameterContainer;

import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.TimeSeries;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.dataset.series.functions.AbstractFunction;

import access.SeriesAccess;
import rangeplot.OhlcDataset;

import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.parameter.ParameterPanel;

public class ChartToolbarController implements ChartCanvas.ChartCanvasListener, ChartView.ChartListener
{
  private ChartView chartView;
  private Identifier templateKey;
  private View rootLayout;
  /**
   * Taken from the interval button before any highlight is applied, so onObjectDeselected can
   * restore the original colors.
   */
  private ColorStateList defaultTextColors;
  private ChartViewModel chartModel;
  /**
   * Read by buildStudyMenu; when true, intervals that the series can compress to are offered
   * besides the datasource's own.
   */
  private boolean compressed = false;

  public ChartToolbarController(ChartView chartView, ChartViewModel chartModel, Identifier templateKey)
  {
    this.defaultTextColors = chartView.getIntervalButton().getTextColors();
    this.rootLayout = chartView.getRootLayout();
    this.templateKey = templateKey;
    this.chartModel = chartModel;
    this.chartView = chartView;
    chartView.addListener(this);
    // Builds the menus and registers with the canvas right away instead of waiting for the first
    // change event.
    onChartChanged(chartView);
  }

  private void updateIntervalLabel(Periodicity study)
  {
    // A null periodicity shows "N/A".
    chartView.getIntervalButton().setText(study != null ? study.getLabel() : "N/A");
  }

  /**
   * In compressed mode the series is asked to show the interval through SeriesAccess, and a series
   * without that interface is left unchanged. Otherwise the calendar is replaced, and the data is
   * cleared first when the interval differs, so values from the old interval never mix with the
   * new. The chart model reloads only in the non-compressed case.
   */
  private void applyStudyOption(TimeSeries series, Periodicity study, boolean compressedMode)
  {
    try
    {
      try
      {
        series.getWriteLock().lock();
        if (compressedMode)
        {
          if (series instanceof SeriesAccess)
          {
            ((SeriesAccess) series).applyInterval(study);
          }
        } else
        {
          if (!study.equals(series.getCalendar()))
          {
            series.clear();
          }
          series.setCalendar(study);
        }
      } finally
      {
        // The lock is released before the menu and chart refresh, so those steps run without
        // holding it.
        series.getWriteLock().unlock();
      }

      refreshStudyMenu(series);
      updateIntervalLabel(study);

      if (chartModel.getChart() != null)
      {
        chartModel.getChart().refreshLayout();
        chartView.getCanvas().refreshChart();
      }

      if (!compressedMode)
        chartModel.refreshChart(false);

    } catch (Exception e)
    {
      e.printStackTrace();
      UiHelper.showException(rootLayout.getContext(), e);
    }
  }

  /**
   * Saves the chart's layout as a new template under a name the user types. A null chart opens no
   * dialog.
   */
  public static void showCreateTemplateDialog(FragmentActivity activity, Chart chart, Identifier key)
  {
    if (chart == null)
    {
      return;
    }

    ParameterContainer paramCont = new ParameterContainer("Template");
    paramCont.setParameterName("Main", "Chart Template");
    final Parameter nameParam = paramCont.addParameter("Main:T", "Template Name", DataTypes.textType, "");

    ParameterPanel.createOkDialog(activity, "Create New Template", paramCont.getSets(), null, new ParameterPanel.ParameterDialogCallback()
    {
      @Override
      public void onConfirm()
      {
        try
        {
          String templName = nameParam.getStringOrNull();
          // A blank or whitespace-only name stores nothing, and no message is shown.
          if (templName != null && !templName.trim().isEmpty())
          {
            ChartModel template;
            // The entered name is used as both the first and the third Identifier argument, with
            // the group "functions".
            template = new ChartModel(new Identifier(templName, "functions", templName));
            template.setChart(chart, key);
            ContentEnvironment.getLayoutTemplateStore().store(template);
          }
        } catch (Throwable th)
        {
          th.printStackTrace();
          UiHelper.showAlert(activity, "Error", th.getMessage());
        }
      }
    }).show();
  }

  /**
   * Lists every stored template for loading, plus a delete entry when at least one template
   * exists.
   */
  private void showTemplateMenu(final View anchor, final Chart chart, final Identifier key)
  {
    if (chart == null)
    {
      return;
    }

    try
    {
      final UiHelper.PopupMenuHelper menu = new UiHelper.PopupMenuHelper(null, anchor, false);
      final Identifier[] templates = ContentEnvironment.getLayoutTemplateStore().getAllIdentifiers();
      // Sorts by the identifiers' natural order; a failure here is caught below and shown to the
      // user.
      Arrays.sort(templates);
      for (final Identifier template : templates)
      {
        menu.addItem(template.getLabel()).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
          @Override
          public boolean onMenuItemClick(MenuItem item)
          {
            menu.dismiss();
            // The menu is dismissed before loading, and loading may first ask for confirmation.
            confirmLoadTemplate(chart, template);
            return true;
          }
        });
      }

      if (templates.length != 0)
      {
        menu.addItem("Delete Templates...").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
          @Override
          public boolean onMenuItemClick(MenuItem item)
          {
            try
            {
              menu.dismiss();
              UiHelper.showChoiceDialog(anchor.getContext(), "Delete Templates", templates, true, new UiHelper.SelectionCallback()
              {
                @Override
                public void onSelected(Object[] selection)
                {
                  try
                  {
                    // A null or empty selection deletes nothing.
                    if (selection != null && selection.length != 0)
                    {
                      for (Object o : selection)
                      {
                        // Non-Identifier selections are skipped. Each template is removed by id
                        // and group, and errors are logged and shown to the user.
                        if (o instanceof Identifier)
                        {
                          Identifier template = (Identifier) o;
                          ContentEnvironment.getLayoutTemplateStore().remove(template.getId(), template.getGroup());
                        }
                      }
                    }
                  } catch (Exception e)
                  {
                    e.printStackTrace();
                    UiHelper.showException(rootLayout.getContext(), e);
                  }
                }
              }).show();

            } catch (Exception ex)
            {
              ex.printStackTrace();
              UiHelper.showException(rootLayout.getContext(), ex);
            }
            return true;
          }
        });
      }

      menu.showPopup();
    } catch (Exception e)
    {
      UiHelper.showException(rootLayout.getContext(), e);
    }
  }

  /**
   * Builds the interval menu for a series. Bars are unwrapped to their source, so intervals apply
   * to the underlying series. The datasource's intervals come first; when the compressed field is
   * set and the series supports SeriesAccess, its other supported intervals are added without
   * duplicates. For example, datasource intervals 1D and 1W plus supported 1H and 1D give three
   * items, with 1H labelled "(Compressed)".
   */
  private UiHelper.PopupMenuHelper buildStudyMenu(final TimeSeries series, final Periodicity[] studies, final View base)
  {
    final UiHelper.PopupMenuHelper menu = new UiHelper.PopupMenuHelper(base, base, false);
    try
    {
      TimeSeries baseSeries = (TimeSeries) (series instanceof OhlcDataset.Bars ? ((OhlcDataset.Bars) series).getSource() : series);
      final TimeSeries target = baseSeries;
      List<Periodicity> allStudies = new ArrayList<>();
      allStudies.addAll(Arrays.asList(studies));
      if (target instanceof SeriesAccess && compressed)
      {
        SeriesAccess pseries = ((SeriesAccess) target);
        Periodicity[] pstudies = pseries.getSupportedIntervals();
        for (Periodicity s : pstudies)
        {
          if (!allStudies.contains(s))
          {
            allStudies.add(s);
          }
        }
      }
      // Sorted by Periodicity's natural order, so datasource and compressed entries are mixed by
      // interval rather than grouped.
      Collections.sort(allStudies);
      for (final Periodicity study : allStudies)
      {
        // This local shadows the field; here it only marks intervals missing from the datasource's
        // list.
        final boolean compressed = !(Arrays.asList(studies).contains(study));
        menu.addItem(study.getLabel() + (compressed ? " (Compressed)" : "")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
          @Override
          public boolean onMenuItemClick(MenuItem item)
          {
            menu.dismiss();
            applyStudyOption(target, study, compressed);
            return true;
          }
        });
      }
    } catch (Exception e)
    {
      UiHelper.showException(rootLayout.getContext(), e);
    }

    return menu;
  }

  /**
   * Points the interval controls at a series. The old click listener is cleared first. A
   * TimeSeries with a datasource connection shows its current calendar; any other case, null
   * included, shows "N/A".
   */
  private void refreshStudyMenu(NamedSeries namedSeries)
  {
    chartView.getIntervalButton().setOnClickListener(null);
    if (namedSeries instanceof TimeSeries)
    {
      Identifier dataset;
      dataset = namedSeries.getDataSource();
      Datasource.SeriesDatasource ds;
      ds = chartModel.getDatasetHub().getConnection(dataset);

      if (ds != null)
      {
        final Periodicity[] studies;
        studies = ds.getSeriesValues(namedSeries.getName());
        final TimeSeries mainSeries = (TimeSeries) namedSeries;
        updateIntervalLabel(mainSeries.getCalendar());

        // An empty interval list still shows the label but builds no menu.
        if (studies.length != 0)
        {
          buildStudyMenu(mainSeries, studies, chartView.getIntervalButton());
        }

        return;
      }
    }

    chartView.getIntervalButton().setText("N/A");
  }

  private void showError(Throwable error)
  {
    UiHelper.showErrorDialog(rootLayout.getContext(), "Error", error);
  }

  public void setCompressed(boolean compressed)
  {
    this.compressed = compressed;
  }

  /**
   * If the chart already has functions, the user is asked whether to replace them. Both answers
   * load the template; only "Yes" passes forceLoad = true. Without functions it loads at once with
   * forceLoad = false.
   */
  private void confirmLoadTemplate(final Chart chart, final Identifier template)
  {
    if (chart == null)
    {
      return;
    }
    if (!AbstractFunction.collectFunctions(chart).isEmpty())
    {
      UiHelper.showConfirmDialog(chartView.getContext(), "Replace existing chart studies?", "This action cannot be undone.", "Yes", "No", true, new UiHelper.ConfirmCallback()
      {
        @Override
        public void onResult(boolean yes)
        {
          if (yes)
          {
            loadTemplateAsync(chart, template, true);
          } else
          {
            loadTemplateAsync(chart, template, false);
          }
        }
      });

    } else
    {
      loadTemplateAsync(chart, template, false);
    }
  }

  /**
   * Loads and applies the template on a new background thread, so the caller returns before the
   * layout changes.
   */
  private void loadTemplateAsync(final Chart chart, final Identifier template, final boolean forceLoad)
  {
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // A missing chart model gives a null cache to the template store.
          ChartViewModel.DatasetCache datasetCache = chartModel == null ? null : chartModel.getDatasetCache();
          chartView.setProgressBarIndeterminate(true);
          ChartModel gtemplate;
          gtemplate = (ChartModel) ContentEnvironment.getTemplateStore(datasetCache).load(template);
          gtemplate.applyLayout(chart, templateKey, forceLoad);
        } catch (Exception ex)
        {
          ex.printStackTrace();
          UiHelper.showException(rootLayout.getContext(), ex);
        } finally
        {
          // Cleared in finally so the progress indicator also stops when loading fails.
          chartView.setProgressBarIndeterminate(false);
        }
      }
    }).start();
  }

  /**
   * Synchronized because it rebuilds shared UI state and may be called repeatedly by ChartView.
   */
  @Override
  public synchronized void onChartChanged(ChartView chartView)
  {
    try
    {
      String[] templates;
      ChartTemplateRegistry registry = chartModel.getLayout();
      templates = registry == null ? new String[0] : registry.getTemplateNames();

      if (templates.length != 0)
      {
        getStudyContainer().setVisibility(View.VISIBLE);
        buildChartMenu(templates, this.chartView.getChartTemplateButton());
        refreshStudyMenu(chartModel.findSeriesOf(templateKey));
        // The contains check keeps repeated calls from adding this controller twice, which would
        // repeat every selection callback.
        if (!this.chartView.getCanvas().getListeners().contains(this))
          this.chartView.getCanvas().getListeners().add(this);
      } else
      {
        // With no templates the study container is hidden, and the interval menu and canvas
        // registration are skipped.
        getStudyContainer().setVisibility(View.GONE);
      }

      if (this.chartView.getFragmentManager() != null)
      {
        // The extra menu button appears only when both a fragment manager and a statistical-model
        // listener exist.
        if (this.chartView.getStatisticalModelListener() != null)
        {
          TextView menuButton = rootLayout.findViewById(R.id.texthelper_menu);
          menuButton.setVisibility(View.VISIBLE);
          this.chartView.createMenuPopup(menuButton, menuButton);
        }
      }

      final View tmpBtn;
      tmpBtn = rootLayout.findViewById(R.id.btn_template_list);
      // The chart is read from the canvas on each click, not captured here, so the menu follows
      // later chart swaps.
      tmpBtn.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          showTemplateMenu(tmpBtn, ChartToolbarController.this.chartView.getCanvas().getChart(), templateKey);
        }
      });

      rootLayout.findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          ChartToolbarController.this.chartView.getCanvas().refreshChart();
        }
      });

    } catch (Throwable th)
    {
      showError(th);
    }
  }

  @Override
  public void onChartEvent(Chart chart, StyledDrawing d, ChartPlot chartPlots)
  {

  }

  /**
   * Acts only on a Drawing whose model is a ChartSeries: the interval menu switches to that
   * series, and the button is highlighted even when the series data is not a NamedSeries.
   */
  @Override
  public void onObjectSelected(Chart chart, Object obj)
  {
    try
    {
      if (obj instanceof Drawing)
      {
        Drawing old = (Drawing) obj;

        if (old.getModel() instanceof ChartSeries)
        {
          final ChartSeries cs = (ChartSeries) old.getModel();
          if (cs.getData() instanceof NamedSeries)
          {
            NamedSeries ns = (NamedSeries) cs.getData();
            refreshStudyMenu(ns);
            // In Overview mode the info label stays hidden.
            if (chartView.getViewMode() != ChartView.ViewMode.Overview)
            {
              getInfoLabel().setVisibility(View.VISIBLE);
              final ChartSeries series = cs;
              getInfoLabel().setOnClickListener(new View.OnClickListener()
              {
                @Override
                public void onClick(View v)
                {
                  try
                  {
                    // The table opens only for DataSeries data; other data ignores the click.
                    if (!(series.getData() instanceof DataSeries))
                    {
                      return;
                    }
                    UiHelper.showTableDialog(rootLayout.getContext(), (DataSeries) series.getData()).show();
                  } catch (Exception e)
                  {
                    e.printStackTrace();
                  }
                }
              });
            }
          }
          chartView.getIntervalButton().setTextColor(UiHelper.getThemeColor(rootLayout.getContext(), R.attr.colorHighlightText));
        }
      }
    } catch (Exception ex)
    {
      UiHelper.showException(rootLayout.getContext(), ex);
    }
  }

  /**
   * Restores the template series' interval menu only when the deselected object was a series
   * drawing. The button colors and info label are reset for any object.
   */
  @Override
  public void onObjectDeselected(Chart chart, Object obj)
  {
    try
    {
      if (obj instanceof Drawing)
      {
        Object old = ((Drawing) obj).getModel();
        if (old instanceof ChartSeries)
        {
          refreshStudyMenu(chartModel.findSeriesOf(templateKey));
        }
      }
      this.chartView.getIntervalButton().setTextColor(defaultTextColors);
      getInfoLabel().setVisibility(View.GONE);
    } catch (Exception ex)
    {
      UiHelper.showException(rootLayout.getContext(), ex);
    }
  }

  @Override
  public void onChartUpdated(Chart chart)
  {

  }

  /**
   * Each template name becomes an item that takes that chart from the model, shows it, and
   * re-points the interval menu at the series found for templateKey.
   */
  public UiHelper.PopupMenuHelper buildChartMenu(final String[] templates, View base)
  {
    final UiHelper.PopupMenuHelper menu = new UiHelper.PopupMenuHelper(base, base, false);
    try
    {
      for (final String name : templates)
      {
        menu.addItem(name).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
          @Override
          public boolean onMenuItemClick(MenuItem item)
          {
            try
            {
              menu.dismiss();
              Chart chart = chartModel.takeChart(name);
              chartView.setChart(chart);

              NamedSeries namedSeries = chartModel.findSeriesOf(templateKey);
              refreshStudyMenu(namedSeries);
            } catch (Exception ex)
            {
              ex.printStackTrace();
              UiHelper.showException(rootLayout.getContext(), ex);
            }
            return true;
          }
        });
      }
    } catch (Exception ex)
    {
      UiHelper.showException(rootLayout.getContext(), ex);
    }

    return menu;
  }

  /**
   * Applies 2, 12, 2, 12 padding through UiHelper.setPadding to each direct toolbar child, colors
   * the study container from the theme, and removes the bottom layout's padding.
   */
  public void applyToolbarStyle()
  {
    ViewGroup layout = getToolbarLayout();

    for (int i = 0; i < layout.getChildCount(); i++)
    {
      UiHelper.setPadding(rootLayout.getContext(), 2f, 12f, 2f, 12f, layout.getChildAt(i));
    }

    getStudyContainer().setBackgroundColor(UiHelper.getThemeColor(rootLayout.getContext(), R.attr.colorBarBackground));

    UiHelper.setVerticalPaddingDp(rootLayout.getContext(), 0f, this.chartView.getButtomLayout());
    UiHelper.setHorizontalPadding(rootLayout.getContext(), 0f, this.chartView.getButtomLayout());
  }

  /**
   * Shows or hides the template-list button; GONE also frees its layout space.
   */
  public void setIntervalButtonVisible(boolean visible)
  {
    final View tmpBtn;
    tmpBtn = rootLayout.findViewById(R.id.btn_template_list);
    tmpBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * Each getter looks the view up again in the root layout; a view of another type there throws
   * ClassCastException.
   */
  public TextView getHeaderText()
  {
    return (TextView) rootLayout.findViewById(R.id.lbl_indicator_text);
  }

  public LinearLayout getToolbarLayout()
  {
    return (LinearLayout) rootLayout.findViewById(R.id.chart_toolbar);
  }

  public ViewGroup getStudyContainer()
  {
    return (ViewGroup) rootLayout.findViewById(R.id.studyContainer);
  }

  public TextView getInfoLabel()
  {
    return (TextView) rootLayout.findViewById(R.id.lbl_info);
  }

}
