package com.app.Ad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

// shows one interstitial ad after an unlock through the lock service (started by AppLockService)
public class AdmobInterstitialActivity extends Activity {

    private String tag = AdmobInterstitialActivity.class.getSimpleName();
    private InterstitialAd interstitialAd;
    private RemoveAdReceiver removeAdReceiver;

    AdListener interstitialListener = new AdListener() {
        public void onAdLoaded() {
            super.onAdLoaded();
            ErrorLogger.logError(tag, "onAdLoaded");
            try {
                if (interstitialAd != null) {
                    interstitialAd.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onAdOpened() {
            super.onAdOpened();
            ErrorLogger.logError(tag, "onAdOpened");
            // the service hides its lock overlays so the ad is visible
            sendBroadcast(new Intent("ShowAd"), AppConfig.PERMISSION_APP_BROADCAST);
        }

        public void onAdClosed() {
            super.onAdClosed();
            ErrorLogger.logError(tag, "onAdClosed");
            closeAd();
        }

        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            ErrorLogger.logError(tag, "onAdFailedToLoad " + errorCode);
            closeAd();
        }
    };

    private void closeAd() {
        AppUtils.savePreference(getApplicationContext(), "process_for_next_add", true);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.savePreference(getApplicationContext(), "process_for_next_add", false);

        removeAdReceiver = new RemoveAdReceiver();
        registerReceiver(removeAdReceiver, new IntentFilter("removeadmobinterstitialview"), AppConfig.PERMISSION_APP_BROADCAST, null);

        try {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            interstitialAd.setAdListener(interstitialListener);
            interstitialAd.loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
            closeAd();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(removeAdReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // HOME / recents pressed while the ad is up
    private class RemoveAdReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }
}
