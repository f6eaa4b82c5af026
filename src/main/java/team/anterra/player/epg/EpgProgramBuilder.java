/*
 * Builds lists of EPG events for a channel. It reads rows from the EPG content provider and folds
 * consecutive rows that share a start and end time into one event. Time not covered by stored
 * programs is filled with placeholder events whose length comes from the empty-EPG setting. The
 * two fetch methods start a network time task, build their list inside its callback from the
 * received time, and hand the time and the list to the caller's callback.
 */
package team.anterra.player.epg;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import team.anterra.player.ApplicationBase;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.channel.PlaylistManager;
import team.anterra.player.ntp.NtpTimeTask;
import team.anterra.player.settings.ChannelBase;
import team.anterra.player.settings.ProgramItem;
import team.anterra.player.util.DebugLog;
import team.anterra.player.util.TimeFormatter;

public class EpgProgramBuilder {
    private static ArrayList<EpgEvent> queryPrograms(Long channelId, String category, Long timeFrom) {
        return queryProgramsLimited(channelId, category, timeFrom, 0);
    }

    /**
     * Each row carries one field of a program, which applyDefault merges into the event. A
     * maxCount of 0 means no limit. An event is added to the list only when a row with a new start
     * and end pair begins the next event, or after the scan ends.
     */
    public static ArrayList<EpgEvent> queryProgramsLimited(Long channelId, String category, Long timeFrom, int maxCount) {
        Context context = ApplicationBase.getAppContext();
        ArrayList<EpgEvent> programs = new ArrayList<>();
        EpgEvent currentEvent = null;
        DebugLog ll = new DebugLog("BUILDPROGRAMLIST");
        Cursor programCursor = context.getContentResolver().query(
                EPGContentProvider.epgChannelUri, null, null,
                new String[] { channelId.toString(), timeFrom.toString() }, null);
        ll.log("END");
        boolean useLocalEpg = SettingsPrefs.isLocalEpg(context);
        boolean isDebugMessages = SettingsPrefs.isDebugMessages(context);
        long lastTimeStart = 0;
        long lastTimeEnd = 0;
        int colTimeStart = programCursor.getColumnIndex("time_start");
        int colTimeEnd = programCursor.getColumnIndex("time_end");
        int colLanguage = programCursor.getColumnIndex("language");
        int colFieldType = programCursor.getColumnIndex("field_type");
        int colValue = programCursor.getColumnIndex("value");
        int colIdEpgSource = programCursor.getColumnIndex("id_epgsource");
        programCursor.moveToFirst();
        while (!programCursor.isAfterLast()) {
            long timeStart = programCursor.getLong(colTimeStart);
            long timeEnd = programCursor.getLong(colTimeEnd);
            Long idSource = programCursor.getLong(colIdEpgSource);
            // Example: after a 10:00–11:00 row, a 10:30–11:30 row is skipped as an overlap. An
            // 11:00–12:00 row passes and begins a new event, because its start is not before the
            // last end.
            if (timeStart == lastTimeStart || timeStart >= lastTimeEnd) {
                // Rows sharing only one of start/end with the previous row are skipped, and so
                // are the rows after them with the same pair
                if ((timeStart == lastTimeStart && timeEnd == lastTimeEnd)
                        || (timeStart != lastTimeStart && timeEnd != lastTimeEnd)) {
                    Integer fieldType = programCursor.getInt(colFieldType);
                    String language = programCursor.getString(colLanguage);
                    String value = programCursor.getString(colValue);
                    // A new start and end pair closes the event built so far.
                    if (!(timeStart == lastTimeStart && timeEnd == lastTimeEnd)) {
                        if (currentEvent != null) {
                            programs.add(currentEvent);
                        }
                        // The limit is checked after the add, so it counts only completed events.
                        // With maxCount 1, the method returns once a second distinct pair appears,
                        // holding the first event with all of its fields.
                        if (maxCount > 0 && programs.size() >= maxCount) {
                            programCursor.close();
                            return programs;
                        }
                        currentEvent = new EpgEvent(0L);
                    }
                    currentEvent.setStartTime(timeStart);
                    currentEvent.setEndTime(timeEnd);
                    String channelTag = EpgDatabase.formatChannelTag(isDebugMessages, idSource);
                    currentEvent.applyDefault(useLocalEpg, category, fieldType, language, value, channelTag);
                    lastTimeStart = timeStart;
                    lastTimeEnd = timeEnd;
                }
            }
            programCursor.moveToNext();
        }
        programCursor.close();
        // The last event is never followed by a new pair, so it is added here.
        if (currentEvent != null) {
            programs.add(currentEvent);
        }
        System.gc();
        return programs;
    }

    /**
     * Used when no stored program is found. The placeholder starts at the slot aligned from timeMs
     * and lasts the configured empty length.
     */
    private static EpgEvent createDefaultProgram(long timeMs) {
        long start = TimeFormatter.alignToSlot(timeMs);
        long end = start + SettingsPrefs.getEpgEmptyMillis(ApplicationBase.getAppContext());
        EpgEvent event = new EpgEvent(0L);
        event.setStartTime(start);
        event.setEndTime(end);
        return event;
    }

    public static EpgEvent getCurrentProgram(Long channelId, String category) {
        long now = ApplicationBase.getCurrentTimeMillis();
        // A limit of 1 stops the scan as soon as the first event is complete.
        ArrayList<EpgEvent> programs = queryProgramsLimited(channelId, category, now, 1);
        if (programs != null && programs.size() > 0) {
            return programs.get(0);
        }
        return createDefaultProgram(now);
    }

    public interface ProgramsCallback {
        void onProgramsLoaded(Long timeMs, ArrayList<EpgEvent> events);
    }

    public static void fetchPrograms(final ProgramItem program, final String category,
            final ProgramsCallback callback) {
        NtpTimeTask.start(new NtpTimeTask.TimeCallback() {
            @Override
            public void onTimeReceived(Long timeMs) {
                callback.onProgramsLoaded(timeMs,
                        mergeProgramsWithGaps(timeMs, program, category));
            }
        });
    }

    public static void fetchProgramsNow(final ProgramItem program,
            final ProgramsCallback callback) {
        NtpTimeTask.start(new NtpTimeTask.TimeCallback() {
            @Override
            public void onTimeReceived(Long timeMs) {
                PlaylistManager pm = PlaylistManager.getInstance(ApplicationBase.getAppContext());
                ChannelBase currChannel = pm.getCurrent();
                // For the channel currently playing, the playlist manager's time replaces the
                // received time.
                if (currChannel != null && program.getUid().equals(currChannel.getUid())) {
                    timeMs = pm.getTime();
                }
                callback.onProgramsLoaded(timeMs, buildTimeSlots(timeMs, program));
            }
        });
    }

    /**
     * The program is not consulted, so every slot is an empty placeholder. The slots run back to
     * back, each emptyMs long, until three hours past timeMs.
     */
    private static ArrayList<EpgEvent> buildTimeSlots(long timeMs, ProgramItem program) {
        ArrayList<EpgEvent> programs = new ArrayList<>();
        long emptyMs = SettingsPrefs.getEpgEmptyMillis(ApplicationBase.getAppContext());
        long start;
        if (SettingsPrefs.getEpgDepthPast(ApplicationBase.getAppContext()) > 0) {
            start = TimeFormatter.alignToSlot(timeMs - 3L * 3600 * 1000);
        } else {
            start = TimeFormatter.alignToSlot(timeMs);
            // This steps to the last slot whose end reaches timeMs. With 30-minute slots, an
            // aligned start of 10:00 and a time of 11:10, the start moves to 10:30 and then to
            // 11:00, and stops there because 11:30 is not before 11:10.
            while (start + emptyMs < timeMs) {
                start += emptyMs;
            }
        }
        long stop = timeMs + 3L * 3600 * 1000;
        while (start < stop) {
            EpgEvent event = new EpgEvent(0L);
            event.setStartTime(start);
            start += emptyMs;
            event.setEndTime(start);
            programs.add(event);
        }
        return programs;
    }

    /**
     * The walk moves startTime forward. When startTime lies within the current stored event, that
     * event is added and startTime jumps to its end. Otherwise a gap event is added. Every added
     * event gets the channel's time shift.
     */
    private static ArrayList<EpgEvent> mergeProgramsWithGaps(long timeMs, ProgramItem program,
            String category) {
        Context context = ApplicationBase.getAppContext();
        ArrayList<EpgEvent> programs = new ArrayList<>();
        long emptyMs = SettingsPrefs.getEpgEmptyMillis(context);
        // The shift is stored in seconds and converted here. It is 0 when the program has no time
        // shift.
        long timeShiftMs = program.isTimeShift() ? program.getTimeShiftSec() * 1000L : 0;
        long startTime = timeMs - SettingsPrefs.getEpgDepthAtLeast(context, timeShiftMs);
        long endTime = timeMs + SettingsPrefs.getEpgDepthFuture(context);
        ArrayList<EpgEvent> dbPrograms = queryPrograms(program.getUid(), category,
                startTime);
        if (dbPrograms.size() > 0) {
            // The window is widened so that stored events ending past the future depth are still
            // emitted.
            endTime = Math.max(endTime, dbPrograms.get(dbPrograms.size() - 1).getEndTime());
        }
        int index = 0;
        while (startTime < endTime) {
            EpgEvent dbEvent = null;
            if (dbPrograms.size() > 0 && index < dbPrograms.size()) {
                dbEvent = dbPrograms.get(index);
            }
            if (dbEvent == null || startTime < dbEvent.getStartTime()
                    || startTime > dbEvent.getEndTime()) {
                // Fill the gap up to the next slot boundary or the next stored program
                long nextSlot = TimeFormatter.alignToSlot(startTime);
                // The boundary must lie strictly after startTime, which keeps each gap longer than
                // zero. Example: with 30-minute slots, startTime at 10:10, an aligned value of
                // 10:00 and the next stored program at 10:20, the boundary becomes 10:30 and the
                // gap runs 10:10–10:20.
                while (nextSlot <= startTime) {
                    nextSlot += emptyMs;
                }
                long gapEnd = dbEvent != null ? dbEvent.getStartTime() : Long.MAX_VALUE;
                gapEnd = Math.min(nextSlot, gapEnd);
                EpgEvent gapEvent = new EpgEvent(0L);
                gapEvent.setStartTime(startTime);
                long stop = startTime + emptyMs;
                // The gap ends at whichever comes first: one empty length, the next slot boundary,
                // or the start of the next stored program.
                gapEvent.setEndTime(stop > gapEnd ? gapEnd : stop);
                startTime = gapEvent.getEndTime();
                gapEvent.setTimeShift(timeShiftMs);
                programs.add(gapEvent);
            } else {
                index++;
                startTime = dbEvent.getEndTime();
                dbEvent.setTimeShift(timeShiftMs);
                programs.add(dbEvent);
            }
        }
        return programs;
    }
}
