/*
 * Runs the Amazon Appstore in-app purchasing flow for subscriptions, and falls back to PayPal when
 * no product row appears. attach shows the recurring-billing notice, clears the content container
 * and registers a listener. In that listener, product data becomes one option row per
 * subscription, purchases record term SKUs in purchasedSkus, and purchase updates fulfil receipts,
 * refresh row status and store SKUs through BillingEntitlements. resume sends the purchase-updates
 * and product-data requests, or forwards to the PayPal controller once that exists. Four seconds
 * after attach, an empty content container brings up the PayPal link, and static helpers re-verify
 * and query stored subscriptions without any UI.
 */
package org.drarivan.app.billing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.drarivan.app.components.UiHelper;
import org.drarivan.app.R;

public class AmazonBilling implements PurchaseActivity.PurchaseController {

    /**
     * Key under which BillingEntitlements keeps the Amazon subscription SKUs and their update
     * time; both the static verification path and the attached UI path use it.
     */
    private static String SUBSCRIPTION_TAG = "AMAZON-SUBSCRIPTION";

    /**
     * Maps a term SKU to its receipt string; purchasing callbacks write it and buildProductView
     * reads it, from posted UI work, to mark rows as already subscribed.
     */
    private Map purchasedSkus = new ConcurrentHashMap();
    /**
     * Maps a SKU to the status TextView of its option row; buildProductView fills it and resume
     * clears it, so rows from an earlier pass are never updated.
     */
    private Map productViews = new ConcurrentHashMap();

    /**
     * Content container remembered by attach, so that resume can clear it before new product rows
     * arrive.
     */
    private ViewGroup container;
    /**
     * Stays null until the PayPal link is clicked; once set, resume forwards to it instead of
     * refreshing Amazon data.
     */
    private PayPalBilling payPalBilling;

    private void clearContainer() {
        this.container.removeAllViews();
    }

    private static void setViewText(TextView view, String text) {
        view.setText(text);
    }

    /**
     * Looks up the row for the SKU and posts the text change to that view, so the change runs on
     * the UI thread whatever thread the callback came on; a SKU without a row is ignored.
     */
    private void updateProductStatus( String sku, String text ) {
		TextView view = ( TextView ) productViews.get( sku );

		if ( view != null ) {
			view.post( () -> setViewText(view, text) );
		}
	}

    /**
     * Writes the list as an array under the Amazon tag, together with a fresh time stamp; an empty
     * list is still written, as an empty array.
     */
    public static void saveSubscriptions(final Context context, final List subscriptions) {
        BillingEntitlements.setStoredProducts(context, SUBSCRIPTION_TAG,
                (String[]) subscriptions.toArray(new String[subscriptions.size()]) );
        BillingEntitlements.setProductUpdateTime(context, SUBSCRIPTION_TAG, new Date());
    }

    /**
     * Attaches a new PayPal controller to the same views; from then on a non-null payPalBilling
     * routes resume to it.
     */
    private void startPayPalBilling( final Activity activity, final TextView estimateReference,
			 final ViewGroup contentContainer, final ViewGroup noticeContainer) {
        payPalBilling = new PayPalBilling();
        payPalBilling.attach(activity, estimateReference, contentContainer, noticeContainer);
    }

    /**
     * Background re-check that needs no UI. It registers a listener on the application context and
     * asks for the full purchase history, storing the term SKUs of active subscriptions.
     * Exceptions are printed and swallowed, so callers never see a failure.
     */
    public static void verifyAmazonPurchases(final Context context) {

        try {

	        // 1800000 ms is 30 minutes; when BillingEntitlements reports no refresh due for the
	        // tag, no request is sent.
	        if ( !BillingEntitlements.isRefreshDue(context, SUBSCRIPTION_TAG, 1800000L ) ) {
		        return;
	        }

            System.out.println("### Amazon Billing > Verify Purchases");

            // Only the purchase-updates callback does work here, because this path never requests
            // product data, purchases or user data.
            PurchasingService.registerListener(context.getApplicationContext(), new PurchasingListener() {

                @Override
                public void onProductDataResponse(ProductDataResponse response) {
                    // nothing
                }

                @Override
                public void onPurchaseResponse(PurchaseResponse response) {
                    // nothing
                }

                @Override
                public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {

                    try {

                        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {

                            // Collects the term SKUs of one response page.
                            List subscriptions = new ArrayList();

                            for (Receipt receipt : response.getReceipts()) {

                                System.out.println("### Amazon Billing > Verify Purchases > Purchase: " + receipt);

                                // Only subscriptions that are neither canceled nor deferred
                                if (receipt.getProductType() == ProductType.SUBSCRIPTION
                                        && !receipt.isCanceled() && !receipt.isDeferred()) {
                                    // Stores the term SKU, the SKU of the specific subscription
                                    // term, rather than the parent subscription SKU.
                                    subscriptions.add(receipt.getTermSku());
                                    System.out.println("### Amazon Billing > Valid Subscription: " + receipt.getReceiptId());
                                }

                            }

                            // Called even when no receipt qualified, in which case an empty list
                            // is stored for this page.
                            saveSubscriptions(context, subscriptions);

                            // With reset=false the SDK continues after the last returned receipt,
                            // and delivers the next page to this same callback.
                            if (response.hasMore()) {
                                PurchasingService.getPurchaseUpdates(false);
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onUserDataResponse(UserDataResponse response) {
                    // nothing
                }

            });

            // reset=true asks for the whole receipt history rather than only the changes since the
            // previous call.
            PurchasingService.getPurchaseUpdates(true);
            System.out.println("### Amazon Billing > Verify Purchases > getPurchase()");

        } catch ( Exception e ) {
            e.printStackTrace();
        }


    }

    /**
     * Row building is posted because product data arrives in an SDK callback; the catch only
     * covers the scheduling, not buildProductView, which runs later.
     */
    private void addProductOption(final Activity activity, final Product product, final ViewGroup container ) {
            try {
            container.post( () -> this.buildProductView(product, container) );

        } catch ( Exception e) {
            e.printStackTrace();
          UiHelper.showAlert( activity, "Error", e.getMessage() );
        }

    }

    /**
     * True when BillingEntitlements finds the feature among the products stored under the Amazon
     * tag, resolved through TermCatalog.productBySku.
     */
    public static boolean hasAmazonSubscription(final Context context, final BillingEntitlements.Feature feature) {
        if ( BillingEntitlements.checkPurchaseEntitlement(context, feature,
                SUBSCRIPTION_TAG, BillingEntitlements.TermCatalog.productBySku ) ) {
            return true;
        }

        return false;
    }

	/**
	 * Starts the Appstore purchase for the row's SKU; the result comes back to the registered
	 * listener's onPurchaseResponse.
	 */
	private static void purchaseProduct(final Product product, final View v) {
		PurchasingService.purchase( product.getSku() );
	}

    /**
     * The status line is the product description, unless the SKU is already in purchasedSkus. The
     * price label is always suffixed as monthly, so a price of "2.99" reads "2.99 / month". The
     * returned status view is kept so that later purchase updates can change its text.
     */
    private void buildProductView(final Product product, final ViewGroup container) {

        String status = product.getDescription();

        // Mark products that are already purchased
        if ( this.purchasedSkus.containsKey( product.getSku() ) ) {
            status = "Already subscribed.";
        }

        TextView status_ui = PurchaseActivity.addOptionRow(container, getIconResId(), product.getTitle(),
                product.getPrice() + " / month",
                status, (v) -> purchaseProduct(product, v));

        productViews.put( product.getSku(), status_ui);

    }

    private static void clearViews(final ViewGroup container) {
        container.removeAllViews();
    }

    /**
     * Runs four seconds after attach; an empty content container then means no subscription row
     * was posted, so the notice area is replaced by the PayPal link. Rows that arrive later are
     * not rechecked.
     */
    private void checkBillingAvailable( final ViewGroup container, final TextView estimateReference,
			final ViewGroup noticeContainer, final Activity activity ) {
        // Fallback billing with paypal
        if ( container.getChildCount() == 0 ) {
            estimateReference.setText("Amazon billing is not available.");
            noticeContainer.removeAllViews();
            showPayPalFallback(activity, estimateReference, container, noticeContainer);
        }
    }

	private void onPayPalClicked(final Activity activity, final TextView estimateReference,
								 final ViewGroup contentContainer, final ViewGroup noticeContainer, View view) {
		startPayPalBilling(activity, estimateReference, contentContainer, noticeContainer );
	}

	/**
	 * Adds no link while BillingEntitlements reports an active trial. The click handler passes
	 * this notice container on as the PayPal notice container.
	 */
	private void addPayPalButton ( final Activity activity, final ViewGroup container, final TextView estimateReference,
								   final ViewGroup contentContainer ) {

		if (BillingEntitlements.isTrialActive(activity ) ) {
			return;
		}

		// Show PayPal alternative
		TextView payPalLink = UiHelper.createStyledLabel(activity, "Payment issues? Pay with PayPal.",
				2131100457, R.attr.colorTextEmphasis, 16);
		payPalLink.setGravity(Gravity.CENTER);
		payPalLink.setTypeface(null, Typeface.BOLD);
		container.addView(payPalLink);
		payPalLink.setOnClickListener( v -> onPayPalClicked(activity, estimateReference, contentContainer, container, v) );

	}

    /**
     * Replaces whatever the notice container held with the recurring-billing text.
     */
    private static void addRecurringNotice(final Activity activity, final ViewGroup container) {

	    TextView textView = UiHelper.createStyledLabel(activity, "\nRecurring billing, cancel anytime. With the Acme Pro " +
				    "service subscription, payment will be charged to your account.",
		    2131099736, R.attr.colorTextPrimary, 0);
	    container.removeAllViews();
	    container.addView(textView);

    }

    /**
     * No product data is requested here; rows appear only after resume calls getProductData.
     * Errors during registration are printed, and the availability check is scheduled in any case.
     */
    @Override
    public void attach(final Activity activity, final TextView estimateReference, final ViewGroup contentContainer,
					   final ViewGroup noticeContainer ) {

	    final Activity parent = activity;

        // Amazon Billing
        try {

            System.out.println("### Amazon Billing > Billing Service");

            showRecurringNotice(activity, estimateReference, contentContainer, noticeContainer);

            // Posted, so the clear runs on the UI thread in queue order, ahead of rows that the
            // product-data callback posts later.
            contentContainer.post( () -> clearViews(contentContainer) );
            this.container = contentContainer;

            PurchasingService.registerListener(activity.getApplicationContext(), new PurchasingListener() {

                @Override
                public void onProductDataResponse(ProductDataResponse response) {

                    try {

                        Map<String, Product> productData = response.getProductData();

                        for (String sku : productData.keySet()) {

                            Product product = (Product) productData.get(sku);

                            // Only subscription products become rows; all other product types are
                            // skipped.
                            if ( product.getProductType() == ProductType.SUBSCRIPTION) {

                                addProductOption( activity, product, contentContainer );
                                System.out.println("### Amazon Billing > Product: " + product );

                            }

                        }

                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onPurchaseResponse(PurchaseResponse response) {

                    // A successful purchase only records the term SKU of an active subscription;
                    // fulfilment and stored entitlements come through the purchase-updates
                    // callback.
                    if ( response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL ) {

                        Receipt receipt = response.getReceipt();

                        // Only subscriptions that are neither canceled nor deferred
                        if ( receipt.getProductType() == ProductType.SUBSCRIPTION
                             && !receipt.isCanceled() && !receipt.isDeferred() ) {

                            purchasedSkus.put( receipt.getTermSku(), receipt.toString());

                        }

                        System.out.println("### Amazon Billing > Purchase: " + response );

                    }

                }

	            @Override
	            public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {

		            try {

			            if ( response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL ) {

				            List subscriptions = new ArrayList();

				            // The subscription test inside this loop only gates the log line;
				            // every receipt in the page is recorded, fulfilled, listed and shown
				            // as subscribed below it.
				            for ( Receipt receipt : response.getReceipts()) {

					            // Log subscriptions that are neither canceled nor deferred
					            if ( receipt.getProductType() == ProductType.SUBSCRIPTION
							            && !receipt.isCanceled() && !receipt.isDeferred() ) {

						            System.out.println("### Amazon Billing > Purchase Update: " + receipt );

					            }

					            purchasedSkus.put( receipt.getTermSku(), receipt.toString());
					            subscriptions.add( receipt.getTermSku() );

					            // Reports each receipt to the Appstore as fulfilled.
					            PurchasingService.notifyFulfillment( receipt.getReceiptId(), FulfillmentResult.FULFILLED );
					            // Only rows that have already been built get the new text; see
					            // updateProductStatus.
					            updateProductStatus( receipt.getTermSku(), "Successfully subscribed" );

				            }

				            // Stores this page's term SKUs under the Amazon tag, using the
				            // activity as the context.
				            saveSubscriptions(activity, subscriptions);

				            if ( response.hasMore() ) {
					            PurchasingService.getPurchaseUpdates(false);
				            }

			            }

		            } catch ( Exception e ) {
			            e.printStackTrace();
		            }

	            }

                @Override
                public void onUserDataResponse(UserDataResponse response) {
                    // nothing
                }

            });

            System.out.println("### Amazon Billing > Appstore SDK Mode: " + LicensingService.getAppstoreSDKMode() );

		} catch ( Exception e ) {
			e.printStackTrace();
		}

		// Check if billing service is available
		contentContainer.postDelayed( () -> checkBillingAvailable(contentContainer, estimateReference, noticeContainer, parent), 4 * 1000 );

	}

    /**
     * Once PayPal billing is active it takes over completely. Otherwise the Amazon rows are reset
     * and both requests are sent again; their callbacks rebuild the rows and their statuses.
     */
    @Override
    public void resume(Activity activity) {
	    try {
		    if ( payPalBilling != null ) {
			    payPalBilling.resume(activity);
		    } else {
			    // reset the product views.
			    this.productViews.clear();

			    if ( this.container != null ) {
				    // Posted, so the clear runs on the UI thread ahead of rows posted later by the
				    // product-data callback.
				    this.container.post( () -> this.clearContainer() );
			    }
			    PurchasingService.getPurchaseUpdates(true);
			    // Requests product data for every term SKU key in TermCatalog.monthsBySku.
			    PurchasingService.getProductData( BillingEntitlements.TermCatalog.monthsBySku.keySet() );
			    System.out.println("### Amazon Billing > getProductData()");
		    }
	    } catch ( Exception e ) {
	    	e.printStackTrace();
	    }

    }

    @Override
    public void destroy() {
        // nothing
    }

	/**
	 * Icon resource id used for every Amazon option row.
	 */
	public int getIconResId() {
		return  2131165445;
	}
    /**
     * Posts addPayPalButton with the notice container as the parent of the link and the content
     * container handed on for PayPal billing.
     */
    public void showPayPalFallback(final Activity activity, final TextView estimateReference,
			final ViewGroup contentContainer, final ViewGroup noticeContainer ) {

			noticeContainer.post( () -> addPayPalButton(activity, noticeContainer, estimateReference, contentContainer) );

    }

	/**
	 * Posts addRecurringNotice, which replaces the notice container's content.
	 */
	public void showRecurringNotice(final Activity activity, final TextView estimateView,
									final ViewGroup contentContainer, final ViewGroup noticeContainer) {

			noticeContainer.post( () -> addRecurringNotice(activity, noticeContainer) );

	}

}
