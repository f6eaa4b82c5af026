// Stand-in for obfuscated charset constants: hands on to juniversalchardet's Constants.
package d.a.a;

import org.mozilla.universalchardet.Constants;

public class b_2 {
    public static final String u = Constants.CHARSET_UTF_8;
}
