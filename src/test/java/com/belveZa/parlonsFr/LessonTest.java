/*
 * Exercises a lesson screen end to end: opening a row into its TEXT and EXPRESSIONS tabs, the text
 * lines with speaker styling and translation toggles, and the lesson audio's play, seek, line
 * marking and reset. It also covers expression clips, loss and return of the connection,
 * interstitial counting, leaving, back navigation and recreation. Audio comes from
 * ShadowMediaPlayer entries registered per address before launch, and playback time moves only
 * when idleFor advances the main looper's clock.
 */
package com.belveZa.parlonsFr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

public class LessonTest extends AppTest {
    /**
     * AUDIO prefixes lesson audio addresses and CLIPS prefixes expression clip addresses. A
     * registered address must equal the one the app asks for, or the shadow player knows nothing
     * of it.
     */
    private static final String AUDIO = "http://www.lesson-media.example/Public/";
    private static final String CLIPS = "http://www.media.example/Public/";

    /**
     * Advances the main looper's clock by the given time and runs every timer and posted callback
     * due within it; playback position and progress updates move only this way.
     */
    private static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Gives the resource id that an ImageView's drawable was built from, so icons are compared by
     * id.
     */
    private static int icon(View imageView) {
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    /**
     * A null active network stands for no connection; connected means a Wi-Fi network in the
     * CONNECTED state.
     */
    private void setConnected(boolean connected) {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /**
     * Builds the connectivity broadcast carrying the current network info, which the tests send by
     * hand after changing the connection.
     */
    private Intent connectivityChange() {
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo());
    }

    /** The French and English TextViews of a line of the TEXT tab. */
    private LinearLayout line(PlayTextFragment text, int index) {
        LinearLayout rows = text.getView().findViewById(R.id.displayText);
        // Child 0 of displayText is the title row, so line index n is child n + 1; inside a line
        // row, child 1 holds the French TextView and, when present, the English one.
        return (LinearLayout) ((LinearLayout) rows.getChildAt(index + 1)).getChildAt(1);
    }

    private PlayTextFragment openWithAudio(int lessonId, String audio) throws Exception {
        // The 12000 ms audio is registered before launch so the player finds it when the lesson
        // prepares its audio.
        registerMedia(AUDIO + audio, 12000);
        launch();
        openLesson(lessonId);
        PlayTextFragment text = tab(0);
        // Preparation can finish after openLesson returns, so this pumps the looper until the play
        // controls appear.
        idleUntil(() -> text.getView().findViewById(R.id.play_view).getVisibility() == View.VISIBLE);
        return text;
    }

    /** Opens lesson 1 on its EXPRESSIONS tab, its first clip lasting this long. */
    private PlayExpressionsFragment openWithFirstClip(int durationMillis) throws Exception {
        // Lesson 1's clips sit under AudiosExpressions, while lesson 11 further down uses its own
        // Expressions folder; the registered path must match the lesson that is opened.
        registerMedia(CLIPS + "AudiosExpressions/1-1.mp3", durationMillis);
        launch();
        openLesson(1);
        return tab(1);
    }

    @Test
    public void aTapOnARowOpensTheLessonWithItsTwoTabs() throws Exception {
        launch();
        // Lesson id 11 is opened by its row, even though its stored folder and item are both 1.
        PlayFragment play = openLesson(11);
        assertTrue(upShown());
        TabLayout tabs = play.getView().findViewById(R.id.tabLayout);
        assertEquals("TEXT", tabs.getTabAt(0).getText());
        assertEquals("EXPRESSIONS", tabs.getTabAt(1).getText());
        assertTrue(tab(0) instanceof PlayTextFragment);
        assertTrue(tab(1) instanceof PlayExpressionsFragment);
        assertEquals(1, activity.selectedLesson.folder);
        assertEquals(1, activity.selectedLesson.item);
        // Stored text lines take the form seconds;Speaker: text, so this line starts at second 2.
        assertTrue(activity.selectedLesson.text_fr.startsWith("2;Emma: Il nous faut du pain"));
    }

    @Test
    public void textTabShowsEachLineWithItsSpeakerAndTranslationAndTheTogglesSwitchThem() throws Exception {
        PlayTextFragment text = openWithAudio(1, "Audios/1.mp3");
        LinearLayout rows = text.getView().findViewById(R.id.displayText);
        assertEquals("Les salutations", ((TextView) ((LinearLayout) rows.getChildAt(0)).getChildAt(0)).getText().toString());
        // The count is 3 + 2: the three lines of lesson 1, plus the title row before them and the
        // download row after them.
        assertEquals(3 + 2, rows.getChildCount());
        TextView french = (TextView) line(text, 0).getChildAt(0);
        TextView english = (TextView) line(text, 0).getChildAt(1);
        assertEquals("Marie : Bonjour Paul, comment vas-tu ?", french.getText().toString());
        Spanned spanned = (Spanned) french.getText();
        // The speaker name, the first 5 characters here, is bold and underlined, and its colon is
        // shown with a space on each side.
        assertEquals(Typeface.BOLD, spanned.getSpans(0, 5, StyleSpan.class)[0].getStyle());
        assertEquals(1, spanned.getSpans(0, 5, UnderlineSpan.class).length);
        assertEquals("Marie : Hello Paul, how are you?", english.getText().toString());

        View both = text.getView().findViewById(R.id.img_text_translate);
        View frenchOnly = text.getView().findViewById(R.id.img_text);
        View englishOnly = text.getView().findViewById(R.id.img_translate);
        // The toggle box is visible because lesson 1 has its translation.
        assertEquals(View.VISIBLE, text.getView().findViewById(R.id.box_remote).getVisibility());
        // Each toggle hides the other language, takes the circle_button background and clears the
        // backgrounds of the other toggles.
        frenchOnly.performClick();
        assertEquals(View.VISIBLE, french.getVisibility());
        assertEquals(View.GONE, english.getVisibility());
        assertEquals(R.drawable.circle_button, shadowOf(frenchOnly.getBackground()).getCreatedFromResId());
        assertNull(both.getBackground());
        englishOnly.performClick();
        assertEquals(View.GONE, french.getVisibility());
        assertEquals(View.VISIBLE, english.getVisibility());
        assertNull(frenchOnly.getBackground());
        both.performClick();
        assertEquals(View.VISIBLE, french.getVisibility());
        assertEquals(View.VISIBLE, english.getVisibility());
    }

    @Test
    public void withoutAsManyEnglishLinesNoTranslationIsShown() throws Exception {
        PlayTextFragment text = openWithAudio(3, "Audios/3.mp3");
        // Every line of lesson 3 holds a single TextView and the toggle box is gone, so no
        // translation is offered.
        for (int i = 0; i < 4; i++) assertEquals(1, line(text, i).getChildCount());
        assertEquals(View.GONE, text.getView().findViewById(R.id.box_remote).getVisibility());
    }

    @Test
    public void theLessonAudioPlaysPausesSeeksMarksTheLineAndResetsAtTheEnd() throws Exception {
        PlayTextFragment text = openWithAudio(1, "Audios/1.mp3");
        View root = text.getView();
        TextView time = root.findViewById(R.id.display_time);
        SeekBar bar = root.findViewById(R.id.progress_audio);
        assertEquals(View.GONE, root.findViewById(R.id.msg_view).getVisibility());

        // The icon flips to pause while playing and back to play when paused or finished.
        text.play_pause_img.performClick();
        assertTrue(text.media.isPlaying());
        assertEquals(R.drawable.pause, icon(text.play_pause_img));
        idleFor(5100);
        // The bar holds a percentage of the 12000 ms duration. The last update may land on either
        // side of 5 s: 5000 / 12000 is about 41.7 and 5100 / 12000 is 42.5, so both 41 and 42 are
        // accepted.
        assertTrue(bar.getProgress() == 41 || bar.getProgress() == 42);
        assertEquals("00:05\n00:12", time.getText().toString());
        // Marker views use their line's start second as their id. At 5.1 s the line starting at
        // second 4 is current, so its marker shows while the marker of the line at second 1 is
        // hidden.
        assertEquals(View.VISIBLE, root.findViewById(4).getVisibility());
        assertEquals(View.INVISIBLE, root.findViewById(1).getVisibility());

        // The seek is applied when tracking stops, not on each change: 50 percent of 12000 ms is
        // 6000 ms.
        bar.setProgress(50);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idleFor(0);
        assertEquals(6000, text.media.getCurrentPosition());

        text.play_pause_img.performClick();
        assertFalse(text.media.isPlaying());
        assertEquals(R.drawable.play, icon(text.play_pause_img));

        text.play_pause_img.performClick();
        // Resumed from 6000 ms, another 6100 ms passes the 12000 ms end, and completion resets the
        // icon, the bar and the time to zero.
        idleFor(6100);
        assertEquals(R.drawable.play, icon(text.play_pause_img));
        assertEquals(0, bar.getProgress());
        assertEquals("00:00\n00:12", time.getText().toString());
    }

    @Test
    public void withoutAConnectionTheMessageShowsAndTheAudioLoadsWhenItReturns() throws Exception {
        registerMedia(AUDIO + "FrenchConversationsPart1_Audios/1.mp3", 12000);
        launch();
        // The network goes away before the lesson opens, so the message takes the player's place.
        setConnected(false);
        openLesson(11);
        PlayTextFragment text = tab(0);
        assertEquals(View.VISIBLE, text.getView().findViewById(R.id.msg_view).getVisibility());
        assertEquals(View.GONE, text.getView().findViewById(R.id.play_view).getVisibility());

        setConnected(true);
        // Restoring the network and sending the broadcast by hand makes the tab load the audio.
        activity.sendBroadcast(connectivityChange());
        idleUntil(() -> text.getView().findViewById(R.id.play_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, text.getView().findViewById(R.id.msg_view).getVisibility());

        text.play_pause_img.performClick();
        // EMULATE makes the shadow player react to calls made in a wrong state the way a real
        // player would, so a mishandled second broadcast would surface here.
        shadowOf(text.media).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        holdTasks();
        activity.sendBroadcast(connectivityChange());
        // Delivers the broadcast while the background tasks are still held; a null from
        // releaseTasks then means none of them threw once released, and playback must go on.
        idleFor(0);
        assertNull(releaseTasks());
        assertTrue(text.media.isPlaying());
    }

    @Test
    public void downloadTextOpensTheLessonsPdf() throws Exception {
        PlayTextFragment text = openWithAudio(1, "Audios/1.mp3");
        LinearLayout rows = text.getView().findViewById(R.id.displayText);
        // The last row of displayText holds the download link, which opens the lesson's PDF by a
        // VIEW intent carrying the lesson id.
        TextView download = (TextView) ((LinearLayout) rows.getChildAt(rows.getChildCount() - 1)).getChildAt(0);
        assertEquals("Download Text", download.getText().toString());
        download.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.lesson-media.example/generatePdf/index.php?id=1", intent.getDataString());
    }

    @Test
    public void anExpressionPlaysItsClipPausesOnASecondTapAndGivesWayToAnother() throws Exception {
        registerMedia(CLIPS + "FrenchConversationsPart1_Expressions/1-1.mp3", 3000);
        registerMedia(CLIPS + "FrenchConversationsPart1_Expressions/1-2.mp3", 3000);
        registerMedia(CLIPS + "FrenchConversationsPart1_Expressions/1-3.mp3", 3000);
        launch();
        openLesson(11);
        PlayExpressionsFragment expressions = tab(1);
        View first = expressions.getView().findViewById(1);
        View second = expressions.getView().findViewById(2);
        // displayExp has one child besides the three expression rows, hence the minus 1. The play
        // buttons use ids 1, 2 and 3 in expression order.
        assertEquals(3, ((LinearLayout) expressions.getView().findViewById(R.id.displayExp)).getChildCount() - 1);
        assertEquals(R.drawable.play_1, icon(first));

        first.performClick();
        // The 100 ms idle lets the clip prepare before it is checked. A second tap on the playing
        // clip pauses it, and a third tap plays it again.
        idleFor(100);
        assertEquals(DataSource.toDataSource(CLIPS + "FrenchConversationsPart1_Expressions/1-1.mp3"), shadowOf(expressions.media).getDataSource());
        assertTrue(expressions.media.isPlaying());
        assertEquals(R.drawable.pause_1, icon(first));
        first.performClick();
        assertFalse(expressions.media.isPlaying());
        assertEquals(R.drawable.play_1, icon(first));
        first.performClick();
        assertTrue(expressions.media.isPlaying());

        // Tapping another clip points the one shared player at the new source and puts the first
        // button back to play.
        second.performClick();
        idleFor(100);
        assertEquals(DataSource.toDataSource(CLIPS + "FrenchConversationsPart1_Expressions/1-2.mp3"), shadowOf(expressions.media).getDataSource());
        assertTrue(expressions.media.isPlaying());
        assertEquals(R.drawable.play_1, icon(first));
        assertEquals(R.drawable.pause_1, icon(second));

        View third = expressions.getView().findViewById(3);
        third.performClick();
        // The second tap on the third clip can land while that clip is still preparing. With
        // EMULATE on, an invalid call there would misbehave, so playing after 100 ms shows the tap
        // was handled in a valid state.
        shadowOf(expressions.media).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        third.performClick();
        idleFor(100);
        assertTrue(expressions.media.isPlaying());
    }

    @Test
    public void leavingTheAppPausesThePlayingClipAndResetsItsButton() throws Exception {
        PlayExpressionsFragment expressions = openWithFirstClip(3000);
        View first = expressions.getView().findViewById(1);
        first.performClick();
        idleFor(100);
        // controller.pause runs the activity's onPause, which must stop the clip and restore its
        // play icon.
        controller.pause();
        assertFalse(expressions.media.isPlaying());
        assertEquals(R.drawable.play_1, icon(first));
    }

    @Test
    public void everyTenthCompletedClipShowsAnInterstitial() throws Exception {
        PlayExpressionsFragment expressions = openWithFirstClip(1000);
        View first = expressions.getView().findViewById(1);
        // Each 1000 ms clip ends within its 1500 ms idle, and each completion adds one to nbClick.
        for (int i = 1; i <= 10; i++) {
            first.performClick();
            idleFor(1500);
            assertEquals(R.drawable.play_1, icon(first));
        }
        assertEquals(10, activity.nbClick);
        // The log is cleared so the only interstitial message found comes from the eleventh
        // completion. That completion, with the count at 10, tries to show the interstitial and
        // starts the count again at 1.
        ShadowLog.clear();
        first.performClick();
        idleFor(1500);
        assertEquals(1, activity.nbClick);
        assertTrue(ShadowLog.getLogsForTag("TAG").stream().anyMatch(log -> log.msg.equals("Interstitial not loaded !")));
    }

    @Test
    public void withoutAConnectionAnExpressionOnlySaysSo() throws Exception {
        launch();
        openLesson(1);
        // The connection drops after the lesson opens, so a clip tap only shows the alert and
        // never gives the player a source.
        setConnected(false);
        PlayExpressionsFragment expressions = tab(1);
        expressions.getView().findViewById(1).performClick();
        assertEquals("You must have an active internet connection to connect to the server !",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(expressions.media).getDataSource());
    }

    @Test
    public void switchingTabsPausesTheOtherTabsPlayer() throws Exception {
        // Both the clip and the text audio are registered before launch, since each tab prepares
        // its own player.
        registerMedia(CLIPS + "AudiosExpressions/1-1.mp3", 3000);
        PlayTextFragment text = openWithAudio(1, "Audios/1.mp3");
        PlayExpressionsFragment expressions = tab(1);
        TabLayout tabs = playFragment().getView().findViewById(R.id.tabLayout);

        text.play_pause_img.performClick();
        // Selecting the other tab pauses the player of the tab being left and resets its icon, and
        // this holds in both directions.
        tabs.getTabAt(1).select();
        assertFalse(text.media.isPlaying());
        assertEquals(R.drawable.play, icon(text.play_pause_img));

        View first = expressions.getView().findViewById(1);
        first.performClick();
        idleFor(100);
        assertTrue(expressions.media.isPlaying());
        tabs.getTabAt(0).select();
        assertFalse(expressions.media.isPlaying());
        assertEquals(R.drawable.play_1, icon(first));
    }

    @Test
    public void backAndUpReturnToTheListAndHideTheArrow() throws Exception {
        launch();
        openLesson(1);
        PlayTextFragment text = tab(0);
        PlayExpressionsFragment expressions = tab(1);
        // Back and up both pop the lesson, release both players into the END state and hide the
        // arrow. Back on the bare list then finishes the activity.
        activity.onBackPressed();
        idleUntil(() -> playFragment() == null);
        assertFalse(upShown());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(text.media).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(expressions.media).getState());
        openLesson(2);
        assertTrue(upShown());
        activity.onSupportNavigateUp();
        idleUntil(() -> playFragment() == null);
        assertFalse(upShown());
        assertTrue(list.isShown());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingALessonBeforeItLoadsLeavesNoTaskFailing() throws Exception {
        launch();
        holdTasks();
        // The row tap queues the lesson's loading behind the held task, and back is pressed before
        // that loading can run.
        list.getAdapter().getView(rowOf(1), null, list).performClick();
        idleFor(0);
        activity.onBackPressed();
        idleFor(0);
        // A null result means the loading, run after the lesson was left, threw nothing.
        assertNull(releaseTasks());
    }

    @Test
    public void turningTheDeviceKeepsTheOpenLessonOverOneList() throws Exception {
        openWithAudio(2, "Audios/2.mp3");
        holdTasks();
        // The activity is rebuilt while the tasks are held and a connectivity broadcast arrives,
        // so the restored lesson must reload through that order of events.
        controller.recreate();
        activity = controller.get();
        activity.sendBroadcast(connectivityChange());
        idleFor(0);
        assertNull(releaseTasks());
        idleUntil(() -> playFragment().getChildFragmentManager().getFragments().size() == 2);
        PlayTextFragment text = tab(0);
        LinearLayout rows = text.getView().findViewById(R.id.displayText);
        // The restored lesson must still be lesson 2, with its title and first line.
        assertEquals("Au café", ((TextView) ((LinearLayout) rows.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("Serveur : Qu'est-ce que vous prenez ?", ((TextView) line(text, 0).getChildAt(0)).getText().toString());
        assertTrue(upShown());
        activity.onBackPressed();
        idleUntil(() -> playFragment() == null);
        // After back, only one fragment remains, so recreation must not leave a second list
        // behind.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertNotNull(((ListView) activity.findViewById(R.id.list_titres)).getAdapter());
    }

    @Test
    public void linesWithNothingAfterTheirMarkOrLabelAndAMarkerAtSecondZero() throws Exception {
        registerMedia(AUDIO + "Audios/1.mp3", 12000);
        launch();
        ContentValues lines = new ContentValues();
        // Lines cover three cases: a full line at second 0, a mark with nothing after it at second
        // 2, and a speaker with no text at second 4.
        lines.put("text_fr", "0;Marie: Bonjour\n2;\n4;Paul:");
        lines.put("text_en", "0;Marie: Hello\n2;\n4;Paul:");
        // The row is rewritten in the app's database after launch but before the lesson opens, so
        // opening reads these lines.
        activity.mDBHelper.getWritableDatabase().update("lessons", lines, "id = ?", new String[] {"1"});
        openLesson(1);
        PlayTextFragment text = tab(0);
        // A mark with nothing after it shows an empty line, and a speaker with no text shows only
        // the spaced label.
        assertEquals("", ((TextView) line(text, 1).getChildAt(0)).getText().toString());
        assertEquals("Paul : ", ((TextView) line(text, 2).getChildAt(0)).getText().toString());
        LinearLayout expressions = ((PlayExpressionsFragment) tab(1)).getView().findViewById(R.id.displayExp);
        // Child 3 of displayExp shows the same speaker label, so the expressions tab builds its
        // rows from the same lines.
        assertEquals("Paul : ", ((TextView) ((LinearLayout) ((LinearLayout) expressions.getChildAt(3)).getChildAt(1)).getChildAt(0)).getText().toString());

        idleUntil(() -> text.getView().findViewById(R.id.play_view).getVisibility() == View.VISIBLE);
        text.play_pause_img.performClick();
        // The marker of the line at second 0 shows as soon as play starts; after 2100 ms the line
        // at second 2 takes over and the first marker is hidden.
        assertEquals(View.VISIBLE, text.getView().findViewById(0).getVisibility());
        idleFor(2100);
        assertEquals(View.INVISIBLE, text.getView().findViewById(0).getVisibility());
        assertEquals(View.VISIBLE, text.getView().findViewById(2).getVisibility());
    }
}
