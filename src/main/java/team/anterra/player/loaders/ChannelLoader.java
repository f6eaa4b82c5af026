package team.anterra.player.loaders;

import android.content.Context;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Locale;

import team.anterra.player.channel.PlaylistManager;
import team.anterra.player.settings.ProgramItem;

/**
 * Search loader: the visible channels whose name contains the query or whose number equals it.
 * The result is an ArrayList of ProgramItem, or null when nothing matches (SearchFragment then
 * shows "not found").
 */
public class ChannelLoader extends AsyncTaskLoader<Object> {
    private String query;

    public ChannelLoader(Context context) {
        super(context);
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public Object loadInBackground() {
        ArrayList<ProgramItem> result = new ArrayList<>();
        ArrayList<ProgramItem> channels = PlaylistManager.getInstance(getContext()).getChannels();
        // An empty query or no playlist gives an empty list, not null, so this case is not the
        // "not found" result.
        if (TextUtils.isEmpty(query) || channels == null) {
            return result;
        }
        // Names match by substring, ignoring case. The number must equal the trimmed query
        // exactly. Example: " 12 " matches number "12" and any name containing "12".
        String text = query.trim().toLowerCase(Locale.getDefault());
        // A copy, as the playlist may be rebuilt meanwhile
        for (ProgramItem item : new ArrayList<>(channels)) {
            if (item.isHidden()) {
                continue;
            }
            String name = item.getName();
            if ((name != null && name.toLowerCase(Locale.getDefault()).contains(text)) || text.equals(item.getNumber())) {
                result.add(item);
            }
        }
        return result.isEmpty() ? null : result;
    }
}
