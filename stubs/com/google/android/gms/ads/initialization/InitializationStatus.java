/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no public registry serves.
 * No ad is ever served: initialization completes, and every interstitial load fails with "no fill".
 */
package com.google.android.gms.ads.initialization;

/** Status of an initialization; the stand-in has no ad networks to report. */
public final class InitializationStatus {
}
