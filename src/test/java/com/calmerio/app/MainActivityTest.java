/*
 * Checks that MainActivity's skin buttons start ContentActivity with the skin number, and holds
 * the two helpers that ContentActivityTest imports. The InterstitialAd used here finishes loading
 * on the main looper's next turn, and its show() reports opened and then closed at once, so the
 * tests move it forward only by idling the main looper. A click either opens ContentActivity
 * directly or, when the ad is used up, hides the button wrapper and shows the spinner until a new
 * load completes.
 */
package com.calmerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each call takes one entry from the shadow's queue of started activities. If nothing started,
     * the result is null and the test fails with a NullPointerException rather than an assertion
     * message; -1 stands in when the extra is absent.
     */
    static void assertOpened(Activity activity, Class<?> screen, String key, int value) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(value, next.getIntExtra(key, -1));
    }

    /**
     * Waiting means the wrapper is GONE and the spinner VISIBLE, and not waiting is the reverse,
     * so an INVISIBLE view fails in both cases.
     */
    static void assertWaiting(Activity activity, int wrapper, int spinner, boolean waiting) {
        assertEquals(waiting ? View.GONE : View.VISIBLE, activity.findViewById(wrapper).getVisibility());
        assertEquals(waiting ? View.VISIBLE : View.GONE, activity.findViewById(spinner).getVisibility());
    }

    @Test
    public void skinButtonsOpenContentBehindTheShownAdOrStraightOnWhenNoneLoads() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first click opens ContentActivity with skin 0 without any idling.
        activity.findViewById(R.id.skin_none).performClick();
        assertOpened(activity, ContentActivity.class, MainActivity.SKIN, 0);

        // The shown ad is used up and nothing loads until the screen starts again.
        activity.findViewById(R.id.skin_boy).performClick();
        // The second click finds no loaded ad and switches to the spinner.
        assertWaiting(activity, R.id.wrapper, R.id.progress_bar_loading, true);
        ShadowLooper.idleMainLooper();
        // Idling runs the posted load, and ContentActivity then opens with skin 1.
        assertOpened(activity, ContentActivity.class, MainActivity.SKIN, 1);
    }

    @Test
    public void comingBackShowsTheButtonsAndTheNextClickWaitsForTheNewAd() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.skin_boy).performClick();
        assertOpened(activity, ContentActivity.class, MainActivity.SKIN, 1);
        // A second click right after, with the ad used up, leaves a start pending.
        activity.findViewById(R.id.skin_boy).performClick();

        // Coming back shows the buttons again and begins a new load, which stays pending until the
        // looper runs.
        controller.pause().stop().restart().resume();
        assertWaiting(activity, R.id.wrapper, R.id.progress_bar_loading, false);
        assertTrue(activity.interstitialAd.isLoading());
        // Half a second of idling completes the load, yet the click made before the restart starts
        // nothing.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());

        controller.pause().stop().restart().resume();
        // After another restart, skin_girl must wait for the new ad and open only once the looper
        // runs.
        activity.findViewById(R.id.skin_girl).performClick();
        assertWaiting(activity, R.id.wrapper, R.id.progress_bar_loading, true);
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        assertOpened(activity, ContentActivity.class, MainActivity.SKIN, 2);
    }
}
