/*
 * Click handler for one PayPal option row. It prefills the owner's order-ID field, remembers the
 * ID for the next form build, clears the status line and hands the approval URL to an ACTION_VIEW
 * intent.
 */
package org.drarivan.app.billing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.drarivan.app.AppSettings;

class PayPalButtonListener implements View.OnClickListener {

    final PayPalBilling owner;
    final String orderId, orderIdDisplayed;
    final Activity activity;
	final String approveUrl;

    PayPalButtonListener(final PayPalBilling owner, String orderId,
                                final Activity activity, final String orderIdDisplayed, final String approveUrl ) {
        this.owner = owner;
        this.orderId = orderId;
        this.activity = activity;
        this.orderIdDisplayed = orderIdDisplayed;
		this.approveUrl = approveUrl;
	}

    @Override
    public void onClick(View v) {

        // The displayed ID is stored only when the form exists, so a click before buildOrderForm
        // leaves the settings untouched.
        if ( owner.orderIdInput != null ) {
            owner.orderIdInput.setText(orderId);
            AppSettings.putString( activity, "PAYPAL_ORDER_ID_DISPLAYED", orderIdDisplayed);
        }

        if ( owner.statusView != null ) {
            owner.statusView.setText("");
        }

        // An order without an approve link opens nothing.
        if ( approveUrl != null ) {
			activity.startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse(approveUrl) ));
		}
    }
}
