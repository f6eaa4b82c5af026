/*
 * Decides whether an ad should play before content and reports the outcome to a listener. play
 * saves the item, position and restart flag, then either requests an ad or reports failure at
 * once. Once the ad ends, onAdsClosed posts a success result carrying the saved values.
 */
package team.anterra.player.ads;

import android.os.Handler;

import team.anterra.player.PlayerFeatures;
import team.anterra.player.settings.ProgramItem;
import team.anterra.player.util.DeviceInfo;

public class AdsController {

    /**
     * Read once when the class loads, so a 300-second period gives 300000 ms.
     */
    public static final long AD_INTERVAL_MS = PlayerFeatures.getAdsPeriodSec() * 1000L;

    public interface Listener {
        void onAdNeeded();

        void onAdResult(boolean ok, ProgramItem source, long position, boolean restart);
    }

    Listener listener;
    Handler handler;
    ProgramItem adRequest;
    long lastAdTime;

    public AdsController(Listener listener) {
        this.listener = listener;
        adRequest = null;
        // Starting the clock here means no ad plays until a full interval has passed.
        lastAdTime = System.currentTimeMillis();
        handler = new Handler();
    }

    public void play(final ProgramItem source, final long position, final boolean restart) {
        adRequest = source;
        contentPosition = position;
        forceRefresh = restart;
        final long now = System.currentTimeMillis();
        // The strict comparison means an elapsed time exactly equal to the interval still skips
        // the ad.
        if (PlayerFeatures.isAdsAllowed() && !DeviceInfo.isAmazonDevice() && now - lastAdTime > AD_INTERVAL_MS) {
            lastAdTime = now;
            listener.onAdNeeded();
        }
        else {
            listener.onAdResult(false, adRequest, contentPosition, forceRefresh);
        }
    }

    long contentPosition;
    boolean forceRefresh;

    Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            listener.onAdResult(true, adRequest, contentPosition, forceRefresh);
        }
    };

    public void onAdsClosed() {
        if (adRequest != null) {
            // The result is posted to run later on the handler's looper rather than inside this
            // call.
            handler.post(notifyRunnable);
        }
    }
}
