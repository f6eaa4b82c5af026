// Stand-in for the IMA ads SDK's content progress callback (implemented by VideoAdsFragment).
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}
