/*
 * Lets the user pick one of five numbered options, checks for storage write access, can save a
 * skin image to the public Pictures folder, and then opens ResourseActivity with the chosen id and
 * type. Each getSourseN handler stores sourseId and sourseType, then either asks for permission or
 * calls fileWorking. fileWorking writes the skin, sends ids 1 to 3 through an interstitial ad and
 * opens the next screen directly for the others. A permission grant resumes fileWorking only after
 * a button press, so a grant from the startup dialog does nothing more. While the ad is still
 * loading, AdWaitingHandler polls it every 500 ms and stops after a fixed number of polls.
 */
package com.calmerio.app;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ContentActivity extends AppCompatActivity {
    /**
     * Extra keys under which nextActivity passes sourseId and sourseType to ResourseActivity.
     */
    public static final String SOURSE = "sourse";
    public static final String SOURSE_TYPE = "sourse_type";
    public InterstitialAd interstitialAd;
    AdView mAdView;
    ProgressBar progressBarLoading;
    ScrollView scrollViewtWrapper;
    /**
     * Skin choice from MainActivity: 1 selects the boy drawable, and any other non-zero value
     * selects the girl drawable.
     */
    int skinId;
    /**
     * Kept as a field so onStop can remove its pending message 1.
     */
    private final AdWaitingHandler adWaitingHandler = new AdWaitingHandler(this);
    private LinearLayout linearLayoutContent;
    private ConsentSDK consentSDK = null;
    private static final int REQUEST_PERMISSIONS_WRITE_STORAGE = 150;

    /**
     * Number of 500 ms polls AdWaitingHandler has made. It is reset when the ad closes, when the
     * wait times out and in onStop.
     */
    int countTimer = 0;
    /**
     * Stays true until a getSourseN handler runs. While it is true, a permission grant does not go
     * on into fileWorking, so a grant from the startup dialog starts no navigation.
     */
    boolean isFirstPermRationaleShow = true;
    /**
     * Set when the startup dialog is shown, so the first request from that dialog goes straight to
     * the system prompt instead of a Snackbar, even when Android asks for a rationale. It is
     * cleared after that one use.
     */
    boolean isShowRationaleAlert = false;

    /**
     * Every getSourseN handler overwrites both values before they are used.
     */
    int sourseId = 1;
    String sourseType = "map";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        // The default 0 means no skin, and setSkin then writes nothing.
        skinId = getIntent().getIntExtra(MainActivity.SKIN, 0);
        initLayoutElements();
        initConsentSDK(this);
        loadBanner();
        loadInterstitial();
        // Without write access, a non-cancelable explanatory dialog appears at startup, and its
        // button starts the permission request.
        if (!isWrite()) {
            isShowRationaleAlert = true;
            createAlert().create().show();
        }
    }

    /**
     * Button handler for option 1; the four handlers below differ only in the id and the string.
     * Clearing isFirstPermRationaleShow lets a later grant resume fileWorking with this choice.
     */
    public void getSourse1(View view) {
        isFirstPermRationaleShow = false;
        sourseId = 1;
        sourseType = getString(R.string.sourse1);
        if (!isWrite()) {
            requestPermissionsForApp(false);
        }
        else {
            fileWorking();
        }
    }

    public void getSourse2(View view) {
        isFirstPermRationaleShow = false;
        sourseId = 2;
        sourseType = getString(R.string.sourse2);
        if (!isWrite()) {
            requestPermissionsForApp(false);
        } else {
            fileWorking();
        }
    }

    public void getSourse3(View view) {
        isFirstPermRationaleShow = false;
        sourseId = 3;
        sourseType = getString(R.string.sourse3);
        if (!isWrite()) {
            requestPermissionsForApp(false);
        } else {
            fileWorking();
        }
    }

    public void getSourse4(View view) {
        isFirstPermRationaleShow = false;
        sourseId = 4;
        sourseType = getString(R.string.sourse4);
        if (!isWrite()) {
            requestPermissionsForApp(false);
        } else {
            fileWorking();
        }
    }

    public void getSourse5(View view) {
        isFirstPermRationaleShow = false;
        sourseId = 5;
        sourseType = getString(R.string.sourse5);
        if (!isWrite()) {
            requestPermissionsForApp(false);
        } else {
            fileWorking();
        }
    }

    /**
     * Below Android M there is no runtime check, so only canWrite on the storage directory
     * decides. From M on, a missing WRITE_EXTERNAL_STORAGE grant returns false without checking
     * the directory.
     */
    public boolean isWrite() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            return false;
        else
            return Environment.getExternalStorageDirectory().canWrite();
    }

    /**
     * Writes the chosen skin drawable as a PNG into Pictures/skinsForMap, then asks the media
     * scanner to index the file so gallery apps list it. Does nothing when skinId is 0.
     */
    public void setSkin() {
        if (skinId != 0) {
            if (isWrite()) {
                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File dir = new File(path + "/skinsForMap");
                Bitmap bitmap;
                String skinName = "";
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                // Turning off inScaled keeps the drawable's own pixel size instead of density
                // scaling, so the saved file matches the resource.
                bitmapOptions.inScaled = false;
                if (skinId == 1) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.boy_skin, bitmapOptions);
                    skinName = "boySkin.png";
                } else {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.girl_skin, bitmapOptions);
                    skinName = "girlSkin.png";
                }
                // mkdir creates only the last folder. If that fails, the write is skipped and no
                // message is shown.
                if (dir.exists() || dir.mkdir()) {
                    File file = new File(dir, skinName);
                    try {
                        FileOutputStream fOut = new FileOutputStream(file);
                        // PNG is lossless, so the quality value 100 has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                        fOut.close();
                        MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, new String[]{"image/png"}, null);
                    } catch (IOException e) {
                        Toast.makeText(this, R.string.err_copy, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // Passes false, so no navigation follows from this request.
                requestPermissionsForApp(false);
            }
        }
    }

    /**
     * Every route to ResourseActivity goes through here, so both extras are attached on each of
     * them.
     */
    public void nextActivity(Intent intent) {
        intent.putExtra(SOURSE, sourseId);
        intent.putExtra(SOURSE_TYPE, sourseType);
        startActivity(intent);
    }

    private void initConsentSDK(Context context) {
        consentSDK = new ConsentSDK.Builder(context)
                .addPrivacyPolicy(getString(R.string.consert_url)) // Add your privacy policy url
                .addPublisherId(getString(R.string.publishe_ad_id)) // Add your admob publisher id
                .build();
    }

    private void loadInterstitial() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        interstitialAd.loadAd(ConsentSDK.getAdRequest(this));
        // Only onAdClosed acts: it opens ResourseActivity and resets the poll counter. After a
        // failed load, isLoading is false, and AdWaitingHandler moves on for that reason.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                nextActivity(new Intent(ContentActivity.this, ResourseActivity.class));
                countTimer = 0;
            }
            @Override
            public void onAdLoaded() {}
            @Override
            public void onAdFailedToLoad(int i) {}
            @Override
            public void onAdLeftApplication() {}
            @Override
            public void onAdOpened() {}
        });
    }

    /**
     * A null ad, which onStop leaves behind, navigates at once. An ad that has not loaded hides
     * the content and banner, shows the spinner and starts polling. A loaded ad is shown, and
     * onAdClosed then navigates.
     */
    private void showInterstitial() {
        if (interstitialAd == null) {
            nextActivity(new Intent(ContentActivity.this, ResourseActivity.class));
        }
        else if (!interstitialAd.isLoaded()) {
            mAdView.setVisibility(View.GONE);
            scrollViewtWrapper.setVisibility(View.GONE);
            progressBarLoading.setVisibility(View.VISIBLE);
            adWaitingHandler.sendEmptyMessage(1);
        }
        else {
            interstitialAd.show();
        }
    }

    /**
     * If the banner view is missing, the NullPointerException is swallowed and mAdView stays null.
     */
    private void loadBanner() {
        try {
            mAdView = findViewById(R.id.adViewContent);
            mAdView.loadAd(ConsentSDK.getAdRequest(this));
        } catch (NullPointerException e) {}
    }

    private void initLayoutElements(){
        linearLayoutContent = findViewById(R.id.body_activity_content);
        scrollViewtWrapper = findViewById(R.id.wrapper_content);
        progressBarLoading = findViewById(R.id.progress_bar_loading_content);
    }


    /**
     * With runFileWork true, fileWorking runs right after the request is made. Every call in this
     * class passes false, so work resumes from onRequestPermissionsResult instead.
     */
    public void requestPermissionsForApp(boolean runFileWork) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // When Android reports that no rationale is needed, as on a first request, the
                // system prompt is shown directly.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS_WRITE_STORAGE);
                }
                else {
                    if (isShowRationaleAlert) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS_WRITE_STORAGE);
                        isShowRationaleAlert = false;
                    }
                    else Snackbar.make(scrollViewtWrapper, getResources().getText(R.string.rationale_msg_short), Snackbar.LENGTH_LONG)
                            .setAction(getResources().getText(R.string.say_ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS_WRITE_STORAGE);
                                }
                            }).show();
                }
            }
            if (runFileWork) fileWorking();
        }
        else if (runFileWork) fileWorking();
    }

    private AlertDialog.Builder createAlert() {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.warning_title)
                .setMessage(R.string.rationale_msg)
                .setPositiveButton(R.string.say_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermissionsForApp(false);
                        dialog.cancel();
                    }
                })
                .setCancelable(false);
    }

    /**
     * The skin is written first. Ids 1 to 3 then go through the interstitial, and every other id
     * opens ResourseActivity directly.
     */
    private void fileWorking() {
        setSkin();
        if (sourseId == 1 || sourseId == 2 || sourseId == 3) {
            showInterstitial();
        }
        else {
            nextActivity(new Intent(ContentActivity.this, ResourseActivity.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked, because each request here asks for a single
        // permission.
        if (requestCode == REQUEST_PERMISSIONS_WRITE_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (!isFirstPermRationaleShow) fileWorking();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Builds a fresh ad unless one is mid-load. This matters after returning from
        // ResourseActivity, because onStop has set the ad to null.
        if (interstitialAd == null || !interstitialAd.isLoading()) {
            loadInterstitial();
        }
        // Undoes the loading state set by showInterstitial, so the content shows again when the
        // user comes back.
        if (scrollViewtWrapper.getVisibility() == View.GONE) {
            scrollViewtWrapper.setVisibility(View.VISIBLE);
            progressBarLoading.setVisibility(View.GONE);
            mAdView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        // Stops polling and drops the ad, so no pending tick navigates from a stopped activity.
        // onStart builds a new ad.
        adWaitingHandler.removeMessages(1);
        interstitialAd = null;
        countTimer = 0;
        super.onStop();
    }

    /**
     * Polls the interstitial through the main looper's message queue. The WeakReference lets the
     * activity be collected while messages are still pending.
     */
    private static class AdWaitingHandler extends Handler {
        private final WeakReference<ContentActivity> mActivity;

        AdWaitingHandler(ContentActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ContentActivity activity = mActivity.get();
            if (activity != null) {
                // Shows the loaded ad. Navigation then happens through onAdClosed, and the polling
                // stops.
                if(activity.interstitialAd.isLoaded()) {
                    activity.interstitialAd.show();
                }
                else if(!activity.interstitialAd.isLoading()) {
                    activity.nextActivity(new Intent(activity.getApplicationContext(), ResourseActivity.class));
                } else if (activity.countTimer > 12) {
                    activity.nextActivity(new Intent(activity.getApplicationContext(), ResourseActivity.class));
                    activity.countTimer = 0;
                } else {
                    activity.countTimer = activity.countTimer + 1;
                    sendEmptyMessageDelayed(1, 500);
                }
            }
        }
    }
}
