/*
 * Entry point the icon ads call to report impressions and clicks as stats events, to open a
 * campaign's redirect, and to pass a close on to the app's listener. It holds the Context given at
 * construction, and the redirect is started with it.
 */
package com.draviza.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.draviza.sdk.helper.AdHelper;
import com.draviza.sdk.iconads.DravizaSdkIconAdListener;
import com.draviza.sdk.model.BaseCampaign;
import com.draviza.sdk.model.ImageCampaign;
import com.draviza.sdk.videoads.RedirectUserListener;

public class SDK {

    public Context context;

    public SDK(Context context) {
        this.context = context;
    }

    public void onIconAdImpression(BaseCampaign campaign, String placeholder) {
        AdHelper.postStatsEvent("impression", placeholder, campaign.getCampaignId(), null);
    }

    // durationMs: the time since the impression or the last counted click.
    public void onAdClick(BaseCampaign campaign, String placeholder, boolean isVideoAd, long durationMs) {
        // The duration is sent as the event's value.
        AdHelper.postStatsEvent("click", placeholder, campaign.getCampaignId(), durationMs);
    }

    // Opens the redirect URL in the browser, then tells the listener on the main looper.
    public void reDirectUserToBrowser(ImageCampaign campaign, String placeholder, Activity activity, boolean inApp, final RedirectUserListener listener) {
        AdHelper.openUrl(campaign.getRedirectionUrl(), context);
        // The listener hears about the redirect only on a later main-looper pass, with isDeepLink
        // false; IconAdViewTest sees the progress bar hidden only after idling.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.openedStore(false);
            }
        });
    }

    public void onIconAdClosed(String placeholder, DravizaSdkIconAdListener listener) {
        // With no listener the close is dropped; a placeholder outside PlaceholderName reaches the
        // listener as null.
        if (listener != null) {
            listener.onIconAdClosed(PlaceholderName.fromString(placeholder));
        }
    }
}
