/*
 * Runs the app end to end under Robolectric with native graphics, so the screenshot holds real
 * pixels. The stub server starts first and is stopped in finally even when a step fails. Each
 * screen is set up, then TestHost runs pending service and background work, then the screen is
 * laid out at 1080 by 1920 before its texts are printed and it is drawn.
 */
package com.ixnerio.ellamai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command: launches the launcher activity named by the manifest as Android would, with
 * the test host delivering the services and StubServer serving the feed and stream, prints the
 * texts the screen shows and writes target/screenshot.png. With -Dopen=N it then taps item N of
 * the dashboard and shows the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(StubServer.DEFAULT_PORT);
        try {
            TestHost host = new TestHost(RuntimeEnvironment.getApplication());
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The first activity in this package that matches the launcher intent is taken, as
            // declared in the manifest.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
            // setup takes the activity through create, start and resume.
            Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
            host.run();
            String open = System.getProperty("open");
            if (open != null) {
                RecyclerView grid = AudioScreensTest.layOut(activity);
                // The property must be a number, and that item must be laid out within the screen,
                // or the view holder lookup gives null.
                grid.findViewHolderForAdapterPosition(Integer.parseInt(open)).itemView.performClick();
                // The click only records the intent; the next screen is built from it by hand.
                Intent next = shadowOf(activity).getNextStartedActivity();
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                host.run();
                // The pause gives background threads, such as network reads, time to finish before
                // the second run delivers their results.
                Thread.sleep(500);
                host.run();
            }
            AudioScreensTest.layOut(activity);
            System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
            printTexts(activity.getWindow().getDecorView());
            // The bitmap matches the layout size, so the whole screen is drawn.
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            activity.getWindow().getDecorView().draw(new Canvas(bitmap));
            // The target directory must already exist.
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth first, skipping whole subtrees that are not visible and printing every
     * non-empty text indented by two spaces.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
