/*
 * Stand-in for the Google Mobile Ads SDK: the error a failed load reports. The stand-in's loads never fail.
 */
package com.google.android.gms.ads;

public class LoadAdError {
}
