/*
 * Finds one campaign of the requested type not yet shown at a placeholder, downloads its main
 * image, and hands the campaign to a CAAdLoadListener. The choice is made on the calling thread,
 * from ConfigManager's campaign list in server order, checked against CampaignTracker's shown set.
 * The download runs on a new thread. The success and every failure are posted to the main looper,
 * so a caller on the main thread hears back only after that looper runs.
 */
package com.draviza.sdk;

import android.os.Handler;
import android.os.Looper;

import com.draviza.sdk.model.BaseCampaign;
import com.guardanis.imageloader.CAImageLoader;

import java.io.IOException;

public class CAAdFetcher {

    private final String placeholder;
    private final BaseCampaign.CampaignType campaignType;
    private final CAAdLoadListener listener;

    // isPreload: the icon ads always pass false.
    public CAAdFetcher(String placeholder, BaseCampaign.CampaignType campaignType, boolean isPreload, CAAdLoadListener listener) {
        this.placeholder = placeholder;
        this.campaignType = campaignType;
        this.listener = listener;
    }

    /**
     * Hands out the first campaign of the type that is not shown at the placeholder, once its main
     * image is in the file cache. The listener is answered on the main looper.
     */
    public void fetch() {
        BaseCampaign campaign = null;
        for (BaseCampaign candidate : ConfigManager.getInstance().getCampaigns()) {
            // Picking does not mark the campaign as shown, so two fetches at one placeholder
            // return the same campaign until addShownCampaign is called.
            if (candidate.getCampaignType() == campaignType && !CampaignTracker.getInstance().isCampaignShown(candidate.getCampaignId(), placeholder)) {
                campaign = candidate;
                break;
            }
        }
        if (campaign == null) {
            postFailure("No " + campaignType + " campaign left to show");
            return;
        }
        // Copied into a final local so the anonymous Runnable can capture it.
        final BaseCampaign foundCampaign = campaign;
        new Thread(new Runnable() {
            public void run() {
                try {
                    CAImageLoader.getInstance(ConfigManager.getInstance().getContext()).download(foundCampaign.getMainImageUrl());
                    // The flag is set only after the download returns.
                    foundCampaign.setCampaignMainImageCached(true);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            listener.onAdLoadSuccess(placeholder, foundCampaign);
                        }
                    });
                } catch (IOException e) {
                    // An IOException leaves the flag false and reports its text instead.
                    postFailure("Main image not cached: " + e);
                }
            }
        }).start();
    }

    private void postFailure(final String error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onAdLoadFailed(placeholder, error);
            }
        });
    }
}
