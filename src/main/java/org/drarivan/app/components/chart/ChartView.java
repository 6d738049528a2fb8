/*
 * Hosts a chart inside a layout inflated from chart_view. The view wraps a ChartCanvas and passes
 * canvas selection and update events on to a ChartToolbar, which exists only outside Overview
 * mode. Edit commands such as adding, removing, moving, undo and redo all go through the chart's
 * zoom handler, an UndoManager, so each change can be undone. The six-argument constructor builds
 * an UpdateListener and then starts a background thread that loads the chart. That thread posts
 * the result back through the handler, while the UpdateListener posts refreshes as dataset update
 * stages arrive.
 */
package org.drarivan.app.components.chart;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.chart.UndoManager;
import app.chart.layout.ItemStrip;
import app.chart.layout.LegendPanel;
import app.chart.layout.ChartPlot;
import app.drawing.StyledDrawing;
import app.model.Identifier;
import app.params.Parameter;
import app.params.ParameterListener;
import app.params.ParameterSet;
import app.params.ParameterSetProvider;
import chart.Chart;
import chart.edit.AxisSeriesRemoveAction;
import chart.edit.DrawingAddAction;
import chart.edit.DrawingRemoveAction;
import chart.edit.ScaleDetachAction;
import chart.edit.ScaleMoveAction;
import chart.edit.ScaleMoveAction.ScaleMoveMode;
import chart.edit.SeriesAddAction;
import chart.edit.SeriesRemoveAction;
import chart.model.ModelResult;
import charting.ChartElement;

import java.util.ArrayList;
import java.util.List;

import lib.drarivan.chart2d.charting.tools.ChartingTool;
import lib.drarivan.chart2d.charting.tools.CursorTool;
import lib.drarivan.chart2d.charting.tools.CursorTool.Selection;
import lib.drarivan.chart2d.components.axis.AxisComponent.AxisOwner;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.platform.statistics.visualization.Transform;
import lib.drarivan.platform.statistics.visualization.Transform.LogRateOfReturn;
import lib.drarivan.platform.statistics.visualization.Transform.NoTransform;
import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.chart.ChartCanvas.ChartCanvasListener;
import org.drarivan.app.components.parameter.ParameterPanel;
import org.drarivan.app.dataset.DatasetManager;
import org.drarivan.app.statistics.StatisticsUtils;
import org.drarivan.app.statistics.StatisticsUtils.SeriesProvider;

public class ChartView extends FrameLayout implements PopupMenu.OnMenuItemClickListener, 
ChartCanvasListener, SeriesProvider {
	
	public static enum ViewMode {
		Financial, Overview, Scientific
	}
	
	public static interface ChartListener {
		
		void onChartChanged(ChartView view);
		
	}

	/**
	 * Bridges DatasetManager callbacks to this view. Errors are shown against the root layout, and
	 * stage changes are posted to the chart view's handler, where zoomMode decides what extra
	 * adjustment follows a finished update.
	 */
	public static class UpdateListener implements DatasetManager.UpdateListener {
		
		public enum ZoomMode {
			None, ZoomOut, ZoomIn
		}
		
		/**
		 * With the default None, a finished update only refreshes the layout and applies neither
		 * the label size nor zoomOut.
		 */
		private ZoomMode zoomMode = ZoomMode.None;
		
		private View rootView;
		private ChartViewModel chartSource;
		private ChartView chartView;
		
		@Override
		public void onFailure(Exception e) {
			// A generic failure carries no identifier or request value, so both are passed as
			// null.
			onTaskError(null, null, e);
		}
		
		@Override
		public void onTaskError(Identifier identifier, String requestValue, 
				Exception e) {
			DatasetManager.showUpdateError(rootView, identifier, requestValue, e);
		}
		
		
		@Override
		public void onUpdateStart(Identifier identifier, String requestValue) {
		}
		
		
		@Override
		public void onStoreStart(Identifier identifier) {
		}
		
		
		@Override
		public void onStage(final DatasetManager.UpdateListener.Stage stage) {
			
			// Posting moves the chart work to the handler's thread, which is the thread that
			// constructed the ChartView.
			chartView.handler.post(new Runnable() {

				@Override
				public void run() {
					
					try {
						Chart chart = chartSource.getChart();
						
						// Only Stage.Start counts as loading; any other stage hides the progress
						// bar and, when a chart exists, refreshes it.
						boolean loading = stage == Stage.Start;
						chartView.setProgressBarIndeterminate(loading);
						
						if (!loading && chart!=null) {
							
							try {
								chart.refreshLayout();
								ModelResult result = chart.getModel().getResult();
								// A model result whose range starts at exactly 0.0 is reset and
								// the whole chart refreshed; an exception here is only printed, so
								// the zoom steps below still run.
								if (result!=null && result.getRange()!=null && result.getRange().getMin()==0.0) {
									result.reset();
									chart.refreshAll();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							if (zoomMode==ZoomMode.ZoomIn) {
								chartSource.applyLabelSize(rootView.getContext());
							}
							
							if (zoomMode==ZoomMode.ZoomOut) {
								chart.getModel().zoomOut();
							}
							
							// Refreshing the layout last makes the label size or zoom change above
							// visible.
							chart.refreshLayout();
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			});
		}
		
		
		@Override
		public void onUpdateEnd(Identifier identifier, String requestValue) {
		}

		
		@Override
		public void onStoreEnd(Identifier identifier) {
		}

		
		public void setZoomMode(ZoomMode zoomMode) {
			this.zoomMode = zoomMode;
		}


		/**
		 * Reads the chart view's root layout, so the view must already be inflated; in the
		 * six-argument constructor this holds because this(...) has run, but rootView stays null
		 * if inflation failed.
		 */
		public UpdateListener(ChartView chartView, ChartViewModel chartSource) {
					
			this.rootView = chartView.getRootLayout();
			this.chartSource = chartSource;
			this.chartView = chartView;
		}
		
	}
	
	public Handler handler;
	
	private ChartCanvas canvas;
	private FragmentManager fragmentManager;
	private View rootView;
	/**
	 * Holds only what addListener adds, ChartListener instances; setChart casts each element back,
	 * in registration order.
	 */
	private List listeners = new ArrayList<>();
	
	private StatisticsUtils.ResultListener statisticalModelListener;
	private UpdateListener updateListener ;
	
	private ProgressBar progressBar;
	private TextView statusBar;
	private ViewMode viewMode;
	
	private ChartToolbar menuListener;
	

	/**
	 * Without a fragment manager or result listener, createMenuPopup returns null, and no chart is
	 * loaded and no updateListener is created.
	 */
	public ChartView(Context context, ViewMode viewMode) {
		this(context, viewMode, null, null);
	}
	
	
	/**
	 * Clearing the background removes the placeholder drawable that the loading constructor set
	 * before the chart arrived.
	 */
	private void showChart(Chart chart) {
		setBackgroundResource(0);
		setChart(chart);
	}
	
	
	/**
	 * Runs on a background thread. A cached layout for a different identifier is dropped, and a
	 * fresh load happens only when no layout remains; otherwise the existing chart is kept and
	 * only reconnected to updateListener. For example, a layout cached for A with B requested is
	 * cleared, then load is called for B.
	 */
	private void loadChart(ChartViewModel chartSource, Identifier identifier, Context context, ViewMode viewMode) {
		
		Chart chart = chartSource.getChart();
		
		try {
			Identifier layoutID = chartSource.getLayout()!=null?
					chartSource.getLayout().getIdentifier():null;

			
			if (layoutID!=null && !layoutID.equals(identifier)) {
				chartSource.clearLayout();
			}
			
			if (chartSource.getLayout()==null) {
				chart = chartSource.load(context, viewMode==ViewMode.Overview, identifier, updateListener);
			} else {
				chartSource.setDatasetSource(updateListener);
			}

			
		} catch(Exception e) {
			e.printStackTrace();

		} finally {
			
			// The chart is shown on the UI thread even if loading failed.
			final Chart returnChart = chart;
			
			handler.post(new Runnable() {

				@Override
				public void run() {
					showChart(returnChart);
				}
			});
		}
	}
	
	private void showError(Throwable ex) {
		UiHelper.showErrorDialog(getContext(), "Error", ex);
	}
	
	
	@Override
	public void onObjectDeselected(Chart chart, Object target) {
		
		ChartToolbar listener = menuListener;
		if (listener!=null) {
			listener.onObjectDeselected(chart, target);
		}
	}


	@Override
	public void onChartEvent(final Chart chart, final StyledDrawing drawing, final ChartPlot plot) {

		try {
			// Offers every ScaleMoveMode with its label in a dialog. A choice runs a
			// ScaleMoveAction through the zoom handler, so the move is undoable, and any failure
			// is shown in an error dialog.
			ScaleMoveMode[] movements = ScaleMoveMode.values();
			UiHelper.showLabeledChoiceDialog(getContext(), "Move " + drawing.getLabel(),
					movements, ScaleMoveAction.actionLabels, false,
					new UiHelper.SelectionCallback() {

				@Override
				public void onSelected(Object[] result) {
					
					// Only a single selected mode is applied; any other result length does
					// nothing.
					if (result.length==1) {
						
						try {
							UndoManager scaleManager = chart.getZoomHandler();
							ScaleMoveMode mode = (ScaleMoveMode) result[0];
							scaleManager.doAction(new ScaleMoveAction(
									chart, plot, drawing, mode));
							
						} catch (Throwable e) {
							showError(e);
						}
					}
				}
			}).show();
			
		} catch (Throwable e) {
			showError(e);
		}
	}
	
	
	@Override
	public void onObjectSelected(Chart chart, Object target) {
		
		ChartToolbar listener = menuListener;
		if (listener!=null) {
			listener.onObjectSelected(chart, target);
		}
	}
	
	
	@Override
	public void onChartUpdated(Chart chart) {
		
		ChartToolbar listener = menuListener;
		if (listener!=null) {
			listener.onChartUpdated(chart);
		}
	}
	
	
	public void addListener(ChartListener listener) {
		listeners.add(listener);
	}
	

	public void addWindow(View view) {
		
		try {
			Chart chart = canvas.getChart();
			
			if (chart!=null) {
				// A new empty ChartPlot is added through SeriesAddAction on the undo manager, so
				// undo removes the window again.
				SeriesAddAction action = new SeriesAddAction(chart, new ChartPlot());
				chart.getZoomHandler().doAction(action);
			}
			
		} catch (Throwable e) {
			showError(e);
		}
	}
	
	
	public void showToolPopup(final View view) {
		
		try {
			
			if (canvas==null || canvas.getChart()==null) {
				return;
			}
			
			final Chart chart = canvas.getChart();
		
			// Works only with the cursor tool. It collects the parameter sets of the selected
			// target, adds the style sets when the selected element is a StyledDrawing, and skips
			// the popup when the combined array is null or empty.
			if (chart.getTool() instanceof CursorTool) {
				Selection selection = ((CursorTool) chart.getTool()).getSelection();
				ParameterSetProvider target = selection.getSelectedTarget();
				
				
				if (target!=null) {
					
					ParameterSet[] sets = target.getSets();
					
					if (selection.getSelectedElement() instanceof StyledDrawing) {
						StyledDrawing drawing = (StyledDrawing) selection.getSelectedElement();
						sets = ParameterSet.concat(sets, drawing.getStyle3().getSets());
					}
					
					if (sets!=null && sets.length!=0) {
						
						ParameterListener l = new ParameterListener() {

							@Override
							public void onValueChanged(Parameter parameter, Object oldValue, Object newValue) {
								// Any parameter edit in the popup redraws the chart layout at
								// once.
								chart.refreshLayout();
							}
						};
						
						PopupWindow popupwindow = new  ParameterPanel.ParameterPopupWindow(sets, view, l);
						
						// In landscape the popup is placed at the left edge, shifted right by the
						// toolbar's measured width; otherwise it drops down under the tapped view.
						if (isLandscape()) {
							popupwindow.showAtLocation(
									view, Gravity.LEFT, getToolBarLayout().getMeasuredWidth(), 0);
						} else {
							popupwindow.showAsDropDown(view);
						}
					}
				}
			}
			
			// Runs whenever a chart exists, even when no popup was shown.
			chart.refreshLayout();
			
		} catch (Throwable e) {
			showError(e);
		}
	}
	
	
	public void addMarker(View view) {
		
		try {
			if (canvas==null || canvas.getChart()==null) {
				return;
			}
			
			Chart chart = canvas.getChart();
			
			if (chart.getTool() instanceof CursorTool) {
				Selection selection = ((CursorTool) chart.getTool()).getSelection();
				if (selection.hasDrawing()) {
					// Re-adds the selected drawing through DrawingAddAction, so the addition can
					// be undone like the other edits.
					chart.getZoomHandler().doAction(new DrawingAddAction(chart, selection.getSelectedDrawing()));
				}
			}
			
		} catch (Throwable e) {
			showError(e);
		}		
	}
	
	
	public void commitTools(View view) {
		
		try {
			
			if (canvas==null || canvas.getChart()==null) {
				return;
			}
			
			Chart chart = canvas.getChart();
			ChartingTool tool = chart.getTool();
			
			// Each kind of selection is handled on its own, so one call can detach a point, remove
			// a drawing and remove an object together. Every step is a separate undoable action.
			if (tool instanceof CursorTool) {
				UndoManager undoHandler = chart.getZoomHandler();
				
				Selection selection = ((CursorTool) tool).getSelection();
				
				if (selection.hasPoint()) {
					undoHandler.doAction(new ScaleDetachAction(chart, selection.getSelectedPoint()));
				}
				
				if (selection.hasDrawing()) {
					undoHandler.doAction(new DrawingRemoveAction (chart, selection.getSelectedDrawing()));
				}
				
				if (selection.hasObject()) {
					ChartElement object = selection.getSelectedObject();
					
					// Strips and legend panels remove their owning series, while axis owners use
					// AxisSeriesRemoveAction; after each removal the selection is cleared so it no
					// longer points at a removed element.
					if (object instanceof ItemStrip) {
						undoHandler.doAction(new SeriesRemoveAction(chart, ((ItemStrip) object).getOwner()));
						selection.clear();
					}
					
					if (object instanceof LegendPanel) {
						undoHandler.doAction(new SeriesRemoveAction(chart, ((LegendPanel) object).getOwner()));
						selection.clear();
					}
					
					if (object instanceof AxisOwner) {
						undoHandler.doAction(new AxisSeriesRemoveAction(chart, (AxisOwner) object));
						selection.clear();
					}
				}
				
				// The toolbar is told that nothing is selected, so selection-based actions reset
				// after a commit.
				ChartToolbar l = menuListener;
				if (l!=null) {
					l.onObjectDeselected(chart, null);
				}
			}
		
			chart.refreshLayout();
			
		} catch (Throwable e) {
			showError(e);
		}		
	}
	
	
	public void undo(View view) {
		
		try {
			if (canvas==null || canvas.getChart()==null) {
				return;
			}
			
			UndoManager undoManager = canvas.getChart().getZoomHandler();
			
			// Checking canUndo and canRedo first turns an empty history into a no-op instead of a
			// call on the manager.
			if (undoManager.canUndo()) {
				undoManager.undo(true);
			}
			
		} catch (Throwable e) {
			showError(e);
		}
	}
	
    
    public void redo(View view) {
		
    	try {
			if (canvas==null || canvas.getChart()==null) {
				return;
			}
		
			UndoManager undoManager = canvas.getChart().getZoomHandler();
			
			if (undoManager.canRedo()) {
				undoManager.redo();
			}
			
		} catch (Throwable e) {
			showError(e);
		}
	}

    
    public UiHelper.PopupMenuHelper createMenuPopup(View webView, View locationButton) {
    	
    	// Returns null when either the fragment manager or the result listener is missing, which
    	// is always the case for the two-argument constructor.
    	if (fragmentManager==null || statisticalModelListener==null) {
    		return null;
    	}
    	
    	Transform defaultTransform = new NoTransform();
		// Financial and Overview modes analyse log rates of return; only Scientific mode uses the
		// untransformed values.
		return StatisticsUtils.createMenuWithSubmenus(webView, locationButton,
					this, getViewMode()!=ViewMode.Scientific? new LogRateOfReturn():defaultTransform, 
					fragmentManager, statisticalModelListener);
    }
	
	
	public boolean isLandscape() {
		// Landscape counts only on API level 23 (M) or later; on older devices this is always
		// false.
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
    			android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
	
    
	/**
	 * Treats displays with a diagonal of at least 6.5 inches as tablets.
	 */
	public boolean isTablet() {
		// Uses the real pixel size and the per-axis dpi. For example, 1080x2400 pixels at 400 dpi
		// gives 2.7 by 6.0 inches, a diagonal of about 6.58, so the device counts as a tablet.
		// Without a WindowManager, or on any exception, it also returns true.
		try {
			Point point = new Point();
			Object service = getContext().getSystemService(Context.WINDOW_SERVICE);
			if (!(service instanceof WindowManager)) return true;

			((WindowManager) service).getDefaultDisplay().getRealSize(point);

			DisplayMetrics metrics = getResources().getDisplayMetrics();

			double inchesX = (double) point.x / metrics.xdpi;
			double inchesY = (double) point.y / metrics.ydpi;

			return Math.sqrt(inchesX * inchesX + inchesY * inchesY) >= 6.5;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	
	/**
	 * The canvas takes the chart first, then the toolbar menu, the template button label ("N/A"
	 * for null) and each registered ChartListener are updated, in that order.
	 */
	public void setChart(Chart chart) {
		
		getCanvas().setChart(chart);
		
		onChartUpdated(chart); // to update menu
		getChartTemplateButton().setText(chart!=null?chart.getName():"N/A");
		
		for (Object obj : listeners) {
			((ChartListener) obj).onChartChanged(this);
		}
	}
	
	
	/**
	 * The layout is inflated without a parent and then added to this frame. The Handler binds to
	 * the looper of the constructing thread, and the canvas reports its events back to this view.
	 * Any exception is shown as an error dialog, which can leave later fields null.
	 */
	public ChartView(Context context, ViewMode viewMode, FragmentManager fm, StatisticsUtils.ResultListener listener) {
		super(context);
		
		try {
			LayoutInflater inflater = LayoutInflater.from(context);
			rootView = inflater.inflate(R.layout.chart_view, null, false);
			addView(rootView);
			
			canvas = new ChartCanvas(rootView.getContext(), this);		
			
			progressBar = rootView.findViewById(R.id.charting_progress);
			statusBar = rootView.findViewById(R.id.charting_statusbar);
			handler = new Handler();
			
			fragmentManager = fm;
			statisticalModelListener = listener;
			this.viewMode = viewMode;
			
			((FrameLayout) rootView.findViewById(R.id.charting_canvas)).addView(
					canvas, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			
			// In Overview mode there is no toolbar, so selection events are dropped and
			// getMenuPopupWindow throws.
			if (viewMode!=ViewMode.Overview) {
				menuListener = new ChartToolbar(this);
			}
			
		} catch(Exception e) {
			
			showError(e);
		}
	}
	
	
	public ChartView(Context context, ViewMode viewMode, FragmentManager fm, 
			StatisticsUtils.ResultListener listener, Identifier identifier, ChartViewModel source) {
	
		this(context, viewMode, fm, listener);
		
		setBackgroundResource(R.drawable.watchlist_item_background);
		
		// updateListener must exist before the thread starts, because loadChart passes it to the
		// view model.
		updateListener = new UpdateListener(this, source);
		 
		// Loading runs off the constructing thread, and loadChart posts the finished chart back
		// through handler.
		new Thread(() -> loadChart(source, identifier, context, viewMode)).start();
	}
	
	
	public ViewGroup getButtomLayout(){
		return (ViewGroup) rootView.findViewById(R.id.charting_bottomPlaceHolder);
	}


	public ChartCanvas getCanvas() {
		return canvas;
	}

	
	public TextView getChartTemplateButton() {
		return (TextView)rootView.findViewById(R.id.chart_tamplate_toggle);
	}
	
	
	public ViewGroup getChartTemplateToolbar() {
		return (ViewGroup)rootView.findViewById(R.id.chart_tamplate_selection);
	}
	
	
	public FragmentManager getFragmentManager() {
		return fragmentManager;
	}
	
	
	public TextView getIntervalButton() {
		return (TextView)rootView.findViewById(R.id.chart_interval_toggle);
	}
	
	
	public UiHelper.PopupMenuHelper getMenuPopupWindow() {
		
		// menuListener is null in Overview mode, and also when construction failed before it was
		// created.
		if (menuListener==null) {
			throw new IllegalArgumentException("Menu is not available in overview mode.");
		}
		
		return menuListener.getViewMenu();
	}
	
	
	public ProgressBar getProgressBar2() {
		return progressBar;
	}
	
	public View getRootLayout() {
		return rootView;
	}
	
	
	@Override
	public DataSeries[] getSeries() {
		return StatisticsUtils.extractSeries(canvas.getChart());
	}
	
	
	public StatisticsUtils.ResultListener getStatisticalModelListener() {
		return statisticalModelListener;
	}
	
	
	public TextView getStatusBar() {
		return statusBar;
	}
	
	
	public LinearLayout getToolBarLayout() {
		return (LinearLayout)rootView.findViewById(R.id.charting_controls);
	}

	
	public UpdateListener getUpdateListener() {
		return updateListener;
	}
	
	
	public ViewMode getViewMode() {
		return viewMode;
	}
	
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Returning false reports the menu item as unhandled.
		return false;
	}
	
	
	public void setProgressBarIndeterminate(boolean value) {
		// Posting to the progress bar's queue lets callers on any thread use this. True shows an
		// indeterminate bar, and false hides it with GONE.
		progressBar.post(new Runnable() {
			
			@Override
			public void run() {
				progressBar.setVisibility(value?VISIBLE:GONE);
				progressBar.setIndeterminate(value);
			}
		});
	}

	
}
