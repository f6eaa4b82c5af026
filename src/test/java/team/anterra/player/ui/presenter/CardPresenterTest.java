/*
 * Checks what CardPresenter's cards show, both inside a running ActivityMain and on a bare
 * activity. setUp starts a MockWebServer and stores its URLs as a user playlist and as two JSON
 * sources in ChannelDatabase, so the menu loads from this server. It also installs a launchable
 * app in the shadow package manager. The first test opens the menu, selects pages by header id,
 * screenshots each one and looks for expected texts. The second test binds one channel card twice
 * in a row and reads back its views.
 */
package team.anterra.player.ui.presenter;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.util.Scanner;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import team.anterra.player.ActivityMain;
import team.anterra.player.ActivityMainTest;
import team.anterra.player.ChannelDatabase;
import team.anterra.player.browse.MainBrowseFragment;
import team.anterra.player.cards.ChannelCard2;
import team.anterra.player.cards.ChannelItem;
import team.anterra.player.settings.Channel;
import team.anterra.player.settings.ChannelInfo;
import team.anterra.player.settings.ProgramItem;
import team.halva.android.stb.home.tvplayerplus.release.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cards of the main menu's rows: apps (installed and of an app source), deals, settings and
 * system; and a channel card of the channel grid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class CardPresenterTest {

    /**
     * Created fresh in each setUp and shut down in tearDown; the dispatcher also reads it to build
     * the download URL inside the apps JSON.
     */
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        // Runs first in setUp, before the database rows, the playlist and the installed package
        // are added.
        ActivityMainTest.startHost();
        InputStream in = getClass().getResourceAsStream("/three_channels.m3u");
        // With the "\\A" delimiter the scanner's single token is the whole stream, so the full
        // playlist file is read once here and captured by the dispatcher.
        final String playlist = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Requests are told apart only by exact path; the apps body points its one card's
                // download URL back at this same server.
                if (request.getPath().equals("/apps.json")) {
                    return new MockResponse().setBody("{'block_technical':{},'block_main':{'app-source_title':'Store',"
                            + "'app-source_cards':[{'app-card_title':'Radio','app-card_package_name':'com.example.radio',"
                            + "'app-card_download_url':'" + server.url("/radio.apk") + "'}]}}");
                }
                if (request.getPath().equals("/deals.json")) {
                    return new MockResponse().setBody("{'block_technical':{},'block_main':{'page-source_title':'Offers',"
                            + "'page-source_cards':[{'page-card_title':'Autumn offer'}]}}");
                }
                // Every other path, including /playlist.m3u and the /radio.apk download URL above,
                // gets the playlist text.
                return new MockResponse().setBody(playlist);
            }
        });
        server.start();
        ActivityMainTest.addUserPlaylist(server.url("/playlist.m3u").toString());
        // The two sources get ids 2 and 3 and the type codes "AU" and "D"; addSource stores each
        // code as both name and type.
        addSource(2, "AU", server.url("/apps.json").toString());
        addSource(3, "D", server.url("/deals.json").toString());

        // an installed app with a launcher activity
        PackageInfo info = new PackageInfo();
        // The label the apps page is expected to show comes from applicationInfo.name, "Weather",
        // not from the package name.
        info.packageName = "com.example.weather";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.name = "Weather";
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity is registered first, and the MAIN/LAUNCHER filter is then attached to that
        // component, which makes the package a launchable app.
        packages.addActivityIfNotPresent(main);
        packages.addIntentFilterForActivity(main, launcher);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Inserts one "sources" row that is enabled and in use, with typeapi "json", into the app's
     * own database through ChannelDatabase's singleton.
     */
    private static void addSource(int id, String type, String url) {
        ContentValues cv = new ContentValues();
        cv.put("name", type);
        cv.put("url", url);
        cv.put("typeapi", "json");
        cv.put("enable", 1);
        cv.put("type", type);
        cv.put("id_source", id);
        cv.put("isuse", 1);
        ChannelDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("sources", null, cv);
    }

    /**
     * Depth-first search: each fragment is checked, then its child fragments, so a
     * MainBrowseFragment nested in a host fragment is still found; returns null when the tree has
     * none.
     */
    private static MainBrowseFragment browse(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof MainBrowseFragment) {
                return (MainBrowseFragment) f;
            }
            MainBrowseFragment found = browse(f.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Selects the menu's header with the id and lets its page show. */
    private static void select(ActivityController<ActivityMain> controller, long headerId) throws Exception {
        MainBrowseFragment browse = browse(controller.get().getSupportFragmentManager());
        ObjectAdapter rows = browse.getAdapter();
        // Rows without a header are skipped. If no header has the id, nothing is selected and the
        // method only waits; if several match, the last one stays selected.
        for (int i = 0; i < rows.size(); i++) {
            if (((Row) rows.get(i)).getHeaderItem() != null && ((Row) rows.get(i)).getHeaderItem().getId() == headerId) {
                browse.setSelectedPosition(i);
            }
        }
        // 1500 ms gives the chosen page time to load its rows before the caller reads the screen.
        ActivityMainTest.waitFor(controller, 1500);
    }

    @Test
    public void theMenuRowsShowTheirCards() throws Exception {
        // setup() takes the activity through create, start and resume; the 8000 ms wait then lets
        // the menu open and fetch its sources.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        // a first start opens the menu by itself
        ActivityMainTest.waitFor(controller, 8000);
        View content = controller.get().findViewById(android.R.id.content);

        // Header 11 is the apps page: "Weather" comes from the installed package, and "Store" and
        // "Radio" are the source title and card title served as apps.json.
        select(controller, 11);
        ActivityMainTest.screenshot(controller.get(), "rows_apps");
        assertTrue(ActivityMainTest.hasText(content, "Weather"));
        assertTrue(ActivityMainTest.hasText(content, "Store"));
        assertTrue(ActivityMainTest.hasText(content, "Radio"));

        // Header 14 shows the deals source: "Offers" is its title and "Autumn offer" its single
        // card from deals.json.
        select(controller, 14);
        ActivityMainTest.screenshot(controller.get(), "rows_deals");
        assertTrue(ActivityMainTest.hasText(content, "Offers"));
        assertTrue(ActivityMainTest.hasText(content, "Autumn offer"));

        // Header 10 is checked only for a "Sources" entry, and header 12 below only for "Exit".
        select(controller, 10);
        ActivityMainTest.screenshot(controller.get(), "rows_settings");
        assertTrue(ActivityMainTest.hasText(content, "Sources"));

        select(controller, 12);
        ActivityMainTest.screenshot(controller.get(), "rows_system");
        assertTrue(ActivityMainTest.hasText(content, "Exit"));
    }

    private static ChannelItem channel(long id, String number, String name) {
        Channel channel = new Channel(1, "");
        channel.setId(id);
        channel.setChannelNumber(number);
        channel.setName(name);
        channel.addProgram(new ChannelInfo("http://127.0.0.1/stream/" + id + ".ts"));
        return new ChannelItem(new ProgramItem(channel));
    }

    /** A grid card reused for another channel before its bind ran shows the last channel, without EPG. */
    @Test
    public void aChannelCardShowsTheLastBoundChannel() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ChannelItem first = channel(1, "1", "News One");
        ChannelItem second = channel(2, "2", "News Two");
        // The presenter is picked by the item's kind, and the created view is asserted to be a
        // ChannelCard2.
        Presenter presenter = new CardPresenter(activity).getPresenter(first);
        Presenter.ViewHolder holder = presenter.onCreateViewHolder(new FrameLayout(activity));
        assertTrue(holder.view instanceof ChannelCard2);

        presenter.onBindViewHolder(holder, first);
        // The second bind comes right after the first, before the main looper runs, so any work
        // the first bind posted is still queued when idleMainLooper drains both.
        presenter.onBindViewHolder(holder, second);
        ShadowLooper.idleMainLooper();
        assertEquals("2", ((TextView) holder.view.findViewById(R.id.channel_number)).getText().toString());
        assertEquals("News Two", ((TextView) holder.view.findViewById(R.id.channel_name)).getText().toString());
        // No guide data exists for these channels, so the EPG container is expected to be GONE
        // after the second bind.
        assertEquals(View.GONE, holder.view.findViewById(R.id.epg_container).getVisibility());
    }
}
