// Stand-in (stubs/): the Yahoo quoteSummary answers of the local stand-in server (StandInServer): key statistics,
// the annual and quarterly income statement, balance sheet and cash flow, and the quarterly earnings of a stock.
// Each figure is computed from the stock's row in securities.csv and its price series (Market.price): sales follow
// the market value at the period's end; the other items, and the EPS estimate's deviation from the actual EPS, are
// shares that come from the symbol. Not part of the app.
package org.drarivan.standin;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Fundamentals {

    /** Shares outstanding of a symbol (the quote's market cap is last price times these). */
    static long shares(String symbol) {
        return ((Market.hash(symbol) & 0xfff) + 100) * 10_000_000L;
    }

    final String symbol;
    final Map<String, String> sec;
    final int h;

    Fundamentals(Map<String, String> sec) {
        this.sec = sec;
        this.symbol = sec.get("symbol");
        this.h = Market.hash(symbol);
    }

    /** Share of the symbol's hash bits at shift, scaled into [from, to). */
    double ratio(int shift, double from, double to) {
        return from + ((h >>> shift) & 0xff) / 256.0 * (to - from);
    }

    /** Ends of the last four completed periods of months (12 or 3) before today, oldest first. */
    static List<LocalDate> periodEnds(int months, LocalDate today) {
        LocalDate end = LocalDate.of(today.getYear(), 1, 1).minusDays(1);
        if (months == 3) {
            end = today.withDayOfMonth(1).minusMonths((today.getMonthValue() - 1) % 3).minusDays(1);
        }
        List<LocalDate> ends = new ArrayList<>();
        for (int i = 3; i >= 0; i--) {
            ends.add(end.plusDays(1).minusMonths((long) months * i).minusDays(1));
        }
        return ends;
    }

    /** Revenue of a period of months ending at end: the market value then over the price/sales ratio. */
    double revenue(LocalDate end, int months) {
        double price = Market.price(symbol, Market.number(sec, "price"), end.atStartOfDay(ZoneOffset.UTC).toEpochSecond());
        return Math.round(price * shares(symbol) / ratio(0, 2, 9) * months / 12);
    }

    /** Fills one statement row of the given module (income, balance or cash flow) for a period. */
    void statement(String module, ObjectNode o, LocalDate end, int months) {
        double revenue = revenue(end, months);
        double cost = Math.round(revenue * ratio(8, 0.35, 0.65));
        double research = Math.round(revenue * 0.08), admin = Math.round(revenue * 0.12);
        double operating = revenue - cost - research - admin;
        double interest = -Math.round(revenue * 0.01);
        double beforeTax = operating + interest;
        double tax = Math.round(beforeTax * 0.21);
        double net = beforeTax - tax;
        double assets = Math.round(revenue * 12 / months * 1.5);
        double cash = Math.round(assets * 0.1), investments = Math.round(assets * 0.05);
        double receivables = Math.round(assets * 0.1), inventory = Math.round(assets * 0.05);
        double current = cash + investments + receivables + inventory;
        double payable = Math.round(assets * 0.08), currentLiab = Math.round(assets * 0.2);
        double debt = Math.round(assets * ratio(16, 0.1, 0.4));
        double equity = assets - currentLiab - debt;
        double depreciation = Math.round((assets - current) * 0.05 * months / 12);
        double capex = -Math.round(depreciation * 1.2);
        double dividends = -Math.round(Market.number(sec, "dividend") * shares(symbol) * months / 3);
        o.put("endDate", end.atStartOfDay(ZoneOffset.UTC).toEpochSecond());
        switch (module) {
            case "income":
                o.put("totalRevenue", revenue); o.put("costOfRevenue", cost); o.put("grossProfit", revenue - cost);
                o.put("researchDevelopment", research); o.put("sellingGeneralAdministrative", admin);
                o.put("totalOperatingExpenses", research + admin); o.put("operatingIncome", operating);
                o.put("ebit", operating); o.put("interestExpense", interest); o.put("incomeBeforeTax", beforeTax);
                o.put("incomeTaxExpense", tax); o.put("netIncomeFromContinuingOps", net); o.put("netIncome", net);
                o.put("netIncomeApplicableToCommonShares", net);
                break;
            case "balance":
                o.put("cash", cash); o.put("shortTermInvestments", investments); o.put("netReceivables", receivables);
                o.put("inventory", inventory); o.put("totalCurrentAssets", current);
                o.put("propertyPlantEquipment", assets - current); o.put("totalAssets", assets);
                o.put("accountsPayable", payable); o.put("totalCurrentLiabilities", currentLiab);
                o.put("longTermDebt", debt); o.put("totalLiab", currentLiab + debt);
                o.put("commonStock", Math.round(equity * 0.3)); o.put("retainedEarnings", equity - Math.round(equity * 0.3));
                o.put("totalStockholderEquity", equity);
                break;
            default:
                o.put("netIncome", net); o.put("depreciation", depreciation);
                o.put("totalCashFromOperatingActivities", net + depreciation); o.put("capitalExpenditures", capex);
                o.put("totalCashflowsFromInvestingActivities", capex); o.put("dividendsPaid", dividends);
                o.put("totalCashFromFinancingActivities", dividends);
                o.put("changeInCash", net + depreciation + capex + dividends);
        }
    }

    /** The quoteSummary result object with each asked module (comma-separated) that a stock has. */
    ObjectNode summary(String modules, LocalDate today, double lastPrice) {
        ObjectNode result = StandInServer.JSON.createObjectNode();
        for (String module : modules.split(",")) {
            boolean quarterly = module.endsWith("Quarterly");
            int months = quarterly ? 3 : 12;
            String base = quarterly ? module.substring(0, module.length() - "Quarterly".length()) : module;
            String list = base.equals("incomeStatementHistory") ? "incomeStatementHistory"
                    : base.equals("balanceSheetHistory") ? "balanceSheetStatements"
                    : base.equals("cashflowStatementHistory") ? "cashflowStatements" : null;
            if (list != null) {
                ArrayNode rows = result.putObject(module).putArray(list);
                for (LocalDate end : periodEnds(months, today)) {
                    statement(list.startsWith("income") ? "income" : list.startsWith("balance") ? "balance" : "cash", rows.addObject(), end, months);
                }
            } else if (module.equals("earningsHistory")) {
                ArrayNode rows = result.putObject(module).putArray("history");
                for (LocalDate end : periodEnds(3, today)) {
                    ObjectNode q = StandInServer.JSON.createObjectNode();
                    statement("income", q, end, 3);
                    double eps = Market.round(q.get("netIncome").asDouble() / shares(symbol));
                    rows.addObject().put("quarter", q.get("endDate").asLong()).put("epsActual", eps)
                            .put("epsEstimate", Market.round(eps * ratio(24, 0.9, 1.1)));
                }
            } else if (module.equals("defaultKeyStatistics")) {
                ObjectNode stats = result.putObject(module);
                double eps = 0;
                for (LocalDate end : periodEnds(3, today)) {
                    ObjectNode q = StandInServer.JSON.createObjectNode();
                    statement("income", q, end, 3);
                    eps += q.get("netIncome").asDouble();
                }
                ObjectNode balance = StandInServer.JSON.createObjectNode();
                List<LocalDate> quarters = periodEnds(3, today);
                statement("balance", balance, quarters.get(3), 3);
                double equity = balance.get("totalStockholderEquity").asDouble();
                long shares = shares(symbol);
                stats.put("sharesOutstanding", shares);
                stats.put("enterpriseValue", Math.round(lastPrice * shares + balance.get("longTermDebt").asDouble() - balance.get("cash").asDouble()));
                stats.put("trailingEps", Market.round(eps / shares));
                stats.put("bookValue", Market.round(equity / shares));
                stats.put("priceToBook", Market.round(lastPrice / (equity / shares)));
                double revenue = 0;
                for (LocalDate end : quarters) revenue += revenue(end, 3);
                stats.put("profitMargins", Market.round(eps / revenue));
            }
        }
        return result;
    }
}
