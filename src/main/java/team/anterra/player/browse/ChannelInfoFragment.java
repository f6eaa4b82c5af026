/*
 * Builds a channel info panel with logo, number, name, an optional player name and feature icons
 * chosen per channel by SettingsPrefs, then fills up to three EPG rows in the background. The
 * channel arrives serialized in the arguments. onCreateView captures the PlaylistManager time
 * once, and that one timestamp drives both the EPG query and the on-air and progress maths in
 * EpgLoadTask. The task runs on the thread pool and writes into rootView on the main thread when
 * it finishes.
 */
package team.anterra.player.browse;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import team.anterra.player.SettingsPrefs;
import team.anterra.player.ThemeUtils;
import team.anterra.player.channel.PlaylistManager;
import team.anterra.player.epg.EpgEvent;
import team.anterra.player.epg.EpgProgramBuilder;
import team.anterra.player.overlay.LogoRenderer;
import team.anterra.player.settings.ProgramItem;
import team.anterra.player.util.TimeFormatter;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ChannelInfoFragment extends Fragment {
	ProgramItem channel;
	/**
	 * Captured once in onCreateView, so the query, the on-air test and the progress bar all use
	 * the same instant.
	 */
	Long currentTime;
	/**
	 * Kept so EpgLoadTask can find the EPG views after onCreateView has returned.
	 */
	View rootView;

	/**
	 * Stores the channel under "virtual_channel", the key onCreateView reads back.
	 */
	public static ChannelInfoFragment newInstance(ProgramItem program) {
		ChannelInfoFragment result = new ChannelInfoFragment();
		// pass arguments to fragment as parameters
		Bundle args = new Bundle();
		args.putSerializable("virtual_channel", program);
		result.setArguments(args);
		// fragment with arguments ready
		return result;
	}

	/**
	 * Clears the container and puts in the view that program.createView builds at the
	 * card_inc_subtitle size. A null result hides the container, and clearing first keeps repeated
	 * calls from stacking views. It does nothing when the fragment has no activity.
	 */
	private void fillProgramView(ViewGroup root, EpgEvent program) {
		Context ctx = getActivity();
		if (ctx != null) {
			int epgChannelSize = ctx.getResources().getDimensionPixelOffset(R.dimen.card_inc_subtitle);
			root.removeAllViews();
			final View agelimit = program.createView(ctx, root, epgChannelSize);
			if (agelimit != null) {
				root.setVisibility(View.VISIBLE);
				root.addView(agelimit);
			} else {
				root.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context ctx = getActivity();
		channel = (ProgramItem) getArguments().getSerializable("virtual_channel");
		currentTime = PlaylistManager.getInstance(ctx).getTime();
		// Inflated without a parent, so the root's layout_ attributes are not resolved against the
		// container.
		rootView = inflater.inflate(R.layout.info_channel, null);
		ImageView logo = (ImageView) rootView.findViewById(R.id.channel_logo);
		TextView title = (TextView) rootView.findViewById(R.id.channel_name);
		TextView number = (TextView) rootView.findViewById(R.id.channel_number);
		TextView player = (TextView) rootView.findViewById(R.id.player_name);
		View catchupIcon = rootView.findViewById(R.id.has_catchup);
		View audioTrackIcon = rootView.findViewById(R.id.has_audiotrack);
		View parentalIcon = rootView.findViewById(R.id.has_parentcontrol);
		// The player name uses 70% of the card title size, e.g. 30 px becomes 21 px.
		player.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.card_inc_title) * .7f);
		number.setText(channel.getNumber().toString());
		title.setText(channel.getName());
		int logoHeight = ctx.getResources().getDimensionPixelSize(R.dimen.card_inc_logo_height);
		// The number is scaled to the logo height, e.g. 78 px / 2.6 = 30 px.
		number.setTextSize(TypedValue.COMPLEX_UNIT_PX, logoHeight / 2.6f);
		if (SettingsPrefs.isShowPlayer(ctx)) {
			player.setText(channel.resolveSource(ctx).getDisplayName(ctx));
			player.setVisibility(View.VISIBLE);
		} else {
			player.setVisibility(View.GONE);
		}
		// channel number color depends on split state
		int collectionColorAttribute;
		int collectionColorResolve;
		// Channels with several sources get the highlight colour pair, others the soft white pair;
		// each pair is a theme attribute plus a colour resource.
		if (channel.hasMultipleSources()) {
			collectionColorAttribute = R.attr.colorSplittedText;
			collectionColorResolve = R.color.base_highlight;
		} else {
			collectionColorAttribute = R.attr.colorNotSplittedText;
			collectionColorResolve = R.color.white_soft;
		}
		number.setTextColor(ThemeUtils.resolveColor(ctx, collectionColorAttribute, collectionColorResolve));
		// Each icon shows only when its SettingsPrefs check holds for this channel; otherwise it
		// is removed from layout.
		catchupIcon.setVisibility(SettingsPrefs.isShowCatchupIconFor(ctx, channel) ? View.VISIBLE : View.GONE);
		audioTrackIcon.setVisibility(SettingsPrefs.isShowAudiotrackIconFor(ctx, channel) ? View.VISIBLE : View.GONE);
		parentalIcon.setVisibility(SettingsPrefs.isShowParentControlIconFor(ctx, channel) ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.has_subtitle).setVisibility(SettingsPrefs.isShowSubtitleIconFor(ctx, channel) ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.has_teletext).setVisibility(SettingsPrefs.isShowTeletextIconFor(ctx, channel) ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.has_action).setVisibility(SettingsPrefs.isShowActionIconFor(ctx, channel) ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.has_ads).setVisibility(SettingsPrefs.isShowAdsIconFor(ctx, channel) ? View.VISIBLE : View.GONE);
		ViewUtils.applyFont(rootView);
		LogoRenderer.loadLogo(ctx, logo, LogoRenderer.LogoStyle.logo_icon, getResources().getDimensionPixelOffset(R.dimen.card_inc_logo_width), channel, 0);
		// load current, next, last programs
		new EpgLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return rootView;
	}

	// Загрузка программ EPG для передачи
	class EpgLoadTask extends AsyncTask<Void, Void, ArrayList<EpgEvent>> {
		@Override
		protected ArrayList<EpgEvent> doInBackground(Void... p1) {
			// Asks for at most 3 programmes for the channel uid from currentTime on, with language
			// "ru".
			return EpgProgramBuilder.queryProgramsLimited(channel.getUid(), "ru", currentTime, 3);
		}

		@Override
		protected void onPostExecute(ArrayList<EpgEvent> programs) {
			// root view reset (prevent full rebuild)
			if (rootView == null) {
				return;
			}
			// channel epg container
			LinearLayout epgContainer = (LinearLayout) rootView.findViewById(R.id.epg_container);
			LinearLayout timeContainer = (LinearLayout) rootView.findViewById(R.id.epg_time_container);
			LinearLayout program2Container = (LinearLayout) rootView.findViewById(R.id.epg2_container);
			// Rows 2 and 3 are hidden first, so each early return below leaves them hidden.
			program2Container.setVisibility(View.GONE);
			LinearLayout program3Container = (LinearLayout) rootView.findViewById(R.id.epg3_container);
			program3Container.setVisibility(View.GONE);
			// current program on air?
			if (programs == null || programs.size() <= 0 || !programs.get(0).isOnAir(currentTime)) {
				epgContainer.setVisibility(View.GONE);
				timeContainer.setVisibility(View.GONE);
				return;
			}
			// programs visible
			epgContainer.setVisibility(View.VISIBLE);
			timeContainer.setVisibility(View.VISIBLE);
			EpgEvent program = programs.get(0);
			TextView currentTitle = (TextView) rootView.findViewById(R.id.epg_title);
			ProgressBar currentProgress = (ProgressBar) rootView.findViewById(R.id.progress);
			TextView currentStart = (TextView) rootView.findViewById(R.id.epg_start);
			TextView currentEnd = (TextView) rootView.findViewById(R.id.epg_end);
			TextView currentMinutes = (TextView) rootView.findViewById(R.id.epg_left);
			currentTitle.setText(program.getDisplayTitle());
			currentStart.setText(TimeFormatter.formatTime(program.getStartTime()));
			currentEnd.setText(TimeFormatter.formatTime(program.getEndTime()));
			TextView timeDay = (TextView) rootView.findViewById(R.id.epg_day);
			timeDay.setText(TimeFormatter.formatDay(program.getStartTime()) + " " + "\u2022");
			// Times are in milliseconds. For 20:00 to 21:00 at 20:15, the duration is 3,600,000,
			// the position 900,000 and secondsLeft 2,700,000 / 1000 = 2700 s. The int casts hold
			// up to about 24.8 days.
			int currentProgramDuration = (int) (program.getEndTime() - program.getStartTime());
			int currentProgressPosition = (int) (currentTime - program.getStartTime());
			long secondsLeft = (currentProgramDuration - currentProgressPosition) / 1000L;
			currentProgress.setMax(currentProgramDuration);
			currentProgress.setProgress(currentProgressPosition);
			currentMinutes.setText(TimeFormatter.formatDuration(Long.valueOf(secondsLeft)));
			// agelimit
			fillProgramView((ViewGroup) rootView.findViewById(R.id.epg_agelimit_container), program);
			// 2 epg
			if (programs.size() <= 1 || programs.get(1).getStartTime() <= currentTime) {
				return;
			}
			EpgEvent program2 = programs.get(1);
			program2Container.setVisibility(View.VISIBLE);
			TextView program2Period = (TextView) rootView.findViewById(R.id.epg2_period);
			TextView program2Name = (TextView) rootView.findViewById(R.id.epg2_program);
			program2Period.setText(program2.getTimeRange());
			program2Name.setText(program2.getDisplayTitle());
			// agelimit
			fillProgramView((ViewGroup) rootView.findViewById(R.id.epg_agelimit_container2), program2);
			// 3 epg
			if (programs.size() <= 2 || programs.get(2).getStartTime() <= currentTime) {
				return;
			}
			EpgEvent program3 = programs.get(2);
			program3Container.setVisibility(View.VISIBLE);
			TextView program3Period = (TextView) rootView.findViewById(R.id.epg3_period);
			TextView program3Name = (TextView) rootView.findViewById(R.id.epg3_program);
			program3Period.setText(program3.getTimeRange());
			program3Name.setText(program3.getDisplayTitle());
			// agelimit
			fillProgramView((ViewGroup) rootView.findViewById(R.id.epg_agelimit_container3), program3);
		}
	}
}
