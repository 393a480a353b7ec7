/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here):
 * an error while an ad loads.
 */
package com.google.android.gms.ads;

/**
 * Carries no response info, unlike the SDK's LoadAdError.
 */
public class LoadAdError extends AdError {
}
