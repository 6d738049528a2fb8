/*
 * Holds mutable static defaults for chart styling, plus lists of classes from which scales,
 * drawings, renderers, series and regressions are offered, and factories that turn those lists or
 * names into objects. wrapTools turns a list of drawing classes into tool objects. renderersFor
 * picks the renderer choices that fit a dataset's type, and rendererByName maps a stored name to a
 * new renderer. Every field is public, static and non-final, so any caller can replace one and
 * every later reader sees the change. The arrays are shared, so changing an element changes it for
 * every user.
 */
package app.chart;

import app.chart2.ChartSeries;
import app.chart2.SeriesBase;
import app.drawings.FibonacciArcDrawing;
import app.drawings.FibonacciFanDrawing;
import app.drawings.FibonacciLevelsDrawing;
import app.drawings.FibonacciRetracementDrawing;
import app.drawings.FibonacciTimeExtensionDrawing;
import app.drawings.FibonacciTimeZonesDrawing;
import app.drawings.FibonacciTrendChannelDrawing;
import app.drawings.FibonacciTrendGrid;
import app.drawings.GannFan;
import app.drawings.Ruler;
import app.drawings.SpeedResistanceFan;
import app.style.Color2;
import app.style.Font;
import app.style.Stroke;
import chart.curve.CurveSeries;
import rangeplot.LabelledDataset;
import chart.dataset.LabelledSeries;
import rangeplot.OhlcDataset;
import chart.dataset.OhlcSeries;
import boxplot.BoxDataset;
import chart.distribution.DistributionSeries;
import chart.finance.CandleRenderers;
import chart.finance.DistributionRenderer;
import chart.finance.HighlightRenderer;
import chart.finance.LabelRenderer;
import chart.finance.MarkerRenderer;
import chart.finance.TextRenderer;
import chart.renderer.PlotRenderer;
import chart.renderer.AreaRenderer;
import chart.renderer.BarRenderer;
import chart.renderer.DotRenderer;
import chart.renderer.LineRenderer;
import chart.renderer.SpikeRenderer;
import chart.renderer.StepRenderer;
import chart.scatter.ScatterSeries;
import chart.series.SeriesData;
import graph.scale.ContinuousScale;
import graph.scale.DiscreteScale;
import graphics.palette.ColorPalette;
import lib.drarivan.chart2d.drawings.patterns.AbcdPattern;
import lib.drarivan.chart2d.drawings.patterns.CypherPattern;
import lib.drarivan.chart2d.drawings.patterns.ElliottCorrectionWave;
import lib.drarivan.chart2d.drawings.patterns.ElliottImpulseWave;
import lib.drarivan.chart2d.drawings.patterns.HeadAndShouldersPattern;
import lib.drarivan.chart2d.drawings.patterns.ThreeDrivesPattern;
import lib.drarivan.chart2d.drawings.patterns.TrianglePattern;
import lib.drarivan.chart2d.drawings.patterns.WedgePattern;
import lib.drarivan.chart2d.drawings.patterns.XabcdPattern;
import plot.function.Function2DRenderer;

public final class ChartDefaults {

    /**
     * The three base colors and the secondary color start as separate objects with the same gray
     * value, so assigning a new value to one leaves the others as they are.
     */
    public static Color2  defaultColorA = new Color2(150, 150, 150);
    public static Color2  defaultColorB = new Color2(150, 150, 150);
    public static Color2  defaultColorC = new Color2(150, 150, 150);
    public static Color2  defaultSecondaryColor = new Color2(150, 150, 150);
    public static Stroke defaultPointStyle = new Stroke(1f);
    public static Font defaultLineStyle = Font.createDefault();
    public static int defaultWidth = 32;
    public static int defaultHeight = 64;
    /**
     * The first entry is the object defaultColorC held when the class was initialized; assigning a
     * new color to defaultColorC later leaves this entry on the old object. The last three entries
     * are grays stepping by 64, from dark to light.
     */
    public static Color2 [] defaultPalette = {
        defaultColorC,
        Color2.BLACK,
        Color2.WHITE,
        ColorPalette.RED,
        ColorPalette.BLUE,
        ColorPalette.GREEN,
        ColorPalette.YELLOW,
        ColorPalette.MAGENTA,
        ColorPalette.CYAN,
         new Color2(64, 64, 64),
         new Color2(128, 128, 128),
         new Color2(192, 192, 192),
    };

    /**
     * Scale types offered for an axis: each continuous scale is listed next to its inverted
     * variant, and the discrete scale comes last.
     */
    public static Class[] toolClasses = {
    	ContinuousScale.LinearScale.class, ContinuousScale.InvertedLinearScale.class,
    	ContinuousScale.LogScale.class, ContinuousScale.LogScale.InvertedLogScale.class,
    	ContinuousScale.Log10Scale.class, ContinuousScale.Log10Scale.InvertedLog10Scale.class,
    	ContinuousScale.LogPhiScale.class, ContinuousScale.LogPhiScale.InvertedLogPhiScale.class,
        DiscreteScale.class
    };
    /**
     * Pattern drawing classes; when passed to wrapTools, each entry that is a PolylineDrawing gets
     * a MultiPointTool and every other entry a DrawingTool, in this order.
     */
    public static Class[] patternClasses = {
    	lib.drarivan.chart2d.drawings.patterns.LinePattern.class,
    	lib.drarivan.chart2d.drawings.patterns.HLinePattern.class,
    	lib.drarivan.chart2d.drawings.patterns.VLinePattern.class,
    	lib.drarivan.chart2d.drawings.patterns.SemiLogLinePattern.class,
    	lib.drarivan.chart2d.drawings.patterns.MultiLinePattern.class,
    	lib.drarivan.chart2d.drawings.patterns.RectanglePattern.class,
    	lib.drarivan.chart2d.drawings.patterns.ArcPattern.class,
    	lib.drarivan.chart2d.drawings.patterns.TextPattern.class,
    	ElliottImpulseWave.class,
    	ThreeDrivesPattern.class,
    	CypherPattern.class,
    	XabcdPattern.class,
    	ElliottCorrectionWave.class,
    	TrianglePattern.class,
    	AbcdPattern.class,
    	WedgePattern.class,
    	HeadAndShouldersPattern.class,
    };
    /**
     * The same six basic renderers, in the same order, that renderersFor returns for plain
     * ChartSeries data, all of which rendererByName can also build by name.
     */
    public static Class[] renderClasses = {
        LineRenderer.class, AreaRenderer.class, BarRenderer.class, SpikeRenderer.class, DotRenderer.class, StepRenderer.class,
    };
    /**
     * Each of these renderers appears in the OHLC, labelled or box list of renderersFor rather
     * than in the plain series list.
     */
    public static Class[] pairedClasses = {
    	LabelRenderer.class, TextRenderer.class, CandleRenderers.ChartTool.class, CandleRenderers.ChartToolAlt.class,
    	HighlightRenderer.class, DistributionRenderer.class,
    };
    /**
     * Both candle tools, which are also listed in pairedClasses.
     */
    public static Class[] regionClasses = {
    	CandleRenderers.ChartTool.class, CandleRenderers.ChartToolAlt.class
    };
    public static Class[] dotClasses = {
    	Function2DRenderer.class
    };
    /**
     * Series wrapper classes; SeriesBase is the one SeriesBuilder.addSeries uses for data that is
     * neither OHLC nor labelled.
     */
    public static Class[] drawingClasses = {
		SeriesBase.class,
		LabelledSeries.class,
		CurveSeries.class,
		OhlcSeries.class,
		DistributionSeries.class,
		ScatterSeries.class,
    };

    /**
     * Regression drawing types: five function-based fits nested in FunctionRegression, then the
     * polynomial and kernel fits.
     */
    public static Class[] regressionClasses = {
            lib.drarivan.chart2d.drawings.statistic.regression.FunctionRegression.LinearRegression.class,
            lib.drarivan.chart2d.drawings.statistic.regression.FunctionRegression.ExponentialRegression.class,
            lib.drarivan.chart2d.drawings.statistic.regression.FunctionRegression.PotentialRegression.class,
            lib.drarivan.chart2d.drawings.statistic.regression.FunctionRegression.LogarithmicRegression.class,
            lib.drarivan.chart2d.drawings.statistic.regression.FunctionRegression.HyperbolicRegression.class,
            lib.drarivan.chart2d.drawings.statistic.regression.PolynomialRegression.class,
            lib.drarivan.chart2d.drawings.statistic.regression.KernelRegression.class,
    };
    /**
     * Fibonacci, Gann, speed-resistance and ruler drawings, kept apart from toolClasses, which
     * holds only scales.
     */
    public static Class[] toolClassesExtra = {
    	FibonacciRetracementDrawing.class,
    	FibonacciTimeExtensionDrawing.class,
    	FibonacciTimeZonesDrawing.class,
    	FibonacciLevelsDrawing.class,
    	FibonacciTrendChannelDrawing.class,
    	FibonacciTrendGrid.class,
        FibonacciArcDrawing.class,
        FibonacciFanDrawing.class,
        GannFan.class,
        SpeedResistanceFan.class,
        Ruler.class,
    };

	/**
	 * Builds one tool per class and keeps the input's length and order, so tools[i] wraps
	 * iconTypes[i]. Classes assignable to PolylineDrawing get a MultiPointTool, all others a
	 * DrawingTool. An empty array yields an empty array, and a null element makes isAssignableFrom
	 * throw NullPointerException.
	 */
	public static lib.drarivan.chart2d.charting.tools.ChartingTool[] wrapTools(final Class[] iconTypes) {
		lib.drarivan.chart2d.charting.tools.ChartingTool[] tools = new lib.drarivan.chart2d.charting.tools.ChartingTool[iconTypes.length];

		for (int i=0; i<iconTypes.length; i++) {
			if(lib.drarivan.chart2d.drawings.PolylineDrawing.class.isAssignableFrom(iconTypes[i])) {
				tools[i] = new lib.drarivan.chart2d.charting.tools.MultiPointTool(iconTypes[i]);
			}
			else {
				tools[i] = new lib.drarivan.chart2d.charting.tools.DrawingTool(iconTypes[i]);
			}
		}

		return tools;
	}

    /**
     * Chooses the renderer set by testing OhlcDataset, LabelledDataset, BoxDataset and ChartSeries
     * in that order, so a dataset that is both OHLC and labelled gets the OHLC set. Each call
     * builds new renderer instances, so a caller can configure them without affecting other
     * callers.
     */
    public static PlotRenderer [] renderersFor(final SeriesData data) {
    	PlotRenderer[] renderers;

    	if (data instanceof OhlcDataset) {
                // OHLC data gets the six basic renderers plus both candle tools, eight in all.
                renderers = new PlotRenderer[] {
                          new LineRenderer(),
                          new AreaRenderer(),
                          new BarRenderer(),
                          new SpikeRenderer(),
                          new DotRenderer(),
                          new StepRenderer(),

                          new CandleRenderers.ChartTool(),
                          new CandleRenderers.ChartToolAlt(),
                      };
    	}
    	else if (data instanceof LabelledDataset) {
            // Labelled data gets nine renderers: compared with the basic set it has no bar
            // renderer but adds marker, label, text and highlight renderers.
            renderers = new PlotRenderer[] {
                      new LineRenderer(),
                      new AreaRenderer(),
                      new MarkerRenderer(),
                      new LabelRenderer(),
                      new SpikeRenderer(),
                      new DotRenderer(),
                      new StepRenderer(),
                      new TextRenderer(),
                      new HighlightRenderer(),
            };
    	}
    	else if (data instanceof BoxDataset) {
            // Box data can only be drawn as a distribution.
            renderers = new PlotRenderer[] {
                      new DistributionRenderer(),
            };
    	}
    	else if (data instanceof ChartSeries) {
            renderers = new PlotRenderer[] {
                      new LineRenderer(),
                      new AreaRenderer(),
                      new BarRenderer(),
                      new SpikeRenderer(),
                      new DotRenderer(),
                      new StepRenderer(),
            };
    	}
    	else {
            // Any other type gets an empty array rather than null, so callers can loop over the
            // result without a null check.
            renderers = new PlotRenderer[] {
                  };
    	}

        return renderers;
    }

    /**
     * Names match regardless of case, so "line", "LINE" and "Line" all give a LineRenderer, and an
     * unrecognised name also falls back to a LineRenderer instead of failing. A null name throws
     * NullPointerException at the first comparison. Each call returns a new renderer.
     */
    public static PlotRenderer rendererByName(final String rendererName) {
        if (rendererName.equalsIgnoreCase("Line")) {
          return new LineRenderer();
        } else if (rendererName.equalsIgnoreCase("Bar")) {
          return new BarRenderer();
        } else if (rendererName.equalsIgnoreCase("Spike")) {
          return new SpikeRenderer();
       } else if (rendererName.equalsIgnoreCase("Dot")) {
          return new DotRenderer();
        } else if (rendererName.equalsIgnoreCase("Area")) {
          return new AreaRenderer();
        } else if (rendererName.equalsIgnoreCase("Step")) {
          return new StepRenderer();
        } else if (rendererName.equalsIgnoreCase(CandleRenderers.ChartTool.NAME)) {
        	return new CandleRenderers.ChartTool();
        } else if (rendererName.equalsIgnoreCase("Bar")) {
        	return new BarRenderer();
        }
        else {
          return new LineRenderer();
        }
      }
}
