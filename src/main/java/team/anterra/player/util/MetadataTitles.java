/*
 * Turns a MetadataField into its localized display title by using the enum constant's ordinal as
 * an index into a fixed array of string resource ids.
 */
package team.anterra.player.util;

import android.content.Context;

import media.engine.core.streaminfo.MetadataField;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * The label table and the lookup are both static; callers pass a Context only to resolve the
 * string resource.
 */
@SuppressWarnings("WeakerAccess")
public class MetadataTitles {
	
	/**
	 * Entry order must follow the declaration order of MetadataField, because lookups index by
	 * ordinal. Reordering or inserting enum constants without updating this array gives the wrong
	 * title.
	 */
	final private static int[] labelIds = new int[] {
			R.string.virtualmetadata_decodertype_title,
			R.string.virtualmetadata_caption_title,
			R.string.virtualmetadata_language_title,
			R.string.virtualmetadata_ispresentsubtitle_title,
			R.string.virtualmetadata_ispresentteletext_title,
			R.string.virtualmetadata_ispresent3d_title,
			R.string.virtualmetadata_isrecording_title,
			R.string.virtualmetadata_playbackmode_title,
			R.string.virtualmetadata_networkbuffer_title,
			R.string.virtualmetadata_videosize_height_title,
			R.string.virtualmetadata_videosize_width_title,
			R.string.virtualmetadata_videobitrade_title,
			R.string.virtualmetadata_videoformat_title,
			R.string.virtualmetadata_videostreamratio_title,
			R.string.virtualmetadata_videosamplerate_title,
			R.string.virtualmetadata_videoframerate_title,
			R.string.virtualmetadata_videoframeskipped_title,
			R.string.virtualmetadata_audiobitrade_title,
			R.string.virtualmetadata_audioformat_title,
			R.string.virtualmetadata_url_title,
	};
	
	public static String getMetadataLabel(Context context, MetadataField metadataField) {
		// With ordinal 0 the first entry, the decoder type title, is returned. An ordinal beyond
		// the array length throws ArrayIndexOutOfBoundsException.
		int enumValue = metadataField.ordinal();
		int labelRes = labelIds[enumValue];
		String label = context.getString(labelRes);
		return label;
	}
	
}
