/*
 * Icon sizes with their edge in dp; IconAdView turns this into pixels by display density, so 50 dp
 * at density 2 is 100 px.
 */
package com.draviza.sdk.iconads;

public enum DravizaSdkIconSize {
    SMALLICON(50);

    private final int dp;

    DravizaSdkIconSize(int dp) {
        this.dp = dp;
    }

    // The icon's width and height in dp.
    public static int getIconDimentions(DravizaSdkIconSize iconSize) {
        return iconSize.dp;
    }
}
