/*
 * Checks the P/L summary that TradeReport writes into a StatisticsReport. The input is four closed
 * trades of ten units each at an exchange rate of 1: two winners and two losers. The first report
 * entry is a descriptive series. Each statistic is looked up by column name in the row "-".
 */
package app.performance;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import lib.drarivan.datastructure.dataset.series.DescriptiveSeries;
import lib.drarivan.platform.portfolio.processor.PortfolioReturnProcessor.TradeLot;
import lib.drarivan.platform.statistics.StatisticsChart;
import lib.drarivan.platform.statistics.visualization.StatisticsReport;

/** Trade report P/L statistics: profit factor, payoff ratio and expected payoff use the size of the losses. */
public class TradeReportTest {

    /**
     * A closed lot held ten days, bought at buy and sold at sell with both rates at 1, so its P/L
     * is 10 * (sell - buy).
     */
    private static TradeLot lot(int day, double buy, double sell) {
        TradeLot lot = new TradeLot();
        lot.buyDate = new Date(day * 86400000L);
        lot.sellDate = new Date((day + 10) * 86400000L);
        lot.buyPrice = buy;
        lot.sellPrice = sell;
        lot.buyExchange = 1;
        lot.sellExchange = 1;
        lot.size = 10;
        lot.closed = true;
        return lot;
    }

    @Test
    public void profitFactorPayoffAndExpectedPayoff() {
        List<TradeLot> trades = new ArrayList<>();
        trades.add(lot(0, 100, 120));  // +200
        trades.add(lot(1, 100, 110));  // +100
        trades.add(lot(2, 100, 95));   // -50
        trades.add(lot(3, 100, 90));   // -100
        StatisticsReport report = new StatisticsReport("Trades");
        TradeReport.writeSummary(report, "USD", new TradeReport.TradeSeries(trades, "USD", true, false), false);

        // Expected Payoff is compared as text formatted by the same helper and currency, so the
        // check only tests the value 37.5.
        DescriptiveSeries pl = (DescriptiveSeries) ((StatisticsReport.SeriesEntry) report.getEntries().get(0)).getSeries();
        // profit 300, loss 150: factor 2; average win 150, average loss 75: payoff 2
        assertEquals(2.0, pl.getDoubleValue("-", pl.findColumn("Profit Factor")), 1e-9);
        assertEquals(2.0, pl.getDoubleValue("-", pl.findColumn("Payoff Ratio")), 1e-9);
        // expectancy: 0.5 * 150 - 0.5 * 75 = 37.5
        assertEquals(StatisticsChart.formatValueOptions(37.5, "USD", true), pl.getValue("-", pl.findColumn("Expected Payoff")));
    }
}
