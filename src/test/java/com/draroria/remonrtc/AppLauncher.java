/*
 * Runs the sample app's MainActivity once in Robolectric and prints what its drawer shows, as a
 * manual check rather than an assertion. main hands the class to JUnit so the Robolectric runner
 * builds the activity, then ends the JVM itself. launch waits up to 15 seconds for the local
 * preview's first frame, opens the drawer, and runs the main looper for two more seconds before
 * reading the start button, the preview state and each listed room. idle is the only way time
 * passes for posted UI work, since it drives the main looper between short sleeps.
 */
package com.draroria.remonrtc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.draroria.sdk.core.SurfaceViewRenderer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts MainActivity in Robolectric, its host, against the server that remon.rest and remon.wss
 * name, waits for init and prints what the screen shows (README: "Start the server and the app").
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static void main(String[] args) {
        // runClasses honours @RunWith, so the test runs under RobolectricTestRunner rather than
        // plain JUnit.
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric's main thread is not a daemon, so the JVM has to be ended here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws InterruptedException {
        // setup() takes the activity through create, start and resume, so the views exist when
        // looked up below.
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        SurfaceViewRenderer preview = app.findViewById(R.id.localVideoView);
        long deadline = System.currentTimeMillis() + 15000;
        // Stops at the first rendered frame or after 15000 ms; on timeout nothing fails and the
        // preview is later reported as not running.
        while (preview.getFrameCount() == 0 && System.currentTimeMillis() < deadline) {
            idle(10);
        }
        ((DrawerLayout) app.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle(2000);

        View header = app.navView.getHeaderView(0);
        System.out.println("Header button : " + ((Button) header.findViewById(R.id.btnStartRemon)).getText());
        System.out.println("Local preview : " + (preview.getFrameCount() == 0 ? "not running"
                : "running, " + preview.getFrameCount() + " frames of " + preview.getFrameWidth() + "x" + preview.getFrameHeight()));
        ListView rooms = header.findViewById(R.id.lvChannelList);
        System.out.println("Rooms listed  : " + rooms.getAdapter().getCount());
        // getView with a null convertView builds a fresh row for each index, so every adapter
        // entry is printed whether or not the ListView has laid it out.
        for (int i = 0; i < rooms.getAdapter().getCount(); i++) {
            View row = rooms.getAdapter().getView(i, null, rooms);
            System.out.println("  " + ((TextView) row.findViewById(R.id.tvChannelItemName)).getText()
                    + "  [" + ((Button) row.findViewById(R.id.btnChannelJoin)).getText() + "]");
        }
    }

    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // A do-while, so the looper is run at least once even when millis is zero.
        do {
            // Runs the tasks already posted to the main looper; the sleep after it gives other
            // threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }
}
