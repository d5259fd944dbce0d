/*
 * Shows one lesson in two tabs, TEXT and EXPRESSIONS, and keeps the audio of the two tabs from
 * overlapping. onCreateView restores the lesson's id and title from saved state when present,
 * creates the tabs and starts GetData. GetData fills MainActivity.selectedLesson from the
 * activity's database helper in the background, then on the main thread builds the pager, whose
 * child fragments all receive that same Lesson object. Selecting a tab pauses the player in the
 * other tab and resets its play icon.
 */
package com.belveZa.parlonsFr;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayFragment extends Fragment  {
    public JSONArray playData = new JSONArray();
    public int currentPosition = 0;
    private ProgressBar preload;
    private FragmentPagerAdapter pagerAdapter;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is handed no saved state, so it never restores the child tabs.
        super.onCreate(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A recreated activity starts with no lesson selected, so the open lesson is kept here.
        outState.putInt("lessonId", ((MainActivity) getActivity()).selectedLesson.id);
        outState.putString("lessonTitle", ((MainActivity) getActivity()).selectedLesson.title_fr);
    }

    public static PlayFragment newInstance() {
        return new PlayFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView;


        // Shows the Up arrow only when the activity has an action bar.
        if (((MainActivity) getActivity()).getSupportActionBar() != null) {
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }



        // After recreation from saved state, the saved lesson is selected again and its details
        // are loaded as on a fresh start.
        if (savedInstanceState != null) {
            ((MainActivity) getActivity()).selectedLesson.id = savedInstanceState.getInt("lessonId");
            ((MainActivity) getActivity()).selectedLesson.title_fr = savedInstanceState.getString("lessonTitle");
        }
        rootView = inflater.inflate(R.layout.fragment_play, container, false);

        // Tab order fixes page positions: 0 is the text page, 1 the expressions page. getCount
        // follows the tab count, so a new tab also needs a case in getItem.
        tabLayout = rootView.findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText("TEXT"));
        tabLayout.addTab(tabLayout.newTab().setText("EXPRESSIONS"));

        viewPager = rootView.findViewById(R.id.viewPager);
        preload = rootView.findViewById(R.id.preload);
        // The lesson details are loaded again every time the view is created, and the spinner
        // stays visible until the pager is built.
        new GetData().execute();
        return rootView;


    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }




    private class GetData extends AsyncTask<String, Void, String> {


        @Override
        protected void onPreExecute() {
            preload.setVisibility(View.VISIBLE);

        }


        @Override
        protected String doInBackground(String... strings) {

            // The fragment may have left its activity (back, or the device turned) before this runs.
            MainActivity activity = (MainActivity) getActivity();
            if (activity == null)
                return null;
            // The child fragments hold this same Lesson object, so they have to be created after
            // these fields are set, which is why the pager is built in onPostExecute.
            JSONObject response = activity.mDBHelper.getLesson(activity.selectedLesson.id);
            try {
                activity.selectedLesson.text_fr = response.getString("text_fr");
                activity.selectedLesson.text_en = response.getString("text_en");
                activity.selectedLesson.folder = response.getInt("folder");
                activity.selectedLesson.item = response.getInt("item");

            } catch (JSONException e) {
                e.printStackTrace();
            }


            return null;
        }


        @Override
        protected void onPostExecute(String result) {



            // With no selected lesson, no pager is built and the spinner stays visible. Once the
            // fragment has left its activity, there is nothing to build.
            if (getActivity() == null || ((MainActivity) getActivity()).selectedLesson == null)
                return;
            // The pager asks getItem only for pages its fragment manager does not already hold.
            pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
                @Override
                public Fragment getItem(int position) {

                    switch (position) {
                        case 0:
                            return new PlayTextFragment(((MainActivity) getActivity()).selectedLesson);
                        case 1:
                            return new PlayExpressionsFragment(((MainActivity) getActivity()).selectedLesson);
                        default:
                            return null;
                    }
                }

                @Override
                public int getCount() {
                    // Two tabs, so two pages.
                    return tabLayout.getTabCount();
                }
            };
            viewPager.setAdapter(pagerAdapter);
            // Swipes move the tab indicator and tab taps move the pager, so onTabSelected runs for
            // both swipes and taps.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                    // Relies on the child fragment manager listing the text fragment at index 0
                    // and the expressions fragment at index 1.
                    if (tab.getPosition() == 1 && ((PlayTextFragment)getChildFragmentManager().getFragments().get(0)).media.isPlaying()) {
                        ((PlayTextFragment)getChildFragmentManager().getFragments().get(0)).media.pause();
                        ((PlayTextFragment)getChildFragmentManager().getFragments().get(0)).play_pause_img.setImageResource(R.drawable.play);
                    }
                    // The expressions page's icon is found through its itemActive id and set back
                    // to play.
                    if (tab.getPosition() == 0 && ((PlayExpressionsFragment)getChildFragmentManager().getFragments().get(1)).media.isPlaying()) {
                        ((PlayExpressionsFragment)getChildFragmentManager().getFragments().get(1)).media.pause();

                        ((ImageView)getChildFragmentManager().getFragments().get(1).getView().findViewById(((PlayExpressionsFragment)getChildFragmentManager().getFragments().get(1)).itemActive)).setImageResource(R.drawable.play_1);
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            // The spinner is hidden only once the pager and tab listener are in place.
            preload.setVisibility(View.INVISIBLE);

        }
    }

}
