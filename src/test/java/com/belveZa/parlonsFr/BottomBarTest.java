/*
 * Taps the bottom navigation items and checks what each one starts. The checks cover the developer
 * page in the store app, or on the web once a browser handles https, and the rating dialog, whose
 * submit opens the app's store page from three stars. They also cover a share chooser and the
 * privacy fragment, with up navigation back to the list.
 */
package com.belveZa.parlonsFr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class BottomBarTest extends AppTest {
    /**
     * Clicks the item's view inside the BottomNavigationView, then idles the main looper so posted
     * work such as fragment transactions has run before the assertions.
     */
    private void tap(int itemId) {
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).findViewById(itemId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void moreAppsOpensTheDevelopersStorePageAndTheWebPageWithoutAStore() throws Exception {
        launch();
        tap(R.id.navigation_moreApp);
        // Activity checks are still off here, so the first intent the app starts is recorded
        // whether or not anything could handle it.
        assertEquals("market://developer?id=SampleDeveloper", shadowOf(activity).getNextStartedActivity().getDataString());

        // From here on, Robolectric refuses to start an intent that no activity resolves, so the
        // store scheme has no handler and only the browser registered next can take the web
        // address.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        // DEFAULT is required because implicit intents started as activities only match filters in
        // that category.
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, https);
        tap(R.id.navigation_moreApp);
        // With the browser registered, the same tap must now end on the web address of the
        // developer page.
        assertEquals("https://play.google.com/store/apps/developer?id=SampleDeveloper", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateOpensTheStorePageFromThreeStarsAndCancelCloses() throws Exception {
        launch();
        tap(R.id.navigation_rate);
        // The latest dialog is the one this tap opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Rate French Dialogues", ((TextView) dialog.findViewById(R.id.rateHeader)).getText().toString());
        RatingBar stars = dialog.findViewById(R.id.ratingsBar);
        stars.setRating(1);
        // The label under the stars follows the rating, singular for 1 star and plural for 2.
        assertEquals("1 Star", ((TextView) dialog.findViewById(R.id.rateTV)).getText().toString());
        stars.setRating(2);
        assertEquals("2 Stars", ((TextView) dialog.findViewById(R.id.rateTV)).getText().toString());
        // Submitting with 2 stars starts no activity, closes the dialog and shows the thanks
        // toast; a rating of 3, tried next, opens the store page instead.
        dialog.findViewById(R.id.submitRateBtn).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(dialog.isShowing());
        assertEquals("Thank you !", ShadowToast.getTextOfLatestToast());

        tap(R.id.navigation_rate);
        // The dialog is fetched again as the latest one, since the one above was dismissed.
        dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingsBar)).setRating(3);
        dialog.findViewById(R.id.submitRateBtn).performClick();
        assertEquals("market://details?id=com.sampledev.parlonsFr", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());

        tap(R.id.navigation_rate);
        dialog = ShadowDialog.getLatestDialog();
        // Cancel closes the dialog without starting anything.
        dialog.findViewById(R.id.cancelRateBtn).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareOffersAChooserWithSubjectBodyAndStoreLink() throws Exception {
        launch();
        tap(R.id.navigation_share);
        // The share goes through a chooser whose EXTRA_INTENT holds the plain-text SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Learn French with dialogues", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body puts the store link on its own line after the description.
        assertEquals("Short French dialogues with translations and audio:\nhttp://play.google.com/store/apps/details?id=com.sampledev.parlonsFr",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void privacyShowsOverTheListWithTheConsentFormAndBackReturns() throws Exception {
        launch();
        tap(R.id.navigation_privacy);
        // The privacy fragment is found by its tag and must be visible, with the up arrow shown.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("PrivacyFragmentTag").isVisible());
        assertTrue(upShown());
        // Opening privacy must also log the consent-form message under TagConsent; that log line
        // is the only sign of the form that the test checks.
        assertTrue(ShadowLog.getLogsForTag("TagConsent").stream().anyMatch(log -> log.msg.equals("Consent EU Show")));

        activity.onSupportNavigateUp();
        // The pop may run later on the main looper, so the test waits until the tag no longer
        // resolves before checking the arrow and the list.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("PrivacyFragmentTag") == null);
        assertFalse(upShown());
        assertTrue(list.isShown());
    }
}
