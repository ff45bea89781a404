/*
 * Start screen that records a skin choice (0, 1 or 2) and opens ContentActivity with it, showing
 * an interstitial ad in between when it can. Each of the three button handlers sets skinId and
 * calls showInterstitial. showInterstitial shows a loaded ad, navigates at once if onStop dropped
 * the ad, or shows a spinner while AdWaitingHandler polls. The polling ends when the ad loads, the
 * load fails or about 6.5 s pass. onStart restores the layout and rebuilds the ad each time the
 * screen comes back.
 */
package com.calmerio.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity {
    public static final String SKIN = "skin";
    public InterstitialAd interstitialAd;
    LinearLayout linearLayoutWrapper;
    ProgressBar progressBarLoading;
    private final AdWaitingHandler adWaitingHandler = new AdWaitingHandler(this);
    private static final Runnable adWaitingRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };
    private LinearLayout linearLayoutMain;
    private ConsentSDK consentSDK = null;

    int countTimer = 0;
    /**
     * 0 means no skin. nextActivity sends this value as the SKIN extra that ContentActivity reads.
     */
    int skinId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initLayoutElements();
        // The Mobile Ads SDK is initialized before the banner and interstitial loads below.
        MobileAds.initialize(this, getString(R.string.app_ad_id));
        initConsentSDK(this);
        loadBanner();
        loadInterstitial();
    }

    private void initLayoutElements(){
        linearLayoutMain = findViewById(R.id.body_activity);
        linearLayoutWrapper = findViewById(R.id.wrapper);
        progressBarLoading = findViewById(R.id.progress_bar_loading);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restores the layout that was hidden while waiting for the ad, so returning from
        // ContentActivity shows the buttons instead of the spinner.
        if (linearLayoutWrapper.getVisibility() == View.GONE) {
            linearLayoutWrapper.setVisibility(View.VISIBLE);
            progressBarLoading.setVisibility(View.GONE);
        }
        // Builds a fresh ad unless one is mid-load, which covers the null ad that onStop leaves
        // behind.
        if (interstitialAd == null || !interstitialAd.isLoading()) {
            loadInterstitial();
        }
    }

    @Override
    public void onStop() {
        // Stops polling and drops the ad, so no pending tick navigates from a stopped screen.
        adWaitingHandler.removeMessages(1);
        interstitialAd = null;
        countTimer = 0;
        super.onStop();
    }

    /**
     * Both the ad-close path and the direct paths go through here, so the skin extra is always
     * attached.
     */
    public void nextActivity(Intent intent) {
        intent.putExtra(SKIN, skinId);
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
        // Closing the ad opens ContentActivity and resets the poll counter. A failed load is
        // picked up later by AdWaitingHandler, because isLoading is false.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                nextActivity(new Intent(MainActivity.this, ContentActivity.class));
                countTimer = 0;
            }
            @Override
            public void onAdFailedToLoad(int i) {
            }
            @Override
            public void onAdLoaded() {
            }
            @Override
            public void onAdLeftApplication() {}
            @Override
            public void onAdOpened() {}
        });
    }

    /**
     * A null ad navigates at once. An ad that has not loaded hides the buttons and starts polling.
     * A loaded ad is shown, and navigation waits for onAdClosed.
     */
    private void showInterstitial() {
        if (interstitialAd == null) {
            nextActivity(new Intent(MainActivity.this, ContentActivity.class));
        }
        else if (!interstitialAd.isLoaded()) {
            linearLayoutWrapper.setVisibility(View.GONE);
            progressBarLoading.setVisibility(View.VISIBLE);
            adWaitingHandler.sendEmptyMessage(1);
        }
        else {
            interstitialAd.show();
        }
    }

    private void loadBanner() {
        try {
            AdView mAdView = findViewById(R.id.adView);
            mAdView.loadAd(ConsentSDK.getAdRequest(this));
        } catch (NullPointerException e) {

        }
    }

    public void goToNextActivityBoy(View view) {
        setActionSkin(1);
        showInterstitial();
    }

    public void goToNextActivityGirl(View view) {
        setActionSkin(2);
        showInterstitial();
    }

    public void goToNextActivity(View view) {
        setActionSkin(0);
        showInterstitial();
    }

    private void setActionSkin(int skinId) {
        this.skinId = skinId;
    }

    /**
     * Same polling as in ContentActivity. It shows a loaded ad, navigates when loading has stopped
     * without an ad, and otherwise navigates on the 14th tick, about 6.5 s after the first.
     */
    private static class AdWaitingHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;

        public AdWaitingHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = mActivity.get();
            if (activity != null) {
                if(activity.interstitialAd.isLoaded()) {
                    activity.interstitialAd.show();
                }
                else if(!activity.interstitialAd.isLoading()) {
                    activity.nextActivity(new Intent(activity.getApplicationContext(), ContentActivity.class));
                } else if (activity.countTimer > 12) {
                    activity.nextActivity(new Intent(activity.getApplicationContext(), ContentActivity.class));
                    activity.countTimer = 0;
                } else {
                    activity.countTimer = activity.countTimer + 1;
                    sendEmptyMessageDelayed(1, 500);
                }
            }
        }
    }
}
