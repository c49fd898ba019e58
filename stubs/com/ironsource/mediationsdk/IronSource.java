/*
 * Stand-in for the IronSource ad SDK, which no registry here serves: ads are not rebuilt. It holds
 * only the calls MainActivity makes, and they do nothing.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;

/**
 * All calls do nothing, unlike the SDK.
 */
public class IronSource {
    public static void onPause(final Activity activity) {
    }

    public static void onResume(final Activity activity) {
    }

    public static void destroyBanner(final IronSourceBannerLayout banner) {
    }
}
