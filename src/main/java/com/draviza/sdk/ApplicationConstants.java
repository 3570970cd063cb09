/*
 * Process-wide static settings: the app mode that click handling checks, and the privacy-policy
 * address that ads open.
 */
package com.draviza.sdk;

import com.draviza.sdk.model.DravizaApplicationMode;

public class ApplicationConstants {

    // Set by the app. Clicks are processed only in Production mode.
    public static DravizaApplicationMode applicationMode;
    public static String urlPrivacyPolicy = "https://www.draviza.com/privacy-policy";
}
