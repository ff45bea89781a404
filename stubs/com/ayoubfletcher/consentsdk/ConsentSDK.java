// Stand-in for the consent SDK (com.ayoubfletcher.consentsdk), which no registry serves: there is
// no consent form to show, so every check answers at once that the user is outside the EEA.
package com.ayoubfletcher.consentsdk;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class ConsentSDK {

    public interface ConsentCallback {
        void onResult(boolean isRequestLocationInEEA);
    }

    public void checkConsent(ConsentCallback callback) {
        callback.onResult(false);
    }

    public static AdRequest getAdRequest(Context context) {
        return new AdRequest();
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder addPrivacyPolicy(String url) {
            return this;
        }

        public Builder addPublisherId(String publisherId) {
            return this;
        }

        public ConsentSDK build() {
            return new ConsentSDK();
        }
    }
}
