package team.anterra.player.epg.m;

import android.content.Context;

import java.io.File;

import team.anterra.player.epg.EpgSource;

/**
 * Base of the guide file parsers: parse() clears what the source stored before (init) and
 * imports the file.
 */
public abstract class BaseEpgSource {

    public interface ParseListener {
        void onSuccess();

        void onError(int errorCode);
    }

    protected File file;
    protected EpgSource source;
    /**
     * Subclasses report through it when they finish, so it must be set before parse.
     */
    protected ParseListener listener;

    public BaseEpgSource(File file, EpgSource source) {
        this.file = file;
        this.source = source;
    }

    public void setListener(ParseListener listener) {
        this.listener = listener;
    }

    // text of a guide element without carriage returns, tabs and surrounding blanks
    protected String cleanText(String text) {
        if (text == null)
            return "";
        // For example, "\tNews\r\n" becomes "News". Tabs inside the text become spaces.
        return text.replace("\r", "").replace('\t', ' ').trim();
    }

    public boolean parse(Context context, long lastModified) {
        // init runs first, so the import never mixes with what the source stored before.
        init();
        return importXmltv(context, lastModified);
    }

    protected abstract void init();

    public abstract boolean importXmltv(Context context, long time);
}
