/*
 * Builds and runs the chart screen's toolbar for a ChartView host. The constructor finds the menu
 * buttons in the host's root layout and builds popup menus of charting tools, indicators and, in
 * Scientific mode, models. It also wires the undo, redo and selection buttons to this object and,
 * in landscape, moves the toolbar into a vertical scroller beside the canvas. Choosing a tool sets
 * it on the canvas's current chart. Choosing an indicator opens a parameter dialog, and confirming
 * it attaches the configured function to the chart. Canvas callbacks show or hide the selection
 * and undo/redo buttons, and every handler reports failures through showError.
 */
package org.drarivan.app.components.chart;

import chart.Chart;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Set;

import app.chart.ChartDefaults;
import app.chart.UndoManager;
import app.chart.layout.ChartPlot;
import app.dataset.IndicatorRegistry;
import app.drawing.Drawing;
import app.drawing.SeriesDrawing;
import app.drawing.StyledDrawing;
import app.model.Identifier;
import app.params.Parameter;
import app.params.ParameterContainer;
import app.params.ParameterListener;
import app.params.ParameterSet;

import chart.edit.SeriesAddAction;
import chart.series.SeriesCollection;
import chart.series.SeriesData;
import chart.series.SeriesGroup;

import lib.drarivan.chart2d.charting.tools.ChartingTool;
import lib.drarivan.chart2d.charting.tools.DrawingTool;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.TimeSeries;
import lib.drarivan.datastructure.dataset.series.functions.SeriesFunction;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.datatype.DataTypes;

import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.parameter.ParameterPanel;

public class ChartToolbar implements View.OnClickListener,
  ChartCanvas.ChartCanvasListener
{
  /**
   * Root layout of the host; every button lookup goes through it, and its context is used for the
   * error and parameter dialogs.
   */
  private View m_RootView;
  private ChartView m_Host;
  /**
   * Holds one popup per menu button, in the constructor's button order. It stays an empty array
   * until the constructor assigns it.
   */
  private UiHelper.PopupMenuHelper[] m_Menus = new UiHelper.PopupMenuHelper[0];

  /**
   * Builds a dialog that pairs a choice of input series with the new indicator's own parameters.
   * Confirming it initializes the indicator on the chosen series and column and adds it to the
   * chart. It returns without showing anything when there is no chart or no plotted series.
   */
  private void openModelDialog(Context context, Identifier model)
  {
    try
    {
      final Chart chart = m_Host.getCanvas().getChart();
      if (chart == null) return;

      final SeriesFunction function = IndicatorRegistry.newIndicator(model);
      final SeriesData[] series = chart.getSeries();
      // With no series there is no default and no choice for the input parameter, so no dialog is
      // built.
      if (series.length == 0) return;

      final ParameterPanel.ParameterDialogBuilder dialog = new ParameterPanel.ParameterDialogBuilder(m_RootView.getContext(),
        model.getLabel(), "Ok", null);

      // Holds the "IN" set, whose single parameter defaults to the first series and offers all of
      // the chart's series as choices.
      final ParameterContainer container = new ParameterContainer("IN");
      container.setParameterName("IN", "Input Data");
      final Parameter tsParam = container.addParameter("IN:TS", "Time Series", DataTypes.timeType, series[0], series);

      // Model destination field
      // ----------------------------------------------------------

      final Parameter outParam = function.getField();

      // When the input series changes, the field's choices become that series's column names and
      // its value becomes the series's data column. For example, columns Open and Close with data
      // column Close give choices {Open, Close} and value Close.
      ParameterListener adsListener = new ParameterListener()
      {
        @Override
        public void onValueChanged(Parameter sender, Object oldValue, Object newValue)
        {
          // Ignores values that are not DataSeries, including null.
          if (!(newValue instanceof DataSeries))
            return;

          DataSeries ad = (DataSeries)newValue;
          Column[] columns = ad.getColumns();
          String[] names = new String[columns.length];
          for (int i = 0, len = columns.length; i < len; i++)
          {
            names[i] = columns[i].getName();
          }

          outParam.setDefaultValues(names);
          outParam.setValue(ad.getDataColumn().getName());
          // The panel is null before bind, for example during the direct call below, so the
          // refresh is skipped then.
          if (dialog.panel != null)
            dialog.panel.refresh();
        }
      };

      // Copies a chosen column's name into the indicator's field parameter.
      ParameterListener dcListener = new ParameterListener()
      {
        @Override
        public void onValueChanged(Parameter sender, Object oldValue, Object newValue)
        {
          if (!(newValue instanceof Column))
            return;
          Column column = (Column)newValue;
          function.getField().setValue(column.getName());
          if (dialog.panel != null)
            dialog.panel.refresh();
        }
      };

      tsParam.addListener(adsListener);
      // Calling the listener by hand fills the field choices for the default series before the
      // dialog appears; addListener alone would only react to later changes.
      adsListener.onValueChanged(tsParam, null, series[0]);

      // The dialog shows the input set first, followed by the indicator's own sets.
      dialog.bind(ParameterSet.concat(container.getSets(), function.getSets()), null,
        new ParameterPanel.ParameterDialogCallback()
        {
          @Override
          public void onConfirm()
          {
            try
            {
              // The dialog is dismissed before the work starts, so it closes even when attaching
              // fails; the error then appears in a separate dialog.
              dialog.dialog.dismiss();

              // A value that is not a TimeSeries leaves the chart unchanged.
              if (!(tsParam.getValue() instanceof TimeSeries)) {
                return;
              }

              TimeSeries ts = (TimeSeries) tsParam.getValue();

              // The column is looked up by the field's current name, which the listener above set
              // to one of the series's columns.
              function.initialize(ts, ts.findColumn(outParam.getStringOrNull()));
              // In this branch the function goes into a new plot of its own. In the else branch it
              // joins the style of the drawing that already plots the input series, and that
              // drawing must exist or the exception is reported.
              if (function.isEmpty())
              {
                SeriesCollection created = new SeriesCollection();
                created.addGroup((SeriesGroup)function);

                ChartPlot plot = new ChartPlot();
                plot.addSeries(created);
                chart.addPlot(plot);
              }
              else
              {
                Drawing drawing = chart.findDrawing(ts.getIdentifier());
                if (drawing == null)
                  throw new IllegalArgumentException("Series '"+ts+"' is not plotted.");

                drawing.getStyle().addGroup((SeriesGroup)function);
              }
              // Runs after either branch so that the new plot or group is laid out.
              chart.refreshLayout();
            } catch (Throwable ex) {
              ex.printStackTrace();
              showError(ex);
            }
          }
        });

      dialog.dialog.show();
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      showError(t);
    }
  }

  /**
   * Closes the menu and sets the tool on the chart if one is loaded. It returns true in every case
   * so that the click counts as handled.
   */
  private boolean onToolSelected(UiHelper.PopupMenuHelper menu, ChartingTool tool, MenuItem item)
  {
    try
    {
      menu.dismiss();
      Chart chart = m_Host.getCanvas().getChart();
      if (chart != null)
      {
        chart.setTool(tool);
      }
    } catch (Throwable ex) {
      showError(ex);
    }

    return true;
  }

  // -----------------------------------------------------------------
  // Misc

  private void showError(Throwable ex)
  {
    UiHelper.showErrorDialog(m_RootView.getContext(), "Error", ex);
  }

  // -----------------------------------------------------------------
  // ChartCanvasListener implementation

  @Override
  public void onObjectDeselected(Chart chart, Object object)
  {
    // The marker button is GONE and gives up its space, while finish and select stay INVISIBLE and
    // keep their slots in the toolbar.
    m_RootView.findViewById(R.id.markDrawing).setVisibility(View.GONE);
    m_RootView.findViewById(R.id.finishTool).setVisibility(View.INVISIBLE);
    m_RootView.findViewById(R.id.selectTool).setVisibility(View.INVISIBLE);
  }

  @Override
  public void onObjectSelected(Chart chart, Object object)
  {
    // The marker button is offered only when a SeriesDrawing is selected.
    m_RootView.findViewById(R.id.markDrawing).setVisibility(object instanceof SeriesDrawing ? View.VISIBLE : View.GONE);
    m_RootView.findViewById(R.id.finishTool).setVisibility(View.VISIBLE);
    m_RootView.findViewById(R.id.selectTool).setVisibility(View.VISIBLE);
  }

  @Override
  public void onChartEvent(Chart chart, StyledDrawing drawing, ChartPlot plot)
  { }

  @Override
  public void onChartUpdated(Chart chart)
  {
    if (chart == null) return;
    // Undo and redo availability comes from the chart's zoom handler; each button is GONE when
    // there is nothing to undo or redo.
    UndoManager undoManager = chart.getZoomHandler();

    m_RootView.findViewById(R.id.undo).setVisibility(
      undoManager.canUndo() ? View.VISIBLE : View.GONE);

    m_RootView.findViewById(R.id.redo).setVisibility(
      undoManager.canRedo() ? View.VISIBLE : View.GONE);
  }

  // -----------------------------------------------------------------
  // Public

  public UiHelper.PopupMenuHelper createToolMenu(final View view, ChartingTool[]... toolLists)
  {
    // The second argument is the canvas in landscape and the button otherwise.
    final UiHelper.PopupMenuHelper menu = new UiHelper.PopupMenuHelper(view,
      m_Host.isLandscape() ? m_Host.getCanvas() : view);

    try {
      for (ChartingTool[] toolList : toolLists)
      {
        for (final ChartingTool tool : toolList)
        {
          // Each item has its own try, so a tool that fails is reported while the remaining tools
          // are still added. A DrawingTool takes its icon from its drawing class; other tools take
          // it from their own class.
          try
          {
            MenuItem item = menu.addItem(tool.getToolName());
            item.setIcon(tool instanceof DrawingTool ?
              UiHelper.getResourceIdFor(((DrawingTool)tool).getDrawingClass()) :
              UiHelper.getResourceIdFor(tool.getClass()));
            item.setOnMenuItemClickListener(selectedTool -> onToolSelected(menu, tool, selectedTool));
          }
          catch (Throwable ex)
          {
            showError(ex);
          }
        }
      }
    }
    catch (Throwable ex)
    {
      showError(ex);
    }

    return menu;
  }

  public UiHelper.PopupMenuHelper createFunctionMenu(final View view)
  {
    final UiHelper.PopupMenuHelper menu = new UiHelper.PopupMenuHelper(view,
      m_Host.isLandscape() ? m_Host.getCanvas() : view);

    // Adds one entry per registry key, in the key set's iteration order, all with the
    // SeriesFunction icon. Each entry opens the dialog for its identifier.
    for (final Identifier identifier : (Set<Identifier>) IndicatorRegistry.registry.keySet())
    {
      menu.addItemWithIcon(identifier.getLabel(), UiHelper.getResourceIdFor(SeriesFunction.class),
        new MenuItem.OnMenuItemClickListener()
        {
          @Override
          public boolean onMenuItemClick(MenuItem item)
          {
            menu.dismiss();
            openModelDialog(view.getContext(), identifier);
            return true;
          }
        });
    }
    return menu;
  }

  /**
   * Returns the menu built for the toolMenu button, which the constructor fills with the View Data
   * and Add Window items.
   */
  public UiHelper.PopupMenuHelper getViewMenu()
  {
    return m_Menus[0];
  }

  // -----------------------------------------------------------------
  // Constructor

  public ChartToolbar(final ChartView chartView)
  {
    // Index of the first menu, which is also the one getViewMenu returns.
    int I_MENU_TOOL = 0;

    m_RootView = chartView.getRootLayout();
    m_Host = chartView;

    try
    {
      // This order must match the rows of toolMenus, because menu x pairs button x with row x. Row
      // 0 is empty, so the first menu holds only the items added later in the constructor.
      final ImageButton[] menuButtons = new ImageButton[]{
        (ImageButton)m_RootView.findViewById(R.id.toolMenu),
        (ImageButton)m_RootView.findViewById(R.id.viewMenu),
        (ImageButton)m_RootView.findViewById(R.id.functionMenu),
        (ImageButton)m_RootView.findViewById(R.id.settingsMenu)
      };

      final ChartingTool[][] toolMenus = new ChartingTool[][]{
        new ChartingTool[]{},
        ChartDefaults.wrapTools(ChartDefaults.patternClasses),
        ChartDefaults.wrapTools(ChartDefaults.regressionClasses),
        ChartDefaults.wrapTools(ChartDefaults.toolClassesExtra)
      };

      // Four menus, one per button.
      m_Menus = new UiHelper.PopupMenuHelper[menuButtons.length];
      for (int x = 0; x < m_Menus.length; x++)
      {
        m_Menus[x] = createToolMenu(menuButtons[x], toolMenus[x]);
      }
    }
    catch (Throwable ex)
    {
      showError(ex);
    }

    try
    {
      final ImageButton imageToolsButton = m_RootView.findViewById(R.id.indicatorMenu);
      imageToolsButton.setVisibility(View.VISIBLE);

      createFunctionMenu(imageToolsButton);
    }
    catch (Throwable ex)
    {
      showError(ex);
    }

    // The model menu appears only in Scientific mode, and only when the host has both a fragment
    // manager and a statistical model listener.
    if (chartView.getViewMode() == ChartView.ViewMode.Scientific)
    {
      try
      {
        if (chartView.getFragmentManager() != null &&
          chartView.getStatisticalModelListener() != null)
        {
          final ImageButton imageFunctionButton = m_RootView.findViewById(R.id.modelMenu);
          final View imageFunctionToolbar =
            chartView.isLandscape() ? chartView.getCanvas() : imageFunctionButton;

          imageFunctionButton.setVisibility(View.VISIBLE);
          chartView.createMenuPopup(imageFunctionButton, imageFunctionToolbar);
        }
      }
      catch (Throwable ex)
      {
        showError(ex);
      }
    }

    // ------------------------------------------------------------------------
    // View Menu

    m_Menus[I_MENU_TOOL].addItemWithIcon("View Data", R.drawable.icon_tool_view_data,
      new MenuItem.OnMenuItemClickListener()
      {
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
          try
          {
            m_Menus[I_MENU_TOOL].dismiss();
            // Shows the current chart's series in a table dialog.
            DataSeries[] series = ChartViewModel.extractSeries(chartView.getCanvas().getChart());

            UiHelper.showTableDialog(chartView.getContext(), series).show();
          } catch (Throwable ex) {
            showError(ex);
          }

          return true;
        }
      }
    );

    m_Menus[0].addItemWithIcon("Add Window",
      UiHelper.getResourceIdFor(SeriesAddAction.class),
      new MenuItem.OnMenuItemClickListener()
      {

        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
          try
          {
            m_Menus[I_MENU_TOOL].dismiss();
            // Passes the menu item's action view to the host, which adds a window.
            chartView.addWindow(item.getActionView());
          }
          catch (Throwable ex)
          {
            showError(ex);
          }
          return true;
        }
      }
    );

    // ----------------------------------------------------------

    int[] viewHandles = new int[] {
      R.id.undo, R.id.redo,
      R.id.markDrawing, R.id.finishTool, R.id.selectTool
    };
    // All five buttons share this listener, and onClick dispatches on the view id.
    for (int res : viewHandles)
    {
      m_RootView.findViewById(res).setOnClickListener(this);
    }

    // ----------------------------------------------------------

    final LinearLayout toolbarLayout = chartView.getToolBarLayout();
    chartView.getToolBarLayout().setVisibility(View.VISIBLE);

    if (chartView.isLandscape())
    {
      ViewGroup fromParent = m_RootView.findViewById(R.id.root);
      ViewGroup toParent = m_RootView.findViewById(R.id.seriesMenu);
      View symbol = m_RootView.findViewById(R.id.symbolLabelLayout);

      if (!chartView.isTablet())
        symbol.setVisibility(View.GONE);

      // A view can have only one parent, so the toolbar must leave its old parent before it is
      // added to the scroller.
      fromParent.removeView(toolbarLayout);
      toolbarLayout.setOrientation(LinearLayout.VERTICAL);
      // The vertical toolbar takes only its buttons' width beside the canvas and scrolls when
      // they are taller than the window.
      ScrollView scroll = new ScrollView(toolbarLayout.getContext());
      // When the buttons are shorter than the window, the toolbar is stretched to the scroller's
      // height.
      scroll.setFillViewport(true);
      scroll.addView(toolbarLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      toParent.addView(scroll, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    // Hides the settings and indicator buttons in Scientific mode, after the indicator button was
    // made visible above.
    if (chartView.getViewMode() == ChartView.ViewMode.Scientific)
    {
      m_RootView.findViewById(R.id.settingsMenu).setVisibility(View.GONE);
      m_RootView.findViewById(R.id.indicatorMenu).setVisibility(View.GONE);
    }
  }

  // -----------------------------------------------------------------
  // OnClickListener implementation

  @Override
  public void onClick(View view)
  {
    // Forwards each button to the matching host action, passing the clicked view. Ids without a
    // case are ignored, and any exception is shown in the error dialog.
    try
    {
      switch (view.getId())
      {
        case R.id.finishTool:
          m_Host.commitTools(view);
          break;

        case R.id.undo:
          m_Host.undo(view);
          break;

        case R.id.redo:
          m_Host.redo(view);
          break;

        case R.id.markDrawing:
          m_Host.addMarker(view);
          break;

        case R.id.selectTool:
          m_Host.showToolPopup(view);
          break;
      }
    }
    catch (Throwable ex)
    {
      showError(ex);
    }
  }

}
