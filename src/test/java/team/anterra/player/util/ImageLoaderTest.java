/*
 * Binds app cards through CardPresenter and checks, with native graphics, which local image each
 * ImageView ends up showing. Each test image is a blank PNG whose width identifies its file:
 * favicon 4, first icon 6, second icon 8. Loads finish on other threads, so the test sleeps and
 * idles the main looper until the views settle.
 */
package team.anterra.player.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.Presenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import team.anterra.player.applications.catalog.AppCard;
import team.anterra.player.cards.AppItem;
import team.anterra.player.ui.presenter.CardPresenter;
import team.halva.android.stb.home.tvplayerplus.release.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

    /**
     * Writes a blank size-by-size ARGB PNG at full quality and returns its path, which is then
     * used as a card's image URL.
     */
    private static String png(File dir, String name, int size) throws Exception {
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getPath();
    }

    /**
     * Assumes the view holds a BitmapDrawable; any other drawable makes the cast throw.
     */
    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Width of the image the view shows once the loads have settled. */
    private static int loadedWidth(ImageView view, int expected) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart (about 5 s), idling the main looper each time,
        // until a bitmap of the expected width is shown.
        for (int i = 0; i < 100 && (view.getDrawable() == null || shown(view).getWidth() != expected); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // After the match, a further 300 ms and one more idle give any late load the chance to
        // replace the image, so the returned width shows whether it stayed.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        return shown(view).getWidth();
    }

    /**
     * A recommended app card shows its placeholder favicon until the local files are loaded; a card
     * rebound to another app before its image arrived does not get that image.
     */
    @Test
    public void appCardLoadsLocalImagesOverThePlaceholder() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppCard first = new AppCard();
        first.title = "First";
        first.packageName = "com.example.first";
        first.faviconUrl = png(activity.getFilesDir(), "favicon.png", 4);
        first.iconUrl = png(activity.getFilesDir(), "first.png", 6);
        AppCard second = new AppCard();
        second.title = "Second";
        second.packageName = "com.example.second";
        // The second card has no favicon, only an 8-pixel icon.
        second.iconUrl = png(activity.getFilesDir(), "second.png", 8);
        // Robolectric's native graphics must first decode on the test thread, not on a worker
        BitmapFactory.decodeFile(second.iconUrl);

        Presenter presenter = new CardPresenter(activity).getPresenter(new AppItem(first));
        Presenter.ViewHolder holder = presenter.onCreateViewHolder(new FrameLayout(activity));
        ImageView favicon = holder.view.findViewById(R.id.favicon);
        ImageView icon = holder.view.findViewById(R.id.icon);
        presenter.onBindViewHolder(holder, new AppItem(first));
        // Right after the bind, before any load has run, the favicon must be pixel-equal (sameAs)
        // to the ic_menu_apps_user drawable.
        Bitmap userIcon = ((BitmapDrawable) AppCompatResources.getDrawable(activity, R.drawable.ic_menu_apps_user)).getBitmap();
        assertTrue(shown(favicon).sameAs(userIcon));
        assertEquals(4, loadedWidth(favicon, 4));
        assertEquals(6, loadedWidth(icon, 6));

        // rebound to first before second's image arrived: first's (cached) image stays
        presenter.onBindViewHolder(holder, new AppItem(second));
        presenter.onBindViewHolder(holder, new AppItem(first));
        Thread.sleep(1000);
        assertEquals(6, loadedWidth(icon, 6));
    }
}
