/*
 * Drives CampaignIconAd the way an engine plug-in would and checks each effect, both on the
 * recording delegate and in the events the ad server received. showRedIcon fetches the first
 * campaign at the test's own placeholder, which is red-icon, so every test starts from that
 * campaign. Refresh is triggered by advancing the main looper's clock. Delegate calls and stats
 * posts arrive from other threads, hence the waits and short sleeps before exact counts.
 */
package com.draviza.sdk.iconads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.draviza.sdk.ApplicationConstants;
import com.draviza.sdk.IconAdTestBase;

import org.junit.Test;

import java.nio.file.Files;
import java.time.Duration;

import adserver.AdServer;
import example.IconAdExample;

public class CampaignIconAdTest extends IconAdTestBase {

    private CampaignIconAd showRedIcon() throws Exception {
        CampaignIconAd iconAd = new CampaignIconAd(sdk);
        // Set before setCampaign and the track calls, which report through it.
        iconAd.iconAdDelegate = (CAUIconAd.IconAdDelegate) listener;
        iconAd.setCampaign(placeholder, IconAdExample.fetch(placeholder));
        return iconAd;
    }

    @Test
    public void imageBytesAreTheCampaignsCachedImage() throws Exception {
        // Byte-for-byte comparison with the file the server serves as red-icon's image.
        assertArrayEquals(Files.readAllBytes(AdServer.FILES.resolve("red.png")), showRedIcon().getImageByteArray());
    }

    @Test
    public void adChoicesBytesAreThePngOfTheMark() throws Exception {
        byte[] png = showRedIcon().getAdChoicesByteArray();
        Bitmap mark = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The AdChoices mark must decode as a PNG 24 pixels wide.
        assertEquals(24, mark.getWidth());
    }

    @Test
    public void impressionIsReportedOnce() throws Exception {
        CampaignIconAd iconAd = showRedIcon();
        iconAd.trackImpression();
        // The repeated trackImpression must not report again.
        iconAd.trackImpression();
        awaitCall("iconAdShown " + placeholder);
        awaitEvent("impression", "red-icon");
        // The sleep gives a duplicate post time to arrive; a calls size of 1 also shows that no
        // other delegate call fired.
        Thread.sleep(300);
        assertEquals(1, eventCount("impression", "red-icon"));
        assertEquals(1, calls.size());
    }

    @Test
    public void clickReportsAndOpensRedirect() throws Exception {
        CampaignIconAd iconAd = showRedIcon();
        iconAd.trackImpression();
        iconAd.trackClick();
        // The redirect intent is checked right away; the delegate call and the click event come
        // later and are awaited.
        assertEquals("android.intent.action.VIEW https://play.google.com/store/apps/details?id=com.example.redgame", nextOpenedUrl());
        awaitCall("iconAdClicked " + placeholder + " com.example.redgame");
        awaitEvent("click", "red-icon");
    }

    @Test
    public void refreshSwapsInTheNextCampaign() throws Exception {
        CampaignIconAd iconAd = showRedIcon();
        iconAd.trackImpression();
        // Three seconds of looper time; the test relies on the served refresh interval being no
        // longer than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        awaitCall("iconAdRefreshEvent " + placeholder);
        // After the refresh, the next unshown campaign, green-icon, supplies the bytes.
        assertArrayEquals(Files.readAllBytes(AdServer.FILES.resolve("green.png")), iconAd.getImageByteArrayForRefresh());
        iconAd.trackImpressionForRefresh();
        awaitEvent("impression", "green-icon");
    }

    @Test
    public void refreshWithNothingFetchedGivesNoBytesAndReportsFailure() throws Exception {
        assertEquals(0, showRedIcon().getImageByteArrayForRefresh().length);
        // With no refresh yet the bytes are empty, and a failure with value -5 and no campaignId
        // is posted; the exact string works because a null campaignId is left out of the JSON.
        IconAdExample.idleUntil(() -> server.events.contains("{\"event\":\"failure\",\"placeholder\":\"" + placeholder + "\",\"value\":-5}"));
    }

    @Test
    public void openPrivacyPolicyOpensItsUrl() throws Exception {
        showRedIcon().openPrivacyPolicy();
        assertEquals("android.intent.action.VIEW " + ApplicationConstants.urlPrivacyPolicy, nextOpenedUrl());
    }

    @Test
    public void closeFreesTheCampaignAndStopsRefresh() throws Exception {
        CampaignIconAd iconAd = showRedIcon();
        iconAd.trackImpression();
        // Closed right after the impression, before any refresh is due.
        iconAd.trackAdClose();
        awaitCall("iconAdClosed " + placeholder);
        // Ten seconds of looper time runs past any refresh that was scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // red-icon is fetchable again here only if the close removed it from the tracker.
        assertEquals("red-icon", IconAdExample.fetch(placeholder).getCampaignId());
        // The sleep gives a late refresh call time to show up before the absence check.
        Thread.sleep(300);
        assertFalse(calls.contains("iconAdRefreshEvent " + placeholder));
    }
}
