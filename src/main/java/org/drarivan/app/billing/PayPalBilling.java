/*
 * Offers prepaid PayPal subscriptions as an alternative to store billing, and verifies them by
 * order ID against a billing web API. attach lays out a form area and an option area, while a
 * background thread creates one order per catalog product and posts a row whose button opens the
 * PayPal approval page. The order form verifies an entered or stored ID on a new thread. A
 * verified order stores the ID and the product under the "PP" tag with an update time, which
 * hasPayPalSubscription reads. Checks without a status view are rate-limited and retried 30
 * seconds after a failure.
 */
package org.drarivan.app.billing;

import time.DateUtils;

import app.template.UrlFetcher;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

import lib.drarivan.datastructure.datasource.resource.HttpSource;
import lib.drarivan.datastructure.datatype.DoubleType;
import lib.drarivan.datastructure.datatype.StringType;
import lib.drarivan.datastructure.datatype.TimeType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.drarivan.app.AppSettings;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.R;

public class PayPalBilling implements PurchaseActivity.PurchaseController {

    /**
     * Created by buildOrderForm; PayPalButtonListener and resume read it, and it stays null until
     * the form is built.
     */
    EditText orderIdInput = null;
    /**
     * Status line of the order form, set by buildOrderForm; the attach parameter of the same name
     * is a different view.
     */
    TextView statusView = null;

	public PayPalBilling() {}

	/**
	 * Background check of the stored order ID; a blank or missing ID does nothing, and a present
	 * one goes through the rate limit in startVerification.
	 */
	public static void activateStoredOrder(final Context context) {

		final String orderId = AppSettings.getString( context, "PAYPAL_ORDER_ID", null );

		if ( !StringType.isBlank( orderId ) ) {
			startVerification( context, orderId, null );
		}

	}

	/**
	 * Posted on the preamble, so the order form is built after showOrderForm has attached it.
	 */
	private void postPayPalNotice(final Context context, final ViewGroup parent, final ViewGroup container) {
		parent.post( () -> showNonRecurringNotice( context, parent, container ) );
	}

    public static boolean hasPayPalSubscription(final Context context, final BillingEntitlements.Feature feature) {
        return BillingEntitlements.checkPurchaseEntitlement(context, feature,
                "PP", BillingEntitlements.SubscriptionCatalog.productBySku );
    }

    /**
     * Queues the order form into parent and replaces the content of container with the
     * non-recurring notice.
     */
    private void showNonRecurringNotice(final Context context, final ViewGroup parent, final ViewGroup container) {

		postOrderForm(context, parent, "Activate subscription with order ID.");

		TextView textView = UiHelper.createStyledLabel(context, "\nNon-recurring billing. For a refund of the purchased subscription, please contact us at " +
				"payments@billing.example with reference to your PayPal payment.",
				2131099736, R.attr.colorTextPrimary, 0);

		textView.setGravity(Gravity.CENTER);

		container.removeAllViews();
		container.addView(textView);

    }

	private void onActivateClicked(Context context, View v) {
		startVerification( context, orderIdInput.getText().toString(), statusView);
	}

	/**
	 * Enter key-down starts verification and returns true to consume the event; all other keys
	 * return false, so normal typing continues.
	 */
	private boolean onOrderKey(Context context, View v, int keyCode, KeyEvent event) {
		if ( event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER ) {
			startVerification( context, orderIdInput.getText().toString(), statusView);
			return true;
		}
		return false;
	}

	/**
	 * Builds the status line, the order-ID field and the activate button into one vertical row. It
	 * then restores and verifies the confirmed order ID if one is stored, otherwise the last ID a
	 * purchase row put in the field; with neither, the field stays empty.
	 */
	private void buildOrderForm(final Context context, final String text, final ViewGroup container) {

		statusView = UiHelper.createStyledLabel(context, text, 2131100456,
				R.attr.colorHighlightText, View.GONE);
		orderIdInput = UiHelper.createEditText(context, "");
		final Button activateButton = UiHelper.createButton(context, 0,
				"Activate Subscription", (v) -> onActivateClicked(context, v));

		orderIdInput.setOnKeyListener( (v, keyCode, event) -> onOrderKey(context, v, keyCode, event) );
		orderIdInput.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		orderIdInput.setHint("Order-ID");

		final LinearLayout form = UiHelper.createVerticalRow(context, statusView, orderIdInput, activateButton);
		UiHelper.setPadding(context, 0, 6, 0, 16, form);
		UiHelper.setPadding(context, 0, 0, 0, 0, activateButton);

		activateButton.setCompoundDrawablePadding(0);
		activateButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		statusView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

		UiHelper.setBackgroundColors(context, R.attr.colorStatusBackground, statusView);

		// Add the form to the container.
		container.addView(form);

		// PAYPAL_ORDER_ID is only written by a successful verification; PAYPAL_ORDER_ID_DISPLAYED
		// is written there too, and also by PayPalButtonListener.
		final String orderId = AppSettings.getString( context, "PAYPAL_ORDER_ID", null);
		final String orderIdDisplayed = AppSettings.getString( context, "PAYPAL_ORDER_ID_DISPLAYED", null);

		if ( orderId != null ) {
			orderIdInput.setText( orderId );
			// A status view is given, so this verification is not rate-limited.
			startVerification( context, orderId, statusView );
		} else if ( orderIdDisplayed != null ) {
			orderIdInput.setText( orderIdDisplayed );
			startVerification( context, orderIdDisplayed, statusView );
		}

	}

    /**
     * Resets the content container to the form area followed by the option area; parent here is
     * the notice container that attach received.
     */
    private void showOrderForm(final TextView statusView, final ViewGroup container,
			   final LinearLayout preamble, LinearLayout optionContainer, final Activity activity, final ViewGroup parent) {
        statusView.setText("");
        container.removeAllViews();
        container.addView(preamble);
	    container.addView(optionContainer);
	    postPayPalNotice(activity, preamble, parent );
    }

    /**
     * Each row's listener carries that product's order ID and approval URL; the order ID also
     * serves as the displayed ID.
     */
    private void addPurchaseOption(final LinearLayout container, final String title,
								   final String price, final String description, final String orderId,
								   final Activity activity, final String orderIdDisplayed, final String approveUrl ) {
        PurchaseActivity.addOptionRow(container, 2131165484, title, price, description,
                new PayPalButtonListener(this, orderId, activity, orderIdDisplayed, approveUrl));

    }

    /**
     * Runs on the thread started by attach and makes one blocking order-creation fetch for each
     * product in SubscriptionCatalog.monthsBySku. A failure for one product is posted to the
     * status view, and the loop goes on to the next product.
     */
    private void fetchOrderOptions(final ViewGroup container,
								   final LinearLayout optionContainer, final Activity activity, final TextView statusView) {

        for ( String productId : BillingEntitlements.SubscriptionCatalog.monthsBySku.keySet() ) {

            try {

                String url = "https://billing.example/api/pp-payment/create-order.php?product-id=" + productId;
                JSONObject orderInfo = new JSONObject( UrlFetcher.fetchUrl(url, 30) );

				JSONArray purchaseUnits = HttpSource.JsonSource.getJsonArray( orderInfo, "purchase_units" );
				JSONArray links = orderInfo.getJSONArray("links");
				String orderId = orderInfo.getString("id");

				// Keeps the href of the link whose rel is "approve", compared case-insensitively;
				// without such a link it stays null and the row's button opens nothing.
				String approveUrl = null;
				for (int i = 0; i < links.length(); i++ ) {
					if ( links.getJSONObject(i).getString("rel").equalsIgnoreCase("approve") ) {
						approveUrl = links.getJSONObject(i).getString("href");
					}
				}

				// An order without purchase units gets no row.
				if ( purchaseUnits != null && purchaseUnits.length() != 0 ) {

					JSONObject unit = purchaseUnits.getJSONObject( 0 );
					// The custom_id of the first purchase unit becomes the row title.
					String customId = unit.getString("custom_id");
					String currencyCode = unit.getJSONObject("amount").getString("currency_code");
					String price = unit.getJSONObject("amount").getString("value");

					String priceString = price + " " + currencyCode;

					try {
						// Monthly figure is the total divided by the catalog months: a value of
						// "24.00" for a 12-month product gives 2.00, so the label reads "24.00 EUR
						// (2.00 EUR / month) ". A non-numeric value, or a missing months entry
						// that unboxes to null, is caught, and the label keeps only the price and
						// currency.
						double priceMonthly = Double.parseDouble(price) / BillingEntitlements.SubscriptionCatalog.monthsBySku.get(productId);
						priceString += " (" + DoubleType.AdaptiveNumberFormat.groupedTwoFormat.format(priceMonthly)+ " "
								+ currencyCode + " / month) ";
					} catch ( Exception e ) {
						e.printStackTrace();
					}

					// Effectively final copies for the lambda, since priceString and approveUrl
					// are reassigned above.
					String finalPriceString = priceString;
					String finalApproveUrl = approveUrl;
					// Rows are added through container.post because this method runs on a worker
					// thread.
					container.post( () -> this.addPurchaseOption(optionContainer, customId, finalPriceString,
								"Please activate the subscription on your devices" +
										" after payment with your order ID (not transaction ID)." , orderId, activity, orderId, finalApproveUrl) );
				}

                System.out.println( orderInfo.toString() );

            } catch ( Exception e ) {
                e.printStackTrace();
				PurchaseActivity.postText( statusView, "Error: " + e.getMessage() );
            }

        }
    }

	private static void setViewText(TextView view, String text) {
		view.setText(text);
	}

	/**
	 * Blocking; startVerification runs it on its own thread. An order still within its term stores
	 * the IDs and product; an expired one stores an empty product list; a response missing any of
	 * the three fields yields "N/A" and stores nothing. The resulting message goes to statusView
	 * when one is given.
	 */
	private static void verifyOrder(final String orderId, final Context  context,
									boolean isBackground, final TextView statusView) {

        String message;

        try {

            // The ID is trimmed and URL-encoded as UTF-8, so surrounding spaces or reserved
            // characters in a pasted ID stay out of the raw query.
            String url = "https://billing.example/api/pp-payment/verify-order.php?order-id="
                    + URLEncoder.encode(orderId.trim(), "UTF-8");
            JSONObject result = new JSONObject( UrlFetcher.fetchUrl( url, 30) );

			// Parses order-date in the device's default time zone and expects no zone or fraction
			// in the text.
			DateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            if ( result.has("product-id") && result.has("order-id") &&
                 result.has("order-date") ) {

                String orderProductId = result.getString("product-id");
                Integer orderProductMonths = BillingEntitlements.SubscriptionCatalog.monthsBySku.get(orderProductId);

                if ( orderProductMonths == null ) {
                    // An unknown product ends in the generic failure branch, so background checks
                    // retry it too.
                    throw new IllegalArgumentException("Product '" + orderProductId + "' not found.");
                }

                Date orderDate = dateTimeFormatter.parse(result.getString("order-date"));
                // Expiration is the order date plus the catalog months; the order counts as active
                // only while TimeType.isWithin places now between the two dates.
                Date expirationDate = DateUtils.addMonths(orderDate, orderProductMonths);

                if ( TimeType.isWithin(new Date(), orderDate, expirationDate ) ) {

                    message = "Successfully Activated. Expiration Date: "
                              + TimeType.dayFormat.format(expirationDate);

                    AppSettings.putString(context, "PAYPAL_ORDER_ID", orderId );
                    AppSettings.putString(context, "PAYPAL_ORDER_ID_DISPLAYED", orderId );
                    // Replaces the products stored under "PP" with this order's product.
                    BillingEntitlements.setStoredProducts(context, "PP", orderProductId);

                } else {

                    // set empty subscriptions.
                    BillingEntitlements.setStoredProducts(context, "PP");
                    message = "Subscription has expired on " + TimeType.dayFormat.format(expirationDate) + " .";

                }

                // The update time is written for both active and expired results, but not for
                // "N/A" or for failures.
                BillingEntitlements.setProductUpdateTime(context, "PP", new Date() );

            } else {
				message = "N/A";
			}

        } catch ( FileNotFoundException ex ) {

			// A FileNotFoundException from the fetch is reported as an invalid order ID and is
			// never retried.
			message = "Activation Failed: Order-ID is not valid.";
        } catch ( Exception e) {

            e.printStackTrace();
			message = "Activation Failed: " + e.getMessage();

			// Only background checks retry: a new Timer runs PayPalReverifyTask after 1000 * 30
			// ms, which is 30 seconds, and that task goes through activateStoredOrder and its
			// checks again.
			if ( isBackground ) {
				System.out.println(">>> Paypal Verification: Reverification in 30s" );
				new Timer().schedule(new PayPalReverifyTask( context ), 1000 * 30);
			}

        }

		System.out.println(">>> Paypal Verification: " + message);

		if ( statusView != null ) {
			String finalMessage = message;
			// Posted, since this method runs off the UI thread.
			statusView.post( () -> setViewText(statusView, finalMessage ) );
		}

    }

    /**
     * Shows progress at once when a status view is given, then runs verifyOrder on a new thread.
     */
    public static void startVerification( final Context context, final String orderId, final TextView statusView ) {

	    // Without a status view the check runs in the background and is rate-limited.
	    boolean isBackground = statusView == null;

		if ( statusView != null ) {
			statusView.setText("Verification...");
		}

		// 1800000 ms is 30 minutes; only background checks are skipped when BillingEntitlements
		// reports that no refresh is due.
		if ( isBackground && !BillingEntitlements.isRefreshDue( context,
				"PP", 1800000L ) ) {
			return;
		}

		new Thread( () -> verifyOrder(orderId, context, isBackground, statusView) ).start();


	}

    /**
     * The form layout is posted to the UI thread while the order options load on a new thread in
     * parallel; statusView here is the caller's view, not the field.
     */
    @Override
    public void attach(final Activity activity, final TextView statusView, final ViewGroup parent, final ViewGroup container) {

        final LinearLayout optionContainer = UiHelper.createVerticalRow( activity );
		final LinearLayout orderForm = UiHelper.createVerticalRow( activity );

        parent.post( () -> showOrderForm(statusView, parent, orderForm, optionContainer, activity, container) );

        new Thread( () -> fetchOrderOptions(parent, optionContainer, activity, statusView) ).start();

    }

    /**
     * Re-verifies whatever the order-ID field holds, with the status view, so without the rate
     * limit; before the form is built nothing happens.
     */
    @Override
    public void resume(Activity activity) {
        try {
            if ( orderIdInput != null && orderIdInput.getText() != null ) {
                startVerification(activity, orderIdInput.getText().toString(), statusView );
            }
        } catch ( Exception e) {
            e.printStackTrace();
        }
	}

    @Override
    public void destroy() {
        // nothing
    }

	/**
	 * Builds the form on the container's thread, after the work already posted there.
	 */
	public void postOrderForm(final Context context, final ViewGroup container, final String text) {
		container.post( () -> buildOrderForm(context, text, container) );
    }
}
