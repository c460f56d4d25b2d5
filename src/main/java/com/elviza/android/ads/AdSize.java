package com.elviza.android.ads;

/**
 * An ad's width and height in dp. BannerAd matches sizes by width and height, so an app may make
 * sizes of its own.
 */
public class AdSize {
    public static final AdSize BANNER_320_50 = new AdSize(320, 50);
    public static final AdSize MEDIUM_RECTANGLE_300_250 = new AdSize(300, 250);
    public static final AdSize LEADERBOARD_728_90 = new AdSize(728, 90);
    /** Reported while a native ad shows. It fills the 300x250 slot. */
    public static final AdSize NATIVE = new AdSize(300, 250);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
