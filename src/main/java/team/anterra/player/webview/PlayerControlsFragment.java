/*
 * Shows a leanback playback-style overlay for the web page, with a description (page title and
 * URL) and two rows of buttons. Primary buttons are back, refresh and forward; secondary buttons
 * are QR code, close and share. All page data and actions come through a ControlsListener, which
 * must be set before the fragment is created. The listener also serves as the controls row's item,
 * so the description presenter reads from it. onCreate builds the presenters, actions and adapter
 * once. Clicks are dispatched by action id, and fade-in and fade-out completion are forwarded to
 * the listener.
 */
package team.anterra.player.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;
import androidx.leanback.widget.RowPresenter;
import androidx.appcompat.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import team.anterra.player.overlay.AutoFitText;
import team.anterra.player.ui.presenter.FocusFadeActionPresenter;
import team.anterra.player.ui.presenter.IconLabelActionPresenter;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DialogHelper;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class PlayerControlsFragment extends PlaybackSupportFragment {

    /**
     * Implemented by the host activity. The same object becomes the PlaybackControlsRow item,
     * which DescriptionPresenter casts back to read the title and URL.
     */
    public interface ControlsListener {
        void goBack();

        void goForward();

        void reload();

        void close();

        String getTitle();

        String getUrl();

        boolean canGoBack();

        boolean canGoForward();

        void onFadeIn();

        void onFadeOut();
    }

    private class PlaybackAction extends PlaybackControlsRow.MultiAction {

        public PlaybackAction(int id) {
            super(id);
        }
    }

    class DescriptionPresenter extends AbstractDetailsDescriptionPresenter {
        public DescriptionPresenter(Context context) {
        }

        @Override
        protected void onBindDescription(ViewHolder vh, Object item) {
            // The item is the listener passed to PlaybackControlsRow in buildActions.
            ControlsListener data = (ControlsListener) item;
            if (vh != null) {
                vh.getTitle().setText(data.getTitle());
                vh.getSubtitle().setText(data.getUrl());
                // The title is kept to one line and shrunk to fit rather than wrapped; the URL
                // sits in the subtitle slot.
                vh.getTitle().setSingleLine();
                new AutoFitText(vh.getTitle()).apply();
                ViewUtils.applyFont(vh.getTitle());
                ViewUtils.applyDefaultFont(vh.getSubtitle(), true);
            }
        }
    }

    private Context context;
    private ViewGroup rootView;
    private ControlsListener controlsListener;
    private DescriptionPresenter descriptionPresenter;
    private PlaybackControlsRowPresenter controlsPresenter;
    private IconLabelActionPresenter primaryButtonPresenter;
    private FocusFadeActionPresenter secondaryButtonPresenter;
    private ArrayObjectAdapter rowsAdapter;
    private ArrayObjectAdapter primaryActions;
    private ArrayObjectAdapter secondaryActions;
    private PlaybackControlsRow controlsRow;
    private PlaybackAction backAction;
    private PlaybackAction forwardAction;
    private PlaybackAction refreshAction;

    /**
     * Requires context, controlsListener and rowsAdapter to be set first, which setupRows and
     * onCreate ensure. Back and forward availability is read once here. When the page cannot go
     * that way, the action's id becomes −1, so its button still shows but onActionClicked ignores
     * it.
     */
    private void buildActions() {
        primaryButtonPresenter = new IconLabelActionPresenter(R.layout.lb_control_button_primary);
        primaryActions = new ArrayObjectAdapter(primaryButtonPresenter);

        secondaryButtonPresenter = new FocusFadeActionPresenter(R.layout.lb_control_button_secondary_custom);
        secondaryActions = new ArrayObjectAdapter(secondaryButtonPresenter);

        controlsRow = new PlaybackControlsRow(this.controlsListener);
        controlsRow.setPrimaryActionsAdapter(primaryActions);
        controlsRow.setSecondaryActionsAdapter(secondaryActions);

        backAction = new PlaybackAction(101);
        backAction.setIcon(AppCompatResources.getDrawable(this.context, R.drawable.ic_action_player_back));
        backAction.setId(this.controlsListener != null && this.controlsListener.canGoBack() ? 101 : -1);
        primaryActions.add(backAction);

        refreshAction = new PlaybackAction(103);
        refreshAction.setIcon(AppCompatResources.getDrawable(this.context, R.drawable.ic_action_player_refresh));
        primaryActions.add(refreshAction);

        forwardAction = new PlaybackAction(102);
        forwardAction.setIcon(AppCompatResources.getDrawable(this.context, R.drawable.ic_action_player_forward));
        forwardAction.setId(this.controlsListener != null && this.controlsListener.canGoForward() ? 102 : -1);
        primaryActions.add(forwardAction);

        // The ids 200, 201 and 202 are the values matched in onActionClicked for QR code, close
        // and share.
        Action qrcode = new PlaybackAction(200);
        qrcode.setIcon(AppCompatResources.getDrawable(this.context, R.drawable.ic_action_player_qrcode));
        qrcode.setLabel1(context.getResources().getString(R.string.qrcode));
        secondaryActions.add(qrcode);

        Action cancel = new PlaybackAction(201);
        cancel.setIcon(AppCompatResources.getDrawable(this.context, R.drawable.ic_action_player_close));
        cancel.setLabel1(context.getResources().getString(R.string.close));
        secondaryActions.add(cancel);

        Action shareUrl = new PlaybackAction(202);
        shareUrl.setIcon(AppCompatResources.getDrawable(this.context, R.drawable.ic_action_player_share));
        shareUrl.setLabel1(context.getResources().getString(R.string.share));
        secondaryActions.add(shareUrl);

        // The single row added to the adapter, which setupRows then installs with setAdapter.
        rowsAdapter.add(controlsRow);
    }

    private void setupRows() {
        this.descriptionPresenter = new DescriptionPresenter(this.getActivity());
        this.controlsPresenter = new PlaybackControlsRowPresenter(this.descriptionPresenter) {
            @Override
            protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
                // The time label is looked up from the row view's root.
                PlaybackControlsRowPresenter.ViewHolder viewHolder = (PlaybackControlsRowPresenter.ViewHolder) super.createRowViewHolder(parent);
                // Hide the current time label
                View view = viewHolder.view.getRootView().findViewById(R.id.current_time);
                view.setVisibility(View.GONE);
                return viewHolder;
            }
        };
        this.controlsPresenter.setOnActionClickedListener(new OnActionClickedListener() {
            @Override
            public void onActionClicked(Action action) {
                // Any id not listed here, including −1 from a disabled back or forward action, is
                // ignored.
                switch ((int) action.getId()) {
                    case 101: // back
                        PlayerControlsFragment.this.controlsListener.goBack();
                        break;
                    case 102: // forward
                        PlayerControlsFragment.this.controlsListener.goForward();
                        break;
                    case 103: // refresh
                        PlayerControlsFragment.this.controlsListener.reload();
                        break;
                    case 200:
                        // The URL is passed both as the shown text and as the QR content.
                        DialogHelper.showQrCodeDialog(getActivity(), PlayerControlsFragment.this.controlsListener.getTitle(), PlayerControlsFragment.this.controlsListener.getUrl(), PlayerControlsFragment.this.controlsListener.getUrl(), true);
                        break;
                    case 201:
                        PlayerControlsFragment.this.controlsListener.close();
                        break;
                    case 202:
                        CommonUtils.shareText(getActivity(), PlayerControlsFragment.this.controlsListener.getTitle(), PlayerControlsFragment.this.controlsListener.getUrl());
                        break;
                }
            }
        });

        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        presenterSelector.addClassPresenter(PlaybackControlsRow.class, this.controlsPresenter);
        // rowsAdapter must exist before buildActions runs, because buildActions adds the controls
        // row to it.
        this.rowsAdapter = new ArrayObjectAdapter(presenterSelector);
        this.buildActions();
        this.setAdapter(this.rowsAdapter);
    }

    /**
     * Must be called before the fragment is added. onCreate builds the row from the listener, and
     * the click and fade handlers call it without a null check.
     */
    public void setListener(ControlsListener listener) {
        this.controlsListener = listener;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fade completion goes to the host; on fade-out the host removes this fragment when the
        // overlay auto-hides.
        this.setFadeCompleteListener(new OnFadeCompleteListener() {
            @Override
            public void onFadeInComplete() {
                PlayerControlsFragment.this.controlsListener.onFadeIn();
            }

            @Override
            public void onFadeOutComplete() {
                PlayerControlsFragment.this.controlsListener.onFadeOut();
            }
        });
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Captured before setupRows because buildActions loads drawables and strings through this
        // context.
        this.context = this.getActivity();
        Handler handler = new Handler();
        this.setupRows();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        return this.rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
