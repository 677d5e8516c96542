/*
 * Shows an about screen styled as a dialog. onCreate sets an inset blue window background, copies
 * the activity title into the layout, makes links in the about text clickable and starts loading
 * the bundled Apache license text off the UI thread. The outcome of that load is shown in the
 * license view.
 */
package uk.ac.dorsator.library.android;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.google.common.base.Charsets;

import hal.android.util.async.Async;
import hal.android.util.async.Notifiers;
import hal.android.util.async.Outcome;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.concurrent.Callable;

import uk.ac.dorsator.library.android.util.Drawables;

public class AboutDialogActivity extends Activity {

    private static final String TAG = AboutDialogActivity.class.getSimpleName();

    private TextView mTitle;

    private TextView mApacheLicenseView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use a button-like blue background.
        // Insets are used to give the dialog a smaller screen footprint.
        Drawable bg = Drawables.requireDrawable(this, R.drawable.button_blue);
        bg = Drawables.removePadding(bg);

        int insetHorixontal = getResources().getDimensionPixelSize(R.dimen.about_dialog_inset_horizontal);
        int insetVertical = getResources().getDimensionPixelSize(R.dimen.about_dialog_inset_vertical);
        // The background is shrunk by the same pixel amount on the left and right and on the top
        // and bottom; for example, a 16 px horizontal inset leaves it 32 px narrower than the
        // window.
        InsetDrawable bgWithInsets = new InsetDrawable(bg, insetHorixontal,
                insetVertical, insetHorixontal, insetVertical);

        getWindow().setBackgroundDrawable(bgWithInsets);

        setContentView(R.layout.activity_about_dialog);

        mTitle = Views.requireView(this, R.id.titleView);
        mTitle.setText(getTitle());

        mApacheLicenseView = Views.requireView(this, R.id.apacheLicense);

        TextView aboutText = Views.requireView(this, R.id.aboutText);

        aboutText.setMovementMethod(LinkMovementMethod.getInstance());

        asyncLoadApacheLicense();
    }


    /**
     * Mirrors the activity title into the dialog's own title view.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // mTitle stays null until onCreate has looked the view up, so a title set before then only
        // reaches the activity.
        if (mTitle != null) {
            mTitle.setText(title);
        }
    }

    private String loadNotice() throws IOException {
        StringBuilder sb = new StringBuilder();

        Reader r = new InputStreamReader(getResources().openRawResource(R.raw.apache_license),
                Charsets.UTF_8);
        try {
            char[] buff = new char[1024];
            int read;
            // read returns -1 at end of stream and otherwise the count it filled, which may be
            // fewer than 1024, so only that many chars are appended.
            while ((read = r.read(buff)) != -1) {
                sb.append(buff, 0, read);
            }
        } finally {
            // Closing in finally releases the resource stream even when a read throws; the
            // IOException still reaches the caller.
            r.close();
        }

        return sb.toString();
    }

    /**
     * Loads the apache license text in the background and shoves it in the UI.
     */
    private void asyncLoadApacheLicense() {
        // The key is not needed here, so null is passed, typed as Void.
        Async.doAsync(null,
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return loadNotice();
                    }
                },
                new Outcome<Void, String>() {
                    @Override
                    protected void succeeded(Void key, String result) {
                        mApacheLicenseView.setText(result);
                    }

                    @Override
                    protected void failed(Void key, Throwable error) {
                        Log.e(TAG, "Failed to load apache license.", error);
                        mApacheLicenseView.setText("Error loading license text.");
                    }
                },
                Notifiers.newThreadSpecificNotifier(new Handler()));
    }
}
