/*
 * Collects one guide channel's fields while a parser reads it and hands them to the database
 * writers through the getters. reset() clears everything except the source id, so one instance can
 * be reused for each channel. A channel counts as valid only once it has both an id and a
 * non-empty code.
 */
package team.anterra.player.epg;

import android.text.TextUtils;

/**
 * An EPG channel being read from a guide: its code (the id_epgchannel programmes refer to), the
 * id_multidata its names are stored under (field_type 1) and its icon.
 */
public class ChannelEntry {
    private long epgSourceId;
    private Long id;
    private String code;
    private String icon;
    private MultiKeyValue names;

    public ChannelEntry(long epgSourceId) {
        this.epgSourceId = epgSourceId;
        reset();
    }

    public void reset() {
        id = null;
        code = null;
        // The icon starts as an empty string, not null, and setIconUrl ignores empty urls, so an
        // empty url keeps the earlier icon.
        icon = "";
        names = new MultiKeyValue(1);
    }

    public void setNameAndCode(String name, String code) {
        names.setValue("", name);
        this.code = code;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setIconUrl(String url) {
        if (!TextUtils.isEmpty(url))
            this.icon = url;
    }

    public void setName(String lang, String name) {
        names.setValue(lang, name);
    }

    public boolean isValid() {
        return id != null && !TextUtils.isEmpty(code);
    }

    public long getEpgSourceId() {
        return epgSourceId;
    }

    public String getEpgChannelId() {
        return code;
    }

    public Long getMultiDataId() {
        return id;
    }

    public String getIcon() {
        return icon;
    }

    public MultiKeyValue getNames() {
        return names;
    }
}
