/*
 * Drives the app update screen from the shared UpdateStatus live data. While the fragment is
 * started it observes that data, keeping the update each message carries and showing the message,
 * plus the percent while downloading, as extra text. The actions from onCreateActions read that
 * update and the static busy checks, and clicks enqueue a check or start the download. The host
 * calls onClosing and canFinish to decide on cancelling a check and on leaving the screen.
 */
package team.anterra.player.updatework;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.lifecycle.Observer;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import team.anterra.player.ApplicationBase;
import team.anterra.player.settings2.BaseGuidedFragment;
import team.anterra.player.update.model.Update;
import team.anterra.player.util.CaseUtils;
import team.anterra.player.util.DeviceInfo;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Update screen of ActivityUpdate. It checks for an update when nothing is known yet, shows the
 * progress of the check and the download under the guidance, and offers the download of a found
 * update. The downloaded apk is installed by ActivityMain.
 */
public class UpdateGuidedStep extends BaseGuidedFragment {
    private static final int ACTION_CHECK = 1;
    private static final int ACTION_DOWNLOAD = 2;

    /**
     * Null until a message carrying an update arrives.
     */
    private Update update;

    private final Observer<UpdateMessage> observer = new Observer<UpdateMessage>() {
        @Override
        public void onChanged(UpdateMessage message) {
            if (message == null) {
                return;
            }
            update = message.update;
            String text = message.message;
            // The same test as UpdateStatus.isDownloading: a downloaded state without a file is a
            // running download, so message Downloading at 42 shows Downloading, a line break, then
            // 42%, and a null message shows just 42%.
            if (message.status == UpdateMessage.UpdateState.downloaded && message.file == null) {
                text = (text == null ? "" : text + "\n") + message.progress + "%";
            }
            setExtraText(text);
            refreshActions();
        }
    };

    public static UpdateGuidedStep newInstance() {
        return new UpdateGuidedStep();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateMessage current = UpdateStatus.getLiveData().getValue();
        // A check starts only when no state is known or it is idle, so reopening the screen during
        // a check or download does not start another.
        if (current == null || current.status == UpdateMessage.UpdateState.idle) {
            UpdateCheckWork.enqueueCheck(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Observed from start to stop only; a fresh registration receives the latest value, so the
        // text catches up with work done while the screen was stopped.
        UpdateStatus.getLiveData().observe(this, observer);
    }

    @Override
    public void onStop() {
        super.onStop();
        UpdateStatus.getLiveData().removeObserver(observer);
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        Context context = getActivity();
        return new GuidanceStylist.Guidance(CaseUtils.localizedText(context, R.string.refreshing_app_title),
                getString(R.string.setting_info_version_title) + ": " + DeviceInfo.getVersionName(),
                ApplicationBase.getAppName(),
                AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_findnewversion));
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        Context context = getActivity();
        // The check action is disabled while a check or download runs; the download action is
        // added only for an update with a download url and is disabled during a download.
        actions.add(new GuidedAction.Builder(context)
                .id(ACTION_CHECK)
                .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_findnewversion))
                .title(getString(R.string.checkconnection_check_updates))
                .enabled(!UpdateStatus.isBusy())
                .build());
        if (update != null && !TextUtils.isEmpty(update.update_download_url)) {
            actions.add(new GuidedAction.Builder(context)
                    .id(ACTION_DOWNLOAD)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_download))
                    .title(getString(R.string.app_option_download))
                    .description(update.getUpdateTitle(context) + "\n" + update.getUpdateDescription(context))
                    .multilineDescription(true)
                    .enabled(!UpdateStatus.isDownloading())
                    .build());
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if (action.getId() == ACTION_CHECK) {
            UpdateCheckWork.enqueueCheck(true);
        } else if (action.getId() == ACTION_DOWNLOAD && update != null) {
            // The download uses the url of the update kept from the last message.
            UpdateDownloadWork.startDownload(update.update_download_url);
        }
    }

    /**
     * A check started here stops when the screen closes; a download goes on.
     */
    public void onClosing() {
        // A running state that is not a download is a check, the only work cancelled here.
        if (UpdateStatus.isBusy() && !UpdateStatus.isDownloading()) {
            UpdateCheckWork.cancelWork();
        }
    }

    /**
     * Left closes the screen only while nothing runs.
     */
    public boolean canFinish() {
        return !UpdateStatus.isBusy();
    }
}
