/*
 * Builds the debug section of a Leanback guided-step settings screen and four sub-steps it pushes:
 * logcat, player-engine log, database log and a report-type picker. The main fragment lists
 * actions, some gated by PlayerFeatures flags, and each click handler in a switch on the action id
 * opens a sub-step, a dialog, an activity or a report upload. Sending paths share two gates:
 * isEmailConfigured, which shows its own error toast, and ContentLoader.isConnected. Action
 * descriptions that mirror preferences are refreshed in onResume so they reflect changes made in
 * pushed steps. The main fragment also observes SleepTimerData between onResume and onPause to
 * update the adapter-check action.
 */
package team.anterra.player.settings2;

import android.Manifest;
import android.app.ProgressDialog;
import androidx.lifecycle.Observer;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import team.anterra.player.ApplicationBase;
import team.anterra.player.ContentLoader;
import team.anterra.player.OptionLabels;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.StorageFiles;
import team.anterra.player.epgcard.ChoiceFragment;
import team.anterra.player.overlay.ChevronActionsStylist;
import team.anterra.player.ui.activities.ActivityKeycodes;
import team.anterra.player.util.BugReport;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.DialogHelper;
import team.anterra.player.util.StringUtils;
import team.anterra.player.util.ToastUtils;
import team.anterra.player.webview.ActivityWebview;
import team.anterra.player.works.AdapterRestoreCheckerWork;
import team.anterra.player.works.sleep.SleepTimerData;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Root debug menu: action ids 1 to 10, plus 20 for dev info, are fixed numbers that
 * onCreateActions, onGuidedActionClicked, onResume and the stylist set-up must all agree on, so
 * renumbering one means changing every switch case and findActionById call that uses it.
 */
public class DebugSettingsFragment extends BaseGuidedFragment {

    /**
     * Rewrites the description of action 9 with SleepTimerData.describe whenever the observed pair
     * changes. It is registered in onResume and removed in onPause, so updates only arrive while
     * the fragment is resumed.
     */
    Observer adapterStatusObserver = new Observer<Pair<Integer, Boolean>>() {
        @Override
        public void onChanged(@Nullable Pair<Integer, Boolean> pair) {
            // The observer may still fire while the fragment is not attached; without this check
            // getActivity and the action lookups would run against a detached fragment.
            if (isAdded()) {
                // Action 9 is always added in onCreateActions, but the lookup is null-checked in
                // case the list has not been built yet when the first value arrives.
                GuidedAction action = findActionById(9L);
                if (action != null) {
                    action.setDescription(SleepTimerData.describe(getActivity(), pair));
                    notifyActionChanged(findActionPositionById(9));
                }
            }
        }
    };

    /**
     * Ids handed to setActionIds in onResume. At present only the debug-messages action (6) is
     * listed.
     */
    int actionIds[] = {6};

    /**
     * Returns true only when the "email" preference is non-empty; a missing preference reads as
     * the empty default and counts as not configured. On false it also shows the
     * toast_email_notexist error, so callers can simply skip their action and the user still gets
     * feedback. Because of this toast, the order of the checks in a caller decides whether the
     * message appears when the device is offline.
     */
    public static boolean isEmailConfigured(final Context context) {
        boolean isEmailSetup = !TextUtils.isEmpty(SettingsPrefs.getString(context, "email", ""));
        if (!isEmailSetup) {
            ToastUtils.showErrorRes(context, R.string.toast_email_notexist);
        }
        return isEmailSetup;
    }

    /**
     * The type string becomes the guidance breadcrumb: onCreateGuidance reads it back under the
     * same "param_overtitle" key. Creating the fragment any other way leaves getArguments null.
     */
    public static DebugSettingsFragment newInstance(String type) {
        Bundle args = new Bundle();
        args.putString("param_overtitle", type);

        DebugSettingsFragment fragment = new DebugSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Action order here is display order. The version action comes first, and the send-info,
     * engine-log, dev-info, web-browser and test-ads entries appear only when their PlayerFeatures
     * flag is on. Description texts for actions 5 and 6 are left empty here and filled in by
     * onResume. The permission request at the end runs on every action build, not only once.
     */
    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {

        FragmentActivity context = getActivity();

        // Version info
        actions.add(ApplicationBase.createVersionAction(context));

        // Send info
        if (PlayerFeatures.isReportSendingEnabled()) {
            actions.add(new GuidedAction.Builder(context)
                    .id(1)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_settings_debug_sendinfo))
                    .title(getResources().getString(R.string.setting_debug_sendinfo_title))
                    .description(getResources().getString(R.string.setting_debug_sendinfo_title_description))
                    .build());
        }

        // Logcat
        actions.add(new GuidedAction.Builder(context)
                .id(2)
                .icon(AppCompatResources.getDrawable(context, R.drawable.ic_settings_debug_logcat))
                .title(getResources().getString(R.string.setting_debug_logcat_title))
                .description(getResources().getString(R.string.setting_debug_logcat_title_description))
                .hasNext(true)
                .build());

        // Player Engine
        if (PlayerFeatures.isEngineLogEnabled()) {
            actions.add(new GuidedAction.Builder(context)
                    .id(3)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_engine))
                    .title(getResources().getString(R.string.setting_debug_enginelog_title))
                    .description(getResources().getString(R.string.setting_debug_enginelog_title_description))
                    .hasNext(true)
                    .build());
        }

        // Database log
        actions.add(new GuidedAction.Builder(context)
                .id(4)
                .icon(AppCompatResources.getDrawable(context, R.drawable.ic_settings_debug_db))
                .title(getResources().getString(R.string.setting_debug_dblog_title))
                .description(getResources().getString(R.string.setting_debug_dblog_title_description))
                .hasNext(true)
                .build());

        // Debug Info
        actions.add(new GuidedAction.Builder(context)
                .id(6)
                .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_debug_showinfo))
                .title(getResources().getString(R.string.setting_debug_showmessages_title))
                .hasNext(true)
                .build());

        // Dev info
        if (PlayerFeatures.isDevInfoEnabled()) {
            // The on/off label index is 1 when DeviceInfo.isNotTv() is false and 0 otherwise.
            // Elsewhere in this file index 0 goes with an enabled setting (debug messages on,
            // logging on).
            actions.add(new GuidedAction.Builder(context)
                    .id(20)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_debug_full_info))
                    .title(getResources().getString(R.string.setting_debug_dev_title))
                    .description(OptionLabels.getOnOffLabels()[!DeviceInfo.isNotTv() ? 1 : 0])
                    .build());
        }

        // Key codes
        actions.add(new GuidedAction.Builder(context)
                .id(7)
                .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_debug_testkeys))
                .title(getString(R.string.setting_debug_keycode_title))
                .description(getString(R.string.setting_debug_keycode_title_description))
                .build());

        // WebView Browser
        if (PlayerFeatures.isWebBrowserTestEnabled()) {
            actions.add(new GuidedAction.Builder(context)
                    .id(8)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_debug_testbrowser))
                    .title(getString(R.string.setting_debug_testwebbrowser_title))
                    .description(getString(R.string.setting_debug_testwebbrowser_title_description))
                    .build());
        }

        // Adapter
        actions.add(new GuidedAction.Builder(context)
                .id(9)
                .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_debug_testadapter))
                .title(R.string.checkadapter_title)
                .description(R.string.checkadapter_title_description)
                .build());

        // Ads
        if (PlayerFeatures.isTestAdsEnabled()) {
            // Built with enabled(false), so when the test-ads flag is on this row is visible but
            // cannot be chosen, and onGuidedActionClicked has no case for id 10.
            actions.add(new GuidedAction.Builder(context)
                    .id(10)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_ads))
                    .title(getResources().getString(R.string.setting_info_testads_title))
                    .description(getResources().getString(R.string.setting_info_testads_title_description))
                    .enabled(false)
                    .build());
        }


        // Last sent
        actions.add(new GuidedAction.Builder(context)
                .id(5)
                .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_log_sended_last))
                .title(getResources().getString(R.string.setting_debug_emaillogcat_crashreport_title))
                .build());

        // Requester para Android version 23 o mayor
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            // Both permissions are requested together when either one is missing, using request
            // code 0. The check "SDK_INT > LOLLIPOP_MR1" means API 23 and above, where runtime
            // permissions apply.
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    /**
     * The stylist is created fresh for this fragment; the sub-steps cast getGuidedActionsStylist()
     * to ChevronActionsStylist, so BaseGuidedFragment must supply that type for them too.
     */
    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        ChevronActionsStylist chevronActionsStylist = new ChevronActionsStylist();
        // Registers a single id with addWideIds; it is not one of the action ids assigned in this
        // class.
        chevronActionsStylist.addWideIds(new Long[]{Long.valueOf(-9223372036854775806L)});
        // Each call pairs a chevron value with a set of action ids. Id 7 appears in three calls
        // (with 1, 4 and 5); which value wins is decided inside ChevronActionsStylist, so check it
        // before changing these.
        chevronActionsStylist.setChevronForIds(2, new int[]{5, 20});
        chevronActionsStylist.setChevronForIds(1, new int[]{7, 8});
        chevronActionsStylist.setChevronForIds(3, new int[]{1, 9});
        chevronActionsStylist.setChevronForIds(4, new int[]{7});
        chevronActionsStylist.setChevronForIds(5, new int[]{7});
        return chevronActionsStylist;
    }

    /**
     * The breadcrumb comes from the "param_overtitle" argument set in newInstance. The title,
     * description and icon are fixed resources.
     */
    @Override
    public
    @NonNull
    GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getResources().getString(R.string.setting_debug_title),
                getResources().getString(R.string.setting_debug_title_description),
                getArguments().getString("param_overtitle"),
                AppCompatResources.getDrawable(getActivity(), R.drawable.ic_settings_debug));
    }

    /**
     * Dispatches on the action id cast to int; ids without a case (for example the version action
     * or 10) fall through the switch and do nothing.
     */
    @Override
    public void onGuidedActionClicked(final GuidedAction action) {
        final Context context = getActivity();
        switch ((int) action.getId()) {
            // Sending device info needs a connection first and a configured email second. When
            // offline this returns silently, without the email-missing toast.
            case 1:
                if (ContentLoader.isConnected()) {
                    if (isEmailConfigured(context)) {
                        // Send device info
                        String id = BugReport.sendDeviceInfoReport();

                        // Notifica
                        ToastUtils.showWarning(context, context.getString(R.string.toast_log_sended)
                                + " #" + id);

                        // Refresca mensaje
                        findActionById(5).setDescription(SettingsPrefs.getCrashReportText(context));
                        // After a send, the "last sent" row (id 5) is refreshed at once from
                        // SettingsPrefs.getCrashReportText, instead of waiting for the next
                        // onResume.
                        notifyActionChanged(findActionPositionById(5));
                    }
                }
                break;
            // Cases 2, 3 and 4 only push a sub-step onto the fragment manager; all the logic for
            // those flows lives in the nested step classes.
            case 2:
                // Logcat
                GuidedStepSupportFragment.add(getFragmentManager(), new LogcatStep());
                break;
            case 3:
                // Player Engine
                GuidedStepSupportFragment.add(getFragmentManager(), new EngineLogStep());
                break;
            case 4:
                // Database log
                GuidedStepSupportFragment.add(getFragmentManager(), new DatabaseLogStep());
                break;
            case 5:
                // ultimo email enviado
                if (!action.getDescription().toString().equalsIgnoreCase(context.getString(R.string.never))) {
                    // The dialog's second button is labelled copy, and that button is delivered
                    // through onCancel, so onCancel, not onConfirm, holds the copy logic.
                    DialogHelper.showConfirmDialog(context, action.getTitle().toString(), action.getDescription().toString(),
                            getString(R.string.ok), getString(R.string.copy), new DialogHelper.DialogCallback() {
                                @Override
                                public void onConfirm() {
                                }

                                @Override
                                public void onCancel() {
                                    // The description is read again when the button is pressed,
                                    // not captured when the dialog opened, so it copies whatever
                                    // row 5 shows at that moment.
                                    CommonUtils.copyToClipboard(context, action.getDescription().toString());
                                    ToastUtils.showWarningRes(context, R.string.copied);
                                }

                                @Override
                                public void onDismiss() {
                                }
                            });
                } else {
                    DialogHelper.showOkDialog(context,
                            action.getTitle().toString(), action.getDescription().toString());
                }
                break;
            // Opens a toggle step seeded with the current debug-messages preference. Its
            // description on this screen is rebuilt in onResume after the step is closed.
            case 6:
                // debug messages
                ChoiceFragment messagesFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_debug_title),
                        getResources().getString(R.string.setting_debug_showmessages_title),
                        getResources().getString(R.string.setting_debug_showmessages_title_description),
                        getResources().getString(R.string.setting_debug_showmessages_content_description),
                        R.drawable.ic_guideaction_debug_showinfo,
                        null,
                        SettingsPrefs.isDebugMessages(context),
                        null);

                messagesFragment.setListener(new ChoiceFragment.ChoiceListener() {
                    @Override
                    public void onChoiceSelected(int position, Bundle data) {
                        // Position 0 of the toggle means enabled; any other position stores false.
                        SettingsPrefs.setDebugMessages(context, position == 0);
                    }
                });
                GuidedStepSupportFragment.add(getFragmentManager(), messagesFragment);
                break;
            case 7:
                // test key codes
                ActivityKeycodes.start(getActivity());
                break;
            // Starts the key-code test activity directly, with no connection or permission checks.
            case 8:
                // open browser
                if (ContentLoader.isConnected()) {
                    // The URL dialog opens only when connected, starts with an empty value, and
                    // uses a URI keyboard without suggestions.
                    DialogHelper.showSingleInputDialog(context,
                            context.getString(R.string.setting_debug_testwebbrowser_title),
                            context.getString(R.string.setting_debug_testwebbrowser_title_description),
                            context.getString(R.string.url),
                            context.getString(R.string.ok),
                            context.getString(R.string.cancel),
                            "",
                            InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_URI
                                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                            new DialogHelper.InputCallback() {
                                @Override
                                public boolean validate(final String value) {
                                    // A value that CommonUtils.isValidSource rejects shows an
                                    // error toast and returns false, so accept is reached only
                                    // with a value that passed this check.
                                    if (!CommonUtils.isValidSource(value)) {
                                        ToastUtils.showErrorRes(context, R.string.toast_notvalid_url);
                                        return false;
                                    }
                                    return true;
                                }

                                // Opens the web view with the test-browser title and the entered
                                // URL; the value is passed on as typed.
                                @Override
                                public void accept(String value) {
                                    // abrir webview
                                    ActivityWebview.start3(context,
                                            context.getString(R.string.setting_debug_testwebbrowser_title),
                                            value);
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                }
                break;
            // The adapter check is started only when DeviceInfo.isNetworkConnected returns false;
            // when it returns true, the click does nothing. The outcome shows up later in action
            // 9's description through adapterStatusObserver.
            case 9:
                // dispara el servico que comprueba el estado del adaptador
                if (!DeviceInfo.isNetworkConnected(context)) {
                    AdapterRestoreCheckerWork.startCheck();
                }
                break;
            // Shows the dev-info title together with the on/off label chosen in onCreateActions;
            // the click itself changes nothing.
            case 20:
                DialogHelper.showOkDialog(context,
                        action.getTitle().toString(), action.getDescription().toString());
                break;
        }
    }

    /**
     * Removing the observer here balances the observeForever call in onResume. Because
     * observeForever is not tied to a lifecycle, skipping the removal would leave one extra
     * registration after each resume, and that observer would outlive the fragment.
     */
    @Override
    public void onPause() {
        super.onPause();

        //unregister listeners, brodcasts, observers.
        SleepTimerData.getInstance().removeObserver(adapterStatusObserver);
    }

    /**
     * Runs after any pushed step is popped, so this is where descriptions that depend on
     * preferences are refreshed. Debug messages use index 1 when disabled and 0 when enabled; the
     * last-sent text comes from SettingsPrefs.getCrashReportText.
     */
    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();

        // debug messages
        findActionById(6).setDescription(OptionLabels.getOnOffLabels()[!SettingsPrefs.isDebugMessages(activity) ? 1 : 0]);
        notifyActionChanged(findActionPositionById(6));

        // Last sent
        findActionById(5).setDescription(SettingsPrefs.getCrashReportText(activity));
        notifyActionChanged(findActionPositionById(5));

        // Hands the actionIds array ({6}) to BaseGuidedFragment after the descriptions have been
        // refreshed.
        setActionIds(actionIds);


        //register listeners, brodcasts, observers.
        SleepTimerData.getInstance().observeForever(adapterStatusObserver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The accessibility description is set in onStart, so it applies each time the fragment
        // becomes visible again.
        setContentDescription(R.string.setting_debug_content_description);
    }

    // <editor-fold defaultstate="collapsed" desc="DatabaseLogStep">
    public static class DatabaseLogStep extends BaseGuidedFragment {

        /**
         * Save (id 1) is always present; email (id 2) is added only when report sending is
         * enabled. Chevron values are set on the shared stylist before the actions are built.
         */
        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            // This cast requires BaseGuidedFragment's onCreateActionsStylist to return a
            // ChevronActionsStylist; any other stylist type throws ClassCastException here.
            ChevronActionsStylist guidedActionsStylist = (ChevronActionsStylist) getGuidedActionsStylist();
            guidedActionsStylist.setChevronForIds(3, new int[]{1});
            guidedActionsStylist.setChevronForIds(1, new int[]{2});

            Context context = getActivity();

            // Version info
            actions.add(ApplicationBase.createVersionAction(context));

            // Save
            actions.add(new GuidedAction.Builder(context)
                    .id(1)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_log_save))
                    .title(getResources().getString(R.string.setting_debug_log_save_title))
                    .description(getResources().getString(R.string.setting_debug_log_save_title_description))
                    .build());

            // Email
            if (PlayerFeatures.isReportSendingEnabled()) {
                actions.add(new GuidedAction.Builder(context)
                        .id(2)
                        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_log_send))
                        .title(getResources().getString(R.string.setting_debug_log_email_title))
                        .description(getResources().getString(R.string.setting_debug_log_email_title_description))
                        .build());
            }
        }

        @Override
        public
        @NonNull
        GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            // The breadcrumb here is the fixed debug title, not an argument, so this step needs no
            // Bundle.
            return new GuidanceStylist.Guidance(getResources().getString(R.string.setting_debug_dblog_title),
                    getResources().getString(R.string.setting_debug_dblog_title_description),
                    getResources().getString(R.string.setting_debug_title),
                    AppCompatResources.getDrawable(getActivity(), R.drawable.ic_settings_debug_db));
        }

        /**
         * Both actions go through ExportDatabaseLogTask, so the database backup always runs off
         * the main thread.
         */
        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            Context context = getActivity();
            switch ((int) action.getId()) {
                case 1:
                    // Save only: sendEmail is false and the message is empty. THREAD_POOL_EXECUTOR
                    // lets this task run alongside other AsyncTasks instead of waiting in the
                    // serial queue.
                    new ExportDatabaseLogTask(getActivity(), false, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case 2:
                    // The email check comes before the connection check, so the missing-email
                    // toast appears even while offline.
                    if (isEmailConfigured(context) && ContentLoader.isConnected()) {
                        DialogHelper.showSingleInputDialog(context, context.getString(R.string.setting_debug_dblog_title),
                                context.getString(R.string.setting_debug_dblog_title_description),
                                context.getResources().getString(R.string.setting_emaillogcat_problem),
                                context.getResources().getString(R.string.send),
                                context.getResources().getString(R.string.cancel),
                                "",
                                new DialogHelper.InputCallback() {
                                    @Override
                                    public boolean validate(final String body) {
                                        // Every body, including an empty one, is accepted.
                                        return true;
                                    }

                                    @Override
                                    public void accept(String body) {
                                        // The typed text becomes the report message. Backup and
                                        // upload both run inside the task's doInBackground.
                                        new DatabaseLogStep.ExportDatabaseLogTask(getActivity(), true, body).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                    }
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            setContentDescription(R.string.setting_debug_dblog_content_description);
        }

        // <editor-fold defaultstate="collapsed" desc="ExportDatabaseLogTask">
        public class ExportDatabaseLogTask extends AsyncTask<Void, Void, String> {
            /**
             * Assigned in onPreExecute and closed in onPostExecute; it stays null until the task
             * starts executing.
             */
            ProgressDialog progressDialog;
            Context context;
            boolean sendEmail;
            String message;

            /**
             * The context is used for the progress dialog and the toasts on the UI thread, and for
             * BugReport.backupDatabases on the worker thread.
             */
            public ExportDatabaseLogTask(Context context, boolean sendEmail, String message) {
                this.context = context;
                this.sendEmail = sendEmail;
                this.message = message;
            }

            /**
             * Backs up the databases to a zip file. It returns the report id only when sendEmail
             * is true and the backup produced a file; in every other case it returns null.
             */
            @Override
            protected String doInBackground(Void... voids) {
                File zipfile = BugReport.backupDatabases(context);
                // A null zip file skips the upload, so a failed backup reaches onPostExecute as a
                // null result.
                if (sendEmail && zipfile != null) {
                    String id = BugReport.sendDatabasesReport(message, zipfile);
                    return id;
                }
                return null;
            }

            /**
             * Runs on the UI thread after doInBackground. It closes the progress dialog, then
             * chooses a toast from the result and the sendEmail flag.
             */
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The isShowing check avoids cancelling a dialog that has already been dismissed.
                if (context != null && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                // A non-empty result is a report id, for example 42 giving the sent toast followed
                // by " #42". An empty or null result shows the zip error, but only when sendEmail
                // was requested.
                if (!TextUtils.isEmpty(result)) {
                    ToastUtils.showWarning(context, sendEmail
                            ? context.getString(R.string.toast_log_sended) + " #" + result
                            : context.getString(R.string.toast_log_saved) + "\n" + StorageFiles.getDbBackupFile().getAbsolutePath());
                } else {
                    if (sendEmail) {
                        ToastUtils.showErrorRes(context, R.string.toast_logcat_zip_error);
                    }
                }
            }

            /**
             * Runs on the UI thread before doInBackground, so the dialog is already showing while
             * the backup runs.
             */
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The message shows the target path from StorageFiles.getDbBackupFile() while the
                // export runs; the two boolean flags are passed to DialogHelper as they stand.
                progressDialog = DialogHelper.showProgressDialog(context,
                        context.getString(R.string.dialog_exportdb_title),
                        context.getString(R.string.execution) + "\n" + StorageFiles.getDbBackupFile().getAbsolutePath(),
                        true,
                        false);
            }
        }
        // </editor-fold>
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="EngineLogStep">
    public static class EngineLogStep extends BaseGuidedFragment {

        /**
         * Passed to setActionIds in onResume; it lists only the logging toggle (id 1).
         */
        int[] actionIds = {1};

        /**
         * Adds no actions; the list is built in buildActions and installed in onResume so it
         * reflects the logging preference after the toggle step returns.
         */
        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            // Sets chevron 3 for save (id 2) and chevron 1 for send (id 3); the stylist comes from
            // BaseGuidedFragment and must be a ChevronActionsStylist.
            ChevronActionsStylist guidedActionsStylist = (ChevronActionsStylist) getGuidedActionsStylist();
            guidedActionsStylist.setChevronForIds(3, new int[]{2});
            guidedActionsStylist.setChevronForIds(1, new int[]{3});
        }

        @Override
        public
        @NonNull
        GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getResources().getString(R.string.setting_debug_enginelog_title),
                    getResources().getString(R.string.setting_debug_enginelog_title_description),
                    getResources().getString(R.string.setting_debug_title),
                    AppCompatResources.getDrawable(getActivity(), R.drawable.ic_settings_debug_engine));
        }

        /**
         * Id 1 opens the logging toggle, id 2 saves the engine logs zip on the UI thread, and id 3
         * asks for a message and then zips and sends the logs.
         */
        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            final Context context = getActivity();
            switch ((int) action.getId()) {
                case 1:
                    // Logs
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The permission request does not wait for an answer; the toggle step
                        // below opens right away, and onChoiceSelected checks the permission
                        // again.
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                        }
                    }
                    // The toggle starts at the stored logging value, so reopening it shows the
                    // current state.
                    ChoiceFragment engineLogFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_debug_enginelog_title),
                            getResources().getString(R.string.setting_debug_loggingplayer_title),
                            getResources().getString(R.string.setting_debug_loggingplayer_title_description),
                            getResources().getString(R.string.setting_debug_loggingplayer_content_description),
                            R.drawable.ic_guideaction_engine_enable,
                            null,
                            SettingsPrefs.isLogging(context),
                            null);

                    // Changes here reach this step's list only when onResume calls buildActions
                    // after the toggle step is popped.
                    engineLogFragment.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(final int position, Bundle data) {
                            // Position 0 asks for logging on; on API 23 and above it is switched
                            // back to false when write-storage permission is still missing, so
                            // "on" is never stored without that permission.
                            boolean logging = position == 0;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // logging needs write access to external storage
                                if (ContextCompat.checkSelfPermission(getActivity(),
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    logging = false;
                                }
                            }
                            // Enabling logging shows a warning toast through the error style; this
                            // happens only when logging really ends up on.
                            if (logging) {
                                ToastUtils.showErrorRes(context, R.string.toast_enabledplayerlogs_warning);
                            }

                            // The stored value also controls whether save and send are enabled in
                            // buildActions.
                            SettingsPrefs.setLogging(context, logging);
                        }
                    });
                    GuidedStepSupportFragment.add(getFragmentManager(), engineLogFragment);
                    break;
                // Zips the logs synchronously inside the click handler. A null file means the
                // export failed and shows the zip error; otherwise the toast shows the engine zip
                // path.
                case 2:
                    // Save
                    if (BugReport.exportLogcatZip(context) != null) {
                        ToastUtils.showWarning(context, context.getString(R.string.toast_log_saved)
                                + "\n" + StorageFiles.getEngineZipFile().getAbsolutePath());
                    } else {
                        ToastUtils.showErrorRes(context, R.string.toast_logcat_zip_error);
                    }
                    break;
                // As in the database step, the email check runs first, so its toast appears even
                // when offline.
                case 3:
                    // Email
                    if (isEmailConfigured(context) && ContentLoader.isConnected()) {
                        DialogHelper.showSingleInputDialog(context, context.getString(R.string.setting_debug_enginelog_title),
                                context.getString(R.string.setting_debug_enginelog_title_description),
                                context.getResources().getString(R.string.setting_emaillogcat_problem),
                                context.getResources().getString(R.string.send),
                                context.getResources().getString(R.string.cancel),
                                "",
                                new DialogHelper.InputCallback() {
                                    @Override
                                    public boolean validate(final String body) {
                                        return true;
                                    }

                                    @Override
                                    public void accept(String body) {
                                        // The zip is built only after the user confirms the
                                        // message, so cancelling the dialog produces no file.
                                        File zipFile = BugReport.exportLogcatZip(context);
                                        if (zipFile != null) {
                                            String id = BugReport.sendEngineLogsReport(body, zipFile);
                                            ToastUtils.showWarning(context, context.getString(R.string.toast_log_sended)
                                                    + " #" + id);
                                        } else {
                                            ToastUtils.showErrorRes(context, R.string.toast_logcat_zip_error);
                                        }
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                    }
                    break;
            }
        }

        /**
         * Reads the logging preference once and builds the version row, the toggle (label index 0
         * when on, 1 when off) and the save and send rows. Save and send are enabled only while
         * logging is on, and send is present only when report sending is enabled.
         */
        public List<GuidedAction> buildActions() {
            Context context = getActivity();
            boolean isLogging = SettingsPrefs.isLogging(getActivity());
            List<GuidedAction> allActions = new ArrayList<>();

            // Version info
            allActions.add(ApplicationBase.createVersionAction(context));

            // Logcat on/off
            allActions.add(new GuidedAction.Builder(context)
                    .id(1)
                    .title(getResources().getString(R.string.setting_debug_loggingplayer_title))
                    .description(OptionLabels.getOnOffLabels()[isLogging ? 0 : 1])
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_engine_enable))
                    .hasNext(true)
                    .build());

            // Save logs on disk
            allActions.add(new GuidedAction.Builder(context)
                    .id(2)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_log_save))
                    .title(getResources().getString(R.string.setting_debug_log_save_title))
                    .description(getResources().getString(R.string.setting_debug_log_save_title_description))
                    .enabled(isLogging)
                    .build());

            // Send by Email
            if (PlayerFeatures.isReportSendingEnabled()) {
                allActions.add(new GuidedAction.Builder(context)
                        .id(3)
                        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_log_send))
                        .title(getResources().getString(R.string.setting_debug_log_email_title))
                        .description(getResources().getString(R.string.setting_debug_log_email_title_description))
                        .enabled(isLogging)
                        .build());
            }
            return allActions;
        }

        /**
         * setActions replaces the whole list on every resume, so the description and enabled
         * states always follow the current preference.
         */
        @Override
        public void onResume() {
            super.onResume();
            FragmentActivity activity = getActivity();
            setActions(buildActions());
            setActionIds(actionIds);
        }

        @Override
        public void onStart() {
            super.onStart();
            setContentDescription(R.string.setting_debug_typelog_content_description);
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="LogcatStep">
    public static class LogcatStep extends BaseGuidedFragment {

        /**
         * Save (id 1) writes a logcat file; send (id 2) leads to LogTypeStep and is present only
         * when report sending is enabled.
         */
        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            ChevronActionsStylist guidedActionsStylist = (ChevronActionsStylist) getGuidedActionsStylist();
            // Only id 1 gets a chevron value here (3).
            guidedActionsStylist.setChevronForIds(3, new int[]{1});

            Context context = getActivity();

            // Version info
            actions.add(ApplicationBase.createVersionAction(context));

            // Logcat 2 file
            actions.add(new GuidedAction.Builder(context)
                    .id(1)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_log_save))
                    .title(getResources().getString(R.string.setting_debug_log_save_title))
                    .description(getResources().getString(R.string.setting_debug_log_save_title_description))
                    .build());

            // Email & message
            if (PlayerFeatures.isReportSendingEnabled()) {
                actions.add(new GuidedAction.Builder(context)
                        .id(2)
                        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_log_send))
                        .title(getResources().getString(R.string.setting_debug_log_email_title))
                        .description(getResources().getString(R.string.setting_debug_log_email_title_description))
                        .hasNext(true)
                        .build());
            }
        }

        @Override
        public
        @NonNull
        GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getResources().getString(R.string.setting_debug_logcat_title),
                    getResources().getString(R.string.setting_debug_logcat_title_description),
                    getResources().getString(R.string.setting_debug_title),
                    AppCompatResources.getDrawable(getActivity(), R.drawable.ic_settings_debug_logcat));
        }

        /**
         * Id 1 writes the logcat file when permitted; id 2 pushes the report-type step once email
         * and connection checks pass.
         */
        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentActivity activity = getActivity();
            switch ((int) action.getId()) {
                case 1:
                    // On API 23 and above without write permission, this only requests it and
                    // returns. The file is not written, so the user has to press the action again
                    // after granting.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && (ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    } else {
                        // Reached on lower API levels or when permission is already granted; the
                        // true flag is passed to BugReport as it stands.
                        BugReport.createLogcatFile(activity, true);
                    }
                    break;
                case 2:
                    // The email check runs first, so its toast appears even when offline, and the
                    // type picker opens only when both checks pass.
                    if (isEmailConfigured(activity) && ContentLoader.isConnected()) {
                        GuidedStepSupportFragment.add(getFragmentManager(), new LogTypeStep());
                    }
                    break;

            }
        }

        @Override
        public void onStart() {
            super.onStart();
            setContentDescription(R.string.setting_debug_typelog_content_description);
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="LogTypeStep">
    public static class LogTypeStep extends BaseGuidedFragment {

        /**
         * Offers three report types (ids 1 to 3) after the version row, all with the same default
         * chevron.
         */
        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            ChevronActionsStylist guidedActionsStylist = (ChevronActionsStylist) getGuidedActionsStylist();
            // Every action in this step uses chevron value 1 rather than a per-id list.
            guidedActionsStylist.setDefaultChevron(1);

            Context context = getActivity();

            // Version info
            actions.add(ApplicationBase.createVersionAction(context));

            actions.add(new GuidedAction.Builder(context)
                    .id(1)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_logcat_bug))
                    .title(getResources().getString(R.string.setting_debug_typelog_bug_title))
                    .description(getResources().getString(R.string.setting_debug_typelog_bug_title_description))
                    .build());
            actions.add(new GuidedAction.Builder(context)
                    .id(2)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_logcat_offer))
                    .title(getResources().getString(R.string.setting_debug_typelog_offer_title))
                    .description(getResources().getString(R.string.setting_debug_typelog_offer_title_description))
                    .build());
            actions.add(new GuidedAction.Builder(context)
                    .id(3)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_logcat_question))
                    .title(getResources().getString(R.string.setting_debug_typelog_question_title))
                    .description(getResources().getString(R.string.setting_debug_typelog_question_title_description))
                    .build());
        }

        @Override
        public
        @NonNull
        GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getResources().getString(R.string.setting_debug_log_email_title),
                    getResources().getString(R.string.setting_debug_typelog_title_description),
                    getResources().getString(R.string.setting_debug_logcat_title),
                    AppCompatResources.getDrawable(getActivity(), R.drawable.ic_settings_debug_logcat));
        }

        /**
         * Every action, whatever its id, opens the same message dialog; the chosen type reaches
         * the report only through its title.
         */
        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            final Context context = getActivity();
            // Tags the report with the chosen type. For a title "Bug" the header is "(Bug) ", and
            // it is joined in front of the typed message.
            final String header = "(" + action.getTitle().toString() + ") ";
            // The input type argument is -1 here, where the other dialogs in this file pass
            // explicit InputType flags.
            DialogHelper.showSingleInputDialog(context, context.getString(R.string.setting_debug_log_email_title),
                    action.getTitle().toString(),
                    context.getString(R.string.setting_emaillogcat_problem),
                    context.getString(R.string.send),
                    context.getString(R.string.cancel),
                    "",
                    -1,
                    new DialogHelper.InputCallback() {
                        @Override
                        public boolean validate(final String origin) {
                            // Every message, including an empty one, is accepted, so a report may
                            // hold only the header.
                            return true;
                        }

                        @Override
                        public void accept(String body) {
                            // Sends the tagged text with false and null as the other arguments,
                            // then shows the returned id after the sent toast, as in " #id".
                            String id = BugReport.sendErrorReport(false, StringUtils
                                    .concat(new String[]{header, body}), null);
                            ToastUtils.showWarning(context, context.getString(R.string.toast_log_sended)
                                    + " #" + id);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        }

        /**
         * The logcat accessibility description is set each time this step starts.
         */
        @Override
        public void onStart() {
            super.onStart();
            setContentDescription(R.string.setting_debug_logcat_content_description);
        }
    }
    // </editor-fold>
}
