/*
 * Runs the app's start screen in Robolectric with native graphics, renders it to a fixed-size
 * image and writes the visible texts to standard output. The stub server runs inside try and
 * finally, so it is stopped even when a step fails. After the address is added, the run waits
 * until the progress view is gone, so the picture and texts show the loaded dates rather than the
 * loading state.
 */
package de.brinobex.abfallkalenderappoberursel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.brinobex.StubODataServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start example (README): runs the app inside Robolectric with the stub OData server, enters
 * an address on the start form, then saves a screenshot to target/start-example.png and prints the
 * texts on the screen. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        StubODataServer.start();
        // Everything after start sits in the try, so the port is freed in every case.
        try {
            StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.etStrasse)).setText("Hohemarkstraße");
            ((EditText) activity.findViewById(R.id.etHausNr)).setText("12");
            activity.findViewById(R.id.btnHinzufuegen).performClick();
            // Waiting on the progress view ensures the dates have arrived before the screen is
            // drawn.
            StubODataServer.await(() -> activity.findViewById(R.id.llProgress).getVisibility() == View.GONE);

            View screen = activity.getWindow().getDecorView();
            // The decor view is measured and laid out exactly at 480 by 800 so its size matches
            // the bitmap it is drawn into.
            screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            // Drawing goes through a Canvas over the bitmap, which needs the native graphics mode
            // set on the class.
            screen.draw(new Canvas(bitmap));
            // The target directory must already exist; otherwise the stream cannot be opened and
            // the run fails.
            try (FileOutputStream out = new FileOutputStream("target/start-example.png")) {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start-example.png");
            printTexts(screen);
        } finally {
            StubODataServer.stop();
        }
    }

    private static void printTexts(View view) {
        // Only shown, non-empty text views are printed, so pages the flipper is not displaying and
        // views inside hidden parents are left out.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in order, depth-first, so the texts appear roughly in screen
            // order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
