/*
 * Process-wide singleton holding the ad server's config: its base URL, the campaign list and the
 * icon refresh interval. loadConfig fills it, and CAAdFetcher, AdHelper and the app read it. Until
 * loadConfig has run, the getters return null and an empty list. Each load refills the same list
 * in place, so getCampaigns always hands out one live list.
 */
package com.draviza.sdk;

import android.content.Context;

import com.draviza.sdk.model.BaseCampaign;
import com.draviza.sdk.model.ImageCampaign;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

public class ConfigManager {

    private static ConfigManager instance;
    private Context context;
    private String serverUrl;
    private String iconRefreshInterval;
    private final ArrayList<BaseCampaign> campaigns = new ArrayList<>();

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * Loads the ad server's config from serverUrl + "/config.json". Image URLs may be relative to
     * the server. Blocks on the network, so the app calls it off the main thread, once.
     */
    public void loadConfig(Context context, String serverUrl) throws IOException, JSONException {
        JSONObject config;
        try (Scanner scanner = new Scanner(new URL(serverUrl + "/config.json").openStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // response body as one token.
            config = new JSONObject(scanner.useDelimiter("\\A").next());
        }
        JSONArray campaignList = config.getJSONArray("campaigns");
        // Cleared only after the new JSON has parsed, so a failed download or parse keeps the old
        // campaigns; a bad entry inside the loop leaves the list partly filled.
        campaigns.clear();
        for (int i = 0; i < campaignList.length(); i++) {
            JSONObject campaign = campaignList.getJSONObject(i);
            // Resolved against serverUrl plus "/", so a relative "red.png" becomes serverUrl +
            // "/red.png" and an absolute URL passes through unchanged.
            String imageUrl = new URL(new URL(serverUrl + "/"), campaign.getString("image")).toString();
            // type must name a CampaignType constant exactly or valueOf throws; an absent
            // redirectUrl or productId becomes null.
            campaigns.add(new ImageCampaign(campaign.getString("campaignId"), BaseCampaign.CampaignType.valueOf(campaign.getString("type")),
                    imageUrl, campaign.optString("redirectUrl", null), campaign.optString("productId", null)));
        }
        iconRefreshInterval = config.optString("iconRefreshInterval", null);
        // Holding the application context keeps the singleton from pinning the passed Activity.
        this.context = context.getApplicationContext();
        this.serverUrl = serverUrl;
    }

    public Context getContext() {
        return context;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public ArrayList<BaseCampaign> getCampaigns() {
        return campaigns;
    }

    // Seconds, as the server gives them.
    public String getIconRefreshInterval() {
        return iconRefreshInterval;
    }
}
