/*
 * Builds the full description view of one EPG programme: a logo rendered with the programme's
 * badge, an age-limit view, title lines, an info block, and genres and countries that hide when
 * empty. onCreate reads the serialized programme and resolves the background colour once.
 * onCreateView builds every view from the programme's fields. onStart waits 300 ms and then shows
 * the scroll arrows if the content overflows its ScrollView.
 */
package team.anterra.player.browse;

import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import team.anterra.player.ThemeUtils;
import team.anterra.player.epg.EpgEvent;
import team.anterra.player.overlay.AutoFitText;
import team.anterra.player.overlay.Badge;
import team.anterra.player.overlay.DelayedAction;
import team.anterra.player.overlay.LogoRenderer2;
import team.anterra.player.settings.ProgramItem;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.ImageLoader;
import team.anterra.player.util.StringUtils;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Full EPG program description fragment
 */
public class EpgDescriptionFragment extends Fragment {

	/**
	 * These three views are set in onCreateView and read by the delayed check in onStart.
	 */
	ScrollView scrollContainer;
	View scrollUpArrow;
	View scrollDownArrow;
	EpgEvent program;
	int backgroundColor;

	/**
	 * TextUtils.isEmpty treats null and "" alike, so both hide the view instead of showing blank
	 * text.
	 */
	private void setTextOrHide(TextView textView, String source) {
		if (!TextUtils.isEmpty(source)) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(source);
		} else {
			textView.setVisibility(View.GONE);
		}
	}

	/**
	 * The channel goes under "virtualchannel" and the programme under "epg_program"; both must be
	 * Serializable.
	 */
	public static EpgDescriptionFragment newInstance(ProgramItem channel, EpgEvent program) {
		EpgDescriptionFragment result = new EpgDescriptionFragment();
		Bundle args = new Bundle();
		args.putSerializable("virtualchannel", channel);
		args.putSerializable("epg_program", program);
		result.setArguments(args);
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// channel argument
		ProgramItem channel = (ProgramItem) args.getSerializable("virtualchannel");
		program = (EpgEvent) args.getSerializable("epg_program");
		// Resolved once here and applied as the view background in onCreateView.
		backgroundColor = ThemeUtils.resolveColor(getActivity(), R.attr.colorEpgCardBackground, R.color.base_brand_secondary_transparent);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.epgchannels_description_full, null);
		result.setBackgroundColor(backgroundColor);
		final FrameLayout ageLimitContainer = (FrameLayout) result.findViewById(R.id.agelimit_container);
		TextView info = (TextView) result.findViewById(R.id.title_info);
		TextView title = (TextView) result.findViewById(R.id.title);
		TextView subtitle = (TextView) result.findViewById(R.id.subtitle);
		TextView time = (TextView) result.findViewById(R.id.time);
		TextView inc = (TextView) result.findViewById(R.id.info);
		TextView genres = (TextView) result.findViewById(R.id.genres);
		TextView countries = (TextView) result.findViewById(R.id.countries);
		TextView description = (TextView) result.findViewById(R.id.description);
		final ImageView imageView = (ImageView) result.findViewById(R.id.image);
		scrollContainer = (ScrollView) result.findViewById(R.id.scroll_container);
		scrollUpArrow = result.findViewById(R.id.scroll_up);
		scrollDownArrow = result.findViewById(R.id.scroll_down);
		// setTransitionName exists only from API 21, hence the Lollipop check.
		if (CommonUtils.hasLollipop()) {
			imageView.setTransitionName("share");
		}
		// EPG has own logo
		String logoUrl = program.country.getDefaultValue();
		// EPG badge
		final Badge badge = program.getBadge();
		if (!TextUtils.isEmpty(logoUrl)) {
			// Success and failure both render through LogoRenderer2 with the same style and size;
			// failure passes a null bitmap, as the no-URL branch does.
			ImageLoader.getInstance().loadImage(logoUrl, new ImageLoader.ImageLoadListener() {

				@Override
				public void onLoadingStarted(String p1, View p2) {

				}

				@Override
				public void onLoadingComplete(String p1, View p2, Bitmap p3) {
					// The load can finish after the fragment is detached, when getActivity is null
					// and getResources throws, so the result is dropped then.
					if (!isAdded()) return;
					// loaded bitmap -> rendered logo
					imageView.setImageBitmap(
							LogoRenderer2.renderLogo(
									getActivity(),
									LogoRenderer2.LogoStyle.logo_thumb_shadow,
									getResources().getDimensionPixelOffset(R.dimen.epgchannel_logo_size),
									p3,
									badge
							));
				}

				@Override
				public void onLoadingFailed(String p1, View p2) {
					// Same detach guard as the success path.
					if (!isAdded()) return;
					// error -> default card icon
					imageView.setImageBitmap(LogoRenderer2.renderLogo(getActivity(),
							LogoRenderer2.LogoStyle.logo_thumb_shadow,
							getResources().getDimensionPixelOffset(R.dimen.epgchannel_logo_size),
							null,
							badge
					));
				}

			});
		} else {
			// default card icon
			imageView
					.setImageBitmap(LogoRenderer2.renderLogo(
							getActivity(),
							LogoRenderer2.LogoStyle.logo_thumb_shadow,
							getResources().getDimensionPixelOffset(R.dimen.epgchannel_logo_size),
							null,
							badge)
					);
		}
		// agelimit view
		View ageLabelView = program.createView(getActivity(), ageLimitContainer, (int) title.getTextSize());
		if (ageLabelView != null) {
			ageLimitContainer.addView(ageLabelView);
			ageLimitContainer.setVisibility(View.VISIBLE);
		} else {
			ageLimitContainer.setVisibility(View.GONE);
		}
		// title
		info.setText(program.getTimeInfo());
		title.setText(program.getOriginalLine());
		setTextOrHide(subtitle, program.getSeriesLabel(getActivity()));
		time.setText(program.getDescriptionText());
		// info line + budget + box office + box office in Russia + extra line
		inc.setText(StringUtils.join("\n", new String[]{
				program.getInfoLine(),
				StringUtils.joinLabel(": ", "БЮДЖЕТ", program.producers.getDefaultValue()),
				StringUtils.joinLabel(": ", "СБОРЫ", program.writers.getDefaultValue()),
				StringUtils.joinLabel(": ", "СБОРЫ РОССИЯ", program.directors.getDefaultValue()),
				program.images.getDelimeterDefaultValue()}));
		description.setText(program.getMetaLine());
		setTextOrHide(genres, program.ratings.getDelimeterDefaultValue());
		setTextOrHide(countries, program.reviews.getDelimeterDefaultValue());
		ViewUtils.applyFont(result);
		ViewUtils.applyFont(title, ViewUtils.FontStyle.light);
		ViewUtils.applyFont(result.findViewById(R.id.title_container), ViewUtils.FontStyle.light);
		ViewUtils.applyFont(description);
		// Runs after the light font is set on the title, so the fit is computed with the final
		// typeface.
		AutoFitText autoFitText = new AutoFitText(title);
		autoFitText.apply();
		return result;
	}

	@Override
	public void onStart() {
		super.onStart();
		// show scroll arrows once the layout is measured and the content overflows
		final DelayedAction delayedAction = new DelayedAction(300, new DelayedAction.DelayedActionListener() {
			@Override
			public void onAction(int sequence) {
				if (scrollContainer != null) {
					final boolean scrollable = CommonUtils.isScrollContentOverflow(scrollContainer);
					if (scrollable) {
						scrollUpArrow.setVisibility(View.VISIBLE);
						scrollDownArrow.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		// Starts the delay timer; the check runs once per onStart.
		delayedAction.restart();
	}

}
