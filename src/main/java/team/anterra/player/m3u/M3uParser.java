/*
 * Turns M3U playlist text into a list of Channel objects, one per #EXTINF entry, each holding a
 * ChannelInfo for every stream URL line that follows it. parse feeds each line to parseLine, which
 * dispatches on the tag: #EXTM3U sets playlist-wide values on the source and in default fields,
 * #EXTINF starts a new channel and fills per-channel attribute fields, and #EXTBADGE, #EXTGRP and
 * #EXTVLCOPT apply either to the current entry or to playlist-wide values. The per-channel fields
 * are shared state: commitChannel stores the finished channel, and resetAttributes restores the
 * fields to the defaults before the next entry. A URL line reads these fields when it is parsed,
 * so tags must come before the URL lines they affect.
 */
package team.anterra.player.m3u;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;

import team.anterra.player.PlayerFeatures;
import team.anterra.player.epg.CatchupMode;
import team.anterra.player.epg.EpgSource;
import team.anterra.player.overlay.Badge;
import team.anterra.player.settings.Channel;
import team.anterra.player.settings.ChannelInfo;
import team.anterra.player.channel.DbSource;
import team.anterra.player.works.EpgCheckerWork;
import team.anterra.virtualmediaplayer.aspect.AspectMode;

public class M3uParser extends PlaylistParser {
    /**
     * Filled by commitChannel. It is a field, so repeated parse calls on one instance append to
     * the same list.
     */
    private ArrayList<Channel> channels = new ArrayList<Channel>();
    private String groupTitle;
    private String classTitle;
    /**
     * Per-channel catchup and icon fields. Null means the entry gave no value, so the source's
     * value is used when a URL line is read.
     */
    private String catchupHost2;
    private Boolean catchupEnabled;
    private String catchupType2;
    private String catchupTemplate2;
    private Integer catchupTime2;
    /**
     * A positive icon value turns the matching ChannelInfo flag on. An unparsable number is stored
     * as 0, which turns the flag off even when the source has it on.
     */
    private Integer catchupIconRes;
    private Integer audioTrackIconRes;
    private Integer parentControlIconRes;
    private Integer subtitleIconRes;
    private Integer actionIconRes;
    private Integer teletextIconRes;
    private Integer adsIconRes;
    private String aspectRatio;
    private boolean isGlobalScope;
    private String channelId;
    private String decoder;
    private String userAgent;
    private String catchupUrl;
    private Channel currentChannel;
    /**
     * Id of the saved EpgSource when the header lists exactly one url-tvg address. It is copied
     * onto each channel at commit and stays 0 otherwise.
     */
    private long epgOffset = 0L;
    /**
     * Used as the second Channel constructor argument for every channel. It must be non-null
     * whenever parse gets non-empty content, because parse always ends with a commit.
     */
    private Integer startId;
    /**
     * Number given to the next new channel. It starts at 1 and grows by one for each stored
     * channel.
     */
    private Integer channelCount = 1;
    /**
     * Playlist-wide values that resetAttributes copies into the per-channel fields. They come from
     * the header and, for the group, also from an #EXTGRP before the first #EXTINF.
     */
    private String defaultGroup = null;
    private String defaultClassTitle = null;
    private String defaultAspectRatio = null;
    private String defaultDecoder = null;
    /**
     * channelBadge comes from an #EXTBADGE after an #EXTINF and is cleared at each commit.
     * defaultBadge comes from one before the first #EXTINF and applies to channels without their
     * own badge.
     */
    private Badge channelBadge = null;
    private Badge defaultBadge = null;
    /**
     * Set by the first #EXTINF and never cleared. From then on #EXTBADGE, #EXTGRP and #EXTVLCOPT
     * always apply to the current entry rather than to the defaults.
     */
    private boolean inExtInf = false;

    public M3uParser(DbSource source) {
        this(source, null);
    }

    public M3uParser(DbSource source, Callback callback) {
        super(source, callback);

    }

    /**
     * Splits a token at its first '=' and trims both sides, so "x=a=b" gives ("x","a=b"). It
     * returns null when there is no '=' or the '=' is at position 0, which drops bare tokens such
     * as "#EXTINF:-1".
     */
    private Pair<String, String> parseAttribute(String item) {
        Pair<String, String> prop = null;
        int idx = item.indexOf('=');
        if (idx > 0) {
            prop = Pair.create(item.substring(0, idx).trim(), item.substring(idx + 1).trim());
        }
        return prop;
    }

    @Override
    public ArrayList<Channel> parse(Context context, String content, Integer startId, boolean isGlobalScope) {
        this.isGlobalScope = isGlobalScope;
        this.startId = startId;

        // Empty or null content returns the list unchanged, without a final commit.
        if (!TextUtils.isEmpty(content)) {
            String[] lines = content.split("\n");
            if (lines != null) {
                for (String line : lines) {
                    // Carriage returns are stripped so that CRLF files parse like LF files.
                    parseLine(line.replace("\r", ""));
                }
                // The last entry has no following #EXTINF to commit it, so it is stored here. This
                // also starts a new current channel, which is not added to the list.
                commitChannel(); //commit last loaded
            }
        }

        return channels;
    }

    public Badge parseBadge(String line) {
        Badge badge = null;
        if (!TextUtils.isEmpty(line)) {
            // Text after the first comma is the badge label and attributes come from before it.
            // Example: '#EXTBADGE color=red background=blue,HD' gives label "HD" with text colour
            // red and background blue. Only ss[1] is used, so a label containing commas is cut at
            // the second comma. The tag is part of the first token, so '#EXTBADGE:color=red'
            // yields the key "#EXTBADGE:color", which does not match.
            String[] ss = line.split(",");
            if (ss != null) {
                if (ss.length > 1) {
                    badge = new Badge(ss[1].trim());
                    for (Pair<String, String> prop : parseAttributes(ss[0])) {
                        if (!TextUtils.isEmpty(prop.second)) {
                            if (prop.first.equalsIgnoreCase("color")) {
                                badge.setTextColor(prop.second);
                            } else if (prop.first.equalsIgnoreCase("background")) {
                                badge.setBackgroundColor(prop.second);
                            }
                        }
                    }
                } else if (ss.length == 1) {
                    int idx = ss[0].indexOf(' ');
                    if (idx > -1) {
                        badge = new Badge(ss[0].substring(idx).trim());
                    } else {
                        idx = ss[0].indexOf(' ');
                        if (idx > -1) {
                            badge = new Badge(ss[0].substring(idx).trim());
                        }
                    }
                }
            }
        }
        return badge;
    }

    public String parseGroup(String line) {
        String group = null;
        // A group is taken only when the current group is empty, so #EXTGRP never replaces a
        // group-title attribute or a header default group. The result is everything after the
        // first ':', so '#EXTGRP:News' gives "News".
        if (TextUtils.isEmpty(groupTitle)) {
            int idx = line.indexOf(':');
            if (idx > -1) {
                group = line.substring(idx + 1);
            }
        }
        return group;
    }

    public void parseExtInf(String line) {
        String props = "";

        // Quoted attribute values may contain commas, so the name separator is the first comma
        // after the last double quote. Example: '#EXTINF:-1 tvg-name="A, B",Alpha' keeps the whole
        // attribute part and gives the name "Alpha".
        if (line.contains("\"")) {
            int start = line.lastIndexOf("\"");
            if (start > -1) {
                int end = line.indexOf(",", start);
                if (end > -1) {
                    props = line.substring(0, end);
                }
            }
        }

        // Without quotes, or with no comma after the last quote, the first comma is used. With no
        // comma at all, the line is ignored and no channel is started.
        if (TextUtils.isEmpty(props)) {
            int idx = line.indexOf(",");
            if (idx > -1) {
                props = line.substring(0, idx);
            }
        }

        if (!TextUtils.isEmpty(props)) {
            // Stores the previous entry and starts a new one with default attributes, before this
            // line's own attributes are applied.
            commitChannel();
            currentChannel.setName(line.substring(props.length() + 1).trim());

            for (Pair<String, String> prop : parseAttributes(props)) {
                // Empty values are skipped, so they keep the default rather than clearing it.
                if (!TextUtils.isEmpty(prop.second)) {
                    // The try sits inside the loop, so an unparsable number for catchup-enable,
                    // tvg-rec or ch-order skips only that attribute.
                    try {
                        if (prop.first.equalsIgnoreCase("tvg-name")) {
                            currentChannel.setTvgName(prop.second);
                        } else if (prop.first.equalsIgnoreCase("tvg-id")) {
                            currentChannel.setTvgId(prop.second);
                        } else if (prop.first.equalsIgnoreCase("tvg-logo")) {
                            currentChannel.setLogo(prop.second);
                        } else if (prop.first.equalsIgnoreCase("group-title")) {
                            groupTitle = prop.second;
                        } else if (prop.first.equalsIgnoreCase("class-title")) {
                            classTitle = prop.second;
                        } else if (prop.first.equalsIgnoreCase("catchup-enable")) {
                            // Any positive integer enables catchup. Zero or a negative number
                            // disables it for this channel even when the source enables it.
                            catchupEnabled = Integer.parseInt(prop.second) > 0;
                        } else if (prop.first.equalsIgnoreCase("tvg-rec")) { //alternative
                            catchupEnabled = Integer.parseInt(prop.second) > 0;
                        } else if (prop.first.equalsIgnoreCase("catchup-icon")) {
                            // A bad number is stored as 0, which is non-null. It therefore
                            // disables the flag rather than falling back to the source value.
                            try {
                                catchupIconRes = Integer.parseInt(prop.second);
                            } catch (Exception ex) {
                                catchupIconRes = 0;
                                ex.printStackTrace();
                            }
                        } else if (prop.first.equalsIgnoreCase("audiotrack-icon")) {
                            try {
                                audioTrackIconRes = Integer.parseInt(prop.second);
                            } catch (Exception ex) {
                                audioTrackIconRes = 0;
                                ex.printStackTrace();
                            }
                        } else if (prop.first.equalsIgnoreCase("parentcontrol-icon")) {
                            try {
                                parentControlIconRes = Integer.parseInt(prop.second);
                            } catch (Exception ex) {
                                parentControlIconRes = 0;
                                ex.printStackTrace();
                            }
                        } else if (prop.first.equalsIgnoreCase("subtitle-icon")) {
                            try {
                                subtitleIconRes = Integer.parseInt(prop.second);
                            } catch (Exception ex) {
                                subtitleIconRes = 0;
                                ex.printStackTrace();
                            }
                        } else if (prop.first.equalsIgnoreCase("action-icon")) {
                            try {
                                actionIconRes = Integer.parseInt(prop.second);
                            } catch (Exception ex) {
                                actionIconRes = 0;
                                ex.printStackTrace();
                            }
                        } else if (prop.first.equalsIgnoreCase("teletext-icon")) {
                            try {
                                teletextIconRes = Integer.parseInt(prop.second);
                            } catch (Exception ex) {
                                teletextIconRes = 0;
                                ex.printStackTrace();
                            }
                        } else if (prop.first.equalsIgnoreCase("ads-icon")) {
                            try {
                                adsIconRes = Integer.parseInt(prop.second);
                            } catch (Exception ex) {
                                adsIconRes = 0;
                                ex.printStackTrace();
                            }
                        } else if (prop.first.equalsIgnoreCase("catchup-host")) {
                            catchupHost2 = prop.second;
                        } else if (prop.first.equalsIgnoreCase("catchup-type")) {
                            // Excluded catchup types are dropped, which leaves the source's type
                            // in force.
                            if (!CatchupMode.isExcluded(prop.second)) {
                                catchupType2 = prop.second;
                            }
                        } else if (prop.first.equalsIgnoreCase("catchup-template")) {
                            catchupTemplate2 = prop.second;
                        } else if (prop.first.equalsIgnoreCase("catchup-time")) {
                            try {
                                catchupTime2 = Integer.parseInt(prop.second);
                            } catch (Exception ex) {
                                catchupTime2 = 0;
                                ex.printStackTrace();
                            }
                        } else if (prop.first.equalsIgnoreCase("ch-number")) {
                            currentChannel.setChannelNumber(prop.second);
                        } else if (prop.first.equalsIgnoreCase("ch-order")) {
                            currentChannel.setPosition(Integer.parseInt(prop.second));
                        } else if (prop.first.equalsIgnoreCase("ch-decoder")) {
                            decoder = prop.second;
                        } else if (prop.first.equalsIgnoreCase("aspect-ratio") && AspectMode.isValidName(prop.second)) {
                            aspectRatio = prop.second;
                        } else if (prop.first.equalsIgnoreCase("ch-id")) {
                            channelId = prop.second;
                        } else if (prop.first.equalsIgnoreCase("catchup-url")) {
                            catchupUrl = prop.second;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        }
    }

    public void parseHeader(String line) {
        for (Pair<String, String> prop : parseAttributes(line)) {
            // url-tvg is handled only when EPG is enabled. Otherwise it matches no branch and is
            // ignored.
            if (isEpgEnabled() && prop.first.equalsIgnoreCase("url-tvg")) {
                // Each comma-separated address is saved as its own xmltv EpgSource with a one-day
                // refresh.
                for (String url : prop.second.split(",")) {
                    setLoadingEpg(true);

                    EpgSource item = new EpgSource(source.type, "xmltv");
                    item.refreshDescription = EpgSource.oneDaySeconds;
                    item.url = url.trim();
                    long id = item.save();
                    // Only a single address sets epgOffset to its saved id. With several
                    // addresses, epgOffset keeps its earlier value.
                    if (prop.second.split(",").length == 1) {
                        epgOffset = id;
                    }
                }
                // Runs once per url-tvg attribute, after all of its sources are saved.
                EpgCheckerWork.cancelWork();
            } else if (prop.first.equalsIgnoreCase("playlist-logo")) {
                source.logo = prop.second;
            } else if (prop.first.equalsIgnoreCase("playlist-name")) {
                playlistName = prop.second;
            } else if (prop.first.equalsIgnoreCase("group-title")) {
                defaultGroup = prop.second;
            } else if (prop.first.equalsIgnoreCase("class-title")) {
                defaultClassTitle = prop.second;
            } else {
                // A bad number skips only this attribute, since the try is inside the loop.
                try {
                    if (prop.first.equalsIgnoreCase("playlist-refreshtime")) {
                        refreshTime = Integer.parseInt(prop.second);
                    } else if (prop.first.equalsIgnoreCase("catchup-icon")) {
                        source.catchupIconRes = Integer.parseInt(prop.second);
                    } else if (prop.first.equalsIgnoreCase("audiotrack-icon")) {
                        source.audioTrackIconRes = Integer.parseInt(prop.second);
                    } else if (prop.first.equalsIgnoreCase("parentcontrol-icon")) {
                        source.parentControlIconRes = Integer.parseInt(prop.second);
                    } else if (prop.first.equalsIgnoreCase("catchup-enable")) {
                        // catchup-enable and tvg-rec always overwrite the source. The host, type,
                        // template and time below are set only when the source has none yet.
                        source.catchupEnable = Integer.parseInt(prop.second) > 0;
                    } else if (prop.first.equalsIgnoreCase("tvg-rec")) { //alternative
                        source.catchupEnable = Integer.parseInt(prop.second) > 0;
                    } else if (prop.first.equalsIgnoreCase("catchup-host") && TextUtils.isEmpty(source.catchupHost)) {
                        source.catchupHost = prop.second;
                    } else if (prop.first.equalsIgnoreCase("catchup-type") && TextUtils.isEmpty(source.catchupType)) {
                        if (!CatchupMode.isExcluded(prop.second)) {
                            source.catchupType = prop.second;
                        }
                    } else if (prop.first.equalsIgnoreCase("catchup-template") && TextUtils.isEmpty(source.catchupTemplate)) {
                        source.catchupTemplate = prop.second;
                    } else if (prop.first.equalsIgnoreCase("catchup-time") && !source.hasCatchupTime()) {
                        source.setCatchupTime(Integer.parseInt(prop.second));
                    } else if (prop.first.equalsIgnoreCase("aspect-ratio") && AspectMode.isValidName(prop.second)) {
                        defaultAspectRatio = prop.second;
                    } else if (prop.first.equalsIgnoreCase("ch-decoder")) {
                        defaultDecoder = prop.second;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Copies the new defaults into the current fields so the next entry starts from them. It
        // also clears any per-channel values already read.
        resetAttributes();
    }

    public Pair<String, String> parseVlcOption(String line) {
        Pair<String, String> item = null;
        // Takes the text after the first ':' and splits it on '='. The key is the first part and
        // the value the second with double quotes removed, so
        // '#EXTVLCOPT:http-user-agent="Foo/1.0"' gives ("http-user-agent","Foo/1.0"). A value
        // containing '=' is cut there, and with no '=' null is returned.
        int idx = line.indexOf(':');
        if (idx > -1) {
            String[] ss = line.substring(idx + 1).split("=");
            if (ss != null && ss.length >= 2) {
                item = Pair.create(ss[0], ss[1].replace("\"", ""));
            }
        }
        return item;
    }

    public void parseLine(String rLine) {
        String line = rLine.trim();
        line.getBytes();

        try {
            // Every tag line is handled in this branch; unknown tags are ignored.
            if (line.startsWith("#")) {

                if (line.startsWith("#EXTINF")) {
                    inExtInf = true;
                    parseExtInf(line);
                } else if (line.startsWith("#EXTM3U")) {
                    parseHeader(line);
                } else if (line.startsWith("#EXTBADGE")) {
                    if (inExtInf) {
                        channelBadge = parseBadge(line);
                    } else {
                        defaultBadge = parseBadge(line);
                    }
                } else if (line.startsWith("#EXTGRP")) {  //alternative group title
                    String group = parseGroup(line);
                    if (!TextUtils.isEmpty(group)) {
                        if (inExtInf) {
                            groupTitle = group;
                        } else {
                            defaultGroup = group;
                        }
                    }
                }

                // Matched separately from the tags above; only http-user-agent is used.
                if (line.startsWith("#EXTVLCOPT")) {
                    Pair<String, String> item = parseVlcOption(line);
                    if (item != null && item.first.equalsIgnoreCase("http-user-agent")) {
                        // Inside an entry, it sets the user agent for the following URL lines.
                        // Before the first #EXTINF, it is stored on the source, and in global
                        // scope it also becomes the value resetAttributes uses for later entries.
                        if (inExtInf) {
                            userAgent = item.second;
                        } else {
                            if (isGlobalScope) {
                                source.userAgentItems = item.second;
                            }
                            source.userAgentItemsFromSource = item.second;
                        }
                    }
                }
            } else if (currentChannel != null && !TextUtils.isEmpty(line)) {
                // Any other non-empty line after an #EXTINF is a stream URL. Several URL lines
                // under one #EXTINF add several ChannelInfo objects to the same channel, all with
                // the same attributes.
                ChannelInfo info = new ChannelInfo(line);

                // Catchup is applied only when the source allows it and, for types "PO" and "P",
                // only when the matching feature is on. Otherwise all catchup fields are blanked.
                if (source.sourceCatchupEnable &&
                        (!source.type.equals("PO") || PlayerFeatures.isPoEnabled()) &&
                        (!source.type.equals("P") || PlayerFeatures.isPEnabled())
                ) {
                    // Each per-channel value wins when set; otherwise the source value is used.
                    info.setTimeShift(catchupEnabled != null ? catchupEnabled : source.catchupEnable);
                    info.setEpgId(catchupTemplate2 != null ? catchupTemplate2 : source.catchupTemplate);
                    info.setDescription(catchupHost2 != null ? catchupHost2 : source.catchupHost);
                    info.setEpgMode(catchupType2 != null ? catchupType2 : source.catchupType);
                    // Archive length falls back in order: the entry's catchup-time, then the
                    // source's catchup time, then the retention of the epg mode set just above.
                    // Example: catchup-type given but no catchup-time anywhere gives that mode's
                    // retention.
                    info.setArchiveDuration(catchupTime2 != null ? catchupTime2 : source.hasCatchupTime() ? source.getCatchupTime() : info.getEpgMode().getRetentionSec());
                } else {
                    info.setTimeShift(false);
                    info.setDescription("");
                    info.setEpgId("");
                    info.setEpgMode("");
                    info.setArchiveDuration(0);
                }
                // Each icon attribute of the entry, when given, decides its flag by being
                // positive. Otherwise the source's matching value decides it.
                info.setHasEpg(catchupIconRes != null ? catchupIconRes > 0 : source.catchupIconRes > 0);
                info.setHasArchive(audioTrackIconRes != null ? audioTrackIconRes > 0 : source.audioTrackIconRes > 0);
                info.setHidden(parentControlIconRes != null ? parentControlIconRes > 0 : source.parentControlIconRes > 0);
                info.setLocked(subtitleIconRes != null ? subtitleIconRes > 0 : source.subtitleIconRes > 0);
                info.setFavorite(actionIconRes != null ? actionIconRes > 0 : source.actionIconRes > 0);
                info.setActive(teletextIconRes != null ? teletextIconRes > 0 : source.teletextIconRes > 0);
                info.setPlaying(adsIconRes != null ? adsIconRes > 0 : source.adsIconRes > 0);

                // These fields hold defaults after resetAttributes, so they also apply to entries
                // without their own values. userAgent and decoder are checked only for null, while
                // aspectRatio, channelId and catchupUrl must be non-empty.
                if (userAgent != null) {
                    info.setLogo(userAgent);
                }

                if (decoder != null) {
                    info.setMediaUrl(decoder);
                }

                if (!TextUtils.isEmpty(aspectRatio)) {
                    info.setGroup(aspectRatio);
                }

                if (!TextUtils.isEmpty(channelId)) {
                    info.setTitle(channelId);
                }

                if (!TextUtils.isEmpty(catchupUrl)) {
                    info.setCustomUrl(catchupUrl);
                }

                currentChannel.addProgram(info);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Splits on spaces outside quotes. Quotes are removed; either kind opens the quoted state and
     * only the same kind closes it. For example, 'tvg-name="My TV" x=1' gives ("tvg-name","My TV") and ("x","1").
     */
    public ArrayList<Pair<String, String>> parseAttributes(String line) {
        ArrayList<Pair<String, String>> props = new ArrayList<>();

        boolean squote = false;
        char quoteChar = 0;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // An unquoted space ends a token. The empty tokens that repeated spaces produce give
            // null and are dropped.
            if (c == ' ' && !squote) {
                Pair<String, String> prop = parseAttribute(sb.toString());
                if (prop != null) {
                    props.add(prop);
                }
                sb = new StringBuilder();
                squote = false;
            } else if ((c == '\'' || c == '\"') && (!squote || c == quoteChar)) {  //matching quotes toggle the quoted state and are dropped
                squote = !squote;
                quoteChar = c;
            } else {
                sb.append(c);
            }
        }

        // The last token has no trailing space, so it is flushed after the loop. An unclosed quote
        // keeps everything after it in this one token.
        Pair<String, String> prop = parseAttribute(sb.toString());
        if (prop != null) {
            props.add(prop);
        }

        return props;
    }

    public void commitChannel() {
        // Nothing is stored on the first call, when no entry exists yet.
        if (currentChannel != null) {
            currentChannel.setEpgOffset(epgOffset);
            if (channelBadge != null){
                currentChannel.setBadge(channelBadge);
            } else {
                currentChannel.setBadge(defaultBadge);
            }
            // An empty group or class leaves the channel's own value unchanged.
            if (!TextUtils.isEmpty(groupTitle)) {
                currentChannel.setGroup(groupTitle);
            }
            if (!TextUtils.isEmpty(classTitle)) {
                currentChannel.setClassTitle(classTitle);
            }
            channels.add(currentChannel);
            channelBadge = null;
            // Example: the first #EXTINF stores nothing and numbers the new channel "1". The
            // second stores that channel, raises the count to 2 and numbers the next one "2". A
            // ch-number attribute read afterwards replaces this number.
            channelCount += 1;
        }

        // Every channel gets the same startId string. The number is set only when the new
        // channel's identifier is non-empty.
        currentChannel = new Channel(source.sourceId, startId.toString());
        if (!TextUtils.isEmpty(currentChannel.getIdentifier())){
            currentChannel.setChannelNumber(channelCount.toString());
        }

        resetAttributes();
    }

    public void resetAttributes() {
        // Fields with playlist defaults get them back, and all others go to null, meaning the
        // source value is used when a URL line is read.
        groupTitle = defaultGroup;
        classTitle = defaultClassTitle;
        aspectRatio = defaultAspectRatio;
        // Read from the source on each reset, so a global #EXTVLCOPT affects only entries started
        // after it.
        userAgent = source.userAgentItems;
        catchupHost2 = null;
        catchupEnabled = null;
        catchupType2 = null;
        catchupTime2 = null;
        catchupTemplate2 = null;
        channelId = null;
        catchupIconRes = null;
        catchupUrl = null;
        audioTrackIconRes = null;
        parentControlIconRes = null;
        subtitleIconRes = null;
        actionIconRes = null;
        teletextIconRes = null;
        adsIconRes = null;
        decoder = defaultDecoder;
    }
}
