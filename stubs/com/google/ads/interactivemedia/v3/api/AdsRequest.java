// Stand-in for the IMA ads SDK's ad request: keeps what it is given.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

public class AdsRequest {
    String adTagUrl;
    AdDisplayContainer displayContainer;
    ContentProgressProvider progressProvider;

    AdsRequest() {
    }

    public void setAdTagUrl(String url) {
        adTagUrl = url;
    }

    public void setAdDisplayContainer(AdDisplayContainer container) {
        displayContainer = container;
    }

    public void setContentProgressProvider(ContentProgressProvider provider) {
        progressProvider = provider;
    }
}
