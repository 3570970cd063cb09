/*
 * App-side callbacks for an IconAdView, keyed by PlaceholderName, which is null when the ad's
 * placeholder matches no constant.
 */
package com.draviza.sdk.iconads;

import com.draviza.sdk.PlaceholderName;

public interface DravizaSdkIconAdListener {
    void onIconAdShown(PlaceholderName placeholderName);

    void onIconAdRefreshed(PlaceholderName placeholderName);

    void onIconAdClicked(PlaceholderName placeholderName, String productId);

    void onIconAdClosed(PlaceholderName placeholderName);
}
