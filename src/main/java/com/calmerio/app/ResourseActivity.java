/*
 * Shows one downloadable game resource, chosen by the numeric id and type passed in the launching
 * intent. It installs the resource by copying a bundled raw resource to a public external folder
 * and then handing it to the game through a content URI. onCreate resolves the name, image and
 * target file from that id. install starts a worker thread for the copy, and the worker reports
 * back through CopyHandler on the main thread with code 1 (done), 2 (failed) or 3 (interrupted).
 * endProcessInstall restores the buttons and stops the worker on every outcome and from onDestroy,
 * and a rating prompt stored in shared preferences can come between a successful copy and the game
 * launch.
 */
package com.calmerio.app;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ResourseActivity extends AppCompatActivity {

    TextView textViewName, textViewType;
    ImageView imageViewResourse;
    Button buttonInstall;
    ProgressBar progressBarLoading;
    ImageButton buttonImportResourse;
    /**
     * Numeric resource id from the intent; every per-resource string, drawable and raw resource is
     * looked up by a name built from it.
     */
    int sourseId;
    String typeEng, name, nameEng, type;
    /**
     * Target file in the public folder; it stays null when that folder can neither be found nor
     * created, which install checks before copying.
     */
    File fileResourse;
    File pathForAddonsMaps;
    private ConsentSDK consentSDK = null;

    /**
     * Worker that copies the raw resource; endProcessInstall interrupts it while it is still set.
     */
    Thread threadCopy;

    private static final String PREFF_RATE_FILE = "prefrate";
    private static final String PREFF_RATE_STATUS = "rateStatus";
    /**
     * Values stored under PREFF_RATE_STATUS; an unset value reads back as RATE_RATE_LATER.
     */
    private static final  int RATE_RATE_NO = 1; //negative
    private static final  int RATE_RATE_YES = 2; //positive
    private static final  int RATE_RATE_LATER = 3; //neutrale



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resourse);

        initLayoutElements();
        loadBanner();

        //get data from the launching intent
        typeEng = getIntent().getStringExtra(ContentActivity.SOURSE_TYPE);
        // A missing extra falls back to id 1.
        sourseId = getIntent().getIntExtra(ContentActivity.SOURSE, 1);

        // Resources are found by generated names, so for id 3 this reads string sourse3_name, the
        // next line reads sourse3_name_file, and the image comes from drawable sourse3; a name
        // that does not exist gives identifier 0, and getString then throws.
        name = getString(getResources().getIdentifier("sourse"+sourseId+"_name", "string", getPackageName()));
        nameEng = getString(getResources().getIdentifier("sourse"+sourseId+"_name_file", "string", getPackageName()));
        type = getString(getResources().getIdentifier("sourse_type_"+typeEng, "string", getPackageName()));
        imageViewResourse.setImageResource(getResources().getIdentifier("sourse"+sourseId, "drawable", getPackageName()));
        textViewName.setText(name);
        type = getString(R.string.sourse_type) + " " + type;
        textViewType.setText(type);

        // A null type extra makes prepareFileSource throw, and a folder that could not be made
        // leaves fileResourse null so exists() throws; both land in the catch and only show a
        // message.
        try {
            prepareFileSource();
            if (fileResourse.exists())
                buttonImportResourse.setVisibility(View.VISIBLE);
        }catch (NullPointerException e) {
            Toast.makeText(this, getText(R.string.rationale_msg), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Picks the extension from the type: addon gives .mcaddon, mcpack gives .mcpack and anything
     * else gives .mcworld, so nameEng castle with type addon becomes castle.mcaddon under
     * games/addonsMaps on shared storage.
     */
    public void prepareFileSource() {
        pathForAddonsMaps = Environment.getExternalStoragePublicDirectory("games/addonsMaps");
        String typefor = ".mcworld";
        if (typeEng.equals("addon"))
            typefor = ".mcaddon";
        else if (typeEng.equals("mcpack"))
            typefor = ".mcpack";
        System.out.println("trr "+typefor);

        // mkdirs also creates the parent "games" directory when it is missing.
        if (pathForAddonsMaps.exists() || pathForAddonsMaps.mkdirs())
            fileResourse = new File(pathForAddonsMaps, nameEng + typefor);
    }



    /**
     * Button handler; the game presence check comes first, so without the game nothing is copied
     * even when the target file is ready.
     */
    public void install(View view) {


        if (!checkMCPEGame()) {
            showError(getString(R.string.no_game));
            return;
        }

        if (fileResourse != null) {
            // Locks the install button before the worker starts, so a second tap cannot launch a
            // parallel copy.
            startProcessInstall();
            copyFile();
        }
        else
            showError(getString(R.string.err_dir_create));
    }

    private void startProcessInstall() {
        buttonInstall.setEnabled(false);
        progressBarLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Reached on every copy outcome and from onDestroy; it is the one place that unlocks the
     * install button, and it shows the import button only once a copied file exists.
     */
    public void endProcessInstall() {
        buttonInstall.setEnabled(true);
        progressBarLoading.setVisibility(View.GONE);

        if (threadCopy != null) {
            if (!threadCopy.isInterrupted())
                threadCopy.interrupt();
        }

        if (fileResourse != null && fileResourse.exists())
            buttonImportResourse.setVisibility(View.VISIBLE);

    }

    private void copyFile() {

        // The handler is created here on the main thread, so its messages are handled there, where
        // views may be changed.
        final CopyHandler copyHandler = new CopyHandler(this);

        threadCopy = new Thread(new Runnable() {
            @Override
            public void run() {



                // Both streams are closed on every path, including a failed or interrupted copy.
                try(InputStream in = ResourseActivity.this.getResources().openRawResource(
                            ResourseActivity.this.getResources().getIdentifier("sourse"+sourseId, "raw",
                            ResourseActivity.this.getPackageName()));
                    FileOutputStream out = new FileOutputStream(fileResourse)){
                    byte[] buff = new byte[1024];
                    int read = 0;

                    // Copies 1024 bytes at a time and checks the interrupt flag between chunks, so
                    // a stop request from endProcessInstall ends the copy within one chunk.
                    while((read = in.read(buff)) > 0) {

                        if (Thread.currentThread().isInterrupted())
                            throw new InterruptedException();
                        out.write(buff, 0, read);

                    }
                    in.close();
                    out.close();

                    // An interrupt that arrives during this pause also throws InterruptedException
                    // and is reported as code 3.
                    Thread.sleep(1000);

                    // Asks the media scanner to index the new file so that it shows up for apps
                    // browsing shared storage; no completion callback is used.
                    MediaScannerConnection.scanFile(
                            ResourseActivity.this,
                            new String[] {fileResourse .getAbsolutePath()},
                            new String[] {"application/octet-stream"},
                            null);

                    Thread.currentThread().interrupt();
                    copyHandler.sendEmptyMessage(1);


                } catch (FileNotFoundException e) {
                    Thread.currentThread().interrupt();
                    copyHandler.sendEmptyMessage(2);
                }
                catch (IOException e) {
                    // A copy that fails partway leaves no truncated file behind.
                    fileResourse.delete();
                    Thread.currentThread().interrupt();
                    copyHandler.sendEmptyMessage(2);
                }
                catch (InterruptedException e) {
                    // Code 3 makes the handler delete the partly written file.
                    copyHandler.sendEmptyMessage(3);
                }





            }
        });

        threadCopy.start();





    }

    public void startMCPE(View view) {
        startMCPE();
    }

    /**
     * Sends plain text through a chooser, with the type label as subject and the app's store page,
     * the resource name and a fixed message as body.
     */
    public void share(View view) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_SUBJECT, type);
        String shareBody = "https://play.google.com/store/apps/details?id=" + getPackageName() + " " + name +
                ". " + getText(R.string.share_msg);
        intent.putExtra(Intent.EXTRA_TEXT, shareBody);

        startActivity(Intent.createChooser(intent, getText(R.string.share_select)));

    }

    /**
     * Opens the configured video id through the video app's URI scheme; any failure to start, such
     * as no app handling the scheme, only shows a toast.
     */
    public void seeVid(View view) {

        String vid_id = getResources().getString(R.string.youtube_vid_id);

        Intent intentApp = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + vid_id));
        try {
            startActivity(intentApp);
        } catch (Exception ex) {
            Toast.makeText(this, "Unable to open video", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs after a successful copy. The stored rate status defaults to later, so the first
     * success, and every success after a later answer, shows the dialog instead of launching the
     * game; only after a yes or no answer does it go straight to the import.
     */
    public void beforeSuccessInstall() {
        if (getRateStatus() == RATE_RATE_LATER) {
            getAlertRate().show();
            return;
        }

        endProcessInstall();
        startMCPE();
    }


    /**
     * The dialog is not cancelable, so the user must pick a button; each button stores its answer
     * and unlocks the screen, and none of them starts the import.
     */
    public AlertDialog getAlertRate() {

        return new AlertDialog.Builder(this).
                setTitle(getText(R.string.rate_app_dialog_title)).
                setMessage(getText(R.string.rate_app_msg)).
                setCancelable(false).
                setPositiveButton(R.string.rate_app_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rateApp();
                        setRateStatus(RATE_RATE_YES);
                        endProcessInstall();
                    }
                }).
                setNeutralButton(R.string.rate_app_neutrale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setRateStatus(RATE_RATE_LATER);
                        endProcessInstall();
                    }
                }).
                setNegativeButton(R.string.rate_app_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setRateStatus(RATE_RATE_NO);
                        endProcessInstall();
                    }
                }).
                create();

    }

    public int getRateStatus() {
        SharedPreferences sharedPref = getSharedPreferences(
                PREFF_RATE_FILE, Context.MODE_PRIVATE);

        return sharedPref.getInt(PREFF_RATE_STATUS, RATE_RATE_LATER);
    }

    public void setRateStatus(int status) {
        SharedPreferences sharedPref = getSharedPreferences(
                PREFF_RATE_FILE, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(PREFF_RATE_STATUS, status);
        // apply updates the in-memory value at once and writes to disk in the background.
        editor.apply();

    }

    /**
     * Resolves an explicit activity in the game's package; a null result means no such activity is
     * installed.
     */
    public boolean checkMCPEGame() {
        //----------checking for MCPE prensence-------------------
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.mojang.minecraftpe",
                "com.mojang.minecraftpe.MainActivity"));
        return getPackageManager().resolveActivity(intent, 0) != null;
    }

    /**
     * Tries the store app's market scheme first and falls back to the web page when no app handles
     * it; other failures only show a toast. FLAG_ACTIVITY_NEW_DOCUMENT is added only on API 21 and
     * up, where it exists.
     */
    public void rateApp() {
        String package_name = getPackageName();
        Intent itent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            itent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            itent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        try {
            startActivity(itent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + package_name)));
        } catch (Exception e) {
            Toast.makeText(this, getText(R.string.rate_app_msg), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Wraps the copied file in a FileProvider content URI whose authority is the app package plus
     * .fileprovider, and grants the receiving app read access so it can open it; getUriForFile
     * throws if the file lies outside the provider's configured paths.
     */
    private void startMCPE() {
        String authority = this.getApplicationContext().getPackageName() + ".fileprovider";

        if (fileResourse != null) {
            Uri fileUri = FileProvider.getUriForFile(this, authority, fileResourse);

            Intent importIntent = new Intent(Intent.ACTION_VIEW);

            importIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            importIntent.setDataAndType(fileUri, "application/octet-stream");
            startActivity(importIntent);
        }
    }

    /**
     * Only prints the game's version code; if the package is missing, it prints the stack trace.
     */
    public void showInfoMCPE() {
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;

        try {
            info = manager.getPackageInfo("com.mojang.minecraftpe", 0);
            int versionCode = info.versionCode;
            System.out.println(versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    public void showError(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void nextActivity(Intent intent) {
        startActivity(intent);
    }

    private void initConsentSDK(Context context){
        consentSDK = new ConsentSDK.Builder(context)
                .addPrivacyPolicy(getString(R.string.consert_url)) // Add your privacy policy url
                .addPublisherId(getString(R.string.publishe_ad_id)) // Add your admob publisher id
                .build();
    }

    /**
     * A layout without the banner view yields null, and the catch lets the screen open without
     * ads.
     */
    private void loadBanner() {
        try {
            AdView mAdView = findViewById(R.id.adViewResourse);
            mAdView.loadAd(ConsentSDK.getAdRequest(this));
        } catch (NullPointerException e) {
            // banner is optional
        }
    }

    private void initLayoutElements() {
        textViewName = findViewById(R.id.name_resourse);
        textViewType = findViewById(R.id.type_resourse);
        imageViewResourse = findViewById(R.id.img_resourse);
        progressBarLoading = findViewById(R.id.progress_bar_loading_resourse);
        buttonInstall = findViewById(R.id.install_and_start_bt);
        buttonImportResourse = findViewById(R.id.img_send_resourse);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {
        // Runs before super, so a copy still in progress is interrupted while the activity is torn
        // down.
        endProcessInstall();
        super.onDestroy();
    }

    /**
     * Holds the activity weakly so that queued copy results do not keep a destroyed screen in
     * memory; once the activity has been collected, results are dropped.
     */
    private static class CopyHandler extends Handler {

        WeakReference<ResourseActivity> resourseActivityWeakReference;

        public CopyHandler(ResourseActivity resourseActivity) {
            resourseActivityWeakReference = new WeakReference<ResourseActivity>(resourseActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            ResourseActivity resourseActivity = resourseActivityWeakReference.get();
            if (resourseActivity != null) {
                // Code 1 is success and hands over to the rating step, code 2 is a copy error, and
                // code 3 is an interrupted copy, for which the partly written file is removed.
                if (msg.what == 1) {
                    resourseActivity.beforeSuccessInstall();
                }
                if (msg.what == 2) {
                    resourseActivity.showError(resourseActivity.getResources().getString(R.string.err_copy));
                    resourseActivity.endProcessInstall();
                }
                if (msg.what == 3) {
                    resourseActivity.fileResourse.delete();
                    resourseActivity.showError(resourseActivity.getResources().getString(R.string.err_interupt_proc));
                    resourseActivity.endProcessInstall();
                }
            }
            super.handleMessage(msg);
        }
    }

}
