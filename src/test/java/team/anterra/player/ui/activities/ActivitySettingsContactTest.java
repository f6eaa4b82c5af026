package team.anterra.player.ui.activities;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import okhttp3.mockwebserver.MockWebServer;
import team.anterra.player.ActivityMain;
import team.anterra.player.ActivityMainTest;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.branding.BrandingLiveData;
import team.halva.android.stb.home.tvplayerplus.release.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ActivitySettingsContactTest {

    @Before
    public void setUp() {
        ActivityMainTest.startHost();
    }

    @Test
    public void theContactOrbShowsTheLoadedBrandAndContacts() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        ActivitySettingsTest.serve(server, "/contacts.txt", server.url("/contacts.json").toString(), "/contacts.json",
                "{\"block_technical\":{},\"block_main\":{\"contact-source_brandname_contactscreen_title\":\"Local TV\"},"
                + "\"contact-source_items\":["
                + "{\"contact-item_title\":\"Support\",\"contact-item_content_description\":\"+1 555 0100\"},"
                + "{\"contact-item_title\":\"Site\",\"contact-item_content_description\":\"tv.example\"}]}");
        SettingsPrefs.putString2(RuntimeEnvironment.getApplication(), "ads_url", server.url("/contacts.txt").toString());
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        // the main screen's loading starts the branding work; OK opens the channel browser
        ViewGroup content = main.findViewById(android.R.id.content);
        for (int i = 0; i < 60 && (!ActivityMainTest.hasText(content, "News One") || BrandingLiveData.getInstance().getValue() == null
                || BrandingLiveData.getInstance().getValue().items == null); i++) {
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
            ActivityMainTest.waitFor(controller, 500);
        }
        main.findViewById(R.id.orb).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ActivitySettingsContact.class.getName(), intent.getComponent().getClassName());
        FragmentActivity screen = ActivitySettingsTest.start(ActivitySettingsContact.class, intent).get();
        ActivityMainTest.screenshot(screen, "contact");
        ViewGroup shown = screen.findViewById(android.R.id.content);
        for (String text : new String[]{"Local TV", "Support", "+1 555 0100", "Site", "tv.example"}) {
            assertTrue(text, ActivityMainTest.hasText(shown, text));
        }
        controller.pause().stop().destroy();
        server.shutdown();
    }
}
