/*
 * Fetches a short text answer from a stored link off the main thread and reports it on the main
 * thread. The link comes from ConnectionLinkCheckerWork and the request goes through
 * SourceLoader's shared HTTP client. onPostExecute turns a null result into onError, so a missing
 * link, a non-2xx reply, a blank body and any thrown exception all end in the same callback.
 */
package team.anterra.player.network;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import okhttp3.Request;
import okhttp3.Response;

import team.anterra.player.util.SourceLoader;
import team.anterra.player.works.ConnectionLinkCheckerWork;

/**
 * Asks the connection-check link stored by ConnectionLinkCheckerWork and hands its answer (the
 * address the server sees) to the callback; onError when there is no link or no answer.
 */
public class SourceCheckTask extends AsyncTask<Void, Void, SourceCheckResult> {

    public interface Callback {
        void onResult(SourceCheckResult result);

        void onError();
    }

    private Context context;
    private Callback callback;

    public SourceCheckTask(Context context, Callback callback) {
        // Only the application context is kept, so a task still running does not hold on to the
        // caller's context.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected SourceCheckResult doInBackground(Void... params) {
        String url = ConnectionLinkCheckerWork.getCheckerUrl(context);
        if (TextUtils.isEmpty(url))
            return null;
        try {
            Response resp = SourceLoader.getHttpClient().newCall(new Request.Builder().url(url).build()).execute();
            String body = resp.isSuccessful() ? resp.body().string().trim() : null;
            resp.close();
            return TextUtils.isEmpty(body) ? null : new SourceCheckResult(body);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(SourceCheckResult result) {
        if (result != null)
            callback.onResult(result);
        else
            callback.onError();
    }
}
