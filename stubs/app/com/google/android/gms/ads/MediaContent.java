/*
 * Stand-in for the Google Mobile Ads SDK: the media of a native ad. The stand-in's native ad has none.
 */
package com.google.android.gms.ads;

public interface MediaContent {
}
