/*
 * Passes each public call straight to one V0_2 delegate kept in a final field, forwarding the
 * arguments and handing back the delegate's result; the wrapper keeps no other state. An instance
 * comes either from the constructor, given an existing delegate, or from create, which builds one
 * through the delegate's static factory. A few methods add a fixed boolean argument before
 * forwarding, so two wrapper methods can reach the same delegate method.
 */
package app.measurement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.V0_2;

import java.util.List;
import java.util.Map;

public class MeasurementWrapper
{
    /**
     * Set once in the constructor and never reassigned, so every call on a wrapper reaches the
     * same delegate. A null value is not rejected here, so any later call would then throw
     * NullPointerException.
     */
    private final V0_2 delegate;

    
    public MeasurementWrapper(V0_2 delegate)
    {
        this.delegate = delegate;
    }


    /**
     * Passes all five arguments to V0_2.g, then returns the MeasurementWrapper that the resulting
     * delegate's w() yields. The wrapper is not built here around the new delegate.
     */
    public static MeasurementWrapper create(Context context, String appId, String appInstanceId,
            String gmpAppId, Bundle defaultEventParams)
    {
        V0_2 delegate = V0_2.g(context, appId, appInstanceId, gmpAppId, defaultEventParams);
        return delegate.w();
    }

    
	public void removeUserProperty(String user)
    {
        delegate.z(user);
    }


    public void logEvent(String param1, String param2, Bundle param3)
    {
        delegate.r(param1, param2, param3);
    }


    
    public void clearEvents(String param)
    {
        delegate.C(param);
    }


    public long getTimestamp()
    {
        return delegate.b();
    }


    public String getAppId()
    {
        return delegate.F();
    }

    
    public String getAppInstanceId()
    {
        return delegate.G();
    }

    
    public List getConditionalUserProperties(String param1, String param2)
    {
        return delegate.h(param1, param2);
    }

    
    public String getCurrentScreenName()
    {
    	return delegate.H();
    }

    
    public String getCurrentScreenClass()
    {
    	return delegate.I();
    }

    
    public String getGmpAppId()
    {
    	return delegate.J();
    }

    
    public int getMaxUserProperties(String param)
    {
        return delegate.a(param);
    }

    
    public Map getUserProperties(String param1, String param2, boolean param3)
    {
    	return delegate.i(param1, param2, param3);
    }

    
    public void setConditionalUserProperty(String param1, String param2, Bundle param3)
    {
    	delegate.A(param1, param2, param3);
    }

    
    /**
     * Shares delegate method c with getDefaultEventParams. The only difference is the false flag,
     * and this method throws away the returned Bundle.
     */
    public void setDefaultEventParams(Bundle params)
    {
        delegate.c(params, false);
    }

    
    /**
     * Same call as setDefaultEventParams but with the flag set to true, and the delegate's Bundle
     * is returned to the caller.
     */
    public Bundle getDefaultEventParams(Bundle params)
    {
        return delegate.c(params, true);
    }

    
    public void clearConditionalUserProperty(Bundle params)
    {
    	delegate.l(params);
    }

    
    public void setConditionalUserPropertyBundle(Bundle params)
    {
		delegate.y(params);
    }

    
    public void setCurrentScreen(Activity param1, String param2, String param3)
    {
    	delegate.k(param1, param2, param3);
    }

    
    /**
     * Forwards the three arguments and always adds true as the fourth. Callers cannot pass false
     * through this wrapper.
     */
    public void setUserProperty(String param1, String param2, Object param3)
    {
    	delegate.t(param1, param2, param3, true);
    }
    
    
    public final void setDataCollectionEnabled(boolean param)
    {
    	delegate.u(param);
    }
}
