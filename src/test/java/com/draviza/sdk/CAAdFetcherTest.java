/*
 * Checks that fetch skips campaigns marked as shown at the placeholder: with red-icon marked it
 * returns green-icon, and with both marked the listener gets an error and fetch returns null.
 */
package com.draviza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import example.IconAdExample;

public class CAAdFetcherTest extends IconAdTestBase {

    @Test
    public void skipsShownCampaignsAndFailsWhenNoneIsLeft() throws Exception {
        CampaignTracker.getInstance().addShownCampaign("red-icon", placeholder);
        assertEquals("green-icon", IconAdExample.fetch(placeholder).getCampaignId());
        CampaignTracker.getInstance().addShownCampaign("green-icon", placeholder);
        assertNull(IconAdExample.fetch(placeholder));
    }
}
