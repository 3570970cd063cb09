/*
 * Binds IconAdView to a real ImageView and ProgressBar in the test Activity. It checks the
 * drawing, tap, refresh and destroy paths through the recording listener, the started intents and
 * the server's events. The view starts at 1x1 px and the bar hidden, so a 50 dp size or a visible
 * bar can only come from IconAdView. Most tests keep the test-name placeholder, which fromString
 * turns into null, so calls read like "onIconAdClicked null ...".
 */
package com.draviza.sdk.iconads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.draviza.sdk.ApplicationConstants;
import com.draviza.sdk.IconAdTestBase;
import com.draviza.sdk.model.DravizaApplicationMode;

import org.junit.Test;

import example.IconAdExample;

public class IconAdViewTest extends IconAdTestBase {

    private static final String RED_REDIRECT = "android.intent.action.VIEW https://play.google.com/store/apps/details?id=com.example.redgame";
    private ImageView imageView;
    private ProgressBar progressBar;

    private IconAdView bind() throws Exception {
        FrameLayout layout = new FrameLayout(activity);
        imageView = new ImageView(activity);
        progressBar = new ProgressBar(activity);
        // Hidden at first, so the tap test can see IconAdView show the bar and then hide it.
        progressBar.setVisibility(View.GONE);
        layout.addView(imageView, new FrameLayout.LayoutParams(1, 1));
        layout.addView(progressBar);
        activity.setContentView(layout);
        IconAdView iconAd = new IconAdView(IconAdExample.fetch(placeholder), sdk, placeholder, activity, DravizaSdkIconSize.SMALLICON, (DravizaSdkIconAdListener) listener, false);
        iconAd.setProgressBar(progressBar);
        iconAd.bindView(imageView);
        return iconAd;
    }

    private int pixel() {
        // The cast needs a BitmapDrawable, so callers wait for one before reading the pixel.
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        return bitmap.getPixel(0, 0);
    }

    @Test
    public void showPutsTheImageInTheViewAtIconSize() throws Exception {
        // MainMenu is a PlaceholderName constant, so the listener sees it by name.
        placeholder = "MainMenu";
        IconAdView iconAd = bind();
        IconAdExample.idleUntil(() -> imageView.getDrawable() instanceof BitmapDrawable);
        // The red campaign's colour at pixel (0, 0).
        assertEquals(Color.rgb(220, 40, 40), pixel());
        // At density 1.0 this is 50 px, at 2.0 it is 100 px; the cast drops any fraction.
        int px = (int) (50 * activity.getResources().getDisplayMetrics().density);
        assertEquals(px, imageView.getLayoutParams().width);
        assertEquals(px, imageView.getLayoutParams().height);
        assertTrue(calls.contains("onIconAdShown MainMenu"));
        awaitEvent("impression", "red-icon");
        iconAd.destroy();
    }

    @Test
    public void tapReportsClickAndOpensRedirect() throws Exception {
        IconAdView iconAd = bind();
        // performClick runs the click handler synchronously, so the bar, the listener call and the
        // intent are visible at once; hiding the bar waits for SDK's posted openedStore.
        imageView.performClick();
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertTrue(calls.contains("onIconAdClicked null com.example.redgame"));
        assertEquals(RED_REDIRECT, nextOpenedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, progressBar.getVisibility());
        awaitEvent("click", "red-icon");
        iconAd.destroy();
    }

    @Test
    public void tapOutsideProductionDoesNothingAndASecondTapIsNotCounted() throws Exception {
        IconAdView iconAd = bind();
        // null stands for any mode other than Production, which must block the tap.
        ApplicationConstants.applicationMode = null;
        imageView.performClick();
        assertNull(nextOpenedUrl());
        assertEquals(0, calls.stream().filter(call -> call.startsWith("onIconAdClicked")).count());

        ApplicationConstants.applicationMode = DravizaApplicationMode.Production;
        imageView.performClick();
        // The first tap's posted callback runs before the second tap; both taps open the redirect,
        // but only the first counts as a click.
        shadowOf(Looper.getMainLooper()).idle();
        imageView.performClick();
        assertEquals(RED_REDIRECT, nextOpenedUrl());
        assertEquals(RED_REDIRECT, nextOpenedUrl());
        assertEquals(1, calls.stream().filter(call -> call.startsWith("onIconAdClicked")).count());
        iconAd.destroy();
    }

    @Test
    public void refreshShowsTheNextCampaignAfterTheInterval() throws Exception {
        IconAdView iconAd = bind();
        // The green pixel appears only after the refresh swaps in green-icon; && keeps pixel()
        // from casting before a bitmap is there.
        IconAdExample.idleUntil(() -> imageView.getDrawable() instanceof BitmapDrawable && pixel() == Color.rgb(30, 160, 60));
        assertTrue(calls.contains("onIconAdRefreshed null"));
        awaitEvent("impression", "green-icon");
        iconAd.destroy();
    }

    @Test
    public void destroyFreesTheCampaignAndClosesOnce() throws Exception {
        IconAdView iconAd = bind();
        iconAd.destroy();
        // A second destroy must not report onIconAdClosed again.
        iconAd.destroy();
        assertEquals(1, calls.stream().filter(call -> call.startsWith("onIconAdClosed")).count());
        // red-icon is fetchable again only because destroy removed it from the tracker.
        assertEquals("red-icon", IconAdExample.fetch(placeholder).getCampaignId());
    }
}
