/*
 * Runs Google Play Billing for a purchase screen and for background checks of stored purchases. On
 * attach, it builds one client with a purchase-update listener and connects it. A successful
 * connection loads owned subscriptions into subscribedPurchases, then queries subscription product
 * details, sorts them by price and posts one option row per product onto optionsHost. A click on a
 * row launches the billing flow and remembers the SKU for the later support report. If setup
 * fails, or no row appears within four seconds, the screen falls back to PayPalBilling. The static
 * verification path builds a separate manager whose client re-queries purchases, checks signatures
 * remotely and stores the SKUs that pass.
 */
package org.drarivan.app.billing;

import app.template.UrlFetcher;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import time.DateUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lib.drarivan.datastructure.datatype.StringType;
import lib.drarivan.datastructure.datatype.TimeType;

import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.R;

/**
 * Encapsulates Google Play Billing interactions for the app.
 */
public class BillingManager implements PurchaseActivity.PurchaseController {

	/**
	 * Callback for asynchronous billing steps: a null argument means the step succeeded, otherwise
	 * it carries the exception that stopped it.
	 */
	private static interface ExceptionCallback {
		void onResult(Exception exception);
	}

	/**
	 * Storage keys under which BillingEntitlements keeps the subscription and in-app product lists
	 * and their update times; they are package-visible because VerificationSetupListener passes
	 * them on.
	 */
	static String SUBSCRIPTION_KEY = "GP-SUBSCRIPTION";
	static String INAPP_KEY = "GP-PURCHASE";

	/**
	 * Returns true if a stored subscription or purchase grants the feature.
	 * 
	 * @param context The app context.
	 * @param feature The feature to check.
	 */
	public static boolean hasPlayStoreEntitlement(Context context, BillingEntitlements.Feature feature) {
		// Subscriptions are checked first, then one-time purchases, both mapped through the
		// license SKU catalog; the first match returns true.
		if (BillingEntitlements.checkPurchaseEntitlement(context, feature, SUBSCRIPTION_KEY, BillingEntitlements.LicenseCatalog.productByLicenseSku)) {
			return true;
		}
		if (BillingEntitlements.checkPurchaseEntitlement(context, feature, INAPP_KEY, BillingEntitlements.LicenseCatalog.productByLicenseSku)) {
			return true;
		}
		return false;
	}

	/**
	 * Verification is delegated to a remote endpoint: data, signature and the catalog key
	 * reference go URL-encoded as query parameters. Only a trimmed response of "true", in any
	 * letter case, counts as verified, so a null or other response gives false. An IOException
	 * propagates, and onPurchasesQueried then skips that purchase.
	 */
	private static boolean verifySignature(String data, String signature) throws IOException {
		String key = URLEncoder.encode(BillingEntitlements.LicenseCatalog.publicKeyFile, "UTF-8");
		String urlRequest = "https://billing-api.example/api/gps-payment/verify-signature.php?data=" + URLEncoder.encode(data, "UTF-8") + "&signature=" + URLEncoder.encode(signature, "UTF-8") + "&key=" + key;
		String result = UrlFetcher.fetchUrl(urlRequest, 60);
		System.out.println(urlRequest.length() + " >>> Billing client: Purchase signature verification: Verified: Response '" + result + "'" + " Request: '" + data + "'");
		return (result != null) && result.trim().equalsIgnoreCase("true");
	}

	/**
	 * Created lazily by createClient and then shared by attach, launchBillingFlow, destroy and
	 * sendPurchaseReport.
	 */
	private BillingClient billingClient;
	/**
	 * PayPal helper, replaced each time startActivation or addActivationView runs; resume forwards
	 * only to the one created last.
	 */
	private PayPalBilling activationHelper;
	/**
	 * Set by launchBillingFlow so that sendPurchaseReport can put the product title and price into
	 * the report subject.
	 */
	private SkuDetails selectedSku;

	/**
	 * SKU to Purchase maps; queryPurchasesAsync clears and fills them, and the row builders read
	 * them to mark products as already owned.
	 */
	private Map subscribedPurchases = new ConcurrentHashMap();
	private Map inAppPurchases = new ConcurrentHashMap();
	/**
	 * SKU to option-row TextView maps, used by showMessage to change a row's status text;
	 * handleSkuDetails clears the map of the queried type before rebuilding its rows.
	 */
	private Map subscriptionViews = new ConcurrentHashMap();
	private Map inAppViews = new ConcurrentHashMap();

	/**
	 * Builds the client only once: later calls return the same instance and ignore their
	 * arguments, so the listener keeps the context and billingStatus of the first call.
	 * billingStatus is null on the background verification path.
	 */
	private BillingClient createClient(Context context, TextView billingStatus) {
		if (billingClient == null) {
			PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {

				@Override
				public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
					// Both update times are reset before the result code is examined, so a
					// cancelled or failed flow resets them too.
					BillingEntitlements.setProductUpdateTime(context, SUBSCRIPTION_KEY, null);
					BillingEntitlements.setProductUpdateTime(context, INAPP_KEY, null);
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
						for (Purchase purchase : purchases) {
							// Pending purchases only get a status text on their rows; an
							// acknowledgement is sent only for purchases in PURCHASED state.
							if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
								// Show info.
								for (String sku : purchase.getSkus()) {
									showMessage(sku, "Pending...");
								}
							}
							// Acknowledge purchase.
							if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged())
								acknowledgePurchase(billingClient, purchase, (e) -> handlePurchaseResult(purchase, context, billingStatus, e));
						}

					} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
						// Ignore.
					}
				}

				// Runs after an acknowledgement attempt. On success, every SKU row of the purchase
				// shows the success text and a report goes to support; on an exception, its
				// message is shown in billingStatus when one exists. A non-OK acknowledge result
				// never reaches this method, because logAcknowledge calls back only on OK.
				private void handlePurchaseResult(Purchase purchase, Context context, TextView billingStatus, Exception exception) {
					if (exception == null) {
						// Show report.
						for (String sku : purchase.getSkus()) {
							showMessage(sku, "Successfully subscribed");
						}
						// Send report to support.
						BillingManager.this.sendPurchaseReport(context, purchase);
					}
					// Show error.
					if (exception != null) {
						// Null when the client was built for background verification.
						if (billingStatus != null) {
							billingStatus.setText("Error: " + exception.getMessage());
						}
					}
				}
			};
			// Build billing client.
			billingClient = BillingClient.newBuilder(context)
				.enablePendingPurchases()
				.setListener(purchasesUpdatedListener)
				.build();
		}
		return billingClient;
	}

	@Override
	public void destroy() {
		// The connection is ended only when the client reports ready.
		if (billingClient.isReady()) {
			billingClient.endConnection();
		}
	}

	/**
	 * Sends an acknowledgement only for unacknowledged purchases in PURCHASED state; otherwise
	 * nothing is sent and the callback is never called. Exceptions thrown synchronously go to the
	 * callback, while the asynchronous result is handled by logAcknowledge.
	 */
	private static void acknowledgePurchase(BillingClient billingClient, Purchase purchase, ExceptionCallback callback) {
		try {
			if ((purchase.isAcknowledged() == false) && (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)) {
				AcknowledgePurchaseParams acknowledgePurchaseParams =
					AcknowledgePurchaseParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.build();
				billingClient.acknowledgePurchase(acknowledgePurchaseParams, (billingResult) -> {
					logAcknowledge(purchase, callback, billingResult);
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onResult(e);
			}
		}

	}

	/**
	 * Only an OK result logs the purchase and calls back with null; any other response code is
	 * dropped without notifying the callback.
	 */
	private static void logAcknowledge(Purchase purchase, ExceptionCallback callback, BillingResult billingResult) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			try {
				String message = purchase.getOriginalJson();
				System.out.println(">>> Billing client: Acknowledge purchase: " + message);
				if (callback != null) {
					callback.onResult(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Consumes the purchase token when the purchase is already acknowledged or is in PURCHASED
	 * state; isPurchaseActive uses this for expired in-app licenses. Exceptions are handled the
	 * same way as in acknowledgePurchase.
	 */
	private static void consumePurchase(BillingClient billingClient, Purchase purchase, ExceptionCallback callback) {
		try {
			if ((purchase.isAcknowledged() != false) || (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)) {
				ConsumeParams acknowledgePurchaseParams =
					ConsumeParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.build();
				billingClient.consumeAsync(acknowledgePurchaseParams, (billingResult, token) -> {
					logConsume(purchase, callback, billingResult, token);
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onResult(e);
			}
		}

	}

	/**
	 * As with acknowledgement, only an OK result reaches the callback, with null.
	 */
	private static void logConsume(Purchase purchase, ExceptionCallback callback, BillingResult billingResult, String token) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			try {
				String message = purchase.getOriginalJson();
				System.out.println(">>> Billing client: Consume purchase: " + message);
				if (callback != null) {
					callback.onResult(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * An empty SKU list returns before any query, so neither handleSkuDetails nor the callback
	 * runs and no rows are added. Exceptions raised while building or sending the query go to the
	 * callback and to an alert dialog.
	 */
	private void queryProductDetails(Activity activity, ViewGroup optionsHost, String skuType, List skuList, ExceptionCallback callback) {
		try {
			System.out.println(">>> Billing client: Query " + skuList.size() + " (" + skuType + ")  products.");
			if (skuList.isEmpty()) {
				return;
			}
			SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
			builder.setSkusList(skuList)
				.setType(skuType);
			billingClient.querySkuDetailsAsync(builder.build(), (billingResult, detailsResponse) -> {
				handleSkuDetails(skuType, activity, optionsHost, callback, billingResult, detailsResponse);
			});

		} catch (Exception e) {
			if (callback != null) {
				callback.onResult(e);
			}
			e.printStackTrace();
			UiHelper.showAlert(activity, "Error", e.getMessage());
		}
	}

	/**
	 * Clears the row map of the queried type, sorts the products by price ascending and dispatches
	 * each one by its own reported type. The rows themselves are added later, through posts to
	 * optionsHost.
	 */
	private void handleSkuDetails(String skuType, Activity activity, ViewGroup optionsHost, ExceptionCallback callback, BillingResult billingResult, List detailsResponse) {
		if ("subs".equalsIgnoreCase(skuType)) {
			subscriptionViews.clear();
		}
		if ("inapp".equalsIgnoreCase(skuType)) {
			inAppViews.clear();
		}
		SkuDetails[] skuDetailsResult = (SkuDetails[]) detailsResponse.toArray(new SkuDetails[detailsResponse.size()]);
		System.out.println(">>> Billing client: Query result: " + skuDetailsResult.length + " products.");
		// Sort by price.
		Arrays.sort(skuDetailsResult, (detail1, detail2) -> BillingManager.compareByPrice(detail1, detail2));
		for (SkuDetails details : skuDetailsResult) {
			if ("subs".equalsIgnoreCase(details.getType())) {
				showSubscriptionDetails(activity, details, optionsHost);
			}
			if ("inapp".equalsIgnoreCase(details.getType())) {
				showInAppDetails(activity, details, optionsHost);
			}
		}
		if (callback != null) {
			callback.onResult(null);
		}
	}

	/**
	 * Compares raw micro amounts, so 1990000 (1.99) sorts before 4990000 (4.99); currency codes
	 * are not considered.
	 */
	private static int compareByPrice(SkuDetails detail1, SkuDetails detail2) {
		return Long.compare(detail1.getPriceAmountMicros(), detail2.getPriceAmountMicros());
	}

	/**
	 * Builds a "price / unit" text and an optional trial note from ISO 8601 period strings, then
	 * posts creation of the row to optionsHost's thread.
	 */
	private void showSubscriptionDetails(Activity activity, SkuDetails details, ViewGroup optionsHost) {
		try {
			if (!details.getType().equalsIgnoreCase("subs")) {
				return;
			}
			String title = details.getTitle();
			String priceDescription = details.getPrice();
			String priceDetails = details.getFreeTrialPeriod();
			String period = details.getSubscriptionPeriod();
			String trial = "";
			// Trial trace: for "P7D", substring(1, 2) gives "7", which is not singular, so the
			// text becomes "+7 days free trial (first time subscribers)". For "P1W" the text uses
			// "week". For "P0D" no trial text is added.
			if (!StringType.isBlank(priceDetails) && priceDetails.startsWith("P")) {
				try {
					int length = priceDetails.length();
					String days = priceDetails.substring(1, length - 1);
					boolean singular = "1".equals(days);
					String periodText = formatPeriod(priceDetails, singular);
					if (!days.trim().equalsIgnoreCase("0")) {
						trial = "+" + days + " " + periodText + " free trial (first time subscribers)";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Only the unit letter of the period is used, always in singular form: "P1M" appends "
			// / month" to the price.
			if (!StringType.isBlank(period) && period.startsWith("P")) {
				priceDescription += " / " + formatPeriod(period, true);
			}

			// An owned subscription replaces any trial note with "Already subscribed."
			if (subscribedPurchases.containsKey(details.getSku()) == true) {
				Purchase active = (Purchase) subscribedPurchases.get(details.getSku());
				trial = "Already subscribed.";
			}
			final String stringValue = priceDescription;
			final String stringValue2 = trial;
			// Final copies are needed because lambdas may only capture effectively final
			// variables, and priceDescription and trial are reassigned above.
			optionsHost.post(() -> addSubscriptionView(optionsHost, title, stringValue, stringValue2, activity, details));

		} catch (Exception e) {
			e.printStackTrace();
			UiHelper.showAlert(activity, "Error", e.getMessage());
		}
	}

	/*
	 * Subscription period identifiers. P1M - 1 month P7D - 7 days
	 */
	private static String formatPeriod(String period, boolean singular) {
		// Reads only the last character: "P1M" with singular true gives "month", and a blank
		// string or unknown unit gives "".
		if (StringType.isBlank(period)) {
			return "";
		}
		if (period.endsWith("D")) {
			return singular ? "day" : "days";
		}
		if (period.endsWith("W")) {
			return singular ? "week" : "weeks";
		}
		if (period.endsWith("M")) {
			return singular ? "month" : "months";
		}
		if (period.endsWith("Y")) {
			return singular ? "year" : "years";
		}
		return "";
	}

	/**
	 * PurchaseActivity.addOptionRow creates the row; its returned TextView is registered under the
	 * SKU so that showMessage can later change its text.
	 */
	private void addSubscriptionView(ViewGroup parent, String title, String priceDescription, String priceDetails, Activity activity, SkuDetails details) {
		TextView option = PurchaseActivity.addOptionRow(parent, 2131165469, title, priceDescription, priceDetails,
			(View view) -> this.onSubscriptionClick(activity, details, view));
		subscriptionViews.put(details.getSku(), option);
	}

	private void onSubscriptionClick(Activity activity, SkuDetails details, View view) {
		launchBillingFlow(activity, details);
	}

	/**
	 * Marks the row as purchased when an in-app purchase for the SKU is stored and still within
	 * its licensed month span. isValidPurchase gets no client here, so an expired purchase is only
	 * reported as not purchased and is never consumed.
	 */
	private void showInAppDetails(Activity activity, SkuDetails details, ViewGroup optionsHost) {
		try {
			if (!details.getType().equalsIgnoreCase("inapp")) {
				return;
			}
			Purchase inAppPurchase = (Purchase) inAppPurchases.get(details.getSku());
			boolean purchased = BillingManager.isValidPurchase(null, details.getSku(), inAppPurchase, "inapp");
			String message = "Buy now";
			if (purchased) {
				message = "Already purchased.";
			}
			final String stringValue = message;
			optionsHost.post(() -> addInAppView(optionsHost, details, stringValue, activity));

		} catch (Exception e) {
			e.printStackTrace();
			UiHelper.showAlert(activity, "Error", e.getMessage());
		}
	}

	/**
	 * Uses the same row layout as subscriptions, showing the Play price and the purchase status.
	 */
	private void addInAppView(ViewGroup parent, SkuDetails details, String message, Activity activity) {
		TextView option = PurchaseActivity.addOptionRow(parent, 2131165469, details.getTitle(), details.getPrice(), message, (view) -> this.onInAppClick(activity, details, view));
		subscriptionViews.put(details.getSku(), option);
	}

	private void onInAppClick(Activity activity, SkuDetails details, View view) {
		launchBillingFlow(activity, details);
	}

	/**
	 * Queries subscription details for every SKU key in the monthly catalog, with no callback.
	 */
	private void loadSubscriptions(Activity activity, ViewGroup optionsHost) {
		queryProductDetails(activity, optionsHost, BillingClient.SkuType.SUBS, new ArrayList<String>(BillingEntitlements.LicenseCatalog.monthsByMonthlySku.keySet()), null);
	}

	/**
	 * Setup runs only once per manager, guarded by billingClient being null. In order, it builds
	 * the client, posts the recurring-billing notice, clears old rows and connects. A successful
	 * setup loads owned subscriptions and then the product rows; any other setup result switches
	 * to the PayPal flow.
	 */
	@Override
	public void attach(Activity activity, TextView billingStatus, ViewGroup optionsHost, ViewGroup extraHost) {
		if (billingClient == null) {
			createClient(activity, billingStatus);
			showRecurringNotice(activity, billingStatus, optionsHost, extraHost);
			try {
				// Posted so that on the UI thread it runs ahead of the rows this setup posts
				// later.
				optionsHost.post(() -> clearViews(optionsHost));
			} catch (Exception e) {
				e.printStackTrace();
			}
			billingClient.startConnection(new BillingClientStateListener() {

				@Override
				public void onBillingServiceDisconnected() {
					System.out.println(">>> Billing service disconnected.");
					PurchaseActivity.postText(billingStatus, "Billing service disconnected.");
				}

				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					System.out.println(">>> Billing client: " + billingResult.getDebugMessage());

					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						System.out.println(">>> Billing client successfully set up.");
						// Owned subscriptions must be loaded before the rows are built, because
						// showSubscriptionDetails checks subscribedPurchases to mark them.
						queryPurchasesAsync(billingClient, BillingClient.SkuType.SUBS, subscribedPurchases, (e) -> this.onPurchasesLoaded(activity, optionsHost, billingStatus, e));

					} else {
						// Try fallback.
						startActivation(activity, billingStatus, optionsHost, extraHost);
					}
				}

				// An error arrives here only from an exception in onPurchasesQueried. A non-OK
				// query result never calls back, so in that case no rows are loaded.
				private void onPurchasesLoaded(Activity activity, ViewGroup optionsHost, TextView billingStatus, Exception e) {
					if (e == null) {
						// Proceed with subscriptions.
						BillingManager.this.loadSubscriptions(activity, optionsHost);
					} else {
						billingStatus.setText("Error: " + e.getMessage());
					}
				}

			});

			// Safety check.
			optionsHost.postDelayed(() -> {
				// Fires after 4000 ms whatever the setup outcome; it acts only if optionsHost
				// still has no children, as when setup failed or no products came back in time.
				onSetupTimeout(optionsHost, billingStatus, extraHost, activity);
			}, 4000);

		}
	}

	private static void clearViews(ViewGroup optionsHost) {
		optionsHost.removeAllViews();
	}

	/**
	 * Clearing extraHost removes the recurring notice and the restore option, leaving only the
	 * PayPal link posted next.
	 */
	private void onSetupTimeout(ViewGroup optionsHost, TextView billingStatus, ViewGroup extraHost, Activity activity) {
		if (optionsHost.getChildCount() == 0) {
			billingStatus.setText("Google Play billing is not available.");
			extraHost.removeAllViews();
			showPaypalOption(activity, billingStatus, optionsHost, extraHost);
		}
	}

	/**
	 * selectedSku is set after launchBillingFlow returns, whatever its response code, so the
	 * support report names the last launched product.
	 */
	private void launchBillingFlow(Activity activity, SkuDetails skuDetails) {
		try {
			// Launch the billing flow
			BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
				.setSkuDetails(skuDetails)
				.build();
			BillingResult responseCode = billingClient.launchBillingFlow(activity, purchaseParams);
			selectedSku = skuDetails;
			System.out.println(">>> Billing client: Starting Billing Flow: " + skuDetails.getOriginalJson());
			responseCode.getResponseCode();

		} catch (Exception e) {
			e.printStackTrace();
			UiHelper.showAlert(activity, "Error", e.getMessage());
		}
	}

	/**
	 * Forwards only to the most recent PayPal helper; nothing happens before one exists, and
	 * errors are logged.
	 */
	@Override
	public void resume(Activity activity) {
		try {
			if (activationHelper != null) {
				activationHelper.resume(activity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onPaypalClick(Activity activity, TextView billingStatus, ViewGroup optionsHost, ViewGroup extraHost, View view) {
		startActivation(activity, billingStatus, optionsHost, extraHost);
	}

	/**
	 * Replaces any previous helper and hands it the same status and host views.
	 */
	private void startActivation(Activity activity, TextView billingStatus, ViewGroup optionsHost, ViewGroup extraHost) {
		activationHelper = new PayPalBilling();
		activationHelper.attach(activity, billingStatus, optionsHost, extraHost);
	}

	public void showRestoreOption(Activity activity, ViewGroup optionsHost) {
		optionsHost.post(() -> buildRestoreOption(activity, optionsHost));
	}

	/**
	 * Nothing is added during an active trial. Otherwise it adds a bold "Already purchased?"
	 * heading and a hidden section with an explanation and an order-ID form; tapping the heading
	 * makes the section visible.
	 */
	private void buildRestoreOption(Activity activity, ViewGroup optionsHost) {
		if (BillingEntitlements.isTrialActive(activity))
			return;
		TextView already = UiHelper.createStyledLabel(activity, "Already purchased?", 2131100457, R.attr.colorTextEmphasis, 8);
		already.setGravity(Gravity.CENTER);
		already.setTypeface(null, Typeface.BOLD);
		optionsHost.addView(already);
		LinearLayout restoreView = UiHelper.createVerticalRow(activity);
		TextView desc = UiHelper.createStyledLabel(activity, "If the purchase was made via Google Play Store or Amazon App Store, please login with your Google or Amazon account for automatic activation." +
			" If payment is made directly via PayPal, please enter your order ID (not transaction ID) that you received via email.", 2131099736, R.attr.colorTextPrimary, 8);
		restoreView.addView(desc);
		addActivationView(activity, restoreView, 8);
		restoreView.setVisibility(View.GONE);
		already.setVisibility(View.VISIBLE);
		already.setOnClickListener((view) -> showLayout(restoreView, view));
		optionsHost.addView(restoreView);
	}

	private static void showLayout(LinearLayout restoreView, View view) {
		restoreView.setVisibility(View.VISIBLE);
	}

	/**
	 * Overwrites activationHelper, so a later resume reaches the helper behind this order form.
	 */
	private void addActivationView(Activity activity, ViewGroup restoreView, int paddingTop) {
		LinearLayout orderLayout = UiHelper.createVerticalRow(activity);
		UiHelper.setPadding(activity, 0, paddingTop, 0, 0, orderLayout);
		restoreView.addView(orderLayout);
		activationHelper = new PayPalBilling();
		activationHelper.postOrderForm(activity, orderLayout, "Activate with your order ID.");
	}

	public void showPaypalOption(Activity activity, TextView billingStatus, ViewGroup optionsHost, ViewGroup extraHost) {
		extraHost.post(() -> {
			addPaypalOption(activity, extraHost, billingStatus, optionsHost);
		});
	}

	/**
	 * The link is shown only outside an active trial and only after the subscription catalog has
	 * loaded.
	 */
	private void addPaypalOption(Activity activity, ViewGroup extraHost, TextView billingStatus, ViewGroup optionsHost) {
		if (BillingEntitlements.isTrialActive(activity)) {
			return;
		}
		if (BillingEntitlements.SubscriptionCatalog.loaded == false) {
			return;
		}
		TextView toPaypal = UiHelper.createStyledLabel(activity, "Payment issues? Pay with PayPal.", 2131100457, R.attr.colorTextEmphasis, 16);
		toPaypal.setGravity(Gravity.CENTER);
		toPaypal.setTypeface(null, Typeface.BOLD);
		extraHost.addView(toPaypal);
		toPaypal.setOnClickListener((view) -> onPaypalClick(activity, billingStatus, optionsHost, extraHost, view));

	}

	public void showRecurringNotice(Activity activity, TextView billingStatus, ViewGroup optionsHost, ViewGroup extraHost) {
		extraHost.post(() -> addRecurringNotice(activity, extraHost, billingStatus, optionsHost));
	}

	/**
	 * After clearing extraHost, the description is added at once while the PayPal link and restore
	 * option are queued as posts, so the description ends up above them.
	 */
	private void addRecurringNotice(Activity activity, ViewGroup extraHost, TextView billingStatus, ViewGroup optionsHost) {
		TextView desc = UiHelper.createStyledLabel(activity, "\nRecurring billing, cancel anytime. With the Quantora Pro service subscription," +
			" payment will be charged to your account.", 2131099736, R.attr.colorTextPrimary, 0);
		extraHost.removeAllViews();
		showPaypalOption(activity, billingStatus, optionsHost, extraHost);
		showRestoreOption(activity, extraHost);
		extraHost.addView(desc);
	}

	// **** Verification of stored purchases. ******

	/**
	 * Initiates an asynchronous check of stored purchases. Launches a
	 * background thread.
	 */
	public static void verifyPurchasesInBackground(Context context) {
		// Runs on a new thread, so the caller returns immediately.
		new Thread(() -> {
			verifyStoredPurchases(context);
		}).start();
	}

	/**
	 * Connects only when either key's last update is older than 30 minutes, that is 1,800,000 ms.
	 * A separate manager keeps this client's listener and maps apart from any purchase screen.
	 */
	private static void verifyStoredPurchases(Context context) {
		try {
			long halfHour = 30 * 60 * 1000; // = 0,5 hours
			boolean verifySubscription = BillingEntitlements.isRefreshDue(context, SUBSCRIPTION_KEY, halfHour);
			boolean verifyPurchase = BillingEntitlements.isRefreshDue(context, INAPP_KEY, halfHour);
			if (verifyPurchase || verifySubscription) {
				BillingManager bm = new BillingManager();
				BillingClient verificationClient = bm.createClient(context, null);
				verificationClient.startConnection(new VerificationSetupListener(context, verificationClient));
				// The verification manager is destroyed 30 seconds later on another thread,
				// whatever its queries have finished by then.
				new Thread(() -> destroyAfterDelay(bm)).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void destroyAfterDelay(BillingManager bm) {
		try {
			Thread.sleep(30000);
			bm.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void setResultText(TextView inAppMessage, String message) {
		inAppMessage.setText(message);
	}

	private static void setPendingText(TextView option, String message) {
		option.setText(message);
	}

	/**
	 * Returns true unless a purchase has expired.
	 */
	public static boolean isValidPurchase(BillingClient localVerificationHelper, String sku, Purchase purchase, String purchaseType) {
		if (purchaseType.equalsIgnoreCase(BillingClient.SkuType.INAPP)) {
			return isPurchaseActive(localVerificationHelper, sku, purchase, purchaseType);
		}
		return true;
	}

	/**
	 * Looks up the SKU's month count; the purchase is active when the current time lies between
	 * purchaseTime and purchaseTime plus that many months. For example, a 6-month SKU bought at
	 * time T is active until DateUtils.addMonths(T, 6). An unknown SKU, a null purchase or an
	 * exception gives false. An inactive purchase is consumed only when a client is passed in.
	 */
	public static boolean isPurchaseActive(BillingClient localVerificationHelper, String sku, Purchase purchase, String purchaseType) {
		try {
			Integer months = (Integer) BillingEntitlements.LicenseCatalog.monthsByLicenseSku.get(sku);
			if (months != null && purchase != null) {
				Date activated = new Date(purchase.getPurchaseTime());
				Date expires = DateUtils.addMonths(activated, months);
				System.out.println("Expiration date of '" + sku + "': " + TimeType.dayFormat.format(expires));
				boolean active = TimeType.isWithin(new Date(), activated, expires);
				if (active == false && localVerificationHelper != null) {
					consumePurchase(localVerificationHelper, purchase, null);
				}
				return active;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A fresh local map keeps these results out of the screen's maps; the valid SKUs are saved
	 * under purchaseKey once the query returns.
	 */
	public static void queryPurchases(Context context, BillingClient verificationClient, String purchaseType, String purchaseKey) {
		Map purchases = new HashMap();
		System.out.println(">>> Verification billing client: query purchases for '" + purchaseType + "'.");
		queryPurchasesAsync(verificationClient, purchaseType, purchases, (e) -> onPurchasesVerified(purchases, purchaseType, verificationClient, context, purchaseKey, e));
	}

	/**
	 * Stores the list even when e is non-null, using whatever entries were collected before the
	 * exception, and records the current time as the update time. A non-OK query never reaches
	 * this method, so nothing is stored in that case.
	 */
	private static void onPurchasesVerified(Map purchases, String purchaseType, BillingClient verificationClient, Context context, String purchaseKey, Exception e) {
		System.out.println(">>> Verification billing client: " + purchases.size() + " purchases for '" + purchaseType + "' found.");
		List storedKeys = new ArrayList();
		for (Object key : purchases.keySet()) {
			boolean valid = isValidPurchase(verificationClient, (String) key, (Purchase) purchases.get(key), purchaseType);
			System.out.println(">>> Validating Purchase: '" + key + "' (is valid: " + valid + ")");
			if (valid) {
				storedKeys.add(key);
			}
		}
		BillingEntitlements.setStoredProducts(context, purchaseKey, (String[]) storedKeys.toArray(new String[storedKeys.size()]));
		BillingEntitlements.setProductUpdateTime(context, purchaseKey, new Date());
	}

	/**
	 * The target map is cleared before the asynchronous query, so it stays empty until the result
	 * arrives.
	 */
	public static void queryPurchasesAsync(BillingClient client, String purchaseType, Map purchases, ExceptionCallback callback) {
		purchases.clear();
		client.queryPurchasesAsync(purchaseType, (billingResult, purchaseList) -> onPurchasesQueried(purchases, client, callback, billingResult, purchaseList));
	}

	/**
	 * Only OK results are processed, and a non-OK result calls no callback. Each purchase needs a
	 * verified signature, checked over the network for every purchase; a failed or unreachable
	 * check skips it. A purchase that passes is mapped under every SKU it contains and is
	 * acknowledged if that has not happened yet.
	 */
	private static void onPurchasesQueried(Map purchases, BillingClient client, ExceptionCallback callback, BillingResult billingResult, List purchaseList) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			try {

				for (Purchase purchase : (List<Purchase>) purchaseList) {
					System.out.println(">>> Billing client: Query purchase: " + purchase.getOriginalJson());
					try {
						if (verifySignature(purchase.getOriginalJson(), purchase.getSignature()) == false) {
							System.out.println(">>> Billing client: Invalid purchase signature: " + purchase.getOriginalJson());
							continue;
						}
					} catch (IOException e1) {
						e1.printStackTrace();
						continue;
					}
					for (String sku : purchase.getSkus()) {
						purchases.put(sku, purchase);
					}
					// Acknowledge purchase if necessary.
					if (purchase.isAcknowledged() == false) {
						acknowledgePurchase(client, purchase, null);
					}
				}
				if (callback != null) {
					callback.onResult(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (callback != null) {
					callback.onResult(e);
				}
			}
		}
	}

	/**
	 * Sends a report about a completed purchase to support.
	 */
	private void sendPurchaseReport(Context context, Purchase purchase) {
		// The subject carries the last launched product's title and price when known. The body
		// fields are gathered in an inner try, so the text collected before a failed lookup is
		// still sent. An install time of 0 shows as "N/A".
		try {
			String subject = "In-App Purchase:";
			String body = "\n";
			try {
				if (selectedSku != null) {
					subject = "In-App Purchase: " + selectedSku.getTitle();
					subject += " (" + selectedSku.getPrice() + " " + selectedSku.getPriceCurrencyCode() + ")";
				}
				long updated = ContentEnvironment.getFirstInstallTime(context);
				body += "\n\n--- Product ---\n";
				body += "\nPurchase Order-ID: " + purchase.getOrderId();
				body += "\nPurchase Package: " + purchase.getPackageName();
				body += "\nBilling Package: " + billingClient.getClass().getName();
				int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
				body += "\nApp Version: " + version;
				Locale locale = context.getResources().getConfiguration().locale;
				body += "\nLocale: " + locale;
				String installation = "N/A";
				if (updated != 0) {
					installation = TimeType.dayFormat.format(new Date(updated));
				}
				body += "\nInstallation: " + installation;
				body += "\n\n--- Device ---\n";
				body += PurchaseActivity.getDeviceInfo(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
			ContentEnvironment.sendFeedback(subject, body);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates both the subscription row and the in-app row registered for the SKU, each through a
	 * post on that view.
	 */
	private void showMessage(String sku, String subscribeMessage) {
		TextView option = (TextView) subscriptionViews.get(sku);
		TextView inAppMessage = (TextView) inAppViews.get(sku);
		if (option != null) {
			option.post(() -> {
				setPendingText(option, subscribeMessage);
			});
		}
		if (inAppMessage != null) {
			inAppMessage.post(() -> {
				setResultText(inAppMessage, subscribeMessage);
			});
		}
	}

}
