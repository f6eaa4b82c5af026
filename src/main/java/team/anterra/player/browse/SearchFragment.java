/*
 * Runs channel search on a leanback search screen and returns the chosen channel to the calling
 * activity. Typed or spoken queries go through a debounced handler task into pendingQuery, and
 * runSearch hands that query to the ChannelLoader with id 1. onLoadFinished turns the result into
 * one row of channel cards and gives their ids to the EpgBuilder, whose ready callback makes the
 * cards rebind. A load counter and the results adapter decide when a NotFoundFragment is layered
 * over the activity content. Clicking a channel card sets the activity result and finishes the
 * activity.
 */
package team.anterra.player.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SearchBar;
import androidx.leanback.widget.SearchEditText;
import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.SpeechOrbView;
import androidx.leanback.widget.SpeechRecognitionCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import team.anterra.player.ActivityMain;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.epg.EpgBuilder;
import team.anterra.player.epg.EpgEvent;
import team.anterra.player.loaders.ChannelLoader;
import team.anterra.player.settings.ProgramItem;
import team.anterra.player.cards.ChannelItem2;
import team.anterra.player.ui.presenter.CardPresenter;
import team.anterra.player.ui.presenter.ChannelRowPresenter;
import team.anterra.player.util.CaseUtils;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * In-app channel search.
 */
public class SearchFragment extends SearchSupportFragment
        implements SearchSupportFragment.SearchResultProvider, SpeechRecognitionCallback, LoaderManager.LoaderCallbacks<Object> {


    /**
     * Request code for the recognizer activity, checked in onActivityResult.
     */
    private static final int REQUEST_SPEECH = 1;

    /**
     * Runs the delayed search and the not-found show and hide tasks. It is bound to the looper of
     * the thread that constructs the fragment.
     */
    private final Handler handler = new Handler();
    /**
     * Rows exposed to leanback through getResultsAdapter. It is created in onCreate and cleared
     * before each new search.
     */
    private ArrayObjectAdapter resultsAdapter;
    /**
     * Cards of the channel row. They are created on the first finished load and then cleared and
     * refilled, so the EPG callback always refreshes the current cards.
     */
    private ArrayObjectAdapter channelsAdapter;
    /**
     * Last query handed to scheduleSearch, read by runSearch.
     */
    private String pendingQuery;
    private CardPresenter channelPresenter;
    private EpgBuilder epgManager;
    /**
     * Set in onCreate. It is true only when a speech recognizer exists and voice input is
     * preferred.
     */
    private boolean speechEnabled;
    /**
     * Loads started minus loads finished. clearResults resets it to zero.
     */
    int loadCount;

    SearchEditText searchEditText;
    SearchOrbView speechOrbView;
    NotFoundFragment notFoundFragment;

    private View rootView;

    /**
     * Runs the search after a delay following the last query received, to give the user
     * time to keep typing.
     */
    private final Runnable delayedSearchTask = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                runSearch();
            }
        }
    };

    /**
     * Cancelling the pending task first means only the latest query within the delay runs.
     * Example: with delay 1000, three edits typed under a second apart trigger one search, for the
     * last text, one second after the last key. A delay of 0 still posts, so the search runs on a
     * later turn of the handler.
     */
    private void scheduleSearch(String s, long delay) {
        handler.removeCallbacks(delayedSearchTask);
        pendingQuery=s;
        handler.postDelayed(delayedSearchTask, delay);
    }

    Runnable showNotFoundTask = new Runnable() {
        @Override
        public void run() {

            // The instance is reused until the hide task drops it.
            if(notFoundFragment==null) {
                notFoundFragment = NotFoundFragment.newInstance();
            }
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Added over the activity's content view, so it covers the screen.
            // commitAllowingStateLoss keeps a commit made after state saving from throwing.
            ft.add(android.R.id.content, notFoundFragment);
            ft.commitAllowingStateLoss();
        }
    }  ;

    Runnable hideNotFoundTask = new Runnable() {
        @Override
        public void run() {

            if(notFoundFragment!=null) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.remove(notFoundFragment);
                ft.commitAllowingStateLoss();
                // Cleared so the next show builds a fresh fragment.
                notFoundFragment=null;
            }

        }
    }  ;

    /**
     * Posted rather than run at once, so the transaction runs after the current callback and in
     * call order with hideNotFound.
     */
    private void showNotFound() {
        handler.post(showNotFoundTask);
    }

    private void hideNotFound() {
        handler.post(hideNotFoundTask);
    }

    /**
     * Called from every onStart.
     */
    private void setupSearchBar() {
        FragmentActivity act = getActivity();

        // The orb is looked up again here, so rootView from onCreateView must exist before
        // onStart.
        speechOrbView = (SpeechOrbView) rootView.findViewById(R.id.lb_search_bar_speech_orb);
        searchEditText.setOnKeyboardDismissListener(null);
        // Without voice input, the orb shows a search icon and cannot take focus. The text field
        // is focused half a second later if the fragment is still added.
        if (speechEnabled) {
            speechOrbView.setOrbIcon(AppCompatResources.getDrawable(act, R.drawable.orb_microphone));
        } else {
            speechOrbView.setOrbIcon(AppCompatResources.getDrawable(act, R.drawable.orb_search));
            speechOrbView.setFocusable(false);
            if (!speechEnabled)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded())
                        searchEditText.requestFocus();
                }
            }, 500);
        }

        // Enter or numpad Enter on key down searches the current text at once, hides the keyboard
        // and consumes the key. Any other key returns false so the text field handles it. An
        // exception on this path is printed and the key is left unhandled.
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {   // Enter

                        try {
                            scheduleSearch(searchEditText.getText().toString(),0);
                            hideKeyboard();
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return false;
            }
        });

    }

    /**
     * Also posts hideNotFound, so an old not-found message does not cover the next results.
     */
    public void clearResults() {
        loadCount = 0;
        hideNotFound();
        resultsAdapter.clear();
    }

    /**
     * Besides the soft keyboard, it also hides the system UI through DeviceInfo.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

        DeviceInfo.hideSystemUi(getActivity());
    }

    /**
     * Hides the keyboard and, if it was open, shows it again for the focused view.
     */
    public boolean refreshKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The return of hideSoftInputFromWindow serves as the test for whether the keyboard was
        // open.
        boolean wasShown = imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        if (wasShown) {
            imm.showSoftInput(getActivity().getCurrentFocus(), 0);
        }
        return wasShown;
    }

    /**
     * Does nothing for a null or empty query, or once the fragment is detached. Loader 1 must
     * already exist from initChannelLoader. forceLoad starts a new load with the query just set,
     * and loadCount records it.
     */
    public void runSearch() {
        if (isAdded() && !TextUtils.isEmpty(pendingQuery)) {
            clearResults();
            Loader loader = getLoaderManager().getLoader(1);
            ((ChannelLoader) loader).setQuery(pendingQuery);
            loader.forceLoad();
            loadCount++;
        }
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        return resultsAdapter;
    }

    /**
     * Typing waits one second of quiet before searching. Returning true marks the change handled.
     */
    @Override
    public boolean onQueryTextChange(String newQuery) {
        scheduleSearch(newQuery, 1000);
        return true;
    }

    /**
     * Submitting searches without delay.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        scheduleSearch(query, 0);
        return true;
    }


    /**
     * Only the speech request is handled. With RESULT_OK, setSearchQuery(data, true) takes the
     * recognized text from the intent and submits it as the query.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SPEECH:
                if (resultCode == Activity.RESULT_OK) {
                    setSearchQuery(data, true);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity act = getActivity();

        speechEnabled =  DeviceInfo.hasSpeechRecognizer(act) && SettingsPrefs.isVoicePreferred(act);

        // Built once per instance. The listener fires when program data is ready and makes every
        // current channel card rebind.
        if (epgManager == null)
            epgManager = new EpgBuilder(getActivity(), "ru", null, new EpgBuilder.EpgListener() {

                @Override
                public void onEpgReady(long cId, HashMap<String, ArrayList<EpgEvent>> map, long serverUpdateTime) {

                    if (channelsAdapter!= null) {
                        channelsAdapter.notifyArrayItemRangeChanged(0, channelsAdapter.size());
                    }
                }
            });

        // Cards get the EPG builder so they can show program data.
        channelPresenter = new CardPresenter(getActivity(),epgManager);

        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder holder, Object item, RowPresenter.ViewHolder rowHolder, Row row) {

                // Only channel cards react. The channel goes into the "channel" extra with result
                // code 1005, and finishing the activity hands that result to its caller.
                if (item instanceof ChannelItem2) {
                    ChannelItem2 channelItem = (ChannelItem2) item;
                    Intent resultIntent = new Intent();

                    resultIntent.putExtra("channel",channelItem.getChannel());
                    getActivity().setResult(1005,resultIntent);


                    getActivity().finish();

                }
            }
        });

        resultsAdapter = new ArrayObjectAdapter(new ChannelRowPresenter(false));

        // With a callback set, leanback calls recognizeSpeech instead of running its own
        // recognizer.
        setSpeechRecognitionCallback(this);
        setSearchResultProvider(this);

        // Registers loader 1 now so runSearch can fetch it later.
        initChannelLoader();
    }

    public void initChannelLoader() {
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    @NonNull
    public Loader<Object> onCreateLoader(int id, @Nullable Bundle args) {
        // Only id 1 is known. The double cast adapts ChannelLoader to Loader<Object>.
        Loader<Object> result = null;

        switch (id) {
            case 1:
                result = (Loader<Object>) (Loader)new ChannelLoader(getActivity());
                break;

        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for setupSearchBar, which runs later in onStart.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        SearchBar sb = (SearchBar) rootView.findViewById(R.id.lb_search_bar);
        searchEditText = (SearchEditText) rootView.findViewById(R.id.lb_search_text_editor);
        speechOrbView = (SpeechOrbView) rootView.findViewById(R.id.lb_search_bar_speech_orb);

        View titleView = getActivity().getLayoutInflater().inflate(R.layout.title_search, null);

        ViewGroup ll = (ViewGroup)rootView.findViewById(R.id.lb_search_frame);

        // Places the inflated title view inside the search frame.
        ll.addView(titleView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both objects are set in onCreate, so they exist here.
        epgManager.stop();
        channelPresenter.cancelPending();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Object> loader, Object data) {
        // Counted down for every finished load, even when data is null.
        loadCount--;
        if (data!=null) {

            switch(loader.getId()) {

                case 1: {
                    // The adapter is reused and cleared rather than replaced.
                    if (channelsAdapter == null)
                        channelsAdapter = new ArrayObjectAdapter(channelPresenter);
                    else channelsAdapter.clear();

                    ArrayList<ProgramItem> pi = (ArrayList<ProgramItem>) data;

                    ArrayList<Long> channelIds = new ArrayList<>();

                    for (ProgramItem p: pi) {
                        channelsAdapter.add(new ChannelItem2(p));
                        channelIds.add(p.getUid());
                    }

                    // One row with id 0 holds all matches. resultsAdapter was cleared in runSearch
                    // before this load started.
                    HeaderItem hi = new HeaderItem(CaseUtils.localizedText(getActivity(), R.string.channels));

                    resultsAdapter.add(new ListRow(0, hi, channelsAdapter));

                    // The EPG is built for exactly the channels now shown.
                    epgManager.setChannelIds(CommonUtils.toLongArray(channelIds));
                    epgManager.buildAndNotify();

                }
            }

        }

        // Not-found appears only once all started loads have finished and no row exists.
        if (loadCount<=0) {
            if (resultsAdapter.size() == 0) {
                showNotFound();
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Object> loader) {

    }

    /**
     * A not found fragment to display when no search results were found
     */
    public static class NotFoundFragment extends Fragment {

        public static NotFoundFragment newInstance() {
            return new NotFoundFragment();
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Shows a full-screen centered message in the app font.
            TextView v = new TextView(getActivity());
            v.setText(R.string.notfound);
            v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            v.setGravity(Gravity.CENTER);

            ViewUtils.applyFont(v);

            return v;
        }
    }

    private void startSpeechRecognition() {
        try {
            Intent recognizerIntent = getRecognizerIntent();
            // NO_HISTORY keeps the recognizer activity out of the back stack once it is left.
            recognizerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivityForResult(recognizerIntent, REQUEST_SPEECH);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts speech recognition when voice input is enabled.
     */
    @Override
    public void recognizeSpeech() {
        if (speechEnabled) {
            startSpeechRecognition();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setBadgeDrawable(AppCompatResources.getDrawable(getActivity(),
                R.drawable.ic_search_badge));
        // The mute sent on start is paired with the unmute broadcast in onStop.
        ActivityMain.sendMuteBroadcast(getActivity());
        // Search bar setup and an EPG refresh run on each start.
        setupSearchBar();
        epgManager.update();
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityMain.sendUnmuteBroadcast(getActivity());
        // Scheduled EPG work is cancelled while the screen is stopped, and onStart calls update
        // again.
        if (epgManager != null)
        epgManager.cancelScheduled();
    }

}
