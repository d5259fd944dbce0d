/*
 * Builds a lesson screen that plays the lesson's audio and shows its French lines with optional
 * English translations, opening with an interstitial ad from the hosting MainActivity.
 * onCreateView builds one row per French line and starts loading the audio through setLoadAudio
 * and the LoadAudio task, which sets the shared MediaPlayer's source and prepares it in the
 * background. A Runnable posted to mHandler every 100 ms moves the seek bar and time label, and
 * shows the marker of the row whose id equals the current second. The seek bar, play button and
 * completion listener all act on that one player, and onPause and onDetach stop the ticker.
 */
package com.belveZa.parlonsFr;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.IOException;

public class PlayTextFragment extends Fragment {
    /**
     * boxRemote holds the three view-mode buttons; it is made visible only when the French and
     * English texts have the same number of lines.
     */
    private LinearLayout displayTextLayout, boxRemote;
    /**
     * msgView is shown when there is no connection, and playView holds the player controls;
     * setLoadAudio switches between them.
     */
    private BottomNavigationView msgView, playView;

    private TextView display_time;

    public ImageView play_pause_img;
    private SeekBar progress_audio;
    /**
     * mHandler and runnable form the progress ticker; every path that pauses or ends playback
     * removes runnable from mHandler so it stops rescheduling itself.
     */
    public Handler mHandler=new Handler();
    public Runnable runnable;
    /**
     * One player serves the whole fragment: LoadAudio sets its source, the controls drive it, and
     * onDetach releases it.
     */
    public MediaPlayer media = new MediaPlayer();

    /**
     * Filled row by row in onCreateView so the view-mode listeners can toggle every French or
     * English line at once.
     */
    private TextView [] textRowViewArray, translateRowViewArray;
    private ImageView imgTextTranslate, imgText, imgTranslate;

    /**
     * item is the current playback second and lastItem the id of the marker now visible, which
     * lets the ticker hide it before showing the next.
     */
    private int item=0, lastItem=View.NO_ID;
    /**
     * Set once an interstitial has been shown, so that playback completion does not show a second
     * one.
     */
    private boolean adIsDisplayed=false;
    private Lesson lesson;

    /**
     * A null lesson skips the text and audio setup in onCreateView; only the player controls get
     * wired.
     */
    public PlayTextFragment(Lesson lesson) {
        this.lesson = lesson;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_play_text, container, false);

        //On test si un InterstitialAd est chargé afin de l'afficher
        //Sinon ont reset le InterstitialAd et on charge StartApp et ont affiche l'un des deux

            if (((MainActivity) getActivity()).mInterstitialAd.isLoaded()) {
                ((MainActivity)getActivity()).mInterstitialAd.show();
                // Recorded so that onCompletion does not show another interstitial for this
                // fragment.
                adIsDisplayed = true;

            } else {
                ((MainActivity) getActivity()).mInterstitialAd.loadAd(((MainActivity) getActivity()).builder.build());
                ((MainActivity) getActivity()).showAdInterstitial_StartApp();
            }

        if (lesson != null) {
            displayTextLayout = rootView.findViewById(R.id.displayText);
            msgView = rootView.findViewById(R.id.msg_view);

            boxRemote = rootView.findViewById(R.id.box_remote);
            displayTextLayout.setOrientation(LinearLayout.VERTICAL);
            displayTextLayout.setGravity(Gravity.CENTER_VERTICAL);

            playView = rootView.findViewById(R.id.play_view);

            // Must run after msgView and playView are found, because setLoadAudio sets their
            // visibility.
            setLoadAudio();

            //Title
            LinearLayout linearTitleLayout = new LinearLayout(getActivity());
            linearTitleLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            linearTitleLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearTitleLayout.setGravity(Gravity.CENTER);
            linearTitleLayout.setPadding(25,25,25,25);

            TextView textView = new TextView(getActivity());
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(20);
            textView.setTypeface(ResourcesCompat.getFont(getContext(), R.font.titlefont4));
            textView.setText(lesson.title_fr);

            linearTitleLayout.addView(textView);
            displayTextLayout.addView(linearTitleLayout);

            //IMAGE_SELECT
            LinearLayout.LayoutParams paramsImage = new LinearLayout.LayoutParams(25, 25);
            paramsImage.gravity = Gravity.CENTER_VERTICAL;
            paramsImage.setMargins(5,5,10,5);

            //Create mutli Text
            String[] textFRArray = lesson.text_fr.split("\n");
            String[] textENArray = lesson.text_en.split("\n");
            textRowViewArray = new TextView[textFRArray.length];
            translateRowViewArray = new TextView[textENArray.length];

            for (int i=0; i< textFRArray.length; i++) {
                //Parent layout
                LinearLayout parentRowLayout = new LinearLayout(getActivity());
                parentRowLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                parentRowLayout.setOrientation(LinearLayout.HORIZONTAL);
                parentRowLayout.setPadding(5,10,5,10);

                //ICON_SELECT
                ImageView imageSelected = new ImageView(getActivity());

                // Even rows get the red marker and odd rows the blue one, matching the alternating
                // text colours below.
                if (i % 2 == 0) {
                    imageSelected.setImageResource(R.drawable.select_red);
                } else {
                    imageSelected.setImageResource(R.drawable.select_blue);
                }
                imageSelected.setLayoutParams(paramsImage);
                // INVISIBLE rather than GONE keeps the marker's space, so the text does not shift
                // when the ticker reveals it.
                imageSelected.setVisibility(View.INVISIBLE);

                parentRowLayout.addView(imageSelected);

                //Text FR
                LinearLayout childRowLayout = new LinearLayout(getActivity());
                childRowLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                childRowLayout.setOrientation(LinearLayout.VERTICAL);

                TextView textRowFR = new TextView(getActivity());
                textRowFR.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                textRowFR.setTextColor((i % 2 == 0) ? getResources().getColor(R.color.colorTxt1) : getResources().getColor(R.color.colorTxt2));
                textRowFR.setTextSize(18);
                textRowFR.setTypeface(ResourcesCompat.getFont(getContext(), R.font.font));
                textRowFR.setTextIsSelectable(true);

                // A row may start with "<second>;" marking when its indicator is shown during playback
                String title = (textFRArray[i].contains(";")) ? textFRArray[i].split(";", -1)[1] : textFRArray[i];
                // The number before the semicolon becomes the marker's view id, which the ticker
                // matches against the playback second; for "12;Paul: Bonjour" the id is 12 and the
                // text is "Paul: Bonjour".
                if (textFRArray[i].contains(";")) {
                    double id = Double.parseDouble(textFRArray[i].split(";")[0]);
                    imageSelected.setId((int) id);
                }
                // A speaker prefix before the first colon is shown bold and underlined, so "Paul:
                // Bonjour" becomes "<b><u>Paul</u> : </b> Bonjour"; only the part between the
                // first and second colon follows it.
                if (title.contains(":")) {
                    title = "<b><u>"+title.split(":")[0]+"</u> : </b>"+title.split(":", -1)[1];

                    // The flagged fromHtml overload exists only from API 24, so older devices use
                    // the single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        textRowFR.setText(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        textRowFR.setText(Html.fromHtml(title));
                    }
                } else {
                    textRowFR.setText(title);
                }

                childRowLayout.addView(textRowFR);
                parentRowLayout.addView(childRowLayout);

                textRowViewArray[i] = textRowFR;

                //Text EN
                TextView textRowEN = new TextView(getActivity());
                textRowEN.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                textRowEN.setTextColor(getResources().getColor(R.color.colorTraduct));
                textRowEN.setPadding(10,0,0,0);
                textRowEN.setTextSize(16);
                textRowEN.setTypeface(ResourcesCompat.getFont(getContext(), R.font.titlefont4));
                textRowEN.setTextIsSelectable(true);

                // With unequal counts no English row is added and translateRowViewArray keeps only
                // nulls, while boxRemote stays hidden.
                if (textFRArray.length == textENArray.length) {
                    title = (textENArray[i].contains(";")) ? textENArray[i].split(";", -1)[1] : textENArray[i];

                    if (title.contains(":")) {
                        // Unlike the French side, every piece after the first colon is appended,
                        // joined without the colons, so "A: b: c" shows "A" bolded followed by " b
                        // c".
                        String[] titleParts = title.split(":");
                        title = "<b><u>" + titleParts[0] + "</u> : </b>";

                        for (int k = 1, len = titleParts.length; k < len; k++) {
                            title += titleParts[k];
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            textRowEN.setText(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            textRowEN.setText(Html.fromHtml(title));
                        }
                    } else {
                        textRowEN.setText(title);
                    }
                    childRowLayout.addView(textRowEN);
                    translateRowViewArray[i] = textRowEN;

                    // True only on the first translated row, so the buttons are looked up and
                    // their listeners attached once.
                    if (boxRemote.getVisibility() == View.GONE) {
                        boxRemote.setVisibility(View.VISIBLE);

                        imgTextTranslate = rootView.findViewById(R.id.img_text_translate);
                        imgText = rootView.findViewById(R.id.img_text);
                        imgTranslate = rootView.findViewById(R.id.img_translate);

                        imgTextTranslate.setOnClickListener(onClickListenerTextTranslate);
                        imgText.setOnClickListener(onClickListenerText);
                        imgTranslate.setOnClickListener(onClickListenerTranslate);
                    }
                }

                displayTextLayout.addView(parentRowLayout);
            }

            //Download link
            LinearLayout linearDescripLayout = new LinearLayout(getActivity());
            linearDescripLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            linearDescripLayout.setOrientation(LinearLayout.VERTICAL);
            linearDescripLayout.setPadding(25,25,25,45);

            TextView textViewDesc = new TextView(getActivity());
            textViewDesc.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            textViewDesc.setTextColor(Color.GRAY);
            textViewDesc.setTextSize(22);
            textViewDesc.setClickable(true);
            textViewDesc.setTypeface(ResourcesCompat.getFont(getContext(), R.font.font));
            textViewDesc.setText("Download Text");
            textViewDesc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the lesson's PDF page, keyed by lesson.id, through whatever app
                    // handles ACTION_VIEW for that address.
                    String urlDownload = "http://www.lesson-media.example/generatePdf/index.php?id="+lesson.id;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(urlDownload));
                    startActivity(intent);
                }
            });

            linearDescripLayout.addView(textViewDesc);
            displayTextLayout.addView(linearDescripLayout);


            // The margin uses msgView's measured height, which is known only after layout, hence
            // the post instead of a direct call.
            if (boxRemote != null) {
                msgView.post(new Runnable() {
                    public void run() {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                        params.setMargins(0,0,0, msgView.getMeasuredHeight());
                        boxRemote.setLayoutParams(params);
                    }
                });
            }
        }

        display_time = rootView.findViewById(R.id.display_time);
        play_pause_img = rootView.findViewById(R.id.play_pause_img);

        // Toggles on the player's own state, so the icon and the ticker always follow what the
        // player is doing.
        play_pause_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (media.isPlaying()) {
                    play_pause_img.setImageResource(R.drawable.play);
                    media.pause();
                    mHandler.removeCallbacks(runnable);
                } else {
                    play_pause_img.setImageResource(R.drawable.pause);
                    media.start();

                    // On the UI thread this runs the ticker at once; it then keeps rescheduling
                    // itself through mHandler.
                    getActivity().runOnUiThread(runnable);
                }
            }
        });

        progress_audio = rootView.findViewById(R.id.progress_audio);

        // Built after the click listener is created but before any click can run, so the listener
        // sees a non-null runnable.
        runnable = new Runnable() {
            @Override
            public void run() {
                if (media != null && media.getDuration() > 0) {
                    int totalSec = Math.round(media.getDuration());
                    int currentSec=Math.round(media.getCurrentPosition());
                    // Positions are in milliseconds; at 50000 of 200000 the bar is
                    // 50000*100/200000 = 25, using integer division.
                    int progress_audio_int = Math.round(currentSec*100/totalSec);
                    progress_audio.setProgress(progress_audio_int);

                    // Shows the position above the total length, as "00:50" over "03:20" in the
                    // example above.
                    display_time.setText(displayTimeMedia(media.getCurrentPosition())+"\n"+displayTimeMedia(media.getDuration()));

                    // Show the indicator of the row whose id matches the current second
                    item = media.getCurrentPosition()/1000;

                    // The previous marker is hidden before the new one is shown, so at most one is
                    // visible. lastItem View.NO_ID means no marker has been shown yet.
                    if (rootView.findViewById(item) != null) {
                        if (lastItem != View.NO_ID) {
                            rootView.findViewById(lastItem).setVisibility(View.INVISIBLE);
                        }
                        rootView.findViewById(item).setVisibility(View.VISIBLE);
                        lastItem = item;
                    }
                }
                // Reschedules even while the duration is still unknown, so the ticker keeps
                // polling until removeCallbacks stops it.
                mHandler.postDelayed(this, 100);
            }
        };

        // Only the end of a drag seeks, so the player is not moved on every intermediate progress
        // change.
        progress_audio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int totalDuration = media.getDuration();
                // Converts the bar's 0 to 100 value back to milliseconds, for example 25 on a
                // 200000 ms track gives 50000.
                int currentPosition = progressToTimer(seekBar.getProgress(), totalDuration);
                media.seekTo(currentPosition);
            }
        });


        media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                // Shows at most one interstitial per fragment, trying the loaded interstitial
                // first and the activity's other ad method otherwise.
                if (!adIsDisplayed ) {

                    if (((MainActivity) getActivity()).mInterstitialAd.isLoaded()) {
                        ((MainActivity) getActivity()).mInterstitialAd.show();
                    } else {
                        ((MainActivity) getActivity()).showAdInterstitial_StartApp();
                    }
                    adIsDisplayed = true;
                }
                play_pause_img.setImageResource(R.drawable.play);
                progress_audio.setProgress(0);
                ((PlayFragment) getParentFragment()).currentPosition = 0;
                display_time.setText(displayTimeMedia(0)+"\n"+displayTimeMedia(media.getDuration()));
                // Stops the ticker, so the zeroed bar and label are not overwritten with the final
                // position.
                mHandler.removeCallbacks(runnable);
            }
        });

        return rootView;
    }

    /**
     * Uses the activity's connection check; without a connection the player controls are hidden
     * and the message view is shown instead.
     */
    public void setLoadAudio() {
        boolean isConnected = ((MainActivity) getActivity()).isConnectionActive();
        if (isConnected) {
            // Both lesson fields are passed as strings; LoadAudio compares the folder with "1" and
            // uses the item as the file name.
            new LoadAudio().execute(String.valueOf(this.lesson.folder), String.valueOf(this.lesson.item));
            msgView.setVisibility(View.GONE);
        } else {
            playView.setVisibility(View.GONE);
            msgView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The three listeners give the modes both languages, French only, and English only, each first
     * clearing every button's highlight through restImg.
     */
    private View.OnClickListener onClickListenerTextTranslate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            restImg();
            imgTextTranslate.setBackground(getResources().getDrawable(R.drawable.circle_button));
            for (TextView textRow: textRowViewArray) {
                textRow.setVisibility(View.VISIBLE);
            }
            for (TextView translateRow: translateRowViewArray) {
                translateRow.setVisibility(View.VISIBLE);
            }
        }
    };

    private View.OnClickListener onClickListenerText = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            restImg();
            imgText.setBackground(getResources().getDrawable(R.drawable.circle_button));
            for (TextView textRow: textRowViewArray) {
                textRow.setVisibility(View.VISIBLE);
            }
            for (TextView translateRow: translateRowViewArray) {
                translateRow.setVisibility(View.GONE);
            }
        }
    };

    private View.OnClickListener onClickListenerTranslate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            restImg();
            imgTranslate.setBackground(getResources().getDrawable(R.drawable.circle_button));
            for (TextView textRow: textRowViewArray) {
                textRow.setVisibility(View.GONE);
            }
            for (TextView translateRow: translateRowViewArray) {
                translateRow.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Clears all three highlights so that only the button just pressed keeps its circle
     * background.
     */
    private void restImg() {
        imgTextTranslate.setBackground(null);
        imgText.setBackground(null);
        imgTranslate.setBackground(null);
    }


    /**
     * Sets the player's source off the UI thread, then starts asynchronous preparation; the result
     * string is always null and unused.
     */
    private class LoadAudio extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... folder_item) {
            try {
                // Folder "1" selects the conversations directory, and any other value selects the
                // general audio directory; the item names the mp3 file.
                if (folder_item[0].equals("1")) {
                    media.setDataSource("http://www.lesson-media.example/Public/FrenchConversationsPart1_Audios/"+folder_item[1]+".mp3");
                } else {
                    media.setDataSource("http://www.lesson-media.example/Public/Audios/" + folder_item[1] + ".mp3");
                }

                // Controls appear only once the audio is ready, and boxRemote's bottom margin is
                // then set to the controls' height after layout.
                media.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (playView != null) {
                            playView.setVisibility(View.VISIBLE);

                            playView.post(new Runnable() {
                                public void run() {
                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                                    params.setMargins(0,0,0, playView.getMeasuredHeight());
                                    boxRemote.setLayoutParams(params);
                                }
                            });
                        }
                    }
                });

                // Returns immediately; the player calls onPrepared when the stream is ready, or
                // does nothing further if preparation fails.
                media.prepareAsync();

            } catch (IOException | IllegalStateException e) {
                // IllegalStateException: a later connection broadcast found the source already set,
                // or the player released. The player keeps what it had.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String linkOfFiles) {
        }
    }

    /**
     * Truncates to whole seconds before and after scaling, so the result is always a multiple of
     * 1000 ms; 37 on 95500 ms gives 95 s, then 35 s, then 35000.
     */
    private int progressToTimer(int progress, int totalDuration) {
        int currentDuration = 0;
        totalDuration = totalDuration/1000;
        currentDuration = (int) ((((double)progress) / 100) * totalDuration);

        return currentDuration * 1000;
    }

    /**
     * Splits milliseconds into zero-padded minutes and seconds, so 125000 becomes "02:05"; minutes
     * are not capped at 59.
     */
    private String displayTimeMedia(int duration) {
        int seconds = (duration / 1000) % 60 ;
        int minutes = (duration / 1000) / 60;
        return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pauses only if playing, then stops the ticker before releasing the player.
        if (this.media != null && this.media.isPlaying()) {
            this.media.pause();
        }
        // The lesson is left for good: the ticker stops and the player frees its stream.
        this.mHandler.removeCallbacks(this.runnable);
        // After release the player cannot be reused, so a new fragment instance is needed to play
        // again.
        this.media.release();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Besides pausing, this resets the icon and stops the ticker so that the UI matches the
        // paused player, which stays ready to resume. onDetach also releases it.
        if (this.media != null && this.media.isPlaying()) {
            // The icon and ticker are reset only when audio was playing, since otherwise they are
            // already in the paused state.
            this.media.pause();
            this.play_pause_img.setImageResource(R.drawable.play);
            this.mHandler.removeCallbacks(this.runnable);
        }

    }

    @Override
    public void onResume() {
        // Nothing is resumed here; playback restarts only when the user presses play.
        super.onResume();
    }
}
