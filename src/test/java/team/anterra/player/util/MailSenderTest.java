/*
 * Sends bug reports through BugReport to a local GreenMail SMTP server whose host, port and
 * addresses are stored in the default shared preferences. One test clicks the device-info action
 * on the debug settings screen; the other sends a databases report with a file. Both find the mail
 * by a tag in its subject and check its addresses, parts and text.
 */
package team.anterra.player.util;

import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import team.anterra.player.ActivityMainTest;
import team.anterra.player.ui.activities.ActivitySettingsDebug;
import team.anterra.player.works.sleep.SleepModeData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reports go by mail through the SMTP server of the settings (a GreenMail server here).
 */
@RunWith(RobolectricTestRunner.class)
public class MailSenderTest {

    /**
     * Started in setUp and stopped in tearDown, so each test gets an empty inbox.
     */
    private GreenMail smtp;

    @Before
    public void setUp() {
        ActivityMainTest.startHost();
        // Port 0 lets the server bind a free port; the real port is read back through getSmtp()
        // when it is stored as "logs_port".
        smtp = new GreenMail(new ServerSetup(0, null, ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        // commit() writes synchronously, so the settings are stored before any report reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("smtp_host", "localhost")
                .putString("logs_port", String.valueOf(smtp.getSmtp().getPort()))
                .putString("logs_email_address", "player@example.com")
                .putString("logs_sender_email", "replies@example.com")
                .putString("support_email", "support@example.com")
                // the user's own address, which the debug screen asks for first
                .putString("email", "viewer@example.com")
                .commit();
    }

    @After
    public void tearDown() {
        smtp.stop();
    }

    /**
     * The mail whose subject has the tag. (The ANR watchdog also reports here: the test host runs
     * the main looper only when asked.)
     */
    private MimeMessage mail(String tag) throws Exception {
        // Polls the inbox up to 100 times, 100 ms apart (about 10 s), and returns the first mail
        // whose subject contains the tag; it returns null if none arrives, and the test then fails
        // on that null.
        for (int i = 0; i < 100; i++) {
            for (MimeMessage mail : smtp.getReceivedMessages()) {
                if (mail.getSubject().contains(tag)) {
                    return mail;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void theDeviceInfoReportOfTheDebugScreenReachesSupport() throws Exception {
        // a TV's system features; the network state ActivityMain sets on start
        FeatureInfo leanback = new FeatureInfo();
        leanback.name = PackageManager.FEATURE_LEANBACK;
        // Adding the leanback feature makes the device-info body list it, which the last assertion
        // checks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(leanback);
        SleepModeData.applyPreference(RuntimeEnvironment.getApplication());
        FragmentActivity activity = Robolectric.buildActivity(ActivitySettingsDebug.class).setup().get();
        GuidedStepSupportFragment step = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());
        // The test clicks the guided action with id 1 and expects that to send the device-info
        // report.
        step.onGuidedActionClicked(step.findActionById(1));

        MimeMessage mail = mail(BugReport.OPTION_DEVICEINFO);
        // The recipient is support_email, the sender is logs_email_address with the display name
        // "Halva", and replies go to logs_sender_email.
        assertEquals("support@example.com", mail.getAllRecipients()[0].toString());
        assertEquals("Halva <player@example.com>", mail.getFrom()[0].toString());
        assertEquals("replies@example.com", mail.getReplyTo()[0].toString());
        // The text is the first body part of the multipart; it must contain the user's own "email"
        // address and the leanback feature name.
        String body = (String) ((Multipart) mail.getContent()).getBodyPart(0).getContent();
        assertTrue(body, body.contains("viewer@example.com"));
        assertTrue(body, body.contains(PackageManager.FEATURE_LEANBACK));
    }

    @Test
    public void aReportCarriesItsAttachmentBeforeTheText() throws Exception {
        // Only the file's name and place matter here; its content is just the text "zip".
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "databases.zip");
        FileWriter out = new FileWriter(zip);
        out.write("zip");
        out.close();
        BugReport.sendDatabasesReport("slow start", zip);

        Multipart parts = (Multipart) mail(BugReport.OPTION_DATABASES).getContent();
        // Exactly two parts: first the attachment, whose file name is the zip's absolute path,
        // then the text with the given description.
        assertEquals(2, parts.getCount());
        assertEquals(zip.getAbsolutePath(), parts.getBodyPart(0).getFileName());
        assertTrue(((String) parts.getBodyPart(1).getContent()).contains("slow start"));
    }
}
