// Stand-in for an obfuscated toast builder: hands on to android.widget.Toast, with a text view of its own
// whose background the caller tints.
package c.a.a.a;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class c_2 {
    private final Toast toast;

    private c_2(Toast toast) {
        this.toast = toast;
    }

    public static c_2 makeText(Context context, String text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        TextView view = new TextView(context);
        view.setBackgroundResource(android.R.drawable.toast_frame);
        view.setText(text);
        toast.setView(view);
        return new c_2(toast);
    }

    public View getView() {
        return toast.getView();
    }

    public void setDuration(int duration) {
        toast.setDuration(duration);
    }

    public void show() {
        toast.show();
    }
}
