/*
 * Data shared by every campaign: id, type and main image URL fixed at construction, plus a flag
 * that CAAdFetcher sets once the main image is downloaded. CampaignTracker and the stats events
 * tell campaigns apart by the id alone.
 */
package com.draviza.sdk.model;

public class BaseCampaign {

    public enum CampaignType {
        ICONAD
    }

    private final String campaignId;
    private final CampaignType campaignType;
    private final String mainImageUrl;
    /**
     * Set from CAAdFetcher's download thread; stays false if that download fails.
     */
    private boolean campaignMainImageCached = false;

    public BaseCampaign(String campaignId, CampaignType campaignType, String mainImageUrl) {
        this.campaignId = campaignId;
        this.campaignType = campaignType;
        this.mainImageUrl = mainImageUrl;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public CampaignType getCampaignType() {
        return campaignType;
    }

    public String getMainImageUrl() {
        return mainImageUrl;
    }

    // True once CAAdFetcher has put the main image into the image loader's file cache.
    public boolean isCampaignMainImageCached() {
        return campaignMainImageCached;
    }

    public void setCampaignMainImageCached(boolean campaignMainImageCached) {
        this.campaignMainImageCached = campaignMainImageCached;
    }
}
