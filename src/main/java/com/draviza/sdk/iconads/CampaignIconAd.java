/*
 * Supplies an icon ad's image bytes and tracking to the base CAUIconAd, backed by one cached
 * ImageCampaign chosen with setCampaign. trackImpression records the first showing, marks the
 * campaign shown and queues a delayed refresh on the main looper. When that fires, refreshIconAd
 * fetches another ICONAD campaign, and once its main image is cached it stores the campaign in
 * refreshedCampaign and signals the delegate. getImageByteArrayForRefresh then swaps that campaign
 * in and returns its image, read from the image loader's file cache. Clicks are counted and
 * redirected only in Production mode, delegate callbacks run on new threads, and trackAdClose ends
 * the cycle by setting closed and dropping the SDK, campaign and delegate.
 */
package com.draviza.sdk.iconads;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.draviza.consoliadsplugin.R;
import com.draviza.sdk.ApplicationConstants;
import com.draviza.sdk.CAAdFetcher;
import com.draviza.sdk.CAAdLoadListener;
import com.draviza.sdk.CampaignTracker;
import com.draviza.sdk.ConfigManager;
import com.draviza.sdk.DeviceUtils;
import com.draviza.sdk.SDK;
import com.draviza.sdk.helper.AdHelper;
import com.draviza.sdk.model.BaseCampaign;
import com.draviza.sdk.model.DravizaApplicationMode;
import com.draviza.sdk.model.ImageCampaign;
import com.draviza.sdk.videoads.RedirectUserListener;
import com.guardanis.imageloader.CAImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import logging.CALogger;

public class CampaignIconAd extends CAUIconAd implements RedirectUserListener {

    /**
     * Set while a redirect started by a click is open, and cleared by openedStore or setCampaign;
     * while it is true, handleClick ignores further taps.
     */
    private boolean clickInProgress = false;
    private ImageCampaign iconCampaign;
    private SDK sdk;
    private String placeholder;
    /**
     * Set by trackAdClose; a pending delayed refresh checks it, so a closed ad does not fetch
     * again.
     */
    private boolean closed = false;

    private boolean impressionTracked = false;
    /**
     * Key into the campaign's image paths map, also used as the file-cache key when
     * getImageByteArray reads the image.
     */
    private String imageKey = "";
    /**
     * Campaign fetched by refreshIconAd, waiting for getImageByteArrayForRefresh to swap it in; it
     * is not cleared after the swap.
     */
    private BaseCampaign refreshedCampaign;
    /**
     * The config value is in seconds and is multiplied by 1000 in the constructor.
     */
    private int refreshIntervalMs;
    /**
     * Time of the last impression or counted click; a counted click reports the gap since then as
     * its duration.
     */
    private long lastImpressionTime = 0;
    /**
     * True after a click on the current impression; each impression resets it, and it is passed to
     * AdHelper.shouldCountClick.
     */
    private boolean clickHandled = false;

    /**
     * Posts a single, non-repeating run of refreshIconAd on the main looper, refreshIntervalMs
     * later; each later refresh must be queued again by an impression or a failure path.
     */
    private void scheduleRefresh() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                // Checked when the delay ends, not when it is posted, so closing the ad in between
                // skips the refresh.
                if (closed == false) {
                    refreshIconAd();
                }
            }
        }, refreshIntervalMs);
    }

    /**
     * Reads the whole file into an array sized from file.length(); if the file cannot be opened,
     * the array stays null and an empty array is returned, so callers never get null.
     */
    private byte[] readFileBytes(File file){
        byte[] bytesArray = null;
        try (FileInputStream fis = new FileInputStream(file))
        {
            bytesArray = new byte[(int) file.length()];

            fis.read(bytesArray); //read file into bytes[]

        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        if(bytesArray == null)
        {
            return new byte[0];
        }
        else
        {
            return bytesArray;
        }
    }

    /**
     * Used on the refresh failure paths to try again after another full interval.
     */
    private void rescheduleRefresh() {
        scheduleRefresh();
    }

    /**
     * Runs only in Production mode and while no redirect is open. The click is reported to the SDK
     * and the delegate only when AdHelper.shouldCountClick allows it, but redirection happens on
     * any click whose campaign enables it; clickHandled is set afterwards in both cases.
     */
    private void handleClick() {
        Log.w("SDK_TAG", "campaign is clicked and processing click...");

        if (ApplicationConstants.applicationMode != null && ApplicationConstants.applicationMode == DravizaApplicationMode.Production) {
            if(!clickInProgress) {
                if(AdHelper.shouldCountClick(clickHandled, iconCampaign))
                {
                    if(sdk!=null && iconCampaign!=null)
                    {
                        long currentTime = System.currentTimeMillis();
                        // Example: an impression at 10000 ms and a click at 13500 ms report a
                        // duration of 3500 ms, and the click becomes the new reference time.
                        long timeDuration = currentTime - lastImpressionTime;
                        lastImpressionTime = currentTime;
                        sdk.onAdClick(iconCampaign, placeholder, false, timeDuration);
                    }

                    if (iconAdDelegate != null) {
                        // Delegate callbacks run on a new thread. The null check is repeated
                        // inside because trackAdClose clears the delegate from another thread,
                        // and the product id is read here because it also clears iconCampaign.
                        final String productId = iconCampaign.getRedirectionProductId();
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                if (iconAdDelegate != null) {
                                    iconAdDelegate.iconAdClicked(placeholder, productId);
                                }

                            }
                        });
                        t.start();
                    }

                }

                // clickInProgress is set before the redirect so a second tap during it is ignored
                // until openedStore clears it.
                if (iconCampaign != null && iconCampaign.isRedirectionEnabled()) {
                    clickInProgress = true;
                    sdk.reDirectUserToBrowser(iconCampaign, placeholder, null, false, this);
                }
                clickHandled = true;
            }
        }
    }

    /**
     * When offline, it skips the fetch and retries after another interval. A successful fetch only
     * stores the campaign and notifies the delegate; the swap waits for
     * getImageByteArrayForRefresh. A campaign whose main image is not cached counts as a failure,
     * and the refresh is rescheduled.
     */
    private void refreshIconAd() {


        Log.d("CAUIconAdBase", "canRefreshIconAd");

        if (DeviceUtils.isInternetAvailable(sdk.context) == false) {
            CALogger.getInstance().log("refreshIconCampaign", "In canRefreshImmersiveAd Device not connected to internet", CALogger.LogLevel.DEBUG, CALogger.LogTarget.ALL);
            rescheduleRefresh();
            return;
        }

        CAAdFetcher adFetcher = new CAAdFetcher(placeholder, BaseCampaign.CampaignType.ICONAD, false, new CAAdLoadListener() {
            @Override
            public void onAdLoadFailed(String placeholderName, String error) {
                Log.e("BannerAd", "Failed to refresh draviza Banner ad because not any cached campaign found");
                rescheduleRefresh();
            }

            @Override
            public void onAdLoadSuccess(String placeholderName, BaseCampaign baseCampaign) {
                // Only cached campaigns are kept, because getImageByteArray reads the image from
                // the local file cache.
                if (baseCampaign.isCampaignMainImageCached()) {
                    refreshedCampaign = baseCampaign;

                    if (iconAdDelegate != null) {
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                if (iconAdDelegate != null) {
                                    iconAdDelegate.iconAdRefreshEvent(placeholder);
                                }
                            }
                        });
                        t.start();
                    }
                } else {
                    rescheduleRefresh();
                }
            }
        });
        adFetcher.fetch();


    }

    /**
     * Replaces the current campaign and clears clickInProgress; the cast requires baseCampaign to
     * be an ImageCampaign.
     */
    public void setCampaign(String placeholder, BaseCampaign baseCampaign) {
        clickInProgress = false;
        this.placeholder = placeholder;
        this.iconCampaign = (ImageCampaign) baseCampaign;

        //setting first image
        HashMap<String, Object> imagePathsMap = iconCampaign.getImagePathsMap();
        ArrayList<String> keys = new ArrayList<>();
        // The loop stops at the first entry with a non-null value, so keys holds at most one key
        // and stays empty if every value is null.
        for (Map.Entry<String, Object> entry : imagePathsMap.entrySet()) {

            if (entry.getValue() != null) {
                keys.add(entry.getKey());
                break;
            }
        }
        int minLimit = 0;
        int randomInteger = (int) (Math.random() * keys.size() - 1.0) + minLimit;
        imageKey = keys.get(randomInteger);
    }

    /**
     * Example: a configured interval of 120 gives 120000 ms; any parse failure, including a null
     * or non-numeric value, takes the fallback.
     */
    public CampaignIconAd(SDK sdkObject) {
        super();
        this.sdk = sdkObject;
        try {
            refreshIntervalMs = Integer.parseInt(ConfigManager.getInstance().getIconRefreshInterval()) * 1000;
        } catch (Exception ex) {
            //default 5 mins
            refreshIntervalMs = 300000;
        }
    }

    /**
     * Loads the ad-choices drawable, using the themed getDrawable overload from Lollipop on, and
     * encodes its bitmap as PNG bytes; PNG is lossless, so the quality argument of 100 has no
     * effect.
     */
    @Override
    public byte[] getAdChoicesByteArray() {
        // Get bitmap from drawable
        Bitmap icon;
        Drawable myDrawable = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            myDrawable = sdk.context.getResources().getDrawable(R.drawable.icon_ad_, sdk.context.getTheme());
        } else {
            myDrawable = sdk.context.getResources().getDrawable(R.drawable.icon_ad_);
        }
        icon = ((BitmapDrawable) myDrawable).getBitmap();
        // Convert bitmap to byte array
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * An empty array here means the cached file for imageKey could not be opened.
     */
    @Override
    public byte[] getImageByteArray() {
        return readFileBytes(CAImageLoader.getInstance(sdk.context).getFileCache().getFile(imageKey));
    }

    /**
     * Swaps in a refreshed, still-cached campaign, moves the shown mark in CampaignTracker from
     * the old campaign to the new one, and returns the new image. With nothing fetched, it reports
     * failure code -5. In that case, and when the image is no longer cached, it schedules another
     * refresh and returns an empty array.
     */
    @Override
    public byte[] getImageByteArrayForRefresh() {
        Log.d("CAUIconAdBase", "getImageByteArrayForRefresh");

        if (refreshedCampaign != null) {
            if (refreshedCampaign.isCampaignMainImageCached()) {
                CampaignTracker.getInstance().removeShownCampaign(iconCampaign, placeholder);
                CampaignTracker.getInstance().addShownCampaign(refreshedCampaign.getCampaignId(), placeholder);
                // setCampaign must run before getImageByteArray so that imageKey points at the new
                // campaign's image.
                setCampaign(placeholder, refreshedCampaign);
                return getImageByteArray();
            } else {
                CALogger.getInstance().log("refreshIconCampaign", "In Refresh IconAd: campaign is not cached", CALogger.LogLevel.DEBUG, CALogger.LogTarget.ALL);
            }
        } else {
            CALogger.getInstance().log("refreshIconCampaign", "Refresh  IconAd failed, CNF  " + this.placeholder, CALogger.LogLevel.DEBUG, CALogger.LogTarget.ALL);
            CampaignTracker.getInstance().reportFailure(placeholder, -5);
        }

        scheduleRefresh();
        return new byte[0];
    }

    @Override
    public void openPrivacyPolicy() {
        // Opens the URL held in ApplicationConstants.urlPrivacyPolicy using the SDK's context.
        AdHelper.openUrl(ApplicationConstants.urlPrivacyPolicy, sdk.context);
    }

    //Redirection Listener
    @Override
    public void openedStore(boolean isDeepLink) {
        // The redirect has finished, so clicks are accepted again.
        clickInProgress = false;

    }
    /**
     * Acts only while a campaign is set, and since it clears iconCampaign, a second call does
     * nothing. It marks the ad closed so any queued refresh is skipped, releases the SDK and
     * campaign, and notifies the delegate on a new thread.
     */
    @Override
    public void trackAdClose() {
        if (iconCampaign != null) {
            CampaignTracker.getInstance().removeShownCampaign(iconCampaign, placeholder);
            impressionTracked = false;
            closed = true;
            this.sdk = null;
            iconCampaign = null;
            if (iconAdDelegate != null) {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        if (iconAdDelegate != null) {
                            iconAdDelegate.iconAdClosed(placeholder);
                        }
                        // The delegate is cleared on this background thread after the callback,
                        // which is why the other callbacks re-check it inside their own threads.
                        iconAdDelegate = null;
                    }
                });
                t.start();
            }
        }
    }
    /**
     * Counts only the first call until trackAdClose resets impressionTracked. It marks the
     * campaign shown, starts the click-duration clock, reports to the SDK and queues the first
     * refresh.
     */
    @Override
    public void trackImpression() {
        if (impressionTracked == false) {
            impressionTracked = true;
            clickHandled = false;
            CampaignTracker.getInstance().addShownCampaign(iconCampaign.getCampaignId(), placeholder);
            lastImpressionTime = System.currentTimeMillis();
            sdk.onIconAdImpression(iconCampaign, placeholder);
            scheduleRefresh();
            if (iconAdDelegate != null) {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        if (iconAdDelegate != null) {
                            iconAdDelegate.iconAdShown(placeholder);
                        }
                    }
                });
                t.start();
            }
        }
    }

    @Override
    public void trackClick() {
        handleClick();
    }

    /**
     * Unlike trackImpression, it has no once-only guard and does not touch CampaignTracker,
     * because getImageByteArrayForRefresh has already moved the shown mark; each call queues
     * another refresh.
     */
    @Override
    public void trackImpressionForRefresh() {
        sdk.onIconAdImpression(iconCampaign, placeholder);
        clickHandled = false;
        lastImpressionTime = System.currentTimeMillis();
        scheduleRefresh();
        if (iconAdDelegate != null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    if (iconAdDelegate != null) {
                        iconAdDelegate.iconAdShown(placeholder);
                    }
                }
            });
            t.start();
        }
    }
}
