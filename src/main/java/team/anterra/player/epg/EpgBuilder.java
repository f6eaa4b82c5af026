/*
 * Keeps a map from channel uid to its upcoming EpgEvents by querying EPGContentProvider.epgUri and
 * folding the per-field rows into events. A message on a Handler starts an AsyncTask that runs
 * build in the background. Its onPostExecute notifies the listener and schedules the next message,
 * so while a listener is set the rebuilds repeat every updateIntervalMs. build fills a fresh map
 * and swaps it in whole. The Clock in channelSelector supplies the reference time; callers can
 * change it, ask for a quick rebuild or stop the schedule.
 */
package team.anterra.player.epg;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import team.anterra.player.ApplicationBase;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.ntp.Clock;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DebugLog;
import team.anterra.player.util.StringUtils;

public class EpgBuilder {

	private Context context;
	private Handler handler;
	private String channelIds;
	private Long updateIntervalMs;
	private Integer maxEntries;
	private EpgListener listener;
	private String channelFilter;
	/**
	 * Volatile because the background task replaces it while other threads read it through
	 * getEntries. Readers see either the old map or the finished new one, never one being filled.
	 */
	private volatile HashMap<String, ArrayList<EpgEvent>> entriesByChannel;

	private Clock channelSelector;
	/**
	 * Set while build runs and checked at its start, so a call that arrives during a build returns
	 * at once.
	 */
	private boolean isBuilding;
	private long lastUpdateTime;
	private long requestTime;

	/**
	 * Each message cancels a task that has not finished, asking it to interrupt, and starts a new
	 * one on the shared thread pool, so only the latest build delivers results.
	 */
	Handler.Callback handlerCallback = new Handler.Callback() {
	    @Override
	    public boolean handleMessage(Message message) {
	    	if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
	    		task.cancel(true);
	    	}
			task = new EpgLoadTask();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
			return false;
	    }
	};
	EpgLoadTask task;
	
	public interface EpgListener {
		/**
		 * processingTimeUs receives requestTime, the value logStep returned right after the
		 * provider query.
		 */
		void onEpgReady(long channelSelectorTime, HashMap<String, ArrayList<EpgEvent>> entriesByChannel, long processingTimeUs);
	}
	
	private class EpgLoadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			build();
			return null;
		}
		
		@Override
        protected void onPostExecute(Void result) {
            if (listener != null) {
        		listener.onEpgReady(channelSelector.getTime(), entriesByChannel, requestTime);
        	}
            scheduleBuild(false); // Schedule next build
        }
	}
	
	
	
	
	
	/**
	 * Defaults: at most 2 events per channel and a refresh every 30000 ms. activityName becomes
	 * the filter passed to EpgEvent.applyDefault.
	 */
	public EpgBuilder(Context context, String activityName, long[] channelIds, EpgListener listener) {
		init(context, activityName, StringUtils.join(channelIds, ","), 2, 30000, listener);
	}
	
	public EpgBuilder(Context context, String activityName, long[] channelIds, int maxEntries, long updateIntervalMs, EpgListener listener) {
		init(context, activityName, StringUtils.join(channelIds, ","), maxEntries, updateIntervalMs, listener);
	}
	
	/**
	 * Constructing the builder schedules nothing; the first build comes from requestUpdate,
	 * setChannelIds, updateNext or buildAndNotify.
	 */
	private void init(Context context, String activityName, String channelIds, int maxEntries, long updateIntervalMs, EpgListener listener) {
		Log.w("ANT:EpgBuilder", "init");
		isBuilding = false;
		this.context = context;
		this.channelIds = channelIds;
		this.maxEntries = maxEntries;
		this.updateIntervalMs = updateIntervalMs;
		this.channelFilter = activityName;
		this.listener = listener;
		this.entriesByChannel = new HashMap<>();
		lastUpdateTime = 0;
		channelSelector = new Clock(ApplicationBase.getCurrentTimeMillis());
	}
	
	/**
	 * True waits 200 ms and false waits updateIntervalMs. Removing message 0 first keeps at most
	 * one build pending, and the latest call sets its delay. The Handler is created on the thread
	 * of the first call, and nothing is scheduled when there is no listener.
	 */
	private void scheduleBuild(boolean delayed) {
		Log.w("ANT:EpgBuilder", "Start immediately: " + delayed);
		
		if (listener != null) {
			if (handler == null) {
				handler = new Handler(handlerCallback);
			}
			handler.removeMessages(0);
			handler.sendEmptyMessageDelayed(0, delayed ? 200 : updateIntervalMs);
		}
	}
	
	private boolean isEnabled() {
		return SettingsPrefs.isLocalEpg(context);
	}
	
	public ArrayList<EpgEvent> getEntries(String uidChannel) {
		return entriesByChannel != null ? entriesByChannel.get(uidChannel) : null;
	}

	public void selectChannel(long idChannel) {
		channelSelector.setTime(idChannel);
	}
	
	public void selectChannelAndUpdate(long idChannel, boolean fast) {
		channelSelector.setTime(idChannel);
		requestUpdate(fast);
	}
	
	/**
	 * A quick rebuild happens when fast is set or the last build started more than 30000 ms ago.
	 * For example, a build 10 s ago with fast false waits the full interval.
	 */
	public void requestUpdate(boolean fast) {
		long now = System.currentTimeMillis();
		boolean flagTime = (now - lastUpdateTime) > 30000;
		Log.w("ANT:EpgBuilder", "update flagTime:" + flagTime);
		scheduleBuild(fast || flagTime);
	}

	public void setChannelIds(long[] channelIds) {
		this.channelIds = StringUtils.join(channelIds, ",");
		scheduleBuild(true);
	}
	
	/**
	 * Only the pending message is removed; a task already running still finishes and, in
	 * onPostExecute, schedules another build.
	 */
	public void stop() {
		Log.w("ANT:EpgBuilder", "stop");
		cancelScheduled();
		if (entriesByChannel != null) {
			entriesByChannel.clear();
		}
	}

	public Clock getChannelSelector() {
		return channelSelector;
	}
	public boolean isScheduled() {
		return handler != null && handler.hasMessages(0);
	}
	public void cancelScheduled() {
		Log.w("ANT:EpgBuilder", "Stop");
		if (handler != null) {
			handler.removeMessages(0);
		}
	}
	public void update() {
		requestUpdate(false);
	}
	/**
	 * Asks for a quick rebuild while no channel has events yet, and otherwise waits the normal
	 * interval.
	 */
	public void updateNext() {
		Log.w("ANT:EpgBuilder", "updateNext");
	    scheduleBuild(entriesByChannel.size() <= 0);
	}
	
	/**
	 * Runs on the caller's thread and schedules nothing further.
	 */
	public void buildAndNotify() {
		build();
		if (listener != null) {
    		listener.onEpgReady(channelSelector.getTime(), entriesByChannel, requestTime);
    	}
	}
	
	public synchronized void build() {
		
		if (channelIds == null || channelSelector == null || isBuilding) {
			Log.w("ANT:EpgBuilder", "build skipped");
			return;
		}
		
		boolean isDebug = SettingsPrefs.isDebugMessages(context);
		
		isBuilding = true;
		// Recorded at the start of the build; requestUpdate compares against it for its 30000 ms
		// rule.
		lastUpdateTime = System.currentTimeMillis();

		// trying to get local data
		boolean preferLocalEpg = isEnabled();
		// The reference time comes from the Clock, not from the wall clock, so a moved selector
		// queries around that time.
		long now = channelSelector.getTime();
		
		DebugLog log = new DebugLog("ANT:EpgBuilder");
		
		Uri uri = EPGContentProvider.epgUri;
		uri = ContentUris.withAppendedId(uri, now);
		uri = ContentUris.withAppendedId(uri, this.maxEntries);
		ContentResolver cr = context.getContentResolver();
		// The comma-joined channel ids travel as the selection, which the provider splits into
		// bind arguments; the URI carries the time and the per-channel limit.
		Cursor cursorEpg = cr.query(uri, null, this.channelIds, null, null);
		
		int indexIdChannel = cursorEpg.getColumnIndex("uid_channel");
		int indexTimeStart = cursorEpg.getColumnIndex("time_start");
		int indexTimeEnd = cursorEpg.getColumnIndex("time_end");
		int indexFieldType = cursorEpg.getColumnIndex("field_type");
		int indexLanguage = cursorEpg.getColumnIndex("language");
		int indexValue = cursorEpg.getColumnIndex("value");
		int indexIdEpgSource = cursorEpg.getColumnIndex("id_epgsource");
		
		requestTime = log.logStep("EPB Builder request");

		log.logStep("Start processing");
		
	    HashMap<String, ArrayList<EpgEvent>> entriesByChannel = new HashMap<>();
	    String curChannel = "";

	    String chId, lang;
	    
	    long timeStart, timeEnd, prevStart = 0, prevEnd = 0;
	    
	    EpgEvent event = null;
	    ArrayList<EpgEvent> entries = null;

	    int fieldType;
	    Long idEpgSource;

	    String val;

		cursorEpg.moveToFirst();
		while (!cursorEpg.isAfterLast()) {
			try {
			    chId = cursorEpg.getString(indexIdChannel);
			    timeStart = cursorEpg.getLong(indexTimeStart);
			    timeEnd = cursorEpg.getLong(indexTimeEnd);
			    // a row of the same channel where only one of the bounds changed is skipped
			    if (!(TextUtils.equals(chId, curChannel) && (timeStart != prevStart || timeEnd != prevEnd) && (timeStart == prevStart || timeEnd == prevEnd))) {

				    // Rows reaching here are either the next field of the same event or the start
				    // of a new event. For example, after 100–200, a row of 100–250 was skipped
				    // above, while a row of 200–300 starts a new event.
				    fieldType = cursorEpg.getInt(indexFieldType);
				    lang = cursorEpg.getString(indexLanguage);
				    val = cursorEpg.getString(indexValue);
			        idEpgSource = cursorEpg.getLong(indexIdEpgSource);
			        
			        // Rows come sorted by channel, start and priority, and one event spreads over
			        // several rows, one per field; a new event starts only when its start or end
			        // differs from the last row or the channel changes.
			        if (timeStart != prevStart || timeEnd != prevEnd || !curChannel.equals(chId)) {
				        // create an event
    			        if (event != null && entries != null && entries.size() < maxEntries) 
    			            entries.add(event);
					    // The finished event goes into the list that is still current, so the last
					    // event of a channel is added before the list is replaced below. An event
					    // beyond maxEntries is discarded.
					    event = new EpgEvent(idEpgSource, chId, timeStart, timeEnd);
			        }
			        
				    if (!curChannel.equals(chId)) {

					    // A finished channel is kept only when its first event spans the reference
					    // time (start < now < end). The last channel, stored after the loop, is
					    // not put through this test.
					    if (!TextUtils.isEmpty(curChannel) && entries != null && entries.size() > 0) {
				            if (entries.size() > 0 && now > entries.get(0).getStartTime() && now < entries.get(0).getEndTime())
				            	entriesByChannel.put(curChannel, entries);
				        }
				        entries = new ArrayList<>();
				    }
				    

					String sourceTag = EpgDatabase.formatChannelTag(isDebug, idEpgSource);
					
				    // Each row adds one field (type, language, value) to the current event.
				    event.applyDefault(preferLocalEpg, channelFilter, fieldType, lang, val, sourceTag);
				    
		            prevStart = timeStart;
		            prevEnd = timeEnd;
				    curChannel = chId;
				    
			    }
			    
			} catch (Exception e) {
				// A row that fails is logged and skipped; the cursor still advances, so one bad
				// row does not stop the build.
				CommonUtils.logException("indexIdChannel: " + indexIdChannel, e);
			}
			
			cursorEpg.moveToNext();
		}
		cursorEpg.close();

		// The loop adds an event only when the next one starts, so the last event and the last
		// channel's list are added here.
		if (event != null && entries != null && entries.size() < maxEntries) 
			entries.add(event);
		if (!TextUtils.isEmpty(curChannel) && entries != null && entries.size() > 0) {
			entriesByChannel.put(curChannel, entries);
		}
		
		// The new map replaces the old one in one assignment, which is what getEntries and the
		// listener then see.
		this.entriesByChannel = entriesByChannel;
		log.logStep("End processing");
		isBuilding = false;
	}
}
