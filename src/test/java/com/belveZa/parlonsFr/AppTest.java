package com.belveZa.parlonsFr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Starts MainActivity as the host does and drives it as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected ListView list;
    private final CountDownLatch heldTasks = new CountDownLatch(1);
    private final AtomicReference<Throwable> taskFailure = new AtomicReference<>();

    /** Runs the main looper until the condition holds: the app's AsyncTasks work on real threads. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Holds the app's AsyncTasks, which run one at a time, until releaseTasks. */
    protected void holdTasks() {
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> taskFailure.compareAndSet(null, error));
        AsyncTask.execute(() -> {
            try {
                heldTasks.await();
            } catch (InterruptedException e) {
            }
        });
    }

    /** Runs the held tasks and what they post, and gives the first error that one of them threw. */
    protected Throwable releaseTasks() throws InterruptedException {
        heldTasks.countDown();
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        done.await();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        return taskFailure.get();
    }

    /** A failed test leaves no task held for the next one. */
    @After
    public void releaseHeldTasks() {
        heldTasks.countDown();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** The host's part: the stream at this address, as the device's player would find it. */
    protected static void registerMedia(String url, int durationMillis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }

    protected void launch() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idleUntil(() -> activity.findViewById(R.id.list_titres) != null
                && ((ListView) activity.findViewById(R.id.list_titres)).getAdapter() != null);
        list = activity.findViewById(R.id.list_titres);
    }

    /** The adapter position of the lesson with this id. */
    protected int rowOf(int lessonId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Lesson && ((Lesson) item).id == lessonId) return i;
        }
        throw new AssertionError("no row for lesson " + lessonId);
    }

    /** Taps the lesson's row and waits for both tabs. */
    protected PlayFragment openLesson(int lessonId) throws InterruptedException {
        list.getAdapter().getView(rowOf(lessonId), null, list).performClick();
        idleUntil(() -> playFragment() != null && playFragment().getView() != null
                && playFragment().getChildFragmentManager().getFragments().size() == 2
                && playFragment().getChildFragmentManager().getFragments().get(1).getView() != null);
        return playFragment();
    }

    protected boolean upShown() {
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    protected PlayFragment playFragment() {
        return (PlayFragment) activity.getSupportFragmentManager().findFragmentByTag("PlayFragmentTag");
    }

    protected <T extends Fragment> T tab(int position) {
        return (T) playFragment().getChildFragmentManager().getFragments().get(position);
    }
}
