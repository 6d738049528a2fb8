/*
 * Holds financial report rows keyed by a report date and exposes them to charts through the
 * app.chart2.TimeSeries interface. The nested classes are catalogs of Column constants for each
 * statement, with arrays that group them. Derived columns are never stored: containsColumn reports
 * them as present, and getValue hands them to DerivedField.evaluate. evaluate reads its operands
 * from the same series and can recurse through other derived columns. ShiftedSeries wraps one
 * column of a TimeSeries and yields either its plain numeric values or the percentage change
 * between neighbouring rows.
 */
package lib.drarivan.datastructure.dataset.series;

import app.model.Identifier;
import app.params.Parameter;
import app.params.ParameterSet;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import lib.drarivan.datastructure.datatype.DataType;
import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.dataset.table.Column;
import lib.drarivan.datastructure.dataset.table.ColumnTable;

public class FinancialsSeries extends TimeSeries implements app.chart2.TimeSeries {
    /**
     * Column handles that the constructor fills from COLUMNS, whose only entry is REPORT_DATE;
     * getDate reads index 0 of this array to get each row's report date.
     */
    private ColumnTable.ColumnHandle[] groups;

    /**
     * A typed null, passed as the default value of the date columns in Dividends and Splits.
     */
    public static final Date NULL_DATE = null;
    /**
     * The time key column; the constructor passes it to the TimeSeries super constructor together
     * with COLUMNS.
     */
    public static final Column REPORT_DATE = new Column("REPORT_DATE", DataTypes.dateType, null, "Report Date");

    /**
     * Any DerivedField counts as contained, even when its operands are absent, because derived
     * columns have no storage to look up; the operand check happens later inside evaluate. As a
     * result, ShiftedSeries.length over a derived column returns the full row count.
     */
    @Override
    public boolean containsColumn(Column column) {
        if (column instanceof DerivedField)
            return true;
        return super.containsColumn(column);
    }

    /**
     * Stored columns the constructor registers; only the report date is listed here, and no
     * statement columns are added by the shown code.
     */
    public static final Column[] COLUMNS = new Column[]{REPORT_DATE};

    @Override
    public String getTypeName() {
        return "FINANCIALS-SERIES";
    }

    /**
     * Derived columns are computed per row on every call, so their values are never cached and
     * they always reflect the current operand values.
     */
    @Override
    public Object getValue(Column column, int row) {
        if (column instanceof DerivedField)
            return ((DerivedField)column).evaluate(this, row);
        return super.getValue(column, row);
    }

    /**
     * A column with no backing storage whose value for a row is computed from other columns of the
     * series passed to evaluate.
     */
    public static abstract class DerivedField extends Column {
        public DerivedField(String name, DataType type, Object defaultValue, String label) {
            super(name, type, defaultValue, label);
        }
        /**
         * Receives the series rather than this FinancialsSeries, so an implementation may read
         * stored columns or call evaluate on other derived columns.
         */
        abstract public Object evaluate(TimeSeries timeSeries, int row);
    }

    /**
     * Combines two operand columns, each stored or derived, with one arithmetic operation; numeric
     * results are returned as boxed doubles whatever DataType the field declares.
     */
    public static class ArithmeticField extends DerivedField {
        public enum Operation { Add, Subtract, Multiply, Divide }
        /**
         * Operand references are kept as given, so a derived field can be an operand of another
         * field, as EPS_SURPRISE_REL does.
         */
        private Column leftOperand;
        private Column rightOperand;
        private Operation operation;

        @Override
        public Object evaluate(TimeSeries timeSeries, int row) {
            // Derived operands are evaluated recursively, plain ones must exist in the series
            boolean fromLeft = leftOperand instanceof DerivedField;
            boolean fromRight = rightOperand instanceof DerivedField;
            // A stored operand that the series lacks makes the whole field fall back to its own
            // getValue(); derived operands skip this check and apply it themselves when evaluated.
            if (!fromLeft && !timeSeries.containsColumn(leftOperand))
                return getValue();
            if (!fromRight && !timeSeries.containsColumn(rightOperand))
                return getValue();

            // For a derived operand, this recursion is where a missing column deeper in the chain
            // turns into that operand's fallback value.
            Object left = fromLeft ?
                    ((DerivedField)leftOperand).evaluate(timeSeries, row) :
                    timeSeries.getValue(leftOperand, row);

            Object right = fromRight ?
                    ((DerivedField)rightOperand).evaluate(timeSeries, row) :
                    timeSeries.getValue(rightOperand, row);

            // A null cell or any non-numeric value, including a fallback that is not a Number,
            // ends the computation here with this field's fallback.
            if (!(left instanceof Number) || !(right instanceof Number))
                return getValue();

            // All four operations work on doubles, so dividing by zero yields Infinity or NaN
            // rather than throwing. For GROSS_MARGIN with GROSS_PROFIT 40 and TOTAL_REVENUE 100,
            // Divide gives 40.0 / 100.0 = 0.4.
            switch (operation) {
                case Add:
                    return ((Number)left).doubleValue() + ((Number)right).doubleValue();
                case Subtract:
                    return ((Number)left).doubleValue() - ((Number)right).doubleValue();
                case Multiply:
                    return ((Number)left).doubleValue() * ((Number)right).doubleValue();
                case Divide:
                    return ((Number)left).doubleValue() / ((Number)right).doubleValue();
            }
            // The switch has no default branch and each of the four cases returns, so the compiler
            // needs a return statement here.
            return getValue();
        }

        /**
         * Note the parameter order: the operation comes before the operands, and leftOperand is
         * the dividend or minuend.
         */
        public ArithmeticField(String name, DataType type, Object defaultValue, String label,
                               Operation operation, Column leftOperand, Column rightOperand) {
            super(name, type, defaultValue, label);
            this.leftOperand = leftOperand;
            this.rightOperand = rightOperand;
            this.operation = operation;
        }
    }

    /**
     * Income statement columns, all money-typed, plus three margin fields computed as ratios to
     * total revenue.
     */
    public static class IncomeStatement {
        public static final Column TOTAL_REVENUE = new Column("TOTAL_REVENUE", DataTypes.moneyType, null, "Total Revenue");
        public static final Column COST_OF_REVENUE = new Column("COST_OF_REVENUE", DataTypes.moneyType, null, "Cost of Revenue");
        public static final Column GROSS_PROFIT = new Column("GROSS_PROFIT", DataTypes.moneyType, null, "Gross Profit");
        public static final Column RESEARCH_DEVELOPMENT = new Column("RESEARCH_DEVELOPMENT", DataTypes.moneyType, null, "Research and Development");
        public static final Column SELLING_GENERAL_ADMIN = new Column("SELLING_GENERAL_ADMIN", DataTypes.moneyType, null, "Selling General and Administrative");
        public static final Column NON_RECURRING = new Column("NON_RECURRING", DataTypes.moneyType, null, "Non Recurring");
        public static final Column OTHER_OPERATING_EXPENSES = new Column("OTHER_OPERATING_EXPENSES", DataTypes.moneyType, null, "Other Operating Expenses");
        public static final Column OPERATING_EXPENSES = new Column("OPERATING_EXPENSES", DataTypes.moneyType, null, "Total Operating Expenses");
        public static final Column OPERATING_INCOME = new Column("OPERATING_INCOME", DataTypes.moneyType, null, "Operating Income or Loss");
        public static final Column OTHER_INCOME_EXPENSES_NET = new Column("OTHER_INCOME_EXPENSES_NET", DataTypes.moneyType, null, "Total Other Income/Expenses Net");
        public static final Column EBIT = new Column("EBIT", DataTypes.moneyType, null, "EBIT");
        public static final Column INTEREST_INCOME = new Column("INTEREST_INCOME", DataTypes.moneyType, null, "Interest Income/Expenses");
        public static final Column INCOME_BEFORE_TAX = new Column("INCOME_BEFORE_TAX", DataTypes.moneyType, null, "Income Before Tax");
        public static final Column INCOME_TAX_EXPENSE = new Column("INCOME_TAX_EXPENSE", DataTypes.moneyType, null, "Income Tax Expense");
        public static final Column MINORITY_INTEREST = new Column("MINORITY_INTEREST", DataTypes.moneyType, null, "Minority Interest");
        public static final Column NET_INCOME_FROM_CONTINUING_OPS = new Column("NET_INCOME_FROM_CONTINUING_OPS", DataTypes.moneyType, null, "Net Income from Continuing Operations");
        public static final Column DISCONTINUED_OPERATIONS = new Column("DISCONTINUED_OPERATIONS", DataTypes.moneyType, null, "Discontinued Operations");
        public static final Column EXTRAORDINARY_ITEMS = new Column("EXTRAORDINARY_ITEMS", DataTypes.moneyType, null, "Extraordinary Items");
        public static final Column EFFECT_OF_ACCOUNTING_CHANGES = new Column("EFFECT_OF_ACCOUNTING_CHANGES", DataTypes.moneyType, null, "Effect Of Accounting Changes");
        public static final Column OTHER_ITEMS = new Column("OTHER_ITEMS", DataTypes.moneyType, null, "Other Items");
        public static final Column NET_INCOME = new Column("NET_INCOME", DataTypes.moneyType, null, "Net Income");
        public static final Column ADJUSTMENTS_TO_NET_INCOME = new Column("ADJUSTMENTS_TO_NET_INCOME ", DataTypes.moneyType, null, "Total Adjustments to Net Income");
        public static final Column NET_INCOME_APPLICABLE_TO_COMMON_SHARES = new Column("NET_INCOME_APPLICABLE_TO_COMMON_SHARES", DataTypes.moneyType, null, "Net Income Applicable to Common Shares");

        /**
         * Each margin is stored as a fraction: NET_INCOME 15 over TOTAL_REVENUE 100 gives 0.15
         * under percentType. A row with zero revenue gives Infinity or NaN.
         */
        public static final Column GROSS_MARGIN = new ArithmeticField("GROSS_MARGIN", DataTypes.percentType, null, "Gross Margin (%)", ArithmeticField.Operation.Divide, GROSS_PROFIT, TOTAL_REVENUE);
        public static final Column OPERATING_MARGIN = new ArithmeticField("OPERATING_MARGIN", DataTypes.percentType, null, "Operating Margin (%)", ArithmeticField.Operation.Divide, OPERATING_INCOME, TOTAL_REVENUE);
        public static final Column NET_MARGIN = new ArithmeticField("NET_MARGIN", DataTypes.percentType, null, "Net Margin (%)", ArithmeticField.Operation.Divide, NET_INCOME, TOTAL_REVENUE);

        /**
         * The groups hold shared references, so one Column object can sit in several arrays;
         * TOTAL_REVENUE appears both here and in REVENUE_ITEMS. Stored and derived columns mix
         * freely because getValue routes each kind.
         */
        public static final Column[] MARGIN_ITEMS = new Column[]{TOTAL_REVENUE, GROSS_PROFIT, OPERATING_INCOME,
                NET_INCOME, NET_INCOME_APPLICABLE_TO_COMMON_SHARES, GROSS_MARGIN, OPERATING_MARGIN, NET_MARGIN};

        public static final Column[] REVENUE_ITEMS = new Column[]{TOTAL_REVENUE, COST_OF_REVENUE, GROSS_PROFIT};
        public static final Column[] OPERATING_EXPENSE_ITEMS = new Column[]{RESEARCH_DEVELOPMENT, SELLING_GENERAL_ADMIN, NON_RECURRING,
                                                            OTHER_OPERATING_EXPENSES, OPERATING_EXPENSES, OPERATING_INCOME };
        public static final Column[] NON_OPERATING_ITEMS = new Column[]{OTHER_INCOME_EXPENSES_NET, EBIT, INTEREST_INCOME, INCOME_BEFORE_TAX,
                                                            INCOME_TAX_EXPENSE, MINORITY_INTEREST, NET_INCOME_FROM_CONTINUING_OPS};
        public static final Column[] OTHER_ITEMS_GROUP = new Column[]{ DISCONTINUED_OPERATIONS, EXTRAORDINARY_ITEMS,
                EFFECT_OF_ACCOUNTING_CHANGES, OTHER_ITEMS};
        public static final Column[] NET_INCOME_ITEMS = new Column[]{NET_INCOME, ADJUSTMENTS_TO_NET_INCOME, NET_INCOME_APPLICABLE_TO_COMMON_SHARES};
    }

    /**
     * Balance sheet columns for assets, liabilities and equity, plus three leverage ratios derived
     * from the totals.
     */
    public static class BalanceSheet {
        public static final Column CASH_EQUIVALENTS = new Column("CASH_EQUIVALENTS", DataTypes.moneyType, null, "Cash and Cash Equivalents");
        public static final Column SHORT_TERM_INVESTMENTS = new Column("SHORT_TERM_INVESTMENTS", DataTypes.moneyType, null, "Short Term Investments");
        public static final Column TOTAL_NET_RECEIVABLES = new Column("TOTAL_NET_RECEIVABLES", DataTypes.moneyType, null, "Total Net Receivables");
        public static final Column TOTAL_INVENTORY = new Column("TOTAL_INVENTORY", DataTypes.moneyType, null, "Total Inventory");
        public static final Column OTHER_CURRENT_ASSETS = new Column("OTHER_CURRENT_ASSETS", DataTypes.moneyType, null, "Other Current Assets");
        public static final Column TOTAL_CURRENT_ASSETS = new Column("TOTAL_CURRENT_ASSETS", DataTypes.moneyType, null, "Total Current Assets");
        public static final Column LONG_TERM_INVESTMENTS = new Column("LONG_TERM_INVESTMENTS", DataTypes.moneyType, null, "Long Term Investments");
        public static final Column PROPERTY_PLANT_EQUIPMENT = new Column("PROPERTY_PLANT_EQUIPMENT", DataTypes.moneyType, null, "Property Plant and Equipment");
        public static final Column GOODWILL = new Column("GOODWILL", DataTypes.moneyType, null, "Goodwill");
        public static final Column INTANGIBLE_ASSETS = new Column("INTANGIBLE_ASSETS", DataTypes.moneyType, null, "Intangible Assets");
        public static final Column ACCUMULATED_AMORTIZATION = new Column("ACCUMULATED_AMORTIZATION", DataTypes.moneyType, null, "Accumulated Amortization");
        public static final Column OTHER_ASSETS = new Column("OTHER_ASSETS", DataTypes.moneyType, null, "Other Assets");
        public static final Column DEFERRED_LONG_TERM_ASSET_CHARGES = new Column("DEFERRED_LONG_TERM_ASSET_CHARGES", DataTypes.moneyType, null, "Deferred Long Term Asset Charges");
        public static final Column TOTAL_ASSETS = new Column("TOTAL_ASSETS", DataTypes.moneyType, null, "Total Assets");

        public static final Column ACCOUNTS_PAYABLE = new Column("ACCOUNTS_PAYABLE", DataTypes.moneyType, null, "Accounts Payable");
        public static final Column SHORT_CURRENT_LONG_TERM_DEBT = new Column("SHORT_CURRENT_LONG_TERM_DEBT", DataTypes.moneyType, null, "Short/Current Long-Term Debt");
        public static final Column OTHER_CURRENT_LIABILITIES = new Column("OTHER_CURRENT_LIABILITIES", DataTypes.moneyType, null, "Other Current Liabilities");
        public static final Column TOTAL_CURRENT_LIABILITIES = new Column("TOTAL_CURRENT_LIABILITIES", DataTypes.moneyType, null, "Total Current Liabilities");
        public static final Column LONG_TERM_DEBT = new Column("LONG_TERM_DEBT", DataTypes.moneyType, null, "Long Term Debt");
        public static final Column OTHER_LIABILITIES = new Column("OTHER_LIABILITIES", DataTypes.moneyType, null, "Other Liabilities");
        public static final Column DEFERRED_LONG_TERM_LIABILITY_CHARGES = new Column("DEFERRED_LONG_TERM_LIABILITY_CHARGES", DataTypes.moneyType, null, "Deferred Long Term Liability Charges");
        /**
         * Uses the same name string as IncomeStatement.MINORITY_INTEREST, yet it is a separate
         * Column object.
         */
        public static final Column MINORITY_INTEREST = new Column("MINORITY_INTEREST", DataTypes.moneyType, null, "Minority Interest");
        public static final Column NEGATIVE_GOODWILL = new Column("NEGATIVE_GOODWILL", DataTypes.moneyType, null, "Negative Goodwill");
        public static final Column TOTAL_LIABILITIES = new Column("TOTAL_LIABILITIES", DataTypes.moneyType, null, "Total Liabilities");

        public static final Column MISC_STOCKS_OPTIONS_WARRANTS = new Column("MISC_STOCKS_OPTIONS_WARRANTS", DataTypes.moneyType, null, "Misc. Stocks Options Warrants");
        public static final Column REDEEMABLE_PREFERRED_STOCK = new Column("REDEEMABLE_PREFERRED_STOCK", DataTypes.moneyType, null, "Redeemable Preferred Stock");
        public static final Column PREFERRED_STOCK = new Column("PREFERRED_STOCK", DataTypes.moneyType, null, "Preferred Stock");
        public static final Column COMMON_STOCK = new Column("COMMON_STOCK", DataTypes.moneyType, null, "Common Stock");
        public static final Column RETAINED_EARNINGS = new Column("RETAINED_EARNINGS", DataTypes.moneyType, null, "Retained Earnings");
        public static final Column TREASURY_STOCK = new Column("TREASURY_STOCK", DataTypes.moneyType, null, "Treasury Stock");
        public static final Column CAPITAL_SURPLUS = new Column("CAPITAL_SURPLUS", DataTypes.moneyType, null, "Capital Surplus");
        public static final Column OTHER_STOCKHOLDER_EQUITY = new Column("OTHER_STOCKHOLDER_EQUITY", DataTypes.moneyType, null, "Other Stockholder Equity");
        public static final Column TOTAL_STOCKHOLDER_EQUITY = new Column("TOTAL_STOCKHOLDER_EQUITY", DataTypes.moneyType, null, "Total Stockholder Equity");
        public static final Column NET_TANGIBLE_ASSETS = new Column("NET_TANGIBLE_ASSETS", DataTypes.moneyType, null, "Net Tangible Assets");

        /**
         * Plain double ratios. With TOTAL_LIABILITIES 300 and TOTAL_STOCKHOLDER_EQUITY 200,
         * DEBT_TO_EQUITY is 1.5; negative equity makes it negative, and zero equity makes it
         * infinite.
         */
        public static final Column DEBT_TO_ASSET = new ArithmeticField("DEBT_TO_ASSET", DataTypes.doubleType, null, "Debt-to-Asset", ArithmeticField.Operation.Divide, TOTAL_LIABILITIES, TOTAL_ASSETS);
        public static final Column DEBT_TO_EQUITY = new ArithmeticField("DEBT_TO_EQUITY", DataTypes.doubleType, null, "Debt-to-Equity", ArithmeticField.Operation.Divide, TOTAL_LIABILITIES, TOTAL_STOCKHOLDER_EQUITY);
        public static final Column EQUITY_TO_ASSET = new ArithmeticField("EQUITY_TO_ASSET", DataTypes.doubleType, null, "Equity-to-Asset", ArithmeticField.Operation.Divide, TOTAL_STOCKHOLDER_EQUITY, TOTAL_ASSETS);

        /**
         * Mixes the stored totals that feed the ratios with the ratios themselves, so both inputs
         * and results sit in one group.
         */
        public static final Column[] RATIOS = new Column[] { TOTAL_CURRENT_ASSETS, TOTAL_CURRENT_LIABILITIES, TOTAL_ASSETS, TOTAL_LIABILITIES, TOTAL_STOCKHOLDER_EQUITY, DEBT_TO_ASSET, DEBT_TO_EQUITY, EQUITY_TO_ASSET };

        public static final Column[] ASSET_ITEMS = new Column[]{ CASH_EQUIVALENTS, SHORT_TERM_INVESTMENTS, TOTAL_NET_RECEIVABLES,
                TOTAL_INVENTORY, OTHER_CURRENT_ASSETS, TOTAL_CURRENT_ASSETS, LONG_TERM_INVESTMENTS,
                PROPERTY_PLANT_EQUIPMENT, GOODWILL, INTANGIBLE_ASSETS, ACCUMULATED_AMORTIZATION,
                OTHER_ASSETS, DEFERRED_LONG_TERM_ASSET_CHARGES, TOTAL_ASSETS };
        public static final Column[] LIABILITY_ITEMS = new Column[]{ ACCOUNTS_PAYABLE, SHORT_CURRENT_LONG_TERM_DEBT,
                OTHER_CURRENT_LIABILITIES, TOTAL_CURRENT_LIABILITIES, LONG_TERM_DEBT,
                OTHER_LIABILITIES, DEFERRED_LONG_TERM_LIABILITY_CHARGES, MINORITY_INTEREST, NEGATIVE_GOODWILL,
                TOTAL_LIABILITIES};
        public static final Column[] EQUITY_ITEMS = new Column[]{ MISC_STOCKS_OPTIONS_WARRANTS,
                REDEEMABLE_PREFERRED_STOCK, PREFERRED_STOCK, COMMON_STOCK, RETAINED_EARNINGS,
                TREASURY_STOCK, CAPITAL_SURPLUS, OTHER_STOCKHOLDER_EQUITY, TOTAL_STOCKHOLDER_EQUITY,
                NET_TANGIBLE_ASSETS};
    }

    /**
     * Company-level columns; unlike the other catalogs it defines no group array.
     */
    public static class CompanyProfile {
        public static final Column SHARES_OUTSTANDING = new Column("SHARES_OUTSTANDING", DataTypes.shortType, null, "Shares Outstanding");
        public static final Column MARKET_CAPITALIZATION = new Column("MARKET_CAPITALIZATION", DataTypes.moneyType, null, "Market Capitalization");
        public static final Column INDUSTRY = new Column("INDUSTRY", DataTypes.textType, null, "Industry");
        public static final Column SECTOR = new Column("SECTOR", DataTypes.textType, null, "Sector");
        public static final Column FULL_TIME_EMPLOYEES = new Column("FULL_TIME_EMPLOYEES", DataTypes.textType, null, "Full Time Employees");
    }

    /**
     * Cash flow statement columns. NET_INCOME and ADJUSTMENTS_TO_NET_INCOME here are separate
     * objects from the IncomeStatement constants of similar names.
     */
    public static class CashFlow {
        public static final Column NET_INCOME = new Column("NET_INCOME", DataTypes.moneyType, null, "Net Income");
        public static final Column DEPRECIATION = new Column("DEPRECIATION", DataTypes.moneyType, null, "Depreciation");
        public static final Column ADJUSTMENTS_TO_NET_INCOME = new Column("ADJUSTMENTS_TO_NET_INCOME", DataTypes.moneyType, null, "Adjustments to Net Income");
        public static final Column CHANGES_IN_ACCOUNTS_RECEIVABLES = new Column("CHANGES_IN_ACCOUNTS_RECEIVABLES", DataTypes.moneyType, null, "Changes in Accounts Receivables");
        public static final Column CHANGES_IN_LIABILITIES = new Column("CHANGES_IN_LIABILITIES", DataTypes.moneyType, null, "Changes in Liabilities");
        public static final Column CHANGES_IN_INVENTORIES = new Column("CHANGES_IN_INVENTORIES", DataTypes.moneyType, null, "Changes in Inventories");
        public static final Column CHANGES_IN_OTHER_OPERATING_ACTIVITIES = new Column("CHANGES_IN_OTHER_OPERATING_ACTIVITIES", DataTypes.moneyType, null, "Changes in Other Operating Activities");
        public static final Column OPERATING_CASH_FLOW = new Column("OPERATING_CASH_FLOW", DataTypes.moneyType, null, "Total Cash Flow from Operating Activities");

        public static final Column CAPITAL_EXPENDITURES = new Column("CAPITAL_EXPENDITURES", DataTypes.moneyType, null, "Capital Expenditures");
        public static final Column INVESTMENTS = new Column("INVESTMENTS", DataTypes.moneyType, null, "Investments");
        public static final Column OTHER_INVESTING_CASH_FLOWS = new Column("OTHER_INVESTING_CASH_FLOWS", DataTypes.moneyType, null, "Other Cash Flows from Investing Activities");
        public static final Column INVESTING_CASH_FLOW = new Column("INVESTING_CASH_FLOW", DataTypes.moneyType, null, "Total Cash Flows from Investing Activities");

        public static final Column DIVIDENDS_PAID = new Column("DIVIDENDS_PAID", DataTypes.moneyType, null, "Dividends Paid");
        public static final Column SALE_PURCHASE_OF_STOCK = new Column("SALE_PURCHASE_OF_STOCK", DataTypes.moneyType, null, "Sale Purchase of Stock");
        public static final Column NET_BORROWINGS = new Column("NET_BORROWINGS", DataTypes.moneyType, null, "Net Borrowings");
        public static final Column OTHER_FINANCING_CASH_FLOWS = new Column("OTHER_FINANCING_CASH_FLOWS", DataTypes.moneyType, null, "Other Cash Flows from Financing Activities");
        public static final Column FINANCING_CASH_FLOW = new Column("FINANCING_CASH_FLOW", DataTypes.moneyType, null, "Total Cash Flows from Financing Activities");

        public static final Column EFFECT_EXCHANGE_RATE_CHANGES = new Column("EFFECT_EXCHANGE_RATE_CHANGES", DataTypes.moneyType, null, "Effect of Exchange Rate Changes");
        public static final Column CHANGE_IN_CASH_EQUIVALENTS = new Column("CHANGE_IN_CASH_EQUIVALENTS", DataTypes.moneyType, null, "Change in Cash and Cash Equivalents");
        public static final Column REPURCHASE_OF_STOCK = new Column("REPURCHASE_OF_STOCK", DataTypes.moneyType, null, "Repurchase of Stock");
        public static final Column ISSUANCE_OF_STOCK = new Column("ISSUANCE_OF_STOCK", DataTypes.moneyType, null, "Issuance of Stock");

        /**
         * Uses Add, so the result equals operating cash flow less capital spending only when
         * CAPITAL_EXPENDITURES holds negative amounts: 500 + (-120) = 380.
         */
        public static final Column FREE_CASH_FLOW = new ArithmeticField("FREE_CASH_FLOW", DataTypes.moneyType, null, "Free Cash Flow", ArithmeticField.Operation.Add, OPERATING_CASH_FLOW, CAPITAL_EXPENDITURES);

        public static final Column[] SUMMARY_ITEMS = new Column[]{ NET_INCOME, OPERATING_CASH_FLOW, INVESTING_CASH_FLOW,
                FINANCING_CASH_FLOW, CHANGE_IN_CASH_EQUIVALENTS, FREE_CASH_FLOW};
        public static final Column[] OPERATING_ITEMS = new Column[]{ NET_INCOME, DEPRECIATION, ADJUSTMENTS_TO_NET_INCOME,
                CHANGES_IN_ACCOUNTS_RECEIVABLES, CHANGES_IN_LIABILITIES, CHANGES_IN_INVENTORIES,
                CHANGES_IN_OTHER_OPERATING_ACTIVITIES, OPERATING_CASH_FLOW};
        public static final Column[] INVESTING_ITEMS = new Column[]{ CAPITAL_EXPENDITURES, INVESTMENTS, OTHER_INVESTING_CASH_FLOWS,
                INVESTING_CASH_FLOW};
        public static final Column[] FINANCING_ITEMS = new Column[]{ DIVIDENDS_PAID, SALE_PURCHASE_OF_STOCK, NET_BORROWINGS,
                OTHER_FINANCING_CASH_FLOWS, FINANCING_CASH_FLOW, EFFECT_EXCHANGE_RATE_CHANGES, CHANGE_IN_CASH_EQUIVALENTS};
    }

    /**
     * Dividend event columns; the three date columns default to NULL_DATE.
     */
    public static class Dividends {
        public static final Parameter DIVIDENDS_SPLIT_ADJUSTED = new Parameter("DIVIDENDS:DIVIDENDS-SPLIT-ADJUSTED", DataTypes.bigDecimalType, true);
        public static final Column DECLARATION_DATE = new Column("DECLARATION_DATE", DataTypes.dateType, NULL_DATE, "Declaration Date");
        public static final Column EX_DIVIDEND_DATE = new Column("EX_DIVIDEND_DATE", DataTypes.dateType, NULL_DATE, "Ex-Dividend Date");
        public static final Column PAYMENT_DATE = new Column("PAYMENT_DATE", DataTypes.dateType, NULL_DATE, "Payment Date");
        public static final Column DIVIDEND_PER_SHARE = new Column("DIVIDEND_PER_SHARE", DataTypes.moneyType, null, "Dividend per Share");
        public static final Column SHARE_PRICE = new Column("SHARE_PRICE", DataTypes.moneyType, null, "Share Price");

        public static final Column[] DIVIDEND_COLUMNS = new Column[] {
                DECLARATION_DATE, EX_DIVIDEND_DATE, PAYMENT_DATE, DIVIDEND_PER_SHARE, SHARE_PRICE
        };
    }

    /**
     * Stock split event columns; the two factors default to 1.0.
     */
    public static class Splits {
        public static final Parameter PRICES_SPLIT_ADJUSTED = new Parameter("SPLITS:PRICES-SPLIT-ADJUSTED", DataTypes.bigDecimalType, true);
        public static final Column DECLARATION_DATE = new Column("DECLARATION_DATE", DataTypes.dateType, NULL_DATE, "Declaration Date");
        public static final Column EX_SPLIT_DATE = new Column("EX_DIVIDEND_DATE", DataTypes.dateType, NULL_DATE, "Ex-Split Date");
        public static final Column SPLIT_TO_FACTOR = new Column("SPLIT_TO_FACTOR", DataTypes.doubleType, 1.0, "Split to Factor");
        public static final Column SPLIT_FROM_FACTOR = new Column("SPLIT_FROM_FACTOR", DataTypes.doubleType, 1.0, "Split from Factor");
        /**
         * Computed as SPLIT_FROM_FACTOR / SPLIT_TO_FACTOR, so from 1 to 2 gives 0.5. It is not
         * part of SPLIT_COLUMNS but can still be read through getValue.
         */
        public static final Column SPLIT_RATIO = new ArithmeticField("SPLIT_RATIO", DataTypes.doubleType, 1.0, "Split Ratio", ArithmeticField.Operation.Divide, SPLIT_FROM_FACTOR, SPLIT_TO_FACTOR);
        public static final Column[] SPLIT_COLUMNS = new Column[] {
                DECLARATION_DATE, EX_SPLIT_DATE, SPLIT_FROM_FACTOR, SPLIT_TO_FACTOR
        };
    }

    /**
     * Earnings report columns with an absolute and a relative surprise derived from actual and
     * estimated EPS.
     */
    public static class Earnings {
        public static final Column EPS_ESTIMATE = new Column("EPS_ESTIMATE", DataTypes.moneyType, null, "EPS Estimate");
        public static final Column EPS_ACTUAL = new Column("EPS_ACTUAL", DataTypes.moneyType, null, "EPS Actual");
        public static final Column EPS_NUMBER_OF_ANALYSTS = new Column("EPS_NUMBER_OF_ANALYSTS", DataTypes.shortType, null, "Number of Analysts");
        public static final Column EPS_SURPRISE_ABS = new ArithmeticField("EPS_SURPRISE_ABS", DataTypes.doubleType, null, "EPS Surprise", ArithmeticField.Operation.Subtract, EPS_ACTUAL, EPS_ESTIMATE);
        /**
         * Chains on EPS_SURPRISE_ABS. With actual -0.5 and estimate -1.0, ABS gives 0.5 and REL
         * gives 0.5 / -1.0 = -0.5, so a negative estimate flips the sign. If EPS_ESTIMATE is
         * missing from the series, REL falls back at its own right-operand check before ABS is
         * evaluated.
         */
        public static final Column EPS_SURPRISE_REL = new ArithmeticField("EPS_SURPRISE_REL", DataTypes.percentType, null, "EPS Surprise (%)", ArithmeticField.Operation.Divide, EPS_SURPRISE_ABS, EPS_ESTIMATE);

        /**
         * Lists EPS_SURPRISE_REL without EPS_SURPRISE_ABS; the absolute surprise is computed on
         * demand during REL's evaluation.
         */
        public static final Column[] EARNINGS_COLUMNS = new Column[] {
                EPS_ACTUAL, EPS_ESTIMATE, EPS_SURPRISE_REL, EPS_NUMBER_OF_ANALYSTS
        };
    }

    /**
     * Consensus estimate columns; EPS_NUMBER_OF_ANALYSTS uses the same name string as the one in
     * Earnings.
     */
    public static class EpsConsensus {
        public static final Column EPS_CONSENSUS = new Column("EPS_CONSENSUS", DataTypes.moneyType, null, "Consensus EPS");
        public static final Column EPS_LOW_ESTIMATE = new Column("EPS_LOW_ESTIMATE", DataTypes.moneyType, null, "EPS Low Estimate");
        public static final Column EPS_HIGH_ESTIMATE = new Column("EPS_HIGH_ESTIMATE", DataTypes.moneyType, null, "EPS High Estimate");
        public static final Column EPS_NUMBER_OF_ANALYSTS = new Column("EPS_NUMBER_OF_ANALYSTS", DataTypes.shortType, null, "Number of Analysts");
        public static final Column EPS_NOTICE = new Column("EPS_NOTICE", DataTypes.textType, null, "Notice");

        public static final Column[] CONSENSUS_COLUMNS = new Column[] {
                EPS_CONSENSUS, EPS_LOW_ESTIMATE, EPS_HIGH_ESTIMATE, EPS_NUMBER_OF_ANALYSTS, EPS_NOTICE
        };
    }

    /**
     * Adapts one column of a TimeSeries into x/y points. When unshifted, point i is row i. When
     * shifted, point i pairs rows i and i+1 and reports the percentage change, so there is one
     * point fewer than there are rows.
     */
    public static class ShiftedSeries implements app.chart2.TimeSeries {
        /**
         * Changes the index mapping in getY and getDate and the count in length all at once,
         * because each of them reads this flag on every call.
         */
        protected boolean shifted;
        protected String name;
        protected TimeSeries series;
        protected Column column;

        @Override
        public double getY(int index) {
            // In shifted mode this reads the later row of the pair, row i+1; the length reduction
            // keeps i+1 within the series.
            Object yShifted = series.getValue(column, shifted ? index + 1 : index);
            // In shifted mode the value is the change to the previous row in percent
            if (shifted) {
                Object y = series.getValue(column, index);
                if ((yShifted instanceof Number) && (y instanceof Number)) {
                    // Divides row i+1 by row i: values 100 then 110 give 110 / 100 - 1 = 0.10,
                    // which is returned as 10.0. A zero in row i gives Infinity or NaN.
                    double rate = ((Number) yShifted).doubleValue() / ((Number) y).doubleValue() - 1.0;
                    return 100.0 * rate;
                } else
                    return Double.NaN;
            } else
                return yShifted instanceof Number ? ((Number)yShifted).doubleValue() : Double.NaN;
        }

        @Override
        public Lock getWriteLock() {
            // Returns the wrapped series' lock, so holding it also guards the underlying rows.
            return series.getWriteLock();
        }

        @Override
        public ParameterSet[] getSets() {
            // The wrapper carries no parameter sets of its own and returns a new empty array on
            // each call.
            return new ParameterSet[0];
        }

        @Override
        public Identifier getIdentifier() {
            return series.getIdentifier();
        }

        @Override
        public String getName2() {
            return name;
        }

        @Override
        public double getX(int index) {
            // Milliseconds of the date at the mapped row, so shifted points sit at the later row's
            // date.
            return getDate(index).getTime();
        }

        @Override
        public int length() {
            // A column the series does not contain yields zero points; for a FinancialsSeries,
            // derived columns always pass this check.
            int len = series.containsColumn(column) ? series.size() : 0;
            // The zero guard keeps an empty series at 0 rather than -1 in shifted mode; 5 rows
            // give 4 shifted points.
            return shifted ? (len != 0 ? (len - 1) : 0) : len;
        }

        public void setShifted(boolean shifted) {
            this.shifted = shifted;
        }

        /**
         * Replaces the source rows while keeping the same column, name and shift mode; later calls
         * read from the new series.
         */
        public void setSeries(TimeSeries series) {
            this.series = series;
        }

        @Override
        public Date getDate(int index) {
            // Shares the row mapping with getY, so each point's date and value come from the same
            // row.
            return series.getDate(shifted ? index + 1 : index);
        }

        /**
         * Starts unshifted, so new wrappers yield plain values until setShifted(true) is called.
         */
        public ShiftedSeries(TimeSeries series, String name, Column column) {
            this.shifted = false;
            this.name = name;
            this.series = series;
            this.column = column;
        }
    }

    /**
     * Always 0.0 for the series itself; values of a specific column are charted by wrapping this
     * series in a ShiftedSeries.
     */
    @Override
    public double getY(int index) {
        return 0.0;
    }

    @Override
    public double getX(int index) {
        // The x coordinate is the report date of the row in epoch milliseconds.
        return getDate(index).getTime();
    }

    @Override
    public Date getDate(int index) {
        // Reads the stored REPORT_DATE cell through the cached handle and casts it to Date.
        return (Date)getRawValue(groups[0], index);
    }

    /**
     * Passes the key column and COLUMNS to super first, then looks up handles for the same COLUMNS
     * so that groups[0] addresses the report date.
     */
    public FinancialsSeries() {
        super(REPORT_DATE, COLUMNS);
        groups = getColumnInfos(COLUMNS);
    }

    @Override
    public int length() {
        // The chart length is the row count, with no shift adjustment, unlike ShiftedSeries.
        return this.size();
    }
}
