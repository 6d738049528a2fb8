/*
 * Keeps portfolios in the shared portfolio file repository and exposes their positions as
 * watchlist entries, so prices can be subscribed to like a watchlist. Plain positions are replaced
 * in place by PositionEntry wrappers, each holding a WatchlistEntry for its security. subscribe
 * hands those entries to the dataset manager, and refreshPrices copies their last trade date and
 * price back into the positions and the portfolio's security collection. Static helpers create,
 * add, load, sort and save portfolios; static synchronized methods lock on the class, while
 * instance ones lock on the repository object. Saving goes through savePortfolio, either on the
 * caller's thread or on a new one.
 */
package org.drarivan.app.dataset.portfolio;

import app.config.ConfigGroup;
import app.config.ConfigNode;
import app.config.ConfigNode.BaseConfigNode;
import app.model.Identifiable;
import app.model.Identifier;

import android.app.Application;

import java.util.Comparator;
import java.util.Date;

import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistEntry;
import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistListener;
import lib.drarivan.datastructure.datatype.StringType;
import lib.drarivan.datastructure.io.file.FileRepository;
import lib.drarivan.platform.portfolio.Portfolio;
import lib.drarivan.platform.portfolio.Position;
import lib.drarivan.platform.portfolio.SecurityCollection;

import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.dataset.portfolio.editor.PortfolioEditorDialogs.PortfolioCallback;
import org.drarivan.app.dataset.watchlist.WatchlistStore;

public class PortfolioRepository extends WatchlistStore
{
	/**
	 * A position paired with a watchlist entry for its security; the entry carries the live change
	 * percentage used for sorting.
	 */
	public static class PositionEntry extends Position
	{
		public WatchlistEntry resource;	
		
		public boolean hasChanged = false;
		
		public PositionEntry(Identifier identifier) {
			this.resource = new WatchlistEntry(identifier);
		}
		public WatchlistEntry getResource() {
			return this.resource;
		}

		/**
		 * Only the security name is refreshed, taken from the label of the locally stored header
		 * when one exists; on failure the error is printed and the name is left unchanged.
		 */
		public void refreshPrice() {
			try {
			Identifiable localSecurity = ContentEnvironment.getDataStore().getHeader(getSecurity());	
			if (localSecurity != null) {
				setSecurityName(localSecurity.getIdentifier().getLabel());
			}
			} catch (Exception e) {
				e.printStackTrace();
			}  
		}
		
		@Override
		public int compareTo(Object other) {
			return compareOrdering((ConfigNode) other);
		}
	
		@Override
		public int compareOrdering(ConfigNode other) {
			// Two entries compare case-insensitively by display name; any other pairing falls back
			// to the superclass ordering.
			if (other instanceof PositionEntry && getDisplayName() != null)
				return getDisplayName().compareToIgnoreCase(((PositionEntry)other).getDisplayName());
			return super.compareOrdering(other);
		}
		
		/**
		 * Fallback order: the resource label, then the security name, then the security id. For
		 * example, with no label and an empty name the id is returned.
		 */
		public String getDisplayName() {
			String name = resource != null && resource.getIdentifier() != null && resource.getIdentifier().getLabel() != null ?
					resource.getIdentifier().getLabel() : this.getSecurityName();
			return name == null || name.isEmpty() ? getSecurity().getId() : name;		
		}
	}
	
	/**
	 * sortPositions matches options by index, so the order of these entries must stay the same.
	 */
	public static final String[] SORT_OPTIONS = { "Name", "%-Change (Descending)",
		"%-Change (Ascending)", "Position Value", "Position Value Change", "Position Value %-Change" };
		
	
	public PortfolioRepository(Application application) {
		super(application);
	}
	/**
	 * Creates one position per identifier, in the same order, each dated now and placed in the
	 * "POSITION" group.
	 */
	public static Position[] createPositions(Identifier... identifiers) {
		final int length = identifiers.length;
		Position[] positions = new Position[length];
		for (int i = 0; i < length; i++) {
			Position position = new Position(identifiers[i], 0., 0., null, 1., new Date());
			positions[i] = position;
			position.getIdentifier().setGroup("POSITION");
		}
		return positions;
	}

	/**
	 * Loads the portfolio or starts an empty one under the id, then appends and stores it; the
	 * class lock keeps concurrent calls from overwriting each other's additions.
	 */
	public synchronized static void addPositions(Identifier portfolioId, Position... positions) throws Exception {
		final lib.drarivan.datastructure.io.file.FileRepository portfolioStore = ContentEnvironment.getPortfolioStore();
		Portfolio portfolio = (Portfolio) portfolioStore.load(portfolioId);
		if (portfolio == null)
			portfolio = new Portfolio(portfolioId);
		portfolio.addPositions(positions);
		portfolioStore.store(portfolio);
	}
	/**
	 * A null portfolio is ignored. The callback runs only after a successful store; on an
	 * exception the error is printed and the callback is skipped.
	 */
	private static void savePortfolio(Portfolio portfolio, PortfolioCallback call) {
		if (portfolio == null)
			return;
		try {
			long start = System.currentTimeMillis();
			final FileRepository portfolioStore = ContentEnvironment.getPortfolioStore();
			portfolioStore.store(portfolio);

			long end = System.currentTimeMillis();
			System.out.println("###> Portfolio stored (in " + (end - start) + "ms): " + portfolio.getIdentifier());

			if (call != null)
				call.run(portfolio);
		} catch (Exception e) {
			e.printStackTrace();
		}			
	}

	/**
	 * A null id returns null without loading anything.
	 */
	public static Portfolio loadPortfolio(Identifier id) {
		lib.drarivan.datastructure.io.file.FileRepository store = ContentEnvironment.getPortfolioStore();
		return  id == null ? null : (Portfolio) store.load(id);
	}

	public synchronized static void sortPositions(final Portfolio portfolio, final String sortOption) {
		try {
			// A blank option falls back to the portfolio's natural order.
			if (StringType.isBlank(sortOption)) {
				portfolio.sortNaturally();
				return;
			}
			
			portfolio.sortChildren(new Comparator() {

				@Override
				public int compare(Object arg0, Object arg1) {
					return compareNodes((ConfigNode)arg0, (ConfigNode)arg1);
				}

				private int compareNodes(ConfigNode arg0, ConfigNode arg1) {
					if (arg0 instanceof PositionEntry && arg1 instanceof PositionEntry) {
						PositionEntry me = (PositionEntry) arg0;
						PositionEntry other = (PositionEntry) arg1;
						final boolean descending = sortOption.equalsIgnoreCase(SORT_OPTIONS[1]);
						boolean ascending = sortOption.equalsIgnoreCase(SORT_OPTIONS[2]);
						// By name: with full names shown, entries compare by display name ignoring
						// case; otherwise by resource id, case-sensitively.
						if (sortOption.equalsIgnoreCase(SORT_OPTIONS[0])) {
							if (portfolio.isShowFullNames())
								return arg0.compareTo(arg1);
							return me.resource.getIdentifier().getId().compareTo(other.resource.getIdentifier().getId());
						} else if (descending || ascending) {
							// A missing change becomes NaN, which Double.compare ranks above every
							// number. Ascending therefore puts such entries last, and descending
							// (coefficient -1) puts them first.
							int coeff = descending ?  -1 : 1;
							Double a = me.resource.changePercent == null ? Double.NaN : me.resource.changePercent;
							Double b = other.resource.changePercent == null ? Double.NaN : other.resource.changePercent;
							return coeff * Double.compare(a, b);
						} else if (sortOption.equalsIgnoreCase(SORT_OPTIONS[3])) {
							// These three options negate the comparison so the largest value comes
							// first.
							return -Double.compare(me.getAbsoluteLastValue(), other.getAbsoluteLastValue());
						} else if (sortOption.equalsIgnoreCase(SORT_OPTIONS[4])) {
							return -Double.compare(me.getSignedGain(), other.getSignedGain());
						} else if (sortOption.equalsIgnoreCase(SORT_OPTIONS[5])) {
							return -Double.compare(me.getReturnRatio(), other.getReturnRatio());
						}
					}
					// Non-entry nodes and unmatched options use the default ordering.
					return arg0.compareTo(arg1);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Stores on a new thread when async is set, otherwise on the calling thread
	public synchronized static Thread saveAsync(final Portfolio portfolio, boolean async,
			final PortfolioCallback call) {
		Runnable func = () -> {
			savePortfolio(portfolio, call);
		};
		// The caller gets the thread back and may join it. The class lock is held only while the
		// thread starts, so the store itself runs outside the lock.
		if (async) {
			Thread thread = new Thread(func);
			thread.start();
			return thread;
		} else
			func.run();
		return null;
	}
	/**
	 * Only wrapped positions whose resource has both a last trade date and a last price are
	 * updated; a price of 0 is replaced by the last price. An exception for one position is
	 * printed and the loop continues.
	 */
	public synchronized static void refreshPrices(Portfolio portfolio) {
		final SecurityCollection collection = portfolio.getOrCreateSecurities();
		
		for (Position position : portfolio.getPositions()) {
			try {
				if (position instanceof PositionEntry) {
					WatchlistEntry resource = ((PositionEntry) position).getResource();
					if (resource != null && resource.lastTradeDate != null && resource.lastPrice != null) {
						position.setLastPrice(resource.lastTradeDate, resource.lastPrice);
						if (position.getPrice() == 0)
							position.setPrice(resource.lastPrice);
						final BaseConfigNode cell = collection.setSecurityPrice(position.getSecurity(),
								resource.lastTradeDate, resource.lastPrice);
						// The matching security cell is labelled with the position's security
						// name.
						if (cell != null)
							cell.getIdentifier().setLabel(position.getSecurityName());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public Portfolio toSettings(ConfigGroup model) {
		// Wrapping without a listener leaves the positions unsubscribed.
		return model == null ? null : wrapPositions((Portfolio) model, null);
	}
	public WatchlistEntry[] getPositionResources(Portfolio model) {
		// A null model gives an empty array. Plain positions get a new wrapper on each call that
		// is not written back into the model.
		final int positions = model == null ? 0 : model.getPositionCount();
		WatchlistEntry[] entries = new WatchlistEntry[positions];
		for (int i = 0; i < positions; i++) {
			Position position = model.getPosition(i);
			PositionEntry entry = wrapPosition(position, null);
			entries[i] = entry.getResource();
		}
		return entries;
	}
	@Override
	public Portfolio createSettings(Identifier portfolio) {
		return new Portfolio(portfolio);
	}

	/**
	 * Works on the cached portfolio only and does nothing if none is cached; every position must
	 * be a PositionEntry or the cast throws. Nothing is stored here.
	 */
	public synchronized void removePositions(Identifier portfolioId, Position... positions) {
		final Portfolio portfolio = (Portfolio) getCachedSettings(portfolioId);
		if (portfolio == null)
			return;
		for (Position position : positions) {
			portfolio.removeSecurities(position.getIdentifier());
			unsubscribe(((PositionEntry)position).getResource());
		}
	}
	public Portfolio wrapPositions(Portfolio model, WatchlistListener listener) {
		if (model == null)
			return null;
		for (int i = 0; i < model.getPositionCount(); i++) {
			model.setPosition(i, wrapPosition(model.getPosition(i), listener));
		}
		return model;
	}
	/**
	 * An already wrapped position is returned unchanged and is not resubscribed, even when a
	 * listener is given. A new wrapper copies the sets, identifier and attributes and refreshes
	 * its name before subscribing.
	 */
	public PositionEntry wrapPosition(Position position, WatchlistListener listener) {
		if (position == null)
			return null;
		if (position instanceof PositionEntry) {
			return (PositionEntry) position;
		}
		PositionEntry entry = new PositionEntry(position.getSecurity());
		entry.addSets(position.getSets());
		entry.setIdentifier(position.getIdentifier());
		entry.setAttributes(position.getAttributes());
		entry.refreshPrice();
		
		if (listener != null)
			try {
				subscribe(listener, entry.resource);				
			} catch (Exception e) {
				e.printStackTrace();
			}
		return entry;
	}
	@Override
	public FileRepository getFileRepository() {
		return ContentEnvironment.getPortfolioStore();
	}
	@Override
	public WatchlistEntry[] getEntries(ConfigGroup portfolio) {
		return getPositionResources((Portfolio)portfolio);
	}
	@Override
	public synchronized void subscribe(final WatchlistListener listener,
			WatchlistEntry... entries) {
		// Every entry gets the same listener before the subscription; if subscribing fails, the
		// error is printed and the listeners stay set.
		for (WatchlistEntry entry : entries) {
			entry.listener = listener;
		}
		try {
			getDatasetManager().subscribeAll(entries);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
