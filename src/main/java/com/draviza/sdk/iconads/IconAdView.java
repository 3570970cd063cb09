/*
 * Binds an ImageCampaign to a caller's ImageView and runs its display, click and refresh cycle,
 * calling a DravizaSdkIconAdListener directly on the calling thread. bindView marks the campaign
 * shown, records the first impression, sets the click handler and size, loads the image, and
 * starts a repeating Timer whose ticks are posted to the main looper. After the first tick, which
 * is skipped, each tick fetches a new ICONAD campaign while the view is visible. If the new
 * campaign's main image is cached, it is swapped in, its image is reloaded and a refresh
 * impression is recorded. destroy stops the timer, unmarks the campaign and reports the close at
 * most once per binding.
 */
package com.draviza.sdk.iconads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.draviza.sdk.ApplicationConstants;
import com.draviza.sdk.CAAdFetcher;
import com.draviza.sdk.CAAdLoadListener;
import com.draviza.sdk.CampaignTracker;
import com.draviza.sdk.ConfigManager;
import com.draviza.sdk.DeviceUtils;
import com.draviza.sdk.PlaceholderName;
import com.draviza.sdk.SDK;
import com.draviza.sdk.helper.AdHelper;
import com.draviza.sdk.model.BaseCampaign;
import com.draviza.sdk.model.DravizaApplicationMode;
import com.draviza.sdk.model.ImageCampaign;
import com.draviza.sdk.videoads.RedirectUserListener;
import com.guardanis.imageloader.CAImageRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import logging.CALogger;

public class IconAdView implements RedirectUserListener {

    private ImageCampaign campaign;
    private SDK sdk;
    private String placeholder;
    private String imageUrl;
    /**
     * The Timer fires at once with delay 0; this flag drops that first tick, so the first refresh
     * comes one interval after binding.
     */
    private boolean skipFirstRefresh = true;
    private Timer refreshTimer = null;
    private Context context;
    private DravizaSdkIconSize iconSize;
    private DravizaSdkIconAdListener listener;
    /**
     * Guards only the first impression; refresh impressions bypass it.
     */
    private boolean impressionSent = false;
    private ProgressBar progressBar;
    private ImageView imageView;
    /**
     * Set by bindView and cleared by destroy, so onIconAdClosed is reported at most once per
     * binding.
     */
    private boolean attached = false;
    /**
     * When true, even the first impression is reported as onIconAdRefreshed instead of
     * onIconAdShown.
     */
    private boolean useRefreshCallback = false;
    private int refreshIntervalMs;
    /**
     * Set while a redirect is open; openedStore and loadImage clear it.
     */
    private boolean clickInProgress = false;
    private long lastImpressionTime = 0;
    private boolean clickHandled = false;


    /**
     * baseCampaign must be an ImageCampaign. The image key is chosen at once, while the context,
     * size and listener are only stored until bindView uses them.
     */
    public IconAdView(BaseCampaign baseCampaign, SDK sdkObject, String placeholder, Context context, DravizaSdkIconSize iconSize, DravizaSdkIconAdListener listener, boolean useRefreshCallback) {
        this.campaign = (ImageCampaign) baseCampaign;
        this.sdk = sdkObject;
        this.placeholder = placeholder;
        pickImageUrl();
        this.context = context;
        this.iconSize = iconSize;
        this.listener = listener;
        this.useRefreshCallback = useRefreshCallback;

    }

    /**
     * Example: 48 dp on a screen of density 2.0 gives 96 px; the cast truncates any fraction.
     */
    private int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The chosen key is passed to CAImageRequest as the target URL. The loop stops at the first
     * entry with a non-null value, so keys holds at most one key.
     */
    private void pickImageUrl() {
        HashMap<String, Object> imagePathsMap = campaign.getImagePathsMap();
        ArrayList<String> keys = new ArrayList<>();
        for (Map.Entry<String, Object> entry : imagePathsMap.entrySet()) {
            if (entry.getValue() != null) {
                keys.add(entry.getKey());
                break;
            }
        }
        int minLimit = 0;
        int randomInteger = (int) (Math.random() * keys.size() - 1.0) + minLimit;

        imageUrl = keys.get(randomInteger);
    }

    /**
     * Reports an impression to the SDK and the listener, and resets the click state and the
     * click-duration clock. Example: with useRefreshCallback false, bindView's call fires
     * onIconAdShown and each refresh fires onIconAdRefreshed; with it true, both fire
     * onIconAdRefreshed.
     */
    private void recordImpression(boolean onRefresh) {
        if (impressionSent == false || onRefresh) {
            clickHandled = false;
            lastImpressionTime = System.currentTimeMillis();
            impressionSent = true;
            sdk.onIconAdImpression(campaign, placeholder);
            if (onRefresh || useRefreshCallback) {
                if (listener != null) {
                    listener.onIconAdRefreshed(PlaceholderName.fromString(placeholder));
                }

            } else {
                if (listener != null) {
                    listener.onIconAdShown(PlaceholderName.fromString(placeholder));
                }
            }
        }
    }

    /**
     * Falls back to SMALLICON when no size was given and sets width and height to the same pixel
     * value, so the view must already have layout params.
     */
    private void applySize(ImageView iconImageView) {
        if (iconSize == null) {
            Log.e("IconAdView", "IconSize not set forcefully setting default size : SMALLICON");
            iconSize = DravizaSdkIconSize.SMALLICON;
        }
        int dp = DravizaSdkIconSize.getIconDimentions(iconSize);
        iconImageView.requestLayout();
        iconImageView.getLayoutParams().height = dpToPx(iconImageView.getContext(), dp);
        iconImageView.getLayoutParams().width = dpToPx(iconImageView.getContext(), dp);
        iconImageView.invalidate();
    }

    /**
     * Works only in Production mode and while no redirect is open; the listener is called
     * synchronously on the click thread. The progress bar, if one is set, stays visible until
     * openedStore hides it.
     */
    private void handleClick() {
        Log.w("SDK_TAG", "campaign is clicked and processing click...");

        if (ApplicationConstants.applicationMode != null && ApplicationConstants.applicationMode == DravizaApplicationMode.Production) {
            if (!clickInProgress) {

                if(AdHelper.shouldCountClick(clickHandled, campaign))
                {
                    if(sdk!=null && campaign!=null)
                    {
                        long currentTime = System.currentTimeMillis();
                        long timeDuration = currentTime - lastImpressionTime;
                        lastImpressionTime = currentTime;
                        sdk.onAdClick(campaign,placeholder,false, timeDuration);
                    }

                    if (listener != null) {
                        listener.onIconAdClicked(PlaceholderName.fromString(placeholder), campaign.getRedirectionProductId());
                    }
                }

                if (campaign != null && campaign.isRedirectionEnabled()) {
                    if(progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    clickInProgress = true;
                    sdk.reDirectUserToBrowser(campaign, placeholder, null, false, this);
                }

                clickHandled = true;
            }
        }


    }

    //Redirection Listener
    @Override
    public void openedStore(boolean isDeepLink) {
        // The redirect has ended: clicks are accepted again and the progress bar is hidden.
        clickInProgress = false;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }


    /**
     * Unlike the CampaignIconAd path, a failure here schedules nothing, because the repeating
     * Timer supplies the next attempt.
     */
    private void refreshCampaign() {
        if (DeviceUtils.isInternetAvailable(sdk.context) == false) {
            CALogger.getInstance().log("refreshIconCampaign", "In refreshIconCampaign Device not connected to internet", CALogger.LogLevel.DEBUG, CALogger.LogTarget.ALL);
            return;
        }

        CAAdFetcher adFetcher = new CAAdFetcher(placeholder, BaseCampaign.CampaignType.ICONAD, false, new CAAdLoadListener() {
            @Override
            public void onAdLoadFailed(String placeholderName, String error) {
                Log.e("refreshIconCampaign", "Failed to refresh draviza icon ad because not any cached campaign found");
            }

            @Override
            public void onAdLoadSuccess(String placeholderName, BaseCampaign baseCampaign) {
                if (baseCampaign.isCampaignMainImageCached()) {
                    CampaignTracker.getInstance().removeShownCampaign(campaign, placeholder);
                    CampaignTracker.getInstance().addShownCampaign(baseCampaign.getCampaignId(), placeholder);
                    // The campaign is replaced only after the tracker update, so
                    // removeShownCampaign still receives the old campaign.
                    campaign = (ImageCampaign) baseCampaign;
                    pickImageUrl();
                    loadImage();

                } else {
                    CALogger.getInstance().log("refreshIconCampaign", "In Refresh IconAd: campaign is not cached", CALogger.LogLevel.DEBUG, CALogger.LogTarget.ALL);
                }
            }
        });
        adFetcher.fetch();


    }

    /**
     * Loads the new image into the bound view and records a refresh impression, which always fires
     * onIconAdRefreshed.
     */
    private void loadImage() {

        clickInProgress = false;
        CAImageRequest.create(imageView).setTargetUrl(imageUrl).execute();
        recordImpression(true);
    }


    /**
     * Cancels any earlier timer first, so binding again does not leave two running, and re-reads
     * the interval from config on each start. Timer ticks run on the Timer's own thread, so the
     * work is posted to the main looper, where the views and fields are used.
     */
    private void startRefreshTimer() {
        cancelRefreshTimer();
        skipFirstRefresh = true;
        try {
            refreshIntervalMs = Integer.parseInt(ConfigManager.getInstance().getIconRefreshInterval()) * 1000;
        } catch (Exception ex) {
            //default 5 mins
            refreshIntervalMs = 300000;
        }
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (skipFirstRefresh) {
                            skipFirstRefresh = false;
                            return;
                        }
                        Log.d("IconAd", "Icon refresh timer reached");
                        // A refresh is skipped while the view is hidden; the next tick tries
                        // again.
                        if (DeviceUtils.isViewVisible(imageView)) {
                            refreshCampaign();
                        } else {
                            Log.e("IconAd", "Failed to refresh draviza icon ad because view is not visible");
                        }

                    }
                });
            }
        }, 0, refreshIntervalMs);

    }

    /**
     * Must be called before any refresh can work, because it sets imageView. The impression is
     * recorded before the image request runs, and the timer starts last.
     */
    public void bindView(ImageView iconImageView) {
        CampaignTracker.getInstance().addShownCampaign(campaign.getCampaignId(), placeholder);
        this.imageView = iconImageView;
        attached = true;

        recordImpression(false);
        iconImageView.setOnClickListener(null);
        iconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleClick();
            }
        });
        applySize(iconImageView);
        CAImageRequest.create(iconImageView).setTargetUrl(imageUrl).execute();
        startRefreshTimer();

    }

    /**
     * Optional; the bar is shown while a redirect is open.
     */
    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * A repeat call skips cancelling the timer and reporting the close, because refreshTimer is
     * null and attached is false, but removeShownCampaign runs on every call.
     */
    public void destroy() {
        Log.d("IconAd", "destroy");
        cancelRefreshTimer();
        CampaignTracker.getInstance().removeShownCampaign(campaign, placeholder);
        if (attached && sdk != null) {
            sdk.onIconAdClosed(placeholder, listener);
            attached = false;
        }
    }

    public Context getContext() {
        return context;
    }

    public DravizaSdkIconAdListener getListener() {
        return listener;
    }

    public DravizaSdkIconSize getIconSize() {
        return iconSize;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public SDK getSdk() {
        return sdk;
    }

    /**
     * Cancels and drops the timer so that startRefreshTimer and destroy can tell whether one is
     * running; a main-looper post from a tick that has already fired can still run.
     */
    void cancelRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;

        }
    }
}
