/*
 * Sets Roboto fonts from the app's assets on text views, caching each Typeface by asset path.
 * applyFont walks a view tree and gives each TextView the face for its FontStyle, taken from its
 * tag or else the default; regular and light pick the wide or condensed family by the wide-text
 * setting. applyDefaultFont styles description text from its own settings, and setTypefaceSafely
 * swallows loading errors for both.
 */
package team.anterra.player.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import team.anterra.player.SettingsPrefs;

public class ViewUtils {
    /**
     * Static, so each asset is loaded once per process and shared by all views; a load that throws
     * is not cached.
     */
    private static Map<String,Typeface> typefaceCache = new HashMap<>();
    
    public static Typeface loadTypeface(Context context, String path){
    	if(!typefaceCache.containsKey(path)){
    		Typeface tf = Typeface.createFromAsset(context.getAssets(), path);
    		typefaceCache.put(path, tf);
    	}
    	
    	return typefaceCache.get(path);
    }

    public static void applyFont(View view){
    	applyFont(view, FontStyle.regular);
    }
    
    public static void applyFont(View view, FontStyle defaultFont){
    	applyFont(view, defaultFont, false);
    }

    /**
     * Caps are applied before fonts. Children are visited through the two-argument overload, so
     * skipCaps is false for them. Views that are neither a ViewGroup nor a TextView get no font.
     */
    public static void applyFont(View view, FontStyle defaultFont, boolean skipCaps){
    	if(!skipCaps) {
            CaseUtils.applyAllCaps(view);
        }

        boolean isWide = SettingsPrefs.isWideText(view.getContext());

        if(view instanceof ViewGroup){
            for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++){
            	applyFont(((ViewGroup)view).getChildAt(i), defaultFont);
            }
        }else if(view instanceof TextView){
            FontStyle style = null;

            // A FontStyle stored as the view's tag overrides defaultFont: a tag of light with wide
            // text off gives RobotoCondensed-Light.
            Object tag = view.getTag();

            if(tag != null && tag instanceof FontStyle){
                style = (FontStyle)tag;
            }else{
            	style = defaultFont;
            }

            switch (style) {
                case regular:
                    if(isWide)
                        setTypefaceSafely(view.getContext(), (TextView)view, "fonts/Roboto-Regular.ttf");
                    else
                        setTypefaceSafely(view.getContext(), (TextView)view, "fonts/RobotoCondensed-Regular.ttf");
                    break;

                case light:
                    if(isWide)
                        setTypefaceSafely(view.getContext(), (TextView)view, "fonts/Roboto-Light.ttf");
                    else
                        setTypefaceSafely(view.getContext(), (TextView)view, "fonts/RobotoCondensed-Light.ttf");
                    break;

                // The wide and condensed styles fix the family regardless of the wide-text
                // setting.
                case wide_regular:
                    setTypefaceSafely(view.getContext(), (TextView)view, "fonts/Roboto-Regular.ttf");
                    break;

                case wide_light:
                    setTypefaceSafely(view.getContext(), (TextView)view, "fonts/Roboto-Light.ttf");
                    break;

                case condenced_regular:
                    setTypefaceSafely(view.getContext(), (TextView)view, "fonts/RobotoCondensed-Regular.ttf");
                    break;

                case condenced_bold:
                    setTypefaceSafely(view.getContext(), (TextView)view, "fonts/RobotoCondensed-Bold.ttf");
                    break;
            }
        }
    }

    public static void applyDefaultFont(TextView view){
        applyDefaultFont(view, false);
    }

    public static void applyDefaultFont(TextView view, boolean skipCaps){
        if(view == null)
            return;

        Context context = view.getContext();
        // Descriptions use their own wide-text and upper-case settings, separate from
        // applyFont.
        if(SettingsPrefs.isDescWideText(context))
            setTypefaceSafely(view.getContext(), view, "fonts/Roboto-Light.ttf");
        else
            setTypefaceSafely(view.getContext(), (TextView)view, "fonts/RobotoCondensed-Light.ttf");

        if(!skipCaps)
            view.setAllCaps(SettingsPrefs.isDescUpperCase(context));
    }

    /**
     * Returns false instead of throwing when the asset cannot be loaded or applied, and the view
     * keeps its current typeface.
     */
    public static boolean setTypefaceSafely(Context ctx, TextView target, String typeface){
        boolean result = false;
        try {
            target.setTypeface(loadTypeface(ctx, typeface));
            result = true;
        }catch(Exception ignored){}
        return result;
    }

    public enum FontStyle {
        regular, // 0
        light, // 1
        wide_regular, // 2
        wide_light, // 3
        condenced_regular, // 4
        condenced_bold // 5
    }
}
