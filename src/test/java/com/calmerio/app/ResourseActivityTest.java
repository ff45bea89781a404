/*
 * Tests how ResourseActivity shows one source, copies its raw file into games/addonsMaps, asks for
 * a rating and hands files to the game. device() reuses ContentActivityTest.storage with the
 * permission granted and makes only the games folder. installGame() registers the game package;
 * without it, installing is refused. Copies run on the activity's threadCopy, so installed() joins
 * that thread and then idles the main looper to run what the copy posted back. The rating answer
 * is stored as rateStatus in the prefrate preferences and decides whether the next install asks
 * again or opens the game.
 */
package com.calmerio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ResourseActivityTest {
    /**
     * This is the package the activity looks up to tell whether the game is installed.
     */
    private static final String GAME = "com.mojang.minecraftpe";

    private final Application app = RuntimeEnvironment.getApplication();
    private File addons;

    @Before
    public void device() throws Exception {
        File root = ContentActivityTest.storage(true);
        // addonsMaps is only named here, not made, so the tests can check whether the activity
        // creates it.
        addons = new File(root, "games/addonsMaps");
        new File(root, "games").mkdir();
    }

    /** Stands in for the installed game, as a device with it has it. */
    private void installGame() {
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        // 42 is the version that gameVersionIsPrintedOrTheMissingGamesTrace expects to find at the
        // end of the output.
        info.versionCode = 42;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GAME;
        shadowOf(app.getPackageManager()).installPackage(info);
        // An activity is registered for the package as well, so it resolves to something that can
        // be started and not just to a name.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(GAME, GAME + ".MainActivity"));
    }

    /**
     * Both extras use ContentActivity's keys, the same ones ContentActivity puts on its intent.
     */
    private ActivityController<ResourseActivity> open(int sourse, String type) {
        return Robolectric.buildActivity(ResourseActivity.class, new Intent(app, ResourseActivity.class)
                .putExtra(ContentActivity.SOURSE, sourse).putExtra(ContentActivity.SOURSE_TYPE, type)).setup();
    }

    private ResourseActivity installed(ResourseActivity activity) throws Exception {
        activity.findViewById(R.id.install_and_start_bt).performClick();
        // join() waits for the copy thread to end. Without it, the idle could run before the copy
        // posts its result, and the toast and dialog checks would race the thread.
        activity.threadCopy.join();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Clicks the given button of the latest dialog, taken to be the rating prompt, then idles so
     * that its effects run.
     */
    private static void answerRate(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private int rateStatus() {
        // Mode 0 is MODE_PRIVATE, and 0 is also the value read when nothing has been stored yet.
        return app.getSharedPreferences("prefrate", 0).getInt("rateStatus", 0);
    }

    private void touch(String name) throws Exception {
        // mkdir returns false on an existing folder, and createNewFile leaves an existing file as
        // it is, so repeated calls do no harm.
        addons.mkdir();
        new File(addons, name).createNewFile();
    }

    private void assertVisible(ResourseActivity activity, int id, boolean visible) {
        // Hidden means GONE here, so an INVISIBLE view fails the check.
        assertEquals(visible ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
    }

    @Test
    public void showsTheResourceWithItsType() {
        ResourseActivity activity = open(2, "addon").get();
        // Source 2 is expected as Pet Friends with image sourse2, and the type addon is expected
        // to show as Type: Addon.
        assertEquals("Pet Friends", ((TextView) activity.findViewById(R.id.name_resourse)).getText().toString());
        assertEquals("Type: Addon", ((TextView) activity.findViewById(R.id.type_resourse)).getText().toString());
        ImageView image = activity.findViewById(R.id.img_resourse);
        assertEquals(R.drawable.sourse2, shadowOf(image.getDrawable()).getCreatedFromResId());
        // No file exists for the source yet, so the import button stays hidden.
        assertVisible(activity, R.id.img_send_resourse, false);
    }

    @Test
    public void theImportButtonShowsWhenTheFileWithTheTypesEndingExists() throws Exception {
        // Each file pairs a source name with its type's ending: map with .mcworld, addon with
        // .mcaddon and mcpack with .mcpack.
        touch("sky_castle.mcworld");
        touch("pet_friends.mcaddon");
        touch("bright_blocks.mcpack");
        assertVisible(open(1, "map").get(), R.id.img_send_resourse, true);
        assertVisible(open(2, "addon").get(), R.id.img_send_resourse, true);
        assertVisible(open(3, "mcpack").get(), R.id.img_send_resourse, true);
    }

    @Test
    public void withoutATypeItShowsTheRationaleToast() {
        // The type extra is left out on purpose, and the activity is expected to toast the
        // rationale message.
        Robolectric.buildActivity(ResourseActivity.class,
                new Intent(app, ResourseActivity.class).putExtra(ContentActivity.SOURSE, 1)).setup();
        assertEquals(app.getString(R.string.rationale_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installCopiesTheRawFileByteForByteThenAsksForARating() throws Exception {
        installGame();
        ResourseActivity activity = open(3, "mcpack").get();
        activity.findViewById(R.id.install_and_start_bt).performClick();
        // The button is disabled and the spinner shown while the copy runs, so a second click
        // cannot start another copy.
        assertFalse(activity.findViewById(R.id.install_and_start_bt).isEnabled());
        assertVisible(activity, R.id.progress_bar_loading_resourse, true);
        activity.threadCopy.join();
        ShadowLooper.idleMainLooper();

        // Source 3 with type mcpack is expected to land as bright_blocks.mcpack.
        File file = new File(addons, "bright_blocks.mcpack");
        try (InputStream raw = app.getResources().openRawResource(R.raw.sourse3)) {
            // The whole raw resource must equal the file, so a truncated or padded copy fails.
            assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        // Nothing is stored in prefrate yet, so a finished copy shows the rating dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void installFailsWithoutTheGameTheFolderOrWritableFile() throws Exception {
        // Without the game the click only toasts no_game; no copy thread starts, so there is
        // nothing to join.
        open(1, "map").get().findViewById(R.id.install_and_start_bt).performClick();
        assertEquals(app.getString(R.string.no_game), ShadowToast.getTextOfLatestToast());
        // list() returns null for a missing folder, so this check also requires addonsMaps to
        // exist while staying empty.
        assertEquals(0, addons.list().length);

        installGame();
        // A directory sitting at the target name makes writing the file fail, so the copy reports
        // err_copy and enables the button again.
        new File(addons, "sky_castle.mcworld").mkdir();
        ResourseActivity activity = installed(open(1, "map").get());
        assertEquals(app.getString(R.string.err_copy), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.install_and_start_bt).isEnabled());

        // Robolectric makes each public directory that it is asked for, unless the storage state
        // is unknown: then it gives none, and the folder cannot be made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        // The game is still installed, so the toast comes from the storage path and not from the
        // game check.
        open(1, "map").get().findViewById(R.id.install_and_start_bt).performClick();
        assertEquals(app.getString(R.string.err_dir_create), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingMidCopyDeletesThePartialFile() throws Exception {
        installGame();
        ActivityController<ResourseActivity> controller = open(1, "map");
        controller.get().findViewById(R.id.install_and_start_bt).performClick();
        // The activity is destroyed while the copy thread is still running.
        controller.pause().stop().destroy();
        // controller.get() still returns the destroyed activity, so its copy thread can be joined.
        // After the idle, the partial file must be gone and the interrupted toast shown.
        controller.get().threadCopy.join();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(addons, "sky_castle.mcworld").exists());
        assertEquals(app.getString(R.string.err_interupt_proc), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laterAsksAgainAndNoOpensTheGameAtOnceNextTime() throws Exception {
        installGame();
        ResourseActivity activity = installed(open(1, "map").get());
        // The neutral answer stores 3, shows the import button and starts nothing.
        answerRate(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(3, rateStatus());
        assertVisible(activity, R.id.img_send_resourse, true);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With 3 stored, the next install asks again, and the negative answer stores 1.
        installed(activity);
        answerRate(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, rateStatus());
        assertNull(shadowOf(activity).getNextStartedActivity());

        installed(activity);
        // getLatestDialog still returns the dismissed prompt, so isShowing being false proves no
        // new prompt opened. With 1 stored, the install goes straight to an ACTION_VIEW.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void rateOpensTheStoreOrItsWebPageWithoutAMarketApp() throws Exception {
        installGame();
        ResourseActivity activity = installed(open(1, "map").get());
        // The positive answer stores 2 and opens the market URI. With activity checks off,
        // Robolectric records a start even when nothing handles it.
        answerRate(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, rateStatus());
        assertEquals(Uri.parse("market://details?id=com.calmerio.app"), shadowOf(activity).getNextStartedActivity().getData());

        ComponentName browser = new ComponentName("com.browser", "com.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        // A browser is registered for https views, and checkActivities(true) makes a start without
        // a handler fail. The market URI then has no handler, and the activity falls back to the
        // web page.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(app).checkActivities(true);
        // Clearing the preferences sets rateStatus back to 0 so the prompt shows again; commit
        // writes at once, before the install runs.
        app.getSharedPreferences("prefrate", 0).edit().clear().commit();
        installed(activity);
        answerRate(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.calmerio.app"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void theImportButtonHandsTheFileToTheGame() throws Exception {
        touch("sky_castle.mcworld");
        ResourseActivity activity = open(1, "map").get();
        // The file is handed over as a FileProvider content URI with a generic binary type, and
        // the receiver is granted read access.
        activity.findViewById(R.id.img_send_resourse).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The external segment of the path maps to the storage root, which is one reason storage()
        // keeps a single folder for all tests.
        assertEquals(Uri.parse("content://com.calmerio.app.fileprovider/external/games/addonsMaps/sky_castle.mcworld"), view.getData());
        assertEquals("application/octet-stream", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareSendsTheStoreLinkAndName() {
        ResourseActivity activity = open(1, "map").get();
        activity.findViewById(R.id.share_bt).performClick();
        // The send intent arrives wrapped in a chooser and is read back from EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Type: Map", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the store link, a space, the source name and a fixed phrase.
        assertEquals("https://play.google.com/store/apps/details?id=com.calmerio.app Sky Castle. Get it for the game!",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void videoOpensTheVideoAppOrToastsWithoutIt() {
        ResourseActivity activity = open(1, "map").get();
        activity.findViewById(R.id.video_bt).performClick();
        // With activity checks off by default, the start of the video app's URI is recorded.
        assertEquals(Uri.parse("vnd.youtube:VIDEO_ID"), shadowOf(activity).getNextStartedActivity().getData());
        // With checks on, that start has no handler, and the activity is expected to catch the
        // failure and show a toast.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.video_bt).performClick();
        assertEquals("Unable to open video", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gameVersionIsPrintedOrTheMissingGamesTrace() {
        ResourseActivity activity = open(1, "map").get();
        // Both streams feed one buffer, so the stack trace from printStackTrace on stderr and the
        // printed version appear in the order they were written. The finally block restores the
        // streams even if an assert fails.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // Autoflush makes each println reach the buffer at once.
            System.setOut(new PrintStream(printed, true));
            System.setErr(new PrintStream(printed, true));
            activity.showInfoMCPE();
            assertTrue(printed.toString().contains("NameNotFoundException"));
            installGame();
            activity.showInfoMCPE();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // The version must be the last thing printed, followed by the platform line separator.
        assertTrue(printed.toString().endsWith("42" + System.lineSeparator()));
    }
}
