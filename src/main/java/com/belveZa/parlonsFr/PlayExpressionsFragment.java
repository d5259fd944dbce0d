/*
 * Builds the list of expressions for one lesson and plays each expression's audio clip, streamed
 * from a server, through one MediaPlayer that all rows share. onCreateView adds a header with the
 * lesson's French title, then one row per line of lesson.text_fr, each with a play icon whose view
 * id is the row's 1-based number. A tap checks the connection through MainActivity, then pauses,
 * resumes or replaces the current clip, with itemActive recording which row owns the player and
 * prepared whether it can start. onPause and onDetach stop playback when the fragment is hidden or
 * leaves its activity.
 */
package com.belveZa.parlonsFr;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import java.io.IOException;

public class PlayExpressionsFragment extends Fragment {
    /**
     * Player shared by every row; starting a different row swaps in a new instance, so listeners
     * are set on whichever instance is current at the time.
     */
    public MediaPlayer media=new MediaPlayer();
    private Handler mHandler = new Handler();
    /**
     * 1-based number of the row whose clip is loaded, which is also the view id of that row's play
     * icon; it stays 0 until the first tap, and 0 matches no row because ids start at 1.
     */
    public int itemActive;
    /** Whether the clip in media has finished preparing, so that it can be started. */
    private boolean prepared;
    private Lesson lesson;
    /**
     * The lesson may be null, in which case onCreateView returns the inflated layout with no rows.
     */
    public PlayExpressionsFragment(Lesson lesson){
        this.lesson=lesson;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_play_expressions, container, false);
        //Add Expressions
        LinearLayout linearLayoutExp = rootView.findViewById(R.id.displayExp);
        linearLayoutExp.setOrientation(LinearLayout.VERTICAL);
        linearLayoutExp.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams layoutExp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutExp.gravity = Gravity.CENTER_VERTICAL;
        GradientDrawable containerShape = new GradientDrawable();
        containerShape.setColor(Color.WHITE);
        containerShape.setStroke(1, Color.BLACK);
        containerShape.setShape(GradientDrawable.RECTANGLE);
        containerShape.setCornerRadius(8);
        LinearLayout.LayoutParams paramsContainer = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsContainer.setMargins(15, 5, 15, 5);
        if(lesson==null)return rootView;
        LinearLayout headerContainer = new LinearLayout(getActivity());
        headerContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        headerContainer.setOrientation(LinearLayout.HORIZONTAL);
        headerContainer.setGravity(Gravity.CENTER);
        headerContainer.setPadding(25,25,25,25);


        TextView headerTitle = new TextView(getActivity());
        headerTitle.setGravity(Gravity.CENTER);
        headerTitle.setTextSize(20);

        headerTitle.setTypeface(ResourcesCompat.getFont(this.getContext(), R.font.titlefont4));

        headerTitle.setText(lesson.title_fr);

            headerContainer.addView(headerTitle);
        linearLayoutExp.addView(headerContainer);




        // Each line becomes one row, and line index e maps to clip number e+1; for lesson.item 3,
        // the second line plays clip "3-2.mp3".
        String[] textSplit=lesson.text_fr.split("\n");


        for (int e = 0; e < textSplit.length; e++) {
            // Final so that the click listener can capture it; it is reused as the icon's view id
            // so the icon can be found again through itemActive.
            final int item=(e+1);
            LinearLayout rowLayout = new LinearLayout(getActivity());

            LinearLayout playBtnContainer = new LinearLayout(getActivity());
            playBtnContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            final ImageView play_exp = new ImageView(getActivity());
            play_exp.setImageResource(R.drawable.play_1);
            play_exp.setLayoutParams(layoutExp);
            play_exp.setId(item);
            playBtnContainer.addView(play_exp);
            rowLayout.addView(playBtnContainer);
            play_exp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(!((MainActivity)getActivity()).isConnectionActive()){
                        ((MainActivity)getActivity()).showDialog("You must have an active internet connection to connect to the server !");
                        return;
                    }

                    if(((MainActivity)getActivity()).isConnectionActive()){
                        // Three cases: another row is playing, so the old clip is reset and its
                        // icon restored before loading this one; this row is playing, so it pauses
                        // and returns; nothing is playing, so the code falls through to resume or
                        // load.
                        if (media.isPlaying() && itemActive != (item)) {
                            media.reset();
                            if (rootView.findViewById(itemActive) != null)
                                ((ImageView) rootView.findViewById(itemActive)).setImageResource(R.drawable.play_1);

                        }else{



                            if(media.isPlaying() && itemActive==(item) ){
                                media.pause();
                                play_exp.setImageResource(R.drawable.play_1);
                                return;
                            }


                        }
                        // The pause icon appears before the clip is prepared, so it already shows
                        // while the stream is buffering.
                        play_exp.setImageResource(R.drawable.pause_1);
                        // Same row but paused: resume the loaded clip instead of downloading it
                        // again. While the clip is still preparing, onPrepared starts it.
                        if(itemActive==(item)){
                            if(media!=null && prepared)media.start();
                        } else {

                        // For a new row the old player is released and a fresh one created, and
                        // prepared is cleared so that a second tap during buffering does not call
                        // start on an unprepared player.
                        itemActive=(item);
                        media.release();
                        media=new MediaPlayer();
                        prepared=false;
                        try{
                            // A folder of 1 selects the first server directory; any other value
                            // selects the second.
                            if(lesson.folder==1){
                                media.setDataSource("http://www.media.example/Public/FrenchConversationsPart1_Expressions/"+(lesson.item+"-"+(item))+".mp3");
                            }
                            else {
                                media.setDataSource("http://www.media.example/Public/AudiosExpressions/" + (lesson.item + "-" + (item)) + ".mp3");
                            }
                            // Preparation runs asynchronously. Its callback is delivered through
                            // the main thread's looper, so the listener registered just after this
                            // call, within the same click, is in place before the callback can
                            // run.
                            media.prepareAsync();
                            media.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    prepared=true;
                                    media.start();
                                }
                            });
                        }catch (IOException e){}
                        }

                    // When a clip finishes, its icon goes back to play and a counter shared with
                    // MainActivity advances. A completion that finds it at 10 shows an interstitial
                    // and sets it to 1, so ads come at the 11th completion and every tenth after.
                    media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // The completion callback fires only for the current player, so
                            // itemActive at that moment names the row that finished.
                            if (rootView.findViewById(itemActive) != null)
                                ((ImageView) rootView.findViewById(itemActive)).setImageResource(R.drawable.play_1);
                            if(((MainActivity)getActivity()).nbClick==10){
                                ((MainActivity)getActivity()).showAdInterstitial();
                                ((MainActivity)getActivity()).nbClick=1;
                            }else
                                ((MainActivity)getActivity()).nbClick++;
                        }
                    });
                    }


                }
            });

            LinearLayout textParts = new LinearLayout(getActivity());
            textParts.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            textParts.setOrientation(LinearLayout.VERTICAL);
            textParts.setPadding(5,5,20,5);
            TextView textEN = new TextView(getActivity());
            String lineText;
            // Only the text after the first ';' is shown, up to any second ';'. A ':' splits it
            // into an underlined bold label and the rest; for "x;Ça va : How are you" the label is
            // "Ça va " and " How are you" follows " : ".
            if(textSplit[e].contains(";")){lineText=textSplit[e].split(";", -1)[1];}else{lineText=textSplit[e];}
            if (lineText.contains(":")) {
                String text="<b><u>"+lineText.split(":")[0]+"</u> : </b>"+lineText.split(":", -1)[1];
                // The two-argument Html.fromHtml exists from API 24; older versions use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    textEN.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    textEN.setText(Html.fromHtml(text));
                }
            } else {
                textEN.setText(lineText);
            }
            textEN.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            textEN.setTextSize(18);

            textEN.setTypeface(ResourcesCompat.getFont(this.getContext(), R.font.font));
            textEN.setTextColor(Color.BLACK);
            textEN.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            // Lets long expressions wrap over several lines instead of being cut to one.
            textEN.setSingleLine(false);

            textParts.addView(textEN);
            rowLayout.addView(textParts);
            // Every row shares the same params object, giving each row the 15 px side and 5 px
            // vertical margins.
            rowLayout.setLayoutParams(paramsContainer);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setPadding(5, 10, 5, 10);
            linearLayoutExp.addView(rowLayout);
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pausing here keeps audio from continuing after the fragment leaves its activity, and the
        // player then frees its stream.
        if(media!=null && media.isPlaying())media.pause();
        media.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback pauses and the active row's icon is reset, but itemActive is kept, so a later
        // tap on that row finds prepared set and resumes the clip instead of downloading it again.
        if(media!=null && media.isPlaying()){
            media.pause();
            ((ImageView) getView().findViewById(itemActive)).setImageResource(R.drawable.play_1);
        }
    }

    @Override
    public void onResume() {
        // Playback is not restarted here; the user must tap the row again.
        super.onResume();

    }
}
