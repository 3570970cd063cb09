/*
 * Shared fixture for the icon ad tests. One AdServer is created lazily and shared by every test
 * through a static field. Before each test the fixture reloads that server's config into
 * ConfigManager, builds a fresh Activity and SDK, and names the placeholder after the test method.
 * ConfigManager and CampaignTracker are singletons that survive between tests. Helpers wait on the
 * server's recorded events or the listener's calls by pumping the main looper through
 * IconAdExample.idleUntil.
 */
package com.draviza.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.draviza.sdk.model.DravizaApplicationMode;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import adserver.AdServer;
import example.IconAdExample;

/** The ad server in-process, its config loaded, an SDK on an Activity, and a listener that records its calls. */
@RunWith(RobolectricTestRunner.class)
public abstract class IconAdTestBase {

    protected static AdServer server;
    protected final List<String> calls = new CopyOnWriteArrayList<>();
    // The app's listener and the engine's delegate: each call lands in calls.
    protected final Object listener = IconAdExample.printingListener(calls);
    protected Activity activity;
    protected SDK sdk;
    // One placeholder a test, so that the tracker and the server's events keep the tests apart.
    protected String placeholder;
    @Rule
    public TestName testName = new TestName();

    @Before
    public void setUp() throws Exception {
        // Created only on the first setUp, so one server lasts across all tests in the JVM.
        if (server == null) {
            server = new AdServer(0);
        }
        // Reset every time, because the field is static and some tests set it to null.
        ApplicationConstants.applicationMode = DravizaApplicationMode.Production;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigManager.getInstance().loadConfig(activity, server.url());
        sdk = new SDK(activity);
        // Tests may overwrite this before binding, as showPutsTheImageInTheViewAtIconSize does
        // with MainMenu to get a non-null PlaceholderName.
        placeholder = testName.getMethodName();
    }

    protected int eventCount(String event, String campaignId) {
        int count = 0;
        for (String received : server.events) {
            // A substring match on the JSON text, so keys must appear in this order without
            // spaces; for an impression of red-icon at placeholder p it looks for
            // "event":"impression","placeholder":"p","campaignId":"red-icon", and an event without
            // campaignId never matches.
            if (received.contains("\"event\":\"" + event + "\",\"placeholder\":\"" + placeholder + "\",\"campaignId\":\"" + campaignId + "\"")) {
                count++;
            }
        }
        return count;
    }

    protected void awaitEvent(final String event, final String campaignId) throws InterruptedException {
        // Waits for at least one match, up to idleUntil's limit; tests that need exactly one sleep
        // and then count again.
        IconAdExample.idleUntil(() -> eventCount(event, campaignId) > 0);
    }

    protected void awaitCall(final String call) throws InterruptedException {
        // Exact string match, such as "iconAdShown " plus the placeholder.
        IconAdExample.idleUntil(() -> calls.contains(call));
    }

    protected String nextOpenedUrl() {
        // Each call consumes one started intent, giving "action data" or null once none is left;
        // two opened redirects need two calls.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getDataString();
    }
}
