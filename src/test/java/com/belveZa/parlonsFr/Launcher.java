/*
 * Runs the app rather than checking it. With an AdsHost on port 80 and an SntpResponder on port
 * 123 open, it launches the app and prints one console line per list row. It then renders the
 * whole window into a PNG file. NATIVE graphics mode makes Canvas drawing produce actual pixels
 * for that image.
 */
package com.belveZa.parlonsFr;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import standin.AdsHost;
import standin.SntpResponder;

/**
 * The start (README): opens the app as the host does when a user opens it, with the stand-in
 * servers up, prints the list's rows and writes target/start.png. Not in the default test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTest {
    @Test
    public void start() throws Exception {
        try (AdsHost adsHost = new AdsHost(80, new File("stubs/ads")); SntpResponder ntp = new SntpResponder(123)) {
            launch();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                // Rows without a lesson_id view are house ads and are printed by their ads_row
                // tag. Lesson rows print the id, then the French and English titles joined as they
                // are.
                if (row.findViewById(R.id.lesson_id) == null) {
                    System.out.println("[house ad " + row.findViewById(R.id.ads_row).getTag() + "]");
                } else {
                    System.out.println(((TextView) row.findViewById(R.id.lesson_id)).getText() + "  "
                            + ((TextView) row.findViewById(R.id.lesson_title_fr)).getText()
                            + ((TextView) row.findViewById(R.id.lesson_title_en)).getText());
                }
            }
            // Runs anything still posted on the main looper, so the screen is settled before it is
            // measured.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            // The decor view is measured and laid out by hand at 480 by 800, the same size as the
            // bitmap it is drawn into.
            screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The target directory must already exist, because FileOutputStream does not create
            // missing directories.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/start.png");
        }
    }
}
