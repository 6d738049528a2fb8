/*
 * Loads portfolios from the store returned by ContentEnvironment and keeps loaded ones per
 * view-model instance in a map keyed by Identifier. A static helper reads the transaction-tracking
 * flag from a stored file's header without loading the portfolio. getCachedPortfolio is the cached
 * path and loadPortfolio the uncached one.
 */
package org.drarivan.app.dataset.portfolio.editor;

import app.model.Identifier;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import java.util.HashMap;

import lib.drarivan.datastructure.io.file.FileRepository;
import lib.drarivan.datastructure.io.file.FileSerializer;
import lib.drarivan.platform.portfolio.Portfolio;

import org.drarivan.app.ContentEnvironment;

public class PortfolioEditorViewModel extends AndroidViewModel {
    /**
     * Entries are only added, never removed. A null load result is stored too, and because get
     * then returns null the next call loads again.
     */
    private HashMap portfolioCache = new HashMap();

    /**
     * Returns a three-state answer: TRUE or FALSE when the header is a DefaultFileHeader, and null
     * for any other header type, including a null header. Being static synchronized, it locks on
     * the class, not on a view-model instance.
     */
    public static synchronized Boolean isTrackingTransactions(Identifier portfolioId) {
        FileRepository store = ContentEnvironment.getPortfolioStore();
        FileSerializer.FileHeader fileHeader = store.getHeader(portfolioId);
        if (fileHeader instanceof FileSerializer.DefaultFileHeader) {
            FileSerializer.DefaultFileHeader defaultHeader = (FileSerializer.DefaultFileHeader) fileHeader;
            // The comparison ignores case, so "TRUE" or "True" count as tracking; a missing value
            // or any other text gives FALSE.
            return "true".equalsIgnoreCase(defaultHeader.getBase().getValue("TRACK-TRANSACTIONS"));
        }
        return null;
    }

    public static Portfolio loadPortfolio(Identifier portfolioId) {
        FileRepository store = ContentEnvironment.getPortfolioStore();
        // A null id returns null without touching the store.
        return portfolioId == null ? null : (Portfolio) store.load(portfolioId);
    }

    /**
     * Synchronized on this instance, so two threads asking for the same id do not both load it.
     */
    public synchronized Portfolio getCachedPortfolio(Identifier portfolioId) {
        if (portfolioId == null) {
            return null;
        }
        Portfolio portfolio = (Portfolio) portfolioCache.get(portfolioId);
        // A null value may mean "never loaded" or "previously loaded as null"; both cases trigger
        // a new load.
        if (portfolio == null) {
            portfolio = PortfolioEditorViewModel.loadPortfolio(portfolioId);
            portfolioCache.put(portfolioId, portfolio);
        }
        return portfolio;
    }

    public PortfolioEditorViewModel(Application application2) {
        super(application2);
    }
}
