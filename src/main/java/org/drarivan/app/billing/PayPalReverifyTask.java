/*
 * Timer task that retries background PayPal verification of the stored order ID.
 */
package org.drarivan.app.billing;

import android.content.Context;

import java.util.TimerTask;

class PayPalReverifyTask extends TimerTask {

	final Context context;

	PayPalReverifyTask(final Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		PayPalBilling.activateStoredOrder( context );
	}

}
