/*
 * Static helpers shared by the ad types: the one-click-per-impression check, opening a URL in
 * another activity, and fire-and-forget stats posts to the ad server. postStatsEvent reads the
 * server URL from ConfigManager only when its thread runs, so loadConfig must have completed
 * first.
 */
package com.draviza.sdk.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.draviza.sdk.ConfigManager;
import com.draviza.sdk.model.BaseCampaign;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import logging.CALogger;

public class AdHelper {

    // One counted click per impression: the caller's clickHandled is reset by each impression.
    public static boolean shouldCountClick(boolean clickHandled, BaseCampaign campaign) {
        // A null campaign never counts, whatever clickHandled says.
        return !clickHandled && campaign != null;
    }

    public static void openUrl(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Posts one stats event to the ad server's /stats as JSON, off the main thread. value is the
     * click's duration in ms or the failure's code; campaignId and value may be null.
     */
    public static void postStatsEvent(final String event, final String placeholder, final String campaignId, final Long value) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // org.json's put with a null value removes the key, so a missing campaignId or
                    // value is left out; a failure body then carries event, placeholder and value
                    // only, which the tests match as text.
                    JSONObject stats = new JSONObject().put("event", event).put("placeholder", placeholder)
                            .put("campaignId", campaignId).put("value", value);
                    HttpURLConnection connection = (HttpURLConnection) new URL(ConfigManager.getInstance().getServerUrl() + "/stats").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(stats.toString().getBytes("UTF-8"));
                    }
                    // Reading the response code completes the exchange; the code is only logged,
                    // so an error status is not treated as a failure.
                    CALogger.getInstance().log("AdHelper", stats + " -> " + connection.getResponseCode(), CALogger.LogLevel.DEBUG, CALogger.LogTarget.ALL);
                    connection.disconnect();
                } catch (Exception e) {
                    // Any exception, including a null server URL, is logged and the event dropped;
                    // nothing retries.
                    Log.e("AdHelper", "Failed to post stats event " + event, e);
                }
            }
        }).start();
    }
}
