/*
 * Requests the time from the configured NTP host on a background thread and reports to an optional
 * callback: onFetchStarted before the request, then onFetchFinished with the NTP time, or with
 * null when requestTime fails.
 */
package team.anterra.player.ntp;

import android.os.AsyncTask;

import team.anterra.player.PlayerFeatures;

public class NtpFetchTask extends AsyncTask<Void, Void, Long> {

    FetchCallback callback;

    public NtpFetchTask(FetchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Long doInBackground(Void... params) {

        NtpClient client = new NtpClient();
        if (client.requestTime(PlayerFeatures.getNtpHost(), 5000)) {
            return client.getNtpTime();
        } else {
            // null, not a fallback time, tells the callback that the request failed.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Long t) {
        super.onPostExecute(t);
        if (callback != null) {
            callback.onFetchFinished(t);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (callback != null) {
            callback.onFetchStarted();
        }
    }

    public interface FetchCallback {
        void onFetchStarted();
        void onFetchFinished(Long l);
    }
}
