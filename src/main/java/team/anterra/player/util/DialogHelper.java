/*
 * Builds and shows the app's AlertDialogs: plain messages, confirm and single-action prompts, a
 * progress dialog, messages with a clipboard Copy button, a QR code view and text inputs. The
 * message variants share okDialog, which creates a dialog without showing it so callers can
 * restyle its window. Every input variant ends in showInput, which wraps the field in a padded
 * frame, prefills it, opens the keyboard and keeps OK enabled only while validate accepts the
 * current text. Button and dismiss events reach the caller only through the callback interfaces.
 */
package team.anterra.player.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Message, confirm and input dialogs. Input dialogs enable OK only while the callback validates
 * the text, and hand the text to accept() on OK.
 */
public class DialogHelper {

    /**
     * Drives the input dialogs: validate is asked when the dialog opens and after every edit,
     * accept gets the text exactly as typed, untrimmed, and onCancel comes from the negative
     * button or a back press.
     */
    public interface InputCallback {
        boolean validate(String input);

        void accept(String input);

        void onCancel();
    }

    /**
     * Results of showConfirmDialog; AlertDialog buttons close the dialog, so onDismiss follows
     * each of the other two calls.
     */
    public interface DialogCallback {
        void onConfirm();

        void onCancel();

        void onDismiss();
    }

    /**
     * Results of showActionDialog, which has a positive button only.
     */
    public interface ConfirmListener {
        void onConfirm();

        void onDismiss();
    }

    public static void showOkDialog(Context context, String title, String message) {
        // No reference is returned, so the dialog closes only through its OK button or a back
        // press.
        okDialog(context, title, message).show();
    }

    /**
     * Message dialog in the warning colour.
     */
    public static void showWarning(Context context, String title, String message) {
        AlertDialog dialog = okDialog(context, title, message);
        // The dialog is shown first and coloured afterwards, through the overload below.
        dialog.show();
        showWarning(dialog);
    }

    /**
     * Gives a shown dialog the warning background.
     */
    public static void showWarning(AlertDialog dialog) {
        // With no window the colour is simply not applied.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.color.base_toast_warning);
        }
    }

    /**
     * Shows text that goes with a url, titled with extra (or the url when extra is empty).
     */
    public static void show(Context context, String url, String text, String extra) {
        // TextUtils.isEmpty treats null and "" alike, so both fall back to the url as the title.
        okDialog(context, TextUtils.isEmpty(extra) ? url : extra, text).show();
    }

    /**
     * Positive reports onConfirm, negative onCancel; every close reports onDismiss.
     */
    public static AlertDialog showConfirmDialog(Context context, String title, String message, String positive,
                                                String negative, final DialogCallback callback) {
        // No cancel listener is set, so a back press reaches the caller only as onDismiss, without
        // onCancel.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirm();
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        callback.onDismiss();
                    }
                })
                .create();
        // Returned so the caller can also close it from code, which still reports onDismiss.
        dialog.show();
        return dialog;
    }

    public static AlertDialog showActionDialog(Context context, String title, String message, String positive,
                                               final ConfirmListener listener) {
        // A tap on the button reports onConfirm and then onDismiss; closing with back reports
        // onDismiss alone.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        listener.onDismiss();
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }

    public static ProgressDialog showProgressDialog(Context context, String title, String message,
                                                    boolean indeterminate, boolean cancelable) {
        // Returned already shown; the caller has to dismiss it, and cancelable decides whether
        // back can close it.
        return ProgressDialog.show(context, title, message, indeterminate, cancelable);
    }

    /**
     * Message dialog with a button that copies copyText to the clipboard.
     */
    public static void showErrorWithCopy(final Context context, String title, String message, final String copyText) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .setNeutralButton(R.string.copy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping Copy also closes the dialog, as every AlertDialog button does.
                        CommonUtils.copyToClipboard(context, copyText);
                        ToastUtils.showWarningRes(context, R.string.copied);
                    }
                })
                .show();
    }

    /**
     * Shows qrText and its QR code (drawn with ZXing), and with copyable a button copies the url.
     */
    public static void showQrCodeDialog(final Context context, String title, final String url, String qrText, boolean copyable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(qrText)
                .setPositiveButton(R.string.ok, null);
        // ZXing cannot encode empty text: with no url the dialog shows no code.
        if (!TextUtils.isEmpty(qrText)) {
            try {
                // The requested size is 240 dp in pixels; the real width and height are then read
                // back from the matrix instead of being assumed.
                int size = CommonUtils.dpToPx(context, 240);
                BitMatrix matrix = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, size, size);
                int width = matrix.getWidth();
                int height = matrix.getHeight();
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // Pixels are stored row by row, so on a matrix 480 pixels wide the module
                        // at x=3, y=2 lands at index 2*480+3 = 963.
                        pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                    }
                }
                ImageView image = new ImageView(context);
                image.setImageBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
                builder.setView(image);
            } catch (WriterException e) {
                // On an encoding failure the dialog still opens, showing the text without the
                // code.
                Log.e("ANT:DialogHelper", "QR code not drawn", e);
            }
        }
        if (copyable) {
            builder.setNeutralButton(R.string.copy, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Copies the url, which need not be the same string as the QR text.
                    CommonUtils.copyToClipboard(context, url);
                    ToastUtils.showWarningRes(context, R.string.copied);
                }
            });
        }
        builder.show();
    }

    public static void showSingleInputDialog(Context context, String title, String message, String hint, String positive,
                                             String negative, String value, InputCallback callback) {
        // Plain single-line text is the default input type.
        showSingleInputDialog(context, title, message, hint, positive, negative, value, InputType.TYPE_CLASS_TEXT, callback);
    }

    public static void showSingleInputDialog(Context context, String title, String message, String hint, String positive,
                                             String negative, String value, int inputType, InputCallback callback) {
        showInput(context, new EditText(context), title, message, hint, positive, negative, value, inputType, callback);
    }

    public static void showTextInputDialog(Context context, String title, String message, String hint, String positive,
                                           String negative, String value, InputCallback callback) {
        EditText input = new EditText(context);
        // Three visible lines, and the multi-line flag lets Enter insert line breaks.
        input.setMinLines(3);
        showInput(context, input, title, message, hint, positive, negative, value,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, callback);
    }

    /**
     * The suggestion is offered in a drop-down under the field.
     */
    public static void showSuggestionInputDialog(Context context, String title, String message, String hint, String positive,
                                                 String negative, String value, String suggestion, int inputType,
                                                 InputCallback callback) {
        final AutoCompleteTextView input = new AutoCompleteTextView(context);
        if (!TextUtils.isEmpty(suggestion)) {
            // The adapter holds just this one suggestion; with a threshold of 1 it is filtered
            // against the text once one character is present.
            input.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, new String[]{suggestion}));
            input.setThreshold(1);
            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // showDropDown needs the field attached to a window, which the token check
                    // confirms; focus gained before that shows nothing.
                    if (hasFocus && v.getWindowToken() != null) {
                        input.showDropDown();
                    }
                }
            });
        }
        showInput(context, input, title, message, hint, positive, negative, value, inputType, callback);
    }

    private static AlertDialog okDialog(Context context, String title, String message) {
        // Created without showing, so callers can change its window before or after show().
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    private static void showInput(Context context, final EditText input, String title, String message, String hint,
                                  String positive, String negative, String value, int inputType,
                                  final InputCallback callback) {
        input.setInputType(inputType);
        input.setHint(hint);
        input.setText(value);
        // With a prefilled value the cursor goes to its end; setText(null) leaves the field empty
        // and needs no selection.
        if (value != null) {
            input.setSelection(input.getText().length());
        }
        FrameLayout container = new FrameLayout(context);
        // 20 dp of padding on the sides only, none above or below.
        int padding = CommonUtils.dpToPx(context, 20);
        container.setPadding(padding, 0, padding, 0);
        container.addView(input);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(container)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.accept(input.getText().toString());
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A back press cancels rather than clicks, so this gives it the same
                        // onCancel as the negative button.
                        callback.onCancel();
                    }
                })
                .create();
        if (dialog.getWindow() != null) {
            // Asks for the soft keyboard to open together with the dialog.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();

        // Fetched after show() because AlertDialog creates its buttons only when it is first
        // shown; before that getButton returns null.
        final Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Checked once up front so the field starts with the right OK state, e.g. an empty field
        // whose validate rejects "" opens with OK disabled.
        ok.setEnabled(callback.validate(input.getText().toString()));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-run after every edit, so OK follows the text as it is typed.
                ok.setEnabled(callback.validate(s.toString()));
            }
        });
    }
}
