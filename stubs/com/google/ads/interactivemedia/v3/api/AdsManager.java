// Stand-in for the IMA ads SDK's ads manager: shows nothing. Reports LOADED on init() and, once started,
// COMPLETED then ALL_ADS_COMPLETED, on the main looper; nothing after destroy().
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class AdsManager {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<AdEvent.AdEventListener> eventListeners = new ArrayList<AdEvent.AdEventListener>();
    private boolean destroyed;

    AdsManager() {
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        // the stand-in never fails once loaded
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    public void init() {
        post(AdEvent.AdEventType.LOADED);
    }

    public void start() {
        // No STARTED or CONTENT_RESUME_REQUESTED is sent, unlike IMA, which sends them around an
        // ad it plays.
        post(AdEvent.AdEventType.COMPLETED);
        post(AdEvent.AdEventType.ALL_ADS_COMPLETED);
    }

    public void destroy() {
        destroyed = true;
    }

    private void post(final AdEvent.AdEventType type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                AdEvent event = new AdEvent(type);
                for (AdEvent.AdEventListener listener : eventListeners) {
                    listener.onAdEvent(event);
                }
            }
        });
    }
}
