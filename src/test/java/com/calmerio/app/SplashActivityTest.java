/*
 * Starts the app's launcher entry and checks the splash screen's timing by idling the main looper
 * in half-second steps. The label adds one dot per step up to three, then drops back to none.
 * MainActivity opens at three seconds while the splash finishes, and once the splash is destroyed
 * the label stops changing.
 */
package com.calmerio.app;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherStartsSplashWhichAnimatesAndOpensMainAfterThreeSeconds() {
        // Resolving the launch intent from the manifest checks that the splash is the launcher
        // entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.calmerio.app");
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<SplashActivity> controller =
                Robolectric.buildActivity(SplashActivity.class, launch).setup();
        SplashActivity splash = controller.get();
        TextView label = splash.findViewById(R.id.loadingTxt);

        // After five half-second steps, 2.5 seconds in, the label has shown one, two and three
        // dots, then none, then one again.
        String[] expected = {"Loading .", "Loading ..", "Loading ...", "Loading ", "Loading ."};
        for (String text : expected) {
            ShadowLooper.idleMainLooper(500, MILLISECONDS);
            assertEquals(text, label.getText().toString());
        }
        // At 2.5 seconds nothing has started and the splash is still open.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // The sixth step reaches three seconds, when MainActivity opens and the splash finishes.
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Once the finished splash is destroyed, the dots stop.
        controller.pause().stop().destroy();
        // The text at destruction must survive a further second of idling, which shows the dot
        // updates no longer run.
        String last = label.getText().toString();
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertEquals(last, label.getText().toString());
        // getShortClassName drops the package prefix shared with the app, so this prints
        // .MainActivity.
        System.out.println("SplashActivity handed on to " + next.getComponent().getShortClassName());
    }
}
