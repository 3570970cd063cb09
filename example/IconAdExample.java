/*
 * Runs the SDK's icon ads end to end under Robolectric against a live ad server: first an app
 * shows one through IconAdView in its own ImageView, taps it and waits for a refresh, then an
 * engine plug-in steps through CampaignIconAd's calls one by one. The static helpers are shared
 * with the tests. fetch turns CAAdFetcher's callback into a return value, idleUntil pumps the main
 * looper so posted callbacks can run, and printingListener records every listener or delegate call
 * as text. ConfigManager must be loaded before fetch, because fetch picks from its campaign list.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.draviza.sdk.ApplicationConstants;
import com.draviza.sdk.CAAdFetcher;
import com.draviza.sdk.CAAdLoadListener;
import com.draviza.sdk.ConfigManager;
import com.draviza.sdk.SDK;
import com.draviza.sdk.iconads.CAUIconAd;
import com.draviza.sdk.iconads.CampaignIconAd;
import com.draviza.sdk.iconads.DravizaSdkIconAdListener;
import com.draviza.sdk.iconads.DravizaSdkIconSize;
import com.draviza.sdk.iconads.IconAdView;
import com.draviza.sdk.model.BaseCampaign;
import com.draviza.sdk.model.DravizaApplicationMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The host's part, under Robolectric (which stands for Android here): an app shows an icon ad in its
 * own ImageView, then an engine plug-in drives a CampaignIconAd. Takes the ad server's URL from -Dadserver.
 */
@RunWith(RobolectricTestRunner.class)
public class IconAdExample {

    // Runs the main looper's work until done is true, for at most 20 seconds.
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The 20-second limit is wall-clock time, not Robolectric's looper clock, so it also
        // bounds real network and thread work.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Callbacks that background threads post to the main looper stay queued until this
            // runs them on the test thread; without it a condition waiting on them would never
            // turn true.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives download and stats threads time to progress between passes.
            Thread.sleep(20);
        }
    }

    // The first ICONAD campaign that is not shown at the placeholder.
    public static BaseCampaign fetch(String placeholder) throws InterruptedException {
        // Holds either the error text or the campaign, and both are non-null, so the wait below
        // ends on failure too.
        final AtomicReference<Object> result = new AtomicReference<>();
        new CAAdFetcher(placeholder, BaseCampaign.CampaignType.ICONAD, false, new CAAdLoadListener() {
            public void onAdLoadFailed(String placeholderName, String error) {
                result.set(error);
            }

            public void onAdLoadSuccess(String placeholderName, BaseCampaign baseCampaign) {
                result.set(baseCampaign);
            }
        }).fetch();
        idleUntil(() -> result.get() != null);
        // A failure yields null rather than the error text.
        return result.get() instanceof BaseCampaign ? (BaseCampaign) result.get() : null;
    }

    // The app's listener and the engine's delegate in one: prints each call and adds it to calls as "method arg...".
    public static Object printingListener(final List<String> calls) {
        // One proxy implements both interfaces, so the same object can serve as IconAdView's
        // listener and as CampaignIconAd's delegate.
        return Proxy.newProxyInstance(IconAdExample.class.getClassLoader(),
                new Class<?>[] {DravizaSdkIconAdListener.class, CAUIconAd.IconAdDelegate.class}, (proxy, method, args) -> {
                    String call = method.getName();
                    for (Object arg : args) {
                        // Arguments are joined with spaces and a null prints as "null", so
                        // onIconAdClicked(null, "com.example.redgame") becomes "onIconAdClicked
                        // null com.example.redgame".
                        call += " " + arg;
                    }
                    System.out.println(call);
                    calls.add(call);
                    // Returning null fits because every method of both interfaces is void.
                    return null;
                });
    }

    private static String opened(Activity activity) {
        // Robolectric's getNextStartedActivity removes the intent it returns, so each call reports
        // the next started activity.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        return intent == null ? "nothing" : intent.getDataString();
    }

    @Test
    public void run() throws Exception {
        // Static and process-wide, so it is set before any ad exists; taps check it.
        ApplicationConstants.applicationMode = DravizaApplicationMode.Production;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Blocks on the network, and must finish before fetch reads the campaign list.
        ConfigManager.getInstance().loadConfig(activity, System.getProperty("adserver", "http://localhost:8080"));
        SDK sdk = new SDK(activity);
        // parseInt throws if the config had no iconRefreshInterval, since the getter then returns
        // null.
        int intervalSeconds = Integer.parseInt(ConfigManager.getInstance().getIconRefreshInterval());

        System.out.println("== App: IconAdView in the Activity's layout");
        FrameLayout layout = new FrameLayout(activity);
        final ImageView imageView = new ImageView(activity);
        ProgressBar progressBar = new ProgressBar(activity);
        // Starts at 1x1 px, so the printed width and height show the size that IconAdView sets.
        layout.addView(imageView, new FrameLayout.LayoutParams(1, 1));
        layout.addView(progressBar, new FrameLayout.LayoutParams(40, 40));
        activity.setContentView(layout);
        // Copy-on-write, so the proxy can add calls from other threads while the waits read the
        // list.
        final List<String> calls = new CopyOnWriteArrayList<>();
        Object printer = printingListener(calls);
        // MainMenu is a PlaceholderName constant, so the listener's calls carry its name instead
        // of null.
        IconAdView iconAd = new IconAdView(fetch("MainMenu"), sdk, "MainMenu", activity, DravizaSdkIconSize.SMALLICON, (DravizaSdkIconAdListener) printer, false);
        iconAd.setProgressBar(progressBar);
        iconAd.bindView(imageView);
        // The first bitmap arrives through posted callbacks, hence the looper-pumping wait.
        idleUntil(() -> imageView.getDrawable() instanceof BitmapDrawable);
        // Kept so the refresh can be detected by a different bitmap object.
        Object first = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        System.out.println("view: " + imageView.getLayoutParams().width + "x" + imageView.getLayoutParams().height
                + " px, bitmap " + imageView.getDrawable().getIntrinsicWidth() + " px wide");
        // In Production mode the tap counts and opens the redirect; the bar shows at once and
        // hides only after the posted callback runs in the next idle().
        imageView.performClick();
        System.out.println("tap: progress bar visible: " + progressBar.isShown());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("tap: opened " + opened(activity) + "; progress bar visible: " + progressBar.isShown());
        System.out.println("waiting " + intervalSeconds + " s for the refresh");
        // Both conditions are needed: the refresh call on the listener and a new bitmap object in
        // the view.
        idleUntil(() -> calls.contains("onIconAdRefreshed MainMenu") && ((BitmapDrawable) imageView.getDrawable()).getBitmap() != first);
        System.out.println("refresh: new bitmap in the view");
        // destroy frees the MainMenu campaign and reports onIconAdClosed.
        iconAd.destroy();

        System.out.println("== Engine plug-in: CampaignIconAd");
        final CampaignIconAd engineAd = new CampaignIconAd(sdk);
        // Set before setCampaign and before the track calls that report through it.
        engineAd.iconAdDelegate = (CAUIconAd.IconAdDelegate) printer;
        // CampaignTracker keeps a separate set per placeholder, so campaigns shown at MainMenu do
        // not affect this fetch.
        engineAd.setCampaign("LevelComplete", fetch("LevelComplete"));
        System.out.println("image: " + engineAd.getImageByteArray().length + " bytes; AdChoices: " + engineAd.getAdChoicesByteArray().length + " bytes");
        // The impression comes first, because a click is counted at most once per impression.
        engineAd.trackImpression();
        engineAd.trackClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("click: opened " + opened(activity));
        // Advances the looper clock by the refresh interval so the delayed refresh comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(intervalSeconds));
        idleUntil(() -> calls.contains("iconAdRefreshEvent LevelComplete"));
        // Refresh bytes are read only after iconAdRefreshEvent; before any refresh they are empty.
        System.out.println("refresh: image " + engineAd.getImageByteArrayForRefresh().length + " bytes");
        engineAd.trackImpressionForRefresh();
        // Opens ApplicationConstants.urlPrivacyPolicy, which opened() then prints.
        engineAd.openPrivacyPolicy();
        System.out.println("privacy policy: opened " + opened(activity));
        // Frees the LevelComplete campaign and stops further refreshes.
        engineAd.trackAdClose();
        // The delegate calls and the stats posts run on their own threads.
        Thread.sleep(1000);
    }
}
