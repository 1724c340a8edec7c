/*
 * Keeps at most one loaded interstitial and one loaded rewarded ad in static fields shared across
 * the process. init starts the ads SDK once and requests both full-screen ads; each load callback
 * stores the ad, or clears the field on failure. The show methods use the stored ad if there is
 * one, and on dismissal they clear it and request the next. banner is separate: each call builds,
 * attaches and loads a new view.
 */
package dev.pages.kjv_bible.twa;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Banner, interstitial and rewarded ads; the unit ids come from AdsConfig.
 */
public final class Ads {
    private Ads() {}

    private static boolean inited = false;
    private static InterstitialAd interstitial;
    private static RewardedAd rewarded;

    public static void init(Activity activity) {
        // Only the first call does anything, so an activity that is recreated does not start a
        // second round of loads.
        if (inited) return;
        inited = true;
        // The completion listener is empty, so both loads below are requested without waiting for
        // initialization to finish.
        MobileAds.initialize(activity, status -> {});
        loadInterstitial(activity);
        loadRewarded(activity);
    }

    /** Standard banner added to the given slot. */
    public static AdView banner(Activity activity, ViewGroup slot) {
        AdView ad = new AdView(activity);
        ad.setAdSize(AdSize.BANNER);
        ad.setAdUnitId(AdsConfig.bannerId());
        slot.addView(ad, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ad.loadAd(new AdRequest.Builder().build());
        return ad;
    }

    private static void loadInterstitial(Activity activity) {
        InterstitialAd.load(activity, AdsConfig.interstitialId(),
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override public void onAdLoaded(InterstitialAd ad) { interstitial = ad; }
                    @Override public void onAdFailedToLoad(LoadAdError e) { interstitial = null; }
                });
    }

    /** Show an interstitial if one is ready, then reload for next time. */
    public static boolean showInterstitial(Activity activity) {
        // Returns false when nothing is loaded yet, but still starts a load so a later call can
        // succeed.
        if (interstitial == null) { loadInterstitial(activity); return false; }
        interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() {
                // Clearing the field before reloading makes a second call, made before the new ad
                // arrives, take the not-ready path instead of reusing the spent ad.
                interstitial = null;
                loadInterstitial(activity);
            }
        });
        interstitial.show(activity);
        return true;
    }

    private static void loadRewarded(Activity activity) {
        RewardedAd.load(activity, AdsConfig.rewardedId(),
                new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override public void onAdLoaded(RewardedAd ad) { rewarded = ad; }
                    @Override public void onAdFailedToLoad(LoadAdError e) { rewarded = null; }
                });
    }

    /** Show a rewarded ad if ready; otherwise run the callback straight away. */
    public static void showRewarded(Activity activity, Runnable onReward) {
        // With no ad loaded the reward is granted at once, so the caller's action never waits on
        // ad availability.
        if (rewarded == null) { loadRewarded(activity); onReward.run(); return; }
        rewarded.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() {
                rewarded = null;
                loadRewarded(activity);
            }
        });
        // onReward runs from the earned-reward listener, not on dismissal, so closing the ad
        // before the reward is earned skips it.
        rewarded.show(activity, item -> onReward.run());
    }
}
