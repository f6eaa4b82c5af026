/*
 * Shows coloured messages at four levels (debug, notification, warning and error), each mapped to
 * its own colour, log tag and duration, and all routed through makeToast. The post variants queue
 * the matching show call on the main looper, so worker threads can use them. Every shown message
 * is also written to the log under its level tag.
 */
package team.anterra.player.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import androidx.core.view.ViewCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import team.halva.android.stb.home.tvplayerplus.release.R;

public class ToastUtils {


    /**
     * Adds ": " when either extra is present, then puts the detail and the log each on a new line;
     * the log is used only on non-TV devices. For example, ("Load failed", "timeout", "") gives
     * "Load failed: \ntimeout".
     */
    public static String formatMessage(String main, String detail, String log) {
        final StringBuilder message = new StringBuilder(main);
        final boolean hasDetail = !TextUtils.isEmpty(detail);
        final boolean hasLog = DeviceInfo.isNotTv() && !TextUtils.isEmpty(log);
        if (hasDetail || hasLog) {
            message.append(": ");
        }
        if (hasDetail) {
            message.append("\n").append(detail);
        }
        if (hasLog) {
            message.append("\n").append(log);
        }
        return message.toString();
    }


    /**
     * The resource id is resolved at call time, so an unknown id throws before anything is shown.
     */
    public static void showErrorRes(Context context, int messageId){
        showError(context, context.getResources().getString(messageId));
    }


    /**
     * Returns silently for a null context and otherwise switches to the application context. The
     * colour is applied as a background tint list on the built view. Any failure while building or
     * showing is only printed, and the message is still logged under tagOnLog.
     */
    public static void makeToast(Context context, int colorId, String message, String tagOnLog, int length){
        if (context == null)
            return;
        context = context.getApplicationContext();
        try {
            int color = context.getResources().getColor(colorId);
            c.a.a.a.c_2 builder = c.a.a.a.c_2.makeText(context,
                    message, length);
            ViewCompat.setBackgroundTintList(builder.getView(), ColorStateList.valueOf(color));
            builder.setDuration(length);
            builder.show();
        } catch (Exception e){

            e.printStackTrace();

        }
        Log.w(tagOnLog, message);
    }

    public static void showDebug(Context context, String message){
        makeToast(context, R.color.base_toast_debug, message, "TOAST*DEBUG", Toast.LENGTH_SHORT);
    }

    /**
     * Queues showDebug on the main thread, so it can be called from any thread; it runs after the
     * main thread's current work.
     */
    public static void postDebug(final Context context, final String message){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDebug(context, message);
            }
        });

    }

    public static void postErrorRes(final Context context, final int messageId){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showErrorRes(context, messageId);
            }
        });

    }


    public static void showNotificationRes(Context context, int messageId){
        showNotification(context, context.getResources().getString(messageId));
    }

    /**
     * Errors are the only level shown with LENGTH_LONG; debug, notification and warning use
     * LENGTH_SHORT.
     */
    public static void showError(Context context, String message){
        makeToast(context, R.color.base_toast_error, message, "TOAST*ERROR", Toast.LENGTH_LONG);
    }

    public static void showWarningRes(Context context, int messageId){
        showWarning(context, context.getResources().getString(messageId));
    }

    public static void postError(final Context context, final String message){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showError(context, message);
            }
        });

    }


    public static void postWarningRes(final Context context, final int messageId){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showWarningRes(context, messageId);
            }
        });

    }

    public static void showNotification(Context context, String message){
        makeToast(context, R.color.base_toast_notification, message, "TOAST*NOTIFICATION", Toast.LENGTH_SHORT);
    }

    public static void showWarning(Context context, String message){
        makeToast(context, R.color.base_toast_warning, message, "TOAST*WARNING", Toast.LENGTH_SHORT);
    }

    public static void postWarning(final Context context, final String message){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showWarning(context, message);
            }
        });

    }

}
