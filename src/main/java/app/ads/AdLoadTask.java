/*
 * Holds the arguments of one ad load and performs it when run. run builds a Yc from the context,
 * the ad unit id, the request's a() value, the request code and the callback, then calls its a().
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.ads.g_2;
import com.google.android.gms.internal.ads.Yc;
import com.google.android.gms.internal.ads.to;

// Runs an ad load; an IllegalStateException is reported under "AppOpenAd.load".
public final class AdLoadTask implements Runnable {
    public final OpenAd.Callback callback;
    public final Context context;
    public final String adUnitId;
    public final g_2 request;
    public final int requestCode;

    public AdLoadTask(Context context, String adUnitId, g_2 request, int requestCode,
                      OpenAd.Callback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.request = request;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Context context = this.context;
        int i = this.requestCode;
        String str = this.adUnitId;
        g_2 adManagerAdRequest = request;
        OpenAd.Callback callback = this.callback;

        // Only IllegalStateException is reported through to.c(context); any other exception still
        // leaves run.
        try {
            new Yc(context, str, adManagerAdRequest.a(), i, callback).a();
        } catch (IllegalStateException e) {
            to.c(context).a(e, "AppOpenAd.load");
        }
    }
}
