// Stand-in for the IMA ads SDK's ad event.
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {

    public interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    public enum AdEventType {
        /**
         * Only five values exist here, while the IMA SDK's enum also has STARTED, PAUSED and more.
         */
        LOADED, CONTENT_RESUME_REQUESTED, ALL_ADS_COMPLETED, COMPLETED, SKIPPED
    }

    private final AdEventType type;

    AdEvent(AdEventType type) {
        this.type = type;
    }

    public AdEventType getType() {
        return type;
    }
}
