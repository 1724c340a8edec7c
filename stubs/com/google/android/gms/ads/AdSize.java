package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK, which no registry here serves: no network, no ad content. */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(50);

    /** Height in dp; an AdView is as tall as its size. */
    final int height;

    private AdSize(int height) { this.height = height; }
}
