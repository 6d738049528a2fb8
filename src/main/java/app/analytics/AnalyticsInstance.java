/*
 * Lazily builds one process-wide Analytics object, using double-checked locking on a volatile
 * field, around a MeasurementWrapper obtained from V0_2 with the given context and a one-entry
 * Bundle. When firebaseApp.t() returns true, it also subscribes to b_2 events on the broker and
 * puts the value of firebaseApp.s() into the bundle under "dataCollectionDefaultEnabled". Each
 * such event's payload flag is then passed to setDataCollectionEnabled on the stored instance.
 * After the first successful call, later calls only null-check their arguments and return the same
 * object.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.measurement.V0_2;
import com.google.firebase.b_2;
import com.google.firebase.e_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.events3.EventSubscriber;
import app.measurement.MeasurementWrapper;

public class AnalyticsInstance implements Analytics
	{
	/**
	 * Volatile so that the unlocked first null check in getInstance sees a fully constructed
	 * object once another thread has published it.
	 */
	private static volatile Analytics instance;

	/**
	 * Raw-typed concurrent map created empty for every instance; it is package-private, so code in
	 * this package reaches it directly.
	 */
	final Map cache;

	private final MeasurementWrapper service;

	/**
	 * Private so that instances come only from getInstance; a null connector throws before any
	 * field is set.
	 */
	private AnalyticsInstance(MeasurementWrapper analyticsConnector)
		{
		Preconditions.checkNotNull(analyticsConnector);
		service = analyticsConnector;
		cache = new ConcurrentHashMap<>();
		}

	public static Analytics getInstance(e_2 firebaseApp, Context context, EventSubscriber eventBroker)
		{
		// These checks throw before any shared state changes, including when the context has no
		// application context.
		Preconditions.checkNotNull(firebaseApp);
		Preconditions.checkNotNull(context);
		Preconditions.checkNotNull(eventBroker);
		Preconditions.checkNotNull(context.getApplicationContext());
		// The first check skips the lock once the instance exists. The second check, made under
		// the lock, stops two threads that both saw null from building two objects.
		if (instance == null)
			synchronized (AnalyticsInstance.class)
				{
				if (instance == null)
					{
					Bundle bundle = new Bundle(1);
					if (firebaseApp.t())
						{
						// Runnable::run makes the handler run on the thread that delivers the
						// event. Its own lock on the class makes a delivery from another thread
						// wait until this block has assigned instance.
						eventBroker.subscribe(b_2.class, Runnable::run, (event) ->
							{
							final boolean enabled = ((b_2)event.getPayload()).a;
							synchronized (AnalyticsInstance.class)
								{
								((AnalyticsInstance)Preconditions.checkNotNull(instance)).service.setDataCollectionEnabled(enabled);
								}
							});
						// The key is added only on this branch; otherwise an empty bundle goes to
						// V0_2.g.
						bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.s());
						}
					instance = new AnalyticsInstance(V0_2.g(context, null, null, null, bundle).w());
					}
				}
		return instance;
		}

	}
