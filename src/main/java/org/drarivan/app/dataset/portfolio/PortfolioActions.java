/*
 * Provides helpers for adding securities to portfolios, for creating and copying portfolios, and a
 * content provider that turns stored portfolio identifiers into tabs. Adding runs as a chain:
 * addPositionsToPortfolio builds positions, showPortfolioPicker lets the user choose one
 * portfolio, and addToPortfolio either opens the editor in add-trade mode when that portfolio
 * tracks transactions or appends the positions and stores it. Most helpers print their errors and
 * show them as an alert instead of throwing. A new portfolio is named in an editor dialog and then
 * saved on the calling thread by finishSave, which also refreshes the tabs.
 */
package org.drarivan.app.dataset.portfolio;

import app.model.Identifier;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.Currency;
import java.util.Locale;

import lib.drarivan.datastructure.io.file.FileRepository;
import lib.drarivan.platform.portfolio.Portfolio;
import lib.drarivan.platform.portfolio.Position;

import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.UiHelper.SelectionCallback;
import org.drarivan.app.components.parameter.ParameterPanel.ParameterDialogCallback;
import org.drarivan.app.components.ui.ViewPagerContentManager.AbstractContentProvider;
import org.drarivan.app.components.ui.ViewPagerContentManager.TabHolder;
import org.drarivan.app.components.ui.ViewPagerContentManager.UserVisibilityListener;
import org.drarivan.app.dataset.portfolio.editor.PortfolioEditorActivity;
import org.drarivan.app.dataset.portfolio.editor.PortfolioEditorDialogs;
import org.drarivan.app.dataset.portfolio.editor.PortfolioEditorViewModel;

public class PortfolioActions extends AbstractContentProvider {
	public static void addToPortfolio(Context context, ParameterDialogCallback call, 
			final Identifier portfolioId, Position... positions) {
		try {
			// With a null portfolio nothing is added, but the callback still runs.
			if (portfolioId != null) {
				final Boolean trackTransactions = PortfolioEditorViewModel.isTrackingTransactions(portfolioId);
				// A null result is treated the same as not tracking transactions.
				if (trackTransactions != null && trackTransactions) {
					// Only a single position preselects its security; with several positions the
					// editor opens with null.
					Identifier security = positions.length == 1 ? positions[0].getSecurity() : null;
					if (security != null)
						security.setLabel(positions[0].getSecurityName());
					PortfolioEditorActivity.startWithAction(context, portfolioId, "ACTION_ADD_TRADE", security);
				} else {
					PortfolioRepository.addPositions(portfolioId, positions);
					Toast.makeText(context, "Successfully added to portfolio.", Toast.LENGTH_LONG).show();
				}
			}
			// Runs after either branch, but not when an exception was thrown.
			if (call != null)
				call.onConfirm();
		} catch (Throwable e) {
			e.printStackTrace();
			UiHelper.showAlert(context, "Error", e.getMessage());
		}
	}
	/**
	 * The copy keeps the original's group under the new name; a name already in the store throws,
	 * is shown as an alert and yields null. Only when isReal is set is the stored copy loaded and
	 * returned.
	 */
	public static Portfolio createPortfolio(Context context, Portfolio portfolio, String newName, boolean isReal) {
		try {
			final Identifier identifier = portfolio.getIdentifier();
			Identifier newIdentifier = new Identifier(newName, identifier.getGroup());
			if (ContentEnvironment.getPortfolioStore().contains(newIdentifier.getId(), newIdentifier.getGroup()))
				throw new RuntimeException("Portfolio " + newName + " already exists.");
			// Store under the new identifier, then restore the original one
			portfolio.setIdentifier(newIdentifier);
			final FileRepository portfolioStore = ContentEnvironment.getPortfolioStore();
			portfolioStore.store(portfolio);
			// Restoring the identifier leaves the caller's object under its original identity
			// after the copy is written.
			portfolio.setIdentifier(identifier);
			return isReal ? PortfolioRepository.loadPortfolio(newIdentifier) : null;			
		} catch (Throwable e) {
			e.printStackTrace();
			UiHelper.showAlert(context, "Error", e.getMessage());
		}
		return null;
	}
	private static void finishSave(Portfolio portfolio, PortfolioActions portfolioActions,
			FragmentActivity activity, UserVisibilityListener listener, Portfolio settings) {
		try {
			// Passing false stores on this thread, so the tabs refreshed next already see the
			// saved portfolio.
			PortfolioRepository.saveAsync(portfolio, false, null);
			if (portfolioActions != null)
				portfolioActions.update(activity, true);
			if (listener != null)
				listener.setUserVisible(false);
		} catch (Throwable e) {
			e.printStackTrace();
			UiHelper.showAlert(activity, "Error", e.getMessage());
		}
	}

	@Override
	protected Collection collectKeys(FragmentActivity activity) {
		// The repository is scoped to the activity, and every identifier it lists becomes a tab
		// key.
		PortfolioRepository watchlists = (PortfolioRepository) new ViewModelProvider(activity).get(PortfolioRepository.class);
		return Arrays.asList(watchlists.getAllIdentifiers());
	}

	@Override
	protected TabHolder createTab(FragmentActivity activity, Identifier portfolio) {
		return PortfolioFragment.newInstance(portfolio);
	}

	public void addPortfolio(FragmentActivity activity, UserVisibilityListener listener) {
		// A new portfolio is named "Unnamed", uses the default locale's currency code and tracks
		// transactions until the user edits it.
		final Portfolio portfolio = new Portfolio("Unnamed", "Unnamed", null);
		portfolio.setBaseCurrency(Currency.getInstance(Locale.getDefault()).getCurrencyCode());
		portfolio.setTrackTransactions(true);
		promptPortfolioName(activity, this, listener, "Add Portfolio", portfolio);
	}
	public static void addPositionsToPortfolio(final Context context, final ParameterDialogCallback call, 
			final Identifier... identifiers) {
		Position[] positions = PortfolioRepository.createPositions(identifiers);
		showPortfolioPicker(context, call, positions);
	}
	public static void showPortfolioPicker(final Context context, final ParameterDialogCallback call, 
			final Position... positions) {
		try {
			UiHelper.showChoiceDialog(context, "Add to Portfolio.", ContentEnvironment.getPortfolioStore().getAllIdentifiers(), false, new SelectionCallback() {	
				@Override
				public void onSelected(Object[] selected) {
					// The positions are added only when exactly one portfolio was picked.
					if (selected.length == 1)
						addToPortfolio(context, call, (Identifier)selected[0], positions);
				}
			}).show();

		} catch (Throwable e) {
			e.printStackTrace();
			UiHelper.showAlert(context, "Error", e.getMessage());
		}
	}
	public static void copyPortfolio(FragmentActivity activity, UserVisibilityListener listener, Portfolio portfolio) {
		try {
			// For an id "Growth" the copy is stored as "Growth Copy" and is not loaded back. A
			// duplicate name is reported inside createPortfolio, so the listener is still hidden
			// afterwards.
			createPortfolio(activity, portfolio, portfolio.getIdentifier().getId() + " Copy", false);
			if (listener != null)
				listener.setUserVisible(false);
		} catch (Throwable e) {
			e.printStackTrace();
			UiHelper.showAlert(activity, "Error", e.getMessage());
		}
	}
	private static void promptPortfolioName(final FragmentActivity activity, 
			final PortfolioActions portfolioActions, final UserVisibilityListener listener, 
			String title, final Portfolio portfolio) {
		// The editor's result is passed along as settings, but finishSave stores the same
		// portfolio object that was given to the editor.
		PortfolioEditorDialogs.showPortfolioEditor(activity, portfolio, title, (p) -> {
			finishSave(portfolio, portfolioActions, activity, listener, p);
		});
	}
}
