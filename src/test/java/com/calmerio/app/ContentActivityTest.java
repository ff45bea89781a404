/*
 * Drives ContentActivity through its storage-permission flow and its source buttons. Each test
 * first calls storage() to reset one shared folder as external storage, with or without the write
 * permission, then calls open() to run the activity to resumed with a skin number. Without the
 * permission, a non-cancelable startup alert asks for it with request code 150, and grant() feeds
 * back the answer. With the permission, a source click writes the chosen skin under Pictures and
 * starts ResourseActivity with the source number and type. Sources 4 and 5 start it at once, while
 * sources 1 to 3 wait for the interstitial that loads on the main looper.
 */
package com.calmerio.app;

import static com.calmerio.app.MainActivityTest.assertOpened;
import static com.calmerio.app.MainActivityTest.assertWaiting;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {
    /**
     * One permission is both requested and granted, so the request's array must hold exactly this
     * entry.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * As on a device, the public directories lie in external storage, and Pictures exists. The
     * folder is the same in every test, as FileProvider keeps the first root that it sees.
     */
    static File storage(boolean granted) throws Exception {
        // Made absolute so that paths the tests build with new File(root, ...) match the absolute
        // paths the media scanner records.
        File root = new File("target/sdcard").getAbsoluteFile();
        if (root.exists()) {
            try (Stream<Path> files = Files.walk(root.toPath())) {
                // Reverse order puts every child before its parent, so each file and subfolder is
                // gone before its folder is deleted; File.delete fails on a non-empty directory.
                // Files.walk also yields the root, so the root is removed too and made again just
                // below.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        root.mkdir();
        // The storage root and the public directories point at the same folder, so Pictures
        // resolves to root/Pictures.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        // Only Pictures is made here: the skin writer has to create skinsForMap itself, and
        // noSkinWritesNothing relies on that folder being absent.
        new File(root, Environment.DIRECTORY_PICTURES).mkdir();
        // An application-level grant makes the activity's first permission check pass, so no
        // startup alert appears.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        return root;
    }

    /**
     * setup() runs the activity through create, start and resume, so any startup alert is already
     * showing when this returns.
     */
    static ActivityController<ContentActivity> open(int skin) {
        return Robolectric.buildActivity(ContentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class).putExtra("skin", skin)).setup();
    }

    private static void assertAskedForStorage(ContentActivity activity) {
        // Only the most recent request is kept, so each request is asserted right after the action
        // that makes it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE}, request.requestedPermissions);
        assertEquals(150, request.requestCode);
    }

    private static void grant(ContentActivity activity) {
        // Started activities are cleared first, so a later getNextStartedActivity sees only what
        // the grant itself starts.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        // Robolectric never answers the system request, so the result is delivered by hand with
        // the same code 150 that assertAskedForStorage checks.
        activity.onRequestPermissionsResult(150, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private static AlertDialog startupAlert(ContentActivity activity) {
        // The cast assumes the latest dialog is the support AlertDialog; any other dialog fails
        // with ClassCastException instead of an assertion.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // A non-cancelable alert cannot be dismissed with back or an outside touch.
        assertFalse(shadowOf((Dialog) alert).isCancelable());
        assertEquals(activity.getString(R.string.rationale_msg),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.warning_title),
                ((TextView) alert.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        return alert;
    }

    @Test
    public void withoutPermissionTheAlertAsksAndItsGrantDoesNotNavigate() throws Exception {
        // With skin 1 and no grant, the alert's positive button only requests the permission, and
        // the grant starts nothing because no source has been picked yet.
        storage(false);
        ContentActivity activity = open(1).get();
        startupAlert(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted, so the request exists before it is checked.
        ShadowLooper.idleMainLooper();
        assertAskedForStorage(activity);
        grant(activity);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aDueRationaleShowsASnackbarWhoseOkAsksAgainAndAGrantGoesOnWithTheSource() throws Exception {
        storage(false);
        // Because the rationale is due, a source click after the unanswered startup request shows
        // a snackbar instead of asking again at once.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        ContentActivity activity = open(0).get();
        startupAlert(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertAskedForStorage(activity);

        // Source 4 is clicked while the permission is still missing, since the alert's request was
        // never answered.
        activity.findViewById(R.id.sourse4).performClick();
        ShadowLooper.idleMainLooper();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.rationale_msg_short), text.getText().toString());
        // The snackbar's action asks again with the same code, and the grant then carries on with
        // the remembered source 4.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertAskedForStorage(activity);
        grant(activity);
        // No idling is needed here, because source 4 skips the ad and opens as soon as the grant
        // arrives.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResourseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, next.getIntExtra(ContentActivity.SOURSE, -1));
    }

    @Test
    public void aSourceWritesTheSkinAndOpensTheResourceBehindTheAd() throws Exception {
        File root = storage(true);
        ContentActivity activity = open(1).get();
        // No dialog, because storage(true) granted the permission before the activity was created.
        assertNull(ShadowDialog.getLatestDialog());
        activity.findViewById(R.id.sourse1).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResourseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra(ContentActivity.SOURSE, -1));
        // The test expects source 1 to carry the type map.
        assertEquals("map", next.getStringExtra(ContentActivity.SOURSE_TYPE));

        // Skin 1 is expected as boySkin.png in the skinsForMap folder under Pictures.
        File skin = new File(root, "Pictures/skinsForMap/boySkin.png");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the image header is decoded, which yields the width and height without keeping a
        // bitmap.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(skin.getPath(), bounds);
        assertEquals(64, bounds.outWidth);
        assertEquals(32, bounds.outHeight);
        // The written skin must also reach the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(skin.getAbsolutePath()));
    }

    @Test
    public void sourcesFourAndFiveSkipTheAdWhileOneToThreeWaitForIt() throws Exception {
        File root = storage(true);
        ActivityController<ContentActivity> controller = open(2);
        ContentActivity activity = controller.get();
        // A full pause, stop, restart and resume happens before any click, which is the path the
        // activity takes when the user comes back to it.
        controller.pause().stop().restart().resume();
        activity.findViewById(R.id.sourse5).performClick();
        // Source 5 opens without waiting, and skin 2 is written as girlSkin.png.
        assertOpened(activity, ResourseActivity.class, ContentActivity.SOURSE, 5);
        assertTrue(new File(root, "Pictures/skinsForMap/girlSkin.png").exists());

        activity.findViewById(R.id.sourse3).performClick();
        // Source 3 hides the content wrapper and shows the spinner. The interstitial's onAdLoaded
        // is posted to the main looper, so nothing starts until the looper runs.
        assertWaiting(activity, R.id.wrapper_content, R.id.progress_bar_loading_content, true);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Running the posted load lets the ad show; show() reports opened and then closed at once,
        // after which ResourseActivity is expected with source 3 and type mcpack.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(3, next.getIntExtra(ContentActivity.SOURSE, -1));
        assertEquals("mcpack", next.getStringExtra(ContentActivity.SOURSE_TYPE));
    }

    @Test
    public void noSkinWritesNothing() throws Exception {
        File root = storage(true);
        // Skin 0 means no skin, so even with the permission granted a click writes nothing and
        // never creates skinsForMap.
        open(0).get().findViewById(R.id.sourse2).performClick();
        assertFalse(new File(root, "Pictures/skinsForMap").exists());
    }
}
