/*
 * Process-wide singleton recording which campaign ids have been shown at each placeholder, so that
 * CAAdFetcher can skip them. Every access to the map is synchronized on the instance. It also
 * forwards failure codes to the ad server as stats events.
 */
package com.draviza.sdk;

import com.draviza.sdk.helper.AdHelper;
import com.draviza.sdk.model.BaseCampaign;

import java.util.HashMap;
import java.util.HashSet;

public class CampaignTracker {

    private static CampaignTracker instance;
    // Placeholder -> ids of the campaigns shown there.
    private final HashMap<String, HashSet<String>> shownCampaigns = new HashMap<>();

    public static synchronized CampaignTracker getInstance() {
        if (instance == null) {
            instance = new CampaignTracker();
        }
        return instance;
    }

    public synchronized void addShownCampaign(String campaignId, String placeholder) {
        // Sets are created lazily, one per placeholder. Adding an id twice keeps a single entry.
        if (!shownCampaigns.containsKey(placeholder)) {
            shownCampaigns.put(placeholder, new HashSet<String>());
        }
        shownCampaigns.get(placeholder).add(campaignId);
    }

    public synchronized void removeShownCampaign(BaseCampaign campaign, String placeholder) {
        // Removing at an unknown placeholder, or removing an id not in the set, changes nothing.
        if (shownCampaigns.containsKey(placeholder)) {
            shownCampaigns.get(placeholder).remove(campaign.getCampaignId());
        }
    }

    public synchronized boolean isCampaignShown(String campaignId, String placeholder) {
        return shownCampaigns.containsKey(placeholder) && shownCampaigns.get(placeholder).contains(campaignId);
    }

    public void reportFailure(String placeholder, int code) {
        // The code goes out as the event's value, with no campaign id.
        AdHelper.postStatsEvent("failure", placeholder, null, (long) code);
    }
}
