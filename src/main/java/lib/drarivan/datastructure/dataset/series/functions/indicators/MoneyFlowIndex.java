/*
 * Computes the Money Flow Index from volume-weighted typical price. Each bar after the first files
 * its raw money flow as positive or negative by comparing typical price with the previous bar's.
 * Once a period of flows exists, the ratio of the summed positive flow to the summed negative flow
 * maps onto a 0 to 100 scale. onStep draws a midline at 50 and a background band between the buy
 * and sell zones.
 */
package lib.drarivan.datastructure.dataset.series.functions.indicators;

import lib.drarivan.datastructure.datatype.DataTypes;
import app.params.Parameter;
import lib.drarivan.datastructure.dataset.series.functions.AbstractFunction;
import lib.drarivan.datastructure.dataset.series.functions.OhlcvFunction;

public class MoneyFlowIndex extends OhlcvFunction {
	Parameter   	period    = addParameter("Period", DataTypes.shortType, 14);
  	Parameter   	buyZone   = addParameter("Buy Zone", DataTypes.doubleType, 20);
  	Parameter   	sellZone  = addParameter("Sell Zone", DataTypes.doubleType, 80);
   	FunctionSeries    mfi    		   = addWeightedVariableFunction("MFI", AbstractFunction.PlotStyle.Line, redColor, 1.0f);
   	FunctionSeries    positiveFlow     = getVariable("MF-P");
   	FunctionSeries    negativeFlow     = getVariable("MF-N");
    @Override
    protected void onStep() {
    		addValue(50.0);
    		// Both zones are read as integers, so the defaults give a band from 20 to 80.
    		addRange(buyZone.getInteger(), sellZone.getInteger());
    }
	@Override
	protected void calculate() {
		// Bar 0 has no previous typical price to compare with.
		if(0 == getCurrentIndex()) return;

		int rangeSize = period.getInteger();
		double pPrice = getTypicalPrice(1);
        double price  = getTypicalPrice(0);
		double rawMoneyFlow = getVolume() * price;

		// An unchanged typical price adds zero to both sides.
		setCurrentValue(positiveFlow, ((price > pPrice) ? rawMoneyFlow : 0));
   		setCurrentValue(negativeFlow, ((price < pPrice) ? rawMoneyFlow : 0));
   		// Waits until the index reaches the period, so the sums span a full window.
   		if(getCurrentIndex() < rangeSize) 	return;
   		
		double positiveMoneyFlow = sumOverLags(positiveFlow, rangeSize);
		double negativeMoneyFlow = sumOverLags(negativeFlow, rangeSize);
		// Example: positive 3000, negative 1000 gives a ratio of 3 and 100 - 25 = 75; zero
		// negative flow with positive flow gives 100.
		double moneyFlow = 100 - (100 / (1 + (positiveMoneyFlow / negativeMoneyFlow)));
		setCurrentValue(mfi, moneyFlow);
	}
	public MoneyFlowIndex() {
		super("MFI", "Money Flow Index", true);
	}
}
