/*
 * Contract between the SDK and an engine plug-in that renders the icon itself, with SDK events
 * coming back through iconAdDelegate. A refresh follows a fixed order: iconAdRefreshEvent arrives,
 * then the plug-in reads getImageByteArrayForRefresh, then it calls trackImpressionForRefresh.
 */
package com.draviza.sdk.iconads;

/**
 * An icon ad that an engine plug-in draws itself: it takes the image bytes and reports the
 * impression, click and close through the track methods.
 */
public abstract class CAUIconAd {

    public interface IconAdDelegate {
        void iconAdShown(String placeholder);

        void iconAdClicked(String placeholder, String productId);

        /**
         * Signals that new bytes are ready from getImageByteArrayForRefresh.
         */
        void iconAdRefreshEvent(String placeholder);

        void iconAdClosed(String placeholder);
    }

    // Handed in by the engine plug-in.
    public IconAdDelegate iconAdDelegate;

    public abstract byte[] getAdChoicesByteArray();

    public abstract byte[] getImageByteArray();

    public abstract byte[] getImageByteArrayForRefresh();

    public abstract void openPrivacyPolicy();

    public abstract void trackAdClose();

    public abstract void trackImpression();

    public abstract void trackClick();

    public abstract void trackImpressionForRefresh();
}
