/*
 * Robolectric tests that start ActivityMain on a landscape television configuration against a
 * MockWebServer serving a playlist, plus static helpers that the other test classes also call.
 * startHost resets the singletons and both databases and gives the device a home launcher and an
 * id; addUserPlaylist then inserts a playlist source row, so startHost must run before it.
 * waitFor, frames, waitForText and waitForGuide pump the main looper while real time passes,
 * letting background loads post their results, and screenshot renders the window to a PNG under
 * target.
 */
package team.anterra.player;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import io.requery.android.database.sqlite.SQLiteDatabase;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import team.anterra.player.applications.sync.InstalledAppsLiveData;
import team.anterra.player.channel.PlaylistManager;
import team.anterra.player.epg.EpgDatabase;
import team.anterra.player.ui.activities.ActivityGuidestepModes;
import team.halva.android.stb.home.tvplayerplus.release.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode lets screenshot draw the view tree into real bitmap pixels; the qualifiers
 * give a 960 by 540 dp landscape television screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ActivityMainTest {

    /**
     * Started in setUp and shut down in tearDown for each test.
     */
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        // startHost runs first because it deletes every row of the sources table, which would
        // remove the playlist row added below.
        startHost();
        server = new MockWebServer();
        InputStream in = getClass().getResourceAsStream("/three_channels.m3u");
        // The \A delimiter makes next() return the whole resource as one token.
        String playlist = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        // A single response is queued; the first test asserts that exactly one request reaches the
        // server, and the guide test replaces this queue with a dispatcher.
        server.enqueue(new MockResponse().setBody(playlist));
        server.start();
        addUserPlaylist(server.url("/playlist.m3u").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The host's part: WorkManager's initialisation, a home launcher and a device id, as a device
     * has them.
     */
    public static void startHost() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Setting up the androidx startup provider runs the app's registered initializers,
        // WorkManager among them, as installing the app would.
        Robolectric.setupContentProvider(InitializationProvider.class,
                "team.halva.android.stb.home.tvplayerplus.release.androidx-startup");
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.android.launcher";
        home.activityInfo.name = "Launcher";
        // Registering a resolve for the HOME intent makes the package manager report a home
        // launcher.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, home);
        // the database helpers and the playlist are singletons that outlive a test
        PlaylistManager.release();
        // so is the in-memory request for a refresh
        SettingsPrefs.clearRefreshRequest();
        // Every listed table is emptied, so each test starts with no sources, channels or guide
        // data, whatever an earlier test in the same process left behind.
        SQLiteDatabase db = ChannelDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (String table : new String[]{"sources", "channels", "streams", "channels_multidata", "virtual_playlist", "epg_channels"}) {
            db.execSQL("DELETE FROM " + table);
        }
        db = EpgDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (String table : new String[]{"epgsources", "channels", "programs", "multidata", "crosschannels"}) {
            db.execSQL("DELETE FROM " + table);
        }
        // so is the list of installed apps: a new process loads the packages it finds
        try {
            // Nulling the static instance field by reflection drops the list built by an earlier
            // test.
            Field apps = InstalledAppsLiveData.class.getDeclaredField("instance");
            apps.setAccessible(true);
            apps.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the setup instead of letting the test run on
            // stale state.
            throw new RuntimeException(e);
        }
    }

    public static void addUserPlaylist(String url) {
        addUserPlaylist(url, 1);
    }

    /**
     * Inserts an enabled, visible m3u playlist source of type P; its priority is 1000 plus the id,
     * so id 1 gets 1001.
     */
    public static void addUserPlaylist(String url, int id) {
        SQLiteDatabase db = ChannelDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name", "Local");
        cv.put("url", url);
        cv.put("typeapi", "m3u");
        cv.put("enable", 1);
        cv.put("type", "P");
        cv.put("id_source", id);
        cv.put("visible", 1);
        cv.put("priority", 1000 + id);
        db.insert("sources", null, cv);
    }

    /**
     * Runs in wall-clock time: every 50 ms it runs whatever is due on the main looper, so results
     * posted back by background threads get handled. 6000 ms is about 120 rounds; controller
     * itself is not used.
     */
    public static void waitFor(ActivityController<?> controller, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    // the background threads' work, then frames of about two thirds of a second
    private static void frames(ActivityController<?> controller) throws InterruptedException {
        // The 300 ms of real time lets background work finish; then 40 steps of 16 ms advance the
        // main looper clock by 640 ms, which is what runs frames and delayed posts while the
        // choreographer is paused.
        waitFor(controller, 300);
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    /** Waits up to 10 s, without moving the clock, for a text that a background load sets. */
    public static void waitForText(ActivityController<?> controller, View view, String text) throws InterruptedException {
        // Stops as soon as the text appears; otherwise it gives up after 100 rounds of 100 ms
        // without failing, leaving the caller's assertions to report the miss.
        for (int i = 0; i < 100 && !hasText(view, text); i++) {
            waitFor(controller, 100);
        }
    }

    public static void screenshot(android.app.Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the activity must have been laid
        // out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Files go to target under the working directory, which is created if missing; a
        // screenshot with the same name is overwritten.
        new File("target").mkdirs();
        FileOutputStream out = new FileOutputStream("target/" + name + ".png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void aFirstStartLoadsThePlaylistAndShowsItsGroups() throws Exception {
        // no last channel: the channel list opens by itself
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain activity = controller.get();
        // Six seconds of real time let the playlist download, parse and show its groups.
        waitFor(controller, 6000);
        // The queued playlist is fetched exactly once.
        assertEquals(1, server.getRequestCount());
        screenshot(activity, "main");
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(hasText(content, "News"));
        assertTrue(hasText(content, "Sport"));
        assertTrue(hasText(content, "News One"));
        assertTrue(hasText(content, "News Two"));
        controller.pause().stop().destroy();
    }

    @Test
    public void aStayAwakeStartOnEthernetWithoutWifiShowsTheEthernetLoadingScreen() throws Exception {
        // a plugged-in box kept awake shows the loading screen first; it has Ethernet and no Wi-Fi
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.STAY_ON_WHILE_PLUGGED_IN, 1);
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        // Removing the Wi-Fi info and adding a connected Ethernet info gives the Ethernet-only
        // state this test needs.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, true));
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        // Only 300 ms pass, so the loading screen is still up when its title is read.
        waitFor(controller, 300);
        TextView title = controller.get().findViewById(R.id.title);
        assertEquals(0xff808080, title.getCurrentTextColor());
        controller.pause().stop().destroy();
    }

    @Test
    public void backOpensTheControlsWithTheChannelAndItsProgramme() throws Exception {
        // The playlist has one channel and points url-tvg at the mock server's guide path.
        final String playlist = "#EXTM3U url-tvg=\"" + server.url("/guide.xml") + "\"\n"
                + "#EXTINF:-1 tvg-id=\"news1\" group-title=\"News\",News One\nhttp://127.0.0.1/stream/news1.ts\n";
        // XMLTV-style times with a zone offset; the programme runs from 1800000 ms (30 minutes)
        // before now to 30 minutes after, so it is current throughout the test.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMddHHmmss Z", java.util.Locale.US);
        long now = System.currentTimeMillis();
        final String guide = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n"
                + "<channel id=\"news1\"><display-name>News One</display-name></channel>\n"
                + "<programme start=\"" + format.format(now - 1800000) + "\" stop=\"" + format.format(now + 1800000)
                + "\" channel=\"news1\"><title>Morning Report</title></programme>\n</tv>\n";
        // The dispatcher replaces the queued response: paths starting with /guide get the guide
        // and every other path gets the playlist, so repeated requests are all answered.
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest request) {
                return new MockResponse().setBody(request.getPath().startsWith("/guide") ? guide : playlist);
            }
        });
        // Storing last_channel makes the activity start playing that channel instead of opening
        // the channel list; commit writes it synchronously before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("last_channel", "1").commit();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain activity = controller.get();
        waitFor(controller, 6000);
        // Playback started on the stream of the playlist's only channel.
        assertEquals("http://127.0.0.1/stream/news1.ts", activity.getStreamInfo().url);
        waitForGuide(controller);

        // from here frames run only as the test moves the clock: the controls hide after 3 s of play
        ShadowChoreographer.setPaused(true);
        // Back is sent as a full press, down then up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        frames(controller);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // the controls load their programme in the background, after a 200 ms delay the frames pass
        waitForText(controller, content, "Morning Report");
        screenshot(activity, "controls");
        assertTrue(hasText(content, "News One"));
        assertTrue(hasText(content, "Morning Report"));

        // the stream info button opens its option step, which returns to the controls
        java.util.ArrayList<View> buttons = new java.util.ArrayList<>();
        // The button is matched by its content description rather than by visible text.
        content.findViewsWithText(buttons, "Stream info", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        buttons.get(0).performClick();
        // The click only records the started intent; the test builds the option step itself from
        // that intent, since Robolectric does not launch it.
        org.robolectric.shadows.ShadowActivity.IntentForResult step = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ActivityGuidestepModes.class.getName(), step.intent.getComponent().getClassName());
        // The main activity is paused while the step is in front, as on a device.
        controller.pause();
        ActivityController<ActivityGuidestepModes> modes = Robolectric.buildActivity(ActivityGuidestepModes.class, step.intent).setup();
        frames(modes);
        // Left on the step finishes it and sets a result code.
        modes.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(modes.get().isFinishing());
        // The step's result code goes back to the main activity, as the system would deliver it on
        // return.
        shadowOf(activity).receiveResult(step.intent, shadowOf(modes.get()).getResultCode(), null);
        controller.resume();
        frames(controller);
        // The controls reload their programme after returning, so the text is awaited again.
        waitForText(controller, content, "Morning Report");
        screenshot(activity, "controls_back");
        assertTrue(hasText(content, "News One"));
        assertTrue(hasText(content, "Morning Report"));
        controller.pause().stop().destroy();
    }

    /** The guide loads in the background, and a slower machine takes longer: waits up to 30 s for its programmes. */
    public static void waitForGuide(ActivityController<?> controller) throws InterruptedException {
        // 60 rounds of 500 ms give the 30-second limit; it returns as soon as the programs table
        // has any row, and returns without failing when none appears.
        for (int i = 0; i < 60; i++) {
            android.database.Cursor cursor = EpgDatabase.getInstance(RuntimeEnvironment.getApplication())
                    .getReadableDatabase().rawQuery("SELECT _id FROM programs", null);
            int count = cursor.getCount();
            cursor.close();
            if (count > 0) {
                return;
            }
            waitFor(controller, 500);
        }
    }

    /**
     * Depth-first search for a TextView whose whole text equals text; partial matches do not
     * count.
     */
    public static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
