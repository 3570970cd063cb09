/*
 * Told once a redirect has opened; SDK.reDirectUserToBrowser always passes false.
 */
package com.draviza.sdk.videoads;

public interface RedirectUserListener {
    void openedStore(boolean isDeepLink);
}
