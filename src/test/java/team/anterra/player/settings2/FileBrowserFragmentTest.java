/*
 * Walks the playlist source settings into the file browser, over a Playlists folder made on the
 * first storage directory that holds an m3u playlist and a text note. setUp creates the files and
 * clicks through to the browser, so each test starts at the storage list. step and click settle
 * the main looper around every click. entry finds a listed item by the start of its description,
 * which lets the tests check both what is shown and what is filtered out.
 */
package team.anterra.player.settings2;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

import team.anterra.player.ActivityMainTest;
import team.anterra.player.ui.activities.ActivitySettingsSources;
import team.anterra.player.util.ChannelControlListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class FileBrowserFragmentTest {

    private FragmentActivity activity;
    /**
     * The Playlists folder on the first storage directory. The second test adds a file to it after
     * setUp and before the folder is opened.
     */
    private File folder;

    @Before
    public void setUp() throws Exception {
        ActivityMainTest.startHost();
        activity = Robolectric.buildActivity(ActivitySettingsSources.class).setup().get();
        // a folder with a playlist and a note on the device's storage
        folder = new File(ChannelControlListener.getStorageDirs(activity).get(0), "Playlists");
        // The return value of mkdirs is ignored, so a folder that already exists is reused and its
        // files are overwritten below.
        folder.mkdirs();
        write(new File(folder, "tv.m3u"), "#EXTM3U\n#EXTINF:-1,News One\nhttp://localhost/news1.ts\n");
        write(new File(folder, "notes.txt"), "not a playlist");

        // Settings > Sources > Playlists > add > select file
        click(1);
        click(2147483646L);
        click(11);
    }

    /**
     * FileWriter uses the platform default charset; all text written here is ASCII.
     */
    static void write(File file, String text) throws Exception {
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
    }

    private GuidedStepSupportFragment step() {
        ShadowLooper.idleMainLooper();
        return GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());
    }

    private void click(long id) {
        GuidedStepSupportFragment step = step();
        step.onGuidedActionClicked(step.findActionById(id));
        ShadowLooper.idleMainLooper();
    }

    /**
     * String.valueOf turns a null description into the text null instead of throwing. Matching is
     * by prefix, so the first item whose description starts with name wins, and null means none
     * does.
     */
    private GuidedAction entry(String name) {
        for (GuidedAction action : step().getActions()) {
            if (String.valueOf(action.getDescription()).startsWith(name)) {
                return action;
            }
        }
        return null;
    }

    @Test
    public void listsTheFolderAndPicksThePlaylistForTheNewSource() throws Exception {
        assertTrue(step() instanceof FileBrowserFragment);
        // the storage root is offered; inside it the folder made above
        click(step().getActions().get(0).getId());
        click(entry("Playlists").getId());
        ActivityMainTest.screenshot(activity, "filebrowser");
        // only the playlist passes the m3u|m3u8 filter
        assertNull(entry("notes.txt"));

        click(entry("tv.m3u").getId());
        GuidedStepSupportFragment source = step();
        assertTrue(source instanceof SourcesFragment.PlaylistSourceFragment);
        // The chosen file's full path becomes the description of action 2 in the new source step.
        assertEquals(new File(folder, "tv.m3u").getPath(), source.findActionById(2).getDescription().toString());
    }

    @Test
    public void aQuotedFileNameIsRefusedAndUpFromTheStorageRootGoesBackToTheStorageList() throws Exception {
        // It is written after setUp, yet it is listed, because the folder is read when it is
        // opened below.
        write(new File(folder, "it's.m3u"), "#EXTM3U\n");
        // Size of the storage list, compared again after going back up twice.
        int storages = step().getActions().size();
        click(step().getActions().get(0).getId());
        click(entry("Playlists").getId());
        click(entry("it's.m3u").getId());
        // A name with an apostrophe is refused: the browser stays open and a toast gives the
        // reason.
        assertTrue(step() instanceof FileBrowserFragment);
        assertEquals("Not a valid URL or file", ShadowToast.getTextOfLatestToast());

        // The first Up leaves Playlists for the storage root; the second leaves the root for the
        // storage list, where Playlists is no longer listed.
        click(entry("Up").getId());
        click(entry("Up").getId());
        assertEquals(storages, step().getActions().size());
        assertNull(entry("Playlists"));
    }
}
