/*
 * Shows a splash screen with animated loading text while the ad consent check runs, then moves on
 * to MainActivity. Once the consent callback fires, goToMainActivity waits 3000 ms, starts
 * MainActivity and finishes this screen, while the dot animation runs on its own handler that
 * onDestroy clears.
 */
package com.calmerio.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.ayoubfletcher.consentsdk.ConsentSDK;

public class SplashActivity extends AppCompatActivity{

    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ConsentSDK consentSDK = new ConsentSDK.Builder(this)
                .addPrivacyPolicy(getString(R.string.consert_url)) // Add your privacy policy url
                .addPublisherId(getString(R.string.publishe_ad_id)) // Add your admob publisher id
                .build();

        consentSDK.checkConsent(new ConsentSDK.ConsentCallback() {
            @Override
            public void onResult(boolean isRequestLocationInEEA) {
                goToMainActivity();
            }
        });

        loadingHandlerInfo();
    }

    /**
     * Adds one dot every 500 ms and resets once the text is longer than 10 characters. The
     * runnable reposts itself until onDestroy removes it.
     */
    private void loadingHandlerInfo(){
        final TextView tx = findViewById(R.id.loadingTxt);
        handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run(){
                // Starting from "Loading " (8 characters), the text grows to 9, 10 and 11
                // characters and is reset on the next tick, so at most three dots show.
                if(tx.getText().length() > 10)
                    tx.setText("Loading ");
                else
                    tx.setText(tx.getText() + ".");
                handler.postDelayed(this,500);
            }
        }, 500);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void goToMainActivity() {

        // This is a separate handler from the animation one, so the removal in onDestroy does not
        // cancel this delayed start.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(i);
                finish();
            }
        }, 3000);
    }
}
