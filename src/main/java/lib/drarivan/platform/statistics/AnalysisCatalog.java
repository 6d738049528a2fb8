/*
 * Static initializers build ordered maps from a display label to the class that implements each
 * statistical analysis or model, run once when the class loads. The maps are grouped into
 * univariate, multivariate, bivariate and model sets, most with a section title string. Each map
 * is a LinkedHashMap, so iterating it yields labels in the order they were put.
 */
package lib.drarivan.platform.statistics;

import app.stats2.CointegrationAnalysis;
import app.stats2.CorrelationAnalysis;
import app.stats2.CrossCorrelogram;
import app.stats2.CrossPlotAnalysis;
import app.stats2.GrangerCausalityTest;
import app.stats2.PrincipalComponentAnalysis;

import app.stats3.BoxPlotChart;
import app.stats3.CorrelogramChart;
import app.stats3.EmpiricalDistributionChart;
import app.stats3.HistogramChart;
import app.stats3.KernelDensityPlot;
import app.stats3.QQPlot;
import app.stats3.SummaryStatistics;
import app.stats3.SymmetryPlot;
import app.stats3.UnitRootTest;

import stats.models.MultipleLinearRegression;
import stats.models.VectorAutoregression;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AnalysisCatalog {
	public static String univariateTitle = "Univariate Analysis";
	public static Map univariateAnalyses;
	static {
		// Assigning the field and the local alias at once fills the public map directly; the field
		// is not final, so other code may replace or change it.
		Map univariate = univariateAnalyses = new LinkedHashMap<>();
		univariate.put("Summary Statistics", SummaryStatistics.class);
		univariate.put("Histogram", HistogramChart.class);
		univariate.put("Kernel Density", KernelDensityPlot.class);
		univariate.put("Empirical Distribution", EmpiricalDistributionChart.class);
		univariate.put("Theoretical Q-Q Plot", QQPlot.class);
		univariate.put("Symmetry Plot", SymmetryPlot.class);
		univariate.put("Box Plot", BoxPlotChart.class);
		univariate.put("Correlogram", CorrelogramChart.class);
		univariate.put("Unit Root Test", UnitRootTest.class);
	}
	public static String multivariateTitle = "Multivariate Analysis";
	public static Map multivariateAnalyses;
	static {
		Map multi = multivariateAnalyses = new LinkedHashMap();
		multi.put("Cross Plot", CrossPlotAnalysis.class);
		multi.put("Cross Correlogram", CrossCorrelogram.class);
		multi.put("Correlation Analysis", CorrelationAnalysis.class);
		multi.put("Cointegration Analysis", CointegrationAnalysis.class);
		multi.put("Principal Component Analysis", PrincipalComponentAnalysis.class);
		multi.put("Granger Causality Test", GrangerCausalityTest.class);
	}

	/**
	 * The bivariate set has no title field; its three entries repeat multivariate labels mapped to
	 * the same classes.
	 */
	public static Map bivariateAnalyses;
	static {
		Map biv = bivariateAnalyses = new LinkedHashMap();
		biv.put("Cross Plot", CrossPlotAnalysis.class);
		biv.put("Cross Correlogram", CrossCorrelogram.class);
		biv.put("Granger Causality Test", GrangerCausalityTest.class);
	}

	public static String multivariateModelTitle = "Multivariate Model";
	public static Map modelAnalyses;
	static {
		Map models = modelAnalyses = new LinkedHashMap();
		models.put("Multiple Linear Regression", MultipleLinearRegression.class);
		// Keys must differ within a map, because a repeated put replaces the class but keeps the
		// first entry's position.
		models.put("Vector Autoregression (VAR)", VectorAutoregression.class);
	}
}
