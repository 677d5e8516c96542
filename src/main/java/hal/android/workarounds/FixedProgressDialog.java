package hal.android.workarounds;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

/**
 * A {@link ProgressDialog} which restarts its indeterminate progress animation
 * each time it is shown.
 */
public class FixedProgressDialog extends ProgressDialog {

    private ProgressBar mProgress;

    public FixedProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public FixedProgressDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View progressBar = findViewById(android.R.id.progress);
        // If the view is missing or of another type, mProgress stays null and onStart adds
        // nothing.
        if (progressBar instanceof ProgressBar)
            mProgress = (ProgressBar) progressBar;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isIndeterminate() && mProgress != null) {
            // invalidate the ProgressBar animation when a FixedProgressDialog is shown
            mProgress.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
        }
    }
}
