/*
 * Answers a CAAdFetcher.fetch call on the main looper with either the campaign or an error text.
 */
package com.draviza.sdk;

import com.draviza.sdk.model.BaseCampaign;

public interface CAAdLoadListener {
    void onAdLoadFailed(String placeholderName, String error);

    void onAdLoadSuccess(String placeholderName, BaseCampaign baseCampaign);
}
