/*
 * Chooses and caches the leanback Presenter that builds and binds the view for each card item in
 * the browse rows. getPresenter sends menu items to one of two lazily made menu presenters, and
 * other items to a CardViewPresenter keyed by the index of the first ITEMS class the item belongs
 * to. That index selects both the card view onCreateViewHolder builds and the bind call
 * onBindViewHolder makes, so ITEMS and both switches must keep the same order. The two channel
 * card kinds share this object's main-looper handler and EPG builder, and cancelPending clears
 * what was posted to that handler.
 */
package team.anterra.player.ui.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import android.view.View;
import android.view.ViewGroup;

import team.anterra.player.cards.AppCard;
import team.anterra.player.cards.AppInfo;
import team.anterra.player.cards.AppItem;
import team.anterra.player.cards.ChannelCard;
import team.anterra.player.cards.ChannelCard2;
import team.anterra.player.cards.ChannelItem;
import team.anterra.player.cards.ChannelItem2;
import team.anterra.player.cards.ContentCard;
import team.anterra.player.cards.DealCard;
import team.anterra.player.cards.DealItem;
import team.anterra.player.cards.EpisodeCard;
import team.anterra.player.cards.EpisodeCard2;
import team.anterra.player.cards.EpisodeItem;
import team.anterra.player.cards.EpisodeItem2;
import team.anterra.player.cards.MenuItem;
import team.anterra.player.cards.MovieCard;
import team.anterra.player.cards.MovieItem;
import team.anterra.player.cards.PersonCard;
import team.anterra.player.cards.PersonItem;
import team.anterra.player.cards.RecommendedAppCard;
import team.anterra.player.cards.ReviewCard;
import team.anterra.player.cards.ReviewItem;
import team.anterra.player.cards.TagCard;
import team.anterra.player.cards.TagItem;
import team.anterra.player.cards.TrailerCard;
import team.anterra.player.cards.TrailerItem;
import team.anterra.player.epg.EpgBuilder;
import team.anterra.player.r.a.menu.MarqueeMenuCardPresenter;
import team.anterra.player.r.a.menu.MenuCardPresenter;

/**
 * Picks the card view for each card item: one presenter per item class, the menu presenters for
 * menu cards. Channel cards bind through a main-thread handler and the given EPG (may be null).
 */
public class CardPresenter extends PresenterSelector {
    // item classes, in the order of the card kinds below
    private static final Class<?>[] ITEMS = {ChannelItem.class, ChannelItem2.class, AppInfo.class, AppItem.class,
            DealItem.class, EpisodeItem.class, EpisodeItem2.class, MovieItem.class, PersonItem.class,
            ReviewItem.class, TagItem.class, TrailerItem.class};

    private final Context context;
    /**
     * Passed to every channel bind; null when the one-argument constructor is used.
     */
    private final EpgBuilder epgBuilder;
    /**
     * One handler for all channel cards of this selector, so cancelPending can drop their queued
     * work in one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Index i caches the presenter for ITEMS[i]; an entry stays null until an item of that class
     * is first seen, and is then reused for every later item of the class.
     */
    private final Presenter[] presenters = new Presenter[ITEMS.length];
    private Presenter menuPresenter;
    private Presenter menuExtendedPresenter;

    public CardPresenter(Context context) {
        this(context, null);
    }

    public CardPresenter(Context context, EpgBuilder epgBuilder) {
        this.context = context;
        this.epgBuilder = epgBuilder;
    }

    @Override
    public Presenter getPresenter(Object item) {
        // Menu items are handled before ITEMS is searched; SETTING_EXTENDED cards get the marquee
        // presenter, every other menu type the plain one.
        if (item instanceof MenuItem) {
            if (((MenuItem) item).getType() == ContentCard.ContentCardType.SETTING_EXTENDED) {
                if (menuExtendedPresenter == null) {
                    menuExtendedPresenter = new MarqueeMenuCardPresenter(context);
                }
                return menuExtendedPresenter;
            }
            if (menuPresenter == null) {
                menuPresenter = new MenuCardPresenter(context);
            }
            return menuPresenter;
        }
        // Classes are tried in ITEMS order and the first isInstance match wins, so an item that is
        // an instance of two listed classes gets the earlier kind.
        for (int kind = 0; kind < ITEMS.length; kind++) {
            if (ITEMS[kind].isInstance(item)) {
                if (presenters[kind] == null) {
                    presenters[kind] = new CardViewPresenter(kind);
                }
                return presenters[kind];
            }
        }
        // Items of any other class get no presenter.
        return null;
    }

    /**
     * Drops the channel binds not run yet.
     */
    public void cancelPending() {
        // The null token matches every callback and message on the shared handler, so all of them
        // are removed.
        handler.removeCallbacksAndMessages(null);
    }

    private class CardViewPresenter extends Presenter {
        private final int kind;

        CardViewPresenter(int kind) {
            this.kind = kind;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            Context ctx = parent.getContext();
            View card;
            // The kind fixes the view: a ChannelItem has kind 0 and gets a ChannelCard2, while
            // kind 11 falls to the default TrailerCard branch.
            switch (kind) {
                case 0: card = new ChannelCard2(ctx, handler); break;
                case 1: card = new ChannelCard(ctx, handler); break;
                case 2: card = new AppCard(ctx); break;
                case 3: card = new RecommendedAppCard(ctx); break;
                case 4: card = new DealCard(ctx); break;
                case 5: card = new EpisodeCard(ctx); break;
                case 6: card = new EpisodeCard2(ctx); break;
                case 7: card = new MovieCard(ctx); break;
                case 8: card = new PersonCard(ctx); break;
                case 9: card = new ReviewCard(ctx); break;
                case 10: card = new TagCard(ctx); break;
                default: card = new TrailerCard(ctx); break;
            }
            return new ViewHolder(card);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, Object item) {
            View card = holder.view;
            // The casts rely on the holder having been created by this same presenter, so the view
            // class matches the kind; both channel kinds also get the EPG builder, which may be
            // null.
            switch (kind) {
                case 0: ((ChannelCard2) card).bindChannel((ChannelItem) item, epgBuilder); break;
                case 1: ((ChannelCard) card).bindChannel((ChannelItem2) item, epgBuilder); break;
                case 2: ((AppCard) card).bind((AppInfo) item); break;
                case 3: ((RecommendedAppCard) card).bind((AppItem) item); break;
                case 4: ((DealCard) card).bind((DealItem) item); break;
                case 5: ((EpisodeCard) card).bind((EpisodeItem) item); break;
                case 6: ((EpisodeCard2) card).bindEpisode((EpisodeItem2) item); break;
                case 7: ((MovieCard) card).bind((MovieItem) item); break;
                case 8: ((PersonCard) card).bind((PersonItem) item); break;
                case 9: ((ReviewCard) card).bind((ReviewItem) item); break;
                case 10: ((TagCard) card).bindTag((TagItem) item); break;
                default: ((TrailerCard) card).bindTrailer((TrailerItem) item); break;
            }
        }

        @Override
        public void onUnbindViewHolder(ViewHolder holder) {
            // Only ChannelCard2 views, made for kind 0, get any work on unbind.
            if (holder.view instanceof ChannelCard2) {
                ((ChannelCard2) holder.view).recycle((ChannelCard2) holder.view);
            }
        }
    }
}
