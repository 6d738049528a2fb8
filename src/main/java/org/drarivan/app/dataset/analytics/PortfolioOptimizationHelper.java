/*
 * Builds and runs a dialog that reweights a portfolio with one of six weighting models. Each model
 * is an OptimizationModel that carries its own parameter sets and turns CorrelationData into a
 * weight array. Choosing a model in the "P:M" field fires the shared Refresher, which repopulates
 * the dialog panel with the general settings followed by that model's parameters. Confirming calls
 * validateAndStart, which checks the name and amount, stores the amount and hands off to
 * runOptimization on a new thread. There the weights are applied either to the same portfolio or
 * to a newly created copy.
 */
package org.drarivan.app.dataset.analytics;

import android.view.View;

import time.DateRange;
import app.model.Identifier;
import app.params.Parameter;
import app.params.ParameterContainer;
import app.params.ParameterSet;
import app.pca.TimeSeriesStats;

import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.DoubleType;
import lib.drarivan.datastructure.datatype.StringType;
import lib.drarivan.datastructure.datatype.TimeType;
import lib.drarivan.math.float64.finance.portfolio.PortfolioWeights;
import lib.drarivan.platform.portfolio.DrawdownStatistics;
import lib.drarivan.platform.portfolio.Portfolio;
import lib.drarivan.platform.statistics.visualization.financial.PortfolioFinancials;
import lib.drarivan.platform.statistics.visualization.financial.PortfolioFinancials.CorrelationData;

import org.drarivan.app.AppSettings;
import org.drarivan.app.components.parameter.ParameterFactory;
import org.drarivan.app.components.parameter.ParameterPanel.ParameterDialogBuilder;
import org.drarivan.app.dataset.portfolio.PortfolioActions;
import org.drarivan.app.dataset.portfolio.PortfolioRepository;

public class PortfolioOptimizationHelper 
{
	/**
	 * Callback shared by the method field and by every model; the only implementation here is the
	 * lambda built in showOptimizationDialog, which rebuilds the form for the selected model.
	 */
	public static interface Refresher {
		public void refresh();
	}
	
	/**
	 * Base for the selectable models: each is a parameter container named "Model" whose sets are
	 * appended to the dialog form, and toString yields the display name.
	 */
	private abstract static class OptimizationModel extends ParameterContainer
	{
		public OptimizationModel(String name, String description, DateRange dateRange) 
		{
			super("Model");
			String from;
			String to;
			
			// Start and end fall back to "N/A" independently, so a range with a start but a null
			// end produces "... from <start day> to N/A."
			if (dateRange == null || dateRange.getStart() == null) {
				from = "N/A";
			} else {
				from = TimeType.dayFormat.format(dateRange.getStart());
			}
			
			if (dateRange == null || dateRange.getEnd() == null) {
				to = "N/A";
			} else {
				to = TimeType.dayFormat.format(dateRange.getEnd());
			}
			
			// The date sentence is appended only when a range object is given; CustomWeightsModel
			// passes null, so its description stays empty.
			if (dateRange != null)
				description += 
					" Model parameters are estimated based on historical data from " 
						+ from + " to " + to + ".";
			
			this.name = name;
			this.description = description;
		}
		
		protected String name;
		protected String description;
		/**
		 * Set to the shared refresher by showOptimizationDialog.
		 */
		protected Refresher listener;

		@Override
		public String toString() {
			return name;
		}
		
		/**
		 * The result is passed to applyWeights together with financials.getSecurityKeys(), so it
		 * is indexed the same way as those keys.
		 */
		public abstract double[] computeWeights(CorrelationData data);
	}
	
	private static class CustomWeightsModel extends OptimizationModel 
	{
		public CustomWeightsModel(double[] weights, String[] labels) 
		{
			super("Custom Weights", "", null);
			// The array is kept by reference and also handed to createWeightFields, whose
			// listeners write edits back into it, so computeWeights sees the values currently in
			// the form.
			this.weights = weights;
			
			// Setup the asset allocation section
			createWeightFields(this, "Weights (%)", labels, weights);
		}
		
		private double[] weights;
		
		/**
		 * Adds one double field per weight under section "W", keyed "W:W0", "W:W1" and so on,
		 * showing each weight times 100 rounded to one decimal (0.1234 shows as 12.3). labels must
		 * have at least weights.length entries. The disabled "W:S" total starts at 100 whatever
		 * the given weights are and changes only after a field edit.
		 */
		public static Parameter[] createWeightFields(ParameterContainer container, String title, String[] labels, double[] weights) 
		{
			Parameter weightFields[] = new Parameter[weights.length];
			container.setParameterName("W", title);
					
			for (int i = 0;i < weights.length;i ++) {
				final int u = i;
				double round = DoubleType.round(weights[u] * 100.0, 1);
				// The listener reads weightFields only when it fires, after the loop has filled
				// every slot.
				weightFields[u] = container.addParameter("W:W" + u, labels[u], DataTypes.doubleType, round, (parameter, oldValue, newValue) -> {
					updateTotal(weightFields, weights, container, parameter, oldValue, newValue);
				});
			}
			
			// Create the total weights element
			Parameter total = container.addParameter("W:S", "Total Weights", DataTypes.doubleType, 100);
			total.setEnabled(false);
			return weightFields;
		}

		private static void updateTotal(Parameter[] weightFields, double[] weights, ParameterContainer container, Parameter parameter,
				Object oldValue, Object newValue) 
		{
			// Sync from fields to array
			for (int u = 0;u < weightFields.length;u ++) {
				// Empty fields count as 0, and values are copied in the form's percent units, so
				// after an edit the shared array holds numbers such as 12.3 rather than the
				// fractions it started with.
				weights[u] = (weightFields[u].isNull() ? 0 : weightFields[u].getDouble());
			}
			
			// Update the total value
			Parameter total = container.getParameter("W:S");
			// The total is looked up by key and updated only if the "W:S" field exists.
			if (total != null) {
				total.setValue(DoubleType.round(TimeSeriesStats.sum(weights), 100));
			}
		}

		@Override
		public double[] computeWeights(CorrelationData data) 
		{
			// Uses the array as last edited in the form; any rescaling is left to
			// normalizeWeights.
			return DrawdownStatistics.normalizeWeights(weights);
		}
	}
	
	private static class NaiveRiskParityModel extends OptimizationModel 
	{
		public NaiveRiskParityModel(DateRange range) 
		{
			super("Naive Risk Parity", "In an inverse risk weighted portfolio, each asset is weighted in inverse proportion to its risk. The portfolio is mean-variance optimal, if assets have the same expected returns (independent of risk) and unknown correlations.", range);
		}
		
		/**
		 * Field initializers run after the OptimizationModel constructor, so the "P" setup section
		 * is added after name and description are set; setupLabel is only stored.
		 */
		String setupLabel = this.setParameterName("P", "Model Setup");
		String[] riskTypes = new String[] {"Volatility", "Value at Risk", "Expected Shortfall"};
		/**
		 * Choice among the three risk labels, defaulting to "Volatility"; computeWeights matches
		 * the field value against these same strings.
		 */
		Parameter riskTypeField = this.addParameter("P:M", "Risk Type", DataTypes.timeType, riskTypes[0], riskTypes);

		@Override
		public double[] computeWeights(CorrelationData data)
		{
			if (riskTypes[0].equals(riskTypeField.getValue())) {
				return PortfolioWeights.inverseWeights(data.stdDevs);
			} else if (riskTypes[1].equals(riskTypeField.getValue())) {
				double[] risks = new double[data.labels.length];				
				for (int i = 0;i < risks.length;i ++) {
					// Risk is the negated 5% percentile of each asset's raw series, so a 5th
					// percentile of -0.03 becomes a risk of 0.03. rawMatrix is indexed by label
					// position and needs at least labels.length rows.
					risks[i] = -DrawdownStatistics.percentileValue(data.rawMatrix[i], 0.05);
				}
				return PortfolioWeights.inverseWeights(risks);
			} else if (riskTypes[2].equals(riskTypeField.getValue())) {
				double[] risks = new double[data.labels.length];				
				for (int i = 0;i < risks.length;i ++) {
					// Same as the percentile branch, but each risk is the negated 5% expected
					// shortfall of the asset's series.
					risks[i] = -DrawdownStatistics.expectedShortfall(data.rawMatrix[i], 0.05);
				}
				return PortfolioWeights.inverseWeights(risks);
			}
			
			// Reached only when the field holds none of the three labels.
			throw new IllegalArgumentException("Invalid risk type.");
		}
	}
	
	private static class EqualRiskContributionModel extends OptimizationModel 
	{
		/**
		 * Shared with the weight fields created in the constructor, so form edits land here before
		 * computeWeights runs.
		 */
		private double[] riskBudget;

		public EqualRiskContributionModel(String[] assetLabels, DateRange range) 
		{
			super("Equal Risk Contribution", 
				"In an equal risk contribution portfolio, all assets contribute the same volatility to the portfolio."
				+ " The portfolio is mean-variance optimal, if all assets are expected to contribute equal marginal Sharpe ratios (relative to the equal risk contribution portfolio itself).",
					range);
			riskBudget = PortfolioWeights.equalWeights(assetLabels.length);
			
			// Add the allocation section
			CustomWeightsModel.createWeightFields(this, "Risk Budget (between 0% and 100%)", assetLabels, riskBudget);
		}
		
		@Override
		public double[] computeWeights(CorrelationData data)
		{
			// Absolute values are taken before normalizing, so an entry of -10 counts as a budget
			// of 10.
			double[] budget = DrawdownStatistics.normalizeWeights(TimeSeriesStats.absoluteValues(riskBudget));
			return PortfolioWeights.maxEntropyWeights(data.correlationMatrix, budget);
		}
	}
	
	private static class MinimumVarianceModel extends OptimizationModel 
	{
		public MinimumVarianceModel(DateRange range) 
		{
			super("Minimum-Variance", 
					"Minimum variance portfolio has the lowest volatility and the highest return for the given risk level."
					+ " The portfolio is mean-variance optimal, if assets have the same expected returns, differences in expected volatilies and heterogeneous correlations. ",
					range);
		}

		String setupLabel = this.setParameterName("P", "Model Setup");
		/**
		 * Defaults to false; computeWeights passes the negated value, so an unchecked box sends
		 * true to the optimizer.
		 */
		Parameter shortSellingField = this.addParameter("P:S", "Short-Selling Allowed", DataTypes.bigDecimalType, false);
		
		@Override
		public double[] computeWeights(CorrelationData data) 
		{
			return PortfolioWeights.minimumVariance(data.correlationMatrix, !shortSellingField.getBoolean());
		}
	}
	
	private static class MaximumDecorrelationModel extends OptimizationModel 
	{
		public MaximumDecorrelationModel(DateRange range) 
		{
			super("Maximum Decorrelation", 
				"Maximum decorrelation portfolio combines assets with the lowest average pair-wise correlation with regard to total portfolio volatility. "
				+ "The portfolio is mean-variance optimal, if assets have the same expected returns and volatility, but heterogeneous correlations.",
					range);
		}
		
		String setupLabel = this.setParameterName("P", "Model Setup");
		Parameter shortSellingField = this.addParameter("P:S", "Short-Selling Allowed", DataTypes.bigDecimalType, false);

		@Override
		public double[] computeWeights(CorrelationData data) 
		{
			// Same short-selling flag handling as the minimum-variance model, but delegates to
			// minimumVarianceFromData.
			return PortfolioWeights.minimumVarianceFromData(data.correlationMatrix, !shortSellingField.getBoolean());
		}
	}
	
	private static class MaximumDiversificationModel extends OptimizationModel 
	{
		public MaximumDiversificationModel(DateRange range) 
		{
			super("Maximum Diversification", "Maximum diversification portfolio is the portfolio with the highest diversification ratio. The portfolio is mean-variance optimal, if returns are directly proportional to volatility. ",
					range);
		}
		
		String setupLabel = this.setParameterName("P", "Model Setup");
		Parameter shortSellingField = this.addParameter("P:S", "Short-Selling Allowed", DataTypes.bigDecimalType, false);

		@Override
		public double[] computeWeights(CorrelationData data) 
		{
			// Same short-selling flag handling, delegating to tangencyWeights.
			return PortfolioWeights.tangencyWeights(data.correlationMatrix, !shortSellingField.getBoolean());
		}
	}
	
	/**
	 * Entry point: reports an error and returns when either input is null. The models are created
	 * fresh on each call, so their edits last only for this dialog.
	 */
	public static void showOptimizationDialog(PortfolioAnalyticsActivity activity, final PortfolioFinancials financials, final Portfolio portfolio) 
	{
		if (financials == null || portfolio == null) {
			activity.showErrorMessage(activity, "Error", "Unable to load portfolio data.");
			return;
		}
		
		final Identifier identifier = portfolio.getIdentifier();
		final DateRange dateRange = activity.getDateRange();
		// Order matters: methods[0] is the initial selection and its description is the first one
		// shown, and modelNames is filled in this same order.
		final OptimizationModel methods[] = new OptimizationModel[] {
			new CustomWeightsModel(financials.getGrossReturns(), financials.getNames()),
			new NaiveRiskParityModel(dateRange),
			new EqualRiskContributionModel(financials.getNames(), dateRange),
			new MinimumVarianceModel(dateRange),
			new MaximumDecorrelationModel(dateRange),
			new MaximumDiversificationModel(dateRange)
		};
		
		String currency = financials.getTitle();
		// Per-portfolio settings prefix; "-AMOUNT" is appended to remember the last investment
		// amount.
		final String OPTIMIZATION_PREFIX = "PORTFOLIO-" + identifier.toKey() + "-OPTIMIZATION";
		
		// Build the settings form
		ParameterContainer container = new ParameterContainer("Portfolio");
		container.setParameterName("P", "Asset Allocation Settings");

		Parameter nameField = container.addParameter("P:N", "Save Portfolio As", DataTypes.textType, identifier.getLabel());
		Parameter amountField = container.addParameter("P:A", "Investment Amount" + 
			(StringType.isBlank(currency) ? "" : " (" + currency + ")"), DataTypes.moneyType, 0);
		Parameter fullShares = container.addParameter("P:F", "Fractional Shares", DataTypes.bigDecimalType, true);
		// The field's value is the model object itself; updateWeights and runOptimization cast it
		// back to OptimizationModel.
		Parameter methodField = container.addParameter("P:M", "Weighting Method", DataTypes.timeType, methods[0], methods);
		
		// The rounded value is passed as the fallback for the stored key: values of 1000 or more
		// round to 0 decimals, smaller ones to 2. If anything here throws, the trace is printed
		// and the field keeps 0.
		try {
			// Auto-load the old value or set the default value and round off
			double value = financials.getLongRisk();
			amountField.setValue(AppSettings.getDouble(activity, 
				OPTIMIZATION_PREFIX + "-AMOUNT", DoubleType.round(value, value >= 1000 ? 0 : 2)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Prepare model list
		String modelNames[] = new String[methods.length];
		for (int i = 0;i < modelNames.length;i ++) 
		{
			// Descriptions are collected by index so they can be bound to their models.
			modelNames[i] = methods[i].description;
		}
		
		// Sets the first model's description up front, before any selection event has fired.
		methodField.getIdentifier().setDescription(modelNames[0]);
		ParameterFactory.bindModelSelection(methodField, methods, modelNames);
				
		// Create the dialog
		final ParameterDialogBuilder builder = new ParameterDialogBuilder(activity, 
			"Portfolio Optimization", "Start Optimization", "Close");
		builder.negativeClickListener = (v) -> onCloseClicked(builder, v);
		// Keeping the dialog open on confirm lets validation errors leave the form in place;
		// validateAndStart dismisses it itself once the checks pass.
		builder.dismissOnConfirm = false;
		
		// Perform the weight refresh
		final Refresher refresher = () -> updateWeights(methodField, container, builder);
		
		// Bind to all the methods
		for (int i = 0;i < methods.length;i ++) {
			methods[i].listener = refresher;
		}
		
		// Prepare to refresh
		methodField.addListener((p, oldValue, newValue) -> refreshOnChange(refresher, p, oldValue, newValue));
		
		// Bind the form
		builder.bind(container.getSets(), null, () -> validateAndStart(
			nameField, amountField, portfolio, activity, identifier,
			OPTIMIZATION_PREFIX, builder, methodField, financials, fullShares));
		
		// Show the initial form
		refresher.refresh();
		builder.dialog.show();
	}
	
	private static void onCloseClicked(ParameterDialogBuilder builder, View v) 
	{
		builder.dialog.dismiss();
	}

	/**
	 * Show the form together with the parameters of the selected model
	 */
	private static void updateWeights(Parameter methodField, ParameterContainer container, ParameterDialogBuilder builder) 
	{
		// The instanceof check also skips a null selection.
		if (methodField.getValue() instanceof OptimizationModel) 
		{
			OptimizationModel model = (OptimizationModel) methodField.getValue();
			
			// General settings come first, then the model's sets; the combined array is computed
			// now and populated later from the panel's message queue.
			ParameterSet[] sets = ParameterSet.concat(container.getSets(), model.getSets());
			builder.panel.post(() -> {
				showResults(builder, sets);
			});
		}
	}
	
	private static void showResults(ParameterDialogBuilder builder, ParameterSet[] sets)
	{
		builder.panel.populate(sets, null);
	}

	/**
	 * Trigger an automatic refresh process on changes to the weighting method
	 */
	private static void refreshOnChange(Refresher refresher,
			Parameter parameter, Object oldValue, Object newValue) 
	{
		refresher.refresh();
	}
	
	private static void validateAndStart(Parameter nameField, Parameter amountField,
			Portfolio portfolio, PortfolioAnalyticsActivity activity, Identifier identifier, 
			final String OPTIMIZATION_PREFIX, ParameterDialogBuilder builder, Parameter methodField,
			PortfolioFinancials financials, Parameter fullShares) 
	{
		// The name is kept as entered; comparisons against the identifier use its trimmed form.
		String portfolioName = nameField.getStringOrNull();
		double amount = (amountField.isNull() ? 0 : amountField.getDouble());
		// Only portfolios that don't track transactions may be overwritten in place.
		boolean adjustable = !portfolio.isTrackTransactions();
		
		// Checks run in order: blank name, then a name equal (ignoring case, after trimming) to
		// the id of a transaction-tracking portfolio, e.g. id "Growth" and name " growth ", then
		// an amount of zero or less.
		if (StringType.isBlank(portfolioName)) {
			activity.showErrorMessage(
				activity, "Error", "Portfolio name is required.");
			return;
		} else if (identifier.getId().equalsIgnoreCase(portfolioName.trim()) && !adjustable) 
		{
			activity.showErrorMessage(
				activity, "Error", "Positions cannot be adjusted in the transaction-based portfolio."
							 + " Please store the portfolio under a different name.");
			return;
		} else if (amount <= 0) 
		{
			activity.showErrorMessage(
				activity, "Error", "Investment amount must be greater than zero.");			
			return;
		} else 
		{
			// Save the amount as the default amount
			AppSettings.putDouble(activity, OPTIMIZATION_PREFIX + "-AMOUNT", amount);
			
			// Switch to loading state
			builder.dialog.dismiss();
			// The amount is saved only after every check passes, and the dialog is dismissed
			// before the loading state is shown.
			activity.setLoading(true);
			
			// Start a new thread
			Thread thread = new Thread(() -> {
				runOptimization(methodField, financials, activity, identifier, portfolioName, 
					adjustable, portfolio, amount, fullShares);
			});
			// The optimization runs off the calling thread; no reference to the thread is kept.
			thread.start();
		}
	}

	/**
	 * Runs on the worker thread; every path, including the early returns, clears the loading state
	 * in the finally block.
	 */
	private static void runOptimization(Parameter methodField, PortfolioFinancials financials,
		PortfolioAnalyticsActivity activity, Identifier identifier,
		String portfolioName, boolean adjustable, Portfolio portfolio, 
		double amount, Parameter fullShares) 
	{
		try 
		{
			// Obtain the model
			OptimizationModel model = (OptimizationModel) methodField.getValue();
			
			// Get the required return series
			CorrelationData data = financials.buildCorrelationData(true);
			// Validation failures throw and are reported by the outer catch.
			data.validate();
			
			// Compute the weights and save the portfolio
			if (model != null) 
			{
				double[] weights = model.computeWeights(data);
				
				// Same name means reweighting in place; validateAndStart already rejected this
				// case for non-adjustable portfolios.
				if (identifier.getId().equalsIgnoreCase(portfolioName.trim())) 
				{
					if (adjustable) 
					{
						portfolio.applyWeights(amount, financials.getSecurityKeys(),
							weights, fullShares.getBoolean());
						
						// Store the portfolio
						PortfolioRepository.saveAsync(portfolio, false, null);
						activity.setupContent();
					}
				} else 
				{
					try 
					{
						// Creates a copy under the new name; a null result returns without any
						// message, though loading is still cleared.
						Portfolio cloned = PortfolioActions.createPortfolio(
							activity, portfolio, portfolioName, true);
						
						if (cloned != null)
						{
							// Reset the copy of a transaction-based portfolio
							if (!adjustable) {
								// A copy of a transaction-based portfolio is reset before the new
								// weights are applied.
								cloned.reset(true);
							}
							
							// Apply the weights and store the cloned position
							cloned.applyWeights(amount, financials.getSecurityKeys(),
								weights, fullShares.getBoolean());
							// The copy is saved, then opened on tab 1.
							PortfolioRepository.saveAsync(cloned, false, null);
							
							// Open the cloned portfolio
							PortfolioAnalyticsActivity
								.startWithTab(activity, cloned.getIdentifier(), 1, false);	
						} else {
							return;
						}
					} catch (Exception e) {
						// The inner handler reports the error and returns, so the outer handler's
						// message is not shown as well.
						e.printStackTrace();
						activity.showErrorMessage(
							activity, "Error", "Unable to optimize portfolio: " + e.getMessage());
						return;
					}
				}

				// Report success
				activity.showMessage("Optimization Successful");
			} else {
				// Reached when the method field holds no model.
				activity.showErrorMessage(
					activity, "Error", "Invalid Method.");
			}
		} catch (Exception e) 
		{
			activity.showErrorMessage(
				activity, "Error", "Unable to optimize portfolio: " + e.getMessage());
			e.printStackTrace();
		} finally {
			activity.setLoading(false);
		}
	}	
}
