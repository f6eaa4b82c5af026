// Stand-in for the IMA ads SDK's display container: keeps the view group, shows nothing in it.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

public class AdDisplayContainer {
    ViewGroup container;

    AdDisplayContainer() {
    }

    public void setAdContainer(ViewGroup container) {
        this.container = container;
    }
}
