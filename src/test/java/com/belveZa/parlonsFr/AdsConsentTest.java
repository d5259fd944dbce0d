/*
 * Checks the ad requests MainActivity builds. After a plain launch, the banner layout must hold an
 * AdView and then a Banner, and the request builder carries no AdMob extras. With a
 * non-personalised consent status stored first, the builder and every interstitial load must carry
 * npa set to 1.
 */
package com.belveZa.parlonsFr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.sdk.ads.banner.Banner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AdsConsentTest extends AppTest {
    @Test
    public void theFailedBannerLoadPutsTheStartAppBannerBesideTheAdView() throws Exception {
        launch();
        LinearLayout bannerLayout = activity.findViewById(R.id.bannerLayout);
        assertEquals(2, bannerLayout.getChildCount());
        assertTrue(bannerLayout.getChildAt(0) instanceof AdView);
        assertTrue(bannerLayout.getChildAt(1) instanceof Banner);
        // With no consent stored, the built request must have no AdMob extras bundle at all.
        assertNull(activity.builder.build().getNetworkExtrasBundle(AdMobAdapter.class));
    }

    @Test
    public void nonPersonalisedConsentAsksForNonPersonalisedAds() throws Exception {
        // The status is stored before launch, so the request builder made while the activity
        // starts already carries the npa extra checked next.
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        launch();
        assertEquals("1", activity.builder.build().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        List<AdRequest> requests = new ArrayList<>();
        // Replaces the interstitial with one whose loadAd only records the request, so each reload
        // can be inspected without any network.
        activity.mInterstitialAd = new InterstitialAd(activity) {
            @Override
            public void loadAd(AdRequest request) {
                requests.add(request);
            }
        };
        activity.showAdInterstitial();
        openLesson(1);
        // Between them, showAdInterstitial and opening lesson 1 must trigger exactly two loads,
        // and each of those loads must still carry npa set to 1.
        assertEquals(2, requests.size());
        for (AdRequest request : requests) {
            assertEquals("1", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        }
    }
}
