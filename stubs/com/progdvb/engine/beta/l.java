// Stand-in for a media player engine constant: the preference key of the player screenshot setting.
package com.progdvb.engine.beta;

public class l {
    public static final String c = "player_screenshot";
}
