// Stand-in for AdMob's ad size, in dp: no ad is drawn, so nothing reads it.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    public AdSize(int width, int height) {
    }
}
