/*
 * A campaign with a picture and an optional redirect, as ConfigManager builds it from each config
 * entry. The main image URL is entered in imagePathsMap with the role "main", so the map is never
 * empty after construction. Redirection counts as enabled only when the URL is neither null nor
 * empty.
 */
package com.draviza.sdk.model;

import java.util.HashMap;

public class ImageCampaign extends BaseCampaign {

    // Image URL -> its role in the campaign.
    private final HashMap<String, Object> imagePathsMap = new HashMap<>();
    private final String redirectionUrl;
    private final String redirectionProductId;

    public ImageCampaign(String campaignId, CampaignType campaignType, String mainImageUrl, String redirectionUrl, String redirectionProductId) {
        super(campaignId, campaignType, mainImageUrl);
        imagePathsMap.put(mainImageUrl, "main");
        this.redirectionUrl = redirectionUrl;
        this.redirectionProductId = redirectionProductId;
    }

    public HashMap<String, Object> getImagePathsMap() {
        return imagePathsMap;
    }

    public String getRedirectionUrl() {
        return redirectionUrl;
    }

    public String getRedirectionProductId() {
        return redirectionProductId;
    }

    public boolean isRedirectionEnabled() {
        return redirectionUrl != null && !redirectionUrl.isEmpty();
    }
}
