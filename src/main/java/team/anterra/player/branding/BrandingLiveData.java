/*
 * Holds one shared LiveData for the branding config, created on the first getInstance call. The
 * synchronized getter stops two threads from creating two instances.
 */
package team.anterra.player.branding;

import androidx.lifecycle.MutableLiveData;

/**
 * The last loaded sub-branding config; ContactWork posts it.
 */
public class BrandingLiveData extends MutableLiveData<BrandingConfig> {
    private static BrandingLiveData instance;

    public static synchronized BrandingLiveData getInstance() {
        if (instance == null) {
            instance = new BrandingLiveData();
        }
        return instance;
    }
}
