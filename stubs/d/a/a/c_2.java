// Stand-in for an obfuscated charset detector: hands on to juniversalchardet's UniversalDetector.
package d.a.a;

import org.mozilla.universalchardet.CharsetListener;
import org.mozilla.universalchardet.UniversalDetector;

public class c_2 {
    private final UniversalDetector detector;

    public c_2(CharsetListener listener) {
        detector = new UniversalDetector(listener);
    }

    // feed bytes
    public void a(byte[] buf, int offset, int length) {
        detector.handleData(buf, offset, length);
    }

    // end of data
    public void a() {
        detector.dataEnd();
    }

    // detected charset name, or null
    public String b() {
        return detector.getDetectedCharset();
    }

    // detection finished
    public boolean c() {
        return detector.isDone();
    }

    public void d() {
        detector.reset();
    }
}
