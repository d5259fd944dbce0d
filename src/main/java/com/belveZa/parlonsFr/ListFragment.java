/*
 * Shows the lesson list as a ListView and handles the bottom navigation menu. onCreateView starts
 * GetList, whose onPreExecute starts LoadAds. LoadAds fills the static ad list from a remote JSON
 * feed and downloaded images. GetList turns the activity's lesson JSON into Lesson rows, with an
 * "ads" marker before every tenth lesson once at least one ad is loaded. MyAdapter draws lessons
 * and markers, and a lesson click writes the choice and its row position into MainActivity before
 * stacking a PlayFragment. The menu opens store pages, a rating dialog, a share chooser, or the
 * privacy page together with the consent form.
 */
package com.belveZa.parlonsFr;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class ListFragment extends Fragment {
    private ListView listTitres;
    private ProgressBar preload;
    private FragmentTransaction fragmentTransaction;
    /**
     * Static, so it is shared by every instance of this fragment and outlives any one of them;
     * LoadAds only appends to it, and both GetList and MyAdapter read its size to decide whether
     * ad rows appear.
     */
    private static ArrayList<Ads> listAdsLoaded = new ArrayList<>();
    /**
     * Mixed row list holding Lesson objects and the String "ads" as a placeholder for an ad row;
     * MyAdapter tells them apart with instanceof and toString.
     */
    private ArrayList<Object> listTitle = new ArrayList<>();
    /**
     * Picks which loaded ad fills each ad row.
     */
    private Random randomGenerator = new Random();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        //On charge le layout du fragment
        view = inflater.inflate(R.layout.fragment_list, container, false);
        // Both views are found before GetList starts, since its onPreExecute shows preload and its
        // onPostExecute fills listTitres.
        listTitres = view.findViewById(R.id.list_titres);
        preload = view.findViewById(R.id.preload);

        //On appelle la classe Async pour construire la liste des leçons
        new GetList().execute();

        //On indique que l'activité principale n'en est plus à son premier lancement
        ((MainActivity) getActivity()).firstLunch = false;
        // Gere les clics du menu
        BottomNavigationView navView = view.findViewById(R.id.nav_view);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        return view;
    }

    // Fonction du listener pour le menu navigation
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Each handled item returns true to mark the click consumed; any other id returns
            // false.
            switch (item.getItemId()) {
                case R.id.navigation_moreApp:
                    // Afficher la liste des applications
                    Uri uri = Uri.parse("market://developer?id=SampleDeveloper");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    // If no app handles the market scheme, startActivity throws
                    // ActivityNotFoundException and the same developer page opens on the web
                    // instead.
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=SampleDeveloper")));
                    }
                    return true;
                case R.id.navigation_rate:
                    // Affiche le formulaire de notation
                    final Dialog rateDialog = new Dialog(getContext());
                    // The title must be removed before setContentView, because window features
                    // have to be requested before content is set.
                    rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    rateDialog.setContentView(R.layout.rate_layout);
                    TextView rateHeader = rateDialog.findViewById(R.id.rateHeader);
                    TextView tv_rate = rateDialog.findViewById(R.id.rateTV);
                    final RatingBar ratingBar = rateDialog.findViewById(R.id.ratingsBar);
                    Button btnSubmitRate = rateDialog.findViewById(R.id.submitRateBtn);
                    Button btnCancelRate = rateDialog.findViewById(R.id.cancelRateBtn);

                    //Fonction bouton annuler
                    btnCancelRate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rateDialog.cancel();
                        }
                    });

                    //Fonction bouton soumettre
                    btnSubmitRate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only a rating of three stars or more leads to the store page; a
                            // lower rating just closes the dialog, and the thank-you toast shows
                            // in both cases.
                            if (ratingBar.getRating() >= 3) {
                                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                try {
                                    startActivity(goToMarket);
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                                }
                            }
                            rateDialog.cancel();
                            Toast.makeText(getActivity(), "Thank you !", Toast.LENGTH_LONG).show();
                        }
                    });

                    //Fonction curseur d'étoiles
                    ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                            // The cast drops any fraction, so a rating of 3.5 reads "3 Stars";
                            // exactly 1 gets the singular.
                            if (ratingBar.getRating() == 1) {
                                tv_rate.setText(((int) ratingBar.getRating()) + " Star");
                            } else {
                                tv_rate.setText(((int) ratingBar.getRating()) + " Stars");
                            }
                        }
                    });
                    rateHeader.setText("Rate " + getResources().getString(R.string.app_name));
                    rateDialog.show();
                    return true;
                case R.id.navigation_share:
                    // Gerer le partage via les autres applications
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    // The share text is the body string, a line break, then the app's web store
                    // link built from its package name.
                    String shareBody = getResources().getString(R.string.shareBodyTxt) + "\n" + Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.shareSubjectTxt));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    getActivity().startActivity(Intent.createChooser(sharingIntent, "Choose sharing method"));
                    return true;
                case R.id.navigation_privacy:
                    // Affiche le fragment qui contient la Privacy police
                    fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.frameLayout, new PrivacyFragment(), "PrivacyFragmentTag");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    // Affiche le formulaire de consentement
                    ((MainActivity) getActivity()).displayConsentForm();
                    return true;
                default:
                    return false;
            }
        }

    };

    //Gérer l'affichage de la liste des thèmes de vocabulaires
    private class MyAdapter extends BaseAdapter {

        /**
         * The adapter keeps the list it was given, so rows show listTitle as it stands when each
         * row is drawn.
         */
        private ArrayList<Object> myList;
        private LayoutInflater inflater;
        private Context mContext;

        public MyAdapter(Context context, ArrayList list) {
            mContext = context;
            myList = list;
            inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return myList.size();
        }

        @Override
        public Object getItem(int position) {
            return myList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each call inflates a fresh row and ignores the recycled view passed in; a Lesson gives a
         * title row, and the "ads" marker gives an ad row when at least one ad is loaded.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holderTitle;
            AdViewHolder holderAds;
            if (myList.get(position) instanceof Lesson) {
                holderTitle = new ViewHolder();
                view = inflater.inflate(R.layout.row_titre, parent, false);
                holderTitle.id = view.findViewById(R.id.lesson_id);
                holderTitle.title_fr = view.findViewById(R.id.lesson_title_fr);
                holderTitle.title_en = view.findViewById(R.id.lesson_title_en);
                holderTitle.titleRow = view.findViewById(R.id.lesson_titles_row);
                view.setTag(holderTitle);

                holderTitle.id.setText(String.valueOf(((Lesson) myList.get(position)).id));
                holderTitle.title_fr.setText(((Lesson) myList.get(position)).title_fr);
                // The English title is shown after a dash and in its own font.
                holderTitle.title_en.setText(" - " + ((Lesson) myList.get(position)).title_en);
                holderTitle.title_en.setTypeface(ResourcesCompat.getFont(getContext(), R.font.titlefont4));
                // The row's tag holds the lesson id.
                holderTitle.titleRow.setTag(((Lesson) myList.get(position)).id);
                // A click stores the lesson and its adapter position on MainActivity, so the
                // position counts ad rows too; GetList.onPostExecute later scrolls back to it, and
                // the PlayFragment tag is what MainActivity.onBackPressed checks.
                holderTitle.titleRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Récupérer l'id de la leçon selectionnée par l'utilisateur
                        ((MainActivity) getActivity()).selectedLesson = (Lesson) myList.get(position);
                        //Récupérer la position de la leçon dans la liste des leçons
                        ((MainActivity) getActivity()).position = position;
                        //Charger le Fragment
                        getFragmentManager().beginTransaction().add(R.id.frameLayout, new PlayFragment(), "PlayFragmentTag").addToBackStack(null).commit();
                    }
                });

            } else if (myList.get(position).toString().equals("ads") && listAdsLoaded.size() > 0) {
                // A random ad is chosen each time the row is drawn, so scrolling back can show a
                // different ad in the same slot; with 3 ads loaded, index is 0, 1 or 2.
                final int index = randomGenerator.nextInt(listAdsLoaded.size());
                holderAds = new AdViewHolder();
                view = inflater.inflate(R.layout.row_ads, parent, false);
                holderAds.adRow = view.findViewById(R.id.ads_row);
                view.setTag(holderAds);
                holderAds.adRow.setBackground(new BitmapDrawable(getResources(), listAdsLoaded.get(index).bitmap));
                // The row is tagged with the ad's id.
                holderAds.adRow.setTag(listAdsLoaded.get(index).id);
                // The listener captures the same index, so a click opens the store page of the app
                // whose image is shown, with the same web fallback as the menu.
                holderAds.adRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse("market://details?id=" + listAdsLoaded.get(index).packageApp);
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + listAdsLoaded.get(index).packageApp)));
                        }
                    }
                });
            } else {
                return null;
            }
            return view;
        }

        //Objet stockant les différents layouts à afficher dans la liste
        private class ViewHolder {
            private TextView id;
            private TextView title_fr;
            private TextView title_en;
            private LinearLayout titleRow;
        }

        /**
         * Holds the single layout of an ad row, whose background is the ad image.
         */
        private class AdViewHolder {
            private LinearLayout adRow;
        }
    }

    //Charger la liste des thèmes de vocabulaires
    private class GetList extends AsyncTask<String, Void, String> {
        /**
         * Runs on the UI thread inside execute, so LoadAds is started before this task's own
         * background work is queued.
         */
        @Override
        protected void onPreExecute() {
            preload.setVisibility(View.VISIBLE);
            new LoadAds().execute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The list may have left its activity (closed, or the device turned) before this runs.
                if (getActivity() != null && ((MainActivity) getActivity()).listLessons.length() > 0) {
                    JSONArray jsonArray = ((MainActivity) getActivity()).listLessons;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // With 25 lessons, markers go before lessons 10 and 20, giving 10 lessons,
                        // ads, 10 lessons, ads, 5 lessons, or 27 rows; no marker is added if no ad
                        // is loaded when the loop runs.
                        if (i % 10 == 0 && i != 0 && listAdsLoaded.size() > 0)
                            listTitle.add("ads");
                        Lesson lesson = new Lesson();
                        // Each object needs id, title_fr and title_en; a missing key throws
                        // JSONException, which ends the loop and keeps the rows already added.
                        lesson.id = jsonArray.getJSONObject(i).getInt("id");
                        lesson.title_fr = jsonArray.getJSONObject(i).getString("title_fr");
                        lesson.title_en = jsonArray.getJSONObject(i).getString("title_en");
                        listTitle.add(lesson);
                    }
                }
            } catch (JSONException e) {
            }
            // The result is unused; rows are handed over through the listTitle field.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Returns early when the fragment has left its activity, as the adapter needs a
            // context and the activity's saved position.
            if (getActivity() == null)
                return;
            //On affiche les thèmes dans la liste
            listTitres.setAdapter(new MyAdapter(getContext(), listTitle));
            // Scrolls to the row last opened, so a rebuilt list reopens where the user left it.
            listTitres.setSelection(((MainActivity) getActivity()).position);
            preload.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Télécharge une image à partir de son adresse url
     *
     * @return Object de type Bitmap, null en cas d'erreur
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {
        /**
         * LoadAds calls this method directly from its own background thread, so the image is
         * fetched synchronously on that thread.
         */
        @Override
        protected Bitmap doInBackground(String... url) {
            URL imageUrl;
            String image_url = url[0];
            // Stays null when the URL is malformed, the stream fails or the data does not decode
            // as an image; try-with-resources closes the stream either way.
            Bitmap bitmap = null;
            try {
                imageUrl = new URL(image_url);
                try (InputStream stream = imageUrl.openStream()) {
                    bitmap = BitmapFactory.decodeStream(stream);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }
    }

    /**
     * Classe de stockage des objets ajouté à la liste
     */
    class Ads {
        /**
         * One loaded ad: the id tags its row, the decoded image is the row background, and the
         * package name builds the store links.
         */
        public int id;
        public Bitmap bitmap;
        public String packageApp;
    }

    //Charger la liste des publicités et leurs images
    private class LoadAds extends AsyncTask<String, Void, ArrayList<Ads>> {
        /**
         * Works on a background thread: it posts once to the ad feed for a JSON array, then for
         * each entry downloads the image named by img.
         */
        @Override
        protected ArrayList<Ads> doInBackground(String... params) {
            // Starting from an empty array means that no connection, or any failure below, leaves
            // nothing to loop over, so no ads are added.
            JSONArray jsonArray = new JSONArray();
            // getActivity is checked first because the fragment may already be detached when this
            // runs.
            if (getActivity() != null && ((MainActivity) getActivity()).isConnectionActive()) {
                try {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    String adsUrl = "http://www.app-host.example/ads/index.php";  // liste des images
                    HttpPost httpPost = new HttpPost(adsUrl);
                    HttpEntity httpEntity = httpClient.execute(httpPost).getEntity();
                    jsonArray = new JSONArray(EntityUtils.toString(httpEntity));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            for (int x = 0; x < jsonArray.length(); x++) {
                Ads objAds = new Ads();
                try {
                    // Image names are resolved against the ads directory on the same host as the
                    // feed.
                    String image_url = "http://www.app-host.example/ads/" + jsonArray.getJSONObject(x).getString("img");
                    objAds.id = jsonArray.getJSONObject(x).getInt("id");
                    objAds.packageApp = jsonArray.getJSONObject(x).getString("packageApp");
                    objAds.bitmap = new DownloadImage().doInBackground(image_url);
                    // Only ads whose image decoded are kept, so every entry in listAdsLoaded has a
                    // bitmap to draw; an entry missing img, id or packageApp is skipped.
                    if (objAds.bitmap != null)
                        listAdsLoaded.add(objAds);
                } catch (JSONException e) {
                }
            }
            // Nothing is returned; results go into the static listAdsLoaded.
            return null;
        }
    }

    /**
     * This and the next two overrides only call the superclass.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
