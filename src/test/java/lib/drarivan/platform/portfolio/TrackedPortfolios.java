/*
 * Assembles a portfolio with transaction tracking on, one cash account in the base currency and
 * one securities account, then appends confirmed transactions to it. The deposit and trade helpers
 * each go through add, which attaches the transaction to the portfolio, confirms it, dates it and
 * stores it before the caller fills in the remaining fields.
 */
package lib.drarivan.platform.portfolio;

import app.model.Identifier;
import java.util.Date;
import lib.drarivan.datastructure.datatype.finance.CurrencyAmount;

/** Builds tracked portfolios for the screen tests (the transaction fields are protected). */
public class TrackedPortfolios {

    public final Portfolio portfolio;
    public final Accounts.CashAccount cash;
    public final Accounts.SecuritiesAccount broker = new Accounts.SecuritiesAccount("Broker");

    public TrackedPortfolios(String id, String currency) {
        portfolio = new Portfolio(id, id, id);
        portfolio.setBaseCurrency(currency);
        portfolio.setTrackTransactions(true);
        cash = new Accounts.CashAccount(currency, "Cash");
        portfolio.getOrCreateAccounts().addAccounts(cash, broker);
    }

    <T extends Transaction> T add(T t, Date date) {
        t.onPortfolioChanged(portfolio, true);
        t.setConfirmed(true);
        t.date.setValue(date);
        portfolio.getOrCreateTransactions().addTransactions(t);
        return t;
    }

    public Transaction.Deposit deposit(Date date, double amount) {
        Transaction.Deposit t = add(new Transaction.Deposit(), date);
        t.cashAccount.setValue(cash.toEntity());
        t.amount.setValue(new CurrencyAmount(amount, cash.getCurrencyCode()));
        return t;
    }

    /**
     * The price currency is passed on its own and may differ from the cash account's currency;
     * quantity and price are set as given.
     */
    public <T extends Transaction.CashSecurityTrade> T trade(T t, Date date, Identifier security, double qty, double price, String currency) {
        add(t, date);
        t.security.setValue(security);
        t.securitiesAccount.setValue(broker.toEntity());
        t.cashAccount.setValue(cash.toEntity());
        t.quantity.setValue(qty);
        t.price.setValue(new CurrencyAmount(price, currency));
        return t;
    }
}
