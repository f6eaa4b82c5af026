/*
 * Turns lists of card objects into Leanback rows for a details screen, each row pairing a header
 * label with an ArrayObjectAdapter bound to the caller's CardPresenter. buildSettingsRows reads an
 * EpgEvent and asks createTagsRow and createScreenshotsRow for up to two optional rows.
 * buildDetailRows ignores any event and assembles seven rows from literal card data. Every header
 * label passes through CaseUtils.toDisplayCaseStrict before being wrapped in a HeaderItem. The two
 * private helpers do the adapter filling, so all public builders share the same list-to-row path.
 * Nothing is cached between calls; each call allocates new rows and adapters.
 */
package team.anterra.player.epg;

import android.content.Context;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;

import java.util.ArrayList;
import java.util.List;

import team.anterra.player.cards.ContentCard;
import team.anterra.player.cards.EpisodeItem;
import team.anterra.player.cards.EpisodeItem2;
import team.anterra.player.cards.MovieItem;
import team.anterra.player.cards.PersonItem;
import team.anterra.player.cards.ReviewItem;
import team.anterra.player.cards.TagItem;
import team.anterra.player.cards.TrailerItem;
import team.anterra.player.overlay.CategoryRow;
import team.anterra.player.ui.presenter.CardPresenter;
import team.anterra.player.util.CaseUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Stateless holder of static builders; callers never need an instance and may call the methods in
 * any order.
 */
public class ContentRowFactory {
    /**
     * Copies the cards into a fresh adapter in list order, so the row shows them left to right
     * exactly as given.
     */
    private static ListRow createListRow(String str, List<ContentCard> items, CardPresenter presenter) {
        ArrayObjectAdapter adapter = new ArrayObjectAdapter(presenter);

        // A null list is tolerated and yields a row with a header but no cards, rather than
        // throwing.
        if (items != null) {
            for (ContentCard item : items) {
                adapter.add(item);
            }
        }

        // The header label is used exactly as passed; callers are expected to have case-converted
        // it already.
        return new ListRow(new HeaderItem(str), adapter);
    }

    /**
     * Collects the optional event-driven rows, tags first and screenshots second, skipping any
     * builder that returned null. The event must be non-null, since both builders dereference its
     * fields without a check.
     */
    public static ArrayList<ListRow> buildSettingsRows(Context context, EpgEvent epgEvent, CardPresenter presenter) {
        ArrayList<ListRow> rows = new ArrayList<>();

        ListRow row;

        // The tags builder returns a CategoryRow; it fits into this ListRow list because
        // CategoryRow must be assignable to ListRow for this line to compile.
        row = createTagsRow(context, epgEvent, presenter);
        if (row != null) {
            rows.add(row);
        }


        // Added after the tags row, so when both exist the screenshots row appears second on
        // screen.
        row = createScreenshotsRow(context, epgEvent, presenter);
        if (row != null) {
            rows.add(row);
        }

        // Returns null instead of an empty list when neither row was built, so callers must
        // null-check before iterating. With one row built, a one-element list is returned.
        return rows.size() <= 0 ? null : rows;
    }

    /**
     * Always returns exactly seven rows in a fixed order, each built from literal cards; the
     * context is used only for header case conversion.
     */
    public static ArrayList<ListRow> buildDetailRows(Context context, CardPresenter presenter) {
        ArrayList<ListRow> rows = new ArrayList<>();

        ListRow row;

        // The items variable is reassigned to a new list before each row, because the adapter
        // built from the previous list keeps its own copy of the cards and must not see later
        // additions.
        ArrayList<ContentCard> items = new ArrayList<>();
        items.add(new TrailerItem("Трейлер 1", "https://image.tmdb.org/t/p/w533_and_h300_bestv2/A30ZqEoDbchvE7mCZcSp6TEwB1Q.jpg"));
        items.add(new TrailerItem("Трейлер 2", "https://v1.popcornnews.ru/upload/_500_600_80_RO5uZ2.jpg"));
        // First row holds 2 trailer cards.
        row = createListRow(CaseUtils.toDisplayCaseStrict(context, "Трейлеры"), items, presenter);
        rows.add(row);
        // Season rows are separate ListRows, one per season, holding 9 and 7 episode cards
        // respectively.
        items = new ArrayList<>();
        items.add(new EpisodeItem("Серия 1", "Rites of Passage", "https://images-na.ssl-images-amazon.com/images/M/MV5BNjQwNTI5MzkyM15BMl5BanBnXkFtZTgwMjMxODc3MjE@._V1_UX200_CR0,0,200,112_AL_.jpg"));
        items.add(new EpisodeItem("Серия 2", "Wrath of the Northmen", "https://images-na.ssl-images-amazon.com/images/M/MV5BMjI4NTk2MTAyNF5BMl5BanBnXkFtZTcwNDg3MDIyOQ@@._V1_UX200_CR0,0,200,112_AL_.jpg"));
        items.add(new EpisodeItem("Серия 3", "Dispossessed", "https://images-na.ssl-images-amazon.com/images/M/MV5BMjI0ODUzMzMwMV5BMl5BanBnXkFtZTcwNDk4MzQyOQ@@._V1_UX200_CR0,0,200,112_AL_.jpg"));
        items.add(new EpisodeItem("Серия 4", "Trial", "https://images-na.ssl-images-amazon.com/images/M/MV5BMTg1MzM1MTY2OF5BMl5BanBnXkFtZTgwOTkyNjg3MjE@._V1_UX200_CR0,0,200,112_AL_.jpg"));
        items.add(new EpisodeItem("Серия 5", "Raid", "https://images-na.ssl-images-amazon.com/images/M/MV5BMTgxNDY3MTA0Nl5BMl5BanBnXkFtZTcwODc2MTgxOQ@@._V1_UX200_CR0,0,200,112_AL_.jpg"));
        items.add(new EpisodeItem("Серия 6", "Burial of the Dead", "https://images-na.ssl-images-amazon.com/images/M/MV5BMjMyMzY2NTQ5MV5BMl5BanBnXkFtZTcwNDExOTMzOQ@@._V1_UX200_CR0,0,200,112_AL_.jpg"));
        items.add(new EpisodeItem("Серия 7", "A King's Ransom", "https://images-na.ssl-images-amazon.com/images/M/MV5BMTUyMTY5MTUxMV5BMl5BanBnXkFtZTcwMTcwOTczOQ@@._V1_UX200_CR0,0,200,112_AL_.jpg"));
        items.add(new EpisodeItem("Серия 8", "Sacrifice", "https://images-na.ssl-images-amazon.com/images/M/MV5BMzYzODgyMTA1Nl5BMl5BanBnXkFtZTcwNDI4MzA0OQ@@._V1_UX200_CR0,0,200,112_AL_.jpg"));
        items.add(new EpisodeItem("Серия 9", "All Change", "https://images-na.ssl-images-amazon.com/images/M/MV5BMjE4NDcwMDc0N15BMl5BanBnXkFtZTcwMDQ1NDM0OQ@@._V1_UX200_CR0,0,200,112_AL_.jpg"));
        row = createListRow(CaseUtils.toDisplayCaseStrict(context, "Сезон 1"), items, presenter);
        rows.add(row);
        items = new ArrayList<>();
        items.add(new EpisodeItem("Серия 1", "Brother's War", "https://images-na.ssl-images-amazon.com/images/M/MV5BMjM4MjM3ODg0Ml5BMl5BanBnXkFtZTgwMTEyMTMyMTE@._V1_UX200_CR0,0,200,112_AL_.jpg"));
        items.add(new EpisodeItem("Серия 2", "Invasion", "https://images-na.ssl-images-amazon.com/images/M/MV5BMTkyMDE4NzM1NF5BMl5BanBnXkFtZTgwNzM1OTc3MjE@._V1_UX200_CR0,0,200,112_AL_.jpg"));
        items.add(new EpisodeItem("Серия 3", "Treachery", "https://images-na.ssl-images-amazon.com/images/M/MV5BMjA4NjkzNjA4NV5BMl5BanBnXkFtZTgwMzA3NDgzMTE@._V1_UX200_CR0,0,200,112_AL_.jpg"));
        items.add(new EpisodeItem("Серия 4", "Eye for an Eye", "https://images-na.ssl-images-amazon.com/images/M/MV5BMzAzMTQyMzkwNF5BMl5BanBnXkFtZTgwMzUyNzI0MTE@._V1_UX200_CR0,0,200,112_AL_.jpg"));
        items.add(new EpisodeItem("Серия 5", "Answers in Blood", "https://images-na.ssl-images-amazon.com/images/M/MV5BMzk4MTM3ODU2OV5BMl5BanBnXkFtZTgwOTg1Njc0MTE@._V1_UX200_CR0,0,200,112_AL_.jpg"));
        items.add(new EpisodeItem("Серия 6", "Unforgiven", "https://images-na.ssl-images-amazon.com/images/M/MV5BMTQxMzI0MjkwOV5BMl5BanBnXkFtZTgwMTU2Njg3MjE@._V1_UX200_CR0,0,200,112_AL_.jpg"));
        items.add(new EpisodeItem("Серия 7", "Blood Eagle", "https://images-na.ssl-images-amazon.com/images/M/MV5BMTY2MjE5ODQyNl5BMl5BanBnXkFtZTgwODA3NzE2MTE@._V1_UX200_CR0,0,200,112_AL_.jpg"));
        row = createListRow(CaseUtils.toDisplayCaseStrict(context, "Сезон 2"), items, presenter);
        rows.add(row);

        // Review cards take an author, body text and an integer score as the third argument.
        items = new ArrayList<>();
        items.add(new ReviewItem("FilmFan", "Скандинавская Санта-Барбара. Расскажу почему сериал Викинги оставил о себе двойственное впечатление-восторгов не вызвал,но и тапками закидывать не спешу..Любителям скандинавского типажа брутальных мужчин и женщин-амазонок--вэлком!!(скрины) Исторические сериалы-моя слабость! Средневековье так и манит своими тайнами,героями того времени,своей опасностью,своим миром.Они не такие как мы..Мир у них кровав,жесток,но справедлив.))) У меня уже есть подборка отзывов на неплохие исторические сериалы ,которые,не смотря на то что пересмотрены до ...", 2));
        items.add(new ReviewItem("Анна Иванова", "Великолепный сериал!! Это не урок истории по древнему миру, это ФИЛЬМ! Фильм, который буквально заставил окунуться во тьму древних времен. Главное — не 100% схожесть костюмов, причесок, а атмосфера, которую передает фильм и ты буквально окунаешься в те времена, события, в ту мрачную эпоху, туда, где жизнь человеческая ничего не стоила и порой по времени равнялась жизни мотылька.", 5));
        items.add(new ReviewItem("SeriesWatcher", "Лучший сериал о Скандинавии с высоченным рейтингом....Да ладно, с чего вдруг ???", 1));
        items.add(new ReviewItem("NordicViewer", "Суровые викинги покоряют планету, а Один им в этом помогает!", 5));
        items.add(new ReviewItem("Иван Петров", "Не буду писать ни про историческую правду, ни про игру актеров. Впрочем. какое такое мастерство можно рассмотреть, если по сути главная героиня фильма -льющаяся река кровь. Всё замешано на крови — власть, любовь. честь, благосостояние, сама жизнь. От этого обилия кровавых сцен начинает тошнить довольно скоро", 4));
        items.add(new ReviewItem("Сергей Смирнов", "Согласен с предыдущим рецензентом. снято красиво, актеры неплохие, но какая же муть в сценарии. Треш, угар и псевдоисторичность. Одно строительство дракара новой конструкции в глуши чего стоит. при этом дракар тогда баснословно дорог и трудоемок. 1 человек строил его наверное лет 10", 4));
        row = createListRow(CaseUtils.toDisplayCaseStrict(context, "Отзывы"), items, presenter);
        rows.add(row);

        // Person cards take a name, a role label and an image address; the same type is reused for
        // the single-card row that follows.
        items = new ArrayList<>();
        items.add(new PersonItem("Alex Høgh Andersen", "Актер", "https://image.tmdb.org/t/p/w138_and_h175_face/wqtvSvC80cSbFCExptqC2s1DZO5.jpg"));
        items.add(new PersonItem("Katheryn Winnick", "Актер", "https://image.tmdb.org/t/p/w138_and_h175_face/k5bAyHknFqwRoFGc1Pmh7JAffWj.jpg"));
        items.add(new PersonItem("Alexander Ludwig", "Актер", "https://image.tmdb.org/t/p/w138_and_h175_face/oqhDHWdyD5ZSkZnulVQc9e24KE4.jpg"));
        items.add(new PersonItem("Jordan Patrick Smith", "Актер", "https://image.tmdb.org/t/p/w138_and_h175_face/hojSqFG4889Mi81FaarYF47cTDY.jpg"));
        items.add(new PersonItem("Josefin Asplund", "Актер", "https://image.tmdb.org/t/p/w138_and_h175_face/2Tj6Vh61rZYXiMYUVatnuNJ7ekG.jpg"));
        row = createListRow(CaseUtils.toDisplayCaseStrict(context, "Актеры"), items, presenter);
        rows.add(row);

        // This row holds one card, which createListRow handles the same way as longer lists.
        items = new ArrayList<>();
        items.add(new PersonItem("Michael Hirst", "Продюсер", "https://image.tmdb.org/t/p/w220_and_h330_bestv2/pV1GW5TiYgkjaXF4ZdRZHXwmh5W.jpg"));
        row = createListRow(CaseUtils.toDisplayCaseStrict(context, "Создатели"), items, presenter);
        rows.add(row);

        // Movie cards take a title, a year string and an image address, forming the last of the
        // seven rows.
        items = new ArrayList<>();
        items.add(new MovieItem("Spartacus", "2010", "https://image.tmdb.org/t/p/w130_and_h195_bestv2/zMkDaYWYGB5KAvgipshQMtxy7vF.jpg"));
        items.add(new MovieItem("Sons of Anarchy", "2008", "https://image.tmdb.org/t/p/w130_and_h195_bestv2/t0Nc2OaIwc6SDdfwG0kM4Jvaj5Q.jpg"));
        items.add(new MovieItem("Homeland", "2018", "https://image.tmdb.org/t/p/w130_and_h195_bestv2/8MJTGlizuWygPKE8Zh38mZSI2Fa.jpg"));
        items.add(new MovieItem("Black Sails", "2017", "https://image.tmdb.org/t/p/w130_and_h195_bestv2/subOEoL9l6q03Qc4KktIvHpW632.jpg"));
        items.add(new MovieItem("Lost", "2004", "https://image.tmdb.org/t/p/w130_and_h195_bestv2/xUb57GiEwg6pJpU4F3e01PKRVlc.jpg"));
        row = createListRow(CaseUtils.toDisplayCaseStrict(context, "Рекомендации"), items, presenter);
        rows.add(row);

        // Never null here, unlike buildSettingsRows, since every row is added unconditionally.
        return rows;
    }

    /**
     * Builds one screenshot card per string from the event's tags field, or returns null when that
     * field is empty so buildSettingsRows can skip it.
     */
    public static ListRow createScreenshotsRow(Context context, EpgEvent epgEvent, CardPresenter presenter) {
        ListRow row = null;

        // The emptiness check guards against producing a headed row with no cards; the event
        // itself is not null-checked.
        if (!epgEvent.tags.isEmpty()) {
            ArrayList<String> ItemsStringArray = epgEvent.tags.getDefaultValue();
            List<ContentCard> screnshotsItems = new ArrayList<>();

            // Each string becomes the third constructor argument of EpisodeItem2, with the first
            // two left as empty strings. Three strings yield a row of three cards.
            for (String item : ItemsStringArray) {
                EpisodeItem2 posterItem = new EpisodeItem2("", "", item);
                screnshotsItems.add(posterItem);
            }

            // The header comes from a string resource, so its text follows the device locale
            // before case conversion.
            row = createListRow(CaseUtils.toDisplayCaseStrict(context, context.getString(R.string.screenshoots)), screnshotsItems, presenter);
        }

        return row;
    }

    /**
     * Same adapter filling as createListRow, but wraps the result in a CategoryRow so presenters
     * can treat the tags row differently from plain list rows.
     */
    private static CategoryRow createCategoryRow(String headerText, List<ContentCard> items, CardPresenter presenter) {
        ArrayObjectAdapter adapter = new ArrayObjectAdapter(presenter);

        if (items != null) {
            for (ContentCard item : items) {
                adapter.add(item);
            }
        }

        // A null item list again produces an empty row instead of an exception.
        return new CategoryRow(new HeaderItem(headerText), adapter);
    }

    /**
     * Builds the tag row from the event's trailers field, or returns null when that field is
     * empty.
     */
    public static CategoryRow createTagsRow(Context context, EpgEvent epgEvent, CardPresenter presenter) {
        CategoryRow row = null;

        // When the field is non-empty, its getDefaultValue() list supplies one TagItem per string.
        if (!epgEvent.trailers.isEmpty()) {
            ArrayList<String> ItemsStringArray = epgEvent.trailers.getDefaultValue();
            List<ContentCard> tegItems = new ArrayList<>();

            // add all tag
            tegItems.add(new TagItem(context.getString(R.string.tags_all), R.drawable.ic_tag));

            // Tags from the list follow the leading "all" card in list order, so n strings give n
            // + 1 cards; for example 3 strings produce 4 cards with the "all" card at index 0.
            for (String item : ItemsStringArray) {
                TagItem Tagsitem = new TagItem(item);
                tegItems.add(Tagsitem);
            }

            // Uses createCategoryRow rather than createListRow, so the returned object is a
            // CategoryRow and not a plain ListRow.
            row = createCategoryRow(CaseUtils.toDisplayCaseStrict(context, context.getString(R.string.tags)), tegItems, presenter);
        }

        // Null signals to buildSettingsRows that no tag row should be added.
        return row;
    }
}
