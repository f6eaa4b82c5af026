/*
 * Shows a web page in a WebView that is driven from a remote or keyboard instead of touch.
 * Direction keys move an on-screen pointer view over the page, scrolling the page once the pointer
 * reaches an edge. Select keys send a synthetic tap at the pointer's centre. A back press opens a
 * PlayerControlsFragment overlay, which calls back through controlsListener for navigation, title
 * and URL. While that overlay is attached, key events bypass the pointer logic. The pointer's
 * position and motion are shared by the key handlers, the animator listeners and clampPointer,
 * with isPointerAnimating tracking whether a pointer animation is running.
 */
package team.anterra.player.webview;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import team.anterra.player.ApplicationBase;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.StorageFiles;
import team.anterra.player.ThemeUtils;
import team.anterra.player.applications.DownloadFileWork;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.LocaleWrapper;
import team.anterra.player.util.ToastUtils;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ActivityWebview extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private String pageTitle;
    private String pageSubtitle;
    private String pageUrl;
    /**
     * Ratio of screen width to screen height, set at the end of onCreate. Horizontal pointer
     * animations multiply their duration by it, so on a wide screen sideways travel takes longer
     * than vertical travel.
     */
    private float animDurationScale;
    /**
     * True while a pointer animation runs. It stops a held direction key from restarting the
     * animation on every repeat event, and is cleared by the listener below and by clampPointer.
     */
    private boolean isPointerAnimating;
    /**
     * Chosen in onCreate from the API level; dispatchKeyEvent uses it to pick dispatchTvKey over
     * dispatchLegacyKey.
     */
    private boolean useTvKeys;
    private TimeInterpolator animInterpolator;
    private View pointerView;
    /**
     * Non-null exactly while the overlay is attached; hasControls reads it to decide how keys are
     * routed.
     */
    PlayerControlsFragment controlsFragment;
    /**
     * Callbacks the overlay uses to act on the page. Each navigation action removes the overlay
     * first, so focus and key handling return to the web view.
     */
    PlayerControlsFragment.ControlsListener controlsListener = new PlayerControlsFragment.ControlsListener() {
        @Override
        public void goBack() {
            ActivityWebview.this.hideControls();
            if (webView.canGoBack()) webView.goBack();
        }

        @Override
        public void goForward() {
            ActivityWebview.this.hideControls();
            if (webView.canGoForward()) webView.goForward();
        }

        @Override
        public void reload() {
            ActivityWebview.this.hideControls();
            // Reloads only when a page has actually been loaded.
            if (!TextUtils.isEmpty(webView.getUrl())) webView.reload();
        }

        @Override
        public void close() {
            finish();
        }

        @Override
        public boolean canGoBack() {
            return webView.canGoBack();
        }

        @Override
        public boolean canGoForward() {
            return webView.canGoForward();
        }

        @Override
        public void onFadeIn() {

        }

        // Runs when the overlay's fade-out finishes; removing it here keeps controlsFragment in
        // step with what is on screen. The isActive check avoids a fragment transaction once the
        // activity is finishing or destroyed.
        @Override
        public void onFadeOut() {
            if (ActivityWebview.this.isActive()) {
                ActivityWebview.this.hideControls();
            }
        }

        // Prefers the loaded page's own title and falls back to the title passed in the launch
        // intent.
        @Override
        public String getTitle() {
            if (!TextUtils.isEmpty(webView.getTitle())) {
                return webView.getTitle();
            }
            return pageTitle;
        }

        @Override
        public String getUrl() {
            // An empty URL is reported as null rather than an empty string.
            if (!TextUtils.isEmpty(webView.getUrl())) {
                return webView.getUrl();
            }
            return null;
        }
    };
    /**
     * Mirrors the pointer animation's life cycle into isPointerAnimating; start sets the flag and
     * every other event clears it.
     */
    Animator.AnimatorListener pointerAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            ActivityWebview.this.isPointerAnimating = true;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            ActivityWebview.this.isPointerAnimating = false;
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            ActivityWebview.this.isPointerAnimating = false;
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            ActivityWebview.this.isPointerAnimating = false;
        }

    };
    /**
     * Used by the TV key path, whose animations aim well past the web view's edge. On each frame,
     * once the pointer has crossed an edge, the animation is cancelled through clampPointer and
     * the pointer is pinned inside. Only one axis is handled per frame: Y is checked only while X
     * is in range.
     */
    ValueAnimator.AnimatorUpdateListener pointerUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            if (ActivityWebview.this.pointerView.getX() < 0) {
                ActivityWebview.this.clampPointer();
                ActivityWebview.this.pointerView.setX(0);
            } else if (ActivityWebview.this.pointerView.getX() > ActivityWebview.this.webView.getWidth()) {
                ActivityWebview.this.clampPointer();
                // Crossing is detected against the full width, but the pointer is put back at
                // width minus its own width so it stays fully visible.
                ActivityWebview.this.pointerView.setX(ActivityWebview.this.webView.getWidth() - ActivityWebview.this.pointerView.getWidth());
            } else {
                if (ActivityWebview.this.pointerView.getY() < 0) {
                    ActivityWebview.this.clampPointer();
                    ActivityWebview.this.pointerView.setY(0);
                } else if (ActivityWebview.this.pointerView.getY() > ActivityWebview.this.webView.getHeight()) {
                    ActivityWebview.this.clampPointer();
                    ActivityWebview.this.pointerView.setY(ActivityWebview.this.webView.getHeight() - ActivityWebview.this.pointerView.getHeight());
                }
            }
        }
    };

    /**
     * Builds a one-finger down/up pair with identical timestamps at (x, y) and sends both through
     * the activity's touch dispatch. They reach whichever view lies under that point, normally the
     * web view. Callers pass screen coordinates taken from getLocationOnScreen.
     */
    private void tapAt(float x, float y) {
        final long downTime = SystemClock.uptimeMillis();
        final long eventTime = SystemClock.uptimeMillis();

        final int metaState = 0;

        // One pointer with id 0 whose tool type is reported as a finger.
        final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[]{new MotionEvent.PointerProperties()};
        properties[0].id = 0;
        properties[0].toolType = MotionEvent.TOOL_TYPE_FINGER;

        final MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[]{new MotionEvent.PointerCoords()};
        pointerCoords[0].x = x;
        pointerCoords[0].y = y;
        pointerCoords[0].pressure = 1;
        pointerCoords[0].size = 1;

        final int edgeFlags = 0, deviceId = 0, flags = 0;
        final int source = 0;
        final float xPrecision = 1;
        final float yPrecision = 1;

        MotionEvent down = MotionEvent.obtain(downTime, eventTime,
                MotionEvent.ACTION_DOWN, 1, properties, pointerCoords, metaState, 0, xPrecision, yPrecision,
                deviceId, edgeFlags, source, flags);

        MotionEvent up = MotionEvent.obtain(downTime, eventTime,
                MotionEvent.ACTION_UP, 1, properties, pointerCoords, metaState, 0, xPrecision, yPrecision,
                deviceId, edgeFlags, source, flags);

        // Down must go before up for the pair to be read as a tap.
        dispatchTouchEvent(down);
        dispatchTouchEvent(up);
    }

    /**
     * Same as start2 with an empty subtitle.
     */
    public static void start3(Context context, String title, String url) {
        ActivityWebview.start2(context, title, "", url);
    }

    /**
     * The extra keys "title", "subtitle" and "url" must match the ones read back in onCreate.
     */
    public static void start2(Context context, String title, String subtitle, String url) {
        ApplicationBase.getInstance();
        ApplicationBase.setDebugEnabled(true);
        Intent intent = new Intent(context, ActivityWebview.class);
        intent.putExtra("title", title);
        intent.putExtra("subtitle", subtitle);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * Turned off while the overlay is open so the web view does not hold key focus, and back on
     * when it closes.
     */
    private void setWebFocusable(boolean v) {
        webView.setFocusableInTouchMode(v);
        webView.setFocusable(v);
    }

    /**
     * Case-insensitive match against the configured exclusion list. A null mimetype matches no
     * entry, because equalsIgnoreCase(null) returns false.
     */
    private boolean isBlockedFileType(String mimetype) {
        String[] blocked = PlayerFeatures.getExcludedWebBrowserMimeTypes();
        for (String item : blocked) {
            if (item.equalsIgnoreCase(mimetype)) return true;
        }
        return false;
    }

    /**
     * Cancels any running pointer animation and pulls the pointer back inside the web view. Like
     * the update listener, it fixes at most one edge per call and looks at Y only when X is in
     * range.
     */
    private void clampPointer() {
        this.pointerView.animate().cancel();
        this.isPointerAnimating = false;
        if (this.pointerView.getX() < 0) {
            this.pointerView.setX(0);
        } else if (this.pointerView.getX() > this.webView.getWidth()) {
            this.pointerView.setX(this.webView.getWidth() - this.pointerView.getWidth());
        } else {
            if (this.pointerView.getY() < 0) {
                this.pointerView.setY(0);
            } else if (this.pointerView.getY() > this.webView.getHeight()) {
                this.pointerView.setY(this.webView.getHeight() - this.pointerView.getHeight());
            }
        }
    }

    private boolean isGone() {
        return this.isFinishing() || this.isDestroyed();
    }

    private boolean isActive() {
        return !this.isFinishing() && !this.isDestroyed();
    }

    private boolean hasControls() {
        return controlsFragment != null;
    }

    /**
     * Creates the fragment and sets its listener before adding it, because the fragment's onCreate
     * builds its actions from that listener. commitAllowingStateLoss lets this run even after
     * instance state was saved. The web view then loses focusability so keys go to the overlay.
     */
    private void showControls() {
        if (isGone()) return;
        if (controlsFragment == null) {
            controlsFragment = new PlayerControlsFragment();
            controlsFragment.setListener(controlsListener);
        }
        FragmentManager fm = this.getSupportFragmentManager();
        if (fm != null) {
            fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(R.id.frame_container, controlsFragment).commitAllowingStateLoss();
        }
        setWebFocusable(false);
    }

    /**
     * Nulls the fragment after removal, so the next showControls builds a new one that reads the
     * current back/forward availability. Focusability is restored even when no overlay was open.
     */
    public void hideControls() {
        FragmentManager fm = this.getSupportFragmentManager();
        if (fm != null) {
            if (controlsFragment != null) {
                fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(controlsFragment).commitAllowingStateLoss();
                controlsFragment = null;
            }
        }
        setWebFocusable(true);
    }

    /**
     * clampPointer cancels any running animation first, so the animation cannot overwrite the new
     * position on its next frame.
     */
    public void movePointerX(float newPosition) {
        clampPointer();
        pointerView.setX(newPosition);
    }

    public void movePointerY(float newPosition) {
        clampPointer();
        pointerView.setY(newPosition);
    }

    /**
     * Key path used when useTvKeys is false. While the overlay is open, back hides it and every
     * other key goes to default dispatch. Otherwise, a key up ends any pointer animation, so the
     * pointer moves only while a direction key is held. Key downs start animations or scroll, and
     * consumed keys return true.
     */
    public boolean dispatchLegacyKey(KeyEvent event) {
        boolean keyUp = event.getAction() == KeyEvent.ACTION_UP;
        boolean keyDown = event.getAction() == KeyEvent.ACTION_DOWN;

        if (hasControls()) {
            if (DeviceInfo.isBackKey(event.getKeyCode())) {
                if (keyUp) return true;
                if (keyDown) {
                    hideControls();
                    return true;
                }
            }
            return super.dispatchKeyEvent(event);
        }

        if (keyUp) {
            if (this.isPointerAnimating) {
                this.clampPointer();
            }
        } else if (keyDown) {
            final int repeat = event.getRepeatCount();
            final float webViewHeight = webView.getHeight();
            final float webViewWidth = webView.getWidth();

            switch (event.getKeyCode()) {
                // Back with a repeat count above 1 (key held) finishes the activity; any other
                // back press opens the overlay.
                case KeyEvent.KEYCODE_BACK:
                    if (repeat > 1) {
                        finish();
                        return true;
                    }
                    showControls();
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // When the pointer is more than 10 px below the top, it animates to y = 0 with
                    // duration proportional to the distance. For example, y = 540 in a 1080-high
                    // view gives 540/1080 × 1500 = 750 ms. At the edge, the page is scrolled up 70
                    // px instead and the pointer is pinned to the top.
                    if ((this.pointerView.getY() - 10f) > 0) {
                        if (!this.isPointerAnimating) {
                            float speed = this.pointerView.getY() / webViewHeight;
                            this.pointerView.animate().y(0).setDuration((long) (speed * 1500)).setInterpolator(animInterpolator).setListener(pointerAnimatorListener).start();
                        }
                    } else {
                        if (webView.canScrollVertically(-1)) {
                            webView.scrollBy(0, -70);
                        }
                        movePointerY(0);
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // The right edge is tested with the pointer's own width added. The duration is
                    // (1 − x/width) × 1500 × animDurationScale; for example, x = 480 of 1920 with
                    // a scale of 1.5 gives 0.75 × 1500 × 1.5 = 1687 ms.
                    if ((this.pointerView.getX() + 10f + this.pointerView.getWidth()) < webViewWidth) {
                        if (!this.isPointerAnimating) {
                            float speed = ((1f - this.pointerView.getX() / webViewWidth));
                            this.pointerView.animate().x(webViewWidth - this.pointerView.getWidth()).setDuration((long) (speed * 1500 * this.animDurationScale)).setInterpolator(animInterpolator).setListener(pointerAnimatorListener).start();
                        }
                    } else {
                        if (webView.canScrollHorizontally(1)) {
                            webView.scrollBy(70, 0);
                        }
                        movePointerX(webViewWidth - this.pointerView.getWidth());
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Mirrors the up case toward the bottom edge, without the width-to-height
                    // scaling that horizontal moves use.
                    if ((this.pointerView.getY() + 10f + this.pointerView.getHeight()) < webViewHeight) {
                        if (!this.isPointerAnimating) {
                            float speed = ((1f - this.pointerView.getY() / webViewHeight));
                            this.pointerView.animate().y(webViewHeight - this.pointerView.getHeight()).setDuration((long) (speed * 1500)).setInterpolator(animInterpolator).setListener(pointerAnimatorListener).start();
                        }
                    } else {
                        if (webView.canScrollVertically(1)) {
                            webView.scrollBy(0, 70);
                        }
                        movePointerY(webViewHeight - this.pointerView.getHeight());
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Mirrors the right case toward x = 0.
                    if ((this.pointerView.getX() - 10f) > 0) {
                        if (!this.isPointerAnimating) {
                            float speed = this.pointerView.getX() / webViewWidth;
                            this.pointerView.animate().x(0).setDuration((long) (speed * 1500 * this.animDurationScale)).setInterpolator(animInterpolator).setListener(pointerAnimatorListener).start();
                        }
                    } else {
                        if (webView.canScrollHorizontally(-1)) {
                            webView.scrollBy(-70, 0);
                        }
                        movePointerX(0);
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER: {
                    int[] location = new int[2];
                    this.pointerView.getLocationOnScreen(location);
                    // Taps the pointer's centre in screen coordinates, using integer halves of its
                    // size. A 21×21 pointer at (100, 200) taps (110, 210).
                    tapAt(location[0] + (this.pointerView.getWidth() / 2), location[1] + (this.pointerView.getHeight() / 2));
                    return true;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * TV key path, chosen on KitKat and later. It differs from the legacy path in three ways: B
     * and Escape also act as back, Enter also taps, and moves animate toward a point a full
     * web-view size beyond the pointer at a fixed 1100 ms (horizontal moves scaled by
     * animDurationScale). pointerUpdateListener stops the pointer at the edge, and a key up stops
     * it earlier.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public boolean dispatchTvKey(KeyEvent event) {
        boolean keyUp = event.getAction() == KeyEvent.ACTION_UP;
        boolean keyDown = event.getAction() == KeyEvent.ACTION_DOWN;

        if (hasControls()) {
            if (DeviceInfo.isBackKey(event.getKeyCode())) {
                if (keyUp) return true;
                if (keyDown) {
                    hideControls();
                    return true;
                }
            }
            return super.dispatchKeyEvent(event);
        }

        if (keyUp) {
            if (this.isPointerAnimating) this.clampPointer();
        } else if (keyDown) {
            final int repeat = event.getRepeatCount();
            final float webViewHeight = webView.getHeight();
            final float webViewWidth = webView.getWidth();

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_B:
                case KeyEvent.KEYCODE_ESCAPE:
                    if (repeat > 1) {
                        finish();
                        return true;
                    }
                    showControls();
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if ((this.pointerView.getY() - 10f) > 0) {
                        if (!this.isPointerAnimating) {
                            // For example, y = 300 in a 1080-high view targets −780. The pointer
                            // crosses 0 partway through, and the update listener cancels the
                            // animation and pins it at the top.
                            this.pointerView.animate().y(this.pointerView.getY() - webViewHeight).setDuration(1100).setInterpolator(animInterpolator).setListener(pointerAnimatorListener).setUpdateListener(pointerUpdateListener).start();
                        }
                    } else {
                        if (webView.canScrollVertically(-1)) {
                            webView.scrollBy(0, -70);
                        }
                        movePointerY(0);
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if ((this.pointerView.getX() + 10f + this.pointerView.getWidth()) < webViewWidth) {
                        if (!this.isPointerAnimating) {
                            // The target lies past the right edge, so the speed is constant and
                            // the animation is always cut off by the update listener or by key up.
                            this.pointerView.animate().x(this.pointerView.getX() + webViewWidth).setDuration((long) (this.animDurationScale * 1100)).setInterpolator(animInterpolator).setListener(pointerAnimatorListener).setUpdateListener(pointerUpdateListener).start();
                        }
                    } else {
                        if (webView.canScrollHorizontally(1)) {
                            webView.scrollBy(70, 0);
                        }
                        movePointerX(webViewWidth - this.pointerView.getWidth());
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if ((this.pointerView.getY() + 10f + this.pointerView.getHeight()) < webViewHeight) {
                        if (!this.isPointerAnimating) {
                            this.pointerView.animate().y(this.pointerView.getY() + webViewHeight).setDuration(1100).setInterpolator(animInterpolator).setListener(pointerAnimatorListener).setUpdateListener(pointerUpdateListener).start();
                        }
                    } else {
                        if (webView.canScrollVertically(1)) {
                            webView.scrollBy(0, 70);
                        }
                        movePointerY(webViewHeight - this.pointerView.getHeight());
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if ((this.pointerView.getX() - 10f) > 0) {
                        if (!this.isPointerAnimating) {
                            this.pointerView.animate().x(this.pointerView.getX() - webViewWidth).setDuration((long) (this.animDurationScale * 1100)).setInterpolator(animInterpolator).setListener(pointerAnimatorListener).setUpdateListener(pointerUpdateListener).start();
                        }
                    } else {
                        if (webView.canScrollHorizontally(-1)) {
                            webView.scrollBy(-70, 0);
                        }
                        movePointerX(0);
                    }
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER: {
                    int[] location = new int[2];
                    this.pointerView.getLocationOnScreen(location);
                    tapAt(location[0] + (this.pointerView.getWidth() / 2), location[1] + (this.pointerView.getHeight() / 2));
                    return true;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event passes through here, including the ones meant for the overlay.
        if (this.useTvKeys) {
            return dispatchTvKey(event);
        }
        return dispatchLegacyKey(event);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    public void onCreate(Bundle savedInstanceState) {
        // Theme and locale are applied before super.onCreate so the inflated views pick them up.
        setTheme(ThemeUtils.getCurrentThemeStyle());
        LocaleWrapper.apply(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);
        // API 19 and later use the TV key path with an accelerating pointer; older versions use
        // the legacy path with constant speed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.useTvKeys = true;
            this.animInterpolator = new AccelerateInterpolator(1.0f);
        } else {
            this.useTvKeys = false;
            this.animInterpolator = new LinearInterpolator();
        }

        this.pageTitle = getIntent().getStringExtra("title");
        this.pageSubtitle = getIntent().getStringExtra("subtitle");
        this.pageUrl = getIntent().getStringExtra("url");

        TextView titleHeader = (TextView) findViewById(R.id.title);
        ViewUtils.applyFont(titleHeader);
        titleHeader.setText(this.pageTitle);

        TextView subtitleHeader = (TextView) findViewById(R.id.subtitle);
        subtitleHeader.setText(this.pageSubtitle);

        this.progressBar = (ProgressBar) findViewById(R.id.progress);
        // Hidden until onPageStarted shows it, and hidden again in onPageFinished.
        this.progressBar.setVisibility(View.GONE);
        this.pointerView = findViewById(R.id.pointer);
        // The pointer must never take focus, or D-pad keys would move focus onto it instead of
        // reaching dispatchKeyEvent's pointer logic.
        this.pointerView.setFocusableInTouchMode(false);
        this.pointerView.setFocusable(false);
        this.webView = (WebView) findViewById(R.id.web_view);
        this.webView.getSettings().setJavaScriptEnabled(true);
        // The device information map is sent as extra HTTP request headers on this first load.
        this.webView.loadUrl(this.pageUrl, DeviceInfo.getDeviceInfoMap(this));
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }
        });
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });
        final ActivityWebview webActivity = this;
        // A download proceeds only when downloads are enabled and the MIME type is not excluded.
        // In that case it requests storage permission, shows the URL in a toast and queues the
        // file. Otherwise a "forbidden" error toast is shown.
        this.webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimetype, long contentLength) {
                if (PlayerFeatures.isDownloadEnabled() && !isBlockedFileType(mimetype)) {
                    StorageFiles.requestStoragePermission(webActivity, 0);
                    ToastUtils.postWarning(webActivity, String.format(webActivity.getString(R.string.toast_file_download_start), url));
                    DownloadFileWork.enqueue4(url);
                } else {
                    ToastUtils.showErrorRes(webActivity, R.string.toast_webbrowser_forbidden_download);
                }
            }
        });
        // Screen width over screen height, used only to lengthen horizontal pointer animations.
        this.animDurationScale = (float) (DeviceInfo.getScreenWidth() / DeviceInfo.getScreenHeight());
        this.webView.getSettings().setUserAgentString(SettingsPrefs.getWebBrowserUserAgentOrDefault2(this));
    }
}
