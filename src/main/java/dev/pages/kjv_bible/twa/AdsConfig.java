package dev.pages.kjv_bible.twa;

/**
 * Ad unit ids. With USE_TEST_ADS on, Google's test ids are served;
 * otherwise a live id is used when one is set.
 */
public final class AdsConfig {
    private AdsConfig() {}

    /**
     * While true, pick always returns the test id and every live id is ignored.
     */
    public static final boolean USE_TEST_ADS = true;

    public static final String APP_ID = "YOUR_ADMOB_APP_ID";

    // Google's public test ids.
    private static final String TEST_BANNER = "ca-app-pub-3940256099942544/6300978111";
    private static final String TEST_INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712";
    private static final String TEST_REWARDED = "ca-app-pub-3940256099942544/5224354917";

    // Live ids; blank ones fall back to the test id.
    private static final String LIVE_BANNER = "YOUR_BANNER_AD_UNIT_ID";
    private static final String LIVE_INTERSTITIAL = "";
    private static final String LIVE_REWARDED = "";

    /** Fall back to the test id if a live one is missing or test mode is on. */
    private static String pick(String live, String test) {
        // Test mode is checked first, so it overrides even a filled-in live id.
        if (USE_TEST_ADS) return test;
        // A null or empty live id falls back to the test id. Any other string is returned
        // unchecked.
        return (live == null || live.isEmpty()) ? test : live;
    }

    public static String bannerId() { return pick(LIVE_BANNER, TEST_BANNER); }
    public static String interstitialId() { return pick(LIVE_INTERSTITIAL, TEST_INTERSTITIAL); }
    public static String rewardedId() { return pick(LIVE_REWARDED, TEST_REWARDED); }
}
