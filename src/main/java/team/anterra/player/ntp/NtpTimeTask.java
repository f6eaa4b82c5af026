/*
 * Resolves the current time off the UI thread and hands it to a callback on the UI thread. With no
 * NTP host it uses the system time; otherwise it reuses the Clock stored in ApplicationBase until
 * that Clock expires, then queries the host and stores a new one. A failed or throwing request
 * falls back to the system time instead of returning nothing.
 */
package team.anterra.player.ntp;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import team.anterra.player.ApplicationBase;
import team.anterra.player.PlayerFeatures;

public class NtpTimeTask extends AsyncTask<Void, Void, Long> {

    TimeCallback callback;

    public interface TimeCallback {
        void onTimeReceived(Long time);
    }

    public NtpTimeTask(TimeCallback callback) {
        this.callback = callback;
    }

    private String getServerUrl() {
        return PlayerFeatures.getNtpHost();
    }

    public static void start(TimeCallback callback) {
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queuing on the default serial executor.
        new NtpTimeTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private boolean hasServerUrl() {
        return !TextUtils.isEmpty(getServerUrl());
    }

    private long fetchNetworkTime() {
        try {
            Log.i("ANT:NetworkTime", "request ...");
            NtpClient client = new NtpClient();
            if (client.requestTime(getServerUrl(), 5000)) {
                Clock clock = new Clock(client.getNtpTime());
                Log.i("ANT:NetworkTime", "set: " + clock.getTime());
                ApplicationBase.getInstance().setClock(clock);
                return clock.getTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed request stores no clock, so the next run queries the host again.
        Log.i("ANT:NetworkTime", "Error ntp, set system time: " + System.currentTimeMillis());
        return System.currentTimeMillis();
    }

    @Override
    protected Long doInBackground(Void... params) {
        if (hasServerUrl()) {
            // reuse the stored clock while it is still valid
            Clock clock = ApplicationBase.getInstance().getClock();
            if (clock == null || clock.isExpired()) {
                return fetchNetworkTime();
            } else {
                return clock.getTime();
            }
        } else {
            return System.currentTimeMillis();
        }
    }

    @Override
    protected void onPostExecute(Long time) {
        if (callback != null) {
            callback.onTimeReceived(time);
        }
    }
}
