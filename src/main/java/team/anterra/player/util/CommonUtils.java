/*
 * Static helpers shared across the player: rounding and density-aware pixel sizing, array lookups,
 * clipboard and share-intent access, file copy, delete and charset detection, and string checks
 * that decide whether a path can be played. The class keeps no state; each method works on its
 * arguments plus system services reached through the given Context or the application context.
 * Many methods catch exceptions internally and fall back to a default such as an empty string,
 * false or null instead of throwing, so callers must check the returned value. The source checks
 * build on each other: isValidSource calls isPlayableSource, which calls isStreamUrl.
 */
package team.anterra.player.util;

import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import androidx.leanback.widget.GuidanceStylist;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.universalchardet.Constants;
import org.mozilla.universalchardet.UniversalDetector;

import team.anterra.player.ApplicationBase;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class CommonUtils {

    /**
     * Scales by 10^digits, rounds to the nearest whole number and scales back. For example,
     * roundTo(3.14159f, 2) goes 314.159 → 314 → 3.14. digits is expected to be 0 or more, because
     * the factor is truncated to an int.
     */
    public static float roundTo(float value, int digits) {
        int normalizeTo = (int) Math.pow(10, digits);
        return ((float) Math.round(value * normalizeTo)) / normalizeTo;
    }

    /**
     * Multiplies by the display's density multiplier and then truncates. The density category that
     * triggers the extra factor comes from DeviceInfo, not from the display metrics. For example,
     * 30 dp at medium density (multiplier 1.0) gives 30 * 1.3333 * 1 = 39 px, while at xhdpi
     * (multiplier 2.0) it gives 60 px.
     */
    public static int dpToPx(Context context, float dp) {
        Resources r = context.getResources();
        int density = DeviceInfo.getDensityDpi(context);
        // low, medium and high density screens are scaled up by a third
        float densityOverride = (density == DisplayMetrics.DENSITY_LOW || density == DisplayMetrics.DENSITY_MEDIUM || density == DisplayMetrics.DENSITY_HIGH) ? 1.3333f : 1;
        return (int) (dp * densityOverride * r.getDisplayMetrics().density);
    }

    /**
     * Linear search that returns the first matching index, or defaultResult when there is no match
     * or the array is empty. A null array throws.
     */
    public static int indexOfInt(int[] items, int searchItem, int defaultResult) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == searchItem) {
                return i;
            }
        }
        return defaultResult;
    }

    /**
     * Same as indexOfInt but compares case-insensitively. A null element in items throws, while a
     * null searchItem simply never matches.
     */
    public static int indexOfIgnoreCase(String[] items, String searchItem, int defaultResult) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].equalsIgnoreCase(searchItem)) {
                return i;
            }
        }
        return defaultResult;
    }

    /**
     * mutate() is called before wrapping so the tint does not spread to other drawables that share
     * the same constant state. SRC_IN keeps the drawable's shape and alpha and replaces its
     * colour.
     */
    public static Drawable tintDrawable(Drawable drawable, int color){
        Drawable wrapDrawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapDrawable, color);
        DrawableCompat.setTintMode(wrapDrawable, PorterDuff.Mode.SRC_IN);
        return wrapDrawable;
    }

    /**
     * Styles the guidance panel first: all caps and fonts on its root view, and the light font on
     * the title. It then adds a left-arrow ImageView to the breadcrumb's grandparent. That
     * grandparent is cast to ViewGroup and given RelativeLayout params, so the breadcrumb must sit
     * two levels below such a container. No click handling is set on the returned view here.
     */
    public static View addGuidanceBackButton(Context context, GuidanceStylist guidanceStylist) {
        final View contBack = guidanceStylist.getIconView().getRootView();
        CaseUtils.applyAllCaps(guidanceStylist.getIconView().getRootView());
        ViewUtils.applyFont(contBack);
        ViewUtils.applyFont(guidanceStylist.getTitleView(), ViewUtils.FontStyle.light);
        int density = context.getResources().getDisplayMetrics().densityDpi;
        // Unlike dpToPx, only medium and high densities enlarge the text here, and the density is
        // read from the display metrics.
        if (density == DisplayMetrics.DENSITY_MEDIUM || density == DisplayMetrics.DENSITY_HIGH) {
            TextView breadcrumbView = guidanceStylist.getBreadcrumbView();
            TextView titleView = guidanceStylist.getTitleView();
            TextView descriptionView = guidanceStylist.getDescriptionView();
            // getTextSize() returns pixels, so the size is set back in pixels, scaled only by the
            // 1.3333 factor.
            breadcrumbView.setTextSize(TypedValue.COMPLEX_UNIT_PX, breadcrumbView.getTextSize() * 1.3333f);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize() * 1.3333f);
            descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionView.getTextSize() * 1.3333f);
        }
        int padding = context.getResources().getDimensionPixelSize(R.dimen.base_internal_padding);
        final ViewGroup breadcrumbContainer = (ViewGroup) guidanceStylist.getBreadcrumbView().getParent().getParent();
        // This value is used only as the arrow's left and top padding.
        final int breadcrumbHeight = context.getResources().getDimensionPixelSize(R.dimen.epgchannel_content_padding_horizontal);
        final ImageView imageBack = new ImageView(context);
        Drawable icBack = AppCompatResources.getDrawable(context, R.drawable.ic_arrow_left);
        imageBack.setImageDrawable(icBack);
        imageBack.setPadding(breadcrumbHeight, breadcrumbHeight, 0, 0);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(padding, padding, padding, padding);
        breadcrumbContainer.addView(imageBack, layoutParams);
        return imageBack;
    }

    /**
     * Returns the first clip item's text only when the primary clip is described as plain text;
     * otherwise it returns an empty string. Any exception also yields the empty string, for
     * example an item whose getText() is null.
     */
    public static String getClipboardText(Context context){
        String textData = "";
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardHasText(context)){
                textData = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            }
        }catch (Exception e){e.printStackTrace();}
        return textData;
    }

    /**
     * Decodes the raw resource as UTF-8 in 1024-char chunks into a StringWriter and returns the
     * whole text. Any read or decoding error returns null.
     */
    public static String readRawResource(Context context, int resourceId){
        InputStream input = context.getResources().openRawResource(resourceId);
        Writer w = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader r = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            int n;
            while ((n = r.read(buffer)) != -1) {
                w.write(buffer, 0, n);
            }
            input.close();
            return w.toString();
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Injects a key down and up through Instrumentation on a new thread, because sendKeyDownUpSync
     * blocks until the event is handled and cannot be called from the main thread. Every exception
     * is swallowed, so the caller gets no signal of failure.
     */
    public static void sendKeyEvent(int code){
        class SendKeyThread implements Runnable{
            private int keyCode;
            public SendKeyThread(int keyCode){
                this.keyCode = keyCode;

            }
            @Override
            public void run() {
                try {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(keyCode);
                }catch (Exception e){}

            }
        };



        new Thread(new SendKeyThread(code)).start();
    }

    /**
     * Replaces the current primary clip with a plain-text clip that has an empty label. After this
     * call, clipboardHasText reports true.
     */
    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Always opens the system chooser, titled with the share_link string, for an ACTION_SEND
     * plain-text intent; title is sent as the subject.
     */
    public static void shareText(Context context, String title, String text){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_link)));
    }

    /**
     * Cancels, with thread interruption, only a task in the RUNNING state. A null task and PENDING
     * or FINISHED tasks are left untouched.
     */
    public static void cancelTask(AsyncTask task){
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            Log.w("~~STOPTASK", task.toString() + " : " + task.getStatus());
            task.cancel(true);
        }
    }

    /**
     * Skips null and missing files. The boolean from delete() is not reported, and exceptions are
     * only printed.
     */
    public static void deleteFile(File file){
        try {
            if (file != null && file.exists())
                file.delete();
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Always logs the text under a fixed tag; the stack trace is printed to standard error only
     * when e is non-null.
     */
    public static void logException(String text, Exception e){
        Log.w("ExceptionAfterLog", text);
        if (e != null) {
            e.printStackTrace();
        }
    }

    /**
     * Logs at warning level, and only on devices that DeviceInfo reports as not a TV.
     */
    public static void logDebug(String label, String text){
        if (DeviceInfo.isNotTv()) {
            Log.w(label, text);
        }
    }

    public static boolean hasLollipop(){
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Compares the first child's height plus the ScrollView's top and bottom padding against the
     * ScrollView's own height. For example, a child of 900 with padding 20 + 20 gives 940, which
     * is more than a view height of 800, so the result is true. Heights are 0 before layout, so
     * call this after measuring; with no child the result is false.
     */
    public static boolean isScrollContentOverflow(ScrollView scrollView){
        boolean isOverflow = false;
        View scrollChild = scrollView.getChildAt(0);
        if (scrollChild != null) {
            int scrollChildHeight = scrollChild.getHeight();
            int totalHeight = scrollChildHeight + scrollView.getPaddingTop() + scrollView.getPaddingBottom();
            isOverflow = scrollView.getHeight() < totalHeight;
        }
        return isOverflow;
    }


    /**
     * Copies source into dest with one FileChannel.transferTo, overwriting dest. The result is
     * true only when the transfer finished and both channels then closed without error; any
     * failure yields false.
     */
    public static boolean copyFile(File source, File dest) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        boolean renamed = false;
        boolean transferred = false;

        try {
            inChannel = new FileInputStream(source).getChannel();
            outChannel = new FileOutputStream(dest).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            transferred = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
                // success only counts when both channels were closed cleanly
                renamed = transferred;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return renamed;
    }

    /**
     * True only for a non-empty path whose first character is a slash; null or empty gives false.
     */
    public static boolean isAbsolutePath(String path) {
        boolean result = false;
        if (!TextUtils.isEmpty(path)) {
            result = path.toLowerCase().startsWith("/");
        }
        return result;
    }

    /**
     * Unboxes the list into a new array of the same size. It returns null, not an empty array, for
     * null or empty input, so callers must check for null. A null element throws when unboxed.
     */
    public static long[] toLongArray(ArrayList<Long> longList) {
        long[] result = null;
        if (longList != null && longList.size() > 0) {
            result = new long[longList.size()];
            int i = 0;
            for (long item : longList) {
                result[i] = longList.get(i);
                i++;
            }
        }
        return result;
    }

    /**
     * Walks the tree depth-first and deletes every file through deleteFile. Folders, including
     * this one, are emptied but not removed. If listFiles returns null, as it does for a
     * non-directory, the resulting exception is caught and printed, and any remaining entries are
     * left.
     */
    public static void deleteRecursively(File folder) {
        try {
            for(File element: folder.listFiles()) {
                if (element.isFile())
                    deleteFile(element);
                else
                    deleteRecursively(element);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }


    public static boolean hasOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Checks only the MIME type in the clip description, so HTML or URI clips report false. A
     * missing clipboard service or an empty clipboard also gives false.
     */
    public static boolean clipboardHasText(Context context){
        boolean result = false;
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null && clipboard.getPrimaryClipDescription() != null){
                result = clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
            }
        }catch (Exception e){e.printStackTrace();}
        return result;
    }

    /**
     * new File(null) throws, and the exception is caught, so a null path returns false.
     */
    public static boolean fileExists(String path) {
        try {
            File file = new File(path);
            return file.exists();
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Collects bytes read one at a time into memory, passes them to the universal charset detector
     * in a single call, and calls dataEnd so it settles on a guess. UTF-8 is returned when nothing
     * is detected or reading fails. The detector is reset in finally whatever the outcome.
     */
    public static String detectEncoding(File file) {
        String encoding = Constants.CHARSET_UTF_8;
        UniversalDetector detector = new UniversalDetector(null);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            FileInputStream is = new FileInputStream(file);
            int chunk = 0;
            while ((chunk = is.read()) > 0 && !detector.isDone()) {
                os.write(chunk);
            }
            detector.handleData(os.toByteArray(), 0, os.size());
            detector.dataEnd();
            String detected = detector.getDetectedCharset();
            if (!TextUtils.isEmpty(detected)) {
                encoding = detected;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            detector.reset();
        }
        return encoding;
    }

    /**
     * Compares the calling thread with the main looper's thread, so it can be called from any
     * thread.
     */
    public static boolean isMainThread(){
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Looks only at the most recent running task. The result is true only when that task's top
     * activity belongs to a different package, and an empty task list gives false.
     */
    public static boolean isAppInBackground(Context context){
        boolean result = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if(!taskInfo.isEmpty()) {
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if(!context.getPackageName().equals(componentInfo.getPackageName())) {
                result = true;
            }
        }
        return result;
    }

    // isStreamUrl(null): false
    // isStreamUrl(""): false
    // isStreamUrl("/file/path"): false
    // isStreamUrl("sdfsdf"): false

    // isStreamUrl("ftp://"): false
    // isStreamUrl("dlna://"): false

    public static boolean isStreamUrl(String path){
        boolean result = false;
        if (!TextUtils.isEmpty(path)){
            path = path.toLowerCase();
            if (path.contains(".")){
                result = (path.startsWith("http://"))
                        || path.startsWith("https://")
                        || path.startsWith("udp://")
                        || path.startsWith("rtp://")
                        || path.startsWith("rtsp://");
            }
        }
        return result;
    }

    // isPlayableSource(null): false
    // isPlayableSource(""): false
    // isPlayableSource("sdfsdf"): false

    // isPlayableSource("/file/path"): true

    public static boolean isPlayableSource(String path){
        boolean result = false;
        if (!TextUtils.isEmpty(path)){

            path = path.toLowerCase();
            result = path.startsWith("/") || isStreamUrl(path);
        }
        return result;
    }

    // isValidSource(null): false
    // isValidSource(""): false
    // isValidSource("sdfsdf"): false
    // isValidSource("ddsfsdf'"): false
    // isValidSource("ddsfsdf\""): false
    // isValidSource("/file/path"): true

    public static boolean isValidSource(String path){
        // True only for a playable source that has no single or double quote; for example,
        // "/media/it's.mp4" gives false.
        return !TextUtils.isEmpty(path)
                && isPlayableSource(path)
                && hasNoQuotes(path);
    }

    // hasNoQuotes(null): false
    // hasNoQuotes(""): false
    // hasNoQuotes("sdfsdf"): true
    // hasNoQuotes("ddsfsdf'"): false
    // hasNoQuotes("ddsfsdf\""): false

    public static boolean hasNoQuotes(String path){
        return !TextUtils.isEmpty(path) && !path.contains("'") && !path.contains("\"");
    }

    // A player that is the default launcher must not exit.
    public static boolean canExit(Context context) {
        return !DeviceInfo.isDefaultLauncher(context);
    }

    // The screen is off, so the device sleeps.
    public static boolean isSuspended() {
        return !DeviceInfo.isScreenActive(ApplicationBase.getAppContext());
    }

    // isPackageName("com.example.app"): true
    // isPackageName("Some title"): false
    public static boolean isPackageName(String text) {
        // Requires at least two dot-separated segments, each a letter followed by letters, digits
        // or underscores. For example, "tv.player_1" matches, but "app", "com..x" and "1com.x" do
        // not.
        return text != null && text.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
    }

}
