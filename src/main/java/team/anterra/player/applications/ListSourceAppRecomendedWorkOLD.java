/*
 * A WorkManager worker that rebuilds the operator's recommended app sources and then schedules its
 * own next run after the configured cache delay. Its background task marks every "AO" row in the
 * sources table as unused, downloads a newline-separated list from the update URL, reactivates or
 * inserts one row per stream URL with its list position as priority, and deletes rows still
 * unused, all in one transaction. After that, on the main thread, it enqueues an AppRecomendedWork
 * job for each enabled "AO" or "AU" source in priority order and refreshes the recommended apps
 * content.
 */
package team.anterra.player.applications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import androidx.annotation.NonNull;
import android.text.TextUtils;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import team.anterra.player.ApplicationBase;
import team.anterra.player.ChannelDatabase;
import team.anterra.player.ContentLoader;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.applications.sync.AppGroups;
import team.anterra.player.overlay.LoadResult;
import team.anterra.player.settings2.RefreshSettingsFragment;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.SourceLoader;
import team.anterra.player.util.ToastUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Рекомендованные приложения от оператора
 */
public class ListSourceAppRecomendedWorkOLD extends Worker {
    /**
     * Tag carried by every request built in enqueueWork, so an immediate run can cancel any
     * delayed run still pending and only one chain of runs stays scheduled.
     */
    public static String sourcesTag = "sources_operator_app";

    public ListSourceAppRecomendedWorkOLD(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * With immediately false the request waits PlayerFeatures.getCacheSeconds() seconds. With true
     * it runs without delay, and all pending sourcesTag work is cancelled first. The cancel comes
     * before the enqueue, so the new request is not cancelled with the old ones. Returns the id of
     * the enqueued request.
     */
    public static UUID enqueueWork(boolean immediately) {
        OneTimeWorkRequest.Builder builder =
                new OneTimeWorkRequest.Builder(ListSourceAppRecomendedWorkOLD.class);

        builder.addTag("work_deleteonexit");
        builder.addTag(sourcesTag);

        if (!immediately) {
            long averageSeconds = PlayerFeatures.getCacheSeconds(); //в секундах
            builder.setInitialDelay(averageSeconds, TimeUnit.SECONDS);
        } else {
            WorkManager.getInstance().cancelAllWorkByTag(sourcesTag);
        }
        WorkRequest work = builder.build();
        WorkManager.getInstance().enqueue(work);

        return work.getId();
    }

    @NonNull
    @Override
    public Result doWork() {
        // The load runs on an AsyncTask, so doWork returns success at once and its result does not
        // reflect whether the download worked. The next run is chained here every time, whatever
        // the load outcome.
        LoadSourcesTask.start();

        //планируем следующий запуск
        ListSourceAppRecomendedWorkOLD.enqueueWork(false);

        return Result.success();
    }

    /**
     * Split across threads: doInBackground rewrites the "AO" rows, and onPostExecute turns the
     * stored sources into per-source jobs.
     */
    public static class LoadSourcesTask extends AsyncTask<Void, Void, Void> {
        public static void start() {
            new LoadSourcesTask().executeOnExecutor(THREAD_POOL_EXECUTOR);
        }

        @Override
        protected void onPreExecute() {
            // Drops AppRecomendedWork jobs queued from the previous list, so they do not run
            // alongside the jobs that onPostExecute enqueues for the new list.
            super.onPreExecute();
            //отменяем все предыдущие активные работы
            WorkManager.getInstance().cancelAllWorkByTag(AppRecomendedWork.workTag);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Context context = ApplicationBase.getAppContext();

            AppGroups.reset(context);

            SQLiteDatabase db = ChannelDatabase.getInstance(context).getWritableDatabase();

            // The mark, the upserts and the final delete commit together or not at all.
            db.beginTransactionNonExclusive();
            try {
                //перед началом загрузки собственного фида,  помечаем как изначально неиспольземые
                String sqlText = "UPDATE sources SET isuse=0 WHERE type=?";
                // Mark-and-sweep: rows found in the new list are set back to isuse=1 below, and
                // the DELETE at the end removes the rest. If updates are disabled, no row is
                // reactivated, so every "AO" source is deleted.
                db.execSQL(sqlText, new String[] {
                        "AO"
                });

                //работаем только если включена загрузка своих фидов
                if (PlayerFeatures.isUpdateEnabled()) {
                    boolean isDebugMessages = SettingsPrefs.isDebugMessages(context);
                    String featureUrl = PlayerFeatures.getUpdateUrl();
                    if (isDebugMessages)
                        ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_start_loading_sources_app), "", featureUrl));

                    LoadResult result = SourceLoader.load(featureUrl);

                    if (isDebugMessages) {
                        if (!result.isSuccess()) {
                            String text = result.getErrorMessage() + context.getString(R.string.toast_debug_error_loading_sources_app);
                            text = ToastUtils.formatMessage(text, "", featureUrl);
                            ToastUtils.postError(context, text);
                        } else {
                            if (result.isEmpty()) {
                                String text = context.getString(R.string.toast_debug_empty_loading_sources_app);
                                text = ToastUtils.formatMessage(text, "", featureUrl);
                                ToastUtils.postError(context, text);
                            }
                        }
                        ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_end_loading_sources_app), "", featureUrl));
                    }

                    // On a failed load the transaction is left unmarked, so the old list stays.
                    if (!result.isSuccess())
                        return null;

                    //при пустом результате дальней обработки не проводим
                    if (!result.isEmpty()) {
                        String sText = result.content;

                        String[] lines = sText.split("\n");
                        if (lines != null) {
                            // Ids for new rows start at the next free source id and rise by one
                            // per insert, so rows inserted in this transaction get consecutive
                            // ids.
                            long freeId = ChannelDatabase.nextSourceId(context);

                            // Numbers only the inserted rows, giving each new source the name
                            // "<cloud name> #1", "#2" and so on.
                            int descriptionInLine = 1;

                            // Priority is the 1-based position among accepted URLs, whether
                            // updated or inserted. Blank or non-stream lines do not advance it.
                            // Example: lines "a (known), junk, b (new), c (new)" give a priority
                            // 1, b priority 2 named "#1", and c priority 3 named "#2".
                            int count = 1;
                            for (String line : lines) {
                                // Strips carriage returns so CRLF lists split the same as LF
                                // lists.
                                line = line.replace("\r", "");

                                String url = PlayerFeatures.resolveUrl(line);

                                if (!TextUtils.isEmpty(url) && CommonUtils.isStreamUrl(url)) {
                                    String sourceType = "AO";
                                    // An existing row is matched by URL and the "AO" type, so the
                                    // same URL under another type counts as new.
                                    Long oldId = ChannelDatabase.getSourceId(context, url, sourceType);

                                    //обновляем старые, новые добавляем
                                    if (oldId != null) {
                                        ContentValues cv = new ContentValues();
                                        cv.put("isuse", 1);
                                        cv.put("priority", count);
                                        cv.put("last_modifed", ApplicationBase.getCurrentTimeMillis());

                                        // Only use flag, priority and timestamp change. Name and
                                        // other settings of an existing source are kept.
                                        db.update("sources", cv, "id_source=" + oldId, null);
                                    } else {
                                        ContentValues cv = new ContentValues();
                                        String name = context.getString(R.string.source_app_cloud);
                                        name += " #" + String.valueOf(descriptionInLine);
                                        cv.put("name", name); //соответсвует порядку добавления
                                        cv.put("url", url);
                                        cv.put("typeapi", "json");
                                        cv.put("enable", 1);
                                        cv.put("type", sourceType);
                                        cv.put("id_source", freeId);
                                        cv.put("visible", 1);
                                        cv.put("priority", count);

                                        db.insert("sources", null, cv);

                                        freeId++;
                                        descriptionInLine++;
                                    }

                                    count++;
                                }
                            } //for
                        }
                    }
                }

                //удаляем неиспользуемые источники
                String deleteText = "DELETE FROM sources WHERE type=? AND isuse=0";
                db.execSQL(deleteText, new String[] {
                        "AO"
                });

                // Reached only when no exception or early return happened. Otherwise
                // endTransaction rolls everything back, including the isuse=0 mark.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground returns, including its early return on
            // a failed load, so jobs are re-enqueued from whatever the table then holds.
            Context context = ApplicationBase.getAppContext();
            SQLiteDatabase db = ChannelDatabase.getInstance(context).getReadableDatabase();
            String sqlCommand = "SELECT * FROM sources WHERE enable=1 AND (type='AO' OR type='AU') ORDER BY priority";

            Cursor c = db.rawQuery(sqlCommand, null);
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String name = c.getString(c.getColumnIndex("name"));
                long idSource = c.getLong(c.getColumnIndex("id_source"));
                int priority = c.getInt(c.getColumnIndex("priority"));
                // "AU" rows are pushed down by 1000. Example: an "AO" row with priority 3 stays 3,
                // and an "AU" row with priority 3 becomes 1003, so auto sources follow operator
                // sources while operator priorities stay below 1000.
                boolean isAuto = c.getString(c.getColumnIndex("type")).equals("AU");
                //сдвигаем их приоритет ниже остальных
                if (isAuto)
                    priority += 1000;

                String url = c.getString(c.getColumnIndex("url"));
                String login = c.getString(c.getColumnIndex("login"));
                String password = c.getString(c.getColumnIndex("password"));
                int refreshDescription = c.getInt(c.getColumnIndex("refreshDescription"));
                // The last argument is true for operator ("AO") rows and false for "AU" rows.
                AppRecomendedWork.enqueue2(name, idSource, priority, url, login, password, refreshDescription, !isAuto);

                c.moveToNext();
            }

            c.close();

            // Records the update time before asking the content loader to refresh the recommended
            // apps.
            RefreshSettingsFragment.saveAppUpdateTime(context);

            ContentLoader.refreshAppRecommended();
        }
    }

}
