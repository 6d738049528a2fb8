/*
 * Builds a EUR portfolio with two cash accounts and one securities account, then adds confirmed
 * deposits and AAA trades through small helpers. It checks validation messages, account filtering,
 * replayed balances and FIFO lots, a file round trip, a share adjustment and exchange-rate
 * fetching. JUnit makes a new instance per test, so the fields and instance initializer give each
 * test a fresh portfolio. createProcessor replays the transactions, filling account balances and
 * positions, and returns a report whose failures must be empty.
 */
package lib.drarivan.platform.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.model.Identifier;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import lib.drarivan.datastructure.datatype.finance.CurrencyAmount;
import lib.drarivan.datastructure.datatype.finance.ExchangeRate;
import lib.drarivan.platform.portfolio.processor.PortfolioReport;
import lib.drarivan.platform.portfolio.processor.PortfolioReturnProcessor;
import app.template.UrlFetcher;
import org.drarivan.standin.StandInServer;
import org.junit.Test;

/** Transactions, the balance engine and the lot engine of a tracked portfolio. */
public class PortfolioEngineTest {

    static final Identifier AAA = new Identifier("AAA", "SECURITY");

    Portfolio portfolio = new Portfolio("Test", "TEST", "Test portfolio");
    Accounts.CashAccount cash = new Accounts.CashAccount("EUR", "Cash");
    Accounts.CashAccount savings = new Accounts.CashAccount("EUR", "Savings");
    Accounts.SecuritiesAccount broker = new Accounts.SecuritiesAccount("Broker");

    {
        portfolio.setBaseCurrency("EUR");
        portfolio.setTrackTransactions(true);
        portfolio.getOrCreateAccounts().addAccounts(cash, savings, broker);
    }

    static Date day(int d) {
        // Day d lies d whole days after a fixed instant, so dates order by d.
        return new Date(1600000000000L + d * 86400000L);
    }

    Transaction.Deposit deposit(Accounts.CashAccount account, double amount) {
        // Added to the portfolio first, then filled; every deposit is dated day 0 and in EUR.
        Transaction.Deposit t = add(new Transaction.Deposit());
        t.date.setValue(day(0));
        t.cashAccount.setValue(account.toEntity());
        t.amount.setValue(new CurrencyAmount(amount, "EUR"));
        return t;
    }

    <T extends Transaction.CashSecurityTrade> T trade(T t, int d, double qty, double price, double costs) {
        // Fills every field a cash trade needs: AAA held at broker, settled through cash, price
        // and costs in EUR; Buy and Sell share this path.
        add(t);
        t.date.setValue(day(d));
        t.security.setValue(AAA);
        t.securitiesAccount.setValue(broker.toEntity());
        t.cashAccount.setValue(cash.toEntity());
        t.quantity.setValue(qty);
        t.price.setValue(new CurrencyAmount(price, "EUR"));
        t.transactionCosts.setValue(new CurrencyAmount(costs, "EUR"));
        return t;
    }

    <T extends Transaction> T add(T t) {
        // Each transaction is tied to the portfolio and confirmed before joining its list.
        t.onPortfolioChanged(portfolio, true);
        t.setConfirmed(true);
        portfolio.getOrCreateTransactions().addTransactions(t);
        return t;
    }

    @Test
    public void validationReportsMissingAccountsAndCurrencies() {
        Transaction.Deposit d = deposit(cash, 100);
        // create returns null when the transaction validates, otherwise an object whose message
        // names the problem.
        assertNull(d.create(portfolio));
        d.cashAccount.setValue(new Identifier("NONE", "ACCOUNT"));
        assertEquals("Cash account does not exist.", d.create(portfolio).getMessage());
        d.cashAccount.setValue(cash.toEntity());
        d.amount.setValue(null);
        assertEquals("Amount is required.", d.create(portfolio).getMessage());

        Transaction.Buy b = trade(new Transaction.Buy(), 1, 1, 10, 0);
        assertNull(b.create(portfolio));
        b.securitiesAccount.setValue(new Identifier("NONE", "ACCOUNT"));
        assertEquals("Securities account does not exist.", b.create(portfolio).getMessage());
        b.securitiesAccount.setValue(broker.toEntity());
        // A rate without currencies is rejected even though the trade is all in EUR.
        b.exchangeRate.setValue(new ExchangeRate(1.0, null, null));
        assertEquals("Exchange rate currency is not specified.", b.create(portfolio).getMessage());
    }

    @Test
    public void accountFilterKeepsEveryTransactionOfTheAccount() {
        Transaction.Deposit intoCash = deposit(cash, 1000);
        Transaction.Deposit intoSavings = deposit(savings, 50);
        Transaction.Buy buy = trade(new Transaction.Buy(), 1, 1, 10, 0);
        // Filtering by cash finds its deposit and the buy settled through cash, but not the
        // savings deposit.
        List<Transaction> found = Arrays.asList(portfolio.getOrCreateTransactions().getTransactionsFor(false, cash.toEntity()));
        assertTrue(found.contains(intoCash));
        assertTrue(found.contains(buy));
        assertEquals(2, found.size());
        assertEquals(Arrays.asList(intoSavings),
                Arrays.asList(portfolio.getOrCreateTransactions().getTransactionsFor(false, savings.toEntity())));
    }

    @Test
    public void balanceAndFifoLots() {
        deposit(cash, 5000);
        trade(new Transaction.Buy(), 1, 10, 100, 5);
        trade(new Transaction.Buy(), 2, 10, 120, 5);
        // Selling 15 at 130 takes all 10 shares of the first lot and 5 of the second.
        trade(new Transaction.Sell(), 3, 15, 130, 10);
        PortfolioReport report = portfolio.createProcessor(true, false);
        assertEquals(0, report.getFailures().length);
        // 5000 - 1005 - 1205 + 1950 - 10
        assertEquals(4730, cash.getBalance(), 1e-9);
        assertEquals(1, portfolio.getPositionCount());
        Position position = portfolio.getPosition(0);
        assertEquals(AAA, position.getSecurity());
        assertEquals(5, position.getQuantity(), 1e-9);
        // FIFO: the first lot is sold in full, five shares of the second lot stay open; costs go pro rata
        PortfolioReturnProcessor.TradeLot[] lots = (PortfolioReturnProcessor.TradeLot[]) report.getResultsByKey().values().iterator().next();
        // The three lots are: the first buy, closed; the sold part of the second buy, closed; and
        // its 5 remaining shares, open.
        assertEquals(3, lots.length);
        assertEquals(10, lots[0].size, 1e-9);
        // Lot 0 earns 10 × (130 − 100) = 300, less its 5 buy cost and 10/15 of the 10 sell cost:
        // about 288.33.
        assertEquals(300 - 5 - 10 * 10 / 15.0, lots[0].getProfitLoss(), 1e-9);
        // Lot 1 earns 5 × (130 − 120) = 50, less half the second buy cost (2.5) and 5/15 of the
        // sell cost: about 44.17.
        assertEquals(50 - 2.5 - 10 * 5 / 15.0, lots[1].getProfitLoss(), 1e-9);
        assertTrue(lots[0].closed && lots[1].closed && !lots[2].closed);
        assertEquals(5, lots[2].size, 1e-9);
        // Invested capital is 5 × 120 = 600 and leaves out the 2.5 of buy cost on the open shares.
        assertEquals(600, lots[2].getInvestedCapital(), 1e-9);
    }

    @Test
    public void portfolioFileRoundTrip() throws Exception {
        deposit(cash, 5000);
        trade(new Transaction.Buy(), 1, 10, 100, 5);
        trade(new Transaction.Sell(), 3, 4, 130, 10);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Portfolio.createTypeRegistry().writeEntity(portfolio, null, out);
        // A second registry reads back what the first one wrote.
        Portfolio read = (Portfolio) Portfolio.createTypeRegistry().readEntity(null, new ByteArrayInputStream(out.toByteArray()));

        assertEquals("EUR", read.getBaseCurrency());
        assertTrue(read.isTrackTransactions());
        assertEquals(3, read.getOrCreateAccounts().getAccountCount());
        Transaction[] tx = read.getOrCreateTransactions().getTransactions(true);
        assertEquals(3, tx.length);
        // The buy is second, matching the order the transactions were added and dated.
        Transaction.Buy buy = (Transaction.Buy) tx[1];
        assertEquals(AAA, buy.getSecurity());
        assertEquals(day(1), buy.getDate());
        // A CurrencyAmount prints as the amount followed by its currency code.
        assertEquals("5.0 EUR", String.valueOf(buy.transactionCosts.getValue()));
        assertEquals(broker.toEntity(), buy.getSecuritiesAccount());
        // the read portfolio replays to the same balance and position
        assertEquals(0, read.createProcessor(true, false).getFailures().length);
        // Balance is 5000 − 1005 for 10 at 100 plus costs, + 4 × 130 = 520, − 10 sell cost, giving
        // 4505. The account is looked up in the read portfolio.
        assertEquals(5000 - 1005 + 520 - 10, ((Accounts.CashAccount) read.getOrCreateAccounts().findAccount(cash.toEntity())).getBalance(), 1e-9);
        // 10 bought minus 4 sold.
        assertEquals(6, read.getPosition(0).getQuantity(), 1e-9);
    }

    /** Shares taken out by a share adjustment leave the cost basis on the shares that remain. */
    @Test
    public void shareAdjustmentKeepsTheCostBasis() {
        deposit(cash, 5000);
        trade(new Transaction.Buy(), 1, 100, 10, 0);
        Transaction.ShareAdjustment adjustment = add(new Transaction.ShareAdjustment());
        adjustment.date.setValue(day(2));
        adjustment.security.setValue(AAA);
        // A negative adjustment removes 25 of the 100 shares.
        adjustment.adjustment.setValue(-25.0);
        assertEquals(0, portfolio.createProcessor(true, false).getFailures().length);
        Position position = portfolio.getPosition(0);
        assertEquals(75, position.getQuantity(), 1e-9);
        // Quantity times price stays 1000, the 100 × 10 paid, so the price per share rises to
        // about 13.33.
        assertEquals(1000, position.getQuantity() * position.getPrice(), 1e-9);
    }

    @Test
    public void exchangeRatesAreFetchedPerCurrencyPair() throws Exception {
        // This test starts its own server and mapping and resets both in finally.
        StandInServer server = new StandInServer().start(0, 0);
        UrlFetcher.setHostMapping(server.hostMapping());
        try {
            // the stand-in's market holds 0.92 EUR per USD
            CurrencyRates.updateRates("EUR", "USD");
            // EUR to USD is the inverse of 0.92 EUR per USD, about 1.087; a currency to itself
            // gives null.
            assertEquals(1 / 0.92, CurrencyRates.getRate("EUR", "USD"), 1e-9);
            assertNull(CurrencyRates.getRate("USD", "USD"));
        } finally {
            UrlFetcher.setHostMapping(null);
            server.stop();
        }
    }
}
