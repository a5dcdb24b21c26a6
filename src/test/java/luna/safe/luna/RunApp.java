/*
 * Its start test and CheckActivityTest share the three static helpers, which take a screen from
 * launch to its verdict. answer advances the main looper one second so the screen's timer posts
 * its request, then answers it. awaitEnd keeps advancing the looper in 10 ms steps until tvMessage
 * holds one of the two verdicts, throwing after 20 seconds of wall-clock time. text reads any
 * TextView as a plain String.
 */
package luna.safe.luna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Not a test: this class plays the device and the user, so that the app can be started here.
 * On Robolectric's device as it comes, it launches the activity that the app's own manifest names
 * as its launcher, lets the screen's timer run, taps "allow" when the screen asks for its
 * permission, waits for the checks to end and prints what the screen shows. It asserts nothing.
 * Run it with: mvn -B -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    /**
     * Measured in real time, not looper time, so a run that loops forever still ends.
     */
    private static final long CHECKS_BOUND_MILLIS = 20000;

    @Test
    public void start() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        Activity screen = controller.setup().get();
        answer(screen, true);
        awaitEnd(screen);
        for (int id : new int[] {R.id.tvSystemDetails, R.id.tvDeviceDetails, R.id.tvMessage, R.id.tvCheckResult}) {
            System.out.println(app.getResources().getResourceEntryName(id) + ":\n" + text(screen, id) + "\n");
        }
        Drawable background = screen.findViewById(R.id.root_layout).getBackground();
        System.out.println("root_layout background: " + (background instanceof ColorDrawable
                ? String.format("#%08X", ((ColorDrawable) background).getColor()) : "none"));
        controller.pause().stop().destroy();
    }

    /** Lets the screen's timer fire, then answers its permission request as the user does. */
    static void answer(Activity screen, boolean allow) {
        // Advances Robolectric's clock by one second and runs every task due by then, including
        // the delayed request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        if (allow) {
            // Granted before the result is delivered, so later checkSelfPermission calls agree
            // with the GRANTED results.
            shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Reuses the shadow's request code so the answer reaches the same request, and every
        // requested permission gets the same answer.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Runs the main thread, with a bound, until tvMessage shows normal_device or evil_device. */
    static void awaitEnd(Activity screen) {
        List<String> ends = List.of(screen.getString(R.string.normal_device), screen.getString(R.string.evil_device));
        long end = System.currentTimeMillis() + CHECKS_BOUND_MILLIS;
        while (!ends.contains(text(screen, R.id.tvMessage))) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the checks did not end in " + CHECKS_BOUND_MILLIS + " ms");
            }
            // Each pass advances the clock 10 ms and runs due tasks, letting posts from the check
            // thread update tvMessage.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    static String text(Activity screen, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
