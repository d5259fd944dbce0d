/*
 * Checks the lesson list with and without the ads host. A plain launch must lay out 11 rows in a
 * 480 by 2000 pixel list. A launch made while an AdsHost is open must put a house-ad row at
 * adapter position 10, with a bitmap background and a click that opens a store page chosen by the
 * row's tag.
 */
package com.belveZa.parlonsFr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.io.File;

import org.junit.Test;

import standin.AdsHost;

public class HouseAdsTest extends AppTest {
    @Test
    public void withoutTheAdsHostTheListStillShowsThenTheHostsAdFollowsTheTenthLesson() throws Exception {
        launch();
        // The list is measured and laid out by hand at a fixed size, so the child count reflects
        // how many rows fit in 2000 pixels.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        assertEquals(11, list.getChildCount());

        try (AdsHost adsHost = new AdsHost(80, new File("stubs/ads"))) {
            // The host is closed right after this launch, so the row read below must come from
            // what was loaded while it was open.
            launch();
        }
        View adRow = list.getAdapter().getView(10, null, list).findViewById(R.id.ads_row);
        assertTrue(adRow.getBackground() instanceof BitmapDrawable);
        adRow.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Tag 1 maps to the first package suffix and any other tag maps to the second.
        assertEquals("market://details?id=com.example.houseads." + (adRow.getTag().equals(1) ? "first" : "second"),
                intent.getDataString());
    }
}
