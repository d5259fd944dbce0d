/*
 * Hosts the app's fragments in one frame and holds the state they share: lessons read from the
 * local database, the selected lesson and list position, and the ad request builder. onCreate
 * starts LoadLessons, which reads the database off the UI thread and then adds the ListFragment.
 * It also registers a connectivity receiver, requests the consent status and sets up a banner and
 * an interstitial. When the network comes back, the receiver asks a shown lesson's text tab to
 * load its audio and reloads the interstitial. Back closes a lesson or privacy page before leaving
 * the activity, and the receiver is unregistered once, when the activity finishes or is destroyed.
 */
package com.belveZa.parlonsFr;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;

public class MainActivity extends AppCompatActivity {
    public InterstitialAd mInterstitialAd;
    private ConsentForm consentForm;
    private BroadcastReceiver br;
    /**
     * Built once in onCreate with the consent choice known then, and reused for every banner and
     * interstitial request.
     */
    public AdRequest.Builder builder;
    public DBHelper mDBHelper;
    /**
     * Adapter position of the last lesson opened from ListFragment, counting ad rows; ListFragment
     * scrolls back to it.
     */
    public int position = 0;
    public int nbClick = 0;
    /**
     * Cleared by ListFragment once its view is created.
     */
    public boolean firstLunch = true;
    /**
     * Empty until LoadLessons fills it, so readers never see null and ListFragment's length check
     * finds no lessons before then.
     */
    public JSONArray listLessons = new JSONArray();
    /**
     * Set by ListFragment when a lesson row is clicked, for the lesson screen to read.
     */
    public Lesson selectedLesson = new Lesson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The helper must exist before LoadLessons runs, since its background step reads from it.
        mDBHelper = new DBHelper(this);

        // charger la liste des lessons
        new LoadLessons().execute();

        //Vérifier la connection internet
        checkInternetConnection();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-0000000000000000"};
        // The result arrives later through this listener; each known status is stored again, and
        // UNKNOWN is left as it is.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                switch (consentStatus) {
                    case PERSONALIZED:
                        ConsentInformation.getInstance(MainActivity.this).setConsentStatus(ConsentStatus.PERSONALIZED);
                        break;
                    case NON_PERSONALIZED:
                        ConsentInformation.getInstance(MainActivity.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                        break;
                    case UNKNOWN:
                        break;
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                Log.e("ERROR", errorDescription);
            }
        });

        Bundle extras = new Bundle();
        // The request above is asynchronous, so this reads the status already stored; with
        // non-personalized consent, every request from builder carries npa set to 1.
        if (consentInformation.getConsentStatus().equals(ConsentStatus.NON_PERSONALIZED)) {
            extras.putString("npa", "1");
            builder = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras);
        } else {
            builder = new AdRequest.Builder();
        }
        //Disable Splash Ad
        StartAppAd.disableSplash();
        // Consent for the second ad SDK is recorded with the current time.
        StartAppSDK.setUserConsent(this, "pas", System.currentTimeMillis(), true);

        //Load banner ads
        AdView mAdView = new AdView(this);
        LinearLayout llLayout = findViewById(R.id.bannerLayout);
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.loadAd(builder.build());
        llLayout.addView(mAdView);
        // If the banner fails to load, the second SDK's banner is added to the same layout in its
        // place.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                // Get banner display section
                LinearLayout llLayout = findViewById(R.id.bannerLayout);
                // Dynamique create StartApp Banner
                Banner startAppBanner = new Banner(getApplicationContext());
                RelativeLayout.LayoutParams bannerParameters =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                bannerParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
                bannerParameters.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                llLayout.addView(startAppBanner, bannerParameters);
            }
        });

        //Load Interstitial ads
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
        mInterstitialAd.loadAd(builder.build());
        // After each close a new interstitial is requested, so one is ready for the next
        // showAdInterstitial call.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(builder.build());
            }
        });
        showAdInterstitial();
    }

    /**
     * Shows the interstitial only when one is loaded; otherwise it starts another load and returns
     * without showing anything.
     */
    public void showAdInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d("TAG", "Interstitial not loaded !");
            mInterstitialAd.loadAd(builder.build());
        }
    }

    public void showAdInterstitial_StartApp() {
        StartAppAd.showAd(this);
    }

    /**
     * The form is shown only after loading succeeds, in onConsentFormLoaded; a load error is just
     * logged.
     */
    public void displayConsentForm() {
        consentForm = new ConsentForm.Builder(MainActivity.this, getAppsPrivacyPolicy())
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        Log.e("TagConsent", "Consent EU Show");
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed. Use userPrefersAdFree to determine
                        // whether you should offer an ad-free option. Use consentStatus
                        // to determine the consentStatus.
                        // Consent status is one of: ConsentStatus.PERSONALIZED,
                        // ConsentStatus.NON_PERSONALIZED, or ConsentStatus.UNKNOWN.
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        Log.e("TagConsent", errorDescription);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        consentForm.load();
    }

    /**
     * Returns null if the fixed address cannot be parsed as a URL.
     */
    private URL getAppsPrivacyPolicy() {
        URL url = null;
        try {
            url = new URL("http://www.app-host.example/privacy_policy_parlonsfr.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Charger les données de la bdd locale de l'appareil
     */
    private class LoadLessons extends AsyncTask<String, Void, String> {
        /**
         * The database is read on a background thread so the UI is not blocked; the list fragment
         * is added only in onPostExecute, after listLessons is set.
         */
        @Override
        protected String doInBackground(String... params) {
            listLessons = mDBHelper.getList();
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            //Afficher la liste des Thèmes de vocabulaires, sauf si l'activité recréée l'a déjà
            if (getSupportFragmentManager().findFragmentById(R.id.frameLayout) == null)
                addFragment(R.id.frameLayout, new ListFragment());
        }
    }

    /**
     * Adds without a back stack entry, so back from this first fragment leaves the activity
     * instead of emptying the frame.
     */
    protected void addFragment(int containerViewId, Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .add(containerViewId, fragment)
                .disallowAddToBackStack()
                .commit();
    }

    /**
     * Replaces whatever the container shows and records the change under fragmentTransactionTAG,
     * so back restores the previous fragment.
     */
    protected void replaceFragment(int containerViewId, Fragment fragment, String fragmentTAG, String fragmentTransactionTAG) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(containerViewId, fragment, fragmentTAG)
                .addToBackStack(fragmentTransactionTAG)
                .commit();
    }

    /**
     * The up arrow behaves like back.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Lesson and privacy pages are added with back stack entries under these tags, so popping
        // the stack removes the one on top; otherwise the default back handling applies.
        if (getSupportFragmentManager().findFragmentByTag("PlayFragmentTag") != null || (getSupportFragmentManager().findFragmentByTag("PrivacyFragmentTag") != null)) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Verifier la connection internet
     */
    private void checkInternetConnection() {
        // The null check keeps the receiver from being registered twice.
        if (br == null) {
            br = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The connectivity broadcast carries the network state as a NetworkInfo in its
                    // extras.
                    NetworkInfo networkInfo = intent.getExtras().getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        Fragment activeFragment = getSupportFragmentManager().findFragmentById(R.id.frameLayout);
                        // A lesson whose details are still loading has no tabs yet; its TEXT tab
                        // loads the audio when it is built.
                        if (activeFragment instanceof PlayFragment && !activeFragment.getChildFragmentManager().getFragments().isEmpty()) {
                            // The first child of a PlayFragment is cast to PlayTextFragment, so
                            // the text tab must stay first among the lesson's child fragments.
                            PlayTextFragment textFragment = (PlayTextFragment) activeFragment.getChildFragmentManager().getFragments().get(0);
                            textFragment.setLoadAudio();
                        }
                        // A missing or failed interstitial is requested again once the network is
                        // connected.
                        if (!mInterstitialAd.isLoaded()) {
                            mInterstitialAd.loadAd(builder.build());
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(br, intentFilter);
        }
    }

    /**
     * Verifier si une connection internet est active
     *
     * @return true si une connection est active
     */
    public boolean isConnectionActive() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as active; no active network gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Afficher les messages d'erreur ou d'information
     *
     * @param message Message à afficher
     */
    public void showDialog(String message) {
        // Skipped while the activity is finishing, so no dialog is opened on a closing activity.
        if (!MainActivity.this.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            builder.setCancelable(true);
            builder.create().show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering only when finishing, then clearing br, lets later callbacks such as
        // onDestroy skip it; unregistering the same receiver twice would throw
        // IllegalArgumentException.
        if (MainActivity.this.isFinishing() && br != null) {
            unregisterReceiver(br);
            br = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Same guard as in onStop; whichever of the two runs first while finishing does the
        // unregistering.
        if (MainActivity.this.isFinishing() && br != null) {
            unregisterReceiver(br);
            br = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also when the activity is destroyed without finishing, as when the device turns.
        if (br != null) {
            unregisterReceiver(br);
            br = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same guard again; if finishing is already set when the activity resumes, the receiver is
        // dropped at once.
        if (MainActivity.this.isFinishing() && br != null) {
            unregisterReceiver(br);
            br = null;
        }
    }
}
