/*
 * Turns a deal page's JSON text into a DealPage. It reads a technical block and a main block,
 * takes the localized strings for the device language, and runs the image URLs through
 * PlayerFeatures.resolveUrl. It then fills the card list from Deal.parse, keeping only valid
 * deals. When anything in parsing throws, it posts an error toast naming the URL and source and
 * returns null instead of a page.
 */
package team.anterra.player.deals.page;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import team.anterra.player.PlayerFeatures;
import team.anterra.player.channel.DbSource;
import team.anterra.player.json.JsonFields;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.ToastUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class DealPage {
	public String title;
	public DbSource source;
	public int period;
	public String faviconUrl;
	public String iconUrl;
	public String bannerUrl;
	
	/**
	 * Stays null unless the main block has a "page-source_cards" key, which is what isValid tests.
	 * A page with an empty card array is valid; a page without the key is not.
	 */
	public ArrayList<Deal> cards;
	
	
	public DealPage() {
		
	}
	
	public boolean isValid() {
		return (cards != null);
	}
	
	/**
	 * Any failure returns null rather than throwing, including a missing "block_technical" or
	 * "block_main" object, because getJSONObject throws for those.
	 */
	public static DealPage parse(Context ctx, String json, String jsonUrl, String sourceName) {
		DealPage page = new DealPage();
		try {
			String lang = DeviceInfo.getLanguageCode(ctx);
			
			JSONObject jso = new JSONObject(json);
			JSONObject jsoMeta = jso.getJSONObject("block_technical");
			JSONObject jsoMain = jso.getJSONObject("block_main");
			
			String version = JsonFields.getLocalizedString(jsoMeta, "page-source_version", lang, null);
			String date = JsonFields.getLocalizedString(jsoMeta, "page-source_date", lang, null);
			Long updatePeriod = JsonFields.getLong(jsoMeta, "page-source_period_update", 0l);
			
		  	page.title = JsonFields.getLocalizedString(jsoMain, "page-source_title", lang, null);
		  	String titleTooltip = JsonFields.getLocalizedString(jsoMain, "page-source_title_description", lang, null);
		  	String description = JsonFields.getLocalizedString(jsoMain, "page-source_content_description", lang, null);
		  	page.faviconUrl = JsonFields.getLocalizedString(jsoMain, "page-source_favicon_url", lang, null);
		  	page.iconUrl = JsonFields.getLocalizedString(jsoMain, "page-source_icon_url", lang, null);
		  	page.bannerUrl = JsonFields.getLocalizedString(jsoMain, "page-source_banner_url", lang, null);
		  	String ribbon = JsonFields.getLocalizedString(jsoMain, "page-source_badge", lang, null);

		  	page.faviconUrl = PlayerFeatures.resolveUrl(page.faviconUrl);
		  	page.iconUrl = PlayerFeatures.resolveUrl(page.iconUrl);
		  	page.bannerUrl = PlayerFeatures.resolveUrl(page.bannerUrl);
		  	
		  	if (jsoMain.has("page-source_cards")) {
				// The list is created before the array is read, so an empty array still gives a
				// non-null, valid page with no cards.
				page.cards = new ArrayList<>();
		  		JSONArray jsaPacks = jsoMain.getJSONArray("page-source_cards");
		  		if (jsaPacks != null && jsaPacks.length() > 0) {
			  		for (int i = 0; i < jsaPacks.length(); ++i) {
			  			JSONObject jsoPack = jsaPacks.getJSONObject(i);
			  			Deal deal = Deal.parse(ctx, jsoPack);
			  			// A card that parses to null or reports itself invalid is dropped and the
			  			// loop goes on. An array element that is not an object makes getJSONObject
			  			// throw, and that discards the whole page.
			  			if (deal != null && deal.isValid()) {
			  				page.cards.add(deal);
			  			}
			  		}
		  		}
		  	}
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.postError(ctx, ToastUtils.formatMessage(ctx.getString(R.string.toast_deal_error_processing), jsonUrl, sourceName));
			// The partly filled page is thrown away, so callers see either a complete parse or
			// null.
			page = null;
		}
		
		return page;
	}
	
}
