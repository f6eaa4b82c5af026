/*
 * Imports the XMLTV file of one EPG source into the EPG content provider. init clears the source's
 * channels and '*' cross-channel rows, caches the span of programmes already stored for each
 * channel code, and creates the batch writer. importXmltv then streams the file with a pull
 * parser, filling one reused ChannelEntry and one reused EpgEvent from child tags and queueing
 * their rows when the closing tag arrives. At the first programme the queued channels are flushed
 * and loadChannelArchives builds the per-code archive depth map; that map and the cached spans
 * decide which programmes are written.
 */
package team.anterra.player.epg.m;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import team.anterra.player.ApplicationBase;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.epg.ChannelEntry;
import team.anterra.player.epg.EPGContentProvider;
import team.anterra.player.epg.EpgDatabase;
import team.anterra.player.epg.EpgEvent;
import team.anterra.player.epg.EpgSource;
import team.anterra.player.overlay.BatchWriter;
import team.anterra.player.util.DebugLog;

public class XmltvEpgSource extends BaseEpgSource{

    /**
     * Holds the archive depth for one channel code; only archiveTime is kept from the constructor
     * arguments.
     */
    private class ChannelArchive
    {
		public ChannelArchive(long channelId, long archiveTime)
        {
            this.archiveTime = archiveTime;
        }
		
		public long archiveTime;
    }
    
    /**
     * Start and end of the programmes already stored for one channel code, as read from the
     * programs-period query in init.
     */
    private class ProgramSpan
    {
		public ProgramSpan(long start, long end)
        {
            this.start = start;
            this.end = end;
        }
		
		public long start;
		public long end;
    }

    BatchWriter batchWriter;
    /**
     * Keyed by the string in column 0 of the programs-period query; looked up with each
     * programme's channel code.
     */
    HashMap existingPrograms;
    /**
     * Maps the '*' cross-channel value to its ChannelArchive; stays empty until the first
     * programme tag triggers loadChannelArchives.
     */
    HashMap channelArchives;
    boolean archiveTimeEnabled;
    
	public XmltvEpgSource(File xmltvFile, EpgSource source)
	{
		super(xmltvFile, source);
        // && binds tighter than ||, so each type code is paired only with its own feature check:
        // "EO" and "PO" need archive-only mode, "E" and "P" need archive mode. When this is false,
        // every channel's archive depth is read as 0 days.
        archiveTimeEnabled = this.source.type.equals("EO") && PlayerFeatures.isArchiveOnlyModeEnabled() ||
        		this.source.type.equals("E") && PlayerFeatures.isArchiveModeEnabled() ||
        		this.source.type.equals("PO") && PlayerFeatures.isArchiveOnlyModeEnabled() ||
        		this.source.type.equals("P") && PlayerFeatures.isArchiveModeEnabled();
	}
	
	private void loadChannelArchives()
	{
        Context context = ApplicationBase.getAppContext();
        
        // Old '*' cross-channel rows for this source are rebuilt from the channels just stored
        // before they are read back.
        EpgDatabase.deleteCrossChannelsByFieldAndSource(context, "*", source.sourceId);
        EpgDatabase.rebuildSourceCrossChannels(context, source.sourceId);
        
        // Reads only this source's '*' rows; their value column is the key that programme channel
        // codes are matched against.
        Cursor cursor = ApplicationBase.getAppContext().getContentResolver().query(EPGContentProvider.crossChannelsUri, null, "field_type='*' AND id_epgsource=" + source.sourceId, null, null);
        int iUidChannel = cursor.getColumnIndex("uid_channel");
        int iValue = cursor.getColumnIndex("value");
        int iArchiveTime = cursor.getColumnIndex("archive_time"); 
        
        // On an empty cursor moveToFirst fails and isAfterLast is true, so the map stays empty and
        // every programme is later skipped.
        cursor.moveToFirst();
    	
        while(!cursor.isAfterLast())
        {
        	long archiveDays = archiveTimeEnabled ? cursor.getLong(iArchiveTime) : 0;
        	// The stored archive_time, or 0 when archiving is off, is passed as the lower bound;
        	// the result is the depth subtracted from the import time in the programme filter.
        	long archiveTime = SettingsPrefs.getEpgDepthAtLeast(context, archiveDays);

            ChannelArchive archiveDetails = new ChannelArchive(
            		cursor.getLong(iUidChannel),
            		archiveTime);
            
            // If two rows share the same value, the later row replaces the earlier one.
            channelArchives.put(cursor.getString(iValue), archiveDetails);
            cursor.moveToNext();
        }
        
        cursor.close();
	}
	
	@Override
	protected void init()
	{
    	Context context = ApplicationBase.getAppContext();
        // Clears the '*' rows before import starts; loadChannelArchives clears them again before
        // rebuilding them from the newly stored channels.
        EpgDatabase.deleteCrossChannelsByFieldAndSource(context, "*", source.sourceId);
        
        existingPrograms = new HashMap();
        channelArchives = new HashMap();
        
        // загрузить список уже существующих программ (в промежутке актуальности)
        
        Uri baseUri = ContentUris.withAppendedId(EPGContentProvider.programsPeriodUri, source.sourceId);
        Cursor cursor = context.getContentResolver().query(baseUri, null, null, null, null);
        
        cursor.moveToFirst();
        
        while(!cursor.isAfterLast())
        {
        	// Column 0 is the key, and columns 1 and 2 give the start and end; for a duplicate key
        	// the last row wins.
        	existingPrograms.put(cursor.getString(0), new ProgramSpan(cursor.getLong(1), cursor.getLong(2)));
            cursor.moveToNext();
        }
        
        cursor.close();
        
        // The source's channels are deleted before the file is read, so after a failed parse only
        // the rows flushed so far exist.
        EpgDatabase.deleteChannelsForSource(context, source.sourceId);
        
        // The writer has no insert callback until importXmltv sets one, so init must run before
        // importXmltv.
        batchWriter = new BatchWriter(5000);
	}
	
	@Override
	public boolean importXmltv(final Context context, long time)
	{
		boolean ok = false;
		
        // A missing file returns false without calling the listener.
        if(!file.exists())
        {
            ok = false;
            return ok;
        }

        DebugLog debugLog = new DebugLog("ANT:PARCER");
        
        // saxdf handles timestamps that end with a space and a numeric zone offset; saxdftz
        // handles timestamps without an offset.
        final SimpleDateFormat saxdf = new SimpleDateFormat("yyyyMMddHHmmss Z");
        final SimpleDateFormat saxdftz = new SimpleDateFormat("yyyyMMddHHmmss");
        
        boolean channelArchivesLoaded = false;
        FileInputStream inputStream = null;
        
        // Each batch is keyed by its target URI and bulk-inserted there, so channel, programme and
        // multidata rows can share one writer.
        batchWriter.setCallback(new BatchWriter.Callback() {
			@Override
			public void onBatch(Object key, ContentValues[] contentValuesArray)
			{
				context.getContentResolver().bulkInsert((Uri)key, contentValuesArray);
			}
        });
        
		try
		{
        	debugLog.log("Start parsing...");
        	
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            
            pullParserFactory.setNamespaceAware(true);
            
            XmlPullParser parser = pullParserFactory.newPullParser();
            
            inputStream = new FileInputStream(file);
            // A null encoding lets the parser take the encoding from the XML declaration.
            parser.setInput(inputStream, null);
            
            // Relaxed mode lets the parser accept malformed XML when the user has chosen to ignore
            // EPG errors.
            if (SettingsPrefs.isIgnoreEpgError(context))
            {
            	parser.setFeature(Xml.FEATURE_RELAXED, true);
            }
            
            // These two objects are reused for every element; the reset at each opening channel or
            // programme tag keeps values from the previous element from carrying over.
            ChannelEntry channelEntry = new ChannelEntry(source.sourceId);
            EpgEvent ee = new EpgEvent(source.sourceId);
            
            int eventType = parser.getEventType();
            String tagName = "";
            
            // 1 = inside <channel>, 2 = inside <programme>
            short tagLevel = 0;
            
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch(eventType)
                {
                    // 2 is the value of XmlPullParser.START_TAG.
                    case 2:
                        tagName = parser.getName();
                        
                        if(tagName.equalsIgnoreCase("channel"))
                        {
                            channelEntry.reset();
                            channelEntry.setId(EpgDatabase.nextId(context));
                            channelEntry.setCode(parser.getAttributeValue(null, "id"));
                            tagLevel = 1;
                        }
                        else if(tagName.equalsIgnoreCase("programme"))
                        {
                        	// Queued channel rows must reach the database before
                        	// rebuildSourceCrossChannels reads them. This happens once, so
                        	// channels that appear after the first programme are not in the map
                        	// and their programmes are dropped.
                        	if(!channelArchivesLoaded)
                            {
                        		batchWriter.flush();
                                loadChannelArchives();
                                
                                channelArchivesLoaded = true;
                            }
                        	
                            ee.reset();
                            ee.setCode(parser.getAttributeValue(null, "channel"));
                            // Each programme gets a fresh id from EpgDatabase.nextId, stored
                            // through setChannelId.
                            ee.setChannelId(EpgDatabase.nextId(context));
                            // Both formats are handed to EpgEvent, which does the parsing of the
                            // start and stop attributes.
                            ee.setStartTimeParsed(saxdftz, saxdf, parser.getAttributeValue(null, "start"));
                            ee.setEndTimeParsed(saxdftz, saxdf, parser.getAttributeValue(null, "stop"));
                            tagLevel = 2;
                        }
                        else if(tagName.equalsIgnoreCase("display-name"))
                        {
                            // nextText returns the element's text and leaves the parser on its end
                            // tag, so the following next() moves past it and the END_TAG case
                            // never sees display-name.
                            channelEntry.setName(parser.getAttributeValue(null, "lang"), cleanText(parser.nextText()));
                        }
                        else if(tagName.equalsIgnoreCase("title"))
                        {
                            ee.setTitle(parser.getAttributeValue(null, "lang"), cleanText(parser.nextText()));
                        }
                        else if(tagName.equalsIgnoreCase("category"))
                        {
                        	ee.category.setValue(parser.getAttributeValue(null, "lang"), cleanText(parser.nextText()));
                        }
                        else if(tagName.equalsIgnoreCase("desc"))
                        {
                        	// With no size attribute the text becomes the description. A size of
                        	// short, normal or large routes the text to category, ageRating or
                        	// language; any other size stores nothing.
                        	String attribute = parser.getAttributeValue(null, "size");
                        	
                        	if(TextUtils.isEmpty(attribute))
                            {
                        		ee.setDescription(parser.getAttributeValue(null, "lang"),  cleanText(parser.nextText()));
                            }
                                                    
                            else
                            {
                            	switch (attribute) {
		                        	case "short":
		                                ee.category.setValue(parser.getAttributeValue(null, "lang"), cleanText(parser.nextText()));
		                                break;
		                        	case "normal":
		                                ee.ageRating.setValue(parser.getAttributeValue(null, "lang"), cleanText(parser.nextText()));
		                                break;
		                        	case "large":
		                                ee.language.setValue(parser.getAttributeValue(null, "lang"), cleanText(parser.nextText()));
		                                break;
                            	}
                            	
                            }
                        } else if ((tagName.equalsIgnoreCase("sub-title"))){
                            ee.setSubtitle(parser.getAttributeValue(null, "lang"), cleanText(parser.nextText()));
                        } else if ((tagName.equalsIgnoreCase("desc-sub-title"))){
                            ee.quality.setValue(parser.getAttributeValue(null, "lang"), cleanText(parser.nextText()));
                        } else if ((tagName.equalsIgnoreCase("date"))){
                        	// Tags read without a lang attribute are stored under the empty key.
                        	ee.releaseYear.setValue("", cleanText(parser.nextText()));
                        } else if (tagName.equalsIgnoreCase("Season")){
                        	ee.season.setValue("", cleanText(parser.nextText()));
                        } else if ((tagName.equalsIgnoreCase("episode-number"))){
                            ee.episode.setValue("", cleanText(parser.nextText()));
                        } else if (tagName.equalsIgnoreCase("country")){
                            ee.reviews.setValue(parser.getAttributeValue(null, "lang"), cleanText(parser.nextText()));
                        } else if (tagName.equalsIgnoreCase("production")){
                            ee.images.setValue(parser.getAttributeValue(null, "lang"), cleanText(parser.nextText()));
                        } else if (tagName.equalsIgnoreCase("topic")){
                            ee.trailers.setValue(parser.getAttributeValue(null, "lang"), cleanText(parser.nextText()));
                        } else if (tagName.equalsIgnoreCase("year")){
                            ee.year.setValue("", cleanText(parser.nextText()));
                        } else if (tagName.equalsIgnoreCase("timing")){
                        	ee.duration.setValue("", cleanText(parser.nextText()));
                        } else if (tagName.equalsIgnoreCase("title-original")){
                        	ee.originalTitle.setValue("", cleanText(parser.nextText()));
                        } else if ((tagName.equalsIgnoreCase("live"))){
                            ee.liveMarker.setValue("", cleanText(parser.nextText()));
                        } else if (tagName.equalsIgnoreCase("serial")){
                        	ee.ageLimit.setValue("", cleanText(parser.nextText()));
                        } else if (tagName.equalsIgnoreCase("premiere")){
                        	ee.newMarker.setValue("", cleanText(parser.nextText()));
                        } else if (tagName.equalsIgnoreCase("regular")){
                        	ee.subGenre.setValue("", cleanText(parser.nextText()));
                        } else if ((tagName.equalsIgnoreCase("id-kinopoisk"))){
                            ee.shortDescription.setValue("", cleanText(parser.nextText()));
                        } else if ((tagName.equalsIgnoreCase("kinopoisk"))){
                        	ee.backdropUrl.setValue("", cleanText(parser.nextText()));
                        } else if ((tagName.equalsIgnoreCase("id-imdb"))){
                        	ee.posterUrl.setValue("", cleanText(parser.nextText()));
                        } else if ((tagName.equalsIgnoreCase("imdb"))){
                        	ee.logoUrl.setValue("", cleanText(parser.nextText()));
                        } else if (tagName.equalsIgnoreCase("award")){
                        	// Award text is keyed by the award's name attribute rather than by
                        	// language.
                        	ee.cast.setValue(parser.getAttributeValue(null, "name"), cleanText(parser.nextText()));
                        } else if ((tagName.equalsIgnoreCase("fees-ros"))){
                        	ee.directors.setValue("", cleanText(parser.nextText()));
                        } else if ((tagName.equalsIgnoreCase("fees"))){
                        	ee.writers.setValue("", cleanText(parser.nextText()));
                        } else if ((tagName.equalsIgnoreCase("budget"))){
                        	ee.producers.setValue("", cleanText(parser.nextText()));
                        } else if ((tagName.equalsIgnoreCase("parental"))){
                        	ee.genre.setValue("", cleanText(parser.nextText()));
                        } else if (tagName.equalsIgnoreCase("rating")){
                        	// The rating's system attribute becomes genre's default key; for
                        	// example, after a rating with system "X", a value tag inside it
                        	// stores its text under "X".
                        	ee.genre.setDefault(parser.getAttributeValue(null, "system"), null);
                        } else if (tagName.equalsIgnoreCase("value")){
                        	String defaultRatingSystemKey = ee.genre.getDefaultKey();
                        	
                        	// With no default key, as outside a rating after the END_TAG reset,
                        	// the value tag is ignored and its text is left for the parser to step
                        	// over.
                        	if (!TextUtils.isEmpty(defaultRatingSystemKey))
                        		ee.genre.setValue(defaultRatingSystemKey, cleanText(parser.nextText()));
                        } else if (tagName.equalsIgnoreCase("ganre") || (tagName.equalsIgnoreCase("genre"))){
                            ee.ratings.setValue(parser.getAttributeValue(null, "lang"), cleanText(parser.nextText()));
                        } else if (tagName.equalsIgnoreCase("icon")) {
                            // tagLevel is not cleared at end tags, so it reflects the last channel
                            // or programme that was opened.
                            if (tagLevel == 1)
                                channelEntry.setIconUrl(parser.getAttributeValue(null, "src"));
                            else if (tagLevel == 2)
                            {
                            	// Posters & Stills
                                String type = parser.getAttributeValue(null, "type");
                                String src = parser.getAttributeValue(null, "src");
                                String pos = parser.getAttributeValue(null, "position");
                                
        						// Vertical icons fill country: a poster always overwrites it,
        						// while other vertical types set it only if it is still empty, so
        						// a poster wins whatever the tag order.
        						if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(src) && !TextUtils.isEmpty(pos) && pos.equalsIgnoreCase("vertical"))
        						{
        							if (type.equalsIgnoreCase("poster"))
        							{
        								ee.country.setValue("", src);
        							}
        							else if (ee.country.isEmpty())
        							{
        								ee.country.setValue("", src);
        							}
        						}
        						else if(!TextUtils.isEmpty(type) && type.equalsIgnoreCase("frame"))
        						{
        							// A frame icon, vertical or not, goes to tags when src is
        							// missing, the position is not vertical, or type is "frame".
        							ee.tags.setValue("", src);
        						}
        						else 
        						{
        							// Other programme icons store the element's text in logoUrl
        							// without cleanText.
        							ee.logoUrl.setValue(parser.getAttributeValue(null, "lang"), parser.nextText());
        						}
                            }
                            
                            // This runs for every icon at either level, so the channel entry's
                            // icon URL always takes the src of the last icon seen.
                            channelEntry.setIconUrl(parser.getAttributeValue(null, "src"));
                        } else if(tagName.equalsIgnoreCase("tv")){
                            // Attributes on the tv root override the source's name and logo only
                            // when they are present and non-empty.
                            String sourceName = parser.getAttributeValue(null, "source-info-name");
                            if (!TextUtils.isEmpty(sourceName))
                                source.name = sourceName;
                            String sourceLogo = parser.getAttributeValue(null, "source-info-logo");
                            if (!TextUtils.isEmpty(sourceLogo))
                                source.logo = sourceLogo;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        tagName = parser.getName();
                        if (tagName.equalsIgnoreCase("channel")) {
                        	// Invalid channels are dropped; valid ones queue one row for the
                        	// channels URI and one for the multidata URI.
                        	if(channelEntry.isValid()){
                        		batchWriter.add(EPGContentProvider.channelsUri, EpgDatabase.channelValues(channelEntry));	                            
                                batchWriter.add(EPGContentProvider.multidataUri, EpgDatabase.channelMultiValues(channelEntry));
                            }
	                    } else if(tagName.equalsIgnoreCase("programme")) {
	                        if(ee.isValid()){
	                        	// Programmes whose channel code has no archive entry are dropped.
	                        	ChannelArchive channelArchiveDetails = (ChannelArchive) channelArchives.get(ee.getCode());
	                            
	                            if(channelArchiveDetails != null)
	                            {
	                                long programEndMillis = ee.getEndTime();
	                                
	                                // A programme is kept only if it ends after the archive window
	                                // starts; for example, with time 100 and archiveTime 30, a
	                                // programme ending at 71 passes and one ending at 70 is
	                                // dropped.
	                                if(programEndMillis > time - channelArchiveDetails.archiveTime)
	                                {
	                                	ProgramSpan ps = (ProgramSpan)existingPrograms.get(ee.getCode());
	                                    boolean isOutOfTimerange = false;
	                                    
	                                    // Programmes inside the cached span are treated as already
	                                    // stored; for example, with span 10 to 20, a programme
	                                    // from 12 to 18 is skipped, while one from 8 to 15 or 15
	                                    // to 25 is written. A code with no cached span always
	                                    // writes.
	                                    if(ps == null || ee.getStartTime() < ps.start || ee.getEndTime() > ps.end)
	                                        isOutOfTimerange = true;
	                                    
	                                    if(isOutOfTimerange) {
	                                        batchWriter.add(EPGContentProvider.programsUri, EpgDatabase.programValues(ee));
        	                                batchWriter.add(EPGContentProvider.multidataUri, EpgDatabase.programMultiValues(ee));
	                                    }
	                                    
	                                }
	                            }
                            }
	                    } else if(tagName.equalsIgnoreCase("rating")) {
	                        // Clearing the default key at the end of rating stops later value tags
	                        // from writing into genre.
	                        ee.genre.setDefault(null, null);
	                    }
                        break;
                }
                // After nextText the current event is the element's end tag, so this moves past
                // that end tag.
                eventType = parser.next();
            }
            
            // Writes the rows still queued after the last batch before success is reported.
            batchWriter.flush();
            
          	debugLog.log("Parsing & save DB");
          	
          	listener.onSuccess();
            
            ok = true;
		}
		catch(Exception e)
        {
			// Any exception, from parsing, time parsing or the provider inserts, reports -1
			// through the listener and returns false; rows still queued are not flushed on this
			// path.
			debugLog.log("Parse error: " + e.toString());
			
			e.printStackTrace();
			
            listener.onError(-1);
            ok = false;
            return ok;
        }
		finally
		{
			// The finally block runs on both success and error, so the file stream is closed
			// either way; a failure to close is only printed.
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return ok;
    }
}
