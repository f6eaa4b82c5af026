/*
 * Encodes one Cyrillic M3U text as Windows-1251 and as UTF-8 into temporary files, and checks that
 * CommonUtils.detectEncoding names each file's charset.
 */
package team.anterra.player.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

// The charset detector stand-in (d.a.a) hands on to juniversalchardet: checked through CommonUtils.detectEncoding
@RunWith(RobolectricTestRunner.class)
public class CommonUtilsEncodingTest {

    /**
     * Three entries with Cyrillic channel names, so the bytes written differ between the two
     * encodings.
     */
    private static final String PLAYLIST = "#EXTM3U\n#EXTINF:-1,Первый канал\nhttp://localhost/1\n"
            + "#EXTINF:-1,Россия 1 Москва\nhttp://localhost/2\n#EXTINF:-1,Телеканал Культура\nhttp://localhost/3\n";

    /**
     * JUnit creates this folder before each test and deletes it and its files afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes PLAYLIST encoded in the given charset to a new file in the temporary folder.
     */
    private File write(String name, String charset) throws Exception {
        File file = folder.newFile(name);
        FileOutputStream os = new FileOutputStream(file);
        os.write(PLAYLIST.getBytes(charset));
        os.close();
        return file;
    }

    @Test
    public void detectsCp1251AndUtf8Playlists() throws Exception {
        // The detector's name is expected in upper case, "WINDOWS-1251", although the file was
        // written with the lower-case charset name.
        assertEquals("WINDOWS-1251", CommonUtils.detectEncoding(write("cp1251.m3u", "windows-1251")));
        assertEquals("UTF-8", CommonUtils.detectEncoding(write("utf8.m3u", "UTF-8")));
    }
}
