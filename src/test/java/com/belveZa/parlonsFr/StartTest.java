/*
 * Starts MainActivity on a fresh install. It checks that the lesson database is copied on first
 * start and that the list shows each lesson in order. It also checks that destroying the activity
 * while its list is still loading leaves none of the held background tasks failing.
 */
package com.belveZa.parlonsFr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void firstStartCopiesTheDatabaseAndListsEachLessonInOrder() throws Exception {
        assertFalse(RuntimeEnvironment.getApplication().getDatabasePath(DBHelper.DATABASE_NAME).exists());
        launch();
        assertTrue(activity.getDatabasePath(DBHelper.DATABASE_NAME).exists());

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only Lesson items count, so that index 0 of rows is lesson 1.
            if (!(list.getAdapter().getItem(i) instanceof Lesson)) continue;
            View row = list.getAdapter().getView(i, null, list);
            // The French and English title views are joined with no separator, so in "1|Les
            // salutations - Greetings" the " - " comes from the titles' own text.
            rows.add(((TextView) row.findViewById(R.id.lesson_id)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.lesson_title_fr)).getText()
                    + ((TextView) row.findViewById(R.id.lesson_title_en)).getText());
        }
        assertEquals(11, rows.size());
        assertEquals("1|Les salutations - Greetings", rows.get(0));
        assertEquals("2|Au café - At the café", rows.get(1));
        assertEquals("11|Faire les courses - Going shopping", rows.get(10));
    }

    @Test
    public void closingTheAppWhileTheListLoadsLeavesNoTaskFailing() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).create();
        // Waits for the fragment to attach before tasks are held, so the list load started on
        // start stays pending.
        idleUntil(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.frameLayout) != null);
        holdTasks();
        controller.start().resume();
        // The activity is torn down while the held load is still unfinished.
        controller.pause().stop().destroy();
        // Null here means that none of the released tasks failed after the destroy.
        assertNull(releaseTasks());
    }
}
