/*
 * Plays one video ad through the IMA SDK inside this fragment and reports the outcome to an
 * AdListener. onCreate builds the ads loader and registers a loaded callback that stores, wires
 * and initialises the AdsManager. onStart sends the ad request, and the LOADED event then starts
 * playback. Completion, skip, content-resume and error events destroy the manager and call
 * onFinish. In mode 2 a skip button appears after four seconds, and pressing it only calls onSkip.
 */
package team.anterra.player.ads;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import team.anterra.player.overlay.SharedElementTransition;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class VideoAdsFragment extends Fragment implements AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {

    /**
     * Callbacks to the host: onSkip comes from the skip button, and onFinish comes from releaseAds
     * after completion, skip, content resume or any error.
     */
    public interface AdListener {
        void onSkip();

        void onFinish();
    }

    /**
     * Stores mode in the arguments, which onStart reads back; only mode 2 shows the skip button.
     * On Lollipop and later it also sets a shared-element enter transition and a fade enter
     * transition.
     */
    public static VideoAdsFragment newInstance(Activity activity, int mode) {
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        VideoAdsFragment instance = new VideoAdsFragment();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            instance.setSharedElementEnterTransition(new SharedElementTransition());
            final Transition transition = TransitionInflater.from(activity)
                    .inflateTransition(android.R.transition.fade);
            instance.setEnterTransition(transition);
        }
        instance.setArguments(args);
        return instance;
    }

    private ImaSdkFactory sdkFactory;
    private AdsLoader adsLoader;
    private ViewGroup adContainer;
    private AdsManager adsManager;
    private Button skipButton;
    private Handler handler;

    /**
     * May stay null; every call on it is null-checked, so events with no listener are simply
     * dropped.
     */
    private AdListener listener;

    public VideoAdsFragment() {
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAdError(AdErrorEvent event) {
        // Loader and manager errors both end the session like a normal finish, so the host still
        // gets onFinish instead of waiting.
        Log.w("FragmentVideoAds", "ERROR: " + event.getError().getMessage());
        releaseAds();
    }

    @Override
    public void onAdEvent(AdEvent event) {
        Log.w("FragmentVideoAds", "TYPE: " + event.getType().name());
        switch (event.getType()) {
            case LOADED:
                // The manager is set only in the loaded callback from onCreate, so LOADED is
                // ignored if that has not happened.
                if (adsManager != null) {
                    adsManager.start();
                }
                break;
            // If several of these events arrive, releaseAds runs for each: destroy is guarded by
            // the null check, but onFinish is called every time.
            case CONTENT_RESUME_REQUESTED:
            case ALL_ADS_COMPLETED:
            case COMPLETED:
            case SKIPPED:
                releaseAds();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate on the thread that runs the fragment's lifecycle; onStart uses it
        // for the delayed skip button.
        handler = new Handler();

        sdkFactory = ImaSdkFactory.getInstance();
        // One loader per fragment, reused by every requestAds call.
        adsLoader = sdkFactory.createAdsLoader(getActivity());
        adsLoader.addAdErrorListener(this);
        adsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
                // Runs asynchronously after requestAds; init() prepares the manager and the LOADED
                // event that follows calls start().
                adsManager = adsManagerLoadedEvent.getAdsManager();
                adsManager.addAdErrorListener(VideoAdsFragment.this);
                adsManager.addAdEventListener(VideoAdsFragment.this);
                adsManager.init();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_videoads, container, false);
        adContainer = (ViewGroup) view.findViewById(R.id.container);
        skipButton = (Button) view.findViewById(R.id.skip_button);
        // Only notifies the host; it neither destroys adsManager nor calls onFinish.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSkip();
                }
            }
        });
        return view;
    }

    /**
     * Needs adContainer from onCreateView, which holds because it is called from onStart.
     */
    private void requestAds(String adTagUrl) {
        AdDisplayContainer adDisplayContainer = sdkFactory.createAdDisplayContainer();
        adDisplayContainer.setAdContainer(adContainer);
        // Create the ads request.
        AdsRequest request = sdkFactory.createAdsRequest();
        request.setAdTagUrl(adTagUrl);
        request.setAdDisplayContainer(adDisplayContainer);
        // Content progress is always reported as not ready.
        request.setContentProgressProvider(new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }
        });
        adsLoader.requestAds(request);
    }

    private void releaseAds() {
        // Nulling the manager makes later events skip destroy; onFinish still runs when no manager
        // exists, for example on an error before loading.
        if (adsManager != null) {
            adsManager.destroy();
            adsManager = null;
        }
        if (listener != null) {
            listener.onFinish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so a fragment that starts again sends a new request to the ad_url
        // resource.
        requestAds(getString(R.string.ad_url));
        if (getArguments().getInt("mode") == 2) {
            // After 4000 ms the button is shown and given focus so it can be pressed without
            // moving focus first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    skipButton.setVisibility(View.VISIBLE);
                    skipButton.requestFocus();
                }
            }, 4000);
        }
    }
}
