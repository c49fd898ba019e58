/* Stand-in for the IronSource ad SDK's banner view: an empty FrameLayout. */
package com.ironsource.mediationsdk;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Never displays ads, unlike SDK.
 */
public class IronSourceBannerLayout extends FrameLayout {
    public IronSourceBannerLayout(final Context context) {
        super(context);
    }
}
