/*
 * Loads banner ads into the views it is given and keeps one interstitial ad. It shows that ad only
 * on every fifth showInterstitial call, and only when the ad has loaded. loadInterstitial must run
 * before showInterstitial, because the interstitial is created there. After a shown interstitial
 * closes, its listener requests a fresh ad, so the same object is reused.
 */
package com.sylator.khmersongpro.manager;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.sylator.khmersongpro.R;

public class AdManager {
    private static final AdManager  instance = new AdManager();
    /**
     * Counts showInterstitial calls. It starts at 1 and rises on every call, whether or not an ad
     * shows. The fourth and fifth calls see 4 and 5, so the fifth call is the first that can show.
     * If the ad is not loaded then, the next chance is the tenth call.
     */
    private int adCounter = 1;

    public static AdManager getInstance(){
        return instance;
    }

    private InterstitialAd interstitialAd;
    public void loadBannerAd(AdView view){
        AdRequest adRequest = new AdRequest.Builder().build();
        view.loadAd(adRequest);
        view.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d("AdSmall", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.d("AdSmall", "onAdFailedToLoad " + i);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                Log.d("AdSmall", "onAdImpression ");
            }
        });
    }

    public void loadInterstitial(Context context){
        // Each call replaces the previous interstitial and its listener.
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.big_banner));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                Log.d("AdSmall", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("AdSmall", "onAdFailedToLoad " + errorCode);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                // Requesting again after close readies the ad for the next fifth call.
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
        });
    }


    public void showInterstitial() {
        if (interstitialAd.isLoaded() && adCounter % 5 == 0) {
            interstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
        adCounter++;
    }
}
